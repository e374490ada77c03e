/*
 * Starts the MIDlet at the title, presses a key, and checks the first frames of level 0. It also
 * reads a number list through Tokenizer once Phone.boot has loaded the game.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	/** The MIDlet starts, Game loads its resources and shows the title; a key starts level 0. */
	@Test
	public void titleThenAKeyStartsTheFirstLevel()
	{
		Phone.title();
		// The colour 0x283C28 at (120, 20) marks the title picture as drawn.
		Phone.waitFor(() -> Phone.pixel(120, 20) == 0x283C28, 3000);   // the title picture
		Phone.press(Phone.UP);
		Phone.waitFor(() -> Game.state == 1, 3000);
		Phone.frames(5);
		Player2 hero = Game.tileMap.hero;
		assertEquals(0, Game.level);
		assertEquals(0, hero.state);
		// The floor found below the hero lies one pixel under his y, so he starts standing on it.
		assertEquals(hero.posY + 1, Game.tileMap.findFloorBelow(hero.posX, hero.posY).y);
		// 0x32372D is also the colour that WeaponTest's roundsShown treats as the HUD background.
		assertTrue(Phone.pixel(230, 310) == 0x32372D);   // the bottom HUD strip
	}

	/** A number list (colors.txt, cursor.txt) keeps its last value when no comma or line break follows it. */
	@Test
	public void numberListsKeepTheirLastValue()
	{
		Phone.boot();
		Tokenizer tokenizer = new Tokenizer();
		tokenizer.setSource("list.txt");
		assertArrayEquals(new short[] { 1, -20, 300 }, tokenizer.readShortList());
	}
}
