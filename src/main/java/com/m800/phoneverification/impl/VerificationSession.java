/*
 * Mutable, per-request state for one verification, held in public fields that other code reads and
 * writes directly. The constructor fills the identity fields, stamps the start time and clears the
 * progress flags. Every field it does not set keeps its Java default until assigned: resendAllowed
 * is false, codeLength is 0, and the access number, pending values, token and service URL are
 * null.
 */
package com.m800.phoneverification.impl;

import com.m800.phoneverification.api.M800FlowMode;
import com.m800.phoneverification.api.M800VerificationProgressCallback;

import java.lang.ref.WeakReference;

public class VerificationSession {
    public M800FlowMode flowMode;
    public String requestId;
    public String bundleId;
    public String countryCode;
    public String callCode;
    public String phoneNumber;
    public int trialCount;
    public boolean aborted;
    public boolean codeSubmitted;
    public boolean callEnded;
    public boolean resendRequested;
    public boolean resendAllowed;
    public long startTime;
    public long verificationTimeout;
    public long callTimeout;
    public String accessNumber;
    public int codeLength;
    public String pendingCode;
    public String pendingSecret;
    public String authorizationToken;
    public String serviceUrl;
    public WeakReference<M800VerificationProgressCallback> progressCallbackRef;

    public VerificationSession(M800FlowMode flowMode, String requestId, String bundleId, String countryCode, String callCode, String phoneNumber, int trialCount, M800VerificationProgressCallback progressCallback) {
        // -1 marks both timeouts as not yet assigned.
        this.verificationTimeout = -1L;
        this.callTimeout = -1L;
        this.startTime = -1L;
        // Overwrites the -1 set just above, so a new session always holds its creation time in
        // milliseconds.
        this.startTime = System.currentTimeMillis();
        this.flowMode = flowMode;
        this.requestId = requestId;
        this.bundleId = bundleId;
        this.countryCode = countryCode;
        this.callCode = callCode;
        this.phoneNumber = phoneNumber;
        this.trialCount = trialCount;
        this.codeSubmitted = false;
        this.callEnded = false;
        // The session holds the callback only weakly. If no other object keeps it alive, it can be
        // collected, and get() then returns null, so readers must check the result.
        this.progressCallbackRef = new WeakReference<>(progressCallback);
        this.resendRequested = false;
        this.aborted = false;
    }
}
