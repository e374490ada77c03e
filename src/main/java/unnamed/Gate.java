/*
 * Loops startAnim while state is 0 and wakeAnim otherwise, both from objectAnimations on sheet 5;
 * Entity.wake sets the state 1 that switches it.
 */
package unnamed;

/** A layer 2 decoration: it loops its first animation, and its second once woken (state 1). */
public final class Gate extends AnimatedSprite
{
	public int wakeAnim;

	public Gate(int x, int y, byte dir, byte anim, byte wakeAnim)
	{
		super(x, y, dir);
		animations = Game.objectAnimations;
		sheet = Game.sheets[5];
		startAnim = anim;
		this.wakeAnim = wakeAnim;
	}

	public final void update(long dt)
	{
		animate(state == 0 ? startAnim : wakeAnim, dt);
	}
}
