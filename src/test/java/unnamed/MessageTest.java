/*
 * Checks hints and timed texts on screen by colour, and the line and page layout of TextWrapper
 * against texts added for the test. Screen checks scan whole rows, so they do not depend on where
 * a box sits across the screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MessageTest
{
	/** Pixels of this colour in the rows from top to bottom. */
	static int count(int colour, int top, int bottom)
	{
		// Scans every column up to screenWidth, from row top up to but not including bottom.
		int count = 0;
		for (int y = top; y < bottom; y++)
		{
			for (int x = 0; x < Game.screenWidth; x++)
			{
				count += Phone.pixel(x, y) == colour ? 1 : 0;
			}
		}
		return count;
	}

	/**
	 * Level 0 opens with a hint (queueEvent type 1): its framed box and text hold the hero until the
	 * key it names (4 or 6) is pressed. A timed text (type 2), "No ammo!" when 5 finds no rounds, shows
	 * for its second and goes.
	 */
	@Test
	public void hintsWaitForTheirKeyAndTimedTextsGo()
	{
		Player2 hero = Phone.level(0);
		assertTrue(hero.locked);
		// 0xE5B052 is taken as the box frame and 0xE7D384 as the text, both within rows 60..291.
		Phone.waitFor(() -> count(0xE5B052, 60, 292) > 0 && count(0xE7D384, 60, 292) > 0, 2000);
		// UP is not the key the hint names, so the hero stays locked and standing.
		Phone.press(Phone.UP);
		assertTrue(hero.locked);
		assertEquals(0, hero.state);
		Phone.press(Phone.RIGHT);
		assertFalse(hero.locked);
		Phone.waitFor(() -> count(0xE5B052, 60, 292) == 0 && count(0xE7D384, 60, 292) == 0, 2000);

		// Fire with no rounds raises the timed text, message 120.
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> count(0xE7D384, 100, 150) > 0, 1000);
		assertTrue(WeaponTest.message(120));
		Phone.waitFor(() -> count(0xE7D384, 100, 150) == 0, 2000);
	}

	/**
	 * Layout: a line breaks at its own last space, and a word wider than the line runs on to the
	 * space after it; after a page break ('^') the next page counts its first line, as the first
	 * page does.
	 */
	@Test
	public void textBreaksAtSpacesAndPagesWhenFull()
	{
		Phone.boot();
		String[] texts = Game.texts;
		// Two texts are added after the real ones, so their indexes are texts.length and
		// texts.length + 1; the original array is put back at the end.
		Game.texts = Arrays.copyOf(texts, texts.length + 2);
		Game.texts[texts.length] = "XXXXXXXXXX AAAA BBBB CCCCCC";   // 12 px a letter, 6 a space
		Game.texts[texts.length + 1] = "A|B^C|D|E";
		TextWrapper wrapper = new TextWrapper();
		wrapper.setLayout((byte)1, 0);   // a page's first line is 23 px, each next one 18
		// Width 100: "XXXXXXXXXX" is 120 px and runs on to its own space; "AAAA BBBB" would be 48
		// + 6 + 48 = 102 px, so it breaks; height 168 keeps all four lines on one page.
		wrapper.layoutLines(texts.length, 100, 168);
		assertEquals("XXXXXXXXXX|AAAA|BBBB|CCCCCC", new String(wrapper.chars, 0, 27));
		// Height 41 = 23 + 18, so two lines fit a page: A, B on page 0; '^' forces C, D onto page
		// 1; E falls to page 2.
		wrapper.layoutLines(texts.length + 1, 100, 41);   // two lines a page
		assertEquals(2, wrapper.lastPage);
		// E sits at index 8 of "A|B^C|D|E".
		assertEquals(8, wrapper.pageStarts[2]);   // E begins the third page
		Game.texts = texts;
	}
}
