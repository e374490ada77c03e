/*
 * Waits at a point on the map, after playing an intro animation, until the entities it links to
 * through the packed references in path are idle. If isDone finds one busy or in state 3, it
 * queues an event and waits in state 3 for 2500. After that the next check passes, because timer
 * is then at least 2000.
 */
package unnamed;

public final class WaitState extends AnimatedSprite
{
	public int slot;
	public boolean arrivalOutdoors;
	public byte arrivalFacing;
	public long timer;
	public byte busyMessage;

	public WaitState(int x, int y, byte direction)
	{
		super(x, y, direction);
		this.animations = Game.animationData;
		this.sheet = Game.sheets[9];
	}

	public final void load()
	{
		this.slot = Game.readByte();
		this.arrivalOutdoors = Game.readBoolean();
		this.arrivalFacing = Game.readByte();
		this.busyMessage = Game.readByte();
	}

	public final boolean isBusy()
	{
		return false;
	}

	public final void update(long delta)
	{
		// States 0 and 1 play animation 1 or 0 until it finishes, then move to state 2. In state
		// 2, slot 0 shows animation 3, animated only when path is non-empty, and slot 1 shows
		// animation 2.
		switch (this.state)
		{
		case 0:
			this.animate(1, delta);
			if (!this.isFinished())
				return;
			break;

		case 1:
			this.animate(0, delta);
			if (!this.isFinished())
				return;
			break;

		case 2:
			switch (this.slot)
			{
			case 0:
				if (this.pathLength == 0)
				{
					this.setAnim(3);
					return;
				}
				this.animate(3, delta);
				return;

			case 1:
				this.setAnim(2);
				return;
			}
			return;

		case 3:
			this.timer += delta;
			if (this.timer >= 2500L)
				this.state = 2;
			return;

		default:
			return;
		}
		this.state = 2;
	}

	public final void reset()
	{
		this.state = 2;
	}

	public final boolean isDone()
	{
		if (this.state == 2)
		{
			if (!this.anyUnitBusy() || this.timer >= 2000L)
				return true;
			this.state = 3;
			this.timer = 0L;
			Game.tileMap.queueEvent(2, 31, Game.camera.width >> 1, Game.camera.screenY + (Game.camera.height >> 1) - 15, 2000);
		}
		return false;
	}

	public final boolean anyUnitBusy()
	{
		TileMap map = Game.tileMap;
		for (int i = 0; i < this.pathLength; i++)
		{
			// each reference packs the layer in the high 16 bits and the slot in the low 16 bits
			int packed;
			int slot = (packed = this.path[i]) & 0xffff;
			Entity entity;
			if ((entity = map.layers[packed >> 16][slot]).isBusy())
				return true;
			if (entity.state == 3)
				return true;
		}
		return false;
	}
}
