/*
 * Holds one transition's state. start records the target and sets mode 1 with progress 0, close
 * ends it but keeps progress, and reset clears both; isActive and isBusy only test mode.
 */
package unnamed;

/**
 * A transition between two screens. While active it stops the level clock, and TileMap draws black
 * bars progress pixels high over the view.
 */
public final class LevelExit
{
	public int target;
	public int mode;
	public int progress;

	public final boolean isActive()
	{
		return mode != 0;
	}

	public final boolean isBusy()
	{
		return isActive();
	}

	public final void start(int target)
	{
		this.target = target;
		mode = 1;
		progress = 0;
	}

	public final void close()
	{
		mode = 0;
	}

	public final void reset()
	{
		mode = 0;
		progress = 0;
	}

	/** Called before a transition starts again; nothing needs preparing. */
	public static void prepare()
	{
	}
}
