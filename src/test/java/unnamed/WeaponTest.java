/*
 * Tests item selection, rounds and the grabbed machine gunner on level 3. briefed() clears flag 7,
 * opens the level, and puts the hero where the briefing script starts, then waits for it to begin
 * and end. roundsShown() counts HUD icons in row 34. message() looks for a live text action and is
 * also used by SniperTest.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WeaponTest
{
	/** Level 3 from its briefing, which issues the machine gun (slot 1, 10 rounds) beside the pistol's 2. */
	private static Player2 briefed()
	{
		Phone.boot();
		// Flag 7 lives in the shared runner and keeps its value across levels and tests, so it is
		// cleared here before every briefing.
		Game.scriptRunner.flags[7] = 0;   // HASMACHINEGUN, which outlasts the level, as before any briefing
		Player2 hero = Phone.level(3);
		// At x 90 the briefing's trigger fires; the test waits for the runner to start and then to
		// go idle.
		hero.posX = 90;
		Phone.waitFor(() -> Game.scriptRunner.isActive(), 2000);
		Phone.waitFor(() -> !Game.scriptRunner.isActive(), 5000);
		return hero;
	}

	/** The rounds the top HUD shows: 4 px icons from x 55, one pixel apart. */
	private static int roundsShown()
	{
		// Row 34 is read from x 50 to 239 and every pixel not of the background colour is counted.
		// Each icon is 4 px wide, so 10 rounds give 40 pixels and the division gives 10.
		int count = 0;
		for (int x = 50; x < 240; x++)
		{
			count += Phone.pixel(x, 34) != 0x32372D ? 1 : 0;
		}
		return count / 4;
	}

	/** Fire spends the selected item's rounds and the HUD follows; '*' goes round the items with rounds, an empty one gives way, rapid fire, then "No ammo!". */
	@Test
	public void firingSpendsRoundsAndChangesItems()
	{
		Player2 hero = briefed();
		assertEquals(1, hero.selectedItem);
		Phone.waitFor(() -> roundsShown() == 10, 2000);
		// '*' goes 1, 0, 1, 0: only the pistol and the machine gun have rounds.
		Phone.press(Phone.STAR);
		assertEquals(0, hero.selectedItem);
		Phone.press(Phone.STAR);
		assertEquals(1, hero.selectedItem);   // the machine gun the briefing gave comes round again
		Phone.press(Phone.STAR);
		assertEquals(0, hero.selectedItem);
		Phone.waitFor(() -> roundsShown() == 2, 2000);
		Phone.press(Phone.FIRE);
		// One pistol shot takes 2 rounds to 1 and puts the hero in state 9.
		Phone.waitFor(() -> hero.ammo[0] == 1 && hero.state == 9, 2000);
		Phone.waitFor(() -> roundsShown() == 1, 2000);
		Phone.press(Phone.FIRE);
		// The empty pistol gives way to the machine gun.
		Phone.waitFor(() -> hero.ammo[0] == 0 && hero.selectedItem == 1 && hero.state == 9, 2000);
		Phone.waitFor(() -> roundsShown() == 10, 2000);
		// Rapid fire (state 7) spends rounds while 5 is held.
		EA_MoHA_MIDlet.game.keyPressed(Phone.FIRE);
		Phone.waitFor(() -> hero.state == 7, 2000);
		Phone.waitFor(() -> hero.ammo[1] == 0, 10000);
		EA_MoHA_MIDlet.game.keyReleased(Phone.FIRE);
		Phone.waitFor(() -> hero.state == 9 && roundsShown() == 0, 2000);
		Phone.press(Phone.FIRE);
		// 120 is the text value of the "No ammo!" message.
		Phone.waitFor(() -> message(120), 2000);
	}

	/** A machine gunner grabbed from behind leaves his gun to the hero (state 27): 5 shoots, 4 turns it (28), 2 lets go. */
	@Test
	public void aGrabbedGunnerLeavesHisGun()
	{
		Player2 hero = briefed();
		EnemyActor gunner = (EnemyActor)Game.tileMap.layers[1][0], guard = (EnemyActor)Game.tileMap.layers[1][1];
		// Kind 2 on the first guard of layer 1 marks him as the machine gunner.
		assertEquals(2, gunner.actions.kind);
		// The hero is put 40 px to the gunner's left, behind him. Fire is held until the grab
		// (state 14) and then the gun is his (state 27) while the gunner is in state 11.
		hero.posX = gunner.posX - 40;
		Phone.frames(2);
		Phone.holdUntil(Phone.FIRE, () -> hero.state == 14, 2000);
		Phone.waitFor(() -> hero.state == 27, 3000);
		assertEquals(11, gunner.state);
		// The second guard is moved 120 px in front so the taken gun has someone to hit.
		guard.posX = hero.posX + 120;
		Phone.holdUntil(Phone.FIRE, () -> guard.health == 0, 3000);
		// LEFT turns the gun (state 28); after the turn both face direction 1.
		Phone.holdUntil(Phone.LEFT, () -> hero.state == 28, 2000);
		Phone.waitFor(() -> hero.state == 27 && hero.facing == 1 && gunner.facing == 1, 3000);
		// UP lets go: the hero returns to state 0 and the gunner goes to state 7.
		Phone.press(Phone.UP);
		assertEquals(0, hero.state);
		assertEquals(7, gunner.state);
	}

	/**
	 * Finds an active timed action in mode 2 whose value is the given text number; 61 and 120 are
	 * the ones tested.
	 */
	static boolean message(int text)
	{
		for (TimedAction action : Game.tileMap.timedActions)
		{
			if (action.active && action.mode == 2 && action.value == text)
			{
				return true;
			}
		}
		return false;
	}
}
