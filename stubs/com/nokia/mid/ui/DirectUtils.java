// Stand-in for the Nokia UI API's DirectUtils (com.nokia.mid.ui), which no package registry serves.
// getDirectGraphics hands out a DirectGraphics that really draws ARGB 4444 pixels, with
// transparency and the horizontal and vertical flips. They go through an RGB Image, since
// drawImage keeps to the clip and blends alpha where the emulator's drawRGB does neither.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                                   int x, int y, int width, int height, int manipulation, int format) {
                if (width <= 0 || height <= 0) return;
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    int toRow = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
                    for (int col = 0; col < width; col++) {
                        int toCol = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                        int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                        int a = transparency ? ((p >> 12) & 0xF) * 0x11 : 0xFF;
                        int r = ((p >> 8) & 0xF) * 0x11;
                        int gr = ((p >> 4) & 0xF) * 0x11;
                        int b = (p & 0xF) * 0x11;
                        argb[toRow * width + toCol] = (a << 24) | (r << 16) | (gr << 8) | b;
                    }
                }
                g.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
