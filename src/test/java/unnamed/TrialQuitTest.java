/*
 * Sends the hero to level 0's first checkpoint unpaid: one SMS is logged, the game stays in demo
 * mode, and Cancel on the retry prompt leaves the game in state 13.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import sms.SmsNetwork;

public class TrialQuitTest
{
	/** Unpaid, the full version's first SMS fails: the error form offers a retry, and Cancel on it quits. */
	@Test
	public void unpaidFullVersionFailsAndCancelQuits()
	{
		// At x 300 the hero reaches the first checkpoint, which brings up the full-version offer.
		Phone.level(0).posX = 300;
		Phone.expectForm(EA_MoHA_MIDlet.messages[0]);
		Phone.answer(true);
		Phone.expectForm(Phone.SEND_FAILED);
		assertEquals(1, SmsNetwork.sent.size());
		assertTrue(EA_MoHA_MIDlet.demoMode);
		Phone.answer(false);
		Phone.expectForm(Phone.RETRY);
		Phone.answer(false);
		assertEquals(13, Game.state);
	}
}
