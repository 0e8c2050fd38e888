/*
 * Static strings shared by the verification requests. Two groups are mutable and set at runtime;
 * the rest are fixed when the class loads. Because the address and keys are plain static fields,
 * every caller in the process sees the last value written, and both are null until set.
 */
package com.m800.phoneverification.impl.connect;

import android.os.Build;

/**
 * Addresses, paths and fixed values of the verification API. The core service address comes from
 * the string resources (VerificationManagerImpl.initialize) and the keys from
 * M800VerificationManager.init; the other paths are appended to the service URL the core invoke
 * returns.
 */
public class ApiConstants {
    /**
     * Stays null until initialize joins the scheme and address resources into it.
     */
    public static String CORE_SERVICE_URL = null;

    public static final String CORE_INVOKE_METHOD = "/core/invoke";
    public static final String CORE_RESULT_METHOD = "/core/result";
    public static final String INVOKE_METHOD = "/invoke";
    public static final String NOTIFY_METHOD = "/notify";
    public static final String NOTIFY_CALL_OUT_METHOD = "/notify/callout";
    public static final String NOTIFY_CALL_END_METHOD = "/notify/callend";
    /**
     * Followed by the country code and the query.
     */
    public static final String ACCESS_NUMBER_METHOD = "/accessnumber/";
    public static final String SMS_INVOKE_METHOD = "/sms/invoke";
    public static final String IVR_INVOKE_METHOD = "/ivr/invoke";
    public static final String CONFIRM_METHOD = "/sms/confirm";
    public static final String CONFIRM_CODE_METHOD = "/ivr/confirm";

    /**
     * Both device values are read once, when the class loads.
     */
    public static final String OS_VERSION = Build.VERSION.RELEASE;
    public static final String HARDWARE_IDENTIFIER = Build.MANUFACTURER + " " + Build.MODEL;

    /**
     * Written by init and set back to null by resetVerificationSDK.
     */
    public static String APPLICATION_KEY = null;
    public static String DEVELOPER_KEY = null;

    /**
     * Field names of the request bodies and queries.
     */
    public enum ApiParam {
        /**
         * Each constant's name is its field name on the wire, so renaming a constant changes what
         * the server receives.
         */
        requestId,
        countryCode,
        phoneNumber,
        mobileOSType,
        mobileOSVersion,
        deviceId,
        method,
        applicationKey,
        developerKey,
        timestamp,
        homeMnc,
        homeMcc,
        currentMnc,
        currentMcc,
        cellularSubscriberId,
        verificationSdkVersion,
        hardwareIdentifier,
        bundleIdentifier,
        authorizationToken,
        flowType,
        callerIdentity,
        callAction,
        incomingTimestamp,
        roaming,
        language,
        code
    }
}
