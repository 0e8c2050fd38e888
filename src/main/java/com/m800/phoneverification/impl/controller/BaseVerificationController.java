/*
 * Holds the flow shared by the phone verification controllers. Each controller keeps weak
 * references to its VerificationSession and ControllerCallback, a VerificationConnector for
 * network calls, and a ConnectCallback built by the subclass whose handlers receive the
 * connector's replies. start sends the core invoke. handleInvokeResponse stores the returned token
 * and service URL on the session and hands control to the subclass through onInvokeSuccess.
 * notifyServer later asks for the result, and handleResultResponse turns it into a record. Results
 * and failures alike are built with createRecord and delivered through onVerificationFinished, and
 * once the session has been collected most operations do nothing.
 */
package com.m800.phoneverification.impl.controller;

import com.m800.phoneverification.api.M800VerificationError;
import com.m800.phoneverification.api.M800VerificationRecord;
import com.m800.phoneverification.impl.CommonLog;
import com.m800.phoneverification.impl.SdkConfig;
import com.m800.phoneverification.impl.VerificationSession;
import com.m800.phoneverification.impl.connect.ConnectCallback;
import com.m800.phoneverification.impl.connect.VerificationConnector;
import com.m800.phoneverification.impl.responseblock.CoreInvokeResponse;
import com.m800.phoneverification.impl.responseblock.CoreResultResponse;

import java.lang.ref.WeakReference;

public abstract class BaseVerificationController {

    private static String logTag = "MTMO " + BaseVerificationController.class.getSimpleName();

    /**
     * Weak, so the controller never keeps the session alive; each method re-reads it with get()
     * and treats null as the request being over.
     */
    protected WeakReference<VerificationSession> requestHolder;
    /**
     * Also weak; once it has been collected, finished records are only logged and never delivered.
     */
    protected WeakReference<ControllerCallback> callbackRef;

    /**
     * Built once in the constructor by the subclass and passed to every connector call, so all
     * replies for this controller come back through its handlers.
     */
    protected ConnectCallback connectCallback;

    /**
     * Copied at construction so onVerificationFinished can still name the request after the
     * session has been collected.
     */
    protected String requestId;
    protected SdkConfig deviceInfo;
    protected VerificationConnector connectClient;

    public BaseVerificationController(VerificationSession holder,
                                      SdkConfig deviceHolder, ControllerCallback controllerCallback) {

        requestHolder = new WeakReference<>(holder);
        callbackRef = new WeakReference<>(controllerCallback);

        // Runs the subclass's createConnectCallback from inside this constructor, before the
        // subclass's own field initializers have run, so implementations must not rely on subclass
        // fields while building the callback.
        connectCallback = createConnectCallback();

        // holder must be non-null, because it is dereferenced here even though only a weak
        // reference is kept.
        this.requestId = holder.requestId;
        this.deviceInfo = deviceHolder;

        connectClient = new VerificationConnector();
    }

    protected abstract ConnectCallback createConnectCallback();

    /**
     * Opens the flow by sending the core invoke with the session fields and device identifiers; if
     * the session is already gone, nothing is sent.
     */
    public void start() {
        VerificationSession currentRequest = requestHolder.get();
        if (currentRequest != null) {
            connectClient.invokeCoreVerification(currentRequest.flowMode, deviceInfo.getSdkVersion(), currentRequest.requestId,
                    currentRequest.countryCode, currentRequest.callCode, currentRequest.phoneNumber,
                    connectCallback, deviceInfo.getDeviceId(), deviceInfo.getHomeMnc(), deviceInfo.getHomeMcc(),
                    deviceInfo.getCurrentMnc(), deviceInfo.getCurrentMcc(), deviceInfo.getSubscriberId(), currentRequest.bundleId);
        }
    }

    /**
     * Requests the result through notifyServer, then aborts the connector's tasks, passing on
     * whether the timeout was the wait for the incoming call; returns the abort result, or false
     * when the session is gone.
     */
    public boolean handleTimeout(boolean isMTIncomingCallTimeout) {
        boolean isAbortSucceeded = false;
        VerificationSession currentRequest = requestHolder.get();
        if(currentRequest != null) {
            // The result request is issued before pending connector tasks are aborted.
            notifyServer();
            isAbortSucceeded = connectClient.abortTasks(isMTIncomingCallTimeout);
        }
        return isAbortSucceeded;
    }

    public abstract void onCallReceived(String incomingCallNumber, long incomingCallTimeStamp);

    public abstract void onCallEnded(long endCallTimestamp);

    /**
     * Outgoing call that made by the SDK flow
     */
    public abstract void onMoCallEnded(String outgoingCallNumber, long outgoingCallTimeStamp);

    public abstract void onCodeInput(String verificationCode);

    abstract public void cancel();

    /**
     * Calls cancelTasks on the connector and returns what it reports; without a session the
     * connector is not touched and false is returned.
     */
    public boolean isAborted() {
        boolean aborted = false;
        VerificationSession currentRequest = requestHolder.get();
        if(currentRequest != null) {
            aborted = connectClient.cancelTasks();
        }
        return aborted;
    }

    protected abstract void onInvokeSuccess(String requestId, String authToken, String serviceUrl);

    /**
     * A null reply, or any null or empty request id, token or URL, fails with CannotGetAuthToken.
     */
    protected void handleInvokeResponse(CoreInvokeResponse coreInvokeResponse) {
        if (coreInvokeResponse == null) {
            fail(M800VerificationError.CannotGetAuthToken);
            return;
        }

        final String requestId = coreInvokeResponse.getRequestId();
        final String authToken = coreInvokeResponse.getAuthorizationToken();
        final String serviceUrl = coreInvokeResponse.getServiceUrl();

        if (requestId == null || authToken == null || serviceUrl == null ||
                requestId.isEmpty() || authToken.isEmpty() || serviceUrl.isEmpty()) {
            fail(M800VerificationError.CannotGetAuthToken);
            return;
        }

        VerificationSession currentRequest = requestHolder.get();
        // A reply for another request is only logged: for a session id A and a reply id B the
        // session is left unchanged, no record is delivered and no further step is taken.
        if (currentRequest == null || !currentRequest.requestId.equals(requestId)) {
            CommonLog.error(logTag, "Current Request is null or requestId doesn't match");
        } else {
            // Stored before onInvokeSuccess, because the later connector calls read the token and
            // service URL from the session.
            currentRequest.authorizationToken = authToken;
            currentRequest.serviceUrl = serviceUrl;
            onInvokeSuccess(requestId, authToken, serviceUrl);
        }
    }

    protected void handleResultResponse(final CoreResultResponse response) {
        // response must be non-null; its failure reason is copied only when the result is false.
        boolean isSuccess = response.getResult();
        final M800VerificationRecord m800VerificationRecord = createRecord();
        m800VerificationRecord.setSuccess(isSuccess);
        if (!isSuccess) {
            m800VerificationRecord.setFailureReason(response.getFailureReason());
        }
        onVerificationFinished(m800VerificationRecord);
    }

    protected void onVerificationFinished(final M800VerificationRecord m800VerificationRecord) {
        // The callback is the only outlet for the record; if it is gone, the record is dropped
        // after a debug line naming the request id.
        ControllerCallback m800ControllerCallback = callbackRef.get();
        if (m800ControllerCallback != null) {
            m800ControllerCallback.onVerificationFinished(m800VerificationRecord);
        } else {
            CommonLog.debug(logTag,
                    String.format("The M800VerificationRecord no longer exists. Request %s ends here.", requestId));
        }
    }

    /**
     * Requests the verification result with the stored token; true only means the request was
     * handed to the connector, not that the server answered.
     */
    protected boolean notifyServer() {
        boolean isNotified = false;
        final VerificationSession currentRequest = requestHolder.get();
        if (currentRequest != null) {
            connectClient.getCoreVerificationResult(currentRequest.requestId, currentRequest.authorizationToken, connectCallback);
            isNotified = true;
        }
        return isNotified;
    }

    protected void onError(String desc) {
        // A failure with a text reason and no error code.
        fail(null, desc);
    }

    protected void fail(M800VerificationError m800VerificationError) {
        fail(m800VerificationError, null);
    }

    /**
     * Either argument may be null: fail(error) leaves the reason null, and onError leaves the
     * error null.
     */
    protected void fail(final M800VerificationError error, String reason) {
        M800VerificationRecord record = createRecord();
        record.setSuccess(false);
        record.setError(error);
        record.setFailureReason(reason);
        onVerificationFinished(record);
    }

    /**
     * Fills the start time, flow mode and request id from the session and stamps the end time now;
     * if the session is gone, the record keeps only its defaults, with no times set.
     */
    protected M800VerificationRecord createRecord() {
        final M800VerificationRecord record = new M800VerificationRecord();
        VerificationSession m800VerificationHolder = requestHolder.get();
        if (m800VerificationHolder != null) {
            record.setStartTime(m800VerificationHolder.startTime);
            record.setEndTime(System.currentTimeMillis());
            record.setM800FlowMode(m800VerificationHolder.flowMode);
            record.setRequestId(m800VerificationHolder.requestId);
        }
        return record;
    }

}
