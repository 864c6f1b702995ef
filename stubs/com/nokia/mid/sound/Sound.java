package com.nokia.mid.sound;

/**
 * Plain stand-in for the Nokia sound API, which no package registry serves. Sound is a device
 * this build does not drive: play and stop make no noise.
 */
public class Sound {

    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }
}
