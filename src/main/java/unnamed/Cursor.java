/*
 * Runs an aiming cursor that starts beside the hero, moves with held keys and sways while idle.
 * Each update applies input, steps a small timer-driven state machine, adds the sway offset, keeps
 * the cursor near its anchor and in the viewport, and centres Game.camera on it. draw uses the
 * same state to black out everything outside a small window, draw the reticle, and show a HUD bar
 * and text chosen by mode. init must run before update or draw, because it binds map and hero and
 * seeds the anchor, timer and mode.
 */
package unnamed;

public final class Cursor {
    public TileMap map;
    public Player2 hero;
    /**
     * cursorX and cursorY hold the steered position, while cursorWorldX and cursorWorldY add the
     * current sway offset; hit tests, the mask and the reticle all use the world pair.
     */
    public int cursorWorldX;
    public int cursorWorldY;
    public int cursorX;
    public int cursorY;
    /**
     * Set once by init to the starting point; clampCursor keeps the steered position within 300
     * pixels of it on each axis.
     */
    public int anchorX;
    public int anchorY;
    public int animFrame;
    /**
     * mode 1 fills step up to 29, mode 0 holds it full until key bit 256 is down, and mode 2
     * drains it one per tick back to 1; a timer of -1 marks a fresh start.
     */
    public int mode;
    public int step;
    public int timer;
    public boolean active;

    public final void init() {
        this.map = Game.tileMap;
        this.hero = this.map.hero;
        // Starts 50 pixels right of the hero, or left when facing is 1, and 32 above posY; a hero
        // at (400, 300) facing 1 gives (350, 268).
        int dx = 50;
        if (this.hero.facing == 1) {
            dx = -50;
        }
        this.cursorWorldX = (this.cursorX = this.hero.posX + dx);
        this.cursorWorldY = (this.cursorY = this.hero.posY - 32);
        this.anchorX = this.cursorX;
        this.anchorY = this.cursorY;
        this.animFrame = 0;
        this.active = true;
        syncViewport();
        this.timer = -1;
        this.mode = 1;
        this.step = 1;
        // timer is -1 here, so advanceTimer discards this first 500 and starts counting from 0.
        update(500L);
    }

    private static boolean isKeyHeld(int keyBit) {
        // Movement keys are ignored while a transition runs or the hero is locked, so the cursor
        // cannot drift then.
        if (Game.transition.isBusy()) return false;
        if (Game.tileMap.hero.locked) return false;
        return Game.isKeyDown(keyBit);
    }

    private void clampCursor() {
        if (this.cursorX < this.anchorX - 300)
            this.cursorX = this.anchorX - 300;
        if (this.cursorY < this.anchorY - 300)
            this.cursorY = this.anchorY - 300;
        if (this.cursorX > this.anchorX + 300)
            this.cursorX = this.anchorX + 300;
        if (this.cursorY > this.anchorY + 300)
            this.cursorY = this.anchorY + 300;
    }

    private void syncViewport() {
        Camera cam = Game.tileMap.camera;
        // Builds a 109-pixel box whose top-left sits 63 pixels up and left of the cursor, lets
        // apply adjust it, then restores the screen-sized width and height before reading back, so
        // only the position change carries back into the cursor.
        cam.drawX = this.cursorX - 45 - 18;
        cam.drawY = this.cursorY - 45 - 18;
        cam.width = 109;
        cam.height = 109;
        cam.apply(false);
        cam.width = Game.screenWidth;
        cam.height = Game.viewHeight;
        this.cursorX = cam.drawX + 45 + 18;
        this.cursorY = cam.drawY + 45 + 18;
    }

    public final void update(long dt) {
        boolean moved = false;
        boolean slow = this.mode == 2;
        // Slow mode (2) moves 1 pixel per held key per update, otherwise 6; opposite keys cancel
        // out but still count as movement.
        int speed = slow ? 1 : 6;
        if (isKeyHeld(4)) {
            this.cursorX -= speed;
            moved = true;
        }
        if (isKeyHeld(8)) {
            this.cursorX += speed;
            moved = true;
        }
        if (isKeyHeld(1)) {
            this.cursorY -= speed;
            moved = true;
        }
        if (isKeyHeld(2)) {
            this.cursorY += speed;
            moved = true;
        }
        advanceTimer(dt);
        // Sway frames advance only while idle, outside slow mode and while active; offsets are
        // stored as x,y pairs, so the frame count is halved and the index doubled below.
        if (!moved && !slow && this.active) {
            this.animFrame++;
            if (this.animFrame >= Game.cursorFrameCount >> 1)
                this.animFrame = 0;
        }
        short ox = Game.cursorOffsets[this.animFrame << 1];
        short oy = Game.cursorOffsets[(this.animFrame << 1) + 1];
        // The world point comes from the position before clampCursor and syncViewport, so a
        // correction made there reaches the world point only on the next update.
        this.cursorWorldX = this.cursorX + ox;
        this.cursorWorldY = this.cursorY + oy;
        clampCursor();
        syncViewport();

        Camera cam = Game.camera;
        // Centres the camera on the world point with a lower bound of -31 on each axis; for a
        // 240-wide camera and world X 100, cam.x is -20.
        cam.x = this.cursorWorldX - cam.width / 2;
        cam.y = this.cursorWorldY - cam.height / 2;
        if (cam.x < -31)
            cam.x = -31;
        if (cam.x > this.map.width)
            cam.x = this.map.width - 1;
        if (cam.y < -31)
            cam.y = -31;
        if (cam.y > this.map.height)
            cam.y = this.map.height - 1;
        cam.drawX = cam.x;
        cam.drawY = cam.y;
    }

    public final boolean isOverTarget() {
        int cx = this.cursorWorldX;
        int cy = this.cursorWorldY;
        int count = this.map.layerSizes[1];
        // Every entry in layer 1 is cast to EnemyActor; the first one with nonzero health whose
        // box holds the world point, edges included, ends the scan with true.
        for (int i = 0; i < count; i++) {
            EnemyActor e = (EnemyActor) this.map.layers[1][i];
            if (e.health == 0)
                continue;
            // Default box runs 4 pixels either side of e.posX and from 39 above e.posY down to e.posY.
            int leftExtent = 4;
            int rightExtent = 4;
            int vOff = 39;
            int minX = e.posX - leftExtent;
            int maxX = e.posX + rightExtent;
            int minY = e.posY - vOff;
            int maxY = e.posY;
            // Action type 2 moves the box 15 to 24 pixels out to one side, with facing 1 putting
            // it on the right. It ends 18 above e.posY.
            if (e.actions.kind == 2) {
                int left = -24;
                int right = -15;
                if (e.facing == 1) {
                    left = 15;
                    right = 24;
                }
                minX = e.posX + left;
                maxX = e.posX + right;
                minY = e.posY - vOff;
                maxY = e.posY - 18;
            }
            if (minX <= cx && cx <= maxX && minY <= cy && cy <= maxY)
                return true;
        }
        return false;
    }

    private void drawMask() {
        Camera cam = Game.camera;
        // Opens a 70-by-70 hole centred on the world point in screen terms; with cursorWorldX -
        // cam.x at 100, hOff is 65 and the hole spans 65 to 135. The top and bottom strips span
        // the full width, and the side strips the full height.
        int hOff = this.cursorWorldX - cam.x - 35;
        int vOff = this.cursorWorldY - cam.y - 35;
        Game.setColor(0, 0, 0);
        Game.fillRect(cam.screenX, cam.screenY, cam.width, vOff);
        Game.fillRect(cam.screenX, cam.screenY + vOff + 70,
                cam.width, cam.height - (vOff + 70));
        Game.fillRect(cam.screenX, cam.screenY, hOff, cam.height);
        Game.fillRect(cam.screenX + hOff + 70, cam.screenY,
                cam.width - (hOff + 70), cam.height);
    }

    private void advanceTimer(long dt) {
        // Elapsed dt is added until the total passes 120, then the total resets to 0 without
        // carrying the excess and exactly one state step runs; with dt 50 a step happens on every
        // third call.
        timer = this.timer == -1 ? 0 : (int) (this.timer + dt);
        if (timer <= 120)
            return;
        timer = 0;
        // Key bit 256 is released after use so one press cannot both start draining and
        // immediately stop it.
        switch (mode) {
            case 0:
                if (Game.isKeyDown(256)) {
                    Game.releaseKey(256);
                    mode = 2;
                    break;
                }
                break;
            case 1:
                step++;
                if (step >= 29) {
                    step = 29;
                    mode = 0;
                    break;
                }
                break;
            case 2:
                step--;
                if (step <= 1 || Game.isKeyDown(256)) {
                    Game.releaseKey(256);
                    step = 1;
                    mode = 1;
                    break;
                }
                break;
        }
    }

    public final void resetFade() {
        // Outside mode 2 the bar drops by 20 with a floor of 1 and refilling restarts; for
        // example, 29 becomes 9. In mode 2 step becomes 1 and mode stays, so the next tick
        // decrements to 0 and switches to mode 1.
        if (this.mode != 2) {
            this.step -= 20;
            this.mode = 1;
            if (this.step < 1) {
                this.step = 1;
            }
        } else {
            this.step = 1;
        }
    }

    private void drawHud(Camera cam, boolean blocked) {
        Game.setColor(0, 0, 0);
        // The bar's inner line runs from x 8 to 8 plus step, so a full step of 29 ends at 37,
        // inside the 33-wide frame.
        Game.fillRect(6, 182, 33, 4);
        Game.setColor(99, 101, 158);
        Game.drawRect(6, 182, 33, 4);
        int r, g;
        // The bar turns bright red only when full (mode 0) and key bit 1 is not held.
        if (this.mode == 0 && (Game.keyState & 1) == 0) {
            r = 255;
            g = 0;
        } else {
            r = 139;
            g = 85;
        }
        Game.setColor(r, g, 0);
        Game.drawLine(8, 184, 8 + this.step, 184);

        Game.setColor(237, 218, 172);
        Game.textWrapper.setLayout((byte) 1, 0);
        int textY = 161;
        boolean ignorePageBreaks = false;
        // Text lines depend on mode; the blocked line is centred horizontally and placed 32 above
        // the bottom of the view.
        if (this.mode == 1) {
            Game.textWrapper.drawLine(62, 9, textY, 34, cam, -1, ignorePageBreaks);
        } else if (this.mode == 0) {
            Game.textWrapper.drawLine(63, 4, 144, 34, cam, -1, ignorePageBreaks);
            Game.textWrapper.drawLine(64, 5, textY, 34, cam, -1, ignorePageBreaks);
        } else {
            Game.textWrapper.drawLine(65, 5, textY, 34, cam, -1, ignorePageBreaks);
        }
        if (blocked) {
            Game.textWrapper.drawLine(66, cam.width >> 1,
                    cam.screenY + Game.viewHeight - 32, 40, cam, -1, ignorePageBreaks);
        }
        Game.textWrapper.drawLine(123, 150, 261, 34, cam, -1, ignorePageBreaks);
    }

    public final void draw(Camera cam) {
        // blocked holds when isLineBlocked returns true for the cursor and the point 8 below the hero's
        // bounds top, or when the cursor is near the hero. Frame 1 needs a target and no block.
        boolean blocked = this.map.isLineBlocked(this.cursorWorldX,
                this.cursorWorldY, this.hero.posX, this.hero.bounds.top + 8, 0, 0)
                || this.isNearHero();
        // The mask is drawn first so the reticle and HUD stay visible on top of it.
        drawMask();
        SpriteSheet s = Game.sheets[5];
        boolean over = this.isOverTarget();
        int frame = (over && !blocked) ? 1 : 0;
        s.drawFrame(frame, this.cursorWorldX - 5, this.cursorWorldY - 5, 0, cam);
        // One quarter frame drawn four times with flip bits 0 to 3 builds a 90-pixel reticle
        // mirrored around the world point.
        s.drawFrame(21, this.cursorWorldX - 45, this.cursorWorldY - 45, 0, cam);
        s.drawFrame(21, this.cursorWorldX, this.cursorWorldY - 45, 1, cam);
        s.drawFrame(21, this.cursorWorldX - 45, this.cursorWorldY, 2, cam);
        s.drawFrame(21, this.cursorWorldX, this.cursorWorldY, 3, cam);
        // The HUD is skipped while a transition is busy.
        if (!Game.transition.isBusy()) {
            drawHud(cam, blocked);
        }
    }

    /**
     * Uses cursorX and cursorY, not the swayed world point. Box is hero.posX plus or minus 36, from
     * 64 above to 24 below hero.posY, inclusive.
     */
    public final boolean isNearHero() {
        if (this.hero.posX - 36 <= this.cursorX
                && this.cursorX <= this.hero.posX + 36
                && this.hero.posY - 64 <= this.cursorY
                && this.cursorY <= this.hero.posY + 24) {
            return true;
        }
        return false;
    }
}
