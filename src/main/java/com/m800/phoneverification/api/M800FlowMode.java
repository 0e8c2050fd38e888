package com.m800.phoneverification.api;

/**
 * How a phone number is verified. The name is sent to the server as the flow.
 */
public enum M800FlowMode {
    /**
     * The server calls the device; the call is turned down and reported.
     */
    MobileTerminated,
    /**
     * The device calls an access number given by the server.
     */
    MobileOriginated,
    /**
     * A code is sent by SMS and typed back (or read from the SMS).
     */
    SMS,
    /**
     * A code is told in a voice call and typed back.
     */
    IVR
}
