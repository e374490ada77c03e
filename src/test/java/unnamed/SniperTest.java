/*
 * Tests the sniper scope on levels 0 and 4 through the shared Game.cursor. The cursor has two
 * positions: cursorX/cursorY, which the arrows move, and cursorWorldX/cursorWorldY, which sway
 * around it while the breath is not held (mode 2 freezes the offset). standAt opens level 0,
 * closes the walking hint with RIGHT, and lets three frames pass so the new position is seen. The
 * drill test relies on that position being inside the drill's trigger.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SniperTest
{
	/** Level 0 with the walking hint closed, the hero at x. */
	private static Player2 standAt(int x)
	{
		Player2 hero = Phone.level(0);
		Phone.press(Phone.RIGHT);
		hero.posX = x;
		Phone.frames(3);
		return hero;
	}

	/** 0 raises the scope: the cross starts 50 px ahead, sways while idle, moves with the arrows, '#' holds the breath; the view is masked round it; 0 again puts it down. */
	@Test
	public void scopeOnAndOff()
	{
		Player2 hero = standAt(1000);
		Cursor cross = Game.cursor;
		Phone.press(Phone.ZERO);
		assertEquals(19, hero.state);
		assertEquals(2, hero.selectedItem);
		// The cross starts 50 px to the right of the hero's x and 32 px above his y.
		assertEquals(hero.posX + 50, cross.cursorX);
		assertEquals(hero.posY - 32, cross.cursorY);
		// The sway first takes the world position off cursorX and then brings it back onto the
		// cross, so both moments are waited for.
		Phone.waitFor(() -> cross.cursorWorldX != cross.cursorX, 2000);
		Phone.waitFor(() -> cross.cursorWorldX == cross.cursorX && cross.cursorWorldY == cross.cursorY, 2000);
		// Black outside a 70x70 window round the cross, the level inside it.
		Phone.waitFor(() -> {
			// Two points 40 px from the cross are black, and two points 20 px away diagonally are
			// not. That puts the mask's edge between 20 and 40 px out, where a 70x70 window's half
			// of 35 lies.
			int x = cross.cursorWorldX - Game.camera.x, y = cross.cursorWorldY - Game.camera.y + 60;
			return Phone.pixel(x + 40, y) == 0 && Phone.pixel(x, y - 40) == 0 && Phone.pixel(x + 20, y + 20) != 0 && Phone.pixel(x - 20, y - 20) != 0;
		}, 2000);
		int x = cross.cursorX;
		Phone.holdUntil(Phone.RIGHT, () -> cross.cursorX >= x + 12, 1000);
		// Once the breath bar is full, '#' holds the breath (mode 2): no sway, the cross moves 1 px a frame.
		Phone.waitFor(() -> cross.mode == 0, 5000);
		Phone.holdUntil(Phone.POUND, () -> cross.mode == 2, 1000);
		// The sway offset is kept in dx: in mode 2 it must not change. Holding UP for 200 ms must
		// raise the cross 1 to 5 px, one pixel a frame.
		int dx = cross.cursorWorldX - cross.cursorX, y = cross.cursorY;
		Phone.hold(Phone.UP, 200);
		assertTrue(cross.cursorY < y && cross.cursorY > y - 6);
		assertEquals(dx, cross.cursorWorldX - cross.cursorX);
		Phone.press(Phone.ZERO);
		assertEquals(0, hero.state);
		assertEquals(0, hero.selectedItem);
	}

	/** Level 0's drill gives 3 rounds and moves the cross to the guard, with its two texts; a shot at his head kills him, shows "Headshot!" and counts. */
	@Test
	public void sniperDrillHeadshot()
	{
		// At x 1130 the drill has started by the time standAt returns: scope up, 3 sniper rounds,
		// hero locked.
		Player2 hero = standAt(1130);
		Cursor cross = Game.cursor;
		EnemyActor guard = (EnemyActor)Game.tileMap.layers[1][0];
		assertEquals(19, hero.state);
		assertEquals(3, hero.ammo[2]);
		assertTrue(hero.locked);
		// The first text's pixel count is kept, so the second text is recognised by a different
		// count.
		Phone.waitFor(() -> MessageTest.count(0xE7D384, 60, 100) > 0, 2000);
		int first = MessageTest.count(0xE7D384, 60, 100);
		Phone.waitFor(() -> cross.cursorX == 1330 && cross.cursorY == 226, 5000);
		Phone.waitFor(() -> Game.tileMap.isLevelComplete(), 5000);
		Phone.waitFor(() -> MessageTest.count(0xE7D384, 60, 100) > 0 && MessageTest.count(0xE7D384, 60, 100) != first, 2000);
		// 9 dismisses the second text and unlocks the hero; the texts then clear.
		Phone.press(Phone.NINE);
		assertFalse(hero.locked);
		Phone.waitFor(() -> MessageTest.count(0xE7D384, 60, 100) == 0, 2000);
		// The head is the top 5 px of the guard's 39: hold the breath and raise the cross 1 px at a time.
		Phone.holdUntil(Phone.POUND, () -> cross.mode == 2, 1000);
		// The cross rises from y 226 to 218 or higher, 8 px up, into the guard's head.
		Phone.holdUntil(Phone.UP, () -> cross.cursorY <= 218, 1000);
		// The test waits for the walking guard to pass within 2 px of the cross while it is over a
		// target.
		Phone.waitFor(() -> cross.isOverTarget() && Math.abs(guard.posX - cross.cursorWorldX) <= 2, 10000);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> guard.health == 0, 1000);
		// One of the drill's 3 rounds is spent.
		assertEquals(2, hero.ammo[2]);
		assertTrue(WeaponTest.message(61));
		assertEquals(1, Game.tileMap.headshots);
	}

	/** Level 4's scripted shot: however long the hero takes to get there, the guard stands where the scope aims, and the shot ends. */
	@Test
	public void scriptedShotEndsOnTheBridge()
	{
		Player2 hero = Phone.level(4);
		Phone.waitFor(() -> !Game.scriptRunner.isActive(), 10000);
		EnemyActor guard = (EnemyActor)Game.tileMap.layers[1][0];
		int x = guard.posX;
		// Five seconds is longer than a guard's one-way walk, so an unchanged x shows this guard
		// does not patrol.
		Phone.sleep(5000);   // longer than a guard's walk one way
		assertEquals(x, guard.posX);
		// At x 285 the scripted scope comes up (hero state 19). The test waits until both the
		// script and the scope are over, and the guard must then be dead.
		hero.posX = 285;
		Phone.waitFor(() -> hero.state == 19, 3000);
		Phone.waitFor(() -> !Game.scriptRunner.isActive() && hero.state != 19, 10000);
		assertEquals(0, guard.health);
	}
}
