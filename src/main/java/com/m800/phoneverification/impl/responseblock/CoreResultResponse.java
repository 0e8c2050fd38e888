/*
 * A read-only holder; when the reply omits the fields, result keeps its default of false and
 * failureReason stays null.
 */
package com.m800.phoneverification.impl.responseblock;

/**
 * Reply to the result query: whether the number is verified, and why not.
 */
public class CoreResultResponse {
    private boolean result;
    private String failureReason;

    public boolean getResult() {
        return result;
    }

    public String getFailureReason() {
        return failureReason;
    }
}
