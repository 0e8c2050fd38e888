// Stand-in for the native media engine (library msmeVie, can't be had): plain Java in place of its SWIG proxy,
// the engine's audio object: one per process, muting through the Android audio director it is given.
package com.m800.msme.jni;

public class MSMEAudio {
    private static final MSMEAudio instance = new MSMEAudio();
    private MSMEAndroidAudioDirector director;
    private boolean muted;

    public static MSMEAudio getAudioRef() {
        return instance;
    }

    public void setAndriodAudioDirector(MSMEAndroidAudioDirector director) {
        this.director = director;
    }

    MSMEAndroidAudioDirector director() {
        return director;
    }

    public void mute() {
        muted = true;
        if (director != null) {
            director.mute();
        }
    }

    public void unmute() {
        muted = false;
        if (director != null) {
            director.unmute();
        }
    }

    public boolean isMute() {
        return director != null ? director.isMute() : muted;
    }
}
