/*
 * requestInProcess defaults to false, so a reply that lacks it reads as not taken, and
 * failureReason then stays null.
 */
package com.m800.phoneverification.impl.responseblock;

/**
 * Reply to the MO/MT invoke: whether the server took the request, and why not.
 */
public class InvokeResponse {
    private boolean requestInProcess;
    private String failureReason;

    public boolean getRequestInProcess() {
        return requestInProcess;
    }

    public String getFailureReason() {
        return failureReason;
    }
}
