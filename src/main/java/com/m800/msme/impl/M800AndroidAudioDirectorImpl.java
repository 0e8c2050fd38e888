/*
 * Drives in-call audio on Android for the native media engine: it plays DTMF, ringback and
 * connected tones from SoundPools, switches audio mode and focus, and routes sound to speaker,
 * earpiece or Bluetooth SCO. A lazily created singleton must get a Context through initialize,
 * which builds the DTMF pool, the call-tone pool and a background thread whose CallToneHandler
 * runs each queued tone play or stop. setCommunicationMode brackets a call: on saves the prior
 * mode, takes focus, picks the route and tags the call id; off restores the mode, releases the
 * call-tone pool and drops the SCO receiver. Tone requests made while samples load are flagged
 * pending and replayed from the load listener.
 */
package com.m800.msme.impl;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.common.base.Strings;
import com.m800.msme.api.Log;
import com.m800.msme.api.M800AudioRoutes;
import com.m800.msme.jni.MSMEAndroidAudioDirector;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Subclasses the engine's director, so the native side reaches mute, tone and focus control
 * through these overrides; as the focus listener it receives changes after requestAudioFocus(this,
 * ...).
 */
public class M800AndroidAudioDirectorImpl extends MSMEAndroidAudioDirector
        implements AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = M800AndroidAudioDirectorImpl.class.getSimpleName();
    /**
     * Created by getInstance; the load-complete listener and the public tone methods post their
     * messages through it.
     */
    private static M800AndroidAudioDirectorImpl instance = null;
    /**
     * Id of the call passed to setCommunicationMode(on); compared with ringbackCallId to play
     * ringback at most once per call.
     */
    private static String currentCallId = null;
    /**
     * Set when ringback starts or is stopped; equal to currentCallId means this call's ringback is
     * finished.
     */
    private static String ringbackCallId = null;
    /**
     * True when the headset proxy reports at least one connected device; getAudioRoute treats it
     * as a Bluetooth route.
     */
    private static boolean bluetoothHeadsetConnected;
    private static BluetoothAdapter bluetoothAdapter;
    /**
     * Headset profile proxy, set by the profile listener on connect and cleared on disconnect.
     */
    private static BluetoothHeadset headset;
    private AudioManager audioManager;
    private Context context;
    /**
     * Ordinals serve as Message.what values and handleMessage maps them back with
     * values()[msg.what]; only PLAY_DTMF, PLAY_CALLING, STOP_CALLING and PLAY_CONNECTED have
     * handling, the rest hit the default branch.
     */
    private enum DoWhat {
        PLAY_DTMF,
        STOP_DTMF,
        PLAY_CALLING,
        STOP_CALLING,
        PLAY_SECOND_CALL,
        STOP_SECOND_CALL,
        PLAY_CONNECTED,
        PLAY_HOLDING_TONE,
        STOP_HOLDING_TONE
    }
        /**
         * Created in initialize, so the tone methods need initialize to have run first.
         */
        private CallToneHandler toneHandler;
        /**
         * Stream id returned by SoundPool.play for the looping ringback; STOP_CALLING passes it to
         * stop.
         */
        private int callingTonePlayId;
        /**
         * Last value requested from setCommunicationMode, stored even when that call returns
         * early; setBluetoothSco starts SCO only while it is true.
         */
        private boolean communicationMode;

    /**
     * Voice-call pool holding the ringback and connected samples, null while released; readers
     * copy it to a local first because releaseSoundPool can null it from another thread.
     */
    @Nullable private SoundPool callSoundPool = null;
    private SoundPool dtmfSoundPool = null;

    /**
     * Sample ids stay -1 when the raw resource is missing or loading throws; playback checks for a
     * value above 0.
     */
    private int dtmfSoundId = -1;
    private int ringbackSoundId = -1;
    private int connectedSoundId = -1;
    private boolean initialized = false;
    /**
     * Set when a focus request is refused; a later AUDIOFOCUS_GAIN clears it and reapplies
     * Bluetooth routing.
     */
    private boolean audioFocusPending = false;
    /**
     * Audio mode in force before communication mode was first turned on, restored when it is
     * turned off.
     */
    private int savedAudioMode = AudioManager.MODE_NORMAL;

    private M800AndroidAudioDirectorImpl() {
    }
    public static M800AndroidAudioDirectorImpl getInstance() {
        if (instance == null) {
            instance = new M800AndroidAudioDirectorImpl();
        }
        return instance;
    }
    /**
     * Runs on the tone HandlerThread's looper, so tone requests execute one at a time in queue
     * order; mIsCallPlaying records whether ringback has been started and not yet stopped.
     */
    private class CallToneHandler extends Handler {
        private boolean mIsCallPlaying = false;
        public CallToneHandler(Looper looper) {
            super(looper);
        }
        public boolean isPlaying() {
            return mIsCallPlaying;
        }

        @Override
        public void handleMessage(Message msg) {
            // A what value outside the enum's range would throw here.
            DoWhat message = DoWhat.values()[msg.what];
            // Snapshot of the pool; the PLAY_CALLING branch refreshes it after it may have
            // recreated the pool.
            SoundPool voiceSoundPool = callSoundPool;
            switch (message) {
                case PLAY_DTMF:
                    if (dtmfSoundId > 0) {
                        // Passes the current DTMF stream volume index as both channel volumes,
                        // with priority 0, no loop and normal rate.
                        int maxVolume = audioManager.getStreamVolume(AudioManager.STREAM_DTMF);
                        dtmfSoundPool.play(dtmfSoundId, maxVolume, maxVolume, 0, 0, 1);
                    }
                    break;
                case PLAY_CALLING:
                    Log.d(TAG, "handleMessage(): " + ringbackLoading);
                    // While the ringback sample is still loading, the request is only flagged
                    // pending and the load listener posts PLAY_CALLING again once it completes.
                    if (!ringbackLoading) {
                        // A second PLAY_CALLING while ringback is marked playing is ignored.
                        if (mIsCallPlaying) {
                            Log.d(TAG, "handleMessage() -> ringback is playing. return");
                            return;
                        }
                        // Rebuilds the pool if it was released; a new pool sets ringbackLoading,
                        // so the tone is deferred to the load listener instead of playing now.
                        initializeSoundPool();
                        if (ringbackLoading) {
                            pendingCallingTone = true;
                            break;
                        }
                        // Marked playing before the posted runnable runs, so a STOP_CALLING
                        // handled in between still sees a tone to stop.
                        mIsCallPlaying = true;
                        voiceSoundPool = callSoundPool;

                        if (voiceSoundPool != null) {
                            // new Handler() binds to this tone thread's looper, so the zero-delay
                            // post queues the play behind messages already waiting; if a
                            // STOP_CALLING is ahead of it, that stop sets ringbackCallId to
                            // currentCallId and the runnable then returns early.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Once-per-call guard: the call id has already been recorded
                                    // as having had its ringback.
                                    if (isRingbackAlreadyPlayed()) {
                                        Log.d(TAG, "This call's ringback tone had been played already!");
                                        return;
                                    }
                                    ringbackCallId = currentCallId;
                                    SoundPool voiceSoundPool = callSoundPool;
                                    if(voiceSoundPool!=null && ringbackSoundId > 0) {
                                        int maxVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                                        Log.d(TAG, "handleMessage(): ringback play #1");
                                        // Loop count -1 repeats the sample until stopped; the
                                        // returned stream id is kept for STOP_CALLING.
                                        callingTonePlayId = voiceSoundPool.play(ringbackSoundId, maxVolume, maxVolume, 0, -1, 1);
                                        Log.d(TAG, "Handler -> PLAY_CALLING" + " mCallingTonePlayID " + callingTonePlayId);
                                    } else {
                                        Log.d(TAG, "handleMessage(): voice sound pool is null");
                                        Log.d(TAG, "Handler -> PLAY_CALLING, mVoiceCallSoundPool released");
                                    }
                                }
                            }, 0);
                        }
                    } else {
                        pendingCallingTone = true;
                    }
                    Log.d(TAG, "Handler -> PLAY_CALLING" + callingTonePlayId);
                    break;
                case STOP_CALLING:
                    Log.d(TAG, "Handler -> STOP_CALLING" + callingTonePlayId);
                    // Cleared so a sample load finishing later does not restart ringback after it
                    // was stopped.
                    pendingCallingTone = false;
                    // Marks this call's ringback as done even if it never started, so a later
                    // PLAY_CALLING with the same call id stays silent.
                    ringbackCallId = currentCallId;
                    // Discards PLAY_CALLING messages still queued behind this stop.
                    toneHandler.removeMessages(DoWhat.PLAY_CALLING.ordinal());
                    if (mIsCallPlaying) {
                        mIsCallPlaying = false;
                        if(voiceSoundPool != null) {
                            voiceSoundPool.stop(M800AndroidAudioDirectorImpl.this.callingTonePlayId);
                        } else {
                            Log.d(TAG, "mVoiceCallSoundPool has already released.");
                        }
                    } else {
                        Log.d(TAG, "Handler -> PLAY_CALLING. Ignored. Not yet playing");
                    }
                    break;
                case PLAY_CONNECTED:
                    Log.d(TAG, "Handler -> PLAY_CONNECTED");
                    // Same pending pattern as ringback: while the sample loads, the load listener
                    // replays the request.
                    if (!connectedLoading) {
                        initializeSoundPool();
                        // Uses the pool snapshot taken on entry and plays the sample once at
                        // priority 1.
                        if (voiceSoundPool != null) {
                            if (connectedSoundId > 0) {
                                voiceSoundPool.play(connectedSoundId, 5, 5, 1, 0, 1);
                            }
                        }
                    } else {
                        pendingConnectedTone = true;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * These helpers only post messages, so callers on any thread return at once and the tone
     * thread does the SoundPool work.
     */
    private void stopCallingTone() {
        toneHandler.sendEmptyMessage(DoWhat.STOP_CALLING.ordinal());
    }
    private void playCallingTone() {
        toneHandler.sendEmptyMessage(DoWhat.PLAY_CALLING.ordinal());
    }
    private void playConnectedTone() {
        toneHandler.sendEmptyMessage(DoWhat.PLAY_CONNECTED.ordinal());
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Looks up a res/raw resource by name in the app package; returns 0 when it is absent or no
     * Resources exist, and callers skip loading for any value not above 0.
     */
    private int getRawResourceId(String id) {
        Resources res = context.getResources();
        return res == null ? 0 : res.getIdentifier(id, "raw", context.getPackageName());
    }

    /**
     * Order matters: audioManager and the context must be set before the pools load resources, and
     * toneHandler must exist before initialized is set and any tone method posts to it.
     */
    public void initialize(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The DTMF pool allows up to MAX_STREAM (3) simultaneous streams on the DTMF stream type.
        dtmfSoundPool = new SoundPool(MAX_STREAM, AudioManager.STREAM_DTMF, 0);
        int resId = getRawResourceId("dtmf_1024");
        if (resId > 0) {
            try {
                dtmfSoundId = dtmfSoundPool.load(context, resId, 1);
            } catch (Exception e) {
                Log.e(TAG, "Cannot load dtmf_1024", e);
                dtmfSoundId = -1;
            }
        }
        // Clearing the field makes initializeSoundPool build a fresh call-tone pool.
        callSoundPool = null;
        initializeSoundPool();
        // The thread is started before getLooper is called so a looper exists for the handler.
        HandlerThread tone = new HandlerThread("MSMEAndroidAudioDirectorImpl");
        tone.start();
        toneHandler = new CallToneHandler(tone.getLooper());
        initialized = true;
        // Bluetooth tracking is set up only with the BLUETOOTH permission; otherwise the adapter
        // stays unset and updateBluetoothHeadsetState reports no headset.
        if (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (Build.VERSION.SDK_INT >= 11 && bluetoothAdapter != null) {
                final BluetoothProfile.ServiceListener mProfileListener = createProfileListener();
                // The headset proxy is delivered later, asynchronously, to the profile listener.
                bluetoothAdapter.getProfileProxy(context, mProfileListener, BluetoothProfile.HEADSET);
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
            } else {
                Log.d(TAG, "SDK <=10, Cannot add mProfileListener");
            }
        }
    }

    /**
     * True from pool creation until the matching sample reports a successful load;
     * releaseSoundPool also clears them.
     */
    private boolean ringbackLoading = false;
    private boolean connectedLoading = false;
    /**
     * Matches the finished sampleId to the ringback or connected sample, clears its loading flag
     * and reposts any pending request; a load with nonzero status leaves its flag set, so later
     * requests for that tone stay pending.
     */
    private SoundPool.OnLoadCompleteListener loadCompleteListener = new SoundPool.OnLoadCompleteListener() {
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            if (status == 0) {
                if (ringbackSoundId == sampleId) {
                    Log.d(TAG, "CallingTone loaded: " + ringbackSoundId);
                    ringbackLoading = false;
                    if (pendingCallingTone) {
                        pendingCallingTone = false;
                        instance.playCallingTone();
                    }
                } else if (connectedSoundId == sampleId) {
                    Log.d(TAG, "ConnectedSound loaded: " + connectedSoundId);
                    connectedLoading = false;
                    if (pendingConnectedTone) {
                        pendingConnectedTone = false;
                        instance.playConnectedTone();
                    }
                }
            }
        }
    };

    private static final int MAX_STREAM = 3;
    /**
     * Builds the call-tone pool only when none exists; synchronized with releaseSoundPool so
     * creation and release do not interleave.
     */
    public synchronized void initializeSoundPool() {
        if (callSoundPool == null) {
            Log.d(TAG, "initializeSoundPool");
            SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_VOICE_CALL, 0);
            soundPool.setOnLoadCompleteListener(loadCompleteListener);
            // Flags are raised before load is called so a completion callback always finds them
            // set and can clear them.
            ringbackLoading = true;
            connectedLoading = true;
            Log.d(TAG, "ringback init");
            int resId = getRawResourceId("bell_ringback");
            if (resId > 0) {
                try {
                    ringbackSoundId = soundPool.load(context, resId, 1);
                } catch (Exception e) {
                    Log.e(TAG, "Cannot load bell_ringback", e);
                    ringbackSoundId = -1;
                }
            }
            resId = getRawResourceId("connected");
            if (resId > 0) {
                try {
                    connectedSoundId = soundPool.load(context, resId, 1);
                } catch (Exception e) {
                    Log.e(TAG, "Cannot load connected", e);
                    connectedSoundId = -1;
                }
            }
            // The pool is published only after both loads are queued, so readers never see a pool
            // without sample ids assigned.
            callSoundPool = soundPool;
        }
    }

    /**
     * Nulls the field before release so later handler snapshots see no pool, and clears the
     * loading flags so the next initializeSoundPool starts a fresh load cycle.
     */
    public synchronized void releaseSoundPool() {
        if(callSoundPool != null) {
            SoundPool tempSoundPool = callSoundPool;
            callSoundPool = null;
            Log.d(TAG, "releaseSoundPool");
            tempSoundPool.release();
            ringbackLoading = false;
            connectedLoading = false;
        }
    }

    @Override
    public void mute() {
        if (audioManager == null && !isInitialized()) {
            Log.e(TAG, "Mute is call but audio is not initialized");
            return;
        }
        audioManager.setMicrophoneMute(true);
    }

    @Override
    public void unmute() {
        if (audioManager == null && !isInitialized()) {
            Log.e(TAG, "Mute is call but audio is not initialized");
            return;
        }
        audioManager.setMicrophoneMute(false);
    }

    @Override
    public boolean isMute() {
        if (audioManager == null && !isInitialized()) {
            Log.e(TAG, "Mute is call but audio is not initialized");
            return false;
        }
        return audioManager.isMicrophoneMute();
    }

    /**
     * Maps the engine's priority flag to taking or abandoning audio focus.
     */
    @Override
    public void setActive(boolean hasPriority) {
        if (audioManager == null && !isInitialized()) {
            Log.e(TAG, "Mute is call but audio is not initialized");
            return;
        }
        Log.d(TAG, "gainAudioPriorityForCall " + hasPriority);
        setAudioFocus(hasPriority);
    }

    /**
     * true requests transient focus on the voice-call stream, exclusive from API 19; a refused
     * request sets audioFocusPending, false abandons focus and only logs the result.
     */
    private void setAudioFocus(boolean hasPriority) {
        if (hasPriority) {
            int focusGainType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
            if (Build.VERSION.SDK_INT >= 19) {
                focusGainType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
            }
            int audioFocusResult = audioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, focusGainType);
            // Check whether we got the focus.
            if (audioFocusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocusPending = true;
                Log.e(TAG, "failed to gain Audio Focus for Call !!!" + audioFocusResult);
            }
        } else {
            Log.e(TAG, "\tmAudioManager.abandonAudioFocus(this);");
            if (audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.i(TAG, "Abandonning focus worked.");
            } else {
                Log.i(TAG, "Abandonning focus failed.");
            }
        }
    }

    private boolean communicationModeSet = false;

    /**
     * Returns early when the requested state equals the one last applied and force is false; for
     * example on=true while already on only updates communicationMode.
     */
    public synchronized void setCommunicationMode(boolean on, boolean force, String callId) {
        Log.d(TAG, "setCommunicationMode enabled=" + on + " force=" + force + " callId=" + callId);
        communicationMode = on;
        if(communicationModeSet == on && !force) {
            Log.d(TAG, "Communication mode was previously already set to " + on);
            return;
        }
        // wasOn keeps a forced second "on" from overwriting savedAudioMode with the
        // in-communication mode already set.
        boolean wasOn = communicationModeSet;
        communicationModeSet = on;
        setAudioFocus(on);
        if (on) {
            if (!wasOn) {
                savedAudioMode = audioManager.getMode();
            }
            // set information for bluetooth connected
            updateBluetoothHeadsetState();
            // if bt is connected, start it
            setBluetoothSco(getAudioRoute() == M800AudioRoutes.BLUETOOTH);
            // One specific brand and model is left in its current audio mode.
            if (Build.BRAND.equalsIgnoreCase("samsung") && Build.MODEL.equalsIgnoreCase("GT-N7100")) {
                Log.d(TAG, "setCommunicationMode - ignoring for Samsung Note-2 GT-N7100");
            } else {
                int mode = AudioManager.MODE_IN_COMMUNICATION;
                int oldRingerMode = audioManager.getRingerMode();
                // Listed devices switch to MODE_IN_CALL instead of MODE_IN_COMMUNICATION when the
                // ringer is silent or vibrate.
                if (oldRingerMode == AudioManager.RINGER_MODE_SILENT || oldRingerMode == AudioManager.RINGER_MODE_VIBRATE) {
                    for (CallModeDevice device : CallModeDevice.values()) {
                        if (Build.BRAND.equalsIgnoreCase(device.brand) && Build.MODEL.equalsIgnoreCase(device.model)) {
                            mode = AudioManager.MODE_IN_CALL;
                            Log.i(TAG, "Set audio mode to MODE_IN_CALL");
                            break;
                        }
                    }
                }
                audioManager.setMode(mode);
            }
            // remembered so the ringback tone is played only once per call
            currentCallId = callId;
            // Recreates the call-tone pool that the previous "off" released, so the ringback and
            // connected samples load for this call.
            initializeSoundPool();
        } else {
            Log.d(TAG, "setCommunicationMode off ");
            // Cleared so a focus gain arriving after the call does not re-route to Bluetooth.
            audioFocusPending = false;
            audioManager.setMode(savedAudioMode);
            releaseSoundPool();

            // The SCO receiver registered by setBluetoothSco lives until the call ends here.
            if (context != null && scoReceiver != null) {
                Log.d("testblue", "Call terminated, unregister bluetooth sco state receiver");
                context.unregisterReceiver(scoReceiver);
                scoReceiver = null;
            }
        }
    }

    /**
     * Posts PLAY_CALLING; the tone thread decides whether to play, defer until loaded, or skip an
     * already rung call.
     */
    @Override
    public void playRingback() {
        if (audioManager == null && !isInitialized()) {
            Log.e(TAG, "Mute is call but audio is not initialized");
            return;
        }
        instance.playCallingTone();
    }

    /**
     * Plays the same "connected" sample as PLAY_CONNECTED.
     */
    @Override
    public void playDisconnect() {
        if (audioManager == null && !isInitialized()) {
            Log.e(TAG, "Mute is call but audio is not initialized");
            return;
        }
        instance.playConnectedTone();
    }

    /**
     * Stops only the ringback; DTMF and the connected tone are not touched.
     */
    @Override
    public void stop() {
        if (audioManager == null && !isInitialized()) {
            Log.e(TAG, "Mute is call but audio is not initialized");
            return;
        }
        instance.stopCallingTone();
    }

    /**
     * Reports the handler's ringback flag, which turns true when PLAY_CALLING is handled, before
     * the posted play actually starts.
     */
    @Override
    public boolean isPlaying() {
        if (audioManager == null && !isInitialized()) {
            Log.e(TAG, "Mute is call but audio is not initialized");
            return false;
        }
        return toneHandler.isPlaying();
    }

    /**
     * Every focus change is forwarded to AudioEventCenter; routing is reapplied only on a full
     * gain following a refused request.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "onAudioFocusChange " + focusChange);
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN && audioFocusPending) {
            // Finally get the audio focus back.
            audioFocusPending = false;
            setBluetoothSco(getAudioRoute() == M800AudioRoutes.BLUETOOTH);
        }
        AudioEventCenter.getInstance().notifyAudioFocusChange(focusChange);
    }

    /**
     * True only when both ids are non-empty and equal; with currentCallId "A" and ringbackCallId
     * "A" it is true, while a null or empty id always allows ringback.
     */
    private static boolean isRingbackAlreadyPlayed() {
        return !Strings.isNullOrEmpty(ringbackCallId) && !Strings.isNullOrEmpty(currentCallId)
                && currentCallId.equals(ringbackCallId);
    }

    /**
     * After the speaker is turned off while the route is Bluetooth, SCO is started again so audio
     * returns to the headset.
     */
    public void setSpeakerphoneOn(boolean on) {
        if (audioManager == null && !isInitialized()) {
            Log.e(TAG, "Mute is call but audio is not initialized");
            return;
        }
        audioManager.setSpeakerphoneOn(on);
        updateBluetoothHeadsetState();

        if ((getAudioRoute() == M800AudioRoutes.BLUETOOTH) && !on) {
            setBluetoothSco(true);
        }
    }

    /**
     * SCO starts only when it is available off call, requested and communication mode is on; in
     * every other case it is switched off and stopped. Startup failures are logged, not rethrown.
     */
    public synchronized void setBluetoothSco(boolean on) {
        Log.d(TAG, "Set " + "Bluetooth " + on);

        if (audioManager == null && !isInitialized()) {
            Log.e(TAG, "Mute is call but audio is not initialized");
            return;
        }

        boolean isBluetoothScoAvailableOffCall = audioManager.isBluetoothScoAvailableOffCall();

        Log.d(TAG + " bluetooth", " bluetoothScoAvailableOffCall " + isBluetoothScoAvailableOffCall);
        if (isBluetoothScoAvailableOffCall && on && communicationMode) {
            Log.d(TAG + " bluetooth", "start");
            try {
                audioManager.startBluetoothSco();
                // Registered once per call; setCommunicationMode(off) unregisters it and resets
                // the field.
                if (scoReceiver == null) {
                    Log.d(TAG, "Register ScoStateReceiver");
                    scoReceiver = new ScoStateReceiver();
                    if (context != null) {
                        context.registerReceiver(scoReceiver, new IntentFilter(
                                AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
                    }
                }
                audioManager.setBluetoothScoOn(true);
            } catch (Exception e) {
                Log.e(TAG + "bluetooth", e.toString());
            }
        } else {
            Log.d(TAG + " bluetooth", "stop");
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
    }

    /**
     * Priority order: any Bluetooth indicator (SCO, A2DP or a connected headset) wins over
     * speakerphone, which wins over earpiece; UNKNOWN is returned only through the not-initialized
     * branch.
     */
    @Nonnull
    public M800AudioRoutes getAudioRoute() {
        if (audioManager == null && !isInitialized()) {
            Log.e(TAG, "Mute is call but audio is not initialized");
            return M800AudioRoutes.UNKNOWN;
        }

        M800AudioRoutes audioRoute;

        if (audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn() || bluetoothHeadsetConnected) {
            Log.d(TAG, "Route = M800AudioRoutes.BLUETOOTH");
            audioRoute = M800AudioRoutes.BLUETOOTH;
        } else {
            if (audioManager.isSpeakerphoneOn()) {
                Log.d(TAG, "Route = M800AudioRoutes.SPEAKER");
                audioRoute = M800AudioRoutes.SPEAKER;
            } else {
                Log.d(TAG, "Route = M800AudioRoutes.EARPIECE");
                audioRoute = M800AudioRoutes.EARPIECE;
            }
        }
        return audioRoute;
    }

    private ScoStateReceiver scoReceiver;

    /**
     * Keeps the SCO routing flag in step with the real SCO link: connected sets it on,
     * disconnected turns it off and stops SCO, other states are only logged.
     */
    private class ScoStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                Log.d(TAG, "receive broadcast: ACTION_SCO_AUDIO_STATE_UPDATED");
                // A missing extra yields -1, which falls to the final logging branch.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    Log.d(TAG, "AudioManager.SCO_AUDIO_STATE_CONNECTED");
                    audioManager.setBluetoothScoOn(true);
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    Log.d(TAG, "AudioManager.SCO_AUDIO_STATE_DISCONNECTED");
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                } else if (state == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
                    Log.d(TAG, "AudioManager.SCO_AUDIO_STATE_CONNECTING");
                }  else {
                    Log.d(TAG, "AudioManager " + state);
                }
            }
        }
    }

    /**
     * Refreshes bluetoothHeadsetConnected from the headset proxy; without API 11, an adapter or a
     * proxy it is false.
     */
    private void updateBluetoothHeadsetState() {
        if (Build.VERSION.SDK_INT < 11 || bluetoothAdapter == null) {
            // no headset profile without API level 11 or an adapter
            bluetoothHeadsetConnected = false;
            return;
        }
        if (headset != null) {
            bluetoothHeadsetConnected = !headset.getConnectedDevices().isEmpty();
        } else {
            bluetoothHeadsetConnected = false;
            Log.d(TAG, "SDK level<=10, Cannot add mProfileListener");
        }
    }

    /**
     * Set when a tone request arrives while its sample is loading; the load listener consumes
     * them, and STOP_CALLING clears the ringback one.
     */
    private boolean pendingCallingTone = false;
    private boolean pendingConnectedTone = false;

    /**
     * On connect the listener stores the proxy, recomputes the headset flag and starts SCO when a
     * headset is present and the mode is already in communication; on disconnect it clears both.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private BluetoothProfile.ServiceListener createProfileListener(){
        return new BluetoothProfile.ServiceListener(){
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.HEADSET) {
                    headset = (BluetoothHeadset) proxy;
                    Log.d(TAG, "Bluetooth onServiceConnected");
                    bluetoothHeadsetConnected = !headset.getConnectedDevices().isEmpty();
                    if (bluetoothHeadsetConnected && audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                        setBluetoothSco(true);
                    }
                }
            }
            @Override
            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.HEADSET) {
                    headset = null;
                    bluetoothHeadsetConnected = false;
                    Log.d(TAG, "Bluetooth onServiceDisconnected");
                }
            }
        };
    }

    /**
     * Brand and model pairs compared case-insensitively with Build.BRAND and Build.MODEL in
     * setCommunicationMode to choose MODE_IN_CALL under a silent or vibrate ringer.
     */
    private enum CallModeDevice {
        Coolpad_8297_T01("Coolpad", "Coolpad 8297-T01"),
        HUAWEI_H60_L01("Huawei", "H60-L01");

        private final String brand;
        private final String model;
        CallModeDevice(String brand, String model) {
            this.brand = brand;
            this.model = model;
        }
    }
}
