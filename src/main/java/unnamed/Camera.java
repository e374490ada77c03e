/*
 * Tracks which part of the map is on screen. Each frame, update moves the hero's look-ahead
 * offsets one step toward their goals and snaps the view onto the aim that follow last set,
 * clamped so the view never leaves the map. scrollTo pans on its own and sets frozen, and follow
 * with snap clears it.
 */
package unnamed;

/**
 * The view on the map. x and y are the map pixel at its top-left corner, screenX and screenY where
 * it sits on the screen. follow sets the aim (drawX, drawY) and update moves the view there, kept
 * inside the map.
 */
public final class Camera
{
	public int x;
	public int y;
	public int width;
	public int height;
	public int screenX;
	public int screenY;
	public int drawX;
	public int drawY;
	/** Set while something else holds the view; TileMap then stops following the hero. */
	public boolean frozen;

	public Camera(int screenX, int screenY, int width, int height)
	{
		this.screenX = screenX;
		this.screenY = screenY;
		this.width = width;
		this.height = height;
	}

	/**
	 * Aims so that e stands 40 px from the left edge and 18 px above the bottom edge, moved by the
	 * hero's targetDx and targetDy. snap jumps there at once and gives the view back to the hero.
	 * While the hero aims (states 19 and 20) the cursor moves the view instead.
	 */
	public final void follow(Entity e, boolean snap)
	{
		Player2 hero = Game.tileMap.hero;
		// While the hero aims, the aim set earlier stays and the cursor moves the view, unless
		// snap forces a jump.
		if (!snap && e == hero && (hero.state == 19 || hero.state == 20))
		{
			return;
		}
		// For example, a hero at posX 300 with targetDx 0 gives drawX 260, and with height 232
		// drawY is posY - 214.
		drawX = e.posX - 40 + hero.targetDx;
		drawY = e.posY - (height - 18) + hero.targetDy;
		if (snap)
		{
			frozen = false;
			apply(true);
		}
	}

	/** Steps the hero's offsets toward moveCountX and moveCountY, then moves the view to its aim. */
	public final void update()
	{
		Player2 hero = Game.tileMap.hero;
		hero.targetDx = step(hero.targetDx, hero.moveCountX, hero.stepX);
		hero.targetDy = step(hero.targetDy, hero.moveCountY, hero.stepY);
		apply(true);
	}

	/** Moves v by s toward goal, stopping on it; a step of 0 goes there at once. */
	private static int step(int v, int goal, int s)
	{
		v += s;
		// A step that reaches or passes goal stops on it: v 10, goal 20, s 4 gives 14, but v 18
		// gives 22, which returns 20.
		return s == 0 || (s > 0) == (v > goal) ? goal : v;
	}

	/** Keeps a width by height box at the aim inside the map; snap also moves the view there. */
	public final void apply(boolean snap)
	{
		TileMap map = Game.tileMap;
		// A map narrower than the view gives a negative upper bound, so max turns it into 0: a 200
		// px map and a 240 px view pin drawX at 0.
		drawX = Math.max(0, Math.min(drawX, map.width - width));
		drawY = Math.max(0, Math.min(drawY, map.height - height));
		if (snap)
		{
			x = drawX;
			y = drawY;
		}
	}

	public final void moveTo(int x, int y)
	{
		this.x = drawX = x;
		this.y = drawY = y;
	}

	/**
	 * Holds the view and pans it toward (x, y), clamped to the map, by stepX and stepY pixels a
	 * call. True once it is there.
	 */
	public final boolean scrollTo(int x, int y, int stepX, int stepY)
	{
		frozen = true;
		drawX = x;
		drawY = y;
		apply(false);
		// The goal is read after apply, so it is already clamped and the pan cannot run off the
		// map.
		int goalX = drawX;
		int goalY = drawY;
		this.x = drawX = step(this.x, goalX, this.x < goalX ? stepX : -stepX);
		this.y = drawY = step(this.y, goalY, this.y < goalY ? stepY : -stepY);
		return this.x == goalX && this.y == goalY;
	}

	/** True when the map box from left, top to right, bottom is at least partly in view. */
	public final boolean overlaps(int left, int top, int right, int bottom)
	{
		// Edges are inclusive, so a box that only touches the view counts as in view.
		return left <= x + width && x <= right && top <= y + height && y <= bottom;
	}
}
