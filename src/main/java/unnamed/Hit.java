/*
 * Data only; a Lever moves the ends of its own wall to open it.
 */
package unnamed;

/** A wall line at x from top to bottom. */
public final class Hit
{
	public int x;
	public int top;
	public int bottom;
}
