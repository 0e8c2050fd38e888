/*
 * Implements the public audio API by forwarding each call elsewhere. Delegate registration goes to
 * AudioEventCenter, mute state to the native MSMEAudio reference, and playback, routing, speaker,
 * Bluetooth and communication mode to the M800AndroidAudioDirectorImpl singleton. The single
 * instance is created on the first getInstance call and cached in a static map under one fixed
 * key.
 */
package com.m800.msme.impl;

import com.m800.msme.api.Log;
import com.m800.msme.api.M800Audio;
import com.m800.msme.api.M800AudioDelegate;
import com.m800.msme.api.M800AudioRoutes;
import com.m800.msme.jni.MSMEAudio;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public class MSMEAudioImpl implements M800Audio {
    private static Map<String, MSMEAudioImpl> instances = new HashMap<String, MSMEAudioImpl>();
    @Nonnull
    public static M800Audio getInstance() {
        // The map only ever holds this one key, so it works as a lazily filled single slot. After
        // the first call, every caller gets the same object.
        MSMEAudioImpl audio = instances.get("MSMEAudio-Singleton");
        if (audio == null) {
            audio = new MSMEAudioImpl();
            instances.put("MSMEAudio-Singleton", audio);
        }
        return audio;
    }

    private MSMEAudioImpl() {
    }

    @Override
    public void addAudioDelegate(M800AudioDelegate delegate) {
        Log.d("M800Client", "addAudioDelegate");
        AudioEventCenter.getInstance().addDelegate(delegate);
    }

    @Override
    public void removeAudioDelegate(M800AudioDelegate delegate) {
        Log.d("M800Client", "removeAudioDelegate");
        AudioEventCenter.getInstance().removeDelegate(delegate);
    }

    @Override
    public void mute() {
        Log.d("M800Client", "Mute");
        // Mute state lives in the native engine rather than in the audio director, and isMute
        // reads it back from the same reference.
        MSMEAudio.getAudioRef().mute();
    }

    @Override
    public void unmute() {
        Log.d("M800Client", "UnMute");
        MSMEAudio.getAudioRef().unmute();
    }

    @Override
    public boolean isMute() {
        Log.d("M800Client", "isMute");
        return MSMEAudio.getAudioRef().isMute();
    }

    @Override
    public void setActive(boolean active) {
        Log.d("M800Client", "setActive");
        M800AndroidAudioDirectorImpl.getInstance().setActive(active);
    }

    @Override
    public void setCommunicationMode(boolean enable, boolean deactivateAudio,
                                     String callId) {
        Log.d("M800Client", "setCommunicationMode");
        // callId names the call the mode change belongs to. It and deactivateAudio are passed to
        // the director as given.
        M800AndroidAudioDirectorImpl.getInstance().setCommunicationMode(enable, deactivateAudio, callId);
    }

    @Override
    public void playRingback() {
        Log.d("M800Client", "playRingback");
        M800AndroidAudioDirectorImpl.getInstance().playRingback();
    }

    @Override
    public void playDisconnect() {
        Log.d("M800Client", "playStop");
        M800AndroidAudioDirectorImpl.getInstance().playDisconnect();
    }

    @Override
    public void stop() {
        Log.d("M800Client", "stop");
        M800AndroidAudioDirectorImpl.getInstance().stop();
    }

    @Override
    public boolean isPlaying() {
        Log.d("M800Client", "isPlaying");
        return M800AndroidAudioDirectorImpl.getInstance().isPlaying();
    }

    @Override
    public void setSpeaker(boolean enable) {
        Log.d("M800Client", "setSpeaker:" + String.valueOf(enable));
        // The speaker and Bluetooth switches map onto the director's speakerphone and Bluetooth
        // SCO setters.
        M800AndroidAudioDirectorImpl.getInstance().setSpeakerphoneOn(enable);
    }

    @Override
    public void setBluetooth(boolean enable) {
        Log.d("M800Client", "setBluetooth:" + String.valueOf(enable));
        M800AndroidAudioDirectorImpl.getInstance().setBluetoothSco(enable);
    }

    @Override
    @Nonnull
    public M800AudioRoutes getRoute() {
        Log.d("M800Client", "getRoute");
        return M800AndroidAudioDirectorImpl.getInstance().getAudioRoute();
    }


}
