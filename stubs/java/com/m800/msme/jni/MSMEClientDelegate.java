// Stand-in for the native media engine (library msmeVie, can't be had): plain Java in place of its SWIG proxy,
// the client delegate (a SWIG director). The stand-in's MSMEClient calls these; the base versions
// do nothing.
package com.m800.msme.jni;

public abstract class MSMEClientDelegate {

    /**
     * Asked before each event; a delegate that answers true is dropped from the client.
     */
    public boolean isNeedToRemove() {
        return false;
    }

    /**
     * The client keeps one delegate per key.
     */
    public String uniqueKey() {
        return toString();
    }

    public void onClientInitialized(MSMEClientRef clientRef, StringMap info) {
    }

    public void onClientReady(MSMEClientRef clientRef, StringMap info) {
    }

    public void onClientNotReady(MSMEClientRef clientRef, int errorCode, StringMap info) {
    }

    public void onClientRegistered(MSMEClientRef clientRef, StringMap info) {
    }

    public void onClientUnRegistered(MSMEClientRef clientRef, StringMap info) {
    }

    public void onClientRegistrationFailed(MSMEClientRef clientRef, StringMap info) {
    }

    public void onIncomingCall(MSMEClientRef clientRef, MSMECallRef callRef, StringMap info) {
    }

    public void onCallReconcile(MSMEClientRef clientRef, MSMECallRef oldCall, MSMECallRef newCall, boolean replaced, StringMap info) {
    }

    public void onOodResponse(MSMEClientRef clientRef, long msgId, long resCode, short resContent, boolean isSMS) {
    }
}
