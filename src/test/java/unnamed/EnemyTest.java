/*
 * Checks guards on levels 4, 3 and 1: patrols, spotting and alerting, stunning by a falling box,
 * shooting and grabbing. Guards are read from layer 1, and alerts are counted from the timed
 * actions.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest
{
	/**
	 * Casts the layer 1 entry at index; anything other than an EnemyActor there throws
	 * ClassCastException.
	 */
	private static EnemyActor guard(int index)
	{
		return (EnemyActor)Game.tileMap.layers[1][index];
	}

	private static int alerts()
	{
		int count = 0;
		for (TimedAction action : Game.tileMap.timedActions)
		{
			// Counts one alert for each active timed action in mode 2 with value 124.
			count += action.active && action.mode == 2 && action.value == 124 ? 1 : 0;
		}
		return count;
	}

	/** Level 4's pair of guards on the bridge: they patrol and turn on their timers; the first to see the hero shows "!" and alerts his mate 40 px behind; the hero is shot and the mission fails. */
	@Test
	public void guardsPatrolNoticeAlertAndShoot()
	{
		Player2 hero = Phone.level(4);
		Phone.waitFor(() -> !Game.scriptRunner.isActive(), 10000);
		EnemyActor first = guard(1), mate = guard(2);
		// Waiting for a turn to facing 0 and then to facing 1 proves that he walked between the
		// two turns.
		Phone.waitFor(() -> first.facing == 0, 4000);
		int x = first.posX;
		Phone.waitFor(() -> first.facing == 1 && first.state == 0, 4000);
		assertNotEquals(x, first.posX);
		assertEquals(first.posX + 40, mate.posX);
		// 170 px in front of him he sees the hero; at 210 px his mate does not.
		hero.posX = first.posX - 170;
		// Two alerts: the first guard's own, and the one he passes to his mate.
		Phone.waitFor(() -> alerts() == 2, 1000);
		Phone.waitFor(() -> hero.state == 13, 5000);
		Phone.waitFor(() -> Game.state == 8, 5000);
	}

	/** A box dropped on a guard stuns him; a pistol shot kills one; one grabbed from behind dies in the hero's hands and counts a kill. */
	@Test
	public void guardsAreStunnedShotOrGrabbed()
	{
		Player2 pusher = Phone.level(3);
		EnemyActor guard = guard(2);
		Entity box = Game.tileMap.layers[9][0];
		pusher.posX = box.posX - 30;
		pusher.posY = box.posY;
		// Holding right pushes the box off the step; state 7 is where the guard ends up once it
		// lands on him.
		Phone.holdUntil(Phone.RIGHT, () -> guard.state == 7, 6000);
		assertTrue(guard.stunned);
		assertEquals(0, guard.health);

		Player2 hero = Phone.level(1);
		// Guards only move on level 1 once the opening script has ended.
		Phone.waitFor(() -> !Game.scriptRunner.isActive(), 10000);
		EnemyActor shot = guard(0), grabbed = guard(1);
		hero.posX = shot.posX - 100;
		hero.facing = 0;
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> shot.health == 0 && hero.ammo[0] == 1, 2000);
		Phone.waitFor(() -> shot.state == 7, 3000);

		hero.posX = grabbed.posX - 20;
		// Holding fire 20 px behind the guard starts the grab, state 14, which puts him in state
		// 8.
		Phone.holdUntil(Phone.FIRE, () -> hero.state == 14, 2000);
		assertEquals(8, grabbed.state);
		assertEquals(1, Game.tileMap.kills);
		Phone.waitFor(() -> hero.state == 0 && grabbed.state == 7, 3000);
	}
}
