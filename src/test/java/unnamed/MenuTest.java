/*
 * Drives the menu with key presses and checks both game fields and screen pixels. The methods run
 * in name order. Most start with inLevel, a fresh level 0, and reach a main item by its id through
 * choose. Pixel checks count one known colour inside a box after a frame or two of redraw.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title, the menu's screens and the level end, driven with the phone's keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	/**
	 * Colours compared by count: the menu text, the page arrows and the red underline; Phone.pixel
	 * returns 0xRRGGBB, so these carry no alpha.
	 */
	private static final int TEXT = 0xE7D384, ARROW = 0xE6D282, RED = 0xFF0000;

	/** The title shows the blinking "Press any key"; fire starts level 0. */
	@Test
	public void t1_titlePromptBlinksAndFireStartsTheFirstLevel()
	{
		Phone.title();
		boolean shown = false, hidden = false;
		// 25 frames of about 60 ms each span 1.5 s, enough to see the prompt both shown and
		// hidden.
		for (int i = 0; i < 25; i++)
		{
			boolean on = count(TEXT, 0, 290, 240, 320) > 0;
			shown |= on;
			hidden |= !on;
			Phone.frames(1);
		}
		assertTrue(shown && hidden);
		Phone.press(Phone.FIRE);
		// pendingAction back at 0 means the level load has finished.
		Phone.waitFor(() -> Game.state == 1 && Game.level == 0 && Game.pendingAction == 0, 3000);
	}

	/** The right soft key opens the menu over the paused level; up and down wrap; back goes on where it stood. */
	@Test
	public void t2_inGameMenuPausesTheLevelWrapsAndBackReturns()
	{
		Player2 hero = inLevel();
		int x = hero.posX;
		// The clock is kept so the test can show that it stops while the menu is open.
		long time = Game.elapsed;
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Game.menuOpen && Game.hudHidden);
		// Brings the cursor to item 0, wherever an earlier test left it.
		while (Game.menu.cursor != 0)
		{
			Phone.press(Phone.DOWN);
		}
		// Two frames let the screen redraw before its pixels are read.
		Phone.frames(2);
		assertTrue(count(RED, 0, 107, 240, 108) > 0);   // the first item underlined
		Phone.press(Phone.UP);
		// Up from the first item wraps to the last, index 6, so the main list has seven items.
		assertEquals(6, Game.menu.cursor);
		Phone.frames(2);
		// The red line moves from row 107 to row 227 with the cursor.
		assertTrue(count(RED, 0, 227, 240, 228) > 0 && count(RED, 0, 107, 240, 108) == 0);
		Phone.press(Phone.DOWN);
		assertEquals(0, Game.menu.cursor);
		// Holding right with the menu open must move neither the hero nor Game.elapsed.
		Phone.hold(Phone.RIGHT, 300);
		assertEquals(x, hero.posX);
		assertEquals(time, Game.elapsed);
		// The same soft key closes the menu.
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse(Game.menuOpen || Game.hudHidden);
		assertEquals(x, hero.posX);
		Phone.hold(Phone.RIGHT, 300);
		assertTrue(hero.posX > x);
	}

	/** Level select lists the unlocked levels; fire starts the chosen one. */
	@Test
	public void t3_levelSelectListsTheUnlockedLevelsAndStartsTheChosenOne()
	{
		inLevel();
		// Set directly, so three rows are listed without having to earn them.
		Game.unlockedLevels = 3;
		// Item 110 opens the level list, menu state 2.
		choose(110);
		assertEquals(2, Game.menu.state);
		for (int i = 0; i < 3; i++)
		{
			Phone.press(Phone.DOWN);
		}
		assertEquals(0, Game.menu.cursor);   // three rows, then round again
		// Two more downs put the cursor on row 2, so fire starts level 2.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Game.level == 2 && Game.state == 1 && Game.pendingAction == 0, 3000);
		assertFalse(Game.menuOpen || Game.hudHidden);
	}

	/** Scores: the "no best score" line while all six are empty, else each level's best. */
	@Test
	public void t4_scoresShowTheBestOrTheNoScoreLine()
	{
		inLevel();
		// -1 marks an empty score in every slot.
		Arrays.fill(Game.scores, -1L);
		choose(58);
		Phone.frames(2);
		// The box 60..180 by 148..162 holds the no-score line, and 120..240 by 100..114 holds the
		// first level's score.
		assertTrue(count(TEXT, 60, 148, 180, 162) > 0);
		assertEquals(0, count(TEXT, 120, 100, 240, 114));
		// Changing a score while the screen is shown swaps the lines within two frames, so the
		// screen reads Game.scores as it draws.
		Game.scores[0] = 1234L;
		Phone.frames(2);
		assertEquals(0, count(TEXT, 60, 148, 180, 162));
		assertTrue(count(TEXT, 120, 100, 240, 114) > 0);
	}

	/** Options: the labels follow the flags; music off silences play; vibration off does nothing; clear scores asks first. */
	@Test
	public void t5_optionsToggleAndClearScoresAsks()
	{
		inLevel();
		// Item 57 opens options, menu state 1; its label array is kept and read as it changes.
		choose(57);
		assertEquals(1, Game.menu.state);
		int[] labels = Game.menu.menuItems[1];
		// The first row toggles sound effects: label 48 with sfxOn false, then 47 once it is back
		// on.
		Phone.press(Phone.FIRE);
		assertEquals(48, labels[0]);
		assertFalse(Game.sfxOn);
		Phone.press(Phone.FIRE);
		assertEquals(47, labels[0]);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(50, labels[1]);
		// With music off, play leaves currentTrack where it was.
		int track = MusicPlayer.currentTrack;
		Game.sound.play(12);
		assertEquals(track, MusicPlayer.currentTrack);
		Phone.press(Phone.FIRE);
		assertEquals(49, labels[1]);
		// With music back on, play(12) makes track 12 current.
		Game.sound.play(12);
		assertEquals(12, MusicPlayer.currentTrack);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(52, labels[2]);
		EA_MoHA_MIDlet midlet = EA_MoHA_MIDlet.instance;
		EA_MoHA_MIDlet.instance = null;   // a vibration would now fail on the missing Display
		// With vibration off, vibrate must return without reaching the instance; the finally puts
		// the instance back even if it throws, so later tests keep a working MIDlet.
		try
		{
			MusicPlayer.vibrate();
		}
		finally
		{
			EA_MoHA_MIDlet.instance = midlet;
		}
		Phone.press(Phone.FIRE);
		assertEquals(51, labels[2]);
		// Gives the clear a score it could wipe.
		Game.scores[0] = 500L;
		Phone.press(Phone.DOWN);
		assertEquals(59, labels[Game.menu.cursor]);
		Phone.press(Phone.FIRE);
		assertEquals(3, Game.menu.state);
		// The confirm opens on item 75, no, so fire here keeps the score.
		assertEquals(75, Game.menu.menuItems[3][Game.menu.cursor]);
		Phone.press(Phone.FIRE);   // no
		assertEquals(1, Game.menu.state);
		assertEquals(500L, Game.scores[0]);
		// After no, the cursor is walked back to item 59, whatever row it returned on.
		while (labels[Game.menu.cursor] != 59)
		{
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);   // yes
		// Yes wipes the score to -1 and returns to the main list, state 0, rather than to options.
		assertEquals(-1L, Game.scores[0]);
		assertEquals(0, Game.menu.state);
	}

	/** Help and About: paged text with page arrows; down and fire page on, up back, the right soft key returns. */
	@Test
	public void t6_helpAndAboutPageOnAndBack()
	{
		inLevel();
		// Item 53 opens paged text, menu state 4.
		choose(53);
		assertEquals(4, Game.menu.state);
		Phone.frames(2);
		assertTrue(count(TEXT, 0, 120, 240, 200) > 0);
		// The two boxes hold the two page arrows; on the first page only the one at 97..115 is
		// drawn.
		assertTrue(count(ARROW, 97, 249, 115, 265) > 0 && count(ARROW, 125, 249, 143, 265) == 0);
		// Down then two fires take the page from 0 to 2, and no further.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(2, Game.menu.page);   // three pages
		Phone.frames(2);
		// On the last page the arrows swap: only the one at 125..143 is drawn.
		assertTrue(count(ARROW, 97, 249, 115, 265) == 0 && count(ARROW, 125, 249, 143, 265) > 0);
		Phone.press(Phone.UP);
		assertEquals(1, Game.menu.page);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, Game.menu.state);
		assertTrue(Game.menuOpen);
		// Item 55 is the other text, and two fires reach only page 1.
		choose(55);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(1, Game.menu.page);   // two pages
	}

	/** More games: with Game's deviceType 1 it shows info page 3; back returns to its item. */
	@Test
	public void t7_moreGamesShowsItsPage()
	{
		inLevel();
		Phone.frames(2);
		// Counts the text already on screen, so the info page is shown by what it adds.
		int before = count(TEXT, 0, 140, 240, 190);
		choose(125);
		assertEquals(4, Game.menu.state);
		Phone.frames(2);
		assertTrue(count(TEXT, 0, 140, 240, 190) > before);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, Game.menu.state);
		// Back leaves the cursor on item 125.
		assertEquals(125, Game.menu.menuItems[0][Game.menu.cursor]);
	}

	/** Exit asks first: no returns to the menu (yes is in ExitTest, as it ends the MIDlet). */
	@Test
	public void t8_exitAsksAndNoReturns()
	{
		inLevel();
		// Item 54 is exit; the confirm opens on 75, no.
		choose(54);
		assertEquals(3, Game.menu.state);
		assertEquals(75, Game.menu.menuItems[3][Game.menu.cursor]);
		Phone.press(Phone.FIRE);
		assertEquals(0, Game.menu.state);
		assertTrue(Game.menuOpen);
		// State 1 shows the level was never left.
		assertEquals(1, Game.state);
	}

	/** The exit scores the level, keeps the best, unlocks the next, which fire starts after a second; after the last, the title. */
	@Test
	public void t9a_levelEndScoresUnlocksAndGoesOn()
	{
		// Empty slots, but a level 1 score this run cannot beat; with one level unlocked, the
		// unlock can be seen.
		Arrays.fill(Game.scores, -1L);
		Game.scores[1] = 1000000L;
		Game.unlockedLevels = 1;
		// x 1470 on level 0 is inside the exit trigger.
		inLevel().posX = 1470;
		Phone.waitFor(() -> Game.state == 6, 3000);
		TileMap map = Game.tileMap;
		// Game.score must match computeScore from the time and the three counters, and since the
		// slot was empty it becomes the best.
		assertEquals(Game.computeScore(Game.elapsed, map.kills, map.headshots, map.thirdStat), Game.score);
		assertEquals(Game.score, Game.scores[0]);
		assertEquals(2, Game.unlockedLevels);
		Phone.frames(3);
		// Track 10 plays on the level-complete screen.
		assertEquals(10, MusicPlayer.currentTrack);
		assertTrue(count(TEXT, 0, 90, 240, 104) > 0);   // "MISSION COMPLETE"
		Phone.press(Phone.FIRE);
		// A fire press at once is ignored.
		assertEquals(6, Game.state);   // not before a second has passed
		Phone.sleep(1000);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Game.state == 1 && Game.level == 1 && Game.pendingAction == 0, 3000);
		Phone.frames(3);
		Game.tileMap.hero.posY = 159;   // level 1's exit, on top of the wall
		Game.tileMap.hero.posX = 1730;
		Phone.waitFor(() -> Game.state == 6, 3000);
		assertEquals(1000000L, Game.scores[1]);   // the better score stays
		assertEquals(3, Game.unlockedLevels);
		Phone.frames(3);   // the level-complete screen takes its frame first
		// Level 5's end leads to state 12 rather than 6, and fire from there goes to the title.
		Player2 hero = Phone.level(5);
		hero.posY = 127;   // level 5's ending, on the tower
		hero.posX = 1160;
		Phone.waitFor(() -> Game.state == 12, 5000);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Game.state == 0, 3000);
	}

	/** Death shows "mission failed" with its music; fire goes back into the level at the last checkpoint. */
	@Test
	public void t9b_deathThenFireGoesOnFromTheCheckpoint()
	{
		Phone.buyFullVersion();   // in the trial the first checkpoint ends the game
		// The purchase runs level 0 up to its first checkpoint, so waiting here confirms it was
		// saved.
		Phone.waitFor(() -> Game.checkpoint.saved, 3000);
		Phone.holdUntil(Phone.RIGHT, () -> !Game.tileMap.timedActions[0].active, 3000);   // the first hint
		Phone.press(Phone.RIGHT_SOFT);   // the menu opened and closed keeps the checkpoint
		assertTrue(Game.menuOpen);
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse(Game.menuOpen);
		Game.tileMap.hero.posX = 1072;   // onto the barbed wire
		Phone.waitFor(() -> Game.state == 8, 10000);
		// Track 12 plays for the failure.
		assertEquals(12, MusicPlayer.currentTrack);
		Phone.frames(2);
		assertTrue(count(TEXT, 0, 110, 240, 124) > 0);   // "MISSION FAILED"
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Game.state == 1 && Game.pendingAction == 0, 3000);
		Phone.frames(3);
		assertEquals(0, Game.level);
		// He returns at the saved x, standing in state 0.
		assertEquals(Game.checkpoint.savedX, Game.tileMap.hero.posX);
		assertEquals(0, Game.tileMap.hero.state);
	}

	/** Level 0 afresh, its first hint put away with 6 as a player would. */
	private static Player2 inLevel()
	{
		Player2 hero = Phone.level(0);
		// The hint appears a moment after the load; waiting for it first keeps holdUntil from
		// ending before it shows.
		Phone.waitFor(() -> Game.tileMap.timedActions[0].active, 3000);
		Phone.holdUntil(Phone.RIGHT, () -> !Game.tileMap.timedActions[0].active, 3000);
		return hero;
	}

	/** Opens the menu if it is not open, moves down to the main item id and selects it. */
	private static void choose(int id)
	{
		// The soft key is pressed only when the menu is closed, since it also closes it.
		if (!Game.menuOpen)
		{
			Phone.press(Phone.RIGHT_SOFT);
		}
		// Walks down row 0, the main list, relying on the wrap to reach an item above the cursor.
		while (Game.menu.menuItems[0][Game.menu.cursor] != id)
		{
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
	}

	/** Screen pixels of this colour in the box x0..x1, y0..y1 (ends excluded). */
	private static int count(int rgb, int x0, int y0, int x1, int y1)
	{
		// x1 and y1 are excluded, so (0, 107, 240, 108) reads row 107 only.
		int n = 0;
		for (int y = y0; y < y1; y++)
		{
			for (int x = x0; x < x1; x++)
			{
				n += Phone.pixel(x, y) == rgb ? 1 : 0;
			}
		}
		return n;
	}
}
