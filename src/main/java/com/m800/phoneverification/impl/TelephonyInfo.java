/*
 * Answers the three device questions asked before a call-based verification: whether phone state
 * may be read, whether a SIM is present, and whether the device can place voice calls. Each
 * getInstance call builds a new object over the application context.
 */
package com.m800.phoneverification.impl;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

/**
 * What the device can do for a call-based verification.
 */
public class TelephonyInfo {

    private final Context context;
    private final TelephonyManager telephonyManager;

    private TelephonyInfo(Context context) {
        this.context = context;
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static TelephonyInfo getInstance(Context context) {
        // Falls back to the given context when no application context is returned.
        return new TelephonyInfo(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public boolean canReadPhoneState() {
        return context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasSimCard() {
        // A missing telephony service counts as no SIM. Both the absent and the unknown SIM state
        // count as no SIM, so any other state passes.
        return telephonyManager != null && telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT
                && telephonyManager.getSimState() != TelephonyManager.SIM_STATE_UNKNOWN;
    }

    public boolean isVoiceCapable() {
        return telephonyManager != null && telephonyManager.isVoiceCapable();
    }
}
