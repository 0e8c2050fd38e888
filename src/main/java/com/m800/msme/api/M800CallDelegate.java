package com.m800.msme.api;

import android.view.SurfaceView;

import com.m800.msme.jni.EMsmeMediaType;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Every callback receives the M800Call that raised it. Register with M800Call.addCallDelegate. All
 * methods are abstract, so implementations must supply each one.
 */
public interface M800CallDelegate {

    /**
     * Call has dialed to remote side.
     * @see M800CallDelegate#callProgress(M800Call, int, java.util.Map)
     */
    void callDial(M800Call call);

    /**
     * Call is establishing.
     */
    void callEstablishing(M800Call call);

    /**
     * Call has been answered by remote side
     */
    void callAnswering(M800Call call);

    /**
     * Call is ready to begin media talking
     */
    void callBeginTalking(M800Call call);

    /**
     * Will start negotiating media.
     */
    void callWillStartMedia(M800Call call);

    /**
     * Call on going is held
     */
    void callHoldByLocal(M800Call call);

    /**
     * Call on going is held by remote
     */
    void callHoldByRemote(M800Call call);

    /**
     * Call on going is unhold by remote party
     */
    void callUnHoldByRemote(M800Call call);

    /**
     * Call on going is unhold by local party
     */
    void callUnholdByLocal(M800Call call);

    /**
     * One or more new media offers have been initiated in the call
     *
     * @param call      The call that a new media offer has been requested
     * @param mediaType The media type that is requested in offer
     * @param isLocal   True if local API has requested this offer.
     *                  False offer from remote party is received.
     */
    void callNewMediaOffer(M800Call call,EMsmeMediaType mediaType, boolean isLocal);

    /**
     * Either local or remote party has requested to end a call
     */
    void callTerminated(M800Call call,int code, Map<String, String> headers);

    /**
     * Call is being destroyed
     */
    void callWillDestroy(M800Call call);

    /**
     * Notify the call progress
     */
    public void callProgress(M800Call call,int code, @Nonnull Map<String, String> headers);

    /**
     * Notify SDK user that the call is reconnecting
     *
     * @param call The call proxy that notify the request.
     */
    public void callReconnecting(M800Call call,int counter, boolean is_local);

    /**
     * Notify SDK user about reconnecting has failed
     *
     * @param call The call proxy that notify the request.
    */
    public void callFailedToReconnect(M800Call call,int reason);

    /**
     * Notify SDK user about current network quality
     *
     * @param call The call proxy that notify the request
    */
    public void networkQualityReport(M800Call call,long mos);

    /**
     * Video surfaces created for the local and remote sides, related to
     * M800Call.setVideoRenderSurfaces.
     */
    public void callEvLocalSurfaceViewCreated(M800Call call,SurfaceView surfaceView);
    public void callEvRemoteSurfaceViewCreated(M800Call call,SurfaceView surfaceView);

    /**
     * Playback outcomes for files started with M800Call.startFilePlayback.
     */
    public void callStartPlayingFilePlayback(M800Call call);
    public void callRestartPlayingFilePlayback(M800Call call);
    public void callFailedToPlayFilePlayback(M800Call call);

    /**
     * Notify SDK user about audio or video media route change
     *
     * @param call The call proxy that notify the request.
     * @param type Media type
    */
    public void callMediaRouteChanged(M800Call call,EMsmeMediaType type);

}
