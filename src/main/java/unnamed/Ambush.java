/*
 * A sprite that runs a timed sequence once woken. wakeNearby switches nearby layer-12 Minions and
 * itself to state 1. update then adds one effect after 800 ms and a second one 200 ms later. It
 * waits in state 3 until any of the first ten effect slots is active, then plays animation 6 in
 * state 4. wakeLinked wakes the entities listed in path, and reset returns to the idle animation
 * 5.
 */
package unnamed;

public final class Ambush extends AnimatedSprite
{
	
	public long elapsed;
	public Ambush(final int x, final int y, final byte dir)
	{
		super(x, y, dir);
		animations = Game.animationData;
		sheet = Game.sheets[9];
		elapsed = 0;
	}
	
	public final void wakeLinked()
	{
		final TileMap map = Game.tileMap;
		for (int index = 0; index < pathLength; index++)
		{
			// each argument packs the layer index in the high 16 bits and the entity index in the low 16 bits
			final int arg = path[index];
			final int layerIndex = (arg >> 16);
			final int entityIndex = (arg & 0xFFFF);
			final Entity entity = map.layers[layerIndex][entityIndex];
			entity.wake();
		}
	}

    /**
     * Only effect slots 0 to 9 are checked; any nonzero state counts as busy.
     */
    private static boolean allIdle() 
    { 
        for (int n = 0; n < 10; ++n) 
        {
        	final TileMap map = Game.tileMap;
        	final Entity entity = map.effects[n];
            if (entity.state != 0) 
            {
                return false; 
            }
        }
        return true;
    } 

	public final void update(long delta)
	{
		final TileMap map = Game.tileMap;
		switch (state)
		{
		case 0:
			animate(5, delta);
			break;
		case 1:
			// elapsed restarts at zero after each timed step, so the two delays add up to 1000 ms.
			elapsed += delta;
			if (elapsed >= 800)
			{
				Game.tileMap.addEffect(posX - 43, posY - 23);
				state = 2;
				elapsed = 0;
			}
			break;
		case 2:
			elapsed += delta;
			if (elapsed >= 200)
			{
				map.addEffect(posX + 24, posY - 23);
				animate(6, delta);
				elapsed = 0;
				state = 3;
			}
			break;
		case 3:
			elapsed += delta;
            if (!allIdle()) 
            {
                state = 4;
            }
			break;
		case 4:
			animate(6, delta);
			break;
		default:
			break;
		}
	}
	
	public final void reset()
	{
		state = 0;
		setAnim(5);
	}
	
	public final void wakeNearby()
	{
		final TileMap map = Game.tileMap;
		final int nSpawners = map.layerSizes[12];
		for (int i = 0; i < nSpawners; i++)
		{
			final Minion spawner = (Minion)map.layers[12][i];
			final int dx = Math.abs(spawner.posX - posX);
			// dy is positive only when the spawner has a smaller posY than this sprite. For
			// example, spawner posY 300 and sprite posY 450 give dy 150, which is inside the 1 to
			// 199 window; dx must also be under 200.
			final int dy = posY - spawner.posY;
			if (dx < 200 && dy < 200 && dy > 0)
			{
				spawner.state = 1;
			}
		}
		elapsed = 0;
		state = 1;
	}
}
