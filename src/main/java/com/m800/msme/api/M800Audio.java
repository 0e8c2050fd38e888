package com.m800.msme.api;

import javax.annotation.Nonnull;

/**
 * Helper interface for audio control in the VoIP SDK, e.g. querying and
 * changing the current audio route.
 */
public interface M800Audio {
    /**
     * Gets audio route
     */
    @Nonnull M800AudioRoutes getRoute();

    /**
     * Sets use speaker
     *
     * @param useSpeaker True to set audio route to Speaker. False to set audio route to nonspeaker
     */
    void setSpeaker(boolean useSpeaker);

    /**
     * Sets use Bluetooth
     * @param useBluetooth True if use Bluetooth. False otherwise
     */
    void setBluetooth(boolean useBluetooth);

    /**
     * Mutes the microphone.
     */
    void mute();

    /**
     * Unmutes the microphone.
     */
    void unmute();

    /**
     * Gets current mute status
     *
     * @return Mute state; True for muted, false for unmute
     */
    boolean isMute();

    /**
     * Prepares communication mode
     * @param isForegroundCall Whether the call is current foreground call
     * @param isStartingCall Whether the call is a starting call
     * @param conversationId conversationId
     */
    void setCommunicationMode(boolean isForegroundCall,
                              boolean isStartingCall,
                              String conversationId);

    /**
     * Set the application's audio related state as it's active or inactive (e.g. application is in foreground or background).
     * @param active Whether the application is going to be active
     */
    void setActive(boolean active);

    /**
     * Plays a ringback ring tone.
     * @see M800Audio#addAudioDelegate(M800AudioDelegate)
     * @see M800Audio#stop()
     */
    void playRingback();

    /**
     * Plays a disconnect ring tone.
     * @see M800Audio#addAudioDelegate(M800AudioDelegate)
     * @see M800Audio#stop()
     */
    void playDisconnect();

    /**
     * Stops currently playing ringback ring tone or disconnect ring tone.
     * @see M800Audio#addAudioDelegate(M800AudioDelegate)
     */
    void stop();

    /**
     * Returns true if there is a currently playing ringback ring tone or disconnect ring tone.
     * @see M800Audio#addAudioDelegate(M800AudioDelegate)
     * @return true if there is a playing ring tone
     */
    boolean isPlaying();

    /**
     * Adds an audio delegate.
     * @param delegate M800AudioDelegate instance
     */
    void addAudioDelegate(M800AudioDelegate delegate);

    /**
     * Remove an added audio delegate.
     * @param delegate M800AudioDelegate instance
     */
    void removeAudioDelegate(M800AudioDelegate delegate);
}
