package com.m800.msme.api;

/**
 * A call that rings on this device: from a call push (M800Client.catchRemoteNotification) or from
 * M800ClientDelegate.onIncomingCall.
 */
public interface M800IncomingCall extends M800Call {

    /**
     * Answers the ringing call.
     */
    void answer();

    /**
     * Rejects the ringing call.
     * @param reason Reason text sent with the rejection
     */
    void reject(String reason);
}
