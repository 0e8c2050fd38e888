package com.m800.phoneverification.api;

import android.content.Context;

/**
 * Told how a verification started by M800VerificationManager goes. Called on the main thread. The
 * manager holds it weakly, so the caller keeps it.
 */
public interface M800VerificationProgressCallback {

    /**
     * The context that places the MO call to the access number; null fails an MO verification.
     */
    Context getContextToMakeMOCall();

    /**
     * A code of codeLength digits is on its way (SMS or IVR); pass it to verifyWithCode with this
     * request id.
     */
    void onVerificationCodeSent(String requestId, int codeLength);

    /**
     * The code given to verifyWithCode was wrong; another may be given.
     */
    void onVerificationCodeRejected(String requestId);

    /**
     * The verification ended, successfully or not.
     */
    void onVerificationFinished(M800VerificationRecord record);
}
