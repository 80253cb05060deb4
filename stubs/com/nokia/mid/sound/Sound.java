// Stand-in for the Nokia UI API's Sound, the phone's tone player (a device): it keeps the tone
// data, and play and stop only change whether it is playing.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private byte[] data;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
	this.data = data;
    }

    public void play(int loops) {
	state = SOUND_PLAYING;
    }

    public void stop() {
	state = SOUND_STOPPED;
    }

    public int getState() {
	return state;
    }
}
