/*
 * Declares one method per kind of reply, each taking the parsed reply object from the
 * responseblock package, and three error paths that carry a text reason or an
 * M800VerificationError. RequestTask keeps an instance as its callback. One controller therefore
 * receives every reply of the requests it starts, and which method runs depends on the request
 * that ended.
 */
package com.m800.phoneverification.impl.connect;

import com.m800.phoneverification.api.M800VerificationError;
import com.m800.phoneverification.impl.responseblock.AccessNumberResponse;
import com.m800.phoneverification.impl.responseblock.CoreInvokeResponse;
import com.m800.phoneverification.impl.responseblock.CoreResultResponse;
import com.m800.phoneverification.impl.responseblock.InvokeResponse;
import com.m800.phoneverification.impl.responseblock.NotifyResponse;
import com.m800.phoneverification.impl.responseblock.TwoFactorMethodConfirmationResponse;
import com.m800.phoneverification.impl.responseblock.TwoFactorMethodInvocationResponse;

/**
 * How VerificationConnector reports each request's reply to a controller. A reply that cannot be
 * parsed reaches no method; a reply body that is empty arrives as null.
 */
public interface ConnectCallback {

    void onCoreInvokeResponse(CoreInvokeResponse response);

    void onCoreResultResponse(CoreResultResponse response);

    /**
     * Null for an MT invoke that failed on SSL, which counts as taken.
     */
    void onInvokeResponse(InvokeResponse response);

    /**
     * The reply object has no fields, so this only signals that the notification was answered.
     */
    void onNotifyResponse(NotifyResponse response);

    /**
     * Reply to the call-out (MO) or call-end (MT) notification.
     */
    void onNotifiedCallEnd(NotifyResponse response);

    void onAccessNumberResponse(AccessNumberResponse response);

    /**
     * Check getResult before using codeLength, which is a public field and is 0 when the reply
     * leaves it unset.
     */
    void onTwoFactorMethodInvoked(TwoFactorMethodInvocationResponse response);

    /**
     * Null when the confirmation failed or was answered abnormally.
     */
    void onTwoFactorConfirmationResponse(TwoFactorMethodConfirmationResponse response);

    /**
     * An invoke could not reach the server.
     */
    void onConnectionError(String reason);

    /**
     * An abnormal reply, a request that could not be built or a failed request.
     */
    void onError(String reason);

    /**
     * A timeout or a manual abort.
     */
    void onVerificationError(M800VerificationError error);
}
