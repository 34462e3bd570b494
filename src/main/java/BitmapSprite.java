/*
 * Loads a packed sprite or font resource from a shared byte buffer and draws its glyphs through
 * Nokia's DirectGraphics as 16-bit pixels in the 4444 format. loadData parses little-endian
 * palettes, per-glyph metrics and pixel data, frame records and animation sequences. decodePixels
 * expands one glyph into the static pixelBuffer and keeps it while the same sprite, glyph and
 * palette are asked for again. Animation runs setSequence, then advance each tick, then
 * drawCurrent or getBounds, all keyed on sequenceBase and frameIndex; text drawing maps characters
 * through charToIndex and takes spacing and line height from glyph 0. The static graphics field
 * must be assigned before any draw call.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

final class BitmapSprite {

	/**
	 * Anchor point where drawCurrent draws and from which getBounds measures.
	 */
	int originX;

	int originY;

	/**
	 * Index into animSequences, always twice the sequence number because each sequence takes two
	 * entries.
	 */
	int sequenceBase;

	int frameIndex;

	int frameTicks;

	/**
	 * Added to frameTicks on each animated tick; the constructor sets it to 1.
	 */
	int frameStep;

	int frameDuration;

	/**
	 * Glyph last chosen by setFrame or drawGlyph; drawGlyph reuses it when passed -1.
	 */
	int glyphIndex;

	int sequenceOffset;

	short pixelFormat;

	short glyphCount;

	/**
	 * Up to 16 palette slots; paletteIndex picks the one decodePixels reads.
	 */
	short[][] palettes;

	int paletteCount;

	int paletteIndex;

	/**
	 * Four bytes per glyph: width, height, then signed x and y anchor offsets subtracted from the
	 * draw position.
	 */
	byte[] glyphMetrics;

	byte[][] glyphData;

	/**
	 * Two entries per sequence: its frame count, then the index of its first frame in frameInfo.
	 */
	short[] animSequences;

	/**
	 * Four bytes per frame: glyph index in byte 0, duration in ticks in byte 1.
	 */
	byte[] frameInfo;

	/**
	 * Passed to drawPixels as its transparency flag.
	 */
	boolean hasAlpha;

	/**
	 * Byte offset of the current frame record in frameInfo, written by setFrame.
	 */
	static int dataOffset;

	/**
	 * Together with cachedGlyph and cachedPalette, records what pixelBuffer currently holds,
	 * shared by every sprite.
	 */
	static BitmapSprite cachedSprite;

	static int cachedGlyph;

	static int cachedPalette;

	static Graphics graphics;

	/**
	 * Results of measureText, read back by drawString.
	 */
	static int textWidth;

	static int textHeight;

	/**
	 * One decode buffer shared by all sprites; a glyph's width times height must fit in it.
	 */
	static short[] pixelBuffer = new short[2048];

	/**
	 * Glyph numbers 1 to 12 in this order, as charToIndex returns them.
	 */
	char[] symbolChars = new char[] {
		'!', '"', '#', '&', '\'', '~', '+', ':', '=', '?', '-', '.'
	};

	/**
	 * Glyph numbers from 49 on; the space is listed twice, so the first match wins.
	 */
	char[] extraChars = new char[] { '¿', '¡', '(', ')', ',', ' ', '©', ' ', '@' };

	/**
	 * Resets the shared frame offset, parses the resource at offset, then starts sequence 0
	 * advancing one tick per call.
	 */
	BitmapSprite(int offset) {
		this.glyphIndex = 0;
		this.sequenceOffset = 0;
		BitmapSprite.dataOffset = 0;
		this.loadData(offset);
		this.frameStep = 1;
		this.setSequence(0);
	}

	/**
	 * All values are unsigned bytes, 16-bit ones low byte first. idx first counts palettes and
	 * later becomes the byte cursor, while offset turns into a loop counter once the glyph table
	 * is reached.
	 */
	void loadData(int offset) {
		byte[] raw = GameCanvas._loadBuffer;
		System.gc();
		this.pixelFormat = (short)(raw[offset++] & 255);
		this.pixelFormat += (raw[offset++] & 255) << 8;
		short count = (short)(raw[offset++] & 255);
		count += (raw[offset++] & 255) << 8;
		this.paletteCount = raw[offset++] & 255;
		int entriesPerPalette = raw[offset++] & 255;
		// Stores the 16-bit field in count but never uses it; count is reused for the later counts.
		int idx = 0;
		this.palettes = new short[16][];
		// The loop exits once every palette is read; that branch then parses glyph metrics, glyph
		// data, frames and sequences in that order.
		while (true) {
			if (idx >= this.paletteCount) {
				this.glyphCount = (short)(raw[offset++] & 255);
				this.glyphCount += (raw[offset++] & 255) << 8;
				this.glyphMetrics = new byte[this.glyphCount * 4];
				System.arraycopy(raw, offset, this.glyphMetrics, 0, this.glyphMetrics.length);
				idx = offset + this.glyphMetrics.length;
				this.glyphData = new byte[this.glyphCount][];

				// Each glyph's data has its own 16-bit length prefix, so glyphs can differ in
				// size.
				for (offset = 0; offset < this.glyphCount; ++offset) {
					short glyphLength = (short)(raw[idx++] & 255);
					glyphLength += (raw[idx++] & 255) << 8;
					this.glyphData[offset] = new byte[glyphLength];
					System.arraycopy(raw, idx, this.glyphData[offset], 0, glyphLength);
					idx += glyphLength;
				}

				count = (short)(raw[idx++] & 255);
				count += (raw[idx++] & 255) << 8;
				// A zero count leaves frameInfo null, and setFrame, advance and getBounds read it
				// without a check.
				if (count > 0) {
					this.frameInfo = new byte[count * 4];
					System.arraycopy(raw, idx, this.frameInfo, 0, this.frameInfo.length);
					idx += this.frameInfo.length;
				}

				count = (short)(raw[idx++] & 255);
				count += (raw[idx++] & 255) << 8;
				if (count > 0) {
					this.animSequences = new short[count * 2];

					for (offset = 0; offset < count; ++offset) {
						this.animSequences[offset * 2 + 0] = (short)(raw[idx++] & 255);
						this.animSequences[offset * 2 + 0] += (raw[idx++] & 255) << 8;
						this.animSequences[offset * 2 + 1] = (short)(raw[idx++] & 255);
						this.animSequences[offset * 2 + 1] += (raw[idx++] & 255) << 8;
					}
				}

				return;
			}

			this.palettes[idx] = new short[entriesPerPalette];

			for (short i = 0; i < entriesPerPalette; ++i) {
				this.palettes[idx][i] = (short)(raw[offset++] & 255);
				this.palettes[idx][i] += (raw[offset++] & 255) << 8;
				// Mask 61440 keeps the top four bits; a single entry without all of them set marks
				// the whole sprite.
				if ((this.palettes[idx][i] & 61440) != 61440) {
					this.hasAlpha = true;
				}
			}

			++idx;
		}
	}

	/**
	 * E.g. a sequence whose first frame is 5, asked for frame 2, gives dataOffset (5 + 2) * 4 =
	 * 28.
	 */
	void setFrame(int sequenceBase, int frame) {
		BitmapSprite.dataOffset = (this.animSequences[sequenceBase + 1] + frame) * 4;
		this.glyphIndex = this.frameInfo[BitmapSprite.dataOffset] & 255;
	}

	/**
	 * Stacks every glyph downward from baseY, each one below the previous by that glyph's height.
	 */
	void drawGlyphs(int baseX, int baseY, int mode) {
		int i = 0;

		for (int y = baseY; i < this.glyphCount; ++i) {
			this.drawGlyph(i, baseX, y, mode);
			y += this.glyphMetrics[i * 4 + 1] & 255;
		}

	}

	void drawGlyph(int index, int x, int y, int mode) {
		// -1 keeps the glyph chosen earlier, which drawCurrent relies on.
		this.glyphIndex = index == -1 ? this.glyphIndex : index;
		int glyph = this.glyphIndex;
		if (this.glyphMetrics != null) {
			// Out-of-range indices and zero-size glyphs draw nothing.
			if (glyph >= 0 && glyph < this.glyphMetrics.length / 4) {
				int offset = glyph * 4;
				int glyphWidth = this.glyphMetrics[offset + 0] & 255;
				int glyphHeight = this.glyphMetrics[offset + 1] & 255;
				if (glyphWidth > 0 && glyphHeight > 0) {
					int screenX = x - this.glyphMetrics[offset + 2];
					int screenY = y - this.glyphMetrics[offset + 3];
					// Skips decoding and drawing when the glyph rectangle lies wholly outside the
					// clip.
					if (screenX + glyphWidth >= BitmapSprite.graphics.getClipX()
						&& screenY + glyphHeight >= BitmapSprite.graphics.getClipY()
						&& screenX < BitmapSprite.graphics.getClipX() + BitmapSprite.graphics.getClipWidth()
						&& screenY < BitmapSprite.graphics.getClipY() + BitmapSprite.graphics.getClipHeight()) {
						this.decodePixels(glyph, glyphWidth, glyphHeight);
						// The scan length equals glyphWidth because pixelBuffer holds the rows
						// back to back.
						DirectUtils.getDirectGraphics(BitmapSprite.graphics).drawPixels(
							BitmapSprite.pixelBuffer, this.hasAlpha,
							0, glyphWidth, screenX, screenY, glyphWidth, glyphHeight,
							mode, 4444
						);
					}

				}
			}
		}
	}

	private void decodePixels(int index, int width, int height) {
		// Skipping the decode when nothing changed leaves repeated draws of one glyph costing only
		// the blit.
		if (BitmapSprite.cachedSprite != this
			|| BitmapSprite.cachedGlyph != index
			|| BitmapSprite.cachedPalette != this.paletteIndex) {
			BitmapSprite.cachedSprite = this;
			BitmapSprite.cachedGlyph = index;
			BitmapSprite.cachedPalette = this.paletteIndex;
			short[] currentPalette = this.palettes[this.paletteIndex];
			if (currentPalette != null) {
				byte[] data = this.glyphData[index];
				int offset = 0;
				int dstOffset = 0;
				int total = width * height;
				if (this.pixelFormat == 5632) {
					// two 4-bit palette indices per byte
					while (dstOffset < total) {
						BitmapSprite.pixelBuffer[dstOffset++] = currentPalette[data[offset] >> 4 & 15];
						BitmapSprite.pixelBuffer[dstOffset++] = currentPalette[data[offset] & 15];
						++offset;
					}
				} else if (this.pixelFormat == 9985) {
					// run-length encoded palette indices: a byte above 127 starts a run
					while (dstOffset < total) {
						// E.g. bytes 0x83 0x05 give three pixels of palette entry 5, while a lone
						// 0x05 gives one.
						int length = data[offset++] & 255;
						if (length > 127) {
							short color = currentPalette[data[offset++] & 255];
							length -= 128;
							while (length-- > 0) {
								BitmapSprite.pixelBuffer[dstOffset++] = color;
							}
						} else {
							BitmapSprite.pixelBuffer[dstOffset++] = currentPalette[length];
						}
					}
				}

			}
		}
	}

	/**
	 * Each character advances by its glyph width minus its x offset, plus glyph 0's x offset used
	 * as spacing; a space advances by glyph 0's width plus that spacing. The trailing spacing is
	 * removed at the end: widths 8 and 7, offsets 0 and 1, spacing 1 give 9 + 7 = 16, then 15.
	 */
	void measureText(String text) {
		BitmapSprite.textWidth = 0;
		BitmapSprite.textHeight = this.glyphMetrics[1];
		int start = 0;
		int length = text.length();

		int width;
		for (width = 0; start < length; ++start) {
			char c = text.charAt(start);
			if (c != ' ') {
				int index = this.charToIndex(c) * 4;
				width += (this.glyphMetrics[index] & 255) - this.glyphMetrics[index + 2] + this.glyphMetrics[2];
			} else {
				width += this.glyphMetrics[0] + this.glyphMetrics[2];
			}
		}

		if (width > BitmapSprite.textWidth) {
			BitmapSprite.textWidth = width;
		}

		if (BitmapSprite.textWidth > 0) {
			BitmapSprite.textWidth -= this.glyphMetrics[2];
		}

	}

	void drawString(String text, int x, int y, int align) {
		int startX = x;
		int startY = y - this.glyphMetrics[3];
		// 43 combines 1, 2, 8 and 32, the MIDP Graphics HCENTER, VCENTER, RIGHT and BOTTOM bits;
		// other anchors need no measuring and draw from x.
		if ((align & 43) != 0) {
			this.measureText(text);
			if ((align & 8) != 0) {
				startX = x - BitmapSprite.textWidth;
			} else if ((align & 1) != 0) {
				startX = x - BitmapSprite.textWidth / 2;
			}

			if ((align & 32) != 0) {
				startY -= BitmapSprite.textHeight;
			} else if ((align & 2) != 0) {
				startY -= BitmapSprite.textHeight / 2;
			}
		}

		x = startX;
		y = startY;
		int savedPalette = this.paletteIndex;
		int i = 0;

		for (int len = text.length(); i < len; ++i) {
			char c = text.charAt(i);
			if (c != ' ') {
				int index = this.charToIndex(c);
				// Mode 0 asks drawPixels for no flip or rotation.
				this.drawGlyph(index, x, y, 0);
				int offset = index * 4;
				x += (this.glyphMetrics[offset] & 255) - this.glyphMetrics[offset + 2] + this.glyphMetrics[2];
			} else {
				x += this.glyphMetrics[0] + this.glyphMetrics[2];
			}
		}

		this.paletteIndex = savedPalette;
	}

	/**
	 * Symbols map to 1-12, digits to 13-22, letters to 23-48 regardless of case, extras to 49
	 * onward and anything else to 0; e.g. 'c' and 'C' both give 23 + 2 = 25.
	 */
	int charToIndex(int c) {
		// chars built from signed bytes (0xFF80-0xFFFF) back to the byte values 0x80-0xFF
		if (c > 256) {
			c -= 65280;
		}

		int i = 0;

		for (int len = this.symbolChars.length; i < len; ++i) {
			if (c == this.symbolChars[i]) {
				return i + 1;
			}
		}

		if (c >= 48 && c <= 57) {
			return 13 + c - 48;
		} else if (c >= 97 && c <= 122) {
			return 23 + c - 97;
		} else if (c >= 65 && c <= 90) {
			return 23 + c - 65;
		} else {
			i = 0;

			for (int len = this.extraChars.length; i < len; ++i) {
				if (c == this.extraChars[i]) {
					return 49 + i;
				}
			}

			return 0;
		}
	}

	void setOrigin(int x, int y) {
		this.originX = x;
		this.originY = y;
	}

	void setSequence(int sequence) {
		// The counters reset only when the sequence changes, so calling this every tick does not
		// restart the animation.
		if (sequence * 2 != this.sequenceBase) {
			this.frameTicks = 0;
			this.frameIndex = 0;
		}

		this.sequenceBase = sequence * 2;
	}

	/**
	 * A duration of 0 holds the frame indefinitely. Otherwise frameTicks grows by frameStep until
	 * it reaches the duration; e.g. duration 3 and step 1 move on at the third call. Past the
	 * sequence's frame count the index wraps to 0.
	 */
	void advance(boolean animate) {
		// Refreshes glyphIndex even when animate is false.
		this.setFrame(this.sequenceBase, this.frameIndex);
		if (animate) {
			this.frameDuration = this.frameInfo[(this.animSequences[this.sequenceBase + 1] + this.frameIndex) * 4 + 1] & 255;
			if (this.frameDuration == 0) {
				return;
			}

			this.frameTicks += this.frameStep;
			if (this.frameTicks < this.frameDuration) {
				return;
			}

			this.frameTicks = 0;
			++this.frameIndex;
			if (this.frameIndex < this.animSequences[this.sequenceBase]) {
				this.setFrame(this.sequenceBase, this.frameIndex);
				return;
			}

			this.frameIndex = 0;
			this.setFrame(this.sequenceBase, this.frameIndex);
		}

	}

	/**
	 * Returns left, top, right and bottom of the current frame's glyph placed at the origin, using
	 * the same offset subtraction as drawGlyph.
	 */
	int[] getBounds() {
		int[] bounds = new int[4];
		int indexOffset = ((this.frameInfo[(this.animSequences[this.sequenceBase + 1] + this.frameIndex) * 4]) & 255) * 4 & 0xfff;
		byte offsetX = this.glyphMetrics[indexOffset + 2];
		byte offsetY = this.glyphMetrics[indexOffset + 3];
		bounds[0] = this.originX - offsetX;
		bounds[2] = this.originX - offsetX + (this.glyphMetrics[indexOffset + 0] & 255);
		bounds[1] = this.originY - offsetY;
		bounds[3] = this.originY - offsetY + (this.glyphMetrics[indexOffset + 1] & 255);
		return bounds;
	}

	void drawCurrent(int mode) {
		// The glyph is reselected first because drawGlyph, including through drawString, may have
		// changed glyphIndex since.
		this.setFrame(this.sequenceBase, this.frameIndex);
		this.drawGlyph(-1, this.originX, this.originY, mode);
	}

}
