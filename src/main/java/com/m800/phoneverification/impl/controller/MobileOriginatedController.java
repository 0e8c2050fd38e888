/*
 * Runs the mobile-originated flow, where the device itself places a call to a number obtained from
 * the server. After the core invoke, onInvokeSuccess requests an access number.
 * onAccessNumberResponse keeps it in a field and submits the invoke, and an in-progress
 * onInvokeResponse then dials that number after a delay. When the outgoing call ends,
 * onMoCallEnded marks the session and reports the call, onNotifiedCallEnd asks for the result, and
 * the base class delivers it. The handlers for incoming calls, code input and cancel do nothing
 * here.
 */
package com.m800.phoneverification.impl.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.m800.phoneverification.api.M800FlowMode;
import com.m800.phoneverification.api.M800VerificationError;
import com.m800.phoneverification.api.M800VerificationProgressCallback;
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

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nonnull;

public class MobileOriginatedController extends BaseVerificationController {

    private static final String logTag = "MTMO" + MobileOriginatedController.class.getSimpleName();

    /**
     * Set only by onAccessNumberResponse and read when onInvokeResponse places the call; it stays
     * null until then.
     */
    private String accessNumber = null;

    public MobileOriginatedController(VerificationSession holder,
                                      SdkConfig deviceHolder, ControllerCallback controllerCallback) {
        super(holder, deviceHolder, controllerCallback);
    }

    /**
     * Sends the second invoke with the token and service URL stored by handleInvokeResponse; it
     * runs only after the access number has been stored, so onInvokeResponse can use it.
     */
    private void submitInvoke() {
        final VerificationSession currentRequest = requestHolder.get();

        if (currentRequest != null) {
            connectClient.invokeVerification(currentRequest.authorizationToken, currentRequest.flowMode,
                    deviceInfo.getSdkVersion(), currentRequest.requestId, currentRequest.countryCode,
                    currentRequest.callCode, currentRequest.phoneNumber, connectCallback,
                    deviceInfo.getDeviceId(), deviceInfo.getHomeMnc(), deviceInfo.getHomeMcc(),
                    deviceInfo.getCurrentMnc(), deviceInfo.getCurrentMcc(), deviceInfo.getSubscriberId(),
                    currentRequest.serviceUrl);
        } else {
            CommonLog.debug(logTag, "currentRequest no longer exist");
        }
    }

    /**
     * The roaming state comes from the controller callback; if the session or the callback is
     * gone, no request is sent and only a log line is written.
     */
    private void requestAccessNumber() {
        final VerificationSession currentRequest = requestHolder.get();
        final ControllerCallback m800ControllerCallback = callbackRef.get();

        if ((currentRequest != null) && (m800ControllerCallback != null)) {
            boolean isRoaming = m800ControllerCallback.isRoaming();
            connectClient.getAccessNumber(currentRequest.countryCode, isRoaming, currentRequest.serviceUrl, connectCallback);
        } else {
            CommonLog.debug(logTag, "currentRequest no longer exist");
        }
    }

    /**
     * Checks everything needed, then dials through an ACTION_CALL intent started on a timer; each
     * failure before the task is scheduled ends the verification with its own error.
     */
    private void makeOutgoingCall(final String accessNumber) {
        final VerificationSession currentRequest = requestHolder.get();
        final ControllerCallback m800ControllerCallback = callbackRef.get();

        // Without the callback the verification fails before setMoCallStarted is reached.
        if (m800ControllerCallback == null) {
            CommonLog.error(logTag, "controllerCallback no longer exist");
            fail(M800VerificationError.FailedToMakeMOOutgoingCall);
            return;
        }

        // Marked before the remaining checks, so it is set even when the call is never placed.
        m800ControllerCallback.setMoCallStarted(true);

        // The literal text "null" is treated like a missing number, as is an empty string.
        if (currentRequest == null || accessNumber == null || accessNumber.equals("null") || accessNumber.isEmpty()) {
            CommonLog.error(logTag, "accessNumber " + (accessNumber == null ? "null" : accessNumber));
            fail(M800VerificationError.CannotGetAccessNumber);
        } else {
            // Stored on the session, and the dialed tel: URI is built from this stored copy.
            currentRequest.accessNumber = accessNumber;
            WeakReference<M800VerificationProgressCallback> progressDelegateRef = currentRequest.progressCallbackRef;
            M800VerificationProgressCallback progressDelegate = progressDelegateRef.get();
            Context context = null;
            // The context comes from the app's progress callback; without one, no call can be
            // started and the verification fails.
            if (progressDelegate != null) {
                context = progressDelegate.getContextToMakeMOCall();
            }

            if (context == null) {
                CommonLog.error(logTag, "Cannot get start making MO outgoing call");
                fail(M800VerificationError.FailedToMakeMOOutgoingCall);
            } else {
                final TelephonyManager tm = (TelephonyManager) (context).getSystemService(Context.TELEPHONY_SERVICE);
                // Only an absent SIM is rejected here; any other SIM state still proceeds to the
                // call.
                if (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
                    CommonLog.error(logTag, "Cannot make call on this device." + M800VerificationError.NoSIMCard.getDescription());
                    fail(M800VerificationError.NoSIMCard);
                } else {
                    // ACTION_CALL dials without asking the user and needs the CALL_PHONE
                    // permission; FLAG_ACTIVITY_NEW_TASK lets the activity start from a
                    // non-activity context.
                    final Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("tel:" + currentRequest.accessNumber));

                    // When several activities can handle the call intent, pick the system phone app explicitly.
                    List<ResolveInfo> infoList = context.getPackageManager().queryIntentActivities(intent, 0);

                    // With zero or one handler the intent stays implicit; with several, the first
                    // one whose package is com.android.phone, in any case, or exactly
                    // com.android.server.telecom is chosen.
                    if (infoList.size() > 1) {
                        for (ResolveInfo info : infoList) {
                            ActivityInfo activityInfo = info.activityInfo;
                            String packageName = activityInfo.applicationInfo.packageName;
                            ComponentName comp =
                                    new ComponentName(packageName,
                                            activityInfo.name);

                            if ("com.android.phone".equalsIgnoreCase(packageName)
                                    || "com.android.server.telecom".equals(packageName)) {
                                intent.setComponent(comp);
                                break;
                            }
                        }

                        // Several handlers but no system phone package among them: the
                        // verification fails instead of leaving the choice to the system.
                        if (intent.getComponent() == null) {
                            CommonLog.error(logTag, M800VerificationError.FailedToMakeMOOutgoingCall.getDescription());
                            fail(M800VerificationError.FailedToMakeMOOutgoingCall);
                            return;
                        }
                    }

                    // Start the call after the delay given by the controller callback.
                    final Context finalContext = context;
                    // The task re-checks the session when it fires, so a request that ended during
                    // the delay places no call and reports nothing.
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (requestHolder.get() != null) {
                                // Runs on the timer's background thread, not the caller's thread.
                                finalContext.startActivity(intent);
                            } else {
                                CommonLog.error(logTag, "Won't make any outgoing call and no error message would be delivered, the request is no longer exist.");
                            }
                        }
                    };

                    // A new named Timer is created for every call attempt.
                    Timer timer = new Timer("DelayMakeMOCall");
                    // Timer.schedule treats the delay as milliseconds, so a value of 3000 starts
                    // the call about three seconds after this line.
                    timer.schedule(timerTask, m800ControllerCallback.getMoCallDelay());
                    CommonLog.debug(logTag, "Start Call with delay : " + m800ControllerCallback.getMoCallDelay());
                }
            }
        }
    }

    private void notifyCallEnded(long endCallTimestamp, String outcomingCallNumber) {
        final VerificationSession currentRequest = requestHolder.get();
        if (currentRequest != null) {
            // Only the first end of the outgoing call is reported.
            if (currentRequest.verificationTimeout < 0) {
                // verificationTimeout doubles as the sent flag, and any negative value means not
                // yet reported: an end at 5000 stores 5000 and sends it, and a second end at 6000
                // finds 5000 and only logs.
                currentRequest.verificationTimeout = endCallTimestamp;
                // The dialed number passed by the caller is reported together with the stored end
                // timestamp.
                connectClient.notifyCallOut(currentRequest.authorizationToken, currentRequest.requestId,
                        outcomingCallNumber, currentRequest.callCode, currentRequest.phoneNumber,
                        currentRequest.verificationTimeout, currentRequest.serviceUrl, connectCallback);
            } else {
                CommonLog.debug(logTag, "The current request has notify the end of outgoing call already. Will do nothing.");
            }
        } else {
            CommonLog.debug(logTag, "currentRequest no longer exist");
        }
    }

    @Override
    protected void onInvokeSuccess(final String requestId, String authToken, String serviceUrl) {
        // The token and URL are already on the session, so the access number request is the next
        // step.
        requestAccessNumber();
    }

    @Override
    public void onCallReceived(String incomingCallNumber, long incomingCallTimestamp) {
        // do nothing
    }

    @Override
    public void onCallEnded(long endCallTimestamp) {
        // do nothing
    }

    @Override
    public void onMoCallEnded(String outcomingCallNumber, long endCallTimestamp) {
        CommonLog.debug(logTag, "onMOCallEnded");
        final VerificationSession currentRequest = requestHolder.get();
        if (currentRequest != null) {
            // Set before the call is reported, so a connection error from here on makes
            // onConnectionError request the result instead of failing.
            currentRequest.codeSubmitted = true;
            notifyCallEnded(endCallTimestamp, outcomingCallNumber);
        } else {
            CommonLog.debug(logTag, "currentRequest no longer exist");
        }
    }

    @Override
    public void onCodeInput(String verificationCode) {
        // do nothing
    }

    @Override
    public void cancel() {
        // do nothing
    }

    @Override
    protected ConnectCallback createConnectCallback() {
        return new ConnectCallback() {

            @Override
            public void onInvokeResponse(@Nonnull InvokeResponse response) {
                // A request that is not in process ends the verification with the server's failure
                // reason; otherwise the call is placed to the access number stored earlier.
                boolean isInProgress = response.getRequestInProcess();
                if (!isInProgress) {
                    //MO Flow
                    CommonLog.error(logTag, "isInProgress = false");
                    final M800VerificationRecord m800VerificationRecord = createRecord();
                    m800VerificationRecord.setSuccess(false);
                    m800VerificationRecord.setFailureReason(response.getFailureReason());
                    onVerificationFinished(m800VerificationRecord);
                } else {
                    //MO Flow
                    makeOutgoingCall(accessNumber);
                }
            }

            @Override
            public void onCoreInvokeResponse(CoreInvokeResponse coreInvokeResponse) {
                // Both core replies go straight to the shared handling in the base class.
                MobileOriginatedController.super.handleInvokeResponse(coreInvokeResponse);
            }

            @Override
            public void onCoreResultResponse(CoreResultResponse response) {
                MobileOriginatedController.super.handleResultResponse(response);
            }

            @Override
            public void onNotifyResponse(NotifyResponse response) {
                CommonLog.error(logTag, "Should not have go to here: onNotifiedIncomingCall");
            }

            @Override
            public void onNotifiedCallEnd(NotifyResponse response) {
                // Once the end of the outgoing call has been reported, the result is requested
                // next.
                notifyServer();
            }

            @Override
            public void onAccessNumberResponse(AccessNumberResponse response) {
                final String accessNumber = response.getAccessNumber();

                // A null or empty access number fails the verification.
                if (accessNumber != null && !accessNumber.isEmpty()) {
                    // Sets the outer field, not this local; it must be set before submitInvoke so
                    // the later onInvokeResponse can dial it.
                    MobileOriginatedController.this.accessNumber = accessNumber;
                    submitInvoke();
                } else {
                    CommonLog.error(logTag, "accessNumber " + (accessNumber == null ? "null" : accessNumber));
                    fail(M800VerificationError.CannotGetAccessNumber);
                }
            }

            @Override
            public void onTwoFactorConfirmationResponse(TwoFactorMethodConfirmationResponse response) {

            }

            @Override
            public void onTwoFactorMethodInvoked(TwoFactorMethodInvocationResponse response) {

            }

            @Override
            public void onError(String reason) {
                MobileOriginatedController.this.onError(reason);
            }

            @Override
            public void onVerificationError(final M800VerificationError error) {
                // The connector's error code ends the verification with no text reason.
                MobileOriginatedController.this.fail(error);
            }

            @Override
            public void onConnectionError(String reason) {
                // Only MobileOriginated sessions are handled: once the call has ended
                // (codeSubmitted), the result is requested again, and before that the reason fails
                // the verification; a collected session ignores the error.
                final VerificationSession currentRequest = requestHolder.get();

                if (currentRequest != null) {
                    if (currentRequest.flowMode == M800FlowMode.MobileOriginated) {
                        if (currentRequest.codeSubmitted) {
                            notifyServer();
                        } else {
                            onError(reason);
                        }
                    } else {
                        CommonLog.error(logTag, "Not MO call?!");
                    }
                }
            }
        };
    }


}
