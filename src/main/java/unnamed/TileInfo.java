/*
 * Data only: four packed shorts in paint order, with no methods of their own.
 */
package unnamed;

/**
 * A composite cell: up to four tile frames painted in order. Each value holds the frame in bits 0
 * to 11 (4095 is empty), the foreground flag in bit 13 and the flip in bits 14 and 15.
 */
public final class TileInfo
{
	public short first;
	public short second;
	public short third;
	public short fourth;
}
