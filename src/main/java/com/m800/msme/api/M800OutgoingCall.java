package com.m800.msme.api;

/**
 * A call made by M800Client.createCall. It is placed by dial().
 */
public interface M800OutgoingCall extends M800Call {

    /**
     * Places the call.
     */
    void dial();

    /**
     * Cancels the call before it is answered.
     */
    void cancel();
}
