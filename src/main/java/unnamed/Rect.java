/*
 * A mutable box with four int edges. It can be filled directly, copied from another box or read
 * from the level stream, and it is tested for overlap with other boxes.
 */
package unnamed;

/** A box in map pixels; all four edges are inclusive. */
public final class Rect
{
	public int left;
	public int top;
	public int right;
	public int bottom;

	public Rect()
	{
	}

	public Rect(int left, int top, int right, int bottom)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * Copies the four ints, so later changes to either box leave the other alone.
	 */
	public Rect(Rect r)
	{
		this(r.left, r.top, r.right, r.bottom);
	}

	/** Reads left, top, right and bottom from the level stream; group only names the zone list. */
	public final void read(byte group)
	{
		left = Game.readShort();
		top = Game.readShort();
		right = Game.readShort();
		bottom = Game.readShort();
	}

	public final boolean intersects(int l, int t, int r, int b)
	{
		// Inclusive on every edge, so boxes that only touch still overlap: right 10 against l 10
		// gives true.
		return left <= r && l <= right && top <= b && t <= bottom;
	}
}
