/*
 * Drives the verification flow in which a code is sent to the device and typed back by the user.
 * Server responses arrive through the ConnectCallback built here and go either to the base
 * controller or to the listener held in callbackRef. A successful method invocation stores its
 * response and reports the code length. After that, a confirmed code calls notifyServer, while a
 * rejected one only reports the rejection. Call-state events are ignored. Both a successful invoke
 * and cancel hand control to the subclass's retryVerification, and subclasses also supply code
 * submission.
 */
package com.m800.phoneverification.impl.controller;

import com.m800.phoneverification.api.M800VerificationError;
import com.m800.phoneverification.impl.CommonLog;
import com.m800.phoneverification.impl.SdkConfig;
import com.m800.phoneverification.impl.VerificationSession;
import com.m800.phoneverification.impl.connect.ConnectCallback;
import com.m800.phoneverification.impl.responseblock.AccessNumberResponse;
import com.m800.phoneverification.impl.responseblock.CoreInvokeResponse;
import com.m800.phoneverification.impl.responseblock.CoreResultResponse;
import com.m800.phoneverification.impl.responseblock.InvokeResponse;
import com.m800.phoneverification.impl.responseblock.NotifyResponse;
import com.m800.phoneverification.impl.responseblock.TwoFactorMethodConfirmationResponse;
import com.m800.phoneverification.impl.responseblock.TwoFactorMethodInvocationResponse;

import javax.annotation.Nonnull;

public abstract class MtVerificationController extends BaseVerificationController {

    private static final String TAG = "MTMO" + MtVerificationController.class.getSimpleName();
    /**
     * Set only by a successful onTwoFactorMethodInvoked, and notifyCodeLength is called only after
     * that assignment, so its codeLength read sees a stored response.
     */
    protected TwoFactorMethodInvocationResponse invocationResponse = null;

    public MtVerificationController(VerificationSession holder, SdkConfig deviceHolder, ControllerCallback controllerCallback) {
        super(holder, deviceHolder, controllerCallback);
    }

    /**
     * Tells the listener how many characters the expected code has; when callbackRef yields null
     * the listener is gone and nothing is reported.
     */
    private void notifyCodeLength() {
        ControllerCallback controllerCallback = callbackRef.get();
        if (controllerCallback == null) {
            return;
        }
        controllerCallback.onVerificationCodeSent(invocationResponse.codeLength);
    }

    /**
     * Same null-listener rule as notifyCodeLength; only reports the rejection and does not fail
     * the session.
     */
    private void notifyConfirmationFailed() {
        ControllerCallback controllerCallback = callbackRef.get();
        if (controllerCallback == null) {
            return;
        }
        controllerCallback.onVerificationCodeRejected();
    }

    /**
     * A successful invoke is not reported to the listener here; control passes straight to the
     * subclass's retryVerification.
     */
    @Override
    protected void onInvokeSuccess(String requestId, String authorizationToken, String serviceUrl) {
        retryVerification();
    }

    /**
     * Call events have no role in this flow, so the three call hooks are left empty.
     */
    @Override
    public void onCallReceived(String number, long incomingCallTimestamp) {

    }

    @Override
    public void onCallEnded(long endCallTimestamp) {

    }

    @Override
    public void onMoCallEnded(String number, long outgoingCallTimeStamp) {

    }

    /**
     * The typed code is handed to the subclass as is, with no check against the length reported
     * earlier.
     */
    @Override
    public void onCodeInput(String code) {
        submitVerificationCode(code);
    }

    /**
     * Cancelling does not end the session here; it calls retryVerification exactly as a successful
     * invoke does.
     */
    @Override
    public void cancel() {
        retryVerification();
    }

    @Override
    protected ConnectCallback createConnectCallback() {
        return new ConnectCallback() {
            @Override
            public void onInvokeResponse(@Nonnull InvokeResponse response) {

            }

            // The explicit outer super qualifier runs BaseVerificationController's handler
            // directly, even if a subclass of this controller overrides handleInvokeResponse.
            @Override
            public void onCoreInvokeResponse(CoreInvokeResponse coreInvokeResponse) {
                MtVerificationController.super.handleInvokeResponse(coreInvokeResponse);
            }

            @Override
            public void onCoreResultResponse(CoreResultResponse response) {
                MtVerificationController.super.handleResultResponse(response);
            }

            @Override
            public void onNotifyResponse(NotifyResponse response) {

            }

            @Override
            public void onNotifiedCallEnd(NotifyResponse response) {

            }

            // Access numbers belong to other verification types, so reaching this is only logged
            // and the flow is left unchanged.
            @Override
            public void onAccessNumberResponse(AccessNumberResponse response) {
                CommonLog.error(TAG, "This is MT verification, should not have go to here!");
            }

            @Override
            public void onTwoFactorConfirmationResponse(TwoFactorMethodConfirmationResponse response) {
                // A null response is treated like a false result: the user is told the code was
                // rejected rather than the session being failed, and only a true result moves on
                // to notifyServer.
                if (response != null && response.getResult()) {
                    notifyServer();
                } else {
                    notifyConfirmationFailed();
                }
            }

            @Override
            public void onTwoFactorMethodInvoked(TwoFactorMethodInvocationResponse response) {
                // A false result fails the whole session with FailToSendCodeToDevice instead of
                // offering another attempt.
                if (response.getResult()) {
                    // Stored before notifyCodeLength runs, because that method reads codeLength
                    // from this field.
                    invocationResponse = response;
                    notifyCodeLength();
                } else {
                    fail(M800VerificationError.FailToSendCodeToDevice);
                }
            }

            @Override
            public void onError(String errorMessage) {
                // The outer-class qualifier is needed: an unqualified onError here would resolve
                // to this callback's own onError and call itself.
                MtVerificationController.this.onError(errorMessage);
            }

            @Override
            public void onVerificationError(M800VerificationError error) {
                MtVerificationController.this.fail(error);
            }

            @Override
            public void onConnectionError(String errorMessage) {
                // Unqualified, so this resolves to the anonymous callback's onError above, which
                // forwards to the controller.
                onError(errorMessage);
            }
        };
    }

    /**
     * Submit verification code to match with code sent to user's phone
     */
    abstract void submitVerificationCode(@Nonnull String code);

    /**
     * Called after a successful invoke and on cancel; the subclass decides what a retry does.
     */
    abstract void retryVerification();
}
