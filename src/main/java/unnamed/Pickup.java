/*
 * Adds three per-instance values to an Entity. Position and direction go to the Entity constructor
 * unchanged, and read fills the rest from the level stream.
 */
package unnamed;

/**
 * A light in the level. It is never drawn as a sprite: TileMap blends its frame of sheet 1 into the
 * tiles it covers, tinted by the colour slot kind; a mover sets kind 31 to switch it off.
 */
public final class Pickup extends Entity
{
	public int kind;
	public int frame;
	public int palette;

	public Pickup(int x, int y, byte dir)
	{
		super(x, y, dir);
	}

	/** Reads kind, frame and palette, one byte each. */
	public final void read()
	{
		kind = Game.readByte();
		frame = Game.readByte();
		palette = Game.readByte();
	}
}
