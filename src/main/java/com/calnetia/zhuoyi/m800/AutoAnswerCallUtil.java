/*
 * Keeps counters and push times behind one lazily created instance, with every method synchronized
 * on it so push handling and call screens can report from different threads. A push time stored
 * for a call id is read when that call is answered, to log the delay, and dropped when the call
 * ends, when running totals are logged.
 */
package com.calnetia.zhuoyi.m800;

import android.os.SystemClock;

import com.m800.msme.api.M800Call;
import com.calnetia.zhuoyi.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Measures calls answered automatically (a test run): how long after its push a call is answered
 * and how each ends. The call screens and push receivers report to it only while it is started;
 * nothing in the app starts it, so by default it stays idle.
 */
public class AutoAnswerCallUtil {
    private static AutoAnswerCallUtil sInstance;

    private boolean mStarted = false;
    /** Elapsed-realtime of the push, per call id, until the call ends. */
    private final Map<String, Long> mNotificationTimes = new HashMap<>();
    private int mAnsweredCount = 0;
    private int mTimeoutCount = 0;
    private int mEndedCount = 0;

    private AutoAnswerCallUtil() {
    }

    /**
     * Synchronized so two threads calling at once cannot each create an instance.
     */
    public static synchronized AutoAnswerCallUtil getInstance() {
        if (sInstance == null) {
            sInstance = new AutoAnswerCallUtil();
        }
        return sInstance;
    }

    public synchronized boolean isStarted() {
        return mStarted;
    }

    public synchronized void trackNotificationReceivedForCallId(String callId) {
        // Null ids are skipped; a second push for the same id overwrites the first, so the delay
        // counts from the latest push.
        if (callId != null) {
            mNotificationTimes.put(callId, SystemClock.elapsedRealtime());
        }
    }

    public synchronized void trackCallAnswered(M800Call call) {
        // The call must not be null here, unlike in trackCallEnded; a call with no recorded push
        // still counts but logs no delay.
        mAnsweredCount++;
        Long notified = mNotificationTimes.get(call.callID());
        if (notified != null) {
            // Push at 10000 ms elapsed realtime, answer at 12500 ms, logs 2500 ms; elapsed
            // realtime is not moved by wall-clock changes.
            LogUtils.i("AutoAnswer: call " + call.callID() + " answered "
                    + (SystemClock.elapsedRealtime() - notified) + " ms after its push");
        }
    }

    /**
     * byTimeout: the call screen gave up waiting for the call to be answered.
     */
    public synchronized void trackCallEnded(M800Call call, boolean byTimeout) {
        mEndedCount++;
        if (byTimeout) {
            mTimeoutCount++;
        }
        if (call != null) {
            // Dropping the entry keeps the map from growing with every call; a null call still
            // counts as ended.
            mNotificationTimes.remove(call.callID());
        }
        LogUtils.i("AutoAnswer: " + mEndedCount + " calls ended, " + mAnsweredCount + " answered, "
                + mTimeoutCount + " timed out");
    }
}
