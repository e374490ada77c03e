/*
 * Checks the world's moving parts and the camera, one level per test, after Phone.calm(). Objects
 * are read from fixed layers of Game.tileMap: 2 gates, 3 lights, 4 torches, 6 birds, 12
 * paratroopers. The hero is put in place with Phone.place. Screen checks convert world positions
 * with Game.camera before reading pixels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldTest
{
	/** Level 2: the gate and the torch loop their frames; the switch drops the paratroopers, which hide again once down. */
	@Test
	public void gatesSpritesAndParatroopersAnimate()
	{
		Phone.level(2);
		Phone.calm();
		AnimatedSprite gate = (AnimatedSprite)Game.tileMap.layers[2][0];
		AnimatedSprite torch = (AnimatedSprite)Game.tileMap.layers[4][0];
		// Frame 1 and then frame 0 again show that both animations loop.
		Phone.waitFor(() -> gate.frameIndex == 1 && torch.frameIndex == 1, 1000);
		Phone.waitFor(() -> gate.frameIndex == 0 && torch.frameIndex == 0, 1000);
		Minion minion = (Minion)Game.tileMap.layers[12][0];
		int y = minion.posY;
		// From (870, 319), Fire works the switch. The paratrooper goes to state 1, back to 0, and
		// ends lower than before: he came down.
		Phone.place(870, 319, 0);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> minion.state == 1, 2000);
		Phone.waitFor(() -> minion.state == 0, 3000);
		assertTrue(minion.posY > y);
	}

	/** Level 1: the trigger releases the birds, which fly off up and away and stop once out of view. */
	@Test
	public void birdsFlyOffWhenReleased()
	{
		Phone.level(1);
		Phone.calm();
		Patroller bird = (Patroller)Game.tileMap.layers[6][0];
		assertEquals(0, bird.state);
		int x = bird.posX, y = bird.posY;
		Phone.place(380, 255, 0);
		// Standing at (380, 255) fires the trigger. The bird ends more than 100 px to the right
		// and higher up, in state 0 again.
		Phone.waitFor(() -> bird.state == 1, 1000);
		Phone.waitFor(() -> bird.state == 0, 3000);
		assertTrue(bird.posX > x + 100 && bird.posY < y);
	}

	/** Level 0: a light (layer 3) tints the tiles under it toward its colour slot; switched off (kind 31) they show plain. */
	@Test
	public void lightsTintTheTilesUnderThem()
	{
		Phone.level(0);
		Phone.calm();
		Phone.place(700, 255, 0);
		Pickup light = (Pickup)Game.tileMap.layers[3][1];
		// The sampled point is 24 px right of and 48 px below the light's origin. It is converted
		// to the screen by subtracting the camera and adding the view's screenY.
		int sx = light.posX + 24 - Game.camera.x, sy = light.posY + 48 - Game.camera.y + Game.camera.screenY;
		Phone.waitFor(() -> (Phone.pixel(sx, sy) & 0xFF) > 0xA0, 1000);   // the ground (blue 0x30) turned blue by slot 1
		light.kind = 31;
		Game.tileMap.pause();
		Phone.waitFor(() -> Phone.pixel(sx, sy) == 0x885830, 1000);   // the plain ground
	}

	/** The spikes in level 1's pit kill, level 0's barbed wire knocks the hero down. */
	@Test
	public void hazardsAndBarbedWireHurt()
	{
		Phone.level(1);
		Phone.calm();
		Player2 hero = Phone.place(900, 255, 0);
		// Level 1's pit: RIGHT is held until the hero is hit (state 13), and the death screen
		// (state 8) follows.
		Phone.holdUntil(Phone.RIGHT, () -> hero.state == 13, 3000);
		Phone.waitFor(() -> Game.state == 8, 5000);
		Phone.level(0);
		Phone.calm();
		Player2 trainee = Phone.place(1030, 255, 0);
		Phone.holdUntil(Phone.RIGHT, () -> trainee.state == 13, 3000);
		// On level 0's wire the same hit state comes with hitType 4 and no death.
		assertEquals(4, trainee.hitType);
	}

	/** Level 0: the view keeps the hero 40 px from its left edge and stops at the map's right and top edges. */
	@Test
	public void theCameraFollowsTheHeroInsideTheMap()
	{
		Phone.level(0);
		Phone.calm();
		Player2 hero = Phone.place(600, 255, 0);
		Phone.hold(Phone.RIGHT, 500);
		Phone.frames(2);
		// Right after walking, the view's x is the hero's x minus 40.
		assertEquals(hero.posX - 40, Game.camera.x);
		// The ground at y 255 sits 18 px above the view's bottom edge.
		assertEquals(255 - (Game.viewHeight - 18), Game.camera.y);
		Phone.place(1480, 255, 0);
		Phone.hold(Phone.RIGHT, 500);
		Phone.frames(2);
		// At x 1480 the view stops at the map's width minus its own.
		assertEquals(Game.tileMap.width - Game.camera.width, Game.camera.x);
		Phone.place(650, 127, 0);   // on the ledge
		Phone.frames(2);
		// On the ledge at y 127 the view would go above the map, so it stops at 0.
		assertEquals(0, Game.camera.y);
	}

	/** Level 1: the HUD shows the level time and one round per pistol bullet; a shot takes one away. */
	@Test
	public void theHudShowsTimeAndAmmo()
	{
		Phone.level(1);
		Phone.calm();
		Player2 hero = Phone.place(300, 255, 0);
		// 83000 ms is 83 s, which is 1 min 23 s, shown as "01:23".
		Game.elapsed = 83000;
		Phone.waitFor(() -> "01:23".equals(Game.timeText), 1000);
		int digits = 0;
		for (int y = 296; y < 316; y++)
		{
			for (int x = 87; x < 160; x++)
			{
				digits += Phone.pixel(x, y) == 0xE7D384 ? 1 : 0;
			}
		}
		assertTrue(digits > 0);
		assertEquals(2, hero.ammo[0]);
		// The two pistol rounds are icons at x 56 and 61, 5 px apart: 4 px wide with one pixel
		// between. A shot removes the right-hand one.
		assertEquals(0xDCC850, Phone.pixel(56, 32));
		assertEquals(0xDCC850, Phone.pixel(61, 32));
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> hero.ammo[0] == 1, 2000);
		Phone.waitFor(() -> Phone.pixel(61, 32) != 0xDCC850, 1000);
		assertEquals(0xDCC850, Phone.pixel(56, 32));
	}
}
