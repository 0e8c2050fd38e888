/*
 * Drives a phone-number verification from the start request to the final record. start checks
 * init, the request and the device, then picks a flow and builds a VerificationSession with the
 * matching controller. It publishes both under the instance lock, turns on call or SMS listening,
 * arms the overall timer and only then starts the controller. Controllers report back through the
 * ControllerCallback methods, which update session fields, arm the MT and MO timers and relay
 * events to the caller on the main handler. Every ending, whether a result, a timeout or an abort,
 * goes through finish, which clears the session once.
 */
package com.m800.phoneverification.impl;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.m800.phoneverification.R;
import com.m800.phoneverification.api.M800CountryCode;
import com.m800.phoneverification.api.M800FlowMode;
import com.m800.phoneverification.api.M800VerificationError;
import com.m800.phoneverification.api.M800VerificationManager;
import com.m800.phoneverification.api.M800VerificationProgressCallback;
import com.m800.phoneverification.api.M800VerificationRecord;
import com.m800.phoneverification.impl.connect.ApiConstants;
import com.m800.phoneverification.impl.controller.BaseVerificationController;
import com.m800.phoneverification.impl.controller.ControllerCallback;
import com.m800.phoneverification.impl.controller.DefaultCodeVerificationController;
import com.m800.phoneverification.impl.controller.MobileOriginatedController;
import com.m800.phoneverification.impl.controller.MobileTerminatedController;
import com.m800.phoneverification.impl.controller.ProgressCodeVerificationController;
import com.m800.phoneverification.impl.receiver.PhoneStateMonitor;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Runs one verification at a time: checks the request and the device, builds the session and the
 * controller of its flow, listens to phone calls (MT, MO) or SMS (SMS) while it runs, enforces the
 * timeouts, and tells the caller's progress callback on the main thread. The core service address
 * comes from the string resources, the keys from init.
 */
public class VerificationManagerImpl extends M800VerificationManager implements ControllerCallback {

    private static final String TAG = "MTMO " + VerificationManagerImpl.class.getSimpleName();

    /**
     * Delay between the invoke reply and the MO call to the access number.
     */
    private static final long MO_CALL_DELAY = 1000L;

    /**
     * Every timer and every caller callback is posted here, so timeouts and callbacks run on the
     * main thread whichever thread triggers them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Filled by initialize (version, device id, call-log flag, SIM and network codes) and by init
     * (keys, language), and handed to every controller. resetVerificationSDK clears only the keys
     * and secrets.
     */
    private final SdkConfig sdkConfig = new SdkConfig();
    /**
     * Application context when one exists. It stays null until initialize runs, and start calls
     * initialize with the Application if it has not run.
     */
    private Context context;
    /**
     * Created in initialize. isRoaming, checkDevice, finish and the MO timeout all use it, so they
     * need initialize to have run.
     */
    private Monitor monitor;
    /**
     * Candidate flows, in the order start tries them when no flow is requested. The default is
     * every flow in enum order.
     */
    private List<M800FlowMode> flowModes = Arrays.asList(M800FlowMode.values());
    /**
     * Set by init and cleared by resetVerificationSDK. start refuses with NotInitialized while it
     * is false.
     */
    private boolean initialized = false;

    /**
     * Timeouts in milliseconds: 120000 overall and 60000 for each call. Each value is read when
     * its timer is armed, so a setter affects only timers armed after it.
     */
    private long verificationTimeout = 120000L;
    private long moCallTimeout = 60000L;
    private long mtCallTimeout = 60000L;

    /**
     * Set and cleared together under the instance lock in start and finish. A non-null session
     * means a verification is running.
     */
    private VerificationSession session;
    private BaseVerificationController controller;

    /**
     * Armed by start for the whole run. It passes false because it is not the wait for the MT
     * call.
     */
    private final Runnable verificationTimeoutTask = new Runnable() {
        @Override
        public void run() {
            timeout(false, M800VerificationError.VerificationTimeout);
        }
    };

    /**
     * Armed by onMtCoreInvoked and removed when an incoming call ends. It fires only if the
     * server's call has not ended within mtCallTimeout.
     */
    private final Runnable mtCallTimeoutTask = new Runnable() {
        @Override
        public void run() {
            timeout(true, M800VerificationError.MTCallTimeout);
        }
    };

    /**
     * The MO call is ended; its end then goes on to the result. If it cannot be ended the
     * verification fails.
     */
    private final Runnable moCallTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Reads the session once into a local, so the value that was checked is the same one
            // that gets finished.
            VerificationSession s = session;
            if (s != null && !monitor.endCall()) {
                finish(s, failure(s, M800VerificationError.MOCallTimeout));
            }
        }
    };

    public VerificationManagerImpl() {
    }

    /**
     * Must run before start or any query that uses the monitor. SIM and network codes are taken
     * once here, so later SIM or network changes do not reach sdkConfig.
     */
    public void initialize(@Nonnull Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Writes a static field, so every instance in the process shares the address built from
        // the two string resources.
        ApiConstants.CORE_SERVICE_URL = this.context.getString(R.string.m800_sdk_ivs_server_scheme)
                + this.context.getString(R.string.m800_sdk_service_ip);
        sdkConfig.setSdkVersion(getVersion(this.context));
        sdkConfig.setDeviceId(Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID));
        // Recorded once. Monitor's call-log cleanup reads this flag and does not check the
        // permission again.
        sdkConfig.setCallLogEditable(granted(Manifest.permission.WRITE_CALL_LOG));
        // Must be created before the four mcc/mnc reads below, which come from it.
        monitor = new Monitor(this.context);
        sdkConfig.setHomeMcc(monitor.getSimMcc());
        sdkConfig.setHomeMnc(monitor.getSimMnc());
        sdkConfig.setCurrentMcc(monitor.getNetworkMcc());
        sdkConfig.setCurrentMnc(monitor.getNetworkMnc());
    }

    @Override
    public String getVersion(@Nonnull Context context) {
        return context.getString(R.string.sdk_version);
    }

    @Override
    public String getBuildDate(Context context) {
        return context.getString(R.string.sdk_build_time);
    }

    @Override
    public void init(@Nonnull String applicationKey, @Nonnull String developerKey, @Nonnull String appSecret, @Nonnull String devSecret,
                     @Nonnull String language, @Nullable M800FlowMode[] flowModes) {
        sdkConfig.setApplicationKey(applicationKey);
        sdkConfig.setDeveloperKey(developerKey);
        sdkConfig.setAppSecret(appSecret);
        sdkConfig.setDevSecret(devSecret);
        sdkConfig.setLanguage(language);
        ApiConstants.APPLICATION_KEY = applicationKey;
        ApiConstants.DEVELOPER_KEY = developerKey;
        // A null or empty array falls back to every flow in enum order: MobileTerminated,
        // MobileOriginated, SMS, IVR.
        this.flowModes = Arrays.asList(flowModes == null || flowModes.length == 0 ? M800FlowMode.values() : flowModes);
        initialized = true;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Aborts any verification and forgets the keys; init must run again.
     */
    @Override
    public void resetVerificationSDK() {
        // Aborts first, so any running session's failure record is sent before the keys are
        // cleared. With no session this does nothing.
        abortRequest();
        initialized = false;
        ApiConstants.APPLICATION_KEY = null;
        ApiConstants.DEVELOPER_KEY = null;
        sdkConfig.setApplicationKey(null);
        sdkConfig.setDeveloperKey(null);
        sdkConfig.setAppSecret(null);
        sdkConfig.setDevSecret(null);
    }

    /**
     * Cancels the pending requests and ends the verification as aborted. False when none runs.
     */
    @Override
    public boolean abortRequest() {
        VerificationSession s;
        BaseVerificationController c;
        // Takes both fields under one lock so that session and controller come from the same run.
        // The work afterwards runs outside the lock.
        synchronized (this) {
            s = session;
            c = controller;
        }
        if (s == null) {
            return false;
        }
        c.isAborted();
        // finish ignores the record if another path already ended this session, so an abort that
        // races a timeout yields one callback.
        finish(s, failure(s, M800VerificationError.VerificationAbortedManually));
        return true;
    }

    @Override
    public void setVerificationTimeout(long milliseconds) {
        verificationTimeout = milliseconds;
    }

    @Override
    public void setMOCallTimeout(long milliseconds) {
        moCallTimeout = milliseconds;
    }

    @Override
    public void setMTCallTimeout(long milliseconds) {
        mtCallTimeout = milliseconds;
    }

    @Override
    public List<M800CountryCode> getSupportedCountries(@Nonnull Context context) {
        // Country lookups use the caller's context, not this instance's, so they do not depend on
        // initialize.
        return CountryCodeRepository.getCountryCodes(context);
    }

    @Override
    public M800CountryCode getDefaultCountryCode(Context context) {
        return CountryCodeRepository.getDefaultCountryCode(context);
    }

    @Override
    public M800CountryCode getCountryByCountryCode(String countryCode, Context context) {
        return CountryCodeRepository.getCountryByCountryCode(countryCode, context);
    }

    @Override
    public M800CountryCode getCountryByCallCode(int callCode, @Nonnull Context context) {
        return CountryCodeRepository.getCountryByCallCode(callCode, context);
    }

    @Override
    public String getDefaultPhoneNumber(Context context) {
        // A SecurityException while reading the number is turned into null, so callers never get
        // that exception.
        try {
            return PhoneStateMonitor.readPhoneNumber(context);
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Takes the first flow given to init that this device can run.
     */
    @Override
    public M800VerificationError startVerification(@Nonnull Application application, @Nonnull String countryCode, @Nonnull String callCode,
                                                   @Nonnull String phoneNumber, @Nonnull M800VerificationProgressCallback progressCallback) {
        // A null mode makes start take the first flow in flowModes that passes checkDevice.
        return start(null, application, countryCode, callCode, phoneNumber, progressCallback);
    }

    @Override
    public M800VerificationError startMTVerification(Application application, String countryCode, String callCode, String phoneNumber,
                                                     M800VerificationProgressCallback progressCallback) {
        return start(M800FlowMode.MobileTerminated, application, countryCode, callCode, phoneNumber, progressCallback);
    }

    @Override
    public M800VerificationError startMOVerification(Application application, String countryCode, String callCode, String phoneNumber,
                                                     M800VerificationProgressCallback progressCallback) {
        return start(M800FlowMode.MobileOriginated, application, countryCode, callCode, phoneNumber, progressCallback);
    }

    @Override
    public M800VerificationError startIVRVerification(Application application, String countryCode, String callCode, String phoneNumber,
                                                      M800VerificationProgressCallback progressCallback) {
        return start(M800FlowMode.IVR, application, countryCode, callCode, phoneNumber, progressCallback);
    }

    @Override
    public M800VerificationError startSMSVerification(Application application, String countryCode, String callCode, String phoneNumber,
                                                      M800VerificationProgressCallback progressCallback) {
        return start(M800FlowMode.SMS, application, countryCode, callCode, phoneNumber, progressCallback);
    }

    /**
     * SMS and IVR: hands the code to the server.
     */
    @Override
    public M800VerificationError verifyWithCode(String requestId, String code) {
        VerificationSession s;
        BaseVerificationController c;
        synchronized (this) {
            s = session;
            c = controller;
        }
        // Refuses a wrong or stale request id and any flow other than SMS or IVR. isCodeFlow also
        // covers a null session.
        if (!isCodeFlow(s, requestId)) {
            return M800VerificationError.NoVerificationIsProcessing;
        }
        // Marks the code as submitted, so isAllowedToSubmitCode stays false until the controller
        // reports a rejection or a new code.
        s.codeSubmitted = true;
        s.pendingCode = code;
        c.onCodeInput(code);
        return null;
    }

    /**
     * SMS and IVR: asks the server to send the code again.
     */
    @Override
    public M800VerificationError requestResendCode(String requestId) {
        VerificationSession s;
        BaseVerificationController c;
        synchronized (this) {
            s = session;
            c = controller;
        }
        // One resend is allowed per sent code. onVerificationCodeSent clears resendRequested, and
        // a codeLength of 0 means no code has been sent yet.
        if (!isAllowedToResendCode(requestId)) {
            return M800VerificationError.NoVerificationIsProcessing;
        }
        s.resendRequested = true;
        // trialCount grows by one for each accepted resend.
        s.trialCount++;
        // A code controller's cancel sends its code request again.
        c.cancel();
        return null;
    }

    @Override
    public boolean isAllowedToResendCode(String requestId) {
        VerificationSession s = session;
        return isCodeFlow(s, requestId) && s.codeLength > 0 && !s.resendRequested;
    }

    @Override
    public boolean isAllowedToSubmitCode(String requestId) {
        VerificationSession s = session;
        // Submission opens once a code has been sent and closes on submission; a rejection opens
        // it again.
        return isCodeFlow(s, requestId) && s.codeLength > 0 && !s.codeSubmitted;
    }

    @Override
    public void onVerificationFinished(M800VerificationRecord record) {
        VerificationSession s = session;
        // A record without a request id is taken as the running session's result. A record with a
        // different id is dropped as stale.
        if (s != null && (record.getRequestId() == null || record.getRequestId().equals(s.requestId))) {
            finish(s, record);
        }
    }

    @Override
    public void onVerificationCodeSent(final int codeLength) {
        final VerificationSession s = session;
        if (s == null) {
            return;
        }
        // A new code resets both flags and opens submit and resend for it. After a resend, for
        // example, resendRequested goes back to false here.
        s.codeLength = codeLength;
        s.resendRequested = false;
        s.codeSubmitted = false;
        // The caller's callback is held weakly. If it has been collected the event is dropped, but
        // the state above is still updated.
        final M800VerificationProgressCallback callback = s.progressCallbackRef.get();
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onVerificationCodeSent(s.requestId, codeLength);
                }
            });
        }
    }

    @Override
    public void onVerificationCodeRejected() {
        final VerificationSession s = session;
        if (s == null) {
            return;
        }
        // Opens submission again, so another code may be given.
        s.codeSubmitted = false;
        final M800VerificationProgressCallback callback = s.progressCallbackRef.get();
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onVerificationCodeRejected(s.requestId);
                }
            });
        }
    }

    @Override
    public void setCodeRequested(boolean requested) {
        VerificationSession s = session;
        if (s != null) {
            // Lets a controller mark a code request as in flight, which blocks resend until the
            // flag is cleared.
            s.resendRequested = requested;
        }
    }

    @Override
    public boolean isRoaming() {
        return monitor.isRoaming();
    }

    @Override
    public void setMoCallStarted(boolean started) {
        if (started) {
            // Counts from when the call is marked started and adds MO_CALL_DELAY, the wait before
            // the call is placed. With the defaults it fires after 1000 + 60000 = 61000 ms.
            mainHandler.postDelayed(moCallTimeoutTask, MO_CALL_DELAY + moCallTimeout);
        } else {
            // Cancels a pending MO timeout. finish and the end of the MO call also remove it.
            mainHandler.removeCallbacks(moCallTimeoutTask);
        }
    }

    @Override
    public long getMoCallDelay() {
        return MO_CALL_DELAY;
    }

    @Override
    public void onMtCoreInvoked() {
        // Starts the MT wait when the core invoke for MT has been answered. With the default it
        // fires after 60000 ms unless an incoming call ends first.
        mainHandler.postDelayed(mtCallTimeoutTask, mtCallTimeout);
    }

    private M800VerificationError start(@Nullable M800FlowMode requestedMode, Application application, String countryCode, String callCode,
                                        String phoneNumber, M800VerificationProgressCallback progressCallback) {
        // Refusals are checked in a fixed order: init state, lazy initialize, busy check, request,
        // then device. No session exists until every check has passed.
        if (!initialized) {
            return M800VerificationError.NotInitialized;
        }
        // Covers init being called without initialize. The monitor and the device fields of
        // sdkConfig are filled here.
        if (context == null) {
            initialize(application);
        }
        synchronized (this) {
            // Only one verification may run; a second start is refused while a session exists.
            if (session != null) {
                return M800VerificationError.VerificationInProgress;
            }
        }
        M800VerificationError error = checkRequest(countryCode, callCode, phoneNumber);
        if (error != null) {
            return error;
        }
        M800FlowMode flowMode = requestedMode;
        // Tries each configured flow in order and takes the first that checkDevice accepts; error
        // is still null here. With [MobileTerminated, SMS] and no SIM, SMS is picked. With
        // [MobileTerminated, MobileOriginated] and no SIM, none passes and NoSIMCard from the
        // first flow is returned.
        if (flowMode == null) {
            for (M800FlowMode mode : flowModes) {
                M800VerificationError modeError = checkDevice(mode);
                if (modeError == null) {
                    flowMode = mode;
                    break;
                } else if (error == null) {
                    error = modeError;
                }
            }
            if (flowMode == null) {
                return error;
            }
        } else {
            error = checkDevice(flowMode);
            if (error != null) {
                return error;
            }
        }

        // Each run gets a fresh random UUID as its request id. Callers must pass it back to
        // verifyWithCode and the resend methods.
        VerificationSession s = new VerificationSession(flowMode, UUID.randomUUID().toString(), context.getPackageName(),
                countryCode, callCode, phoneNumber, 0, progressCallback);
        BaseVerificationController c;
        // SMS gets the progress code controller. IVR falls to the default branch and gets the
        // plain code controller.
        switch (flowMode) {
            case MobileTerminated:
                c = new MobileTerminatedController(s, sdkConfig, this);
                break;
            case MobileOriginated:
                c = new MobileOriginatedController(s, sdkConfig, this);
                break;
            case SMS:
                c = new ProgressCodeVerificationController(s, sdkConfig, this);
                break;
            default:
                c = new DefaultCodeVerificationController(s, sdkConfig, this);
                break;
        }
        // Published before listening starts and before the controller starts, so callbacks fired
        // by either already find the session.
        synchronized (this) {
            session = s;
            controller = c;
        }
        // Only MT and MO listen for calls. SMS reading is turned on only when RECEIVE_SMS is
        // granted; otherwise the code must be typed in. IVR listens to neither.
        if (flowMode == M800FlowMode.MobileTerminated || flowMode == M800FlowMode.MobileOriginated) {
            monitor.setCallListening(true);
        } else if (flowMode == M800FlowMode.SMS && granted(Manifest.permission.RECEIVE_SMS)) {
            monitor.setSmsListening(true);
        }
        // The overall timer is armed before the controller starts, so it covers the whole run,
        // including the first request.
        mainHandler.postDelayed(verificationTimeoutTask, verificationTimeout);
        CommonLog.debug(TAG, "Start " + flowMode + ": " + s.requestId);
        c.start();
        return null;
    }

    /**
     * The country and call code must match the supported list, the number must be possible there,
     * and a network must be up.
     */
    private M800VerificationError checkRequest(String countryCode, String callCode, String phoneNumber) {
        M800CountryCode country = countryCode == null ? null : CountryCodeRepository.getCountryByCountryCode(countryCode, context);
        // The call code must be all digits and equal the country's call code. For example, HK with
        // 852 passes and HK with 853 fails. The digit check runs before parseInt.
        if (country == null || callCode == null || !callCode.matches("[0-9]+") || country.getCallCode() != Integer.parseInt(callCode)) {
            return M800VerificationError.InvalidCountryCodeCallCode;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            // Parses the full international form, "+" plus the call code plus the local digits,
            // with the country code as region hint. Any parse failure is reported as a length
            // error.
            Phonenumber.PhoneNumber number = util.parse("+" + callCode + phoneNumber, countryCode);
            // The local part must be digits only, and its length must be one that libphonenumber
            // counts as possible for that country.
            if (phoneNumber == null || !phoneNumber.matches("[0-9]+") || !util.isPossibleNumber(number)) {
                return M800VerificationError.PhoneNumberLengthInvalid;
            }
        } catch (NumberParseException e) {
            return M800VerificationError.PhoneNumberLengthInvalid;
        }
        // Both permissions are checked before connectivity, because reading the active network
        // needs ACCESS_NETWORK_STATE.
        if (!granted(Manifest.permission.INTERNET)) {
            return M800VerificationError.PermissionMissing_Internet;
        }
        if (!granted(Manifest.permission.ACCESS_NETWORK_STATE)) {
            return M800VerificationError.PermissionMissing_AccessNetworkState;
        }
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Only an active, connected network counts; no active network is reported the same way.
        if (network == null || !network.isConnected()) {
            return M800VerificationError.NoNetwork;
        }
        return null;
    }

    /**
     * MT and MO need the phone state, a SIM and a mobile network; MO also needs to place calls on
     * a single-SIM device. SMS and IVR need nothing more.
     */
    private M800VerificationError checkDevice(M800FlowMode flowMode) {
        // SMS and IVR skip every device check.
        if (flowMode != M800FlowMode.MobileTerminated && flowMode != M800FlowMode.MobileOriginated) {
            return null;
        }
        TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(context);
        if (!telephonyInfo.canReadPhoneState()) {
            return M800VerificationError.PermissionMissing_ReadPhoneState;
        }
        // A device that cannot place voice calls is reported the same as one with no SIM.
        if (!telephonyInfo.hasSimCard() || !telephonyInfo.isVoiceCapable()) {
            return M800VerificationError.NoSIMCard;
        }
        if (!monitor.hasNetworkOperator()) {
            return M800VerificationError.NoMobileNetwork;
        }
        if (flowMode == M800FlowMode.MobileOriginated) {
            if (!granted(Manifest.permission.CALL_PHONE)) {
                return M800VerificationError.PermissionMissing_CallPhone;
            }
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Any device that reports more than one phone slot is refused for MO, whatever SIMs
            // are inserted.
            if (tm.getPhoneCount() > 1) {
                return M800VerificationError.DualSIMCardIsNotAvailableForMO;
            }
        }
        return null;
    }

    /**
     * Shared by the overall timer and the MT timer. The flag tells the controller whether this
     * timeout is the wait for the MT call.
     */
    private void timeout(boolean isMTIncomingCall, M800VerificationError error) {
        VerificationSession s;
        BaseVerificationController c;
        synchronized (this) {
            s = session;
            c = controller;
        }
        // A pending request that is aborted reports the timeout itself.
        if (s != null && !c.handleTimeout(isMTIncomingCall)) {
            finish(s, failure(s, error));
        }
    }

    /**
     * Ends the given session once: stops listening and the timers, then tells the caller.
     */
    private void finish(VerificationSession s, final M800VerificationRecord record) {
        synchronized (this) {
            // The identity check makes finish take effect once per session. A second call for the
            // same session, or a late call for an old one, does nothing.
            if (session != s) {
                return;
            }
            session = null;
            controller = null;
        }
        // Cancels all three timers, so none of them fires against the next session.
        mainHandler.removeCallbacks(verificationTimeoutTask);
        mainHandler.removeCallbacks(mtCallTimeoutTask);
        mainHandler.removeCallbacks(moCallTimeoutTask);
        // Listening is turned off in every case, even for flows that never turned it on.
        monitor.setCallListening(false);
        monitor.setSmsListening(false);
        CommonLog.debug(TAG, "Finished " + s.requestId + " success:" + record.isSuccess());
        final M800VerificationProgressCallback callback = s.progressCallbackRef.get();
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onVerificationFinished(record);
                }
            });
        }
    }

    /**
     * Builds a failed record for the session: the start time comes from the session and the end
     * time is now.
     */
    private static M800VerificationRecord failure(VerificationSession s, M800VerificationError error) {
        M800VerificationRecord record = new M800VerificationRecord();
        record.setM800FlowMode(s.flowMode);
        record.setRequestId(s.requestId);
        record.setStartTime(s.startTime);
        record.setEndTime(System.currentTimeMillis());
        record.setSuccess(false);
        record.setError(error);
        return record;
    }

    private static boolean isCodeFlow(VerificationSession s, String requestId) {
        // The request id must match exactly. start always sets s.requestId to a UUID, so a null
        // requestId gives false.
        return s != null && s.requestId.equals(requestId) && (s.flowMode == M800FlowMode.SMS || s.flowMode == M800FlowMode.IVR);
    }

    private boolean granted(String permission) {
        // Uses this instance's context, so it may run only after initialize.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Passes phone calls and SMS of the running verification to its controller.
     */
    private class Monitor extends PhoneStateMonitor {

        Monitor(Context context) {
            super(context);
        }

        /**
         * MT: the server's call rings (the receiver has turned it down already).
         */
        @Override
        protected void onCallRinging(String number, long timestamp) {
            // Reads controller once into a local, because finish may clear the field between the
            // check and the use.
            BaseVerificationController c = controller;
            if (c != null) {
                c.onCallReceived(number, timestamp);
            }
        }

        @Override
        protected void onIncomingCallEnded(String number, long timestamp) {
            BaseVerificationController c = controller;
            if (c != null) {
                // Stops the MT timer before the controller is told, so the MT timeout does not
                // fire after the call has been handled.
                mainHandler.removeCallbacks(mtCallTimeoutTask);
                c.onCallEnded(timestamp);
                // The call-log entry is removed only if WRITE_CALL_LOG was granted at initialize
                // and the number is known.
                if (sdkConfig.isCallLogEditable() && number != null) {
                    deleteCallLog(number);
                }
            }
        }

        /**
         * MO: the call to the access number ended.
         */
        @Override
        protected void onCallEndedAfterOffhook(String number, long timestamp) {
            VerificationSession s = session;
            BaseVerificationController c = controller;
            // Only the MO flow reacts. The controller gets the access number stored on the
            // session, not the number from the call event.
            if (s != null && c != null && s.flowMode == M800FlowMode.MobileOriginated) {
                mainHandler.removeCallbacks(moCallTimeoutTask);
                c.onMoCallEnded(s.accessNumber, timestamp);
                if (sdkConfig.isCallLogEditable() && s.accessNumber != null) {
                    deleteCallLog(s.accessNumber);
                }
            }
        }

        @Override
        protected void onCallStarted(String number, long timestamp) {
            CommonLog.debug(TAG, "Call started");
        }

        /**
         * SMS: a run of exactly the code's length of digits is taken as the code.
         */
        @Override
        protected void onSmsMessage(String smsMsg) {
            VerificationSession s = session;
            // No code is expected before onVerificationCodeSent sets codeLength, so earlier
            // messages are ignored.
            if (s == null || s.flowMode != M800FlowMode.SMS || s.codeLength <= 0 || smsMsg == null) {
                return;
            }
            // The lookarounds reject digits inside a longer run. With codeLength 4, "code 1234"
            // yields 1234, while "123456" yields nothing. The first match is submitted through
            // verifyWithCode as if it had been typed.
            Matcher matcher = Pattern.compile("(?<![0-9])[0-9]{" + s.codeLength + "}(?![0-9])").matcher(smsMsg);
            if (matcher.find()) {
                verifyWithCode(s.requestId, matcher.group());
            }
        }
    }
}
