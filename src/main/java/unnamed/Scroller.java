/*
 * Holds a single region covering the view, and scrollTo reports through regionCount whether it
 * must be rebuilt this frame.
 */
package unnamed;

/**
 * Tells TileMap which part of the map to build into the cached view at the left of
 * TileMap.backdrop: the whole view, when it has moved or is marked dirty.
 */
public final class Scroller
{
	public boolean dirty;
	public int regionCount;
	public DrawRegion[] regions = { new DrawRegion() };

	public Scroller(int width, int height)
	{
		regions[0].width = width;
		regions[0].height = height;
	}

	public final void scrollTo(int x, int y)
	{
		DrawRegion view = regions[0];
		// Resetting to zero first means an unchanged view reports no region to redraw.
		regionCount = 0;
		// Example: scrolling to the same x and y with dirty false leaves the count at 0, and any
		// move sets it to 1 and clears dirty.
		if (dirty || view.x != x || view.y != y)
		{
			view.x = x;
			view.y = y;
			dirty = false;
			regionCount = 1;
		}
	}
}
