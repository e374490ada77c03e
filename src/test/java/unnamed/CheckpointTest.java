/*
 * Checks what survives a death and retry, when the exit ends a level, and what the tripwire
 * resets. Each test moves the hero by placing him directly, then polls game fields with timeouts
 * through Phone, so a slow emulator shows up as a timeout rather than as a wrong value.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheckpointTest
{
	/** Level 3: the checkpoint saves; fire on the death screen retries from it, with the barrier still open. */
	@Test
	public void retryAfterDeathGoesBackToTheCheckpoint()
	{
		// The trial cannot get past the first checkpoint, so the full version is bought first.
		Phone.buyFullVersion();
		Phone.level(3);
		Phone.calm();
		Lever barrier = (Lever)Game.tileMap.layers[5][0];
		Player2 hero = Phone.place(350, 255, 0);
		Phone.press(Phone.FIRE);
		// Both conditions must hold before he moves on, so the checkpoint saves a barrier that is
		// already open.
		Phone.waitFor(() -> barrier.state == 3 && hero.state == 0, 3000);
		Phone.place(1415, 255, 0);
		// Standing at x 1415 reaches the checkpoint.
		Phone.waitFor(() -> Game.checkpoint.saved, 1000);
		// Moving him away before the death screen is forced (state 8) shows that the retry puts
		// him back at 1415, not where he died.
		Phone.place(600, 255, 0);
		Game.state = 8;
		// Gives the death screen time to draw before the key is pressed.
		Phone.frames(3);
		Phone.press(Phone.FIRE);
		// A new hero object shows that the level was rebuilt, rather than the old hero being
		// moved.
		Phone.waitFor(() -> Game.state == 1 && Game.tileMap.hero != hero, 3000);
		Player2 again = Game.tileMap.hero;
		assertEquals(1415, again.posX);
		assertEquals(255, again.posY);
		Lever reloaded = (Lever)Game.tileMap.layers[5][0];
		assertEquals(3, reloaded.state);
		// The test takes a negative top on the barrier's hit box to mean it stays open.
		assertTrue(reloaded.hit.top < 0);
	}

	/** Level 0: the exit trigger ends the level (state 6) and unlocks level 1. Level 3's exit stays shut, with its message, until its own switch is worked, and opens on the next visit once it is. */
	@Test
	public void theExitEndsTheLevel()
	{
		Phone.level(0);
		Phone.calm();
		Phone.place(1470, 255, 0);
		Phone.waitFor(() -> Game.state == 6, 2000);
		// Game.level has already advanced to the next level.
		assertEquals(1, Game.level);
		assertEquals(2, Game.unlockedLevels);

		Phone.level(3);
		Phone.calm();
		Phone.place(350, 255, 0);
		Phone.press(Phone.FIRE);   // the barrier's switch
		Phone.waitFor(() -> Game.tileMap.layers[10][0].state == 4, 3000);
		Phone.place(1530, 255, 0);
		// Message 22 in the first timed slot, with state still 1, shows the exit stayed shut.
		Phone.waitFor(() -> Game.tileMap.timedActions[0].active && Game.tileMap.timedActions[0].value == 22, 1000);
		assertEquals(1, Game.state);
		Phone.place(1460, 255, 0);   // out of the exit, to its own switch
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Game.tileMap.layers[10][1].state == 4, 3000);
		Phone.place(1530, 255, 0);   // and in again
		Phone.waitFor(() -> Game.state == 6, 2000);
	}

	/** Level 3: the box pushed off the step stuns the sentry below; the tripwire starts the raid over, the sentry standing below the step again for the box to fall on. */
	@Test
	public void theTripwireStartsTheLevelOver()
	{
		Player2 hero = Phone.level(3);
		EnemyActor sentry = (EnemyActor)Game.tileMap.layers[1][2];
		Entity box = Game.tileMap.layers[9][0];
		int x = sentry.posX;
		// The second run proves the reset put the sentry back under the step, so the box stuns him
		// again.
		for (int run = 0; run < 2; run++)
		{
			Phone.place(box.posX - 30, box.posY, 0);
			Phone.holdUntil(Phone.RIGHT, () -> sentry.state == 7, 6000);
			if (run == 0)
			{
				Phone.place(1205, 255, 0);
				// Waits for the reset script to start and then to end, so positions are checked
				// only after it has run.
				Phone.waitFor(() -> Game.scriptRunner.isActive(), 2000);
				Phone.waitFor(() -> !Game.scriptRunner.isActive(), 5000);
				assertEquals(hero.startX, hero.posX);
				// Gives the sentry time to settle before his x is compared with where he started.
				Phone.sleep(1500);
				assertEquals(x, sentry.posX);
				assertEquals(2, sentry.state);
			}
		}
	}
}
