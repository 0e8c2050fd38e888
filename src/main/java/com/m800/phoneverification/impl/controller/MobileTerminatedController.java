/*
 * Runs the mobile-terminated flow, where the device receives a call and reports it. After the core
 * invoke, onInvokeSuccess informs the controller callback through onMtCoreInvoked and submits the
 * invoke, and onInvokeResponse decides whether incoming calls may be reported. onCallReceived and
 * onCallEnded report the first incoming call and its end through the connector, onNotifiedCallEnd
 * asks for the result, and the base class delivers it. Two static flags, shared by every instance,
 * gate the call handlers and are reset whenever a controller is constructed.
 */
package com.m800.phoneverification.impl.controller;

import com.m800.phoneverification.api.M800VerificationError;
import com.m800.phoneverification.api.M800VerificationRecord;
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

import javax.annotation.Nullable;

public class MobileTerminatedController extends BaseVerificationController {

    private static final String logTag = "MTMO" + MobileTerminatedController.class.getSimpleName();

    /**
     * Set when onInvokeResponse receives a null reply; either flag lets call events through.
     */
    private static boolean assumingInvokeSuccess = false;
    /**
     * Holds getRequestInProcess from the latest non-null invoke reply.
     */
    private static boolean invokeSucceeded = false;

    public MobileTerminatedController(VerificationSession holder,
                                      SdkConfig deviceHolder, ControllerCallback controllerCallback) {
        super(holder, deviceHolder, controllerCallback);

        // Both flags are static, so constructing any controller of this type clears them for all
        // instances.
        assumingInvokeSuccess = false;
        invokeSucceeded = false;
    }

    private void submitInvoke() {
        final VerificationSession currentRequest = requestHolder.get();

        if (currentRequest != null) {
            connectClient.invokeVerification(currentRequest.authorizationToken, currentRequest.flowMode,
                    deviceInfo.getSdkVersion(), currentRequest.requestId, currentRequest.countryCode,
                    currentRequest.callCode, currentRequest.phoneNumber, connectCallback,
                    deviceInfo.getDeviceId(), deviceInfo.getHomeMnc(), deviceInfo.getHomeMcc(),
                    deviceInfo.getCurrentMnc(), deviceInfo.getCurrentMcc(), deviceInfo.getSubscriberId(),
                    currentRequest.serviceUrl);
        }
    }


    /**
     * Stores the caller number in pendingSecret and the call time in callTimeout, because
     * notifyMtCallEnded sends both later.
     */
    private void notifyIncomingCall(long incomingCallTimestamp, String incomingCallNumber) {
        final VerificationSession currentRequest = requestHolder.get();
        if (currentRequest != null) {
            // Only the first incoming call is reported.
            if (currentRequest.callTimeout < 0) {
                // callTimeout doubles as the reported flag and is negative until a call is
                // reported, so after a call at 4000 a second one at 8000 is only logged.
                currentRequest.pendingSecret = incomingCallNumber;
                currentRequest.callTimeout = incomingCallTimestamp;
                connectClient.notifyCallIncoming(currentRequest.authorizationToken, currentRequest.requestId, incomingCallNumber, currentRequest.callCode,
                        currentRequest.phoneNumber, connectCallback, currentRequest.serviceUrl);
            } else {
                CommonLog.debug(logTag, "The current request has notify the incoming call already. Will do nothing.");
            }
        }
    }


    private void notifyMtCallEnded(long endCallTimestamp) {
        final VerificationSession currentRequest = requestHolder.get();
        if (currentRequest != null) {
            // The same guard uses verificationTimeout; the request carries callTimeout, the
            // incoming-call time, while the end time is only stored: a call at 4000 that ends at
            // 9000 stores 9000 and sends 4000 with the saved number.
            if (currentRequest.verificationTimeout < 0) {
                currentRequest.verificationTimeout = endCallTimestamp;
                connectClient.notifyCallEnds(currentRequest.authorizationToken, currentRequest.requestId,
                        currentRequest.pendingSecret, currentRequest.callCode, currentRequest.phoneNumber,
                        currentRequest.callTimeout, currentRequest.serviceUrl, connectCallback);
            } else {
                CommonLog.debug(logTag, "The current request has notify the end of call already. Will do nothing.");
            }
        } else {
            CommonLog.error(logTag, "No current request for doEndCallVerification");
        }
    }

    @Override
    protected void onInvokeSuccess(final String requestId, String authToken, String serviceUrl) {
        // The callback is told before the invoke goes out; if it is gone, the invoke is still
        // sent.
        final ControllerCallback controllerCallback = callbackRef.get();
        if (controllerCallback != null) {
            controllerCallback.onMtCoreInvoked();
        }
        submitInvoke();
    }

    @Override
    public void onCallReceived(String incomingCallNumber, long incomingCallTimestamp) {
        // Ignored unless the number is non-null and the invoke succeeded or is assumed to have
        // succeeded, since the number is saved as pendingSecret for the end-of-call report.
        if (incomingCallNumber != null && (invokeSucceeded || assumingInvokeSuccess)) {
            CommonLog.debug(logTag, "onUserReceiveIncomingCall");
            notifyIncomingCall(incomingCallTimestamp, incomingCallNumber);
        } else {
            CommonLog.error(logTag, "onUserReceiveIncomingCall but we cannot get the call number or " +
                    "mIsInvokeSuccess||mIsAssumingInvokeSuccess = false ");
        }
    }

    @Override
    public void onCallEnded(long endCallTimestamp) {
        // No number is needed here, only one of the invoke flags.
        if (invokeSucceeded || assumingInvokeSuccess) {
            notifyMtCallEnded(endCallTimestamp);
        } else {
            CommonLog.error(logTag, "mIsInvokeSuccess||mIsAssumingInvokeSuccess = false! onMTCallEnded will not be handled.");
        }
    }

    @Override
    public void onMoCallEnded(String outcomingCallNumber, long endCallTimestamp) {
        // do nothing
    }

    @Override
    public void onCodeInput(String verificationCode) {
        // do nothing
    }

    @Override
    public void cancel() {
        //do nothing
    }

    @Override
    protected ConnectCallback createConnectCallback() {
        return new ConnectCallback() {

            @Override
            public void onInvokeResponse(@Nullable InvokeResponse response) {
                // A null reply is treated as success so that call events are not blocked;
                // invokeSucceeded is left unchanged.
                if (response == null) {
                    CommonLog.debug(logTag, "Having a null InvokeResponse, set mIsAssumingInvokeSuccess = true");
                    assumingInvokeSuccess = true;
                } else {
                    // A non-null reply with false clears invokeSucceeded and ends the verification
                    // with the server's reason; assumingInvokeSuccess keeps its value.
                    invokeSucceeded = response.getRequestInProcess();
                    if (!invokeSucceeded) {
                        final M800VerificationRecord m800VerificationRecord = createRecord();
                        m800VerificationRecord.setSuccess(false);
                        m800VerificationRecord.setFailureReason(response.getFailureReason());
                        onVerificationFinished(m800VerificationRecord);
                    }
                }
            }

            @Override
            public void onCoreInvokeResponse(CoreInvokeResponse coreInvokeResponse) {
                MobileTerminatedController.super.handleInvokeResponse(coreInvokeResponse);
            }

            @Override
            public void onCoreResultResponse(CoreResultResponse response) {
                MobileTerminatedController.super.handleResultResponse(response);
            }

            @Override
            public void onNotifyResponse(NotifyResponse response) {

            }

            @Override
            public void onNotifiedCallEnd(NotifyResponse response) {
                // The end of the call has been reported, so the result is requested next.
                notifyServer();
            }

            @Override
            public void onAccessNumberResponse(AccessNumberResponse response) {
                //Only for MO flow
                CommonLog.error(logTag, "This is MT verification, should not have go to here!");
            }

            @Override
            public void onTwoFactorConfirmationResponse(TwoFactorMethodConfirmationResponse response) {

            }

            @Override
            public void onTwoFactorMethodInvoked(TwoFactorMethodInvocationResponse response) {

            }

            @Override
            public void onError(String reason) {
                MobileTerminatedController.this.onError(reason);
            }

            @Override
            public void onVerificationError(final M800VerificationError error) {
                MobileTerminatedController.this.fail(error);
            }

            @Override
            public void onConnectionError(String reason) {
                final VerificationSession currentRequest = requestHolder.get();

                if (currentRequest != null) {
                    // With resendAllowed the result is requested again; otherwise the error is
                    // only logged and no record is delivered.
                    if (currentRequest.resendAllowed) {
                        notifyServer();
                    } else {
                        CommonLog.error(logTag, "Connection error isNotify2Done = false");
                    }
                }
            }
        };
    }

}
