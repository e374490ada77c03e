/*
 * Drives one enemy through a numbered behaviour state machine. update dispatches on state to one
 * handler per state, and setState stores a new state and runs its entry actions: resetting timer,
 * queueing a map event, or striking the player. The enemy shares the player reference and the tile
 * map's layers (layer 1 for enemies, layer 9 for walkers) with other actors, and alertNeighbors
 * and attackNearby change other enemies directly. readSetup must run before reset, because reset
 * reads actions, and reset must run before update, because it sets player and ground. Dying and
 * stunned enemies animate through animateTimed, which only moves the enemy after frame 2 when
 * stepAhead allows it.
 */
package unnamed;

public final class EnemyActor extends AnimatedSprite {
    /**
     * Horizontal sight limit in canSeePlayer for kinds other than 2; also the reach distance in
     * isPlayerInReach while the player is in state 19 or 20.
     */
    private static final int CHASE_RANGE = 196;
    private static final int CHASE_RANGE_KIND2 = 186;
    /**
     * Within this horizontal distance canSeePlayer returns true once the vertical test passes,
     * skipping the facing, wall and blocker checks.
     */
    private static final int VIEW_NEAR_RANGE = 24;
    /**
     * Height above the feet of the column used for camera visibility and for the sight line.
     */
    private static final int VIEW_HEIGHT = 39;
    /**
     * Half-width and half-height of the box around this enemy in which alertNeighbors wakes other
     * enemies.
     */
    private static final int ALERT_RANGE = 80;
    private static final int ALERT_HEIGHT = 20;
    
    /**
     * Reach when the player is in state 13; otherwise isPlayerInRange allows 10 + 14 = 24 pixels.
     */
    private static final int REACH_NEAR = 10;
    private static final int REACH_FAR_EXTRA = 14;

    /**
     * Floor found below the start point in reset; walk and stand keep the enemy 4 pixels inside
     * its left and right ends.
     */
    public Ground ground;
    public ActionSet actions;
    /**
     * Taken from the tile map's hero in reset; every behaviour reads it, so update needs reset to
     * have run first.
     */
    public Player2 player;

    public int startX;
    public int startY;
    public byte startDir;
    /**
     * reset sets this to 1, so any damage of 1 or more brings it to 0. At 0, update only runs the
     * stun and dying states.
     */
    public int health;
    
    /**
     * Patrol time in dt units before turning: leftTime while facing is 0, rightTime while facing
     * is 1. A value of 0 means the enemy never turns and snaps back to startDir.
     */
    public int leftTime;
    public int rightTime;
    
    /**
     * Patrol bounds stored as spawn x plus offsets read in readSetup, and compared against posX in
     * walk and stand.
     */
    public int maxX;
    public int minX;
    /**
     * Accumulates dt in walk, chase and attack; cleared when entering states 0, 3 and 10.
     */
    public long timer;
    
    /**
     * X position that retreat moves toward; set by turnToward.
     */
    public int turnTarget;
    
    /**
     * Set by takeDamage. It picks stunAnim over hitAnim in stun, and at zero health it decides
     * whether draw or drawOver paints the enemy.
     */
    public boolean stunned;

    /**
     * All enemies share sprite sheet 4 and the global section table as their animations; the start
     * values are taken after super has set posX and posY.
     */
    public EnemyActor(int x, int y, byte dir) {
        super(x, y, dir);
        sheet = Game.sheets[4];
        animations = Game.sections;
        startX = posX;
        startY = posY;
        startDir = dir;
    }

    /**
     * Scans layer 9 for a walker whose posY lies from posY - 20 to posY + 40. It then checks the
     * enemy's 10-pixel span ahead of itself against the walker's 36-pixel span. Example: enemy at
     * x 100 facing 0 and walker at 125 give 110 >= 107 and 100 <= 143, so the enemy is blocked.
     */
    private boolean isBlockedByWalker() {
        int count = Game.tileMap.layerSizes[9];
        PlatformWalker walker;

        for (int i = 0; i < count; i++) {
            walker = (PlatformWalker)Game.tileMap.layers[9][i];

            if (walker.posY >= posY - 20 && walker.posY - 40 <= posY) {
                if ((facing == 0)
                        && (posX + 10 >= walker.posX - 18)
                        && (posX <= walker.posX + 18)) {
                    return true;
                }

                if ((facing == 1)
                        && (posX >= walker.posX - 18)
                        && (posX - 10 <= walker.posX + 18)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reads the setup fields from the level stream in a fixed order: action set selector, maxX
     * offset, minX offset, an ignored byte, rightTime, leftTime. A selector outside 0 to 2 leaves
     * actions as it was.
     */
    public final void readSetup() {
        switch (Game.readByte()) {
            case 0: actions = Game.actionSetA; break;
            case 1: actions = Game.actionSetB; break;
            case 2: actions = Game.actionSetC; break;
        } 

        maxX = posX + Game.readInt();
        minX = posX + Game.readInt();
        Game.readByte();
        rightTime = Game.readInt();
        leftTime = Game.readInt();
    }

    /**
     * setAnim runs before setState(0), because state 0 only clears timer and leaves the animation
     * alone.
     */
    public final void reset() {
        posX = startX;
        posY = startY;
        health = 1;
        facing = startDir;
        ground = Game.tileMap.findFloorBelow(posX, posY);
        stunned = false;
        player = Game.tileMap.hero;
        setAnim(actions.walkAnim);
        setState(0);
    }

    /**
     * Entry actions for the new state. States without a case here (1, 2, 4, 7, 9, 11) are only
     * stored.
     */
    private void setState(int state) {
        this.state = state;

        switch (state) {
            case 0:
                timer = 0;
            break;

            case 8:
                health = 0;
            break;

            case 3: case 10:
                // Entering chase or attack queues a map event at the enemy's position and restarts
                // timer, which chase and attack then count against.
                Game.tileMap.queueEvent(2, 124, posX, posY, 450);
                timer = 0;
            break;

            case 5: case 6:
                switch (actions.kind) {
                    case 2:
                        Game.vibrate();
                    break;
                }
                // Entering guard or recover strikes the player at once, so each entry into 5 or 6
                // can hit only once; kind 2 vibrates before the strike.
                attackNearby();
            break;
        }
    }

    public final void update(long dt) {
        // At zero health, states other than 4 and 8 are frozen. States 7 and 11 have no case
        // below, so an enemy in them does nothing.
        if (health == 0) {
            if (state == 4) {
                stun(dt);
            } else if (state == 8) {
                dying(dt);
            }
            return;
        }

        switch (state) {
            case 0:
                walk(dt);
            break;
            
            case 2:
                stand(dt);
            break;
            
            case 1:
                turnAround(dt);
            break;
            
            case 5:
                guard(dt);
            break;
            
            case 6:
                recover(dt);
            break;
            
            case 9:
                retreat(dt);
            break;
            
            case 4:
                stun(dt);
            break;
            
            case 8:
                dying(dt);
            break;
            
            case 3:
                chase(dt);
            break;
            
            case 10:
                attack(dt);
            break;
        }
    }

    /**
     * Every other living enemy within 80 pixels across and 20 up or down that is not already
     * chasing gets setState(3). Example: this enemy at (100, 200) alerts one at (170, 215) but not
     * one at (181, 200).
     */
    private void alertNeighbors() {
        EnemyActor enemy;
        int count = Game.tileMap.layerSizes[1];
        Entity[] enemies = Game.tileMap.layers[1];

        for (int i = 0; i < count; i++) {
            enemy = (EnemyActor)enemies[i];

            if ((!enemy.equals(this))
                    && (enemy.health != 0)
                    && (enemy.posX >= posX - ALERT_RANGE)
                    && (enemy.posX <= posX + ALERT_RANGE)
                    && (enemy.posY >= posY - ALERT_HEIGHT)
                    && (enemy.posY <= posY + ALERT_HEIGHT)
                    && (enemy.state != 3)) {
                enemy.setState(3);
            }
        }
    }

    private void attackNearby() {
        // A player in state 13 on frames 2 to 4 is forced to frame 4. applyFrame clears
        // frameTimer, so setting it to 1000 afterwards makes the player's next animate call
        // advance whenever that frame's duration is at most 1000.
        if ((player.state == 13)
                && (player.frameIndex >= 2)
                && (player.frameIndex <= 4)) {
            player.frameIndex = 4;
            player.applyFrame();
            player.frameTimer = 1000;
        }

        // While guarding, the strike misses a player whose box lies wholly outside the band from
        // posY - 40 to posY - 16.
        if ((state == 5)
                && ((player.bounds.top > posY - 16)
                        || (player.bounds.bottom < posY - 40))) {
            return;
        }

        if (player.state != 27) {
            player.takeHit(0);
            return;
        }

        // Player in state 27: the span from a point 10 pixels to one side of the player, chosen by
        // the player's facing, to this enemy's x. Example: player at 150 facing 0 and enemy at 100
        // give 100 to 140. Any enemy in state 11 inside that span absorbs the hit and spawns
        // effect 17 instead.
        int left = player.posX - 10;
        if (player.facing == 1) {
            left = player.posX + 10;
        }
        int right = posX;

        if (left > right) {
            int tmp = left;
            left = right;
            right = tmp;
        }

        EnemyActor other;
        int count = Game.tileMap.layerSizes[1];
        for (int i = 0; i < count; i++) {
            other = (EnemyActor)Game.tileMap.layers[1][i];

            if (other.state == 11) {
                if ((left <= other.posX) && (other.posX <= right)) {
                    int offsetX = -2;
                    if (other.facing == 1) {
                        offsetX = 2;
                    }
                    Game.tileMap.spawnEffect(other.posX + offsetX, posY - 31, 17, (byte)0);
                    return;
                }
            }
        }

        player.takeHit(0);
    }

    /**
     * Reports whether a kind-2 enemy on the same posY, not in state 7, stands between the player
     * and this enemy. A kind-2 enemy in state 8 counts whatever its x. Otherwise a point 8 pixels
     * from its x, side chosen by its facing, must fall inside the span. canSeePlayer only calls
     * this for kinds other than 2, so this enemy never matches itself.
     */
    private boolean isBlockedByOther() {
        EnemyActor other;
        int count;
        int right;
        int left;

        if (player.state == 27) {
            return false;
        }

        count = Game.tileMap.layerSizes[1];
        left = player.posX;
        right = posX;

        if (left > right) {
            int tmp = left;
            left = right;
            right = tmp;
        }

        for (int i = 0; i < count; i++) {
            other = (EnemyActor)Game.tileMap.layers[1][i];
            if ((other.state != 7)
                    && (other.posY == posY)
                    && (other.actions.kind == 2)) {
                if (other.state == 8) {
                    return true;
                }

                int x;

                if (other.facing == 0) {
                    x = other.posX - 8;
                } else {
                    x = other.posX + 8;
                }

                if ((x >= left) && (x <= right)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Tests run cheapest first: player phase, camera overlap of the enemy's column, player states,
     * the vertical band, then distance, facing, walls and blockers. Example: enemy at 100 facing 0
     * and player at 150 give dist 50, within 196, so the wall test covers x 100 to 150.
     */
    private boolean canSeePlayer() {
        Camera view;
        int dist;
        int left;
        int right;
        int top;
        int bottom;

        if (player.phase == 0) {
            return false;
        }

        view = Game.tileMap.camera;
        if (!view.overlaps(
                posX, posY - VIEW_HEIGHT,
                posX, posY)) {
            return false;
        }

        if (player.hidden
                || (player.state == 23) 
                || (player.state == 22)
                || (player.state == 24)
                || (player.state == 25)
                || (player.state == 19) 
                || (player.state == 20)
                || (Game.camera.frozen)) {
            return false;
        }

        dist = player.posX - posX;

        if (dist < 0) {
            dist = -dist;
        }

        top = player.bounds.top;
        bottom = player.bounds.bottom;

        // In state 3 the player's box is stretched 44 pixels further in bottom before the band
        // test.
        if (player.state == 3) {
            bottom += 44;
        }

        if ((posY - 8 < top) || (posY - 40 > bottom)) {
            return false;
        }

        if (dist <= VIEW_NEAR_RANGE) {
            return true;
        }

        if (actions.kind != 2) {
            if (dist > CHASE_RANGE) {
                return false;
            }
        } else {
            if (dist > CHASE_RANGE_KIND2) {
                return false;
            }
        }

        // The sight line height is posY - 39, raised to the player's top when the top lies below
        // it, so the line always crosses the player's box.
        int sightY = posY - VIEW_HEIGHT;
        if (sightY < top) {
            sightY = top;
        }

        left = posX;
        right = player.posX;

        if (player.posX < posX) {
            left = player.posX;
            right = posX;
        }

        // Only a player on the side the enemy faces can be seen; an equal x passes for either
        // facing.
        if (    ((player.posX >= posX) && (facing == 0))
                || (((player.posX <= posX) && (facing != 0)))) {
            if (Game.tileMap.isSolidAt(left, right, sightY)) {
                return false;
            }

            if (actions.kind == 2) {
                return true;
            }

            if (isBlockedByOther()) {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Order matters: strike a player in state 13, then start a chase on sight, then stop at patrol
     * or floor edges, and only then count toward a turn.
     */
    private void walk(long dt) {
        animate(actions.walkAnim, dt);
        
        if ((player.state == 13) && isPlayerInRange()) {
            hitPlayer();
            return;
        }

        if (canSeePlayer()) {
            setState(3);
            alertNeighbors();
            return;
        }

        // Kind 2 never stops at edges. Others stand once past the patrol bound, unless they are
        // within 4 pixels of the floor end or a walker blocks.
        if (actions.kind != 2) {
            if (facing == 0) {
                if ((posX < minX)
                        && (posX < ground.right - 4)
                        && (!isBlockedByWalker())) {
                    setState(2);
                    return;
                }
            } else if ((posX > maxX) && (posX > ground.left + 4)
                    && (!isBlockedByWalker())) {
                setState(2);
                return;
            }
        }

        timer += dt;

        // Example: with leftTime 2000 and facing 0, the enemy turns on the first update where
        // timer exceeds 2000. timer is cleared on each return to state 0, including from stand.
        if (facing == 0) {
            if (leftTime == 0) {
                if (facing != startDir) {
                    facing = startDir;
                }
                return;
            } else if (timer <= leftTime) {
                return;
            }
        } else if (rightTime == 0) {
            if (facing != startDir) {
                facing = startDir;
            }
            return;
        } else if (timer <= rightTime) {
            return;
        }

        setState(1);
    }

    /**
     * Same strike and sight checks as walk, then returns to walking when the exact negation of
     * walk's stop test holds.
     */
    private void stand(long dt) {
        animate(actions.waitAnim, dt);

        if ((player.state == 13) && isPlayerInRange()) {
            hitPlayer();
            return;
        }

        if (canSeePlayer()) {
            setState(3);
            alertNeighbors();
            return;
        }

        if (facing == 0) {
            if ((posX >= minX) || (posX >= ground.right - 4)
                    || isBlockedByWalker()) {
                setState(0);
            }
        } else {
            if ((posX <= maxX) || (posX <= ground.left + 4)
                    || isBlockedByWalker()) {
                setState(0);
            }
        }
    }

    /**
     * Behavior state for turning around at the end of a patrol path.
     *
     * Flips facing direction when turn animation finishes and returns to walking.
     */
    private void turnAround(long dt) {
        animate(actions.turnAnim, dt);

        if (isFinished()) {
            // setAnim applies walk frame 0 at once, including its offset, rather than leaving
            // walk's animate call to start from frame -1.
            facing ^= 1;
            setState(0);
            setAnim(actions.walkAnim);
        }
    }

    /**
     * Checks if the nearest edge of the player's bounding box is within strike
     * range horizontally while the player overlaps vertically.
     *
     * The range is narrower while the player is in state 13.
     */
    private boolean isPlayerInRange() {
        int distLeft;
        int distRight;
        int dist;
        int reach;

        // The vertical test uses the player's posY, from posY - 39 to posY + 30, rather than its
        // bounds.
        if ((posY - 8 < player.posY - 39)
                || (posY - 40 > player.posY + 30)) {
            return false;
        }

        distLeft = player.bounds.left - posX;
        if (distLeft < 0) {
            distLeft = -distLeft;
        }

        distRight = player.bounds.right - posX;
        if (distRight < 0) {
            distRight = -distRight;
        }

        // Example: enemy at 100 and player bounds 110 to 130 give distances 10 and 30, so dist is
        // 10. That is within both reach values, 24 and 10.
        dist = (distLeft < distRight ? distLeft : distRight);

        if (player.state != 13) {
            reach = REACH_NEAR + REACH_FAR_EXTRA;
        } else {
            reach = REACH_NEAR;
        }

        if (dist <= reach) {
            return true;
        }

        return false;
    }

    /**
     * Kind 2 always reports false. Otherwise the test covers 8 px around the enemy, stretched to
     * the player's x, from 38 px above the feet to the feet. It is true only when findOverlap
     * returns -1.
     */
    private boolean isPathClear() {
        if (actions.kind == 2) {
            return false;
        }

        int left = posX - 8;
        int right = posX + 8;

        if (left > player.posX) {
            left = player.posX;
        }

        if (right < player.posX) {
            right = player.posX;
        }

        // Example: enemy at 100 and player at 60 give an area from x 60 to 108.
        Rect area = new Rect(left, posY - 38, right, posY);
        if (Game.tileMap.findOverlap(area, 1) == -1) {
            return true;
        }

        return false;
    }

    private void faceTowardPlayer() {
        // Flips only when facing away. At equal x, facing 0 is kept and facing 1 becomes 0.
        if (((facing == 0) && (player.posX < posX))
                || ((facing != 0) && (player.posX >= posX))) {
            facing ^= 1;
        }
    }

    /**
     * True when the player's top is at or past posY - 20 in y.
     */
    private boolean isPlayerBelow() {
        if (player.bounds.top >= posY - 20) {
            return true;
        }

        return false;
    }

    /**
     * For a player in state 19 or 20 this tests plain distance below 196. Otherwise it tests
     * whether the camera overlaps the enemy's column, 40 pixels wide for kind 2 and 18 for other
     * kinds.
     */
    public final boolean isPlayerInReach() {
        int dist;

        if ((player.state == 19) || (player.state == 20)) {
            dist = player.posX - posX;
            if (dist < 0) {
                dist = -dist;
            }

            if (dist < CHASE_RANGE) {
                return true;
            }

            return false;
        } else if (actions.kind == 2) {
            return Game.camera.overlaps(posX - 20,
                    posY - VIEW_HEIGHT,
                    posX + 20, 
                    posY);
        } else {
            return Game.camera.overlaps(posX - 9, 
                    posY - VIEW_HEIGHT, 
                    posX + 9, 
                    posY);
        }
    }

    /**
     * Checks if the player is hidden while in state 4 or 5.
     */
    private boolean isPlayerStunned() {
        if ((player.hidden)
                && ((player.state == 4) || (player.state == 5))) {
            return true;
        }

        return false;
    }

    /**
     * Faces toward targetX and starts moving to it (state 9).
     */
    private void turnToward(int targetX) {
        // At equal x, facing is left unchanged.
        if (posX < targetX) {
            facing = 0;
        }

        if (posX > targetX) {
            facing = 1;
        }

        turnTarget = targetX;
        setState(9);
    }

    /**
     * A chase out of reach either heads to 10 pixels inside the camera's nearer edge, when the
     * path is clear, or gives up and walks. In reach, nothing more happens until runAnim finishes
     * and timer passes turnDelay.
     */
    private void chase(long dt) {
        faceTowardPlayer();

        if (!isPlayerInReach()) {
            if (isPathClear()) {
                Camera view = Game.tileMap.camera;
                if (posX > view.x + view.width) {
                    turnToward((view.x + view.width) - 10);
                    return;
                } else {
                    turnToward(view.x + 10);
                    return;
                }
            }

            setState(0);
            return;
        }

        animate(actions.runAnim, dt);

        if (!isFinished()) {
            return;
        }

        timer += dt;
        if (timer <= actions.turnDelay) {
            return;
        }

        // turnToward here has no return, so the checks below still run and may replace state 9
        // with another state.
        if (player.state == 16) {
            if (isPlayerInRange()) {
                setState(10);

                return;
            } else if (posX < player.posX) {
                turnToward(player.posX - 12);
            } else {
                turnToward(player.posX + 12);
            }
        }

        // In range with a visible player the enemy recovers, and entering state 6 strikes. A
        // player below is approached to within 24 pixels on its near side, and any other case ends
        // in guard.
        if (isPlayerInRange()) {
            if (!isPlayerStunned()) {
                setState(6);
            }
            return;
        } else if (isPlayerBelow()) {
            if (!isPathClear() || isPlayerStunned()) {
                setState(0);
                return;
            }

            if (posX > player.posX) {
                turnToward(player.posX + 24);
                return;
            } else {
                turnToward(player.posX - 24);
                return;
            }
        }

        setState(5);
    }

    /**
     * timer is cleared on entering state 10, so recover, which strikes on entry, begins 600 dt
     * units after the attack starts.
     */
    private void attack(long dt) {
        animate(actions.runAnim, dt);
        timer += dt;
        if (timer >= 600) {
            setState(6);
        }
    }

    /**
     * Moves toward turnTarget (state 9).
     *
     * On reaching the target the enemy returns to walking, then re-engages the
     * player if the player is close enough.
     */
    private void retreat(long dt) {
        animate(actions.retreatAnim, dt);

        // hitPlayer may switch to state 6, but the arrival test below still runs afterwards.
        if (player.state == 13) {
            hitPlayer();
        } else if (!isPlayerBelow() 
                && canSeePlayer() 
                && isPlayerInReach()) {
            setState(3);
            alertNeighbors();
            return;
        }

        // The target counts as reached only once posX passes it in the facing direction; posX is
        // then snapped onto it.
        if (facing == 0) {
            if (posX > turnTarget) {
                posX = turnTarget;
                setState(0);
            } else {
                return;
            }
        } else if (posX < turnTarget) {
            posX = turnTarget;
            setState(0);
        } else {
            return;
        }

        if (player.state == 16)
        {
            if (isPlayerInRange()) {
                setState(10);
            } else if (posX > player.posX) {
                turnToward(player.posX + 24);
            } else {
                turnToward(player.posX - 24);
            }
        }
        else if (isPlayerBelow() && isPlayerInRange() && !isPlayerStunned()) {
            setState(6);
        }
    }

    /**
     * Guard state (5): faces the player and plays the guard animation.
     *
     * When the animation finishes, the enemy repositions toward a player in
     * state 13, or else returns to walking.
     */
    private void guard(long dt) {
        faceTowardPlayer();
        animate(actions.guardAnim, dt);

        if (isFinished()) {
            if (player.state == 13) {
                if (isPlayerInRange()) {
                    // turnToward(posX) keeps the facing and sets the target to the current x.
                    turnToward(posX);
                } else if (isPathClear()) {
                    if (posX < player.posX) {
                        turnToward(player.posX - 12);
                    } else {
                        turnToward(player.posX + 12);
                    }
                } else {
                    if (actions.kind == 2) {
                        MusicPlayer.stopCurrent();
                    }
                    setState(0);
                }
            } else {
                if (actions.kind == 2) {
                    MusicPlayer.stopCurrent();
                }
                setState(0);
            }
        }
    }

    /**
     * Recover faces the player while playing recoverAnim and walks again once it finishes; the
     * strike came from entering state 6.
     */
    private void recover(long dt) {
        faceTowardPlayer();

        animate(actions.recoverAnim, dt);

        if (isFinished()) {
            setState(0);
        }
    }

    /**
     * hitAnim plays for a non-stun hit and stunAnim for a stun. On finish the state becomes 7,
     * which update does not handle.
     */
    private void stun(long dt) {
        if (!stunned) {
            animateTimed(actions.hitAnim, dt);
        } else {
            animateTimed(actions.stunAnim, dt);
        }

        if (isFinished()) {
            setState(7);
        }
    }

    /**
     * Advances whichever animation die or knockBack set, using the wall-aware stepping of
     * animateTimed.
     */
    private void dying(long dt) {
        animateTimed(currentAnim, dt);

        if (isFinished()) {
            // releaseGrabbedEnemy runs once, when deathAnim ends. knockBack starts at fadeAnim and
            // skips it.
            if (currentAnim == actions.deathAnim) {
                // Kind 2 holds on the last frame of hitAnim; other kinds play fadeAnim, whose
                // finish reaches the else branch and state 7.
                if (actions.kind == 2) {
                    setAnim(actions.hitAnim);
                    jumpToLastFrame();
                    setState(7);
                } else {
                    setAnim(actions.fadeAnim);
                }

                player.releaseGrabbedEnemy();
            } else {
                setState(7);
            }
        }
    }

    public final void takeDamage(int damage, boolean stunned) {
        // Non-kind-2 enemies hit without a stun turn toward the player; at equal x the facing is
        // kept.
        if ((actions.kind != 2) && (!stunned)) {
            if (player.posX < posX) {
                facing = 1;
            } else if (player.posX > posX) {
                facing = 0;
            }
        }

        // Health is clamped at 0, so an overkill like 1 - 3 still gives 0 and state 4.
        health -= damage;

        if (health <= 0) {
            health = 0;
        }

        // The parameter shadows the field, so this line is the only place where the field is
        // written.
        this.stunned = stunned;

        if (!stunned) {
            alertNeighbors();
        }

        if (health == 0) {
            setState(4);
        }
    }

    public final void die() {
        // kills is not counted while Game.state is 4.
        if (Game.state != 4) {
            Game.tileMap.kills++;
        }

        // setState(8) also zeroes health; the animation is set afterwards because state 8 has no
        // animation entry action.
        health = 0;
        setState(8);
        setAnim(actions.deathAnim);
    }

    /**
     * Enters dying without changing health or kills, starting at fadeAnim.
     */
    public final void knockBack() {
        setAnim(actions.fadeAnim);
        setState(8);
    }

    /**
     * Paints enemies that are alive or were stunned; kind 2 in state 11 is hidden.
     */
    public final void draw(Camera camera) {
        if (actions.kind == 2) {
            if (state == 11) {
                return;
            }
        }

        // draw and drawOver split enemies by the same test, so each is painted by exactly one of
        // them, except kind 2 in state 11, which neither paints.
        if ((health != 0) || (stunned)) {
            super.draw(camera);
        }
    }

    /**
     * Paints the enemies that draw skips: zero health without a stun.
     */
    public final void drawOver(Camera camera) {
        if (actions.kind == 2) {
            if (state == 11) {
                return;
            }
        }

        if ((health != 0) || (stunned)) {
            return;
        }

        super.draw(camera);
    }

    /**
     * Only kind 2 gets a marker: a red 3 by 3 square with a yellow centre pixel at its feet, in
     * screen coordinates.
     */
    public final void drawDebug(Camera camera) {
        int dispX;
        int dispY;

        if (actions.kind != 2) {
            return;
        }

        dispX = posX - camera.x;
        dispY = posY - camera.y;

        Game.setColor(255, 0, 0);
        Game.fillRect(dispX - 1, dispY - 1, 3, 3);
        Game.setColor(255, 255, 0);
        Game.fillRect(dispX, dispY, 1, 1);
    }

    /**
     * Same timing as animate, but each advance goes through stepAnimation. Starting at frame -1
     * with delay 0 makes the first call show frame 0 at once. It returns true only when a frame
     * advanced.
     */
    private boolean animateTimed(int animIndex, long dt) {
        Section seq;

        if (currentAnim != animIndex) {
            currentAnim = animIndex;
            frameIndex = -1;
            frameDelay = 0;
            frameTimer = 0;
        }

        if (frameDelay == 65535) {
            return false;
        }

        frameTimer += dt;

        if (frameTimer < frameDelay) {
            return false;
        }

        frameIndex++;
        seq = animations[currentAnim];

        if (frameIndex == seq.count) {
            if (!seq.loops) {
                frameIndex = seq.count - 1;
                frameDelay = 65535;
                return false;
            }
            frameIndex = 0;
        }

        stepAnimation();
        return true;
    }

    /**
     * Frames 0 to 2 always apply their offsets; later frames move only when stepAhead finds no
     * wall.
     */
    private void stepAnimation() {
        Section seq = animations[currentAnim];
        AnimationFrame frame = seq.entries[frameIndex];
        frameDelay = frame.duration;
        frameTimer = 0;

        if (frameIndex > 2) {
            if (!stepAhead()) {
                return;
            }

            if ((facing & 1) != 0) {
                posX -= frame.dx;
            } else {
                posX += frame.dx;
            }
            posY += frame.dy;
            return;
        }

        if ((facing & 1) != 0) {
            posX -= frame.dx;
        } else {
            posX += frame.dx;
        }

        posY += frame.dy;
    }

    /**
     * Looks for a solid obstacle within 44 pixels in the direction the player faces.
     *
     * Returns true when there is none. Otherwise returns false, and if the area
     * next to the obstacle is not passable, pushes the enemy back by 10 pixels.
     */
    private boolean stepAhead() {
        int distOut;
        Rect area;
        Hit hit;

        if (player.facing == 0) {
            // The 44-pixel search follows the player's facing, not the enemy's.
            hit = Game.tileMap.findWallAt(posY, posX, posX + 44, false);
        } else {
            hit = Game.tileMap.findWallAt(posY, posX - 44, posX, false);
        }

        if (hit == null) {
            return true;
        }

        // For example, with hit.x 130 and posX 100, distOut is 30 and the area checked spans x
        // 85 to 129.
        distOut = hit.x - posX;

        if (distOut < 0) {
            distOut *= -1;
        }

        if (player.facing == 0) {
            area = new Rect(posX + distOut - 45,
                    posY - 12,
                    (posX + distOut) - 1,
                    posY);

            if (Game.tileMap.findOverlap(area, 3) == -1) {
                posX -= 10;
                return false;
            }
        } else {
            area = new Rect(posX - distOut + 1,
                    posY - 12,
                    posX + (45 - distOut),
                    posY);

            if (Game.tileMap.findOverlap(area, 3) == -1) {
                posX += 10;
                return false;
            }
        }

        return false;
    }

    /**
     * Faces the player; if the player is in range during frames 2-4 of its
     * current animation, switches to the recover state and forces the player's
     * animation to frame 4.
     */
    private void hitPlayer() {
        // Called only when the player is in state 13.
        faceTowardPlayer();

        if (isPlayerInRange() 
                && (player.frameIndex >= 2) 
                && (player.frameIndex <= 4)) {
            setState(6);
            setAnim(actions.recoverAnim);
            // applyFrame clears frameTimer, so the 1000 is set afterwards to push the player past
            // frame 4 on its next animate call.
            player.frameIndex = 4;
            player.applyFrame();
            player.frameTimer = 1000;
        }
    }
}
