/*
 * Tells whether a network is connected, by delegating to ApplicationDaemon, and tracks the
 * cellular signal level of each instance. The PhoneStateListener registered in the constructor
 * writes the level from the telephony callback, and getSignalStrengthLevel reads it from any
 * thread.
 */
package com.calnetia.zhuoyi.util;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.elvavo.connect.impl.ApplicationDaemon;

/**
 * Network checks for the app. An instance listens to the cellular signal from its creation on, so
 * it has to be created on a thread with a Looper (the main thread).
 */
public class NetworkStateUtils {
    /**
     * volatile because the telephony callback writes it and other threads may read it.
     */
    private volatile int mSignalStrengthLevel = 0;

    public NetworkStateUtils(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                // getLevel reports 0 to 4, which is the range getSignalStrengthLevel passes on.
                mSignalStrengthLevel = signalStrength.getLevel();
            }
        }, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    /**
     * True only when the active network is connected.
     */
    public static boolean isNetworkConnected(Context context) {
        return ApplicationDaemon.isNetworkConnected(context);
    }

    /**
     * 0 (none or unknown) to 4 (great), from the last signal report; 0 until the first report.
     */
    public int getSignalStrengthLevel() {
        return mSignalStrengthLevel;
    }
}
