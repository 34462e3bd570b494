// Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui), which no package registry serves.
// Only the member the game calls: drawing 16-bit ARGB 4444 pixels.
package com.nokia.mid.ui;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int TYPE_USHORT_4444_ARGB = 4444;

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format);
}
