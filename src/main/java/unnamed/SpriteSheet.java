/*
 * Holds per-frame geometry and 8-bit palette-index pixel data read from Game's input stream, and
 * renders frames in three ways. The first blits regions of one sheet image; the second draws
 * per-frame RGB images built by decodeImages or decodeMissingImages; the third writes software
 * blits into the shared static pixelBuffer for a DrawRegion, which applyPalette then turns into
 * colours. load must come first to size every array and compute dataOffsets, and decodeImages must
 * follow it in the stream to read pixelData. pixelBuffer is allocated elsewhere and must hold the
 * largest frame or surface used.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    public int frameCount;
    public short[] widths;
    public short[] heights;
    /**
     * offsetX and offsetY mean two things: in drawTransformed they are the frame's source position
     * in sheetImage, while drawSprite and the blit methods use them as the frame's placement
     * inside a 32-pixel cell.
     */
    public short[] offsetX;
    public short[] offsetY;
    public boolean[] opaque;
    /**
     * Start of each frame in pixelData; frames are packed row by row, width times height bytes
     * each.
     */
    public int[] dataOffsets;
    public byte[] pixelData;
    public Image[] images;

    public Image sheetImage;

    private byte columns;
    private short rows;
    /**
     * Index in Game.palette where this sheet's colours begin, taken from Game.paletteStart when
     * load reads the palette.
     */
    private int paletteBase;
    public int dataLength = 0;

    public static int[] pixelBuffer;

    public final void drawFrame(int frame, int worldX, int worldY,
            int flipBits, Camera cam) {
        // World to screen: worldX minus cam.x plus cam.screenX; world 200 with cam.x 150 and
        // screenX 0 lands at 50.
        this.drawTransformed(frame, worldX - cam.x + cam.screenX,
                worldY - cam.y + cam.screenY, flipBits);
    }

    public final void drawFrameAt(int frame, int worldX, int worldY,
            int flipBits, Camera cam, boolean ignoreOffset) {
        if (ignoreOffset) {
            // With ignoreOffset the coordinates are used as screen coordinates unchanged.
            this.drawTransformed(frame, worldX, worldY, flipBits);
        } else {
            this.drawTransformed(frame, worldX - cam.x + cam.screenX,
                    worldY - cam.y + cam.screenY, flipBits);
        }
    }

    public final void drawFullImage(int x, int y) {
        if (this.sheetImage != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            Game.graphics.drawImage(this.sheetImage, x, y, 20);
        }
    }

    private void drawTransformed(int frame, int x, int y, int transform) {
        if (this.sheetImage == null) {
            return;
        }
        // Transform values other than 0 to 3 draw nothing.
        switch (transform) {
            case 0: {
                // The current clip is saved, narrowed to the frame's rectangle at x, y, and
                // restored after the draw, so the other frames of the shifted sheet stay hidden.
                int clipX = Game.graphics.getClipX();
                int clipY = Game.graphics.getClipY();
                int clipW = Game.graphics.getClipWidth();
                int clipH = Game.graphics.getClipHeight();
                Game.graphics.clipRect(x, y, this.widths[frame],
                        this.heights[frame]);
                Game.graphics.drawImage(this.sheetImage,
                        x - this.offsetX[frame],
                        y - this.offsetY[frame], 20);
                Game.graphics.setClip(clipX, clipY, clipW, clipH);
                break;
            }
            case 1:
                // Sprite transform 2 mirrors horizontally, 1 (mirror plus 180-degree rotation)
                // flips vertically, and 3 rotates 180 degrees, flipping both ways.
                Game.graphics.drawRegion(this.sheetImage, this.offsetX[frame],
                        this.offsetY[frame], this.widths[frame],
                        this.heights[frame], 2, x, y, 20);
                break;
            case 2:
                Game.graphics.drawRegion(this.sheetImage, this.offsetX[frame],
                        this.offsetY[frame], this.widths[frame],
                        this.heights[frame], 1, x, y, 20);
                break;
            case 3:
                Game.graphics.drawRegion(this.sheetImage, this.offsetX[frame],
                        this.offsetY[frame], this.widths[frame],
                        this.heights[frame], 3, x, y, 20);
                break;
        }
    }

    public final void drawSprite(int frame, int x, int y, int mirror, Graphics g) {
        if (this.images == null || this.images[frame] == null) {
            return;
        }
        if (mirror == 0) {
            g.drawImage(this.images[frame], this.offsetX[frame] + x,
                    this.offsetY[frame] + y, 20);
        } else if ((mirror & 1) != 0 && (mirror & 2) != 0) {
            // Flipping inside a 32-pixel cell moves the near edge to 32 minus (offset plus size);
            // offsetX 4 with width 10 becomes 18.
            g.drawRegion(this.images[frame], 0, 0, this.widths[frame],
                    this.heights[frame], 3,
                    32 - (this.offsetX[frame] + this.widths[frame]) + x,
                    32 - (this.offsetY[frame] + this.heights[frame]) + y, 20);
        } else if ((mirror & 1) != 0) {
            int mirroredX = 32 - (this.offsetX[frame] + this.widths[frame]);
            g.drawRegion(this.images[frame], 0, 0, this.widths[frame],
                    this.heights[frame], 2,
                    mirroredX + x, this.offsetY[frame] + y, 20);
        } else if ((mirror & 2) != 0) {
            g.drawRegion(this.images[frame], 0, 0, this.widths[frame],
                    this.heights[frame], 1,
                    this.offsetX[frame] + x,
                    32 - (this.offsetY[frame] + this.heights[frame]) + y, 20);
        }
    }

    public final void load() {
        this.columns = Game.readByte();
        // A nonzero row count means a palette of columns times rows entries follows; sheet 0
        // passes true to readPalette.
        this.rows = Game.readShort();

        if (this.rows != 0) {
            this.paletteBase = Game.paletteStart;
            Game.readPalette(this == Game.sheets[0], this.columns * this.rows);
        }

        // Read and discarded so the frame records that follow stay aligned in the stream.
        Game.readBoolean();

        this.frameCount = Game.readShort();
        this.widths = new short[this.frameCount];
        this.heights = new short[this.frameCount];
        this.offsetX = new short[this.frameCount];
        this.offsetY = new short[this.frameCount];
        this.opaque = new boolean[this.frameCount];
        this.images = new Image[this.frameCount];
        this.dataOffsets = new int[this.frameCount];
        this.dataLength = 0;

        for (int i = 0; i < this.frameCount; i++) {
            // Width and height are unsigned bytes, so each is 0 to 255.
            this.widths[i] = (short) (Game.readByte() & 0xFF);
            this.heights[i] = (short) (Game.readByte() & 0xFF);
            this.opaque[i] = Game.readBoolean();
            this.offsetX[i] = Game.readShort();
            this.offsetY[i] = Game.readShort();

            // Running total of frame sizes; a 10-by-4 frame then a 6-by-6 frame gives offsets 0
            // and 40 and a dataLength of 76.
            this.dataOffsets[i] = this.dataLength;
            this.dataLength += this.widths[i] * this.heights[i];
        }

        if (this == Game.sheets[2]) {
            // Sheet 2 needs at least 109 frames, since frames 100 to 108 have their offsetY
            // reduced by 217.
            for (int i = 108; i >= 100; i--) {
                this.offsetY[i] -= 217;
            }
        }
    }

    public final int decodeImages() {
        this.pixelData = new byte[this.dataLength];
        // The pixel bytes are read for every sheet, but only sheet 0 builds images here.
        Game.readBytes(this.pixelData, 0, this.dataLength);

        if (this == Game.sheets[0]) {
            for (int i = 0; i < this.frameCount; i++) {
                // Game.sheetTypes is indexed by frame number; types above 1 are built now, and the
                // rest are set to null so that decodeMissingImages can fill in type 1 later.
                if (Game.sheetTypes[i] > 1) {
                    int w = this.widths[i];
                    int h = this.heights[i];
                    int dataPtr = this.dataOffsets[i];
                    int sw = this.widths[i];
                    int pixelIdx = 0;

                    // With opaque set, index 0 becomes a fully transparent pixel; otherwise every
                    // byte, including 0, goes through the palette.
                    if (this.opaque[i]) {
                        int ry = h;
                        while (ry-- > 0) {
                            int rx = w;
                            int pp = dataPtr;
                            while (rx-- > 0) {
                                byte idx = this.pixelData[pp];
                                if (idx != 0) {
                                    int rgb = Game.palette[this.paletteBase
                                            + (idx & 0xFF)];
                                    // Expands a 15-bit colour of three 5-bit channels to 8 bits
                                    // per channel with full alpha; 0x7FFF becomes 0xFFF8F8F8.
                                    pixelBuffer[pixelIdx] = 255 << 24
                                            | ((rgb >> 10) & 31) << 19
                                            | ((rgb >> 5) & 31) << 11
                                            | (rgb & 31) << 3;
                                } else {
                                    pixelBuffer[pixelIdx] = 0;
                                }
                                pixelIdx++;
                                pp++;
                            }
                            // sw equals the frame width, so each source row follows the previous
                            // one directly.
                            dataPtr += sw;
                        }
                    } else {
                        int ry = h;
                        while (ry-- > 0) {
                            int rx = w;
                            int pp = dataPtr;
                            while (rx-- > 0) {
                                byte idx = this.pixelData[pp];
                                int rgb = Game.palette[this.paletteBase
                                        + (idx & 0xFF)];
                                pixelBuffer[pixelIdx] = 255 << 24
                                        | ((rgb >> 10) & 31) << 19
                                        | ((rgb >> 5) & 31) << 11
                                        | (rgb & 31) << 3;
                                pixelIdx++;
                                pp++;
                            }
                            dataPtr += sw;
                        }
                    }
                    this.images[i] = Image.createRGBImage(pixelBuffer,
                            this.widths[i], this.heights[i], true);
                } else {
                    this.images[i] = null;
                }
            }
        }

        return this.dataLength;
    }

    public final void decodeMissingImages() {
        for (int i = 0; i < this.frameCount; i++) {
            // Only type-1 frames still without an image are built; they take colours straight from
            // Game.tileColors, ignore paletteBase, and keep index 0 transparent.
            if (Game.sheetTypes[i] == 1 && this.images[i] == null) {
                int w = this.widths[i];
                int h = this.heights[i];
                int dataPtr = this.dataOffsets[i];
                int sw = this.widths[i];
                int pixelIdx = 0;

                while (h-- > 0) {
                    int rx = w;
                    int pp = dataPtr;
                    while (rx-- > 0) {
                        byte idx = this.pixelData[pp];
                        if (idx != 0) {
                            pixelBuffer[pixelIdx] = Game.tileColors[idx & 0xFF];
                        } else {
                            pixelBuffer[pixelIdx] = 0;
                        }
                        pixelIdx++;
                        pp++;
                    }
                    dataPtr += sw;
                }
                this.images[i] = Image.createRGBImage(pixelBuffer,
                        this.widths[i], this.heights[i], true);
            }
        }
    }

    public static void clearBuffer(DrawRegion surface) {
        // Zeroes only the first width times height entries, the part the blits and applyPalette
        // touch for this surface.
        int size = surface.width * surface.height;
        for (int i = 0; i < size; i++) {
            pixelBuffer[i] = 0;
        }
    }

    public final void loadImage(String path) {
        try {
            // A failed load is ignored and sheetImage stays as it was, so drawFullImage and
            // drawTransformed draw nothing while it is null.
            this.sheetImage = Image.createImage(path);
        } catch (Exception e) {
        }
    }

    public final void blitFrame(int frame, int x, int y, int mirror,
            DrawRegion surface) {
        int w = this.widths[frame];
        int h = this.heights[frame];
        int stripLeft = 0;
        int stripTop = 0;
        // Writes raw palette indices, not colours, into pixelBuffer at the frame's cell position
        // relative to the surface; flip bits 1 and 2 mirror the placement within the 32-pixel
        // cell.
        int sx = x - surface.x;
        int sy = y - surface.y;

        if ((mirror & 1) == 0) {
            sx += this.offsetX[frame];
        } else {
            sx += 32 - (this.offsetX[frame] + this.widths[frame]);
        }
        if ((mirror & 2) == 0) {
            sy += this.offsetY[frame];
        } else {
            sy += 32 - (this.offsetY[frame] + this.heights[frame]);
        }

        // Clipping on the left skips source columns; with sx at -3 and w at 10, stripLeft is 3, w
        // is 7 and sx is 0. A width of 0 passes the check and the loops then copy nothing.
        if (sx < 0) {
            stripLeft = -sx;
            w += sx;
            sx = 0;
        }
        if (sx + w > surface.width) {
            w = surface.width - sx;
        }
        if (w < 0) {
            return;
        }
        if (sy < 0) {
            stripTop = -sy;
            h += sy;
            sy = 0;
        }
        if (sy + h > surface.height) {
            h = surface.height - sy;
        }
        if (h < 0) {
            return;
        }

        int pixelIdx = sy * surface.width + sx;
        int dataPtr = this.dataOffsets[frame];
        int stride = 1;

        if ((mirror & 1) != 0) {
            // When mirrored, the source start is counted from the far edge and read backwards, one
            // byte at a time across and one row at a time up.
            stripLeft = this.widths[frame] - 1 - stripLeft;
            stride = -1;
        }
        int srcPitch = this.widths[frame];
        if ((mirror & 2) != 0) {
            stripTop = this.heights[frame] - 1 - stripTop;
            srcPitch = -this.widths[frame];
        }

        dataPtr += stripTop * this.widths[frame] + stripLeft;

        if (this.opaque[frame]) {
            // For frames marked opaque, index 0 leaves the existing pixel in place; other frames
            // copy every byte.
            while (h-- != 0) {
                int rx = w;
                int pp = dataPtr;
                while (rx-- != 0) {
                    byte idx = this.pixelData[pp];
                    if (idx != 0) {
                        pixelBuffer[pixelIdx] = idx & 0xFF;
                    }
                    pp += stride;
                    pixelIdx++;
                }
                dataPtr += srcPitch;
                // Skips the rest of the surface row so pixelIdx starts the next row at the same
                // column.
                pixelIdx += surface.width - w;
            }
        } else {
            int h2 = h;
            while (h2-- != 0) {
                int rx = w;
                int pp = dataPtr;
                while (rx-- != 0) {
                    byte idx = this.pixelData[pp];
                    pixelBuffer[pixelIdx] = idx & 0xFF;
                    pp += stride;
                    pixelIdx++;
                }
                dataPtr += srcPitch;
                pixelIdx += surface.width - w;
            }
        }
    }

    /**
     * Every entry is used as an index into Game.tileColors, so it must lie within that table.
     */
    public static void applyPalette(DrawRegion surface) {
        int[] tileColors = Game.tileColors;
        int size = surface.width * surface.height;
        for (int i = 0; i < size; i++) {
            pixelBuffer[i] = tileColors[pixelBuffer[i]];
        }
    }

    public final void blendFrame(int frame, int colorSlot, int colorIdx,
            int x, int y, int mirror, DrawRegion surface) {
        int w = this.widths[frame];
        int h = this.heights[frame];
        int stripLeft = 0;
        int stripTop = 0;
        // Unlike blitFrame, x and y are used directly, without the frame offsets or cell
        // mirroring; flip bits only reverse the reading direction.
        int sx = x - surface.x;
        int sy = y - surface.y;

        if (sx < 0) {
            stripLeft = -sx;
            w += sx;
            sx = 0;
        }
        if (sx + w > surface.width) {
            w = surface.width - sx;
        }
        if (w < 0) {
            return;
        }
        if (sy < 0) {
            stripTop = -sy;
            h += sy;
            sy = 0;
        }
        if (sy + h > surface.height) {
            h = surface.height - sy;
        }
        if (h < 0) {
            return;
        }

        int pixelIdx = sy * surface.width + sx;
        int stride = 1;

        if ((mirror & 1) != 0) {
            stripLeft = this.widths[frame] - 1 - stripLeft;
            stride = -1;
        }
        int srcPitch = this.widths[frame];
        if ((mirror & 2) != 0) {
            stripTop = this.heights[frame] - 1 - stripTop;
            srcPitch = -this.widths[frame];
        }

        int dataPtr = stripTop * this.widths[frame] + stripLeft
                + this.dataOffsets[frame];

        // Only bytes above 31 minus colorIdx count. Each adds its excess to the level in bits 8 to
        // 12, capped at 31, keeps the low 8 bits, and replaces bits 13 and up with colorSlot. With
        // colorIdx 1, byte 33 adds 3, so level 29 caps at 31.
        int slotBits = colorSlot << 13;
        int threshold = 31 - colorIdx;

        while (h-- != 0) {
            int rx = w;
            int pp = dataPtr;
            while (rx-- != 0) {
                int idx = this.pixelData[pp] & 0xFF;
                int diff = idx - threshold;
                if (diff > 0) {
                    int existing = pixelBuffer[pixelIdx];
                    int newVal = (existing >> 8 & 31) + diff;
                    if (newVal > 31) {
                        newVal = 31;
                    }
                    pixelBuffer[pixelIdx] = slotBits | newVal << 8 | existing & 0xFF;
                }
                pp += stride;
                pixelIdx++;
            }
            dataPtr += srcPitch;
            pixelIdx += surface.width - w;
        }
    }
}
