/*
 * Stand-in for the Nokia UI API's Sound, which plays tunes on the phone's own speaker. It keeps
 * the tune data and gain and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {
    private byte[] data;
    private int type;
    private int gain;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loop) {
    }
}
