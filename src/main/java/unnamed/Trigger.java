/*
 * A rectangular area, loaded by readFrom as offsets from its position, that acts when the hero's
 * position falls inside it. update calls activate on entry from state 0, tick each frame while in
 * state 1, and onLeave on exit from state 1. oneShot triggers go to state 2 and do nothing more
 * until reset. The type byte picks the effect, and the meaning of tileX, tileY, action and value
 * changes with it: a teleport target, a push amount, a message or label, or script arguments.
 */
package unnamed;

public final class Trigger extends Entity
{
	public byte type;
	public Player2 hero;
	public boolean oneShot;
	public boolean setsOutdoors;
	
	public int left;
	public int top;
	public int right;
	public int bottom;
	
	public int tileX;
	public int tileY;
	public int action;
	public int value;
	public long elapsed;
	
	public Trigger(final int x, final int y, final byte dir)
	{
		super(x, y, dir);
		hero = Game.tileMap.hero;
	}
	
	public final void update(final long delta)
	{
		// Bounds are inclusive on all four sides.
		final boolean intersects = (left <= hero.posX && top <= hero.posY && hero.posX <= right && hero.posY <= bottom);
		if (intersects)
		{
			if (state == 0)
			{
				activate();
			}
			else if (state == 1)
			{
				tick(delta);
			}
		}
		else
		{
			if (state == 1)
			{
				onLeave();
			}
		}
	}
	
	public final void readFrom()
	{
	    type = Game.readByte(); 
        left = (posX + Game.readShort()); 
        right = (posX + Game.readShort()); 
        top = (posY + Game.readShort()); 
        bottom = (posY + Game.readShort()); 
        oneShot = Game.readBoolean(); 
        setsOutdoors = Game.readBoolean(); 
        // The third boolean is read and dropped so the following ints stay in stream order.
        Game.readBoolean(); 
        tileX = Game.readInt(); 
        tileY = Game.readInt(); 
        action = Game.readInt(); 
        value = Game.readInt();
	}
	
	private void activate()
	{
		if (type == 4)
		{
			// While type 4 is held back, the trigger stays in state 0 and retries next frame.
			if (hero.state == 3 || hero.state == 15 || Game.scriptRunner.isActive())
			{
				return;
			}
			if (action == 0)
			{
				final TargetMover mover = (TargetMover)Game.tileMap.layers[10][0];
				if (mover.state != 0)
				{
					return;
				}
			}
			else if (action == 30)
			{
				final Lever lever = (Lever)Game.tileMap.layers[5][0];
				if (lever.state != 0)
				{
					return;
				}
			}
		}
		
		if (type == 1)
		{
			if (hero.currentAnim == 25 || hero.state == 11)
			{
				return;
			}
			if (pathLength != 0)
			{
				// Only the low byte of path[0] picks the mover, and type 1 fires only once that
				// mover is in state 4.
				final int moverIndex = (path[0] & 0xFF);
				final TargetMover mover = (TargetMover)Game.tileMap.layers[10][moverIndex];
				if (mover.state != 4)
				{
					return;
				}
			}
		}
		// state is set before the switch, so case 4's state != 4 test always holds here. Case 7
		// overrides the state with 1 so it keeps ticking.
		state = (oneShot ? 2 : 1);
		final Camera camera = Game.camera;
		
		switch (type)
		{
		case 0:
			hero.outdoors = setsOutdoors;
			hero.posX = tileX;
			hero.posY = tileY;
			hero.facing = (byte) value;
			camera.follow(hero, true);
			hero.setState(action);
			// facing is written again after setState so that value is what remains.
			hero.facing = (byte) value;
			break;
		case 1:
			Game.tileMap.queueEvent(2, 36, camera.width >> 1, camera.screenY + (camera.height >> 1) - 15, 2000);
			// In demo mode, the first type 1 trigger ends the trial and sets the MIDlet state to 0
			// for the SMS callbacks.
			if (EA_MoHA_MIDlet.demoMode && !EA_MoHA_MIDlet.demoShown)
			{
			 EA_MoHA_MIDlet.demoShown = true;
	    	 EA_MoHA_MIDlet.trialEnded = true;
	    	 EA_MoHA_MIDlet.state = 0;
			}
			facing = hero.facing;
			TileMap.addEvent(this);
			break;
		case 2:
			// Type 2 applies its push at once through tick, with delta 0.
			tick(0);
			break;
		case 3:
			if (isBlocked())
			{
				Game.tileMap.queueEvent(2, tileX, camera.width >> 1, (camera.height >> 1) - 15,  4000);
			}
			else
			{
				if (hero.state != 13)
				{
					hero.setState(21);
				}
			}
			break;
		case 4:
			if (Game.rewardEnabled && state != 4 && hero.state != 13)
			{
				Game.tileMap.queueEvent(1, tileX, tileY, action, value);
			}
			break;
		case 5:
			for (int n = 0; n < pathLength; n++)
			{
				final Patroller patroller = (Patroller)Game.tileMap.layers[6][path[n] & 0xFF];
				patroller.state = 1;
			}
			break;
		case 6:
			Game.scriptRunner.jumpToLabel(tileX);
			break;
		case 7:
			if (!Game.rewardEnabled)
			{
				break;
			}
			hero.locked = true;
			// Ammo slot 2 is set to 3 only when empty.
			if (hero.ammo[2] == 0)
			{
				hero.ammo[2] = 3;
			}
			Game.tileMap.queueEvent(3, 999, 0, action, value);
			Game.releaseAllKeys();
			hero.enterSniperMode();
			Game.tileMap.hudDirty = true;
			elapsed = 0;
			state = 1;
			break;
		default:
			break;
		}
	}
	
	private void tick(final long delta)
	{
		switch (type)
		{
		case 0:
			hero.moveCountX = action;
			hero.moveCountY = value;
			// Each step is a tenth of the count; action 50 gives stepX 5, and counts under 10 give
			// step 0 through integer division.
			hero.stepX = action / 10;
			hero.stepY = value / 10;
			break;
		case 2:
			hero.moveCountX = tileX;
			hero.moveCountY = tileY;
			hero.stepX = tileX / 10;
			hero.stepY = tileY / 10;
			break;
        case 7: 
        	Game.scriptRunner.arg1 = tileX; 
        	Game.scriptRunner.arg2 = tileY;
			
        	if (Game.scriptRunner.moveCursorTo())
			{
				elapsed += delta;
				// Only frames where moveCursorTo returns true add to elapsed; once these reach
				// 1600 ms the trigger ends in state 2.
				if (elapsed >= 50 * 32)
				{
					state = 2;
				}
			}
			
        	break;
		default:
			break;
		}
	}
	
	public final void reset()
	{
		state = 0;
	}

	/** An exit (type 3) stays shut, showing message tileX, while a mover it links to is not finished (state 4). */
	private boolean isBlocked()
	{
		for (int n = 0; n < pathLength; n++)
		{
			if (Game.tileMap.layers[path[n] >> 16][path[n] & 0xFFFF].state != 4)
			{
				return true;
			}
		}
		return false;
	}
	
	private void onLeave()
	{
		// Leaving a type 2 area zeroes the counts and reverses the step direction; every type
		// rearms to state 0.
		switch (type)
		{
		case 2:
			hero.moveCountX = 0;
			hero.moveCountY = 0;
			hero.stepX *= -1;
			hero.stepY *= -1;
			break;
		default:
			break;
		}
		state = 0;
	}
}
