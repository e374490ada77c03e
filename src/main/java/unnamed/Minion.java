/*
 * Sets the starting animation to 21 and otherwise behaves as its Animator base.
 */
package unnamed;

/** Hidden until a mover or an ambush wakes it (state 1); it then plays its animation once. */
public final class Minion extends Animator
{
	public Minion(int x, int y, byte dir)
	{
		super(x, y, dir);
		startAnim = 21;
	}
}
