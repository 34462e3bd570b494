// Stand-in for the Nokia UI API's Sound (com.nokia.mid.sound), which no package registry serves.
// The phone's tone player is a device: this keeps the tune it is given and plays nothing.
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private final byte[] data;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loops) {
    }

    public void stop() {
    }
}
