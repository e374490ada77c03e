/*
 * Data only, with no methods; its fields are set from outside.
 */
package unnamed;

/** A floor line at height y from left to right; a standing object has its feet at y - 1. */
public final class Ground
{
	public int y;
	public int left;
	public int right;
}
