/*
 * Reads a list of animation frames from the game's data stream, and can shift the offset of every
 * frame at once. load must run before move, because move walks the entries array that load
 * allocates.
 */
package unnamed;

public final class Section
{
	public int count;
	public boolean loops;
	public AnimationFrame[] entries = null;

	public final void load()
	{
		this.count = Game.readByte();
		this.loops = Game.readBoolean();
		this.entries = new AnimationFrame[this.count];
		for (int i = 0; i < this.count; i++)
		{
			this.entries[i] = new AnimationFrame();
			AnimationFrame frame = this.entries[i];
			// One byte per frame is read and thrown away, so that the duration and offset shorts
			// line up with the stream.
			Game.readByte();
			frame.duration = Game.readShort();
			frame.dx = Game.readShort();
			frame.dy = Game.readShort();
			frame.valueCount = Game.readShort();
			// A frame with zero values gets null rather than an empty array.
			if (frame.valueCount != 0)
			{
				frame.values = new int[frame.valueCount];
				for (int valueIndex = 0; valueIndex < frame.valueCount; valueIndex++)
					frame.values[valueIndex] = Game.readInt();
			}
			else
				frame.values = null;
		}
	}

	public final void move(int dx, int dy)
	{
		for (int index = 0; index < this.count; index++)
		{
			AnimationFrame frame = this.entries[index];
			frame.dx += dx;
			frame.dy += dy;
		}
	}
}
