/*
 * Plays startAnim once from objectAnimations on sheet 5. play places it and starts it, update
 * advances it until animate returns false and isFinished holds, and draw skips it while state is
 * 0.
 */
package unnamed;

/** An animation that shows while its state is not 0 and goes back to 0 once it has played out. */
public class Animator extends AnimatedSprite
{
	public Animator(int x, int y, byte dir)
	{
		super(x, y, dir);
		animations = Game.objectAnimations;
		sheet = Game.sheets[5];
		startAnim = 16;
	}

	public final void play(byte dir, int x, int y)
	{
		facing = dir;
		posX = x;
		posY = y;
		state = 1;
		setAnim(startAnim);
	}

	public final void update(long dt)
	{
		if (state != 0 && !animate(startAnim, dt) && isFinished())
		{
			state = 0;
		}
	}

	public final void draw(Camera camera)
	{
		if (state != 0)
		{
			super.draw(camera);
		}
	}
}
