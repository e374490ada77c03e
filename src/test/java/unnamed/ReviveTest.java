package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import sms.SmsNetwork;

public class ReviveTest
{
	/** Full version: the death screen says "press 9"; 9 goes back into the level and offers the revive; unpaid it fails, Cancel quits. */
	@Test
	public void nineOnTheDeathScreenOffersTheReviveAndCancelQuits()
	{
		Phone.buyFullVersion();
		Game.state = 8;
		Phone.frames(3);
		int glyphs = 0;
		for (int y = 212; y < 240; y++)
		{
			for (int x = 0; x < Game.screenWidth; x++)
			{
				glyphs += Phone.pixel(x, y) == 0xE7D384 ? 1 : 0;
			}
		}
		assertTrue(glyphs > 0);   // messages[4], in the text colour
		Phone.press(Phone.NINE);
		Phone.expectForm(EA_MoHA_MIDlet.messages[2]);
		assertEquals(1, Game.state);
		int sent = SmsNetwork.sent.size();
		Phone.answer(true);
		Phone.expectForm(Phone.SEND_FAILED);
		assertEquals(sent + 1, SmsNetwork.sent.size());
		Phone.answer(false);
		Phone.expectForm(Phone.RETRY);
		Phone.answer(false);
		assertEquals(13, Game.state);
	}
}
