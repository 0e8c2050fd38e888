/*
 * result is read through its getter, while codeLength is a public field read directly; both
 * default to zero values.
 */
package com.m800.phoneverification.impl.responseblock;

/**
 * Reply to the SMS/IVR invoke: whether a code was sent, and how many digits it has.
 */
public class TwoFactorMethodInvocationResponse {
    private boolean result;
    public int codeLength;

    public boolean getResult() {
        return result;
    }
}
