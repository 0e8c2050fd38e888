/*
 * result defaults to false, so a reply without it reads as a wrong code.
 */
package com.m800.phoneverification.impl.responseblock;

/**
 * Reply to a code confirmation: whether the code was right.
 */
public class TwoFactorMethodConfirmationResponse {
    private boolean result;

    public boolean getResult() {
        return result;
    }
}
