/*
 * Gives every level object a position, a facing, a state and the link list. Subclasses override
 * the hooks update, draw, drawOver and reset, and the link queries isDone, wake and isBusy. By
 * default the hooks do nothing, isDone reports done and isBusy reports idle.
 */
package unnamed;

/**
 * Base of every level object. The link list path holds other objects of the level, each entry
 * packing the layer in the high 16 bits and the index in the low 16 bits.
 */
public class Entity
{
	public int posX;
	public int posY;
	public byte facing;
	public int state;
	public int[] path;
	public int pathLength;

	public Entity(int x, int y, byte dir)
	{
		posX = x;
		posY = y;
		facing = dir;
	}

	/**
	 * Reads the link list that ends every object record of a level: a count byte, then one int per
	 * link.
	 */
	public final void init()
	{
		// Reads from Game's open resource, so it must run just as the stream reaches the links; a
		// count of 0 gives an empty path.
		pathLength = Game.readByte();
		path = new int[pathLength];
		for (int i = 0; i < pathLength; i++)
		{
			path[i] = Game.readInt();
		}
	}

	public void reset()
	{
	}

	public void update(long dt)
	{
	}

	public void draw(Camera camera)
	{
	}

	/** Drawn after the player. */
	public void drawOver(Camera camera)
	{
	}

	public void drawDebug(Camera camera)
	{
	}

	/** Asked by a mover that links to this object; true once the object has done its part. */
	public boolean isDone()
	{
		// The default answers true at once, so a mover linked to a plain object never waits on it.
		return true;
	}

	public void wake()
	{
		state = 1;
	}

	/** True while the object is busy and a door linked to it stays shut. */
	public boolean isBusy()
	{
		return false;
	}
}
