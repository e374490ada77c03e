/*
 * Checks the paid revive on the death screen twice, then the unpaid one. The first death comes on
 * level 0's barbed wire and brings the hero back at the saved checkpoint. The second death comes
 * from level 4's guards and brings him back where he fell, with his heavy weapon's rounds. The
 * revive helper switches SmsNetwork's acceptance off again after a paid answer, so the last,
 * unpaid attempt fails.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import sms.SmsNetwork;

public class ReviveTest
{
	/**
	 * Full version: the death screen says "press 9"; paid, 9 gets the hero up at the checkpoint after
	 * the wire, where he fell after a guard's shot, with his heavy weapon's rounds; unpaid it fails, Cancel quits.
	 */
	@Test
	public void nineOnTheDeathScreenRevivesAndCancelQuits()
	{
		Phone.buyFullVersion();
		// The checkpoint must be saved before the hero dies, since the first revive is compared
		// with its savedX.
		Phone.waitFor(() -> Game.checkpoint.saved, 3000);
		Game.tileMap.hero.posX = 1072;   // onto the barbed wire
		Phone.waitFor(() -> Game.state == 8, 10000);
		Phone.frames(2);
		// One pixel of 0xE7D384 anywhere in rows 212 to 239, across the whole width, is enough to
		// count as the message being drawn.
		int glyphs = 0;
		for (int y = 212; y < 240; y++)
		{
			for (int x = 0; x < Game.screenWidth; x++)
			{
				glyphs += Phone.pixel(x, y) == 0xE7D384 ? 1 : 0;
			}
		}
		assertTrue(glyphs > 0);   // messages[4], in the text colour
		revive(true);
		assertEquals(Game.checkpoint.savedX, Game.tileMap.hero.posX);

		Player2 hero = Phone.level(4);
		// Level 4 opens with a script, and the hero takes no keys until it ends.
		Phone.waitFor(() -> !Game.scriptRunner.isActive(), 10000);
		Phone.buyHeavyWeapon(hero);
		hero.posX = 200;
		hero.facing = 1;   // away from the guards
		// The purchase gives 15 rounds, so stopping below 12 spends at least 4; the count left is
		// compared after the revive.
		Phone.holdUntil(Phone.FIRE, () -> hero.ammo[1] < 12, 5000);
		Phone.waitFor(() -> hero.state == 9, 2000);
		// The hero is put 170 px left of the second guard so the guards shoot him.
		hero.posX = Game.tileMap.layers[1][1].posX - 170;
		Phone.waitFor(() -> Game.state == 8, 10000);
		int x = hero.posX, rounds = hero.ammo[1];
		revive(true);
		Player2 up = Game.tileMap.hero;
		assertEquals(x, up.posX);
		assertEquals(rounds, up.ammo[1]);
		assertEquals(1, up.selectedItem);
		Phone.hold(Phone.LEFT, 300);
		assertTrue(up.posX < x);

		Phone.waitFor(() -> Game.state == 8, 10000);   // the guards shoot again
		int sent = SmsNetwork.sent.size();
		revive(false);
		Phone.expectForm(Phone.SEND_FAILED);
		assertEquals(sent + 1, SmsNetwork.sent.size());
		Phone.answer(false);
		Phone.expectForm(Phone.RETRY);
		Phone.answer(false);
		// State 13 follows Cancel on the retry prompt here, the same as in TrialQuitTest.
		assertEquals(13, Game.state);
	}

	/** Presses 9 on the death screen and OKs the revive purchase, which the stand-in accepts if paid. */
	private static void revive(boolean paid)
	{
		Phone.press(Phone.NINE);
		Phone.expectForm(EA_MoHA_MIDlet.messages[2]);
		// The game stays in state 1 while the revive form is up.
		assertEquals(1, Game.state);
		SmsNetwork.accept(paid);
		Phone.answer(true);
		if (paid)
		{
			Phone.expectForm(null);
			// Acceptance is switched off right after a paid revive, so a later send fails unless
			// it is switched on again.
			SmsNetwork.accept(false);
			Phone.frames(3);
		}
	}
}
