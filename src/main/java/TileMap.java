/*
 * Loads a sheet of run-length encoded tiles from the shared resource bytes and draws them with the
 * Nokia DirectGraphics pixel call, as single tiles, animated frames or text. loadData parses
 * palettes, per-tile size and anchor bytes, encoded tile data and the animation tables once per
 * instance. setGroup and updateAnimation move groupIndex and frameIndex, and selectFrame turns
 * them into a tile index through frameTable and frameData. Before drawing, drawTileAt clips the
 * tile, then decodes it into the static pixelBuffer, which every instance shares, so decodePixels
 * keys that buffer by owner, tile and palette. Every draw reads the static graphics field, so it
 * has to be assigned first.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class TileMap {

    int posX, posY;
    /**
     * groupIndex holds group times two, because frameTable stores a frame count and a start record
     * for each group.
     */
    int groupIndex, frameIndex, frameTimer, currentTile;
    int frameStep;
    /**
     * Shared scratch value holding the duration byte of the frame most recently checked by
     * updateAnimation.
     */
    static int frameDuration;

    short tileCount;
    /**
     * Each decoded tile needs width times height entries, so a tile can have at most 4096 pixels,
     * such as 64 by 64.
     */
    static short[] pixelBuffer = new short[4096];
    byte[][] rleData;
    // remembers which tile/palette is currently decoded into pixelBuffer
    static TileMap cachedOwner = null;
    static int cachedTile = -1;
    static int cachedPalette = -1;

    short[][] palettes;
    boolean staticMode;
    int paletteCount;
    int paletteIndex;
    boolean hasTransparency;

    /**
     * Four bytes per tile: unsigned width and height, then signed x and y anchor offsets that are
     * subtracted from the draw position.
     */
    byte[] tileInfo;
    byte[] frameData;
    short[] frameTable;
    static Graphics graphics;

    int loopCount;
    int tileIndex = 0;
    int frameOffset;

    static int textWidth;
    static int textHeight;

    // glyph order of the font tiles before the digits and letters
    static char[] charset = new char[]{
        '!', '\"', '#', '&', '\'', '(', ')', '*', '+', ',', '-', '.', ':', '=', '?', '_', '/',
        '\u00a1', '\u00d7', '\u00a9', '@'
    };

    boolean visible;

    void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Ticks the animation with advance set, then draws the current frame only if the map is
     * visible.
     */
    void advanceFrame() {
        this.updateAnimation(true);
        if (this.visible) {
            this.redraw();
        }
    }

    void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * The timer and frame reset only when the group changes, so calling again with the same group
     * keeps its animation running.
     */
    void setGroup(int group) {
        if (group * 2 != this.groupIndex) {
            this.frameTimer = 0;
            this.frameIndex = 0;
        }
        this.groupIndex = group * 2;
        this.currentTile = 0;
    }

    void updateAnimation(boolean advance) {
        try {
            this.selectFrame(this.groupIndex, this.frameIndex);
            this.currentTile = this.tileIndex;
            if (!advance) {
                return;
            }

            // Byte 1 of a frame record is its duration in ticks, and zero holds the frame without
            // advancing.
            TileMap.frameDuration = this.frameData[(this.frameTable[this.groupIndex + 1] + this.frameIndex) * 4 + 1] & 0xFF;
            if (TileMap.frameDuration == 0) {
                return;
            }

            // With duration 3 and frameStep 1, the timer reads 1, 2, 3, so the third call moves to
            // the next frame and resets the timer.
            this.frameTimer += this.frameStep;

            if (this.frameTimer < TileMap.frameDuration) {
                return;
            }
            this.frameTimer = 0;
            if (++this.frameIndex < this.frameTable[this.groupIndex]) {
                this.selectFrame(this.groupIndex, this.frameIndex);
                this.currentTile = this.tileIndex;
                return;
            }
            // After the group's last frame the animation wraps back to frame 0.
            this.frameIndex = 0;
            this.selectFrame(this.groupIndex, this.frameIndex);
            this.currentTile = this.tileIndex;
        } catch (Exception ex) {
        }
    }

    int[] getBounds() {
        int[] bounds = new int[4];
        // Returns left, top, right and bottom in that order. For a tile 10 by 8 with anchor (2, 3)
        // at position (100, 50), the result is 98, 47, 108, 55.
        int index = (this.frameData[(this.frameTable[this.groupIndex + 1] + this.frameIndex) * 4] & 0xFF) * 4 & 0xFFF;
        bounds[0] = this.posX - this.tileInfo[index + 2];
        bounds[2] = this.posX - this.tileInfo[index + 2] + (this.tileInfo[index + 0] & 0xFF);
        bounds[1] = this.posY - this.tileInfo[index + 3];
        bounds[3] = this.posY - this.tileInfo[index + 3] + (this.tileInfo[index + 1] & 0xFF);
        return bounds;
    }

    void redraw() {
        this.selectFrame(this.groupIndex, this.frameIndex);
        this.drawTile(-1, this.posX, this.posY, 0);
    }

    TileMap(int offset) {
        this.loopCount = 0;
        this.frameOffset = 0;
        this.frameStep = 1;
        this.setGroup(0);
        this.loadData(offset);
    }

    void selectFrame(int group, int frame) {
        if (!this.staticMode) {
            // Each frame record is four bytes, and its first byte is the tile index.
            this.frameOffset = (this.frameTable[group + 1] + frame) * 4;
            this.tileIndex = this.frameData[this.frameOffset] & 0xFF;
        } else {
            // In static mode every frame maps to tile 0.
            this.frameOffset = 0;
            this.tileIndex = 0;
        }
    }

    void drawAll(int x, int y, int flags) {
        for (int t = 0; t < this.tileCount; t++) {
            this.drawTileAt(t, x, y, flags);
        }
    }

    /**
     * Passing -1 keeps the current tileIndex, and any other value overwrites that field before
     * drawing.
     */
    void drawTile(int tileIndex, int x, int y, int flags) {
        this.tileIndex = (tileIndex == -1) ? this.tileIndex : tileIndex;
        this.drawTileAt(this.tileIndex, x, y, flags);
    }

    void drawTileAt(int tileIndex, int x, int y, int flags) {
        // Out-of-range indices, such as those from an unknown frame, draw nothing.
        if (tileIndex < 0 || tileIndex >= this.tileInfo.length / 4) {
            return;
        }

        int base = tileIndex * 4;
        int w = this.tileInfo[base + 0] & 0xFF;
        int h = this.tileInfo[base + 1] & 0xFF;
        if (w <= 0 || h <= 0) {
            return;
        }

        int dx = x - this.tileInfo[base + 2];
        int dy = y - this.tileInfo[base + 3];

        // skip tiles entirely outside the clip rectangle
        if (dx + w < graphics.getClipX()
                || dy + h < graphics.getClipY()
                || dx >= graphics.getClipX() + graphics.getClipWidth()
                || dy >= graphics.getClipY() + graphics.getClipHeight()) {
            return;
        }

        decodePixels(tileIndex, w, h);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        // The pixels are 4444 ARGB shorts with a scan length of w, and flags is passed through as
        // the DirectGraphics manipulation.
        directGraphics.drawPixels(pixelBuffer, hasTransparency, 0, w, dx, dy, w, h, flags, 4444);
    }

    void loadData(int offset) {
        byte[] data = GameController.resourceBytes;
        try {
            System.gc();

            // Values are little-endian, so the bytes 0x34 0x12 read as 0x1234, and the short cast
            // turns values above 32767 negative.
            short dataSize = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            short paletteDataSize = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            this.paletteCount = data[offset++] & 0xFF;
            int paletteEntryCount = data[offset++] & 0xFF;
            // There are sixteen palette slots, and the count read from the data fills them from
            // slot 0.
            this.palettes = new short[0x10][];

            for (int pal = 0; pal < this.paletteCount; pal++) {
                this.palettes[pal] = new short[paletteEntryCount];
                for (int entry = 0; entry < paletteEntryCount; entry++) {
                    this.palettes[pal][entry] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    // any colour without full alpha means the tiles need alpha blending
                    if ((this.palettes[pal][entry] & 0xF000) != 0xF000) {
                        this.hasTransparency = true;
                    }
                }
            }

            // The tile count is followed by four info bytes per tile, then by a length-prefixed
            // encoded block for each tile.
            this.tileCount = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            this.tileInfo = new byte[this.tileCount * 4];
            System.arraycopy(data, offset, this.tileInfo, 0, this.tileInfo.length);
            int pos = offset + this.tileInfo.length;
            this.rleData = new byte[this.tileCount][];

            for (int t = 0; t < this.tileCount; t++) {
                short rleLen = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                this.rleData[t] = new byte[rleLen];
                System.arraycopy(data, pos, this.rleData[t], 0, rleLen);
                pos += rleLen;
            }

            short frameDataSize = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            if (frameDataSize > 0) {
                // The frame count is stored in records, so the byte array is four times that
                // value.
                this.frameData = new byte[frameDataSize * 4];
                System.arraycopy(data, pos, this.frameData, 0, this.frameData.length);
                pos += this.frameData.length;
            }

            short frameTableCount = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            if (frameTableCount > 0) {
                // Each group entry is a pair: frame count, then the index of its first frame
                // record.
                this.frameTable = new short[frameTableCount * 2];
                for (int t = 0; t < frameTableCount; t++) {
                    this.frameTable[t * 2 + 0] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    this.frameTable[t * 2 + 1] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                }
            }

            System.gc();
        } catch (Exception ex) {
        }
    }

    /**
     * Glyph tiles come in this order: the charset symbols, the digits, then letters, with upper
     * and lower case sharing tiles. With 21 symbols, '5' maps to 26 and 'b' or 'B' maps to 32.
     * Unknown characters fall back to tile 0.
     */
    int charIndex(int c) {
        int value = c & 0xFF;
        for (int idx = 0; idx < charset.length; idx++) {
            if (value == charset[idx]) {
                return idx;
            }
        }
        if (value >= '0' && value <= '9') {
            return charset.length + (value - 48);
        }
        if (value >= 'a' && value <= 'z') {
            return charset.length + 10 + (value - 97);
        }
        if (value >= 'A' && value <= 'Z') {
            return charset.length + 10 + (value - 65);
        }
        return 0;
    }

    void measureText(String text) {
        textWidth = 0;
        // Tile 0 supplies the line height, and its x anchor byte acts as the letter spacing.
        textHeight = this.tileInfo[1];
        int width = 0;
        for (int idx = 0; idx < text.length(); idx++) {
            char ch = text.charAt(idx);
            if (ch == ' ') {
                width += this.tileInfo[0] + this.tileInfo[2];
            } else {
                int base = this.charIndex(ch) << 2;
                // The advance is the glyph width minus its anchor, plus spacing, plus one. With
                // spacing 1 and two 5-wide glyphs anchored at 0, "AB" sums to 14, and removing the
                // trailing spacing leaves 13.
                width += (this.tileInfo[base] & 0xFF) - this.tileInfo[base + 2] + this.tileInfo[2] + 1;
            }
        }
        if (width > textWidth) {
            textWidth = width;
        }
        if (textWidth > 0) {
            textWidth -= this.tileInfo[2];
        }
    }

    void drawText(String text, int x, int y, int align) {
        int dy = y - this.tileInfo[3];
        // The mask 0x2B covers the bits 8 for right, 1 for horizontal centre, 0x20 for bottom and
        // 2 for vertical centre, the same values as the MIDP Graphics anchors. With none of them
        // set, text is left- and top-aligned and is not measured.
        if ((align & 0x2B) != 0) {
            this.measureText(text);
            if ((align & 8) != 0) {
                x -= textWidth - 1;
            } else if ((align & 1) != 0) {
                x -= textWidth / 2 - 1;
            }

            if ((align & 0x20) != 0) {
                dy -= textHeight - 1;
            } else if ((align & 2) != 0) {
                dy -= textHeight / 2 - 1;
            }
        }

        // Glyphs advance exactly as in measureText, so the measured width matches what is drawn.
        int penX = x;
        for (int idx = 0; idx < text.length(); idx++) {
            char ch = text.charAt(idx);
            if (ch == ' ') {
                penX += this.tileInfo[0] + this.tileInfo[2];
            } else {
                int charIdx = this.charIndex(ch);
                this.drawTileAt(charIdx, penX, dy, 0);
                int base = charIdx << 2;
                penX += (this.tileInfo[base] & 0xFF) - this.tileInfo[base + 2] + this.tileInfo[2] + 1;
            }
        }
    }

    // decodes a run-length encoded tile into pixelBuffer using the current palette
    private void decodePixels(int tileIndex, int width, int height) {
        // A repeat draw of the same tile and palette by the same map reuses the decoded buffer.
        if (cachedOwner == this && cachedTile == tileIndex && cachedPalette == paletteIndex) {
            return;
        }

        cachedOwner = this;
        cachedTile = tileIndex;
        cachedPalette = paletteIndex;

        short[] pal = palettes[paletteIndex];
        if (pal == null) {
            return;
        }

        byte[] rle = this.rleData[tileIndex];
        int srcPos = 0;
        int dst = 0;
        int total = width * height;

        while (dst < total) {
            int b = rle[srcPos++] & 0xFF;
            // A byte above 127 starts a run of b minus 128 copies of the palette entry named by
            // the next byte, so 0x83 0x05 gives three pixels of pal[5]. Any other byte is a single
            // palette index.
            if (b > 127) {
                short s = pal[rle[srcPos++] & 0xFF];
                int remaining = b - 128;
                while (remaining-- > 0) {
                    pixelBuffer[dst++] = s;
                }
            } else {
                pixelBuffer[dst++] = pal[b];
            }
        }
    }
}
