/*
 * Links a controller back to the manager that runs it. The on methods report progress and the end
 * of a verification. The set, get and is methods record the controller's state on the manager or
 * read settings it needs, such as roaming and the MO call delay.
 */
package com.m800.phoneverification.impl.controller;

import com.m800.phoneverification.api.M800VerificationRecord;

/**
 * What a verification controller asks of, and reports to, the manager that runs it.
 */
public interface ControllerCallback {

    void onVerificationFinished(M800VerificationRecord record);

    /**
     * SMS/IVR: a code of codeLength digits was sent.
     */
    void onVerificationCodeSent(int codeLength);

    void onVerificationCodeRejected();

    /**
     * SMS: a code is being asked for (true) before the request goes out.
     */
    void setCodeRequested(boolean requested);

    boolean isRoaming();

    /**
     * MO: the call to the access number is about to be placed.
     */
    void setMoCallStarted(boolean started);

    /**
     * MO: milliseconds to wait before placing the call.
     */
    long getMoCallDelay();

    /**
     * MT: the core invoke succeeded; the server's call is on its way.
     */
    void onMtCoreInvoked();
}
