/*
 * Public entry point of the SDK: an abstract base class that also hands out one process-wide
 * instance. That instance is always a VerificationManagerImpl, created lazily by either
 * getInstance overload. Every instance method here is a placeholder: it does nothing, or returns
 * null, false or true. Real behaviour therefore comes only from the subclass overrides. A caller
 * supplies keys through init, starts a flow with one of the start methods and a progress callback,
 * then uses the request id to submit or resend a code.
 */
package com.m800.phoneverification.api;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.m800.phoneverification.impl.VerificationManagerImpl;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class M800VerificationManager {

    /**
     * Shared by both getInstance overloads; once set, it is returned for every later call in the
     * process.
     */
    private static M800VerificationManager instance = null;

    /**
     * Only the first call that finds no instance builds one, logs its version and build date, and
     * initializes it with the context. If getInstance() ran first, this overload returns that
     * object as it is, and initialize(context) is not called.
     */
    public static M800VerificationManager getInstance(@Nonnull Context context) {
        if (instance == null) {
            VerificationManagerImpl simpleManager = new VerificationManagerImpl();
            String version = simpleManager.getVersion(context);
            String buildDate = simpleManager.getBuildDate(context);
            Log.i("M800VerificationManager", "Version: " + version + "\n" + "Build Time: " + buildDate);
            // Runs before the instance is published, so later callers receive an object that has
            // already been initialized with this context.
            simpleManager.initialize(context);
            instance = simpleManager;
        }
        return instance;
    }

    /**
     * Creates the implementation without a context, so initialize is skipped and getVersion and
     * getBuildDate are not logged.
     */
    public static M800VerificationManager getInstance() {
        if (instance == null) {
            instance = new VerificationManagerImpl();
        }
        return instance;
    }

    public M800VerificationManager() {
    }

    /**
     * flowModes may be null; the base version ignores every argument.
     */
    public void init(@Nonnull String applicationKey, @Nonnull String developerKey, @Nonnull String appSecret, @Nonnull String devSecret,
            @Nonnull String language, @Nullable M800FlowMode[] flowModes) {
        return;
    }

    public String getVersion(@Nonnull Context context) {
        return null;
    }

    public String getBuildDate(Context context) {
        return null;
    }

    public boolean isInitialized() {
        return false;
    }

    public void resetVerificationSDK() {
    }

    /**
     * The base version reports true without doing anything; overrides decide the real result.
     */
    public boolean abortRequest() {
        return true;
    }

    public void setVerificationTimeout(long milliseconds) {
    }

    public void setMOCallTimeout(long milliseconds) {
    }

    public void setMTCallTimeout(long milliseconds) {
    }

    /**
     * The base lookups return null; CountryCodeRepository provides static lookups with the same
     * shapes.
     */
    public List<M800CountryCode> getSupportedCountries(@Nonnull Context context) {
        return null;

    }

    public M800CountryCode getDefaultCountryCode(Context context) {
        return null;

    }

    public M800CountryCode getCountryByCountryCode(String countryCode, Context context) {
        return null;
    }

    public M800CountryCode getCountryByCallCode(int callCode, @Nonnull Context context) {
        return null;

    }

    public String getDefaultPhoneNumber(Context context) {
        return null;
    }

    /**
     * All start methods share one signature: the application, the country and call codes as
     * strings, the phone number and a progress callback. The base versions return null.
     */
    public M800VerificationError startVerification(@Nonnull Application application, @Nonnull String countryCode, @Nonnull String callCode, @Nonnull String phoneNumber,
            @Nonnull M800VerificationProgressCallback progressCallback) {
        return null;
    }

    public M800VerificationError startMTVerification(Application application, String countryCode, String callCode, String phoneNumber,
            M800VerificationProgressCallback progressCallback) {
        return null;
    }

    public M800VerificationError startMOVerification(Application application, String countryCode, String callCode, String phoneNumber,
            M800VerificationProgressCallback progressCallback) {
        return null;
    }

    public M800VerificationError startIVRVerification(Application application, String countryCode, String callCode, String phoneNumber,
            M800VerificationProgressCallback progressCallback) {
        return null;
    }

    public M800VerificationError startSMSVerification(Application application, String countryCode, String callCode, String phoneNumber,
            M800VerificationProgressCallback progressCallback) {
        return null;
    }

    /**
     * The base version returns null; overrides take the request id of a verification that has
     * already been started.
     */
    public M800VerificationError verifyWithCode(String requestId, String code) {
        return null;
    }

    public M800VerificationError requestResendCode(String requestId) {
        return null;
    }

    /**
     * Both permission checks default to false, so in the base class no resend or code submission
     * is allowed.
     */
    public boolean isAllowedToResendCode(String requestId) {
        return false;
    }

    public boolean isAllowedToSubmitCode(String requestId) {
        return false;
    }
}
