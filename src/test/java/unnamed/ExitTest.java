/*
 * Runs the one menu path that ends the MIDlet. No later test can use the game after it, which is
 * why it stands in its own class.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
	/** Exit in the menu, then yes on its confirm: the MIDlet quits (state 13, and destroyApp ends its MIDlet context). */
	@Test
	public void exitThenYesQuits()
	{
		Phone.level(0);
		Phone.waitFor(() -> Game.tileMap.timedActions[0].active, 3000);   // the first hint, put away with 6
		Phone.holdUntil(Phone.RIGHT, () -> !Game.tileMap.timedActions[0].active, 3000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.UP);   // round to the last item
		// Item 54 is the exit entry in the main list, row 0.
		assertEquals(54, Game.menu.menuItems[0][Game.menu.cursor]);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.UP);
		// Up from the confirm's first row lands on 74, yes; MenuTest finds 75, no, as the row the
		// confirm opens on.
		assertEquals(74, Game.menu.menuItems[3][Game.menu.cursor]);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Game.state == 13 && MIDletBridge.getMIDletContext(EA_MoHA_MIDlet.instance) == null, 3000);
	}
}
