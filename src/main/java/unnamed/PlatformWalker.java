package unnamed;

/**
 * 平台行走者 / Platform Walker.
 * Moves along ground zones, drops when it leaves its zone and
 * damages enemies in its way. Handles collision sensors on all sides.
 */
public final class PlatformWalker extends AnimatedSprite
{

    public TileMap world = Game.tileMap;
    public int originX;
    public int originY;
    public int landingY;
    public Hit leftSensor;
    public Hit rightSensor;
    public Ground ceilingSensor;
    public Ground groundSensor;

    public PlatformWalker(int x, int y, byte type)
    {
        super(x, y, type);
        originX = x;
        originY = y;
        animations = Game.objectAnimations;
        sheet = Game.sheets[5];
    }

    /** 重置到出生点 / Reset to origin */
    public final void reset()
    {
        posX = originX;
        posY = originY;
        state = 0;
        // updateSensors passes the current sensor fields back in, so all four must be set before
        // reset runs.
        updateSensors();
        setAnim(11);
    }

    /**
     * 更新平台行走者 / Update platform walker state.
     * States: 0=idle, 1=dropping, 2=waiting, 3=settling
     */
    public final void update(long dt)
    {
        if(state == 0)
            return;
        switch(state)
        {
        case 1:
            fall();
            return;

        case 2:
            countDown(dt);
            return;

        case 3:
            descend();
            break;

        default:
            break;
        }
    }

    //-------------------------------------------------------------------------
    // Sensor placement
    //-------------------------------------------------------------------------

    /** 将传感器放置在当前位置 / Place all sensors at current position */
    public final void updateSensors()
    {
        placeSideSensors(leftSensor, rightSensor);
        placeFootSensors(ceilingSensor, groundSensor);
    }

    /** 放置左右墙壁传感器 / Place left and right wall sensors */
    public final void placeSideSensors(Hit left, Hit right)
    {
        leftSensor = left;
        rightSensor = right;
        // Side sensors cover the 25 px body height at ±18 px from posX.
        left.x = posX - 18;
        left.top = posY - 25;
        left.bottom = posY;
        right.x = posX + 18;
        right.top = posY - 25;
        right.bottom = posY;
    }

    /** 放置上下地面传感器 / Place ceiling and ground sensors */
    public final void placeFootSensors(Ground ceil, Ground ground)
    {
        ceilingSensor = ceil;
        groundSensor = ground;
        ceil.y = posY - 25;
        ceil.left = posX - 18;
        ceil.right = posX + 18;
        ground.y = posY;
        ground.left = posX - 18;
        ground.right = posX + 18;
    }

    //-------------------------------------------------------------------------
    // Movement
    //-------------------------------------------------------------------------

    /** 检查是否可以在指定方向移动 / Check if movement is possible in given direction */
    public final boolean canMove(int dir)
    {
        Rect r = new Rect(posX - 18, posY - 25, posX + 18, posY);
        // The probe grows 4 px to the right for dir > 0, and 4 px to the left otherwise.
        if(dir > 0)
            r.right += 4;
        else
        {
            r.left -= 4;
        }
        if(world.collidesWith(r, this))
            return false;
        for(int index = 0; index < Game.tileMap.layerSizes[1]; index++)
        {
            EnemyActor en;
            // Live layer 1 enemies on the same row turn to face the walker within 60 px. They
            // block it when their ±12 px overlaps its ±18 px.
            if((en = (EnemyActor)Game.tileMap.layers[1][index]).posY == posY && en.health != 0)
            {
                if(en.posX - 60 <= posX + 24 && en.posX + 60 >= posX - 24)
                    en.facing = en.posX <= posX ? (byte)0 : (byte)1;
                if(en.posX - 12 <= posX + 18 && en.posX + 12 >= posX - 18)
                    return false;
            }
        }

        for(int index = 0; index < Game.tileMap.layerSizes[14]; index++)
        {
            Entity obstacle;
            // Layer 14 objects on the same row block with a 13 px half-width.
            if((obstacle = Game.tileMap.layers[14][index]).posY == posY && obstacle.posX - 13 <= posX + 18 && obstacle.posX + 13 >= posX - 18)
                return false;
        }

        return true;
    }

    /** 执行移动 / Perform movement by dx pixels */
    public final void move(int dx)
    {
        // The zone 1 px below the feet is the ground underneath.
        Ground zone = Game.tileMap.findFloorBelow(posX, posY + 1);
        posX += dx;
        // Leaving the zone starts a drop and pushes the walker 24 px further in the hero's
        // direction (+24 when hero.facing is 0).
        if(Game.tileMap.findFloorBelow(posX, posY + 1) != zone)
        {
            state = 1;
            if(Game.tileMap.hero.facing == 0)
                posX += 24;
            else
                posX -= 24;
        }
        updateSensors();
    }

    //-------------------------------------------------------------------------
    // Collision
    //-------------------------------------------------------------------------

    /** 撞击所有范围内的敌人 / Bump all enemies within range */
    private boolean bumpEnemies()
    {
        boolean hit = false;
        int count = Game.tileMap.layerSizes[1];
        Entity enemies[] = Game.tileMap.layers[1];
        for(int index = 0; index < count; index++)
        {
            EnemyActor en;
            // Every hit applies on each call, so an enemy staying in range during a drop takes 10
            // per update.
            if((en = (EnemyActor)enemies[index]).health != 0 && en.posX <= posX + 24 && en.posX + 6 >= posX - 24 && en.posY - 42 <= posY && en.posY >= posY - 38)
            {
                en.takeDamage(10, true);
                hit = true;
            }
        }

        return hit;
    }

    //-------------------------------------------------------------------------
    // State transitions
    //-------------------------------------------------------------------------

    private void fall()
    {
        Ground zone = Game.tileMap.findFloorBelow(posX, posY + 1);
        // Falls 12 px per update until the ground beneath changes. It then snaps to 1 px above the
        // old zone's y.
        posY += 12;
        if(Game.tileMap.findFloorBelow(posX, posY + 1) != zone)
        {
            posY = zone.y - 1;
            // Reset here so countDown measures its 60 ms from landing.
            frameTimer = 0L;
            state = 2;
        }
        bumpEnemies();
        placeSideSensors(leftSensor, rightSensor);
        placeFootSensors(ceilingSensor, groundSensor);
    }

    private void countDown(long dt)
    {
        frameTimer += dt;
        if(frameTimer < 60L)
        {
            return;
        } else
        {
            state = 3;
            // Records the landing height and lifts 1 px. descend then lowers it back 1 px and ends
            // in state 0.
            landingY = posY;
            posY--;
            return;
        }
    }

    private void descend()
    {
        posY++;
        if(posY >= landingY)
        {
            posY = landingY;
            state = 0;
        }
    }
}
