/*
 * Registers one receiver for the close-system-dialogs broadcast on the given context and maps its
 * reason extra to the listener. start and stop guard the registration with a flag, and the
 * listener can be set or changed at any time.
 */
package com.calnetia.zhuoyi.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells a screen when the Home key is pressed (or held, which opens the recent apps), which the
 * system announces only by closing its dialogs with a reason.
 */
public class HomeListener {
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

    public interface OnHomeBtnPressListener {
        void onHomeBtnPress();

        void onHomeBtnLongPress();
    }

    /**
     * The receiver is registered on this context, so stop must run before it is destroyed or
     * Android reports a leaked receiver.
     */
    private final Context mContext;
    private final IntentFilter mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    private OnHomeBtnPressListener mListener;
    /**
     * Guards both calls: unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean mStarted;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            // Broadcasts with no reason, or when no listener is set, are ignored.
            if (mListener == null || reason == null) {
                return;
            }
            if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                mListener.onHomeBtnPress();
            } else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
                // Any other reason, such as a dialog closed for another cause, calls nothing.
                mListener.onHomeBtnLongPress();
            }
        }
    };

    public HomeListener(Context context) {
        mContext = context;
    }

    /**
     * Passing null is allowed and makes received broadcasts be ignored.
     */
    public void setOnHomeBtnPressListener(OnHomeBtnPressListener listener) {
        mListener = listener;
    }

    /**
     * Starting twice registers once.
     */
    public void start() {
        if (!mStarted) {
            mContext.registerReceiver(mReceiver, mFilter);
            mStarted = true;
        }
    }

    /**
     * Safe to call repeatedly or before start; only a registered receiver is unregistered.
     */
    public void stop() {
        if (mStarted) {
            mContext.unregisterReceiver(mReceiver);
            mStarted = false;
        }
    }
}
