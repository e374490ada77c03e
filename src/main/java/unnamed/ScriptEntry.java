/*
 * Data only: four shorts with no behaviour, which the code that reads them interprets.
 */
package unnamed;

/** One script line: a command id and up to three arguments. */
public final class ScriptEntry
{
	public short opcode;
	public short arg1;
	public short arg2;
	public short arg3;
}
