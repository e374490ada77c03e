/*
 * Draws tile cells for TileMap by copying from the cached view image instead of redrawing tiles.
 * drawComposite walks a cell's up to four layers. Each layer either draws its frame straight from
 * the tile sheet or, through drawTile, copies the matching cached pixels, cut to the frame's shape
 * when it is keyed. begin, flush and end do nothing here, and the cell and rgb buffers are reused
 * on every call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints the tile layer from the view cached at the left of TileMap.backdrop, which already holds
 * the tiles with their pickup light. Where a frame keyed on index 0 is blank, what lies behind the
 * tile stays visible.
 */
public final class Collision
{
	private final DrawRegion cell = new DrawRegion();
	/**
	 * Scratch ARGB pixels for one clipped cell, at most 32 by 32.
	 */
	private final int[] rgb = new int[32 * 32];

	public Collision()
	{
		cell.width = 32;
		cell.height = 32;
	}

	public final void begin()
	{
	}

	public final void flush()
	{
	}

	public final void end()
	{
	}

	/** Indoors the cached view is shown as it is, with no background behind it. */
	public final void clear(Graphics g)
	{
		Camera c = Game.tileMap.camera;
		// Anchor 20 is TOP | LEFT; only the left c.width by c.height of the backdrop is copied,
		// not the background stored to its right.
		Game.graphics.drawRegion(TileMap.backdrop, 0, 0, c.width, c.height, 0, c.screenX, c.screenY, 20);
	}

	/** Paints the layers of a composite cell, except those marked for the foreground. */
	public final void drawComposite(short cell, TileInfo tile, int px, int py, Graphics g)
	{
		drawLayer(tile.first, px, py, g);
		drawLayer(tile.second, px, py, g);
		// A layer whose low 12 bits are all set (4095) is empty and is skipped; the first two
		// layers are always drawn.
		if ((tile.third & 4095) != 4095)
		{
			drawLayer(tile.third, px, py, g);
		}
		if ((tile.fourth & 4095) != 4095)
		{
			drawLayer(tile.fourth, px, py, g);
		}
	}

	private void drawLayer(short layer, int px, int py, Graphics g)
	{
		TileMap map = Game.tileMap;
		// The low 12 bits pick the frame, bit 13 marks a foreground layer, and the bits from 14 up
		// go to the sheet as the flip.
		int frame = layer & 4095;
		if ((layer >> 13 & 1) != 0)
		{
			return;
		}
		// Frames with a positive tileFlags entry are drawn straight from the sheet at screen
		// position; the rest come from the cache.
		if (map.tileFlags[frame] > 0)
		{
			map.tileSheet.drawSprite(frame, px + map.camera.screenX, py + map.camera.screenY, layer >> 14, g);
		}
		else
		{
			drawTile(frame, px, py, layer >> 14);
		}
	}

	/** Copies the cached cell at px, py of the view to the screen, through the frame's blanks when it is keyed. */
	public final void drawTile(int frame, int px, int py, int flip)
	{
		TileMap map = Game.tileMap;
		Camera c = map.camera;
		// The 32 px cell is clipped to the view: at px -10 the copy starts at view x 0, is 22 px
		// wide and reads the frame from its column 10.
		int left = Math.max(px, 0);
		int top = Math.max(py, 0);
		int w = Math.min(px + 32, c.width) - left;
		int h = Math.min(py + 32, c.height) - top;
		if (w <= 0 || h <= 0)
		{
			return;
		}
		// A frame not marked opaque is copied from the cache as a plain rectangle.
		if (!map.tileSheet.opaque[frame])
		{
			Game.graphics.drawRegion(TileMap.backdrop, left, top, w, h, 0, left + c.screenX, top + c.screenY, 20);
			return;
		}
		// The frame is blitted into the shared pixelBuffer only to learn its shape; its colours
		// are not used.
		SpriteSheet.clearBuffer(cell);
		map.tileSheet.blitFrame(frame, 0, 0, flip, cell);
		// A scanline of w keeps the rectangle packed, so the index j * w + i matches the loop
		// below.
		TileMap.backdrop.getRGB(rgb, 0, w, left, top, w, h);
		for (int j = 0; j < h; j++)
		{
			for (int i = 0; i < w; i++)
			{
				int k = j * w + i;
				// A frame pixel of 0 becomes fully transparent; any other pixel keeps the cached
				// colour with full alpha.
				rgb[k] = SpriteSheet.pixelBuffer[(top - py + j) * 32 + left - px + i] == 0 ? 0 : rgb[k] | 0xFF000000;
			}
		}
		Game.graphics.drawImage(Image.createRGBImage(rgb, w, h, true), left + c.screenX, top + c.screenY, 20);
	}

	public final void drawTileMasked(int frame, int px, int py, int flip, int bits)
	{
		drawTile(frame, px, py, flip);
	}
}
