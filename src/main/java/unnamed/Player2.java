/*
 * Runs the player character as a state machine: update dispatches on state to one handler per
 * state, and the handlers read keys through hasInput and change state with setState or
 * queueAction. State 255 plays the animation pendingSub and then enters pendingState. Movement
 * mostly comes from animation frame offsets in applyFrame, which tests the box built by
 * updateBounds against the level with canMove. The handlers also act on entities held in numbered
 * TileMap layers: enemies, covers, boxes, switch movers, grass, lifts, doors and ambushes. State
 * lives in this object and in Game globals such as keys, camera, cursor and tileMap, and reset
 * restores the start values given to the constructor.
 */
package unnamed;

public final class Player2 extends AnimatedSprite {

    public TileMap level;
    public boolean outdoors;
    public boolean hasItem;
    public byte startFacing;
    public boolean startsOutdoors;
    /**
     * Set to 1 by reset and to 0 by takeHit. While it is 0, setState refuses every state except 11
     * and 13, and handleFall turns a landing into state 13.
     */
    public int phase;
    public int startX, startY;
    public int pendingState;
    public int pendingSub;
    public boolean skipGroundCheck;
    public boolean checkCollision;
    /**
     * Created on first use by updateBounds and rebuilt from posX and posY after each frame offset.
     * canMove sweeps it, and attack, useItem and the sniper code read its top edge for head
     * height.
     */
    public Rect bounds;
    public int savedSelected;
    public int selectedItem;
    /**
     * Counts per item, indexed by selectedItem. useItem and fireAtCursor decrement them and clamp
     * them at 0, and selectAvailableItem picks the first non-zero count in the order 1, 2, 0.
     */
    public int[] ammo;
    /**
     * Recorded on entry to states 11 and 12. handleFall compares the landing height with it and
     * calls takeHit when the drop is more than 110 px.
     */
    public int fallStartY;
    /**
     * Feet height when state 3 starts. State 12 falls and switches to 11 once posY passes this
     * value.
     */
    public int groundY;
    public boolean hidden;
    /**
     * Stair rect chosen by snapToStair or findStair. climbStairUp, climbStairDown and takeHit
     * dereference it, so it must be set before the player enters state 6.
     */
    public Rect stair;
    public int moveCountX;
    public int moveCountY;
    /**
     * Written by handleBossFight from the camera offset once the ambush reaches state 4, and
     * zeroed by reset along with the move counters.
     */
    public int targetDx;
    public int targetDy;
    public int stepX, stepY;
    public int savedCameraX;
    public int savedCameraY;
    public int savedState;
    public int savedCursorY;
    /**
     * -1 means no first tap is pending. setState(6) clears it so each stair grab starts without a
     * pending tap.
     */
    public long lastTapTime;
    /**
     * Horizontal correction computed by checkSideClear. handleFall adds it to posX for every pixel
     * fallen, which moves a falling player away from the wall beside it.
     */
    public int wallOffset;
    public int hitType;
    /**
     * Door found by tryEnterDoor. handleEnterDoor reads its pathLength and busyMessage when the
     * entry animation ends.
     */
    public WaitState door;
    public WaitState targetDoor;
    public Animator deathEffect;
    /**
     * Arrival position, facing and backdrop flag prepared by tryEnterDoor. handleEnterDoor copies
     * them onto the player when the entry animation finishes.
     */
    public int transitionX, transitionY;
    public byte transitionFacing;
    public boolean transitionOutdoors;
    public EnemyActor grabbedEnemy;
    public EnemyActor mountedGun;
    public TargetMover switchMover;
    public PlatformWalker pushedBox;
    public Lift elevator;
    /**
     * When true, hasInput reports every key as up. reset clears it.
     */
    public boolean locked;
    public Ambush boss;
    public Hit climbedLedge;

    /**
     * Stores the start position, facing and backdrop flag so that reset can restore them. The
     * constructor does not call setState or updateBounds, so bounds stays null until reset or
     * applyFrame first runs updateBounds.
     */
    public Player2( int x, int y, byte facing, boolean showsBackdrop ) {
        super( x, y, facing );
        this.startX = x;
        this.startY = y;
        this.ammo = new int[4];
        this.outdoors = showsBackdrop;
        this.startsOutdoors = showsBackdrop;
        this.startFacing = facing;
        this.level = Game.tileMap;
        this.animations = Game.animations;
        this.sheet = Game.sheets[ 2 ];
        this.deathEffect = new Animator( x, y, facing );
    }

    public final void reset() {
        // phase must be 1 before setState(0) below, because setState ignores state 0 while phase
        // is 0. Without this line a player reset after a hit would stay in the death state.
        this.phase = 1;
        locked = false;
        Game.fadeCounter = 280;
        this.outdoors = this.startsOutdoors;
        this.level.camera.frozen = false;
        Game.releaseAllKeys();
        this.posX = this.startX;
        this.posY = this.startY;
        this.facing = this.startFacing;
        this.targetDx = 0;
        this.targetDy = 0;
        this.moveCountX = 0;
        this.moveCountY = 0;
        hasItem = false;
        hidden = false;
        this.selectedItem = 0;
        // Item 0 starts at 0 on level 0 and at 2 on any other level. Cheat 5 then raises items 0
        // and 2 to 10, and cheat 5 or cheat 7 grants hasItem with 15 of item 1.
        ammo[ 0 ] = ( ( ( Game.level == 0 ) ? 0 : 2 ) );
        ammo[ 1 ] = 0;
        ammo[ 2 ] = 0;
        if ( Game.isCheatOn( 5 ) ) {
            ammo[ 0 ] = ( 10 );
            ammo[ 2 ] = ( 10 );
        }
        if ( Game.isCheatOn( 7 ) || Game.isCheatOn( 5 ) ) {
            hasItem = true;
            ammo[ 1 ] = ( 15 );
        }
        this.deathEffect.reset();
        // setState runs before updateBounds because the box size depends on state.
        // selectAvailableItem comes after the ammo setup, so with no cheats on level 1 the ammo is
        // {2, 0, 0, ...} and item 0 is selected.
        this.setState( 0 );
        this.updateBounds();
        this.selectAvailableItem();
        Game.camera.follow( this, true );
    }

    /**
     * While phase is 0 (set by takeHit), every request except states 13 and 11 is ignored, so a
     * hit player can only fall or play the knockback. Each accepted call first resets skipGroundCheck,
     * checkCollision and hidden. States 4, 5, 19 and 20 then restore the previous hidden
     * value. States with no case keep the defaults: ground check on, collision on, not hidden.
     */
    public final void setState( final int state ) {
        if ( this.phase == 0 && state != 13 && state != 11 ) {
            return;
        }
        this.state = state;
        this.skipGroundCheck = false;
        this.checkCollision = true;
        final boolean wasHidden = this.hidden;
        this.hidden = false;
        switch ( state ) {
            // State 255 plays animation pendingSub and then switches to pendingState. For subs 6,
            // 7, 10, 13 and 25 the animation's frame offsets move the player without any collision
            // test. Sub 4 only sets skipGroundCheck, which stops update from running checkGroundBelow.
            case 255: {
                // In these five queued animations, applyFrame moves the player without any canMove
                // test.
                if ( this.pendingSub == 6 || this.pendingSub == 7 || this.pendingSub == 10 || this.pendingSub == 13 || this.pendingSub == 25 ) {
                    this.skipGroundCheck = true;
                    this.checkCollision = false;
                }
                if ( this.pendingSub == 4 ) {
                    this.skipGroundCheck = true;
                    return;
                }
                return;
            }
            case 16: {
                this.hidden = true;
                return;
            }
            case 13: {
                this.skipGroundCheck = true;
                // The death effect starts at the current feet position and facing. handleDeath
                // then advances it every frame.
                this.deathEffect.play( this.facing, this.posX, this.posY );
                return;
            }
            case 4: {
                this.hidden = wasHidden;
                this.updateBounds();
                return;
            }
            case 5:
            case 19:
            case 20: {
                this.hidden = wasHidden;
                return;
            }
            case 24:
            case 25: {
                // Both door states turn off collision. State 24 (entering) hides the player and
                // state 25 (exiting) leaves them visible.
                this.hidden = ( state == 24 );
                this.checkCollision = false;
                return;
            }
            case 17: {
                // posX is saved and restored around setAnim, so whatever setAnim does to posX is
                // undone and the push starts from the current x.
                int x = this.posX;
                this.setAnim( 15 );
                this.posX = x;
                return;
            }
            case 3: {
                this.groundY = this.posY;
                this.skipGroundCheck = true;
                return;
            }
            case 11:
            case 12: {
                this.checkCollision = true;
                this.skipGroundCheck = true;
                // Recording the start height on entry lets handleFall measure the whole drop, even
                // when state 12 later turns into 11.
                this.fallStartY = this.posY;
                return;
            }
            case 18: {
                this.skipGroundCheck = true;
                this.checkCollision = false;
                this.setAnim( 26 );
                return;
            }
            case 29:
            case 30:
            case 31: {
                this.setAnim( 0 );
                this.skipGroundCheck = true;
                return;
            }
            case 6: {
                this.skipGroundCheck = true;
                this.checkCollision = false;
                // findStair may replace stair with the zone now under the feet. When no zone
                // matches, the previous stair is kept.
                this.lastTapTime = -1L;
                this.findStair();
                return;
            }
            case 23: {
                this.skipGroundCheck = true;
                this.checkCollision = false;
                this.hidden = true;
                return;
            }
        }
    }

    /**
     * pendingSub and pendingState are stored before setState(255), because case 255 reads
     * pendingSub to choose the collision flags. Example: queueAction(6, 4) plays animation 4 with
     * ground checks skipped, and update then enters stair state 6 when it finishes.
     */
    public final void queueAction( final int state, final int sub ) {
        this.pendingState = state;
        this.pendingSub = sub;
        this.setState( 255 );
    }

    /**
     * Loads the current frame, restarts its timer and applies its offset. dx is mirrored when
     * facing bit 0 is set, so facing 1 with dx 3 lowers posX by 3. A blocked offset is dropped as
     * a whole, never shortened.
     */
    public final void applyFrame() {
        final AnimationFrame f = this.animations[ this.currentAnim ].entries[ this.frameIndex ];
        this.frameTimer = 0L;
        this.frameDelay = f.duration;
        final short dx = f.dx;
        final short dy = f.dy;
        // Cheat 6 applies the offset with no collision test at all.
        if ( Game.isCheatOn( 6 ) ) {
            if ( ( this.facing & 0x1 ) != 0x0 ) {
                this.posX -= dx;
            }
            else {
                this.posX += dx;
            }
            this.posY += dy;
            this.updateBounds();
            return;
        }
        if ( dx != 0 || dy != 0 ) {
            if ( this.checkCollision ) {
                if ( !this.canMove( dx, dy ) ) {
                    // Returning here also skips updateBounds. Nothing needs rebuilding because the
                    // position is unchanged.
                    return;
                }
            }
            if ( ( this.facing & 0x1 ) != 0x0 ) {
                this.posX -= dx;
            }
            else {
                this.posX += dx;
            }
            this.posY += dy;
        }
        this.updateBounds();
    }

    /**
     * The standing box is 16 wide and 40 tall above the feet. With posX 100 and posY 200 it spans
     * 92..108 and 161..200. States 13 and 16 lower the top to posY - 9. Low states 4 and 5, and
     * queued animation 10 from frame 2 on, use a box 40 wide and 12 tall.
     */
    public final void updateBounds() {
        if ( this.bounds == null ) {
            this.bounds = new Rect();
        }
        this.bounds.left = this.posX - 8;
        this.bounds.right = this.posX + 8;
        this.bounds.top = this.posY - 39;
        this.bounds.bottom = this.posY;
        if ( this.state == 13 || this.state == 16 ) {
            this.bounds.top += 30;
        }
        if ( this.state == 255 && this.pendingSub == 10 && this.frameIndex >= 2 ) {
            this.bounds.left = this.posX - 20;
            this.bounds.right = this.posX + 20;
            this.bounds.top = this.posY - 12;
            this.bounds.bottom = this.posY;
        }
        if ( this.state == 4 || this.state == 5 ) {
            this.bounds.left = this.posX - 20;
            this.bounds.right = this.posX + 20;
            this.bounds.top = this.posY - 12;
            this.bounds.bottom = this.posY;
        }
    }

    /**
     * Every key reads as up while a script runs or the player is locked. handleWalk and
     * handlePushBox test the script runner separately, so they keep going with no keys held.
     */
    private boolean hasInput( final int key ) {
        if ( Game.scriptRunner.isActive() ) {
            return false;
        }
        if ( this.locked ) {
            return false;
        }
        return Game.isKeyDown( key );
    }

    /**
     * dx is relative to facing and is negated when facing is not 0. Only the edge in the direction
     * of travel is extended, so the whole swept strip is tested. Example: bounds 92..108, facing
     * 1, dx 6 tests left 86..108. Movement is allowed only when findOverlap reports -1.
     */
    private boolean canMove( final int dx, final int dy ) {
        if ( Game.isCheatOn( 6 ) ) {
            return true;
        }
        int adx = dx;
        if ( this.facing != 0 ) {
            adx = -adx;
        }
        final Rect r = new Rect( this.bounds );
        if ( adx < 0 ) {
            r.left = this.bounds.left + adx;
        }
        else if ( adx > 0 ) {
            r.right = this.bounds.right + adx;
        }
        if ( dy < 0 ) {
            r.top = this.bounds.top + dy;
        }
        else if ( dy > 0 ) {
            r.bottom = this.bounds.bottom + dy;
        }
        if ( this.level.findOverlap( r, 3 ) == -1 ) {
            return true;
        }
        return false;
    }

    /**
     * Runs over every grass sprite in layer 11. A sprite whose animation 13 has finished goes back
     * to 12. Sprites within 10 px of the feet height, with x inside the bounds shrunk by 4 px per
     * side, start animation 13. Example: bounds 92..108 rustle sprites at x 96..104.
     */
    private void rustleNearbyGrass() {
        final int n = this.level.layerSizes[ 11 ];
        final Entity[] bushes = this.level.layers[ 11 ];
        for ( int i = 0; i < n; ++i ) {
            final AnimatedSprite bush = ( AnimatedSprite )bushes[ i ];
            if ( bush.currentAnim == 13 && bush.isFinished() ) {
                bush.setAnim( 12 );
            }
            if ( bush.posY < this.posY - 10 || bush.posY > this.posY + 10 ) {
                continue;
            }
            if ( this.bounds.left + 4 <= bush.posX && bush.posX <= this.bounds.right - 4 && bush.currentAnim != 13 ) {
                bush.setAnim( 13 );
            }
        }
    }

    /**
     * dist is expressed relative to facing because canMove negates it again. Example: stair
     * 200..240 (centre 220), posX 210, facing 1 gives -10, which canMove turns back into +10. On
     * refusal neither stair nor posX changes.
     */
    private boolean snapToStair( final Rect r ) {
        int dist = ( r.left + r.right ) / 2 - this.posX;
        if ( this.facing != 0 ) {
            dist = -dist;
        }
        if ( !this.canMove( dist, 0 ) ) {
            return false;
        }
        this.stair = r;
        this.posX = ( r.left + r.right ) / 2;
        return true;
    }

    /**
     * The first spikes rect within 8 px of its sides and spanning the feet is taken. When none
     * matches, stair keeps its previous value.
     */
    private void findStair() {
        for ( int n = this.level.stairZoneCount, i = 0; i < n; ++i ) {
            final Rect r = this.level.stairZones[ i ];
            if ( r.left - 8 < this.posX && this.posX < r.right + 8 && r.top <= this.posY && this.posY <= r.bottom + 15 ) {
                this.stair = r;
                return;
            }
        }
    }

    /**
     * Zones are scanned in order. The first zone that matches but that snapToStair refuses ends
     * the search with false, and later zones are not tried.
     */
    public final boolean tryGrabStair( final boolean fromAbove ) {
        for ( int n = this.level.stairZoneCount, i = 0; i < n; ++i ) {
            final Rect r = this.level.stairZones[ i ];
            if ( r.left - 8 < this.posX && this.posX < r.right + 8 ) {
                if ( fromAbove ) {
                    // From above, the feet must lie between the zone top and 15 px below its
                    // bottom. The grab then plays animation 4 into state 6.
                    if ( r.top <= this.posY && this.posY <= r.bottom + 15 ) {
                        if ( !this.snapToStair( r ) ) {
                            return false;
                        }
                        this.queueAction( 6, 4 );
                        return true;
                    }
                }
                else if ( r.top == this.posY + 2 ) {
                    if ( !this.snapToStair( r ) ) {
                        return false;
                    }
                    this.queueAction( 6, 7 );
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Needs a cover at exactly the feet height whose x is within 18 px of posX. A standing box
     * centred on that cover is tested, and when it is blocked the search stops with false. On
     * success the player snaps to the cover x and enters state 16.
     */
    private boolean tryTakeCover() {
        final int count = this.level.layerSizes[ 8 ];
        final Entity[] covers = this.level.layers[ 8 ];
        for ( int j = 0; j < count; ++j ) {
            final Entity cover = covers[ j ];
            if ( cover.posY == this.posY && cover.posX - 18 <= this.posX && this.posX <= cover.posX + 18 ) {
                final Rect r = new Rect( cover.posX - 8, this.posY - 39, cover.posX + 8, this.posY );
                if ( Game.tileMap.findOverlap( r, 3 ) != -1 ) {
                    return false;
                }
                this.posX = cover.posX;
                this.setState( 16 );
                return true;
            }
        }
        return false;
    }

    /**
     * Only boxes in state 0 at the same feet height are considered. The player must stand in the
     * 36 px span on the side the facing pushes from: x - 36 .. x for facing 0, x .. x + 36 for
     * facing 1. Example: box at 200 with facing 0 accepts posX 164..200.
     */
    private boolean tryPushBox() {
        final int count = this.level.layerSizes[ 9 ];
        final Entity[] boxes = this.level.layers[ 9 ];
        for ( int i = 0; i < count; ++i ) {
            final PlatformWalker box = ( PlatformWalker )boxes[ i ];
            if ( box.state == 0 ) {
                if ( box.posY == this.posY ) {
                    int l = -36;
                    int r = 0;
                    if ( this.facing != 0 ) {
                        l = 0;
                        r = 36;
                    }
                    if ( box.posX + l <= this.posX && this.posX <= box.posX + r ) {
                        // A 2 px tall probe is taken 26..28 px above the box base across the same
                        // span. Any overlap refuses the push.
                        final Rect p = new Rect( box.posX + l, box.posY - 28, box.posX + r, box.posY - 26 );
                        if ( Game.tileMap.findOverlap( p, 2 ) != -1 ) {
                            return false;
                        }
                        this.pushedBox = box;
                        this.setState( 17 );
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * With no solid within 39 px ahead there is nothing to adjust, so it returns true. Otherwise
     * it moves back so that a 40 wide, 12 tall box ends one pixel before the hit. Example: facing
     * 0, posX 100, hit at 110 gives distance 10, box 70..109 and posX 70.
     */
    private boolean tryPushOut() {
        Hit hit;
        if ( this.facing == 0 ) {
            hit = this.level.findWallAt( this.posY, this.posX, this.posX + 39, false );
        }
        else {
            hit = this.level.findWallAt( this.posY, this.posX - 39, this.posX, false );
        }
        if ( hit == null ) {
            return true;
        }
        int distance = hit.x - this.posX;
        if ( distance < 0 ) {
            distance *= -1;
        }
        if ( this.facing == 0 ) {
            final Rect r = new Rect( this.posX + distance - 40, this.posY - 12, this.posX + distance - 1, this.posY );
            if ( this.level.findOverlap( r, 3 ) == -1 ) {
                this.posX += distance - 40;
                return true;
            }
        }
        else {
            // Mirror case. Example: facing 1, posX 100 and a hit at 90 give distance 10, box
            // 91..130 and posX 130. When the box is blocked on either side, the method returns
            // false and handleIdle does not crouch.
            final Rect r = new Rect( this.posX - distance + 1, this.posY - 12, this.posX + ( 40 - distance ), this.posY );
            if ( this.level.findOverlap( r, 3 ) == -1 ) {
                this.posX += 40 - distance;
                return true;
            }
        }
        return false;
    }

    /**
     * Looks for room for a standing 16 by 40 box so the player can rise from the low states. It
     * tries 38 centres, from 19 px on one side of posX and moving 1 px at a time toward the other,
     * and moves posX onto the first clear one. Example: facing 0 with the first clear centre at
     * posX - 5 adds -5. It returns false without moving when none is clear.
     */
    private boolean tryFindGap() {
        final Rect r = new Rect( this.posX - 8, this.posY - 39, this.posX + 8, this.posY );
        if ( this.facing != 0 ) {
            r.left += 19;
            r.right += 19;
            for ( int i = -19; i < 19; ++i ) {
                if ( this.level.findOverlap( r, 3 ) == -1 ) {
                    this.posX -= i;
                    return true;
                }
                --r.left;
                --r.right;
            }
            return false;
        }
        r.left -= 19;
        r.right -= 19;
        for ( int j = -19; j < 19; ++j ) {
            if ( this.level.findOverlap( r, 3 ) == -1 ) {
                this.posX += j;
                return true;
            }
            ++r.left;
            ++r.right;
        }
        return false;
    }

    /**
     * In these four states update rustles grass even when posX did not change this frame.
     */
    private boolean isSpecialState() {
        if ( this.state != 255 && this.state != 11 && this.state != 5 && this.state != 31 ) {
            return false;
        }
        return true;
    }

    /**
     * When every count is 0, neither selectedItem nor the HUD flag changes.
     */
    public final void selectAvailableItem() {
        if ( this.ammo[ 1 ] != 0 ) {
            this.selectedItem = 1;
            Game.tileMap.hudDirty = true;
            return;
        }
        if ( this.ammo[ 2 ] != 0 ) {
            this.selectedItem = 2;
            Game.tileMap.hudDirty = true;
            return;
        }
        if ( this.ammo[ 0 ] != 0 ) {
            this.selectedItem = 0;
            Game.tileMap.hudDirty = true;
            return;
        }
    }

    /**
     * Each press of key 64 steps the selection modulo 3, skipping items with no ammo, until it
     * finds one or returns to the old value. Without hasItem, item 1 is replaced by 2 even if item
     * 2 is empty. Example: selected 0, ammo {2, 5, 0} and no hasItem lands on 1 and is forced to
     * 2.
     */
    private void cycleItem() {
        if ( !this.hasInput( 64 ) ) {
            return;
        }
        final int old = this.selectedItem;
        do {
            ++this.selectedItem;
            this.selectedItem %= 3;
        } while ( this.ammo[ this.selectedItem ] <= 0 && old != this.selectedItem );
        if ( this.selectedItem == 1 && !this.hasItem ) {
            this.selectedItem = 2;
        }
        // The key is released only when the selection changed. Otherwise it stays held and the
        // cycle is tried again next frame.
        if ( old != this.selectedItem ) {
            Game.releaseKey( 64 );
            Game.tileMap.hudDirty = true;
        }
        // Sniper state 19 is tied to item 2, so choosing any other item leaves it.
        if ( this.state == 19 && this.selectedItem != 2 ) {
            this.exitSniperMode();
        }
    }

    /**
     * Called once per frame with the elapsed time. Item cycling runs first, then the handler for
     * the current state. States with no case here, such as 14 and 26, do nothing until something
     * else calls setState. The ground check and the grass update follow.
     */
    public final void update( final long dt ) {
        this.cycleItem();
        final int oldPosX = this.posX;
        switch ( this.state ) {
            case 0: {
                this.handleIdle( dt );
                break;
            }
            case 1: {
                // State 1 is a turn: when animation 1 ends, facing bit 0 flips and the player goes
                // idle.
                this.animate( 1, dt );
                if ( this.isFinished() ) {
                    this.facing ^= 0x1;
                    this.setState( 0 );
                    this.setAnim( 0 );
                }
                break;
            }
            case 2: {
                this.handleWalk( dt );
                break;
            }
            case 3: {
                this.handleRise( dt );
                break;
            }
            case 4: {
                this.handleSneak( dt );
                break;
            }
            case 5: {
                this.animate( 12, dt );
                if ( this.isFinished() ) {
                    this.facing ^= 0x1;
                    this.setState( 4 );
                    this.setAnim( 11 );
                    // This early return skips the ground check and the grass update for the frame
                    // in which the turn ends.
                    return;
                }
                break;
            }
            case 255: {
                // Once the queued animation finishes, the stored state is entered. Its setState
                // resets the collision flags chosen for state 255.
                this.animate( this.pendingSub, dt );
                if ( this.isFinished() ) {
                    this.setState( this.pendingState );
                }
                break;
            }
            case 6: {
                this.handleStair( dt );
                break;
            }
            case 7: {
                this.handleAutoFire( dt );
                break;
            }
            case 8: {
                this.handleSingleShot( dt );
                break;
            }
            case 9: {
                this.handleAim( dt );
                break;
            }
            case 10: {
                // State 10 is set to 0 first because attack applies its wall test only
                // in state 0.
                this.setState( 0 );
                this.attack();
                break;
            }
            case 11: {
                this.handleFall( dt );
                break;
            }
            case 12: {
                this.handleFall( dt );
                if ( this.posY > this.groundY ) {
                    this.setState( 11 );
                }
                break;
            }
            case 13: {
                this.handleDeath( dt );
                break;
            }
            case 15: {
                this.handleSwitchPull( dt );
                break;
            }
            case 16: {
                this.handleCover( dt );
                break;
            }
            case 17: {
                this.handlePushBox( dt );
                break;
            }
            case 22: {
                this.handleElevator( dt );
                break;
            }
            case 18: {
                this.handleLedgeClimb( dt );
                break;
            }
            case 19: {
                this.handleSniper( dt );
                break;
            }
            case 20: {
                this.handleSniperRecoil( dt );
                break;
            }
            case 27: {
                this.handleMountedGun( dt );
                break;
            }
            case 32: {
                this.handleBossApproach( dt );
                break;
            }
            case 33: {
                this.handleBossFight( dt );
                break;
            }
            case 24: {
                this.handleEnterDoor( dt );
                break;
            }
            case 25: {
                this.handleExitDoor( dt );
                break;
            }
            case 28: {
                this.handleMountedGunTurn( dt );
                break;
            }
        }
        // The ground check is skipped while skipGroundCheck is set and during the two cursor states 19 and
        // 20.
        if ( !this.skipGroundCheck && this.state != 19 && this.state != 20 ) {
            this.checkGroundBelow();
        }
        // Grass reacts to horizontal movement this frame or to the states listed in
        // isSpecialState.
        if ( this.posX != oldPosX || this.isSpecialState() ) {
            this.rustleNearbyGrass();
        }
    }

    /**
     * Works only on layer 1 actors at exactly the player's height. A dead type 2 actor within 30
     * px is manned (state 27). Otherwise the closest living one within 32 px is grabbed. With
     * nobody in reach it tries the switch mover and the boss, and only then uses the selected item.
     */
    public final void attack() {
        final Entity[] enemies = Game.tileMap.layers[ 1 ];
        final int count = Game.tileMap.layerSizes[ 1 ];
        EnemyActor closest = null;
        int dist = 10000;
        for ( int i = 0; i < count; ++i ) {
            final EnemyActor enemy = ( EnemyActor )enemies[ i ];
            if ( enemy.posY == this.posY ) {
                if ( enemy.health == 0 ) {
                    if ( enemy.actions.kind == 2 ) {
                        // Taken together, these two bounds accept a dead enemy whose x lies within
                        // 30 px of posX. Example: posX 100 accepts 70..130.
                        if ( enemy.posX - 12 <= this.posX + 18 && enemy.posX + 18 >= this.posX - 12 ) {
                            if ( enemy.posY == this.posY ) {
                                this.mountedGun = enemy;
                                this.mountedGun.state = 11;
                                this.setState( 27 );
                                Game.resetIdleTimer();
                                this.facing = this.mountedGun.facing;
                                this.handleMountedGun( 0L );
                                this.posX = this.mountedGun.posX;
                                return;
                            }
                        }
                    }
                }
                else {
                    // For kind 2 actors the reference point is moved 18 px, toward lower x when
                    // the actor faces 0 and toward higher x otherwise.
                    int refX = enemy.posX;
                    if ( enemy.actions.kind == 2 ) {
                        if ( enemy.facing == 0 ) {
                            refX -= 18;
                        }
                        else {
                            refX += 18;
                        }
                    }
                    // This accepts a reference point within 32 px of posX. Among those, the
                    // smallest distance wins, and ties keep the earlier actor.
                    if ( refX - 14 <= this.posX + 18 && refX + 14 >= this.posX - 18 ) {
                        int d = refX - this.posX;
                        if ( d < 0 ) {
                            d *= -1;
                        }
                        if ( d < dist ) {
                            closest = enemy;
                            dist = d;
                        }
                    }
                }
            }
        }
        if ( closest != null ) {
            closest.facing = this.facing;
            // The player moves onto the grabbed enemy, with a standing box because setState(0)
            // comes first. If that box hits a solid, the player goes back and the enemy is moved
            // to the player instead. State 14 then hides the player in draw.
            int oldX = this.posX;
            this.posX = closest.posX;
            this.setState( 0 );
            this.updateBounds();
            if ( this.level.findOverlap( this.bounds, 3 ) != -1 ) {
                this.posX = oldX;
                closest.posX = this.posX;
            }
            Game.releaseKey( 16 );
            closest.die();
            this.grabbedEnemy = closest;
            this.setState( 14 );
            return;
        }
        // The switch and the ambush are tried only when findNearestEnemy finds no target in reach.
        EnemyActor nearest = this.findNearestEnemy();
        if ( nearest == null ) {
            if ( this.tryPullSwitch() ) {
                return;
            }
            if ( this.tryEnterBoss() ) {
                return;
            }
        }
        if ( this.state == 0 ) {
            // In state 0, a wall within 24 px ahead at head height (8 px below the box top)
            // cancels the action.
            final int y = this.bounds.top + 8;
            final boolean solid = (this.facing == 0) ? ( this.level.findWallAt( y, this.posX, this.posX + 24, false ) != null ) : ( this.level.findWallAt( y, this.posX - 24, this.posX, true ) != null);
            if ( solid ) {
                return;
            }
        }
        if ( this.ammo[ this.selectedItem ] == 0 ) {
            // With the selected item at 0, message event 120 is queued at the centre of the camera
            // and key 16 is released, so the press is not repeated.
            Game.tileMap.queueEvent( 2, 120, Game.camera.width / 2, Game.camera.height / 2, 1000 );
            Game.releaseKey( 16 );
            return;
        }
        if ( this.state == 9 ) {
            // From aiming state 9, item 1 goes to repeating fire (7) and the other items to a
            // single shot (8). From other states, item 1 starts state 7 directly, and the rest
            // play animation 17 first through queueAction.
            this.setState( (this.selectedItem == 1) ? 7 : 8 );
            return;
        }
        if ( this.selectedItem == 1 ) {
            Game.resetIdleTimer();
            this.setState( 7 );
            return;
        }
        this.queueAction( 8, 17 );
    }

    /**
     * Recomputed on every call. The player is hidden only while a 30 wide, 18 tall box at the
     * feet touches a hiding zone.
     */
    private void checkHidingZone() {
        this.hidden = false;
        for ( int n = Game.tileMap.hidingZoneCount, i = 0; i < n; ++i ) {
            final Rect r = Game.tileMap.hidingZones[ i ];
            if ( r.intersects( this.posX - 15, this.posY - 18, this.posX + 15, this.posY ) ) {
                this.hidden = true;
                return;
            }
        }
    }

    /**
     * Keys are read in the order 1024, 8, 4, 2, 1, 16. Walking and turning do not return, so later
     * keys are still handled in the same frame.
     */
    private void handleIdle( final long dt ) {
        this.animate( 0, dt );
        if ( this.hasInput( 1024 ) ) {
            this.enterSniperMode();
            return;
        }
        if ( this.hasInput( 8 ) ) {
            // Key 8 walks when facing 0 and turns (state 1) otherwise. Key 4 below is the mirror
            // image. A blocked walk tries to push a box instead.
            if ( this.facing == 0 ) {
                if ( !this.canMove( 6, 0 ) ) {
                    if ( this.tryPushBox() ) {
                        return;
                    }
                }
                else {
                    this.animate( 2, 200L );
                    this.setState( 2 );
                }
            }
            else {
                this.setState( 1 );
            }
        }
        if ( this.hasInput( 4 ) ) {
            if ( this.facing == 0 ) {
                this.setState( 1 );
            }
            else if ( this.canMove( 6, 0 ) ) {
                this.animate( 2, 200L );
                this.setState( 2 );
            }
            else if ( this.tryPushBox() ) {
                return;
            }
        }
        // Key 2 tries, in order, the elevator, a stair from below, cover, and finally a crouch.
        // The crouch plays animation 10 into state 4 once tryPushOut has made room.
        if ( this.hasInput( 2 ) ) {
            if ( this.tryCallElevator() ) {
                return;
            }
            if ( this.tryGrabStair( false ) ) {
                return;
            }
            if ( this.tryTakeCover() ) {
                return;
            }
            if ( this.tryPushOut() ) {
                this.queueAction( 4, 10 );
            }
        }
        // Key 1 tries a door, the elevator, and a stair from above. Otherwise it releases the key,
        // so one press makes one climb attempt, and tries a ledge.
        if ( this.hasInput( 1 ) ) {
            if ( this.tryEnterDoor() ) {
                return;
            }
            if ( this.tryCallElevator() ) {
                return;
            }
            if ( this.tryGrabStair( true ) ) {
                return;
            }
            Game.releaseKey( 1 );
            this.tryClimbLedge();
        }
        if ( this.hasInput( 16 ) ) {
            this.attack();
        }
    }

    private void handleWalk( final long dt ) {
        // Key 16 drops to idle and runs handleIdle at once, so the attack starts in this same
        // frame.
        if ( this.hasInput( 16 ) ) {
            this.setState( 0 );
            this.handleIdle( 0L );
            return;
        }
        if ( this.facing == 0 ) {
            // Walking continues while a script runs, because hasInput then reports the key as up.
            // A blocked step tries a box push before stopping.
            if ( !this.hasInput( 8 ) && !Game.scriptRunner.isActive() ) {
                this.setState( 0 );
                return;
            }
            if ( this.canMove( 6, 0 ) ) {
                this.animate( 2, dt );
                return;
            }
            if ( this.tryPushBox() ) {
                return;
            }
            this.setState( 0 );
        }
        else {
            if ( !this.hasInput( 4 ) && !Game.scriptRunner.isActive() ) {
                this.setState( 0 );
                return;
            }
            if ( this.canMove( 6, 0 ) ) {
                this.animate( 2, dt );
                return;
            }
            if ( this.tryPushBox() ) {
                return;
            }
            this.setState( 0 );
        }
    }

    /**
     * One use: tryShootNearestEnemy, then one unit of ammo unless cheat 5 is on. At zero the count
     * is clamped, another item is picked and key 16 is released, which also ends repeating fire.
     */
    private void useItem() {
        final boolean hit = this.tryShootNearestEnemy();
        if ( !Game.isCheatOn( 5 ) ) {
            --this.ammo[ this.selectedItem ];
            Game.tileMap.hudDirty = true;
            if ( this.ammo[ this.selectedItem ] <= 0 ) {
                this.ammo[ this.selectedItem ] = 0;
                this.selectAvailableItem();
                Game.releaseKey( 16 );
            }
        }
        // On a miss, effect 17 appears at the first wall within one camera width ahead at head
        // height. When no wall is found, no effect appears.
        if ( !hit ) {
            final int y = this.bounds.top + 8;
            if ( this.facing == 0 ) {
                final Hit h = this.level.findWallAt( y, this.posX, this.posX + this.level.camera.width, false );
                if ( h == null ) {
                    return;
                }
                this.level.spawnEffect( h.x, y, 17, ( byte )0 );
            }
            else {
                final Hit h = this.level.findWallAt( y, this.posX - this.level.camera.width, this.posX, true );
                if ( h == null ) {
                    return;
                }
                this.level.spawnEffect( h.x, y, 17, ( byte )1 );
            }
        }
    }

    /**
     * Aiming (state 9) shows animation 21 for item 1 and 20 otherwise. Any of keys 8, 4, 2 and 1
     * releases key 16 and hands control to handleIdle in the same frame.
     */
    private void handleAim( final long dt ) {
        if ( this.selectedItem != 1 ) {
            this.animate( 20, dt );
        }
        else {
            this.animate( 21, dt );
        }
        if ( this.hasInput( 1024 ) ) {
            this.enterSniperMode();
            return;
        }
        if ( this.hasInput( 8 ) || this.hasInput( 4 ) || this.hasInput( 2 ) || this.hasInput( 1 ) ) {
            Game.releaseKey( 16 );
            this.setState( 0 );
            this.handleIdle( 0L );
        }
        if ( this.hasInput( 16 ) ) {
            this.attack();
        }
    }

    /**
     * Animation 18 returns to aiming when it finishes. The item is used when animate reports
     * progress with frameIndex 0. Movement keys after frame 2 cancel into idle.
     */
    private void handleSingleShot( final long dt ) {
        final boolean advanced = this.animate( 18, dt );
        if ( this.isFinished() ) {
            this.setState( 9 );
        }
        if ( !advanced ) {
            return;
        }
        if ( this.frameIndex > 2 && ( this.hasInput( 4 ) || this.hasInput( 8 ) || this.hasInput( 2 ) ) ) {
            this.setState( 0 );
            this.handleIdle( 0L );
            return;
        }
        if ( this.frameIndex == 0 ) {
            Game.releaseKey( 16 );
            this.useItem();
        }
    }

    /**
     * The item is used each time animate reports progress with frameIndex 0. Letting go of key 16
     * stops the current music and goes back to aiming.
     */
    private void handleAutoFire( final long dt ) {
        Game.resetIdleTimer();
        final boolean advanced = this.animate( 19, dt );
        if (!advanced) return;
        if ( this.frameIndex == 0 ) {
            this.useItem();
        }

        if ( !this.hasInput( 16 ) ) {
            MusicPlayer.stopCurrent();
            this.setState( 9 );
        }
    }

    /**
     * Keys 1 or 2 dismount. The key pointing away from the gun's facing starts turn state 28, and
     * key 16 fires. With no key held, setAnim(29) is applied again every frame.
     */
    private void handleMountedGun( final long dt ) {
        if ( this.hasInput( 1 ) || this.hasInput( 2 ) ) {
            this.leaveMountedGun();
            return;
        }
        if ( ( this.hasInput( 4 ) && this.facing == 0 ) || ( this.hasInput( 8 ) && this.facing == 1 ) ) {
            this.setState( 28 );
            return;
        }
        if ( this.hasInput( 16 ) ) {
            this.fireMountedGun( dt );
            return;
        }
        this.setAnim( 29 );
    }

    /**
     * mountedGun must be non-null. The gun goes to state 7, and the keys that could act again next
     * frame are released.
     */
    public final void leaveMountedGun() {
        this.mountedGun.state = 7;
        Game.releaseKey( 16 );
        Game.releaseKey( 1 );
        Game.releaseKey( 2 );
        this.setState( 0 );
    }

    /**
     * A shot is attempted only on frame 1 of animation 29, and no ammo is used.
     */
    public final void fireMountedGun( final long dt ) {
        final boolean advanced = this.animate( 29, dt );
        Game.resetIdleTimer();
        if (!advanced) return;
        if ( this.frameIndex == 1 ) {
            this.tryShootNearestEnemy();
        }
    }

    /**
     * When animation 30 ends, the player and the gun turn together and firing resumes in state 27.
     */
    private void handleMountedGunTurn( final long dt ) {
        this.animate( 30, dt );
        if ( this.isFinished() ) {
            this.facing ^= 0x1;
            this.mountedGun.facing = this.facing;
            this.setAnim( 29 );
            this.setState( 27 );
        }
    }

    /**
     * In state 4, a key against the current facing starts turn state 5, which update flips back
     * into state 4. A key along the facing plays crawl animation 11, and checkHidingZone runs at
     * the end of every frame.
     */
    private void handleSneak( final long dt ) {
        if ( this.hasInput( 1024 ) ) {
            this.enterSniperMode();
            return;
        }
        if ( this.hasInput( 8 ) ) {
            if ( this.facing != 0 ) {
                this.setState( 5 );
                return;
            }
            this.animate( 11, dt );
        }
        if ( this.hasInput( 4 ) ) {
            if ( this.facing != 1 ) {
                this.setState( 5 );
                return;
            }
            this.animate( 11, dt );
        }
        // Standing up needs a clear standing-size spot. Key 16 also stands up and then reaches
        // attack through state 10.
        if ( this.hasInput( 1 ) && this.tryFindGap() ) {
            this.queueAction( 0, 13 );
        }
        if ( this.hasInput( 16 ) && this.tryFindGap() ) {
            this.queueAction( 10, 13 );
        }
        if ( this.hasInput( 2 ) ) {
            if ( this.tryGrabStair( false ) ) {
                return;
            }
            if ( this.tryTakeCover() ) {
                return;
            }
        }
        this.checkHidingZone();
    }

    /**
     * From frame 7 of animation 3, a floor more than 9 px below, or none at all, starts a fall
     * (11). A wall within 6 px ahead starts state 12, which falls until past groundY.
     */
    private void handleRise( final long dt ) {
        this.animate( 3, dt );
        if ( this.frameIndex >= 7 ) {
            final Ground g = this.level.findFloorBelow( this.posX, this.posY );
            if ( g == null || g.y > this.posY + 9 ) {
                this.setState( 11 );
                return;
            }
            if ( !this.canMove( 6, 0 ) ) {
                this.setState( 12 );
                return;
            }
        }
        if ( this.isFinished() ) {
            this.setState( 0 );
        }
    }

    /**
     * Rises until the feet reach stair.top + 32, then clamps there and queues animation 6 back
     * to idle. Returns true only on arrival. stair must be set.
     */
    public final boolean climbStairUp( final long dt ) {
        this.animate( 5, dt );
        // The clamp stops at exactly top + 32 even when one frame's offset carried posY further
        // up.
        if ( this.posY <= this.stair.top + 32 ) {
            this.posY = this.stair.top + 32;
            Game.releaseKey( 1 );
            this.queueAction( 0, 6 );
            MusicPlayer.stopCurrent();
            return true;
        }
        return false;
    }

    /**
     * Between top + 50 and bottom - 20, being blocked 6 px below ends the descent as a fall. posY
     * never goes past stair.bottom.
     */
    public final boolean climbStairDown( final long dt ) {
        if ( this.posY > this.stair.top + 50 && this.posY < this.stair.bottom - 20 && !this.canMove( 0, 6 ) ) {
            MusicPlayer.stopCurrent();
            this.setState( 11 );
            return true;
        }
        this.animate( 8, dt );
        if ( this.posY > this.stair.bottom ) {
            this.posY = this.stair.bottom;
        }
        final Ground g = this.level.findFloorBelow( this.posX, this.posY );
        // Arrival is reached within 3 px of the floor, and posY is then placed 1 px above it.
        // Example: floor 300 and posY 298 give posY 299 and the landing animation 9.
        if ( g != null && this.posY >= g.y - 3 ) {
            MusicPlayer.stopCurrent();
            this.posY = g.y - 1;
            Game.releaseKey( 2 );
            this.queueAction( 0, 9 );
            return true;
        }
        return false;
    }

    /**
     * Key 1 climbs through climbStairUp and key 2 descends through climbStairDown. With neither key
     * held, keys 4 and 8 only turn the player.
     */
    private void handleStair( final long dt ) {
        if ( this.hasInput( 1 ) ) {
            this.climbStairUp( dt );
            return;
        }
        if ( this.hasInput( 2 ) ) {
            // a second press of down within 400 ms drops off the stair
            if ( ( Game.previousKeys & 0x2 ) == 0x0 ) {
                if ( this.lastTapTime == -1L ) {
                    this.lastTapTime = Game.now();
                }
                else {
                    // The drop also needs bounds clear of any overlap with argument 2. Whether it
                    // succeeds or not, the stored time is cleared, so a third press starts a new
                    // window. Example: presses at 1000 and 1300 ms are 300 ms apart, which is
                    // within the 400 ms window.
                    if ( Game.now() - this.lastTapTime <= 400L && this.level.findOverlap( this.bounds, 2 ) == -1 ) {
                        final Ground g = this.level.findFloorBelow( this.posX, this.posY );
                        // Only drops off when there is ground below, at most 80 px down.
                        if ( g != null && g.y - this.posY <= 80 ) {
                            MusicPlayer.stopCurrent();
                            Game.releaseKey( 2 );
                            this.setState( 11 );
                            this.lastTapTime = -1L;
                            return;
                        }
                    }
                    this.lastTapTime = -1L;
                }
            }
            this.climbStairDown( dt );
            return;
        }
        // With no vertical key held, the current music stops every frame.
        MusicPlayer.stopCurrent();
        if ( this.hasInput( 4 ) ) {
            this.facing = 1;
        }
        else if ( this.hasInput( 8 ) ) {
            this.facing = 0;
        }
    }

    /**
     * A candidate must be alive, not in state 4, report isPlayerInReach, lie on the side the
     * player faces (facing 0 needs x at least posX, facing 1 at most posX), and have feet from 40
     * px above to 20 px below the player's. The horizontally closest candidate wins.
     */
    private EnemyActor findNearestEnemy() {
        final int count = this.level.layerSizes[ 1 ];
        EnemyActor closest = null;
        int dist = 9999999;
        for ( int i = 0; i < count; ++i ) {
            final EnemyActor enemy = ( EnemyActor )this.level.layers[ 1 ][ i ];
            if ( enemy.health != 0 && enemy.state != 4 && enemy.isPlayerInReach() && ( this.facing != 0 || enemy.posX >= this.posX ) && ( this.facing != 1 || enemy.posX <= this.posX ) && enemy.posY >= this.posY - 40 && enemy.posY <= this.posY + 20 ) {
                int d = enemy.posX - this.posX;
                if ( d < 0 ) {
                    d = -d;
                }
                if ( d < dist ) {
                    dist = d;
                    closest = enemy;
                }
            }
        }
        return closest;
    }

    private boolean tryShootNearestEnemy() {
        final TileMap tm = Game.tileMap;
        final EnemyActor target = this.findNearestEnemy();
        if ( target == null ) {
            return false;
        }
        // A kind 2 target whose facing points back toward the player's side absorbs the shot.
        // effect 17 appears 3 px beside it, no damage is dealt, and true is returned, so useItem
        // draws no wall effect.
        if ( target.actions.kind == 2 ) {
            if ( this.posX < target.posX ) {
                if ( target.facing == 1 ) {
                    tm.spawnEffect( target.posX + 3, target.posY - 31, 17, ( byte )0 );
                    return true;
                }
            }
            else if ( this.posX > target.posX && target.facing == 0 ) {
                tm.spawnEffect( target.posX - 3, target.posY - 31, 17, ( byte )1 );
                return true;
            }
        }
        final int headY = this.bounds.top + 8;
        int minx = this.posX;
        int maxx = target.posX;
        if ( maxx < minx ) {
            final int t = maxx;
            maxx = minx;
            minx = t;
        }
        // The span between the two x values is tested at head height. When it is clear, the target
        // takes 1 damage; when a solid lies in between, false is returned and useItem shows the
        // hit on the wall.
        if ( !tm.isSolidAt( minx, maxx, headY ) ) {
            target.takeDamage( 1, false );
            return true;
        }
        return false;
    }

    /**
     * Tests whether the player can drop 1 px. Walls within 8 px on both sides give false. A wall
     * on one side shifts the test box away from it. Example: posX 100 with a left hit at 95 gives
     * wallOffset 4; a right hit at 105 gives -4. The shifted 16 wide box reaching 1 px below the
     * feet must be clear.
     */
    private boolean checkSideClear() {
        final Hit leftHit = this.level.findWallAt( this.posY + 1, this.posX - 8, this.posX, true );
        final Hit rightHit = this.level.findWallAt( this.posY + 1, this.posX, this.posX + 8, false );
        if ( leftHit != null && rightHit != null ) {
            return false;
        }
        this.wallOffset = 0;
        if ( leftHit != null ) {
            this.wallOffset += leftHit.x - ( this.posX - 8 ) + 1;
        }
        if ( rightHit != null ) {
            this.wallOffset = rightHit.x - ( this.posX + 8 ) - 1;
        }
        final Rect box = new Rect( this.posX - 8 + this.wallOffset, this.posY - 38, this.posX + 8 + this.wallOffset, this.posY + 1 );
        if ( this.level.findOverlap( box, 3 ) != -1 ) {
            return false;
        }
        return true;
    }

    /**
     * Returns false with no state change when there is no floor below at all. Feet exactly 1 px
     * above the floor count as standing. Otherwise a fall (state 11) starts if checkSideClear
     * allows it.
     */
    private boolean checkGroundBelow() {
        final Ground g = this.level.findFloorBelow( this.posX, this.posY );
        if ( g == null ) {
            return false;
        }
        if ( this.posY + 1 == g.y ) {
            return true;
        }
        if ( !this.checkSideClear() ) {
            return false;
        }
        this.setState( 11 );
        return true;
    }

    /**
     * Falls at most 12 px per call, 1 px at a time, each step shifted by wallOffset. Fewer than 12
     * steps means the player has landed. Example: fallStartY 100 and landing at 215 is a 115 px
     * drop, so takeHit(1) runs unless cheat 4 is on.
     */
    private void handleFall( final long dt ) {
        this.animate( 22, dt );
        int i = 0;
        while (i < 12 && this.checkSideClear() ) {
            ++this.posY;
            this.posX += this.wallOffset;
            ++i;
        }
        if ( i < 12 ) {
            // A hit player (phase 0) goes into death state 13 on landing instead of standing up.
            if ( this.phase <= 0 ) {
                this.setState( 13 );
                return;
            }
            final int fellPx = this.posY - this.fallStartY;
            if ( fellPx > 110 && !Game.isCheatOn( 4 ) ) {
                this.takeHit( 1 );
                return;
            }
            Game.releaseKey( 2 );
            this.setState( 0 );
        }
    }

    /**
     * Ignored during queued animation 7, with cheat 4, during the demo, in states 22, 23 and 28,
     * and once phase is already 0, so a hit is never applied twice. A grabbed enemy is released and a
     * mounted gun is set to state 7 before the player's state changes.
     */
    public final void takeHit( final int type ) {
        if ( this.state == 255 && this.pendingSub == 7 ) {
            return;
        }
        if ( Game.isCheatOn( 4 ) || Game.scriptRunner.isActive() ) {
            return;
        }
        if ( this.state == 23 || this.state == 22 || this.state == 28 ) {
            return;
        }
        if ( this.phase == 0 ) {
            return;
        }
        if ( this.state == 14 ) {
            this.grabbedEnemy.knockBack();
        }
        if ( this.state == 27 ) {
            this.mountedGun.state = 7;
        }
        // hitType is read later by handleDeath to choose the death animation. phase 0 locks
        // setState to states 11 and 13 from here on.
        this.hitType = type;
        this.phase = 0;
        this.hidden = true;
        this.skipGroundCheck = false;
        // When hit on a stair (state 6 or queued sub 6 or 7), the feet are pushed down to at
        // least stair.top + 42. stair must be non-null here.
        if ( ( this.state == 6 || ( this.state == 255 && ( this.pendingSub == 6 || this.pendingSub == 7 ) ) ) && this.posY < this.stair.top + 42 ) {
            this.posY = this.stair.top + 42;
        }
        // If the player can drop, checkGroundBelow starts the fall. handleFall then sees
        // phase 0 on landing and switches to 13.
        if ( this.checkSideClear() ) {
            this.checkGroundBelow();
            return;
        }
        this.setState( 13 );
    }

    /**
     * hitType 2 picks animation 36, hitType 4 picks 35, and any other value picks 16. The game
     * state only changes once the animation has finished and Game.fadeCounter has reached 768.
     */
    private void handleDeath( final long dt ) {
        this.deathEffect.update( dt );
        if ( this.hitType == 2 ) {
            this.animate( 36, dt );
        }
        else if ( this.hitType == 4 ) {
            this.animate( 35, dt );
        }
        else {
            this.animate( 16, dt );
        }
        if ( this.isFinished() && Game.fadeCounter >= 768 ) {
            Game.sound.play( 12 );
            Game.state = 8;
            Game.stateChanged = true;
        }
    }

    /**
     * Returns to idle, or mounts the released actor in the same way as attack does when its kind
     * is 2. grabbedEnemy must be non-null.
     */
    public final void releaseGrabbedEnemy() {
        this.setState( 0 );
        if ( this.grabbedEnemy.actions.kind == 2 ) {
            this.mountedGun = this.grabbedEnemy;
            this.mountedGun.state = 11;
            this.setState( 27 );
            this.facing = this.mountedGun.facing;
            this.handleMountedGun( 0L );
            Game.releaseKey( 16 );
            this.posX = this.mountedGun.posX;
        }
    }

    /**
     * Never starts on level 0. Takes the first ambush in state 0 whose position puts the player
     * from 30 px above to 40 px below it and from 90 px left to 80 px right of it. Key 16 is
     * released and the approach starts in state 32.
     */
    private boolean tryEnterBoss() {
        final int bosses = this.level.layerSizes[ 17 ];
        Ambush b = null;
        if ( Game.level == 0 ) {
            return false;
        }
        for ( int i = 0; i < bosses; ++i ) {
            b = ( Ambush )this.level.layers[ 17 ][ i ];
            if ( b.state == 0 && this.posY >= b.posY - 30 && this.posY <= b.posY + 40 && this.posX >= b.posX - 90 ) {
                if ( this.posX <= b.posX + 80 ) {
                    Game.releaseKey( 16 );
                    this.boss = b;
                    this.boss.wakeLinked();
                    this.setState( 32 );
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Takes the first idle mover whose y is at most 40 px above the feet, with x within 30 px. The
     * player snaps 14 px to the side given by facing, and the mover's frame 0 is applied before
     * state 15 starts.
     */
    public final boolean tryPullSwitch() {
        final int n = this.level.layerSizes[ 10 ];
        TargetMover mover = null;
        final Entity[] movers = this.level.layers[ 10 ];
        for ( int j = 0; j < n; ++j ) {
            mover = ( TargetMover )movers[ j ];
            if ( mover.state == 0 && this.posY >= mover.posY && this.posY <= mover.posY + 40 && this.posX >= mover.posX - 30 ) {
                if ( this.posX <= mover.posX + 30 ) {
                    if ( this.facing == 0 ) {
                        this.posX = mover.posX - 14;
                    }
                    else {
                        this.posX = mover.posX + 14;
                    }
                    this.switchMover = mover;
                    mover.state = 1;
                    this.switchMover.frameIndex = 0;
                    this.switchMover.applyFrame();
                    this.setState( 15 );
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The switch mover starts moving on frame 1. When the animation ends, keys are released and the
     * player enters state 26, which has no handler in update.
     */
    private void handleSwitchPull( final long dt ) {
        final boolean advanced = this.animate( 23, dt );
        if ( advanced && this.frameIndex == 1 ) {
            this.switchMover.advanceFrame();
        }
        if ( this.isFinished() ) {
            Game.releaseAllKeys();
            this.setState( 26 );
            this.switchMover.state = 2;
        }
    }

    /**
     * Walks with animation 2 until posX equals the ambush x. The clamp removes overshoot: posX 95
     * stepping to 103 with the target at 100 ends at 100. Only then does animation 33 play,
     * followed by event 32 and state 33.
     */
    private void handleBossApproach( final long dt ) {
        if ( this.posX < this.boss.posX ) {
            this.facing = 0;
            this.animate( 2, dt );
            if ( this.posX > this.boss.posX ) {
                this.posX = this.boss.posX;
            }
            return;
        }
        if ( this.posX > this.boss.posX ) {
            this.facing = 1;
            this.animate( 2, dt );
            if ( this.posX < this.boss.posX ) {
                this.posX = this.boss.posX;
            }
            return;
        }
        this.animate( 33, dt );
        if ( this.isFinished() ) {
            Game.tileMap.queueEvent( 2, 32, Game.camera.width / 2, Game.camera.height / 2, 1000 );
            this.setState( 33 );
        }
    }

    /**
     * The player first walks with facing 1 to 85 px left of the ambush, then faces 0 and wakes the
     * nearby actors.
     */
    private void handleBossFight( final long dt ) {
        final Camera c = Game.tileMap.camera;
        final int tx = this.boss.posX - 85;
        if ( this.posX > tx ) {
            this.facing = 1;
            this.animate( 2, dt );
            if ( this.posX <= tx ) {
                this.posX = tx;
                this.facing = 0;
                this.boss.wakeNearby();
            }
            return;
        }
        this.animate( 34, dt );
        // When the ambush reaches state 4, the camera is unfrozen and offsets are stored. Example:
        // camera x 500 and posX 600 give targetDx -60 and stepX 3, so each step has the opposite
        // sign to its target. The player then goes idle.
        if ( this.boss.state == 4 ) {
            Game.tileMap.camera.frozen = false;
            targetDx = ( -( this.posX - 40 - c.x ) );
            moveCountX = 0;
            stepX = ( ( ( this.targetDx > 0 ) ? -3 : 3 ) );
            targetDy = ( -( this.posY - ( Game.viewHeight - 18 ) - c.y ) );
            moveCountY = 0;
            stepY = ( ( ( this.targetDy > 0 ) ? -1 : 1 ) );
            this.setState( 0 );
        }
    }

    /**
     * Key 1 leaves cover and is released so it does not also trigger handleIdle. Keys 4, 8 and 16
     * leave cover and are handled in the same frame.
     */
    private void handleCover( final long dt ) {
        if ( this.hasInput( 1024 ) ) {
            this.enterSniperMode();
            return;
        }
        this.animate( 24, dt );
        if ( this.hasInput( 1 ) ) {
            Game.releaseKey( 1 );
            this.setState( 0 );
            return;
        }
        if ( this.hasInput( 4 ) || this.hasInput( 8 ) || this.hasInput( 16 ) ) {
            this.setState( 0 );
            this.handleIdle( 0L );
        }
    }

    /**
     * Steps once every 90 ms or more of accumulated time. The push ends (true) when the box leaves
     * the player's height or pushedBox.canMove refuses. Otherwise the box moves 4 px and the next
     * frame of the current animation is applied, wrapping to frame 0, so the player follows
     * through applyFrame.
     */
    public final boolean pushStep( final long dt ) {
        this.frameTimer += dt;
        if ( this.frameTimer <= 90L ) {
            return false;
        }
        this.frameTimer = 0L;
        if ( this.pushedBox.posY != this.posY ) {
            this.setState( 0 );
            return true;
        }
        int dx = 4;
        if ( this.facing != 0 ) {
            dx = -4;
        }
        if ( this.pushedBox.canMove( dx ) ) {
            this.pushedBox.move( dx );
            if ( ++this.frameIndex >= this.animations[ this.currentAnim ].count ) {
                this.frameIndex = 0;
            }
            this.applyFrame();
        }
        else {
            this.setState( 0 );
            return true;
        }
        return false;
    }

    private void handlePushBox( final long dt ) {
        // Pushing continues only while the key along the current facing is held. A script keeps
        // the state even with no key held.
        boolean pushing = (this.facing == 0) && this.hasInput( 8 ) || (this.facing == 1) && this.hasInput( 4 );
        if ( pushing ) {
            this.pushStep( dt );
        }
        else if ( !Game.scriptRunner.isActive() ) {
            this.setState( 0 );
        }
    }

    /**
     * Looks for walls within 50 px ahead at the feet and 27 px higher. The upper hit replaces the
     * lower one when it is nearer, or when it is less than 20 px beyond it. Example: facing 0 with
     * lower 130 and upper 140 uses 140; lower 110 and upper 140 keeps 110.
     */
    public final void tryClimbLedge() {
        Hit ledge = null;
        Hit upperHit = null;
        if ( this.facing == 0 ) {
            ledge = this.level.findWallAt( this.posY, this.posX, this.posX + 50, false );
        }
        else {
            ledge = this.level.findWallAt( this.posY, this.posX - 50, this.posX, true );
        }
        if ( this.facing == 0 ) {
            upperHit = this.level.findWallAt( this.posY - 27, this.posX, this.posX + 50, false );
        }
        else {
            upperHit = this.level.findWallAt( this.posY - 27, this.posX - 50, this.posX, true );
        }
        if ( ledge != null && upperHit != null ) {
            if ( this.facing == 0 && ( ledge.x > upperHit.x || upperHit.x - ledge.x < 20 ) ) {
                ledge = upperHit;
            }
            if ( this.facing == 1 && ( ledge.x < upperHit.x || ledge.x - upperHit.x < 20 ) ) {
                ledge = upperHit;
            }
        }
        // No wall, or a wall 33 px or more ahead for facing 0 (25 px or more for facing 1), starts
        // state 3 instead of a climb.
        if ( ledge == null ) {
            this.setState( 3 );
            return;
        }
        int dx = ledge.x - this.posX;
        if ( this.facing == 0 && dx >= 33 ) {
            this.setState( 3 );
            return;
        }
        if ( this.facing == 1 && dx <= -25 ) {
            this.setState( 3 );
            return;
        }
        // Ledges 70 px or more above the feet, or ones registered as the hit of a layer 5 Lever,
        // are left alone and the state does not change.
        final int rise = this.posY - ledge.top;
        if ( rise >= 70 ) {
            return;
        }
        for ( int count = this.level.layerSizes[ 5 ], i = 0; i < count; ++i ) {
            final Lever barrier = ( Lever )this.level.layers[ 5 ][ i ];
            if ( barrier.hit == ledge) {
                return;
            }
        }
        // Needs 45 px of clear headroom, 32 wide, centred on the ledge x, directly above the ledge
        // top (posY - rise equals the ledge top). Example: posY 200 and top 170 give rise 30,
        // which climbs with animation 25.
        Rect box = new Rect( ledge.x - 16, this.posY - 45 - rise, ledge.x + 16, this.posY - rise - 1 );
        if ( this.facing == 1 ) {
            box.right = ( ledge.x + 16 );
            box.left = ( ledge.x - 16 );
        }
        if ( this.level.findOverlap( box, 3 ) != -1 ) {
            return;
        }
        // Up to 32 px the climb is the queued animation 25. Higher ledges snap the player 21 px
        // short of the hit and use state 18, where handleLedgeClimb later sets posY to the hit y +
        // 45.
        if ( rise <= 32 ) {
            this.queueAction( 0, 25 );
            return;
        }
        if ( this.facing == 0 ) {
            this.posX = ( ledge.x - 21 );
        }
        else {
            this.posX = ( ledge.x + 21 );
        }
        this.climbedLedge = ledge;
        this.setState( 18 );
    }

    /**
     * climbedLedge must be set before state 18 runs. Frame 3 is the only point where posY jumps,
     * and idle follows when the animation ends.
     */
    private void handleLedgeClimb( final long dt ) {
        final boolean advanced = this.animate( 26, dt );
        if ( advanced && this.frameIndex == 3 ) {
            this.posY = ( this.climbedLedge.top + 45 );
        }
        if ( this.isFinished() ) {
            this.setState( 0 );
        }
    }

    /**
     * Draws the collision box in green, then a red 3 by 3 square with a yellow centre pixel at the
     * feet. All positions are converted to screen space by subtracting the camera.
     */
    public final void drawDebug( final Camera c ) {
        Game.setColor( 0, 255, 0 );
        Game.drawLine( this.bounds.left - c.x, this.bounds.top - c.y, this.bounds.right - c.x, this.bounds.top - c.y );
        Game.drawLine( this.bounds.left - c.x, this.bounds.bottom - c.y, this.bounds.right - c.x, this.bounds.bottom - c.y );
        Game.drawLine( this.bounds.left - c.x, this.bounds.top - c.y, this.bounds.left - c.x, this.bounds.bottom - c.y );
        Game.drawLine( this.bounds.right - c.x, this.bounds.top - c.y, this.bounds.right - c.x, this.bounds.bottom - c.y );
        Game.setColor( 255, 0, 0 );
        final int x = this.posX - c.x;
        final int y = this.posY - c.y;
        Game.fillRect( x - 1, y - 1, 3, 3 );
        Game.setColor( 255, 255, 0 );
        Game.fillRect( x, y, 1, 1 );
    }

    /**
     * Stores the current state, item and camera position for exitSniperMode, and forces item 2.
     * Key 1024 is released so the same press does not leave the mode again in the next frame.
     */
    public final void enterSniperMode() {
        this.savedState = this.state;
        this.savedSelected = this.selectedItem;
        this.selectedItem = 2;
        Game.releaseKey( 1024 );
        this.setState( 19 );
        this.savedCameraX = Game.camera.x;
        this.savedCameraY = Game.camera.y;
        Game.cursor.init();
        Game.tileMap.hudDirty = true;
    }

    /**
     * Puts back the camera position, item and state saved on entry. setState then reapplies the
     * flags of the restored state.
     */
    public final void exitSniperMode() {
        Game.camera.x = this.savedCameraX;
        Game.camera.y = this.savedCameraY;
        Game.releaseKey( 1024 );
        this.selectedItem = this.savedSelected;
        this.setState( this.savedState );
        Game.tileMap.hudDirty = true;
    }

    private void handleSniper( final long dt ) {

        // Entering from states 4 or 16 keeps that pose. Otherwise animation 20 is set every frame.
        if ( this.savedState != 4 && this.savedState != 16 ) {
            this.setAnim( 20 );
        }
        final Cursor cr = Game.cursor;
        if ( this.hasInput( 1024 ) ) {
            this.exitSniperMode();
            return;
        }
        if ( cr.cursorX >= this.posX ) {
            this.facing = 0;
        }
        else {
            this.facing = 1;
        }
        if ( this.hasInput( 16 ) ) {
            boolean here = true;
            // A shot is fired only when the line from the cursor to the player's head is not
            // blocked and the cursor is not near the player. Key 16 is then released, so each
            // press fires once.
            if ( !this.level.isLineBlocked( cr.cursorWorldX, cr.cursorWorldY, this.posX, this.bounds.top + 8, 0, 0) && !cr.isNearHero() ) {
                here = false;
            }
            if ( !here ) {
                Game.releaseKey( 16 );
                this.fireAtCursor( true );
            }
        }
        cr.update( dt );
    }

    public final void fireAtCursor( final boolean reselect ) {
        final Cursor cr = Game.cursor;
        // With item 2 at 0, message event 120 is queued and nothing else happens. Ammo is spent
        // unless cheat 5 is on, and the reselect flag decides whether running out picks another
        // item.
        if ( this.ammo[ 2 ] == 0 ) {
            Game.tileMap.queueEvent( 2, 120, Game.camera.width / 2, 33, 800 );
            return;
        }
        if ( !Game.isCheatOn( 5 ) ) {
            --this.ammo[ 2 ];
            Game.tileMap.hudDirty = true;
            if ( this.ammo[ 2 ] <= 0 ) {
                this.ammo[ 2 ] = 0;
                if ( reselect ) {
                    this.selectAvailableItem();
                }
            }
        }
        final int count = this.level.layerSizes[ 1 ];
        final int cx = cr.cursorWorldX;
        final int cy = cr.cursorWorldY;
        boolean headshot = false;
        for ( int i = 0; i < count; ++i ) {
            final EnemyActor enemy = ( EnemyActor )this.level.layers[ 1 ][ i ];
            if ( enemy.health != 0 ) {
                // A normal actor is hit inside a 9 px wide, 40 px tall box. A kind 2 actor is hit
                // inside a 10 px strip 15..24 px to the side given by its facing, with the
                // vertical range taken from the player's feet.
                int left = enemy.posX - 4;
                int right = enemy.posX + 4;
                int top = enemy.posY - 39;
                int bottom = enemy.posY;
                if ( enemy.actions.kind == 2 ) {
                    int l = -24;
                    int r = -15;
                    if ( enemy.facing == 1 ) {
                        l = 15;
                        r = 24;
                    }
                    left = enemy.posX + l;
                    right = enemy.posX + r;
                    top = this.posY - 39;
                    bottom = this.posY - 18;
                }
                if ( left <= cx && cx <= right && top <= cy && cy <= bottom ) {
                    // The top 6 px of an actor's box (posY - 39 .. posY - 34) count as a headshot.
                    // Each actor under the cursor takes 10 damage, so one shot can hit several.
                    if ( cy <= enemy.posY - 34 ) {
                        headshot = true;
                    }
                    enemy.takeDamage( 10, false );
                }
            }
        }
        // In Game.state 4 no headshot message appears and no headshot is counted.
        if ( headshot && Game.state != 4 ) {
            Game.tileMap.queueEvent( 2, 61, Game.camera.width / 2, 93, 1200 );
            if ( Game.state != 4 ) {
                ++Game.tileMap.headshots;
            }
        }
        // If running out of ammo switched away from item 2, sniper mode ends. Otherwise the cursor
        // is kicked up 20 px and recoil state 20 brings it back.
        if ( this.selectedItem != 2 ) {
            this.exitSniperMode();
        }
        else {
            this.frameTimer = 0L;
            this.savedCursorY = Game.cursor.cursorY;
            Game.cursor.cursorY -= 20;
            Game.cursor.update( 500L );
            Game.cursor.resetFade();
            this.setState( 20 );
        }
    }

    /**
     * The cursor moves down 8 px per frame until it reaches the saved y again, and keys are
     * released every frame, so input is ignored during the recoil. Example: a 20 px kick returns
     * in three frames, the last one clamped.
     */
    private void handleSniperRecoil( final long dt ) {
        Game.cursor.cursorY += 8;
        Game.releaseAllKeys();
        Game.cursor.update( dt );
        if ( Game.cursor.cursorY >= this.savedCursorY ) {
            Game.cursor.cursorY = this.savedCursorY;
            this.setState( 19 );
        }
    }

    /**
     * A locked or distant Lift still consumes the key press and returns true. A distant one is
     * moved to the player's height with moveTo. The elevator field is assigned on every iteration, so
     * after a miss it holds the last Lift examined.
     */
    public final boolean tryCallElevator() {
        final int count = this.level.layerSizes[ 13 ];
        for ( int i = 0; i < count; ++i ) {
            elevator = ( Lift )this.level.layers[ 13 ][ i ];
            if ( elevator.state == 0 ) {
                // The feet must lie within the lift's travel range and within 36 px of its x.
                if ( this.posY >= elevator.topY && this.posY <= elevator.bottomY ) {
                    if ( elevator.posX - 36 <= this.posX ) {
                        if ( this.posX <= elevator.posX + 36 ) {
                            if ( elevator.isLocked() ) {
                                Game.releaseKey( 1 );
                                Game.releaseKey( 2 );
                                Game.tileMap.queueEvent( 2, elevator.lockedMessage, Game.camera.width >> 1, ( Game.camera.height >> 1 ) - 35, 2000 );
                                return true;
                            }
                            if ( elevator.posY != this.posY ) {
                                Game.tileMap.queueEvent( 2, 97, Game.camera.width / 2, Game.camera.height / 3, 1000 );
                                Game.releaseKey( 1 );
                                Game.releaseKey( 2 );
                                elevator.moveTo( this.posY );
                                return true;
                            }
                            // A lift already at the player's height is boarded: posX snaps to it,
                            // state 22 is entered and its handler runs once at once.
                            this.posX = elevator.posX;
                            this.setState( 22 );
                            this.handleElevator( 0L );
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * The Lift stops one pixel above the first surface between topY and its current y. State 23
     * makes the player hidden and disables collision while it moves.
     */
    public final void rideElevatorUp() {
        if ( this.posY == elevator.topY ) {
            return;
        }
        final Ground g = this.level.findFloorBetween( this.posX, elevator.topY, elevator.posY, true );
        if ( g == null ) {
            return;
        }
        elevator.moveTo( g.y - 1 );
        this.setState( 23 );
    }

    /**
     * Searches from 2 px below the lift down to 2 px past its bottom and stops 1 px above the
     * first floor found. Nothing happens at the bottom stop or when no floor is found.
     */
    public final void rideElevatorDown() {
        if ( this.posY == elevator.bottomY ) {
            return;
        }
        final Ground g = this.level.findFloorBetween( this.posX, elevator.posY + 2, elevator.bottomY + 2, false );
        if ( g == null ) {
            return;
        }
        elevator.moveTo( g.y - 1 );
        this.setState( 23 );
    }

    /**
     * Keys 4 or 8 step off and are handled by handleIdle in the same frame. Key 1 rides up and key
     * 2 rides down.
     */
    private void handleElevator( final long dt ) {
        this.animate( 14, dt );
        if ( this.hasInput( 4 ) || this.hasInput( 8 ) ) {
            Game.releaseKey( 1 );
            Game.releaseKey( 2 );
            this.setState( 0 );
            this.handleIdle( 0L );
            return;
        }
        if ( this.hasInput( 1 ) ) {
            this.rideElevatorUp();
            return;
        }
        if ( this.hasInput( 2 ) ) {
            this.rideElevatorDown();
        }
    }

    @Override
    public final void draw( final Camera c ) {
        // The player is not drawn while grabbing (state 14).
        if ( this.state == 14 ) {
            return;
        }
        super.draw( c );
    }

    /**
     * A WaitState with count 0 has no destination, so the player returns to idle. Otherwise the
     * player moves to the values prepared by tryEnterDoor and the camera snaps to them.
     */
    private void handleEnterDoor( final long dt ) {
        this.animate( 27, dt );
        if ( this.isFinished() ) {
            if ( this.door.pathLength == 0 ) {
                this.setState( 0 );
                if ( this.door.busyMessage == 0 ) {
                    Game.tileMap.queueEvent( 2, 117, Game.camera.width >> 1, ( Game.camera.height >> 1 ) - 20, 1000 );
                }
                return;
            }
            this.posX = this.transitionX;
            this.posY = this.transitionY;
            this.facing = this.transitionFacing;
            this.outdoors = this.transitionOutdoors;
            Game.camera.follow( this, true );
            this.setState( 25 );
            this.setAnim( 28 );
            this.targetDoor.state = 0;
        }
    }

    /**
     * The exit animation 28 plays, then the player returns to idle.
     */
    private void handleExitDoor( final long dt ) {
        this.animate( 28, dt );
        if ( this.isFinished() ) {
            this.setState( 0 );
        }
    }

    /**
     * Takes the first layer 15 WaitState within 18 px horizontally and 32 px vertically. A layer 9
     * PlatformWalker within 32 px vertically and 42 px horizontally of it cancels the entry.
     */
    private boolean tryEnterDoor() {
        final int count = this.level.layerSizes[ 15 ];
        int j = 0;
        while ( j < count ) {
            this.door = ( WaitState )Game.tileMap.layers[ 15 ][ j ];
            if ( Math.abs( this.posX - this.door.posX ) < 18 && Math.abs( this.posY - this.door.posY ) < 32 ) {
                break;
            }
            ++j;
        }
        if ( j == count ) {
            return false;
        }
        final int boxCount = this.level.layerSizes[ 9 ];
        final Entity[] boxes = this.level.layers[ 9 ];
        for ( int i = 0; i < boxCount; ++i ) {
            // Layer 9 entries are cast to PlatformWalker, the type tryPushBox uses for them.
            final Entity box = ( PlatformWalker )boxes[ i ];
            if ( Math.abs( box.posY - this.door.posY ) <= 32 ) {
                if ( Math.abs( box.posX - this.door.posX ) < 42 ) {
                    return false;
                }
            }
        }
        // A busy door consumes key 1 and shows its busyMessage, but still returns true so no other
        // key 1 action runs.
        if ( this.door.anyUnitBusy() ) {
            Game.releaseKey( 1 );
            Game.tileMap.queueEvent( 2, this.door.busyMessage, Game.camera.width >> 1, ( Game.camera.height >> 1 ) - 15, 2000 );
            return true;
        }
        if ( this.door.pathLength > 0 ) {
            // path[0] is masked to 0..255 and used as an index into layer 15.
            targetDoor = ( WaitState )Game.tileMap.layers[ 15 ][ this.door.path[ 0 ] & 0xFF ];
            transitionOutdoors = this.door.arrivalOutdoors;
            transitionX = targetDoor.posX;
            // The arrival height is 1 px above the first floor within 200 px below the target
            // door.
            transitionY = this.level.findFloorBetween( this.transitionX, this.targetDoor.posY, this.targetDoor.posY + 200, false ).y - 1;
            this.door.state = 1;
            transitionFacing = this.door.arrivalFacing;
        }
        // The player snaps to the door and starts the entry animation even when pathLength is 0.
        // handleEnterDoor then returns to idle.
        this.posX = this.door.posX;
        this.setState( 24 );
        return true;
    }

    /**
     * Moves 1 px toward higher x per call, never past tx, and then drops up to 4 px while
     * checkSideClear allows. It returns true once posY reaches y. It also returns true when the
     * drop stopped short (the player landed), after going idle. It returns false while the player
     * is still falling.
     */
    public final boolean walkTowards( final int tx, final int y ) {
        ++this.posX;
        if ( this.posX > tx ) {
            this.posX = tx;
        }
        int i = 0;
        while ( i < 4 && this.checkSideClear() ) {
            ++this.posY;
            ++i;
        }
        if ( this.posY >= y ) {
            return true;
        }
        if ( i == 4 ) {
            return false;
        }
        this.setState( 0 );
        return true;
    }
}
