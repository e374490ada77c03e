/*
 * Carries a riding hero between heights: moveTo sets the target and state 1, and update steps posY
 * toward it by at most 3 px a frame. When the lift stops it returns to state 0 and stands the
 * hero. reset puts it back at its start height and locks it again if it has a message. Any isDone
 * call unlocks it.
 */
package unnamed;

/**
 * A lift that runs between topY and bottomY. moveTo sends it to a height; a hero riding it (state
 * 23) moves with it and stands again (state 0) when it stops. A lift with a locked message stays
 * locked until a mover (layer 10) linked to it unlocks it.
 */
public final class Lift extends AnimatedSprite
{
	public int topY;
	public int bottomY;
	public int lockedMessage;
	public int startY;
	public int targetY;
	public boolean locked;

	public Lift(int x, int y, byte dir, short topY, short bottomY, byte lockedMessage)
	{
		super(x, y, dir);
		animations = Game.objectAnimations;
		sheet = Game.sheets[5];
		startAnim = 22;
		startY = y;
		this.topY = topY;
		this.bottomY = bottomY;
		this.lockedMessage = lockedMessage;
	}

	public final void reset()
	{
		// posY goes back to the start height before the parent reset runs.
		posY = startY;
		super.reset();
		// Only a lift with a nonzero locked message starts locked.
		locked = lockedMessage != 0;
	}

	public final boolean isLocked()
	{
		return locked;
	}

	public final boolean isDone()
	{
		// Any call unlocks the lift and reports done at once, so a linked mover never waits on it.
		locked = false;
		return true;
	}

	public final void moveTo(int y)
	{
		targetY = y;
		state = 1;
	}

	/** Moves 3 px a frame. */
	public final void update(long dt)
	{
		if (state == 0)
		{
			return;
		}
		// The step is clamped to 3 px: from posY 100 to targetY 92 it goes 97, 94, then 92, so the
		// last step is the remainder.
		posY += Math.max(-3, Math.min(3, targetY - posY));
		Player2 hero = Game.tileMap.hero;
		// Only a hero in state 23 on this lift is carried; his feet follow posY every frame.
		boolean riding = hero.state == 23 && hero.elevator == this;
		if (riding)
		{
			hero.posY = posY;
		}
		if (posY == targetY)
		{
			state = 0;
			if (riding)
			{
				hero.setState(0);
			}
		}
	}
}
