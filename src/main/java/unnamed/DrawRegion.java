/*
 * Plain data with no behaviour; Collision keeps one, sized 32 by 32, as the target of its frame
 * blits.
 */
package unnamed;

/** A part of the map (x, y in map pixels) built in SpriteSheet.pixelBuffer and copied to screenX, screenY of the cached view. */
public final class DrawRegion
{
	public int x;
	public int y;
	public int width;
	public int height;
	public int screenX;
	public int screenY;
}
