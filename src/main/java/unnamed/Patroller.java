package unnamed;

/**
 * 巡逻者 / Patroller.
 * Plays its animation while active; in mode 3 it deactivates once
 * it is out of the view.
 */
public final class Patroller extends AnimatedSprite
{

    public boolean waitsForTrigger;
    public int mode;

    public Patroller(int x, int y, byte type)
    {
        super(x, y, type);
        animations = Game.objectAnimations;
        sheet = Game.sheets[5];
    }

    /**
     * 更新巡逻者 / Update patroller.
     * state 0 = inactive; mode 3 also checks whether it is still in view.
     */
    public final void update(long dt)
    {
        if(state == 0)
            return;
        Camera cam = null;
        switch(mode)
        {
        case 3:
            animate(3, dt);
            cam = Game.tileMap.camera;
            // Deactivates once its 20 px span lies outside cam.x..cam.x + cam.width horizontally. The
            // vertical position is not checked.
            if(!(posX - 10 <= cam.x + cam.width && posX + 10 >= cam.x))
            {
                state = 0;
                return;
            }
            break;

        default:
            // other modes only animate
            animate(mode, dt);
            break;
        }
    }

    /** 绘制巡逻者 / Draw only when active */
    public final void draw(Camera cam)
    {
        if(state == 0)
            return;
        else
            super.draw(cam);
        return;
    }

    /** 读取状态 / Read mode and trigger-wait flags */
    public final void readState()
    {
        // Read order must match the data: mode byte, then trigger-wait flag.
        mode = Game.readByte();
        waitsForTrigger = Game.readBoolean();
    }

    /** 重置：根据追逐标志设置初始阶段 / Reset state based on trigger-wait flag */
    public final void reset()
    {
        // Patrollers that wait for a trigger start inactive; the others start active.
        state = waitsForTrigger ? (byte)0 : (byte)1;
    }
}
