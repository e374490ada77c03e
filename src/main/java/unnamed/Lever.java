/*
 * Plays its idle animation through the parent update in state 0. In state 1 it plays animation 20
 * until that finishes, then settles in state 3 through applyState, which can also set the open
 * pose at once.
 */
package unnamed;

/**
 * A barrier that owns one wall, 64 px high at posX. A mover (layer 10) linked to it opens it:
 * isDone starts the opening (state 1) and is true once it is open (state 3).
 */
public final class Lever extends AnimatedSprite
{
	public Hit hit;

	public Lever(int x, int y, byte dir)
	{
		super(x, y, dir);
		animations = Game.objectAnimations;
		sheet = Game.sheets[5];
		startAnim = 19;
	}

	public final void attachWall(Hit wall)
	{
		hit = wall;
	}

	public final void reset()
	{
		super.reset();
		// The wall is rebuilt from posX and posY on every reset, 64 px tall and ending at posY, so
		// attachWall must come before reset.
		hit.x = posX;
		hit.top = posY - 64;
		hit.bottom = posY;
	}

	public final void update(long dt)
	{
		if (state == 0)
		{
			super.update(dt);
		}
		else if (state == 1 && !animate(20, dt) && isFinished())
		{
			state = 3;
			applyState();
		}
	}

	public final boolean isDone()
	{
		if (state == 0)
		{
			// Only the first call starts the opening; later calls just report whether it is open.
			state = 1;
		}
		return state == 3;
	}

	/** Shows the barrier open and moves its wall out of the map. */
	public final void applyState()
	{
		setAnim(20);
		jumpToLastFrame();
		// -9999 puts both ends of the wall far above the map, so nothing meets it.
		hit.top = hit.bottom = -9999;
	}
}
