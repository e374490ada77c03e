/*
 * Checks the hero's movement on levels 0 to 4: walking, jumping, falling, climbing, crouching,
 * ladders, lifts, doors, hiding, pushing, the barrier and the gun post. Each test calls calm and
 * then places the hero, so scripts, hints, triggers and guards stay out of the way; y 255 is the
 * floor on levels 0, 1 and 3, and y 319 is the floor on level 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveTest
{
	/** Level 0: walk, turn, jump and land; off the low wall the hero falls and lands on his feet. */
	@Test
	public void walksTurnsJumpsAndFallsOffAWall()
	{
		Phone.level(0);
		Phone.calm();
		Player2 hero = Phone.place(100, 255, 0);
		// Holding right until x 130 shows that walking moves him.
		Phone.holdUntil(Phone.RIGHT, () -> hero.posX >= 130, 2000);
		Phone.press(Phone.LEFT);
		// A tap left turns him to facing 1 and leaves him standing.
		Phone.waitFor(() -> hero.facing == 1 && hero.state == 0, 1000);
		int x = hero.posX;
		Phone.press(Phone.UP);
		// Up on open floor starts a jump, state 3, and lifts him at once.
		assertEquals(3, hero.state);
		assertTrue(hero.posY < 255);
		Phone.waitFor(() -> hero.state == 0 && hero.posY == 255, 2000);
		// Facing left, the jump carries him back past x.
		assertTrue(hero.posX < x);
		Phone.place(240, 223, 0);   // on the low wall
		// Walking off the edge enters state 11, the fall.
		Phone.holdUntil(Phone.RIGHT, () -> hero.state == 11, 2000);
		Phone.waitFor(() -> hero.state == 0 && hero.posY == 255, 2000);
		// Landing beyond x 256 puts him past the wall, back on the floor.
		assertTrue(hero.posX > 256);
	}

	/** Level 0: up before the low wall (31 px) climbs it at once, before the high one (63 px) by the long climb. */
	@Test
	public void climbsALowAndAHighLedge()
	{
		Phone.level(0);
		Phone.calm();
		Player2 hero = Phone.place(200, 255, 0);
		Phone.press(Phone.UP);
		// Feet at 223 mean he stands on the low wall, past x 224.
		Phone.waitFor(() -> hero.state == 0 && hero.posY == 223, 2000);
		assertTrue(hero.posX > 224);
		Phone.place(395, 255, 0);
		Phone.press(Phone.UP);
		// Feet at 191 mean he stands on the high wall, past x 416.
		Phone.waitFor(() -> hero.state == 0 && hero.posY == 191, 2000);
		assertTrue(hero.posX > 416);
	}

	/** Level 0: standing, the low ceiling stops the hero; crouched he sneaks under it, where he cannot stand up; just past it he stands in the first clear spot. */
	@Test
	public void crouchesAndSneaksUnderTheLowCeiling()
	{
		Phone.level(0);
		Phone.calm();
		Player2 hero = Phone.place(860, 255, 0);
		// Held right for 600 ms, he is stopped short of 888 by the ceiling.
		Phone.hold(Phone.RIGHT, 600);
		assertTrue(hero.posX < 888);
		Phone.press(Phone.DOWN);
		// Down crouches, state 4.
		Phone.waitFor(() -> hero.state == 4, 1000);
		Phone.holdUntil(Phone.RIGHT, () -> hero.posX >= 930, 3000);
		// Up under the ceiling leaves him crouched.
		Phone.press(Phone.UP);
		Phone.frames(5);
		assertEquals(4, hero.state);
		Phone.holdUntil(Phone.RIGHT, () -> hero.posX >= 1005, 3000);
		Phone.press(Phone.UP);
		Phone.waitFor(() -> hero.state == 0, 1000);
		assertEquals(1000, hero.posX);   // the ceiling ends at x 991: the first spot clear 8 px each side
	}

	/** Level 0: the ladder (zone group 0) takes the hero up to the ledge and down again. */
	@Test
	public void climbsTheLadderUpAndDown()
	{
		Phone.level(0);
		Phone.calm();
		Player2 hero = Phone.place(556, 255, 0);
		// Holding up climbs to the ledge at y 127; he ends at x 559, not the 556 he was placed at.
		Phone.holdUntil(Phone.UP, () -> hero.state == 0 && hero.posY == 127, 5000);
		assertEquals(559, hero.posX);
		Phone.holdUntil(Phone.DOWN, () -> hero.state == 0 && hero.posY == 255, 5000);
	}

	/** Level 2: the lift shows its locked message until the switch frees it; then it carries the hero up and down. */
	@Test
	public void ridesTheLiftOnceTheSwitchFreesIt()
	{
		Phone.level(2);
		Phone.calm();
		// Layer 13 holds the lift.
		Lift lift = (Lift)Game.tileMap.layers[13][0];
		Player2 hero = Phone.place(976, 319, 0);
		Phone.press(Phone.UP);
		boolean message = false;
		// The lift's locked message is found by scanning every timed action for an active one
		// whose value is lockedMessage.
		for (TimedAction action : Game.tileMap.timedActions)
		{
			message |= action.active && action.value == lift.lockedMessage;
		}
		assertTrue(message);
		// He stays in state 0, since the locked lift does not carry him.
		assertEquals(0, hero.state);
		Phone.place(870, 319, 0);
		// Fire at x 870 works the switch that frees the lift.
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> !lift.isLocked() && hero.state == 0, 5000);
		Phone.place(976, 319, 0);
		Phone.press(Phone.UP);
		Phone.waitFor(() -> hero.state == 0 && hero.posY == 127, 6000);
		// The lift and the hero arrive at y 127 together.
		assertEquals(127, lift.posY);
		Phone.press(Phone.DOWN);
		Phone.waitFor(() -> hero.state == 0 && hero.posY == 319 && lift.posY == 319, 6000);
	}

	/** Level 2: up at a door comes out of the door it leads to, on the street and from the upper floor; a door that leads nowhere says so; one is locked while its guard gives chase. */
	@Test
	public void goesThroughDoors()
	{
		Phone.level(2);
		Phone.calm();
		Player2 hero = Phone.place(250, 319, 0);
		Phone.press(Phone.UP);
		// The door at 250 leads out at 360 on the street.
		Phone.waitFor(() -> hero.state == 0 && hero.posX == 360 && hero.posY == 319, 3000);
		Phone.place(560, 191, 0);
		Phone.press(Phone.UP);
		// From the upper floor at y 191, this door leads out at 680 below.
		Phone.waitFor(() -> hero.state == 0 && hero.posX == 680 && hero.posY == 319, 3000);
		Phone.place(1120, 319, 0);
		Phone.press(Phone.UP);
		Phone.waitFor(() -> WeaponTest.message(117) && hero.state == 0, 3000);   // "Nobody is in there."
		// He stays where he was.
		assertEquals(1120, hero.posX);

		// Reloaded without calm, so the guard stays in the level.
		Player2 chased = Phone.level(2);
		Phone.waitFor(() -> !Game.scriptRunner.isActive(), 10000);
		EnemyActor guard = (EnemyActor)Game.tileMap.layers[1][0];
		Phone.place(1400, 319, 0);
		// The test takes guard state 3 as the chase.
		Phone.waitFor(() -> guard.state == 3, 6000);
		Phone.press(Phone.UP);
		assertTrue(WeaponTest.message(24));   // the door is locked while its guard gives chase
		assertEquals(1400, chased.posX);
	}

	/** Level 1: down over the pipe hides the hero in it, up brings him out; walking into the box pushes it to the wall. */
	@Test
	public void hidesInThePipeAndPushesTheBox()
	{
		Phone.level(1);
		Phone.calm();
		Player2 hero = Phone.place(590, 255, 0);
		Phone.press(Phone.DOWN);
		// Hiding moves him to x 600, in state 16.
		Phone.waitFor(() -> hero.state == 16 && hero.posX == 600, 1000);
		Phone.press(Phone.UP);
		Phone.waitFor(() -> hero.state == 0, 1000);
		Entity box = Game.tileMap.layers[9][0];
		Phone.place(1200, 255, 0);
		// Walking into the box enters state 17; right is then held until the box reaches 1260.
		Phone.holdUntil(Phone.RIGHT, () -> hero.state == 17, 2000);
		Phone.holdUntil(Phone.RIGHT, () -> box.posX == 1260, 3000);
		assertTrue(hero.posX > 1220);
	}

	/** Level 3: the barrier's wall stops the hero and cannot be climbed; the switch shows it opening, the view comes back and he walks on. */
	@Test
	public void theSwitchOpensTheBarrier()
	{
		Phone.level(3);
		Phone.calm();
		Lever barrier = (Lever)Game.tileMap.layers[5][0];
		Player2 hero = Phone.place(380, 255, 0);
		// Walking and then climbing both fail: he stays short of 420, on the floor.
		Phone.hold(Phone.RIGHT, 600);
		Phone.press(Phone.UP);
		Phone.frames(5);
		assertTrue(hero.posX < 420 && hero.posY == 255);
		Phone.place(350, 255, 0);
		Phone.press(Phone.FIRE);
		// The view first swings to 40 px left of the barrier to show it opening.
		Phone.waitFor(() -> Game.camera.x == barrier.posX - 40, 2000);
		Phone.waitFor(() -> hero.state == 0 && barrier.state == 3, 3000);
		// Then it comes back to the hero, with the same 40 px offset.
		assertEquals(hero.posX - 40, Game.camera.x);
		Phone.holdUntil(Phone.RIGHT, () -> hero.posX > 440, 2000);
	}

	/** Level 4: fire by the gun post mounts it, sets off the ambush and steps back to wait. */
	@Test
	public void mountsTheGunPost()
	{
		Phone.level(4);
		Phone.calm();
		// Layer 17 holds the post.
		Ambush post = (Ambush)Game.tileMap.layers[17][0];
		Player2 hero = Phone.place(680, 223, 0);
		Phone.press(Phone.FIRE);
		// Either 32 or 33 shows that the mount began.
		Phone.waitFor(() -> hero.state == 32 || hero.state == 33, 1000);
		Phone.waitFor(() -> post.state == 4 && hero.state == 0, 8000);
		// He ends 85 px left of the post.
		assertEquals(post.posX - 85, hero.posX);
	}
}
