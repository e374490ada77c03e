/*
 * Checks that buying the full version logs exactly three identical messages and leaves the hero
 * free to walk.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import sms.SmsNetwork;

public class TrialTest
{
	/** The first checkpoint ends the trial; the full version, sent three times and accepted, unlocks and play goes on. */
	@Test
	public void paidFullVersionAtTheFirstCheckpointUnlocksTheGame()
	{
		Phone.buyFullVersion();
		String sms = "sms://10000000|" + EA_MoHA_MIDlet.priceCodes[0] + EA_MoHA_MIDlet.smsPayload;
		// The whole log is compared, so nothing else may have been sent before or between the
		// three messages.
		assertEquals(Arrays.asList(sms, sms, sms), SmsNetwork.sent);
		assertEquals(1, Game.state);
		Player2 hero = Game.tileMap.hero;
		int x = hero.posX;
		Phone.hold(Phone.RIGHT, 500);
		assertTrue(hero.posX > x);
	}
}
