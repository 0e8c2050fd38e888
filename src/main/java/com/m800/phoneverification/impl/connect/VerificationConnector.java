/*
 * Builds and sends the signed JSON requests behind phone-number verification: core invoke and
 * result polling, verification invoke, call notifications, access-number lookup, SMS and IVR
 * invocation, and two-factor confirmation. Most public methods serialize a JSON body and take an
 * MD5 hex digest of it. From one timestamp they also derive a nonce and a GMT date, wrap the body
 * in a StringEntity, and hand everything to an anonymous RequestTask. That task's onResult,
 * onResultAbnormal, onTaskFailed and onSslException hooks parse the reply with Gson and route it
 * to a ConnectCallback. Registered tasks are held through weak references so abortTasks and
 * cancelTasks can stop them. Retry counters are connector fields, so overlapping calls of the same
 * kind share one count.
 */
package com.m800.phoneverification.impl.connect;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.m800.phoneverification.api.M800FlowMode;
import com.m800.phoneverification.api.M800VerificationError;
import com.m800.phoneverification.impl.CommonLog;
import com.m800.phoneverification.impl.connect.ApiConstants.ApiParam;
import com.m800.phoneverification.impl.responseblock.AccessNumberResponse;
import com.m800.phoneverification.impl.responseblock.CoreInvokeResponse;
import com.m800.phoneverification.impl.responseblock.CoreResultResponse;
import com.m800.phoneverification.impl.responseblock.InvokeResponse;
import com.m800.phoneverification.impl.responseblock.NotifyResponse;
import com.m800.phoneverification.impl.responseblock.TwoFactorMethodConfirmationResponse;
import com.m800.phoneverification.impl.responseblock.TwoFactorMethodInvocationResponse;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.SSLException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class VerificationConnector {
    private static final String TAG = "MTMO " + VerificationConnector.class.getSimpleName();

    /**
     * Lowercase hex lookup table indexed by a 4-bit value from 0 to 15; toHexString reads two
     * entries per input byte.
     */
    private static char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * One shared generator for the random prefix in generateNonce; it is static, so every
     * connector instance draws from it.
     */
    private static final SecureRandom NONCE_RANDOM = new SecureRandom();

    /**
     * Each counter is reset by the method that starts its request and advanced by that request's
     * failure hook. notifyAttempts serves both notifyCallOut and notifyCallEnds. resultAttempts
     * serves getCoreVerificationResult, and accessNumberAttempts serves getAccessNumber.
     */
    private int notifyAttempts = 0;
    private int resultAttempts = 0;
    private int accessNumberAttempts = 0;

    /**
     * Weak references let finished tasks be garbage-collected while still listed. The entries
     * themselves are removed only by clearTasks, so the set keeps growing with each registered
     * request until an abort, cancel or clear. notifyCallIncoming and getAccessNumber never add
     * their tasks here.
     */
    private final HashSet<WeakReference<RequestTask>> activeTasks = new HashSet<>();

    /**
     * Calls abort(isMTIncomingCall) on every task still reachable through the set and skips
     * references whose task has been collected. It returns true if at least one task reported that
     * it aborted, and false for an empty set.
     */
    public boolean abortTasks(boolean isMTIncomingCall) {
        boolean isAborted = false;
        synchronized (activeTasks) {
            for (WeakReference<RequestTask> ref : activeTasks) {
                RequestTask verificationTask = ref.get();
                if (verificationTask != null) {
                    if (verificationTask.abort(isMTIncomingCall)) {
                        isAborted = true;
                    }
                }
            }
        }
        // The set is emptied even when no task aborted, so a later abort or cancel only sees
        // requests started after this call.
        clearTasks();
        return isAborted;
    }

    /**
     * Same walk as abortTasks, but it stops tasks through abortManually, which takes no MT-call
     * flag. It returns true if any live task reported that it aborted, and the set is always
     * cleared afterwards.
     */
    public boolean cancelTasks() {
        boolean isAborted = false;

        synchronized (activeTasks) {
            for (WeakReference<RequestTask> ref : activeTasks) {
                RequestTask verificationTask = ref.get();
                if (verificationTask != null) {
                    if (verificationTask.abortManually()) {
                        isAborted = true;
                    }
                }
            }
        }
        clearTasks();

        return isAborted;
    }

    /**
     * Adds a weak reference only, so registering a task does not keep it alive; a new reference is
     * added on each call even for a task already present.
     */
    private void addTask(RequestTask task) {
        activeTasks.add(new WeakReference<>(task));
    }

    /**
     * Drops the references only and does not stop any request; tasks already sent keep running and
     * still deliver to their callbacks.
     */
    public void clearTasks() {
        activeTasks.clear();
    }

    /**
     * Starts a core verification against the fixed ApiConstants.CORE_SERVICE_URL rather than a
     * caller-supplied URL. The body carries the flow mode under the method key, device and network
     * identifiers, the SDK version, a hardware identifier and the bundle id. A parsed
     * CoreInvokeResponse goes to onCoreInvokeResponse, and failures become onVerificationError or
     * onError. If the body cannot be built, the callback gets onError("Information not valid") and
     * nothing is sent.
     */
    public void invokeCoreVerification(@Nonnull final M800FlowMode m800FlowMode,
                                       @Nonnull String verificationSdkVersion,
                                       @Nonnull final String requestId,
                                       @Nonnull String countryCode,
                                       @Nonnull String callCode,
                                       @Nonnull String phoneNumber,
                                       @Nonnull final ConnectCallback verificationCallBack,

                                       @Nonnull String deviceId,
                                       @Nullable String homeMnc,
                                       @Nullable String homeMcc,
                                       @Nullable String currentMnc,
                                       @Nullable String currentMcc, @Nullable String cellularSubscriberId,
                                       @Nonnull String bundleId) {

        String method = ApiConstants.CORE_INVOKE_METHOD;
        long currentTime = System.currentTimeMillis();
        String md5String = "";
        String formattedDate = "";
        String nonce = "";
        StringEntity se = null;
        String jsonString = "";
        try {

            JSONObject jsonobj = new JSONObject();
            jsonobj.put(ApiParam.requestId.name(), requestId);
            jsonobj.put(ApiParam.countryCode.name(), countryCode);
            // Country calling code and local number are joined with no separator, so callCode "1"
            // and phoneNumber "5550100" are sent as "15550100".
            jsonobj.put(ApiParam.phoneNumber.name(), callCode + phoneNumber);
            jsonobj.put(ApiParam.mobileOSType.name(), "ANDROID");
            jsonobj.put(ApiParam.mobileOSVersion.name(), ApiConstants.OS_VERSION);
            jsonobj.put(ApiParam.deviceId.name(), deviceId);

            jsonobj.put(ApiParam.method.name(), m800FlowMode.name());
            jsonobj.put(ApiParam.applicationKey.name(), ApiConstants.APPLICATION_KEY);
            jsonobj.put(ApiParam.developerKey.name(), ApiConstants.DEVELOPER_KEY);
            // The timestamp field, the nonce and the HTTP date all come from the same currentTime,
            // so the three values agree on a single instant.
            jsonobj.put(ApiParam.timestamp.name(), String.valueOf(currentTime));
            // With org.json, putting a null value removes the key, so any null MNC, MCC or
            // subscriber id is left out of the body instead of being sent as null.
            jsonobj.put(ApiParam.homeMnc.name(), homeMnc);
            jsonobj.put(ApiParam.homeMcc.name(), homeMcc);
            jsonobj.put(ApiParam.currentMnc.name(), currentMnc);
            jsonobj.put(ApiParam.currentMcc.name(), currentMcc);
            jsonobj.put(ApiParam.cellularSubscriberId.name(), cellularSubscriberId);
            jsonobj.put(ApiParam.verificationSdkVersion.name(), verificationSdkVersion);
            jsonobj.put(ApiParam.hardwareIdentifier.name(), ApiConstants.HARDWARE_IDENTIFIER);
            jsonobj.put(ApiParam.bundleIdentifier.name(), bundleId);
            jsonString = jsonobj.toString();
            // When serialization gives null, se stays null and the method falls through to the
            // onError("Information not valid") branch below.
            if (jsonString != null) {
                CommonLog.debug(TAG, "invokeCoreVerification");

                // The digest is taken over the exact string that becomes the entity, so the MD5
                // value matches the bytes of the body only as long as both come from this same
                // jsonString.
                md5String = md5Hex(jsonString);
                nonce = generateNonce(currentTime);
                formattedDate = formatHttpDate(currentTime);
                se = new StringEntity(jsonString, "application/json", "UTF8");
            } else {
                CommonLog.error(TAG, "invokeCoreVerification jsonString is null");
            }
        } catch (JSONException je) {
            CommonLog.errorWithThrowable(TAG, "invokeCoreVerification", je);
        } catch (UnsupportedEncodingException ue) {
            CommonLog.errorWithThrowable(TAG, "invokeCoreVerification", ue);
        }

        if (se != null) {
            CommonLog.debug(TAG, String.format("Start core  %s: %s", m800FlowMode, requestId));
            RequestTask task = new RequestTask(ApiConstants.CORE_SERVICE_URL + method, se, nonce, jsonString, md5String, formattedDate, verificationCallBack) {
                @Override
                void onResult(String strResult) {
                    CommonLog.debug(TAG, String.format("Succeed core %s  : %s", m800FlowMode, requestId));
                    try {
                        Gson gson = new Gson();
                        // Any parse or callback exception is caught and only logged, so a success
                        // response that does not fit CoreInvokeResponse produces no callback at
                        // all.
                        final CoreInvokeResponse result = gson.fromJson(strResult, CoreInvokeResponse.class);
                        callback.onCoreInvokeResponse(result);
                    } catch (Exception e) {
                        CommonLog.error(TAG, String.format("Fail to cast CoreInvokeResponseBlock: %s", e));
                    }
                }

                @Override
                void onResultAbnormal(String strResult) {
                    CommonLog.error(TAG, "Abnormal invokeCoreVerification :" + requestId);
                    callback.onError(strResult);
                }

                @Override
                void onTaskFailed(String reason) {
                    CommonLog.error(TAG, "taskFailed invokeCoreVerification :" + requestId);

                    // Flags are tested in a fixed order: timeout first, then manual abort, then
                    // plain failure. A task that is both timed out and manually aborted therefore
                    // reports a timeout, with MTCallTimeout chosen when the MT incoming-call flag
                    // is set.
                    if (isTimedOut) {
                        if (isMTIncomingCall) {
                            callback.onVerificationError(M800VerificationError.MTCallTimeout);
                        } else {
                            callback.onVerificationError(M800VerificationError.VerificationTimeout);
                        }
                    } else if (isAbortedManually) {
                        callback.onVerificationError(M800VerificationError.VerificationAbortedManually);
                    } else {
                        // The error text is the enum name, a newline, and the failure reason, for
                        // example "ConnectionError" followed by a line holding the reason. This
                        // request is not retried.
                        callback.onError(M800VerificationError.ConnectionError.name() + "\n" + reason);
                    }
                }

                @Override
                void onSslException(SSLException e) {
                    // An SSL failure is handled exactly like any other failure, using the
                    // exception message as the reason, so the timeout and abort flags still take
                    // precedence.
                    onTaskFailed(e.getMessage());
                }
            };
            // Registering before sending lets abortTasks or cancelTasks reach the request while it
            // is in flight.
            addTask(task);
            task.send(30000L);
        } else {
            verificationCallBack.onError("Information not valid");
        }
    }

    /**
     * Asks the core service for the outcome of an earlier core invocation, identified by requestId
     * and authorizationToken. A parsed CoreResultResponse goes to onCoreResultResponse. Plain
     * failures are re-sent immediately, without delay, up to a shared attempt limit before onError
     * is called.
     */
    public void getCoreVerificationResult(@Nonnull String requestId,
                                          @Nonnull String authorizationToken,
                                          @Nonnull final ConnectCallback verifcationCallBack
    ) {
        String method = ApiConstants.CORE_RESULT_METHOD;
        long currentTime = System.currentTimeMillis();
        String md5String = "";
        String formattedDate = "";
        String nonce = "";
        StringEntity se = null;
        String jsonString = "";
        try {

            JSONObject jsonobj = new JSONObject();
            jsonobj.put(ApiParam.requestId.name(), requestId);
            jsonobj.put(ApiParam.authorizationToken.name(), authorizationToken);
            jsonString = jsonobj.toString();
            if (jsonString != null) {
                CommonLog.debug(TAG, "getCoreVerificationResult");

                md5String = md5Hex(jsonString);
                nonce = generateNonce(currentTime);
                formattedDate = formatHttpDate(currentTime);
                se = new StringEntity(jsonString, "application/json", "UTF8");
            } else {
                CommonLog.error(TAG, "getCoreVerificationResult jsonString is null");
            }
        } catch (JSONException je) {
            CommonLog.errorWithThrowable(TAG, "getCoreVerificationResult", je);
        } catch (UnsupportedEncodingException ue) {
            CommonLog.errorWithThrowable(TAG, "getCoreVerificationResult", ue);
        }

        if (se != null) {
            CommonLog.debug(TAG, String.format("Start getCoreVerificationResult %s", requestId));
            // The counter is reset only when a body was built, and it lives on the connector, so a
            // second overlapping result request restarts the count for both.
            resultAttempts = 0;
            RequestTask task = new RequestTask(ApiConstants.CORE_SERVICE_URL + method, se, nonce, jsonString, md5String, formattedDate, verifcationCallBack) {
                @Override
                void onResult(String strResult) {
                    CommonLog.debug(TAG, String.format("Succeed getCoreVerificationResult : %s", requestId));
                    try {
                        Gson gson = new Gson();
                        final CoreResultResponse result = gson.fromJson(strResult, CoreResultResponse.class);
                        callback.onCoreResultResponse(result);
                    } catch (Exception e) {
                        CommonLog.error(TAG, String.format("Fail to cast CoreInvokeResponseBlock: %s", e));
                    }
                }

                @Override
                void onResultAbnormal(String strResult) {
                    CommonLog.error(TAG, "Abnormal getCoreVerificationResult: " + requestId + " " + strResult);
                    callback.onError(strResult);
                }

                @Override
                void onTaskFailed(String reason) {
                    CommonLog.error(TAG, "taskfailed getCoreVerificationResult: " + requestId);
                    if (isTimedOut) {
                        if (isMTIncomingCall) {
                            callback.onVerificationError(M800VerificationError.MTCallTimeout);
                        } else {
                            callback.onVerificationError(M800VerificationError.VerificationTimeout);
                        }
                    } else if (isAbortedManually) {
                        callback.onVerificationError(M800VerificationError.VerificationAbortedManually);
                    } else if (resultAttempts <= 3) {
                        // The same task object is sent again with its original nonce, date and
                        // digest; the counter is only advanced after send returns.
                        send(30000L);
                        resultAttempts++;
                    } else {
                        callback.onError(M800VerificationError.ConnectionError.name() + "\n" + reason);

                    }
                }

                @Override
                void onSslException(SSLException e) {
                    onTaskFailed(e.getMessage());
                }
            };
            addTask(task);
            task.send(30000L);

        } else {
            verifcationCallBack.onError("Information not valid");
        }
    }

    /**
     * Invokes a verification flow against the caller's serviceUrl with an existing authorization
     * token. Unlike invokeCoreVerification, the flow mode goes under flowType and no hardware or
     * bundle identifier is sent. A parsed InvokeResponse goes to onInvokeResponse. Timeouts and
     * manual aborts become onVerificationError, and other failures become onConnectionError
     * without any retry.
     */
    public void invokeVerification(@Nonnull String authToken,
                                   @Nonnull final M800FlowMode flowType,
                                   @Nonnull String verificationSdkVersion,
                                   @Nonnull final String requestId,
                                   @Nonnull String countryCode,
                                   @Nonnull String callCode,
                                   @Nonnull String phoneNumber,
                                   @Nonnull final ConnectCallback verifcationCallBack,
                                   @Nonnull String deviceId,
                                   String homeMnc,
                                   String homeMcc,
                                   String currentMnc,
                                   String currentMcc, String cellularSubscriberId,
                                   @Nonnull String serviceUrl
    ) {

        String method = ApiConstants.INVOKE_METHOD;
        long currentTime = System.currentTimeMillis();
        String md5String = "";
        String formattedDate = "";
        String nonce = "";
        StringEntity se = null;
        String jsonString = "";
        try {

            JSONObject jsonobj = new JSONObject();
            jsonobj.put(ApiParam.authorizationToken.name(), authToken);
            jsonobj.put(ApiParam.flowType.name(), flowType.name());
            jsonobj.put(ApiParam.mobileOSType.name(), "ANDROID");
            jsonobj.put(ApiParam.mobileOSVersion.name(), ApiConstants.OS_VERSION);
            jsonobj.put(ApiParam.deviceId.name(), deviceId);
            jsonobj.put(ApiParam.requestId.name(), requestId);
            jsonobj.put(ApiParam.countryCode.name(), countryCode);
            jsonobj.put(ApiParam.phoneNumber.name(), callCode + phoneNumber);
            jsonobj.put(ApiParam.timestamp.name(), String.valueOf(currentTime));
            jsonobj.put(ApiParam.applicationKey.name(), ApiConstants.APPLICATION_KEY);
            jsonobj.put(ApiParam.developerKey.name(), ApiConstants.DEVELOPER_KEY);
            jsonobj.put(ApiParam.verificationSdkVersion.name(), verificationSdkVersion);
            jsonobj.put(ApiParam.homeMnc.name(), homeMnc);
            jsonobj.put(ApiParam.homeMcc.name(), homeMcc);
            jsonobj.put(ApiParam.currentMnc.name(), currentMnc);
            jsonobj.put(ApiParam.currentMcc.name(), currentMcc);
            jsonobj.put(ApiParam.cellularSubscriberId.name(), cellularSubscriberId);

            jsonString = jsonobj.toString();
            if (jsonString != null) {
                CommonLog.debug(TAG, "invokeVerification");

                md5String = md5Hex(jsonString);
                nonce = generateNonce(currentTime);
                formattedDate = formatHttpDate(currentTime);
                se = new StringEntity(jsonString, "application/json", "UTF8");
            } else {
                CommonLog.error(TAG, "getCoreVerificationResult jsonString is null");
            }
        } catch (JSONException je) {
            CommonLog.errorWithThrowable(TAG, "invokeVerification: " + requestId, je);
        } catch (UnsupportedEncodingException ue) {
            CommonLog.errorWithThrowable(TAG, "invokeVerification: " + requestId, ue);
        }

        if (se != null) {
            CommonLog.debug(TAG, String.format("Start  %s: %s", flowType, requestId));
            RequestTask task = new RequestTask(serviceUrl + method, se, nonce, jsonString, md5String, formattedDate, verifcationCallBack) {
                @Override
                void onResult(String strResult) {
                    CommonLog.debug(TAG, String.format("Succeed invokeVerification  %s  : %s", flowType, requestId));
                    try {
                        Gson gson = new Gson();
                        final InvokeResponse result = gson.fromJson(strResult, InvokeResponse.class);
                        callback.onInvokeResponse(result);
                    } catch (Exception e) {
                        CommonLog.error(TAG, String.format("Fail to cast InvokeResponseBlock: %s", e));
                    }
                }

                @Override
                void onResultAbnormal(String strResult) {
                    CommonLog.error(TAG, "Abnormal invokeVerification:" + requestId);
                    callback.onError(strResult);
                }

                @Override
                void onTaskFailed(String reason) {
                    CommonLog.error(TAG, "taskFailed invokeVerification: " + requestId);
                    if (isTimedOut) {
                        if (isMTIncomingCall) {
                            callback.onVerificationError(M800VerificationError.MTCallTimeout);
                        } else {
                            callback.onVerificationError(M800VerificationError.VerificationTimeout);
                        }
                    } else if (isAbortedManually) {
                        callback.onVerificationError(M800VerificationError.VerificationAbortedManually);
                    } else {
                        // Plain connection failures go to onConnectionError, not onError.
                        callback.onConnectionError(M800VerificationError.ConnectionError.name() + "\n" + reason);

                    }
                }

                @Override
                void onSslException(SSLException e) {
                    CommonLog.error(TAG, "invoke get SSLException");
                    // In the MobileTerminated flow an SSL failure is reported as a null
                    // InvokeResponse, not as an error, so onInvokeResponse must accept null. Every
                    // other flow treats the SSL failure like any other failure.
                    if (flowType == M800FlowMode.MobileTerminated) {
                        callback.onInvokeResponse((InvokeResponse) null);
                    } else {
                        onTaskFailed(e.getMessage());
                    }
                }
            };
            addTask(task);
            task.send(30000L);
        } else {
            verifcationCallBack.onError("Information not valid");
        }
    }


    /**
     * Tells the service that an incoming call was seen, sending its caller identity with the
     * action fixed to DECLINED, and passes the parsed NotifyResponse to onNotifyResponse. The task
     * is never passed to addTask, so abortTasks and cancelTasks cannot reach it, and it is sent
     * once with no retry.
     */
    public void notifyCallIncoming(@Nonnull String authToken,
                                   String requestId,
                                   String callerId,
                                   String callCode,
                                   String phoneNumber,
                                   ConnectCallback verificationCallBack,
                                   String serviceUrl) {

        String method = ApiConstants.NOTIFY_METHOD;
        long currentTime = System.currentTimeMillis();
        String md5String = "";
        String formattedDate = "";
        String nonce = "";
        StringEntity se = null;
        String jsonString = "";
        try {

            JSONObject jsonobj = new JSONObject();
            jsonobj.put(ApiParam.authorizationToken.name(), authToken);
            jsonobj.put(ApiParam.requestId.name(), requestId);
            jsonobj.put(ApiParam.callerIdentity.name(), callerId);
            jsonobj.put(ApiParam.timestamp.name(), String.valueOf(currentTime));
            jsonobj.put(ApiParam.phoneNumber.name(), callCode + phoneNumber);
            // The three notify methods all send the same constant call action; only the method
            // path and the extra timestamp field differ.
            jsonobj.put(ApiParam.callAction.name(), "DECLINED");
            jsonString = jsonobj.toString();
            if (jsonString != null) {
                CommonLog.debug(TAG, "notifyCallIncoming");

                md5String = md5Hex(jsonString);
                nonce = generateNonce(currentTime);
                formattedDate = formatHttpDate(currentTime);
                se = new StringEntity(jsonString, "application/json", "UTF8");
            } else {
                CommonLog.error(TAG, "notifyCallIncoming jsonString is null");
            }
        } catch (JSONException je) {
            CommonLog.errorWithThrowable(TAG, "notifyCallIncoming: ", je);
        } catch (UnsupportedEncodingException ue) {
            CommonLog.errorWithThrowable(TAG, "notifyCallIncoming: ", ue);
        }

        if (se != null) {
            RequestTask task = new RequestTask(serviceUrl + method, se, nonce, jsonString, md5String, formattedDate, verificationCallBack) {
                @Override
                void onResult(String strResult) {

                    try {
                        Gson gson = new Gson();
                        NotifyResponse result = gson.fromJson(strResult, NotifyResponse.class);
                        callback.onNotifyResponse(result);
                    } catch (JsonSyntaxException e) {
                        CommonLog.errorWithThrowable(TAG, "Fail to cast NotifyResponseBlock: ", e);
                    }

                }

                // An abnormal result and a failed task are both only logged. In those cases the
                // callback receives nothing, so the caller cannot learn that this notification
                // failed.
                @Override
                void onResultAbnormal(String strResult) {
                    CommonLog.error(TAG, "notifyCallIncoming resultAbnormal");
                }

                @Override
                void onTaskFailed(String reason) {
                    CommonLog.error(TAG, "notifyCallIncoming taskFailed");
                }

                @Override
                void onSslException(SSLException e) {
                    onTaskFailed(e.getMessage());
                }
            };
            task.send(30000L);
        } else {
            verificationCallBack.onError("Information not valid for the Notify request.");
        }
    }


    /**
     * Reports an outgoing call to NOTIFY_CALL_OUT_METHOD under the caller's serviceUrl. It shares
     * sendRequest, and with it the notifyAttempts counter and the onNotifiedCallEnd result path,
     * with notifyCallEnds. A missing body gives onError with a NotifyOut-specific message.
     */
    public void notifyCallOut(@Nonnull String authToken,
                              String requestId,
                              String callerId,
                              String callCode,
                              String phoneNumber,
                              long outgoingTimeStamp,
                              @Nonnull String serviceUrl,
                              ConnectCallback verificationCallBack) {


        String method = ApiConstants.NOTIFY_CALL_OUT_METHOD;
        CommonLog.debug(TAG, "notifyCallOut " + requestId);
        long currentTime = System.currentTimeMillis();
        String md5String = "";
        String formattedDate = "";
        String nonce = "";
        StringEntity se = null;
        String jsonString = "";
        try {
            JSONObject jsonobj = new JSONObject();
            jsonobj.put(ApiParam.authorizationToken.name(), authToken);
            jsonobj.put(ApiParam.requestId.name(), requestId);
            jsonobj.put(ApiParam.callerIdentity.name(), callerId);
            jsonobj.put(ApiParam.timestamp.name(), String.valueOf(currentTime));
            jsonobj.put(ApiParam.phoneNumber.name(), callCode + phoneNumber);
            jsonobj.put(ApiParam.callAction.name(), "DECLINED");
            // The outgoing call time is sent under the incomingTimestamp key, the same key
            // notifyCallEnds uses for its incoming time, and it is sent as a decimal string.
            jsonobj.put(ApiParam.incomingTimestamp.name(), String.valueOf(outgoingTimeStamp));
            jsonString = jsonobj.toString();
            if (jsonString != null) {
                CommonLog.debug(TAG, "notifyCallOut");

                md5String = md5Hex(jsonString);
                nonce = generateNonce(currentTime);
                formattedDate = formatHttpDate(currentTime);
                se = new StringEntity(jsonString, "application/json", "UTF8");
            } else {
                CommonLog.error(TAG, "notifyCallIncoming jsonString is null");
            }
        } catch (JSONException je) {
            CommonLog.errorWithThrowable(TAG, "notifyCallOut: ", je);
        } catch (UnsupportedEncodingException ue) {
            CommonLog.errorWithThrowable(TAG, "notifyCallOut: ", ue);
        }

        if (se != null) {
            // The counter is reset before sendRequest. A notifyCallEnds started while this one is
            // still retrying resets it again, so the two share one attempt budget.
            notifyAttempts = 0;
            sendRequest(serviceUrl + method, se, nonce, jsonString, md5String, formattedDate, verificationCallBack);

        } else {
            verificationCallBack.onError("Information not valid for the NotifyOut request");
        }
    }


    /**
     * Reports the end of an incoming call to NOTIFY_CALL_END_METHOD, including the caller-supplied
     * incoming timestamp as a string. Delivery, retries and error reporting all go through
     * sendRequest, exactly as for notifyCallOut.
     */
    public void notifyCallEnds(@Nonnull String authToken,
                               String requestId,
                               String callerId,
                               String callCode,
                               String phoneNumber,
                               long incomingTimeStamp,
                               @Nonnull String serviceUrl,
                               ConnectCallback verificationCallBack) {


        String method = ApiConstants.NOTIFY_CALL_END_METHOD;
        CommonLog.debug(TAG, "notifyCallEnds " + requestId);
        long currentTime = System.currentTimeMillis();
        String md5String = "";
        String formattedDate = "";
        String nonce = "";
        StringEntity se = null;
        String jsonString = "";
        try {

            JSONObject jsonobj = new JSONObject();
            jsonobj.put(ApiParam.authorizationToken.name(), authToken);
            jsonobj.put(ApiParam.requestId.name(), requestId);
            jsonobj.put(ApiParam.callerIdentity.name(), callerId);
            jsonobj.put(ApiParam.timestamp.name(), String.valueOf(currentTime));
            jsonobj.put(ApiParam.phoneNumber.name(), callCode + phoneNumber);
            jsonobj.put(ApiParam.callAction.name(), "DECLINED");
            jsonobj.put(ApiParam.incomingTimestamp.name(), String.valueOf(incomingTimeStamp));
            jsonString = jsonobj.toString();
            if (jsonString != null) {
                CommonLog.debug(TAG, "notifyCallEnds");

                md5String = md5Hex(jsonString);
                nonce = generateNonce(currentTime);
                formattedDate = formatHttpDate(currentTime);
                se = new StringEntity(jsonString, "application/json", "UTF8");
            } else {
                CommonLog.error(TAG, "notifyCallIncoming jsonString is null");
            }
        } catch (JSONException je) {
            CommonLog.errorWithThrowable(TAG, "notifyCallEnds: ", je);
        } catch (UnsupportedEncodingException ue) {
            CommonLog.errorWithThrowable(TAG, "notifyCallEnds: ", ue);
        }

        if (se != null) {
            // The reset happens only when the body was built; on the invalid-information branch
            // the counter keeps whatever value the last notify left.
            notifyAttempts = 0;
            sendRequest(serviceUrl + method, se, nonce, jsonString, md5String, formattedDate, verificationCallBack);
        } else {
            verificationCallBack.onError("Information not valid for the Notfiy2 request");
        }
    }


    /**
     * Shared by notifyCallOut and notifyCallEnds. Both report through onNotifiedCallEnd and
     * share the notifyAttempts retry count.
     */
    private void sendRequest(String postURL, StringEntity se, String nonce,
                             String jsonString,
                             String md5String,
                             String formattedDate,
                             final ConnectCallback verificationCallBack) {


        RequestTask task = new RequestTask(postURL, se, nonce, jsonString, md5String, formattedDate, verificationCallBack) {
            @Override
            void onResult(String strResult) {

                try {
                    Gson gson = new Gson();
                    NotifyResponse result = gson.fromJson(strResult, NotifyResponse.class);
                    callback.onNotifiedCallEnd(result);
                } catch (JsonSyntaxException e) {
                    CommonLog.errorWithThrowable(TAG, "Fail to cast NotifyResponseBlock: ", e);
                }

            }

            @Override
            void onResultAbnormal(String strResult) {
                CommonLog.error(TAG, "notifyCallEndTask  resultAbnormal");
                callback.onError(strResult);
            }

            @Override
            void onTaskFailed(String reason) {
                // This counter is incremented before any flag is checked, so timeouts and manual
                // aborts also consume an attempt even though they never retry.
                notifyAttempts++;
                CommonLog.error(TAG, "notifyCallEndTask taskFailed");
                if (isTimedOut) {
                    if (isMTIncomingCall) {
                        callback.onVerificationError(M800VerificationError.MTCallTimeout);
                    } else {
                        callback.onVerificationError(M800VerificationError.VerificationTimeout);
                    }
                } else if (isAbortedManually) {
                    callback.onVerificationError(M800VerificationError.VerificationAbortedManually);
                } else if (notifyAttempts <= 3) {
                    // Retry with a delay growing with each attempt
                    final TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            CommonLog.debug(TAG, "retry " + notifyAttempts + " notifyCallEndTask");
                            // The re-send runs on the timer thread, not on the thread that
                            // reported the failure, and it reuses the task's original nonce, date
                            // and digest.
                            send(30000L);
                        }
                    };
                    // Each retry creates a new named Timer, with its own background thread, and
                    // schedules a single delayed run on it; the Timer is not cancelled afterwards.
                    Timer delayNotify2Timer = new Timer("DelayNotify2Timer");
                    // The delay grows with the count: 2000 after the first failure, 4000 after the
                    // second and 6000 after the third. The fourth failure, with notifyAttempts at
                    // 4, stops retrying, so there are at most four sends in total.
                    delayNotify2Timer.schedule(timerTask, (notifyAttempts * 2000));
                } else {
                    {
                        CommonLog.debug(TAG, "notifyCallEndTask hits the max attempt" + notifyAttempts);
                        // The message carries the final count, so after the last allowed failure
                        // it reads "ConnectionError (attempts:4)".
                        callback.onError(M800VerificationError.ConnectionError.name() + " (attempts:" + notifyAttempts + ")");

                    }
                }
            }

            @Override
            void onSslException(SSLException e) {
                onTaskFailed(e.getMessage());
            }
        };
        addTask(task);
        task.send(30000L);
    }


    /**
     * Looks up an access number for a country using a query-string request instead of a JSON body,
     * passing the result to onAccessNumberResponse. Failed requests are retried with growing
     * delays and are never registered with addTask, so abort and cancel do not reach them. Unlike
     * the notify retry, no timeout or abort flag is checked before retrying.
     */
    public void getAccessNumber(String countryCode, boolean isRoaming, @Nonnull String serviceUrl, ConnectCallback verificationCallBack) {

        String method = ApiConstants.ACCESS_NUMBER_METHOD;
        accessNumberAttempts = 0;
        // The path segment starts with the country code, then "?", then the roaming flag as "true"
        // or "false", then a semicolon and the application key pair. For countryCode "HK" and
        // isRoaming false, it begins "HK?roaming=false;".
        String paras = String.format("%s?%s=%s;%s=%s", countryCode, ApiParam.roaming.name(), (isRoaming + ""), ApiParam.applicationKey, ApiConstants.APPLICATION_KEY);
        RequestTask task = new RequestTask(serviceUrl + method, paras, verificationCallBack) {
            @Override
            void onResult(String strResult) {

                try {
                    Gson gson = new Gson();
                    AccessNumberResponse result = gson.fromJson(strResult, AccessNumberResponse.class);
                    callback.onAccessNumberResponse(result);
                } catch (JsonSyntaxException e) {
                    CommonLog.errorWithThrowable(TAG, "Cannot parse to AccessNumberBlock: ", e);
                }
            }

            @Override
            void onResultAbnormal(String strResult) {
                CommonLog.error(TAG, "getAccessNumber resultAbnormal");
                callback.onError(strResult);
            }

            @Override
            void onTaskFailed(String reason) {
                // Every failure, including a timeout, counts as an attempt here. Counts 1 to 3
                // schedule a retry after 2000, 4000 and 6000, and the fourth failure reports
                // onError.
                accessNumberAttempts++;
                CommonLog.error(TAG, "getAccessNumber taskFailed");
                if (accessNumberAttempts <= 3) {
                    // Retry with a delay growing with each attempt
                    final TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            CommonLog.debug(TAG, "retry " + accessNumberAttempts + " getAccessNumber");
                            send(30000L);
                        }
                    };
                    Timer delayNotify2Timer = new Timer("DelayAccessNumberTimer");
                    delayNotify2Timer.schedule(timerTask, (accessNumberAttempts * 2000));
                } else {
                    {
                        CommonLog.debug(TAG, "AccessNumber hits the max attempt" + accessNumberAttempts);
                        callback.onError(M800VerificationError.ConnectionError.name() + " (attempts:" + accessNumberAttempts + ")");

                    }
                }
            }

            @Override
            void onSslException(SSLException e) {
                onTaskFailed(e.getMessage());
            }
        };
        // This RequestTask constructor takes no body, digest or date, so the nonce and HTTP date
        // are attached afterwards with setNonceAndDate, and they must be set before send. Retries
        // reuse these same values.
        long currentTime = System.currentTimeMillis();
        String nonce = generateNonce(currentTime);
        String formattedDate = formatHttpDate(currentTime);
        task.setNonceAndDate(nonce, formattedDate);
        task.send(30000L);
    }

    /**
     * Invokes SMS verification by passing the shared invokeVerificationRequest the SMS invoke path
     * and the SMS flow mode; the result arrives through onTwoFactorMethodInvoked.
     */
    public void invokeSmsVerification(@Nonnull String authorizationToken,
                                      @Nonnull String verificationSdkVersion,
                                      @Nonnull final String requestId,
                                      @Nonnull String countryCode,
                                      @Nonnull String callCode,
                                      @Nonnull String phoneNumber,
                                      @Nonnull final ConnectCallback verificationCallBack,
                                      @Nonnull String deviceId,
                                      String homeMnc,
                                      String homeMcc,
                                      String currentMnc,
                                      String currentMcc,
                                      String cellularSubscriberId,
                                      @Nonnull String language,
                                      @Nonnull String serviceUrl,
                                      @Nonnull String bundleId) {

        invokeVerificationRequest(serviceUrl, ApiConstants.SMS_INVOKE_METHOD, M800FlowMode.SMS, authorizationToken, verificationSdkVersion,
                requestId, countryCode, callCode, phoneNumber, verificationCallBack, deviceId, homeMnc, homeMcc, currentMnc,
                currentMcc, cellularSubscriberId, language, bundleId);
    }

    /**
     * Same as invokeSmsVerification, but it selects the IVR invoke path and the IVR flow mode; the
     * remaining arguments pass through unchanged.
     */
    public void invokeIvrVerification(@Nonnull String authorizationToken,
                                      @Nonnull String verificationSdkVersion,
                                      @Nonnull final String requestId,
                                      @Nonnull String countryCode,
                                      @Nonnull String callCode,
                                      @Nonnull String phoneNumber,
                                      @Nonnull final ConnectCallback verificationCallBack,
                                      @Nonnull String deviceId,
                                      String homeMnc,
                                      String homeMcc,
                                      String currentMnc,
                                      String currentMcc,
                                      String cellularSubscriberId,
                                      @Nonnull String language,
                                      @Nonnull String serviceUrl,
                                      @Nonnull String bundleId) {

        invokeVerificationRequest(serviceUrl, ApiConstants.IVR_INVOKE_METHOD, M800FlowMode.IVR, authorizationToken, verificationSdkVersion,
                requestId, countryCode, callCode, phoneNumber, verificationCallBack, deviceId, homeMnc, homeMcc, currentMnc,
                currentMcc, cellularSubscriberId, language, bundleId);
    }

    /**
     * Shared builder for the SMS and IVR invocations: posts to serviceUrl plus method with an
     * authorized body that also carries the language, hardware identifier and bundle id. A parsed
     * TwoFactorMethodInvocationResponse goes to onTwoFactorMethodInvoked. Failure routing follows
     * invokeVerification: timeouts and manual aborts become onVerificationError, and other
     * failures become onConnectionError without retry.
     */
    private void invokeVerificationRequest(@Nonnull String serviceUrl,
                                           @Nonnull String method,
                                           @Nonnull final M800FlowMode m800FlowMode,
                                           @Nonnull String authorizationToken,
                                           @Nonnull String verificationSdkVersion,
                                           @Nonnull final String requestId,
                                           @Nonnull String countryCode,
                                           @Nonnull String callCode,
                                           @Nonnull String phoneNumber,
                                           @Nonnull final ConnectCallback verificationCallBack,
                                           @Nonnull String deviceId,
                                           String homeMnc,
                                           String homeMcc,
                                           String currentMnc,
                                           String currentMcc,
                                           String cellularSubscriberId,
                                           @Nonnull String language,
                                           @Nonnull String bundleId) {

        String postURL = serviceUrl + method;
        long currentTime = System.currentTimeMillis();
        String md5String = "";
        String formattedDate = "";
        String nonce = "";
        StringEntity se = null;
        String jsonString = "";

        try {

            JSONObject jsonobj = new JSONObject();
            jsonobj.put(ApiParam.requestId.name(), requestId);
            jsonobj.put(ApiParam.authorizationToken.name(), authorizationToken);
            jsonobj.put(ApiParam.countryCode.name(), countryCode);
            jsonobj.put(ApiParam.phoneNumber.name(), callCode + phoneNumber);
            jsonobj.put(ApiParam.mobileOSType.name(), "ANDROID");
            // The flow mode name is what distinguishes an SMS body from an IVR body; both are
            // otherwise built from the same fields.
            jsonobj.put(ApiParam.method.name(), m800FlowMode.name());
            jsonobj.put(ApiParam.mobileOSVersion.name(), ApiConstants.OS_VERSION);
            jsonobj.put(ApiParam.deviceId.name(), deviceId);
            jsonobj.put(ApiParam.applicationKey.name(), ApiConstants.APPLICATION_KEY);
            jsonobj.put(ApiParam.developerKey.name(), ApiConstants.DEVELOPER_KEY);
            jsonobj.put(ApiParam.language.name(), language);
            jsonobj.put(ApiParam.homeMnc.name(), homeMnc);
            jsonobj.put(ApiParam.homeMcc.name(), homeMcc);
            jsonobj.put(ApiParam.currentMnc.name(), currentMnc);
            jsonobj.put(ApiParam.currentMcc.name(), currentMcc);
            jsonobj.put(ApiParam.cellularSubscriberId.name(), cellularSubscriberId);
            jsonobj.put(ApiParam.verificationSdkVersion.name(), verificationSdkVersion);
            jsonobj.put(ApiParam.hardwareIdentifier.name(), ApiConstants.HARDWARE_IDENTIFIER);
            jsonobj.put(ApiParam.bundleIdentifier.name(), bundleId);
            jsonString = jsonobj.toString();

            if (jsonString != null) {
                CommonLog.debug(TAG, "invokeTwoMethodVerification");

                md5String = md5Hex(jsonString);
                nonce = generateNonce(currentTime);
                formattedDate = formatHttpDate(currentTime);
                se = new StringEntity(jsonString, "application/json", "UTF8");
            } else {
                CommonLog.error(TAG, "invokeTwoMethodVerification jsonString is null");
            }
        } catch (JSONException je) {
            CommonLog.errorWithThrowable(TAG, "invokeTwoMethodVerification: " + requestId, je);
        } catch (UnsupportedEncodingException ue) {
            CommonLog.errorWithThrowable(TAG, "invokeTwoMethodVerification: " + requestId, ue);
        }

        if (se != null) {
            CommonLog.debug(TAG, String.format("Start  %s: %s", m800FlowMode, requestId));
            RequestTask task = new RequestTask(postURL, se, nonce, jsonString, md5String, formattedDate, verificationCallBack) {
                @Override
                void onResult(String strResult) {
                    CommonLog.debug(TAG, String.format("Succeed invokeTwoMethodVerification  %s  : %s", m800FlowMode, requestId));
                    try {
                        Gson gson = new Gson();
                        final TwoFactorMethodInvocationResponse result = gson.fromJson(strResult, TwoFactorMethodInvocationResponse.class);
                        callback.onTwoFactorMethodInvoked(result);
                    } catch (Exception e) {
                        CommonLog.error(TAG, String.format("Fail to cast TwoFactorMethodInvocationResponse: %s", e));
                    }
                }

                @Override
                void onResultAbnormal(String strResult) {
                    CommonLog.error(TAG, "Abnormal invokeVerification:" + requestId);
                    callback.onError(strResult);
                }

                @Override
                void onTaskFailed(String reason) {
                    CommonLog.error(TAG, "taskFailed invokeVerification: " + requestId);
                    if (isTimedOut) {
                        if (isMTIncomingCall) {
                            callback.onVerificationError(M800VerificationError.MTCallTimeout);
                        } else {
                            callback.onVerificationError(M800VerificationError.VerificationTimeout);
                        }
                    } else if (isAbortedManually) {
                        callback.onVerificationError(M800VerificationError.VerificationAbortedManually);
                    } else {
                        // As in invokeVerification, connection failures here go to
                        // onConnectionError rather than onError, and SSL failures always take this
                        // path whatever the flow mode.
                        callback.onConnectionError(M800VerificationError.ConnectionError.name() + "\n" + reason);

                    }
                }

                @Override
                void onSslException(SSLException e) {
                    onTaskFailed(e.getMessage());
                }
            };
            addTask(task);
            task.send(30000L);
        } else {
            verificationCallBack.onError("Information not valid");
        }
    }

    /**
     * Confirms the chosen two-factor method through CONFIRM_METHOD; apart from the path it is
     * identical to confirmTwoFactorCode.
     */
    public void confirmTwoFactorMethod(@Nonnull String requestId,
                                       @Nonnull String authorizationToken,
                                       @Nonnull String code,
                                       @Nonnull String serviceUrl,
                                       @Nonnull final ConnectCallback verificationCallBack) {

        sendTwoFactorConfirmation(serviceUrl, ApiConstants.CONFIRM_METHOD, requestId, authorizationToken, code, verificationCallBack);
    }

    /**
     * Submits a two-factor code through CONFIRM_CODE_METHOD, using the same body and callbacks as
     * confirmTwoFactorMethod.
     */
    public void confirmTwoFactorCode(@Nonnull String requestId,
                                     @Nonnull String authorizationToken,
                                     @Nonnull String code,
                                     @Nonnull String serviceUrl,
                                     @Nonnull final ConnectCallback verificationCallBack) {

        sendTwoFactorConfirmation(serviceUrl, ApiConstants.CONFIRM_CODE_METHOD, requestId, authorizationToken, code, verificationCallBack);
    }
    
    /**
     * Posts requestId, authorizationToken and code to serviceUrl plus method. Success, abnormal
     * result and failure all end in onTwoFactorConfirmationResponse: a parsed object on success
     * and null otherwise. Only a body that cannot be built reaches onError. There is no retry.
     */
    private void sendTwoFactorConfirmation(@Nonnull String serviceUrl,
                                           @Nonnull String method,
                                           @Nonnull String requestId,
                                           @Nonnull String authorizationToken,
                                           @Nonnull String code,
                                           @Nonnull final ConnectCallback verificationCallBack) {

        String postURL = serviceUrl + method;
        long currentTime = System.currentTimeMillis();
        String md5String = "";
        String formattedDate = "";
        String nonce = "";
        StringEntity se = null;
        String jsonString = "";

        try {
            JSONObject jsonobj = new JSONObject();
            jsonobj.put(ApiParam.requestId.name(), requestId);
            jsonobj.put(ApiParam.authorizationToken.name(), authorizationToken);
            jsonobj.put(ApiParam.code.name(), code);

            jsonString = jsonobj.toString();
            if (jsonString != null) {
                CommonLog.debug(TAG, "confirmTwoFactorMethod");

                md5String = md5Hex(jsonString);
                nonce = generateNonce(currentTime);
                formattedDate = formatHttpDate(currentTime);
                se = new StringEntity(jsonString, "application/json", "UTF8");
            } else {
                CommonLog.error(TAG, "confirmTwoFactorMethod jsonString is null");
            }
        } catch (JSONException je) {
            CommonLog.errorWithThrowable(TAG, "confirmTwoFactorMethod", je);
        } catch (UnsupportedEncodingException ue) {
            CommonLog.errorWithThrowable(TAG, "confirmTwoFactorMethod", ue);
        }

        if (se != null) {
            CommonLog.debug(TAG, String.format("Start confirmTwoFactorMethod %s", requestId));
            RequestTask task = new RequestTask(postURL, se, nonce, jsonString, md5String, formattedDate, verificationCallBack) {
                @Override
                void onResult(String strResult) {
                    CommonLog.debug(TAG, String.format("Succeed confirmTwoFactorMethod : %s", requestId));
                    try {
                        Gson gson = new Gson();
                        final TwoFactorMethodConfirmationResponse result = gson.fromJson(strResult, TwoFactorMethodConfirmationResponse.class);
                        callback.onTwoFactorConfirmationResponse(result);
                    } catch (Exception e) {
                        CommonLog.error(TAG, String.format("Fail to cast TwoFactorMethodConfirmationResponse: %s", e));
                    }
                }

                @Override
                void onResultAbnormal(String strResult) {
                    CommonLog.error(TAG, "Abnormal confirmTwoFactorMethod: " + requestId);
                    // An abnormal reply is reported as a null confirmation response rather than
                    // through onError, so the callback has to treat null as a failed confirmation.
                    callback.onTwoFactorConfirmationResponse((TwoFactorMethodConfirmationResponse) null);
                }

                @Override
                void onTaskFailed(String reason) {
                    CommonLog.error(TAG, "taskfailed confirmTwoFactorMethod: " + requestId);
                    // A failed task, including a timeout, a manual abort or an SSL failure routed
                    // here, also yields a null response. The timeout and abort flags are not
                    // consulted on this path.
                    callback.onTwoFactorConfirmationResponse((TwoFactorMethodConfirmationResponse) null);
                }

                @Override
                void onSslException(SSLException e) {
                    onTaskFailed(e.getMessage());
                }
            };
            addTask(task);
            task.send(30000L);
        } else {
            verificationCallBack.onError("Information not valid");
        }
    }

    /**
     * Returns the MD5 digest of the string as 32 lowercase hex characters. It returns an empty
     * string if no MD5 implementation is available, in which case the request is still built and
     * sent with that empty digest.
     */
    public static String md5Hex(String str) {

        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        char[] charArray = str.toCharArray();
        byte[] byteArray = new byte[charArray.length];

        for (int i = 0; i < charArray.length; i++) {
            // Each char is narrowed to its low 8 bits, so characters up to U+00FF hash as their
            // single Latin-1 byte, while higher characters contribute only their low byte rather
            // than their UTF-8 encoding.
            byteArray[i] = (byte) charArray[i];
        }
        byte[] md5Bytes = md5.digest(byteArray);
        String newHexValue = toHexString(md5Bytes);
        // The digest is written to the debug log on every request.
        CommonLog.debug(TAG, "toHexString()" + newHexValue.length() + ": " + newHexValue);
        return newHexValue;
    }


    /**
     * Encodes each byte as two lowercase hex characters, high nibble first, so the output is
     * always exactly twice the input length and an empty array yields an empty string.
     */
    @Nonnull
    public static String toHexString(@Nonnull byte[] bytes) {

        // Shifting left by one doubles the length: a 16-byte MD5 digest gives a 32-char buffer.
        int j = bytes.length << 1;
        char[] buffer = new char[j];
        // p starts at -1 and is pre-incremented before each write, so the writes land at positions
        // 0, 1, 2 and onwards.
        int p = -1;
        for (byte b : bytes) {

            p++;
            // Masking before the unsigned shift keeps the index between 0 and 15 for negative
            // bytes. For byte 0xAB, which is -85 as a Java byte, (b & 0xf0) >>> 4 gives 10 ('a')
            // and b & 0xf gives 11 ('b').
            buffer[p] = HEX_DIGITS[(b & 0xf0) >>> 4];

            p++;
            buffer[p] = HEX_DIGITS[(b & 0xf)];
        }
        return new String(buffer, 0, j);
    }

    /**
     * Builds the nonce from a random prefix and the time split as seconds.milliseconds followed by
     * three zeros. The time must have at least three decimal digits, or the substring calls throw.
     */
    private static String generateNonce(long time) {
        // The prefix is in the range 0 to 98 and is not zero-padded, so it adds one or two digits
        // and the nonce length varies.
        int rand = NONCE_RANDOM.nextInt(99);
        String timeStr = String.valueOf(time);
        // s1 holds the last three digits (the milliseconds part of a millisecond time) and s2
        // holds everything before them.
        String s1 = timeStr.substring(timeStr.length() - 3);
        String s2 = timeStr.substring(0, timeStr.length() - 3);
        // For time 12345678 and rand 7, s2 is "12345" and s1 is "678", giving "712345.678000".
        String result = rand + s2 + "." + s1 + "000";
        CommonLog.debug("nonce", "result " + result);
        return result;
    }

    /**
     * Formats the time in GMT with English day and month names, in the style of an HTTP date:
     * abbreviated weekday, two-digit day, abbreviated month, four-digit year, 24-hour time, then
     * the zone name. It returns an empty string if formatting throws.
     */
    private static String formatHttpDate(long time) {
        // A new formatter is created per call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared between requests built on different threads.
        SimpleDateFormat dateFormatGmt = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        String s = "";
        try {
            s = dateFormatGmt.format(new Date(time));
        } catch (Exception e) {
            // On failure the error is only logged, and the request goes out with an empty date
            // rather than being stopped.
            CommonLog.errorWithThrowable(TAG, "formattedDate", e);
        }
        return s;
    }
}
