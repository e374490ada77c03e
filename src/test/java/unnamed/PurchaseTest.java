/*
 * Drives the heavy-weapon purchase through the Phone harness and checks both answers of the SMS
 * network. The first test offers the weapon from the soft key and from a tap on the ticker. It
 * turns SmsNetwork's acceptance on only around the paid answer, then off again, because that flag
 * is static and outlives the test. The second test toggles EA_MoHA_MIDlet's retryEnabled to show
 * that retry() returns to the game only while the flag is set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import sms.SmsNetwork;

public class PurchaseTest
{
	/** Full version: the ticker runs; the left soft key or a tap on the ticker offers the heavy weapon; unpaid it fails, paid it gives 15 rounds. */
	@Test
	public void heavyWeaponFromTheSoftKeyOrTheTicker()
	{
		Phone.buyFullVersion();
		Player2 hero = Phone.level(0);
		int scrollX = EA_MoHA_MIDlet.scrollX;
		Phone.frames(3);
		// The ticker scrolls: its position changes within three frames.
		assertNotEquals(scrollX, EA_MoHA_MIDlet.scrollX);
		int sent = SmsNetwork.sent.size();
		Phone.press(Phone.LEFT_SOFT);
		Phone.expectForm(EA_MoHA_MIDlet.messages[1]);
		Phone.answer(true);
		Phone.expectForm(Phone.SEND_FAILED);
		Phone.answer(false);
		Phone.expectForm(Phone.RETRY);
		Phone.answer(false);
		// After Cancel on the failure form and again on the retry prompt, no form is left and the
		// unpaid attempt gave no rounds.
		Phone.expectForm(null);
		assertEquals(0, hero.ammo[1]);
		// The tap lands at x 120, 33 px above the screen's bottom edge, which is where the ticker
		// is hit.
		EA_MoHA_MIDlet.game.pointerPressed(120, Game.screenHeight - 28 - 5);
		Phone.expectForm(EA_MoHA_MIDlet.messages[1]);
		SmsNetwork.accept(true);
		Phone.answer(true);
		Phone.waitFor(() -> hero.ammo[1] == 15 && Phone.form() == null, 3000);
		SmsNetwork.accept(false);
		assertTrue(hero.hasItem);
		assertEquals(1, hero.selectedItem);
		// The sublist starts at the count taken before the soft key, so it holds every logged
		// send, the failed attempt included.
		String sms = "sms://10000000|" + EA_MoHA_MIDlet.priceCodes[0] + EA_MoHA_MIDlet.smsPayload;
		assertEquals(Arrays.asList(sms, sms, sms), SmsNetwork.sent.subList(sent, SmsNetwork.sent.size()));
	}

	/**
	 * The library: with retryEnabled a paid SMS is confirmed by the network's reply to the listening
	 * connection; retry returns to the game only while enabled; a receive error goes
	 * through the retry prompt back to the game.
	 */
	@Test
	public void libraryConfirmsByReplyAndReturnsToTheGame()
	{
		Phone.buyFullVersion();
		Player2 hero = Phone.level(0);
		EA_MoHA_MIDlet midlet = EA_MoHA_MIDlet.instance;
		midlet.retryEnabled = true;
		Phone.buyHeavyWeapon(hero);
		midlet.showError(3);
		Phone.expectForm("\u63a5\u6536\u5931\u8d25");
		midlet.retry();
		Phone.expectForm(null);
		midlet.retryEnabled = false;
		midlet.showError(3);
		Phone.expectForm("\u63a5\u6536\u5931\u8d25");
		midlet.retry();
		// With retryEnabled off, retry() leaves the form up, and it is still showing two frames
		// later.
		Phone.frames(2);
		assertEquals("\u63a5\u6536\u5931\u8d25", Phone.form());
		Phone.answer(false);
		Phone.expectForm(Phone.RETRY);
		Phone.answer(false);
		Phone.expectForm(null);
		// State 1 is the playing state that StartTest's key press also waits for.
		assertEquals(1, Game.state);
	}
}
