/*
 * Holds the animation ids, turn delay and kind of one enemy type. Game.load calls load three times
 * while anim.dat is open, once each for actionSetA, actionSetB and actionSetC, straight after the
 * four Section tables.
 */
package unnamed;

/** The animations and timing of one kind of enemy, read by Game from the animation resource. */
public final class ActionSet
{
	public int walkAnim;
	public int waitAnim;
	public int turnAnim;
	public int runAnim;
	public int retreatAnim;
	public int guardAnim;
	public int recoverAnim;
	public int hitAnim;
	public int stunAnim;
	public int deathAnim;
	public int fadeAnim;
	public int turnDelay;
	public int kind;

	/** Eleven animation bytes in field order, then turnDelay as a short and kind as a byte. */
	public final void load()
	{
		walkAnim = Game.readByte();
		waitAnim = Game.readByte();
		turnAnim = Game.readByte();
		runAnim = Game.readByte();
		retreatAnim = Game.readByte();
		guardAnim = Game.readByte();
		recoverAnim = Game.readByte();
		hitAnim = Game.readByte();
		stunAnim = Game.readByte();
		deathAnim = Game.readByte();
		fadeAnim = Game.readByte();
		// The stream is read in fixed order with no tags, so adding or moving a field shifts every
		// later value.
		turnDelay = Game.readShort();
		kind = Game.readByte();
	}
}
