// Stand-in for the native media engine (library msmeVie, can't be had): plain Java in place of its SWIG proxy,
// the call delegate (a SWIG director). The stand-in's MSMECall calls these; the base versions do
// nothing, like the engine's defaults.
package com.m800.msme.jni;

public abstract class MSMECallDelegate {

    /**
     * Asked before each event; a delegate that answers true is dropped from the call.
     */
    public boolean isNeedToRemove() {
        return false;
    }

    /**
     * A call keeps one delegate per key.
     */
    public String uniqueKey() {
        return toString();
    }

    public void callHoldByLocal(MSMECallRef callRef, long extra) {
    }

    public void callUnholdByLocal(MSMECallRef callRef, long extra) {
    }

    public void callHoldByRemote(MSMECallRef callRef, long extra) {
    }

    public void callUnHoldByRemote(MSMECallRef callRef, long extra) {
    }

    public void callMuted(MSMECallRef callRef, long extra) {
    }

    public void callUnmuted(MSMECallRef callRef, long extra) {
    }

    public void callStartPlayingFilePlayback(MSMECallRef callRef, long extra) {
    }

    public void callRestartPlayingFilePlayback(MSMECallRef callRef, long extra) {
    }

    public void callFailedToPlayFilePlayback(MSMECallRef callRef, long extra) {
    }

    public void callFinishedFilePlayback(MSMECallRef callRef, long extra) {
    }

    public void callBeginTalking(MSMECallRef callRef, long extra) {
    }

    public void callTerminated(MSMECallRef callRef, long extra, StringMap headers) {
    }

    public void callDial(MSMECallRef callRef, long extra) {
    }

    public void callWillStartMedia(MSMECallRef callRef, long extra) {
    }

    public void callEstablishing(MSMECallRef callRef, long extra) {
    }

    public void callAnswering(MSMECallRef callRef, long extra) {
    }

    public void callAnswered(MSMECallRef callRef, long extra) {
    }

    public void callProgress(MSMECallRef callRef, long extra, StringMap headers) {
    }

    public void callWillDestroy(MSMECallRef callRef, long extra) {
    }

    public void networkQualityReport(MSMECallRef callRef, long extra) {
    }

    public void callNewMediaOffer(MSMECallRef callRef, EMsmeMediaType mediaType, boolean remote) {
    }

    public void callEvLocalSurfaceViewCreated(MSMECallRef callRef, Object surfaceView) {
    }

    public void callEvRemoteSurfaceViewCreated(MSMECallRef callRef, Object surfaceView) {
    }

    public void callMediaRouteChanged(MSMECallRef callRef, EMsmeMediaRouteType routeType) {
    }

    public void callReconnecting(MSMECallRef callRef, int reason, boolean hasVideo) {
    }

    public void callFailedToReconnect(MSMECallRef callRef, int reason) {
    }
}
