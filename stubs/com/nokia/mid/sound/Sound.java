/*
 * Stand-in for the phone's Nokia UI API, which no package registry serves. It plays nothing; it
 * keeps its state, where 0 means playing.
 */
package com.nokia.mid.sound;

public class Sound {

    private static final int PLAYING = 0;
    private static final int STOPPED = 1;

    private int state = STOPPED;

    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
        state = PLAYING;
    }

    public void stop() {
        state = STOPPED;
    }

    public int getState() {
        return state;
    }
}
