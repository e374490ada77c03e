/*
 * An Animator that plays animation 14, facing 0, at the point that start gives.
 */
package unnamed;

/** One explosion of TileMap's pool. */
public final class Effect extends Animator
{
	public Effect()
	{
		super(0, 0, (byte)0);
		startAnim = 14;
	}

	public final void start(int x, int y)
	{
		play((byte)0, x, y);
	}
}
