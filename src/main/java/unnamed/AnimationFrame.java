/*
 * Plain data with no behaviour; Section fills these fields when it loads.
 */
package unnamed;

/**
 * One frame of a Section: how long it shows, how far it moves its sprite, and its parts, each
 * packing an image id in bits 0 to 7 and a signed dx and dy in bits 8 to 15 and 16 to 23.
 */
public final class AnimationFrame
{
	public short duration;
	public short dx;
	public short dy;
	public int valueCount;
	public int[] values;
}
