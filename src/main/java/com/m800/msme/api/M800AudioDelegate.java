package com.m800.msme.api;

/**
 * Delegate methods of M800Audio.
 */
public interface M800AudioDelegate {

    /**
     * Called when audio focus changes, with the focus-change value as reported.
     */
    void onAudioFocusChange(int focusChange);
}
