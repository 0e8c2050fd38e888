// Stand-in for the native media engine (library msmeVie, can't be had): plain Java in place of its SWIG proxy,
// the Android audio part the engine drives (a SWIG director): mute, focus and tones.
package com.m800.msme.jni;

public abstract class MSMEAndroidAudioDirector {

    public void mute() {
    }

    public void unmute() {
    }

    public boolean isMute() {
        return false;
    }

    public void setActive(boolean active) {
    }

    public void playRingback() {
    }

    public void playDisconnect() {
    }

    public void stop() {
    }

    public boolean isPlaying() {
        return false;
    }
}
