/*
 * Walks the hero through every level in turn. It puts him on each type-6 trigger in the order of
 * layer 7 and waits out the label that the trigger starts. It collects the labels started, and
 * after the last level it checks which runner commands the entries use and which flags setvar left
 * set. The runner is the one ScriptRunner kept in Game, so its flags and entries carry across the
 * levels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptTest
{
	/**
	 * Every script trigger (type 6) of every level, met in turn as the hero comes in from the left,
	 * runs its label to the end: the runner is idle again, or the level ends (label 12 ends level 4
	 * and suspends, label 6 ends the game and restarts). While one runs the hero takes no keys. The
	 * triggers start all 15 labels, the labels use every command the runner knows, and setvar sets
	 * the flags the game reads.
	 */
	@Test
	public void everyScriptTriggerRunsItsLabelToTheEnd()
	{
		Phone.boot();
		ScriptRunner runner = Game.scriptRunner;
		// Indexed by trigger.tileX, which is the label index the runner starts, as checked below.
		boolean[] started = new boolean[15];
		for (int n = 0; n < 6; n++)
		{
			Player2 hero = Phone.level(n);
			if (n == 0)
			{
				Phone.press(Phone.RIGHT);   // closes the walking hint
			}
			if (n < 4)
			{
				Game.tileMap.layerSizes[1] = 0;   // no label of levels 0 to 3 needs a guard, and one could shoot the hero put past him
			}
			if (n == 4)
			{
				// The machine gun of level 3's briefing (HASMACHINEGUN) comes with the hero; the landing runs in GODMODE.
				assertTrue(hero.hasItem && hero.ammo[1] == 15);
				assertTrue(runner.isActive() && Game.isCheatOn(4));
			}
			for (int i = 0; i < Game.tileMap.layerSizes[7]; i++)
			{
				Trigger trigger = (Trigger)Game.tileMap.layers[7][i];
				if (trigger.type != 6)
				{
					continue;
				}
				// A trigger still in state 0 has not fired, so the hero is put at its left-bottom
				// corner. One that fired already on the way is only waited on.
				if (trigger.state == 0)
				{
					hero.posX = trigger.left;
					hero.posY = trigger.bottom;
				}
				Phone.waitFor(() -> trigger.state != 0, 2000);
				assertEquals(trigger.tileX, runner.labelIndex);
				started[trigger.tileX] = true;
				// Label 13 raises the scope (hero state 19). A press of 0, which would put the
				// scope down in play, changes nothing while the runner is active.
				if (trigger.tileX == 13)
				{
					Phone.waitFor(() -> hero.state == 19, 2000);
					Phone.press(Phone.ZERO);
					assertTrue(runner.isActive());
					assertEquals(19, hero.state);
				}
				// The wait also ends on a state change, because labels that end a level leave the
				// runner active.
				Phone.waitFor(() -> !runner.isActive() || Game.state != 1, 15000);
			}
			// Label 12 ends level 4 and suspends; label 6 ends the game and restarts: both keep the runner.
			assertEquals(n == 4 ? 6 : n == 5 ? 12 : 1, Game.state);
			assertEquals(n >= 4, runner.isActive());
		}
		for (int label = 0; label < 15; label++)
		{
			assertTrue("label " + label, started[label]);
		}
		// Each entry's opcode indexes this table. The check below starts at id 1, so opcode 0 need
		// not appear.
		boolean[] used = new boolean[runner.commandCount];
		for (int i = 0; i < runner.entryCount; i++)
		{
			used[runner.entries[i].opcode] = true;
		}
		for (int id = 1; id < runner.commandCount; id++)
		{
			assertTrue("command " + runner.commandOpcodes[id], used[id]);
		}
		// Flag 7 (HASMACHINEGUN in WeaponTest) and flag 8 end set, and flag 4, which the landing
		// ran under, is clear again.
		assertTrue(Game.isCheatOn(7));
		assertTrue(Game.isCheatOn(8));
		assertFalse(Game.isCheatOn(4));
	}
}
