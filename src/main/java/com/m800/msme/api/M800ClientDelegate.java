package com.m800.msme.api;

import android.os.Bundle;

import com.m800.msme.jni.StringMap;

/**
 * Receive delegate methods that are related to M800Client.
 */
public interface M800ClientDelegate {

    /**
     * Notify the client is initialized.
     * @param client M800Client instance
     * @param parameter Extra parameters
     */
    void onClientInitialized(M800Client client, Bundle parameter);

    /**
     * Notify the client is not ready.
     * @param client M800Client instance
     * @param rejected_request Rejected request
     * @param parameter Extra parameters
     */
    void onClientNotReady(M800Client client, int rejected_request, Bundle parameter);

    /**
     * Notify the client is ready.
     * @param client M800Client instance
     * @param parameter Extra parameters
     */
    void onClientReady(M800Client client, Bundle parameter);

    /**
     * Notify the client is SIP registered.
     * @param client M800Client instance
     * @see M800ClientDelegate#onIncomingCall(M800Client, M800IncomingCall, StringMap)
     */
    void onClientRegistered(M800Client client, Bundle parameter);


    /**
     * Receive an incoming call. Incoming call needs to be responded with an appropriate
     * method in M800IncomingCall.
     * @param client M800Client instance
     * @param incomingCall M800IncomingCall instance
     * @param header Call headers
     * @see M800ClientDelegate#onClientRegistered(M800Client, Bundle)
     */
    void onIncomingCall(M800Client client, M800IncomingCall incomingCall, StringMap header);


    /**
     * Receive the response of an OOD request.
     * @param client M800Client instance
     * @see M800Client#SendOod(String, long)
     */
    void onOodResponse(M800Client client, long id, long error, short message, boolean success);


}
