package com.m800.msme.api;

import android.view.SurfaceView;

import com.m800.msme.jni.EMsmeMediaType;
import com.m800.msme.jni.EMsmeVideoRenderSurface;
import com.m800.msme.jni.EVideoScalingMode;

import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A class represents the entity of a call.
 */
public interface M800Call {

    /**
     * Returned by callType(); Onnet and Offnet are the only two kinds.
     */
    enum M800CallType {
        Onnet, Offnet
    }

    /**
     * Returned by direction(); fixed for the life of the call.
     */
    enum M800CallDirection {
        Incoming, Outgoing
    }

    /**
     * Returned by callState(). Hold is split by side, in parallel with the delegate's
     * callHoldByLocal and callHoldByRemote. Reconnecting sits alongside the delegate's
     * callReconnecting and callFailedToReconnect.
     */
    enum M800CallState {
        Idle, Outgoing, Incoming, Answering, Talking, LocalHeld, RemoteHeld, Terminated, Reconnecting
    }

    /**
     * Gets the call id of this M800Call instance.
     * @return Call id
     */
    @Nonnull String callID();

    /**
     * Gets phone number that current call is talking to
     * @return Phone number
     * @see M800Call#remoteCarrier
     */
    @Nonnull String remotePhoneNumber();

    /**
     * Gets carrier that current call is talking to
     * @return Carrier
     * @see M800Call#remotePhoneNumber
     */
    @Nullable String remoteCarrier();

    /**
     * Gets id of this client
     * @return Id
     */
    @Nonnull String myId();

    /**
     * Gets the call type of current call.
     * @return Call type
     * @see M800CallType
     */
    @Nonnull M800CallType callType();

    /**
     * Gets the call direction of current call.
     * @return Call direction
     * @see M800CallDirection
     */
    @Nonnull M800CallDirection direction();

    /**
     * Gets the call state of current call.
     * @return Call state
     * @see M800CallState
     */
    @Nonnull M800CallState callState();

    /**
     * Gets the status code of current call
     * @return Status code
     * @see M800CallDelegate#callProgress(M800Call,int,java.util.Map)
     * @see M800CallDelegate#callTerminated(M800Call,int,java.util.Map)
     */
    int statusCode();

    /**
     * Ends a call or an outgoing call which has not been delivered
     * by the host.
     * @see M800CallDelegate#callTerminated(M800Call,int,java.util.Map)
     */
    void hangup();

    /**
     * Ends a call or an outgoing call which has not been delivered
     * by the host, with a reason.
     * @param reason Terminate reason
     * @param sendCancel Whether to send a cancel
     * @see M800CallDelegate#callTerminated(M800Call,int,java.util.Map)
     */
    void hangup(String reason, boolean sendCancel);

    /**
     * Hold/Unhold a call with remote party.
     * @see M800CallDelegate#callHoldByLocal(M800Call)
     * @see M800CallDelegate#callUnholdByLocal(M800Call)
     */
    void hold();
    /**
     * Reverses hold(); the local side is reported through M800CallDelegate.callUnholdByLocal.
     */
    void unhold();

    /**
     * Add a call delegate to a call.
     * @param callDelegate Call delegate
     * @see M800CallDelegate
     */
    void addCallDelegate(M800CallDelegate callDelegate);

    /**
     * Remove a call delegate from a call.
     * @param callDelegate The remove M800CallDelegate instance
     * @see M800Call#addCallDelegate
     * @see M800CallDelegate
     */
    void removeCallDelegate(M800CallDelegate callDelegate);

    /**
     * Gets time when a call gets established.
     * @return Established time
     */
    @Nonnull Date establishedTime();

    /**
     * Gets time when a call starts
     * @return Start time
     */
    @Nonnull Date startTime();

    /**
     * Gets time when a call ends
     * @return End time
     */
    @Nonnull Date endTime();


    /**
     * Allows to send DTMF to remote party.
     * @param dtmfString Sequence of DTMF tones (0~9, *, #, etc).
     */
    public void sendDTMF(String dtmfString);

    /**
     * Enables or disables a media type.
     * @param mediaType Media type
     * @param enable    Enable flag
     * @return True on success
     */
    public boolean enableMedia(EMsmeMediaType mediaType, boolean enable);

    /**
     * Sets the video render surfaces
     * @param cameraView Surface view to render on
     * @param new_video_ui Which render surface is set
     * @param new_mode Video scaling mode
     */
    void setVideoRenderSurfaces(SurfaceView cameraView,
                                EMsmeVideoRenderSurface new_video_ui,
                                long width, long height, long new_width,
                                long new_height, long new_rotation,
                                EVideoScalingMode new_mode);

    /**
     * Plays a file through voip stream
     * @param fileName Media file
     * @param thisPtr Pointer to instance of M800MediaStream, for identification purpose
     * @see M800Call#stopFilePlayback(long)
     */
    void startFilePlayback(String fileName,
                           boolean isLocalOriginated,
                           int loopCount,
                           boolean keepPlaying,
                           long thisPtr);

    /**
     * Stops a playing file
     * @param thisPtr Pointer to instance of M800MediaStream, for identification purpose
     * @see M800Call#startFilePlayback(String,boolean,int,boolean,long)
     */
    void stopFilePlayback(long thisPtr);

    /**
     * Per-call ICE switch; the client-wide default is M800ClientConfiguration.setEnabledICE.
     */
    void enableICE(boolean enable);

    /**
     * Reports the per-call flag set by enableICE.
     */
    boolean isEnableICE();


    boolean isPushCall();
    /**
     * Per-call view of other active calls; the client-level equivalent is
     * M800Client.hasCallActiveExcept.
     */
    boolean hasOtherActiveCalls();
    String getPushCallId();
}
