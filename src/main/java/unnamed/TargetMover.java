package unnamed;

/**
 * 目标移动器 / Target Mover.
 * Moves the camera to its linked objects, waits until they are done,
 * then restores the camera and the hero state.
 */
public final class TargetMover extends AnimatedSprite
{

    public int savedX;
    public int savedY;
    public boolean savedHeroOutdoors;
    public boolean outdoorsWhileMoving;
    public boolean panCamera;

    public TargetMover(int x, int y, byte type)
    {
        super(x, y, type);
        animations = Game.objectAnimations;
        sheet = Game.sheets[5];
    }

    /**
     * 更新目标移动器 / Update target mover.
     * Saves the camera and hero state, wakes nearby objects, then moves the camera.
     */
    public final void update(long dt)
    {
        Camera cam = Game.camera;
        Player2 hero = Game.tileMap.hero;
        switch(state)
        {
        case 2: // 初始化：保存状态
            // Phase 3 starts on the next update, so the camera view and hero state are saved only
            // once.
            savedX = cam.x;
            savedY = cam.y;
            savedHeroOutdoors = hero.outdoors;
            state = 3;
            // Wakes layer 12 objects within 200 px sideways and 1–199 px above, and layer 4
            // objects within 200 px on both axes.
            for(int index = 0; index < Game.tileMap.layerSizes[12]; index++)
            {
                Minion m;
                if(Math.abs((m = (Minion)Game.tileMap.layers[12][index]).posX - posX) < 200 && posY - m.posY < 200 && posY - m.posY > 0)
                    m.state = 1;
            }

            for(int index = 0; index < Game.tileMap.layerSizes[4]; index++)
            {
                AnimatedSprite s;
                if(Math.abs((s = (AnimatedSprite)Game.tileMap.layers[4][index]).posX - posX) < 200 && Math.abs(s.posY - posY) < 200)
                    s.state = 1;
            }

            return;

        case 3: // 移动中
            moveTowardTarget();
            break;
        }
    }

    /** 向目标移动 / Move toward target entity */
    private void moveTowardTarget()
    {
        TileMap world = Game.tileMap;
        Camera cam = Game.camera;
        Player2 hero = Game.tileMap.hero;
        // hero.outdoors follows outdoorsWhileMoving while the camera moves and is restored at the end.
        hero.outdoors = outdoorsWhileMoving;
        Entity target = null;
        for(int index = 0; index < pathLength; index++)
        {
            // Each entry packs the layer in the high 16 bits and the index in the low 16, so
            // 0x00050003 is layer 5, index 3.
            int idx = path[index] & 0xffff;
            int layer = path[index] >> 16;
            target = world.layers[layer][idx];
            if(layer == 3)
                ((Pickup)target).kind = 31;
        }

        // the first linked object on layer 5, 15 or 13 is the target, else the last one
        for(int index = 0; index < pathLength; index++)
        {
            int idx = path[index] & 0xffff;
            int layer = path[index] >> 16;
            target = world.layers[layer][idx];
            if(layer == 5 || layer == 15 || layer == 13)
                break;
        }

        // With no linked objects the camera is restored at once.
        if(target != null)
        {
            if(panCamera)
            {
                // With panCamera the camera pans to the target instead of following it, and this
                // returns until it has arrived.
                if(!cam.scrollTo(target.posX - (cam.width >> 1), target.posY - cam.height - 8, 16, 16))
                    return;
            } else
            {
                cam.follow(target, false);
            }
            if(!target.isDone())
            {
                cam.frozen = true;
                return;
            }
            for(int i = 0; i < pathLength; i++)
            {
                int idx = path[i] & 0xffff;
                world.layers[path[i] >> 16][idx].isDone();
            }
        }
        state = 4;
        cam.frozen = false;
        cam.moveTo(savedX, savedY);
        hero.outdoors = savedHeroOutdoors;
        hero.setState(0);
    }

    /** 重置状态 / Reset to idle */
    public final void reset()
    {
        state = 0;
        setAnim(4);
    }

    /** 读取参数标志 / Read the two flags */
    public final void readFlags()
    {
        // Read order must match the data: confirm flag first, then cancel flag.
        outdoorsWhileMoving = Game.readBoolean();
        panCamera = Game.readBoolean();
    }
}
