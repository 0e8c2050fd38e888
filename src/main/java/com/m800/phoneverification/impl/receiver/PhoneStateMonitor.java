/*
 * Wraps TelephonyManager for verification: operator codes are cached at construction, device and
 * line-number queries are exposed, and the call and SMS receivers are registered only while
 * listening is switched on. Call broadcasts pass through onCallStateChanged, which compares each
 * new state with lastCallState and turns transitions into the abstract ringing, incoming-ended,
 * ended-after-offhook and started hooks. SMS text reaches onSmsMessage only while SMS listening is
 * on. It can also end a ringing call through reflection and delete matching recent call-log rows
 * on a background thread.
 */
package com.m800.phoneverification.impl.receiver;

import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.m800.phoneverification.impl.CommonLog;
import com.m800.phoneverification.impl.TelephonyInfo;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class PhoneStateMonitor {
    private final String TAG = "MTMO " + PhoneStateMonitor.class.getSimpleName();

    private TelephonyManager telephonyManager;
    private CallStateReceiver callReceiver;
    private SmsReceiver smsReceiver;
    private boolean phoneStateEnabled = false;
    private boolean smsEnabled = false;
    /**
     * Starts at 0, which is CALL_STATE_IDLE, so the first ringing broadcast counts as a new
     * incoming call.
     */
    private int lastCallState;
    private Context mContext;

    private String simMnc = null;
    private String simMcc = null;
    private String networkMnc = null;
    private String networkMcc = null;

    /**
     * With a null context nothing is set up, so telephonyManager, mContext and both receivers stay
     * null for every later call.
     */
    public PhoneStateMonitor(Context context) {
        if (context != null) {
            mContext = context;
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // Operator codes are read only once here, so the getters do not follow later network
            // changes.
            cacheOperatorCodes();

            callReceiver = new CallStateReceiver(this);
            smsReceiver = new SmsReceiver(this);
        }
    }

    /**
     * Example of a missed call: IDLE to RINGING fires onCallRinging and stores RINGING, then
     * RINGING to IDLE fires onIncomingCallEnded and resets to IDLE. For an outgoing call, IDLE to
     * OFFHOOK fires onCallStarted, then OFFHOOK to IDLE fires onCallEndedAfterOffhook. For an
     * answered call, RINGING to OFFHOOK fires nothing.
     */
    public void onCallStateChanged(int state, String incomingNumber) {
        if (phoneStateEnabled) {
            CommonLog.debug(TAG, "onCallStateChanged " + lastCallState + " -> " + state);
            // Wall-clock milliseconds taken when the broadcast is handled, passed to whichever
            // hook fires.
            long timestamp = new Date().getTime();
            if (state == TelephonyManager.CALL_STATE_RINGING && lastCallState == TelephonyManager.CALL_STATE_IDLE) {
                onCallRinging(incomingNumber, timestamp);
            } else if (state == TelephonyManager.CALL_STATE_IDLE && lastCallState == TelephonyManager.CALL_STATE_RINGING) {
                onIncomingCallEnded(incomingNumber, timestamp);
                lastCallState = TelephonyManager.CALL_STATE_IDLE;
            } else if (state == TelephonyManager.CALL_STATE_IDLE && lastCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
                onCallEndedAfterOffhook(incomingNumber, timestamp);
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK && lastCallState != TelephonyManager.CALL_STATE_RINGING) {
                onCallStarted(incomingNumber, timestamp);
            }
            // Once RINGING is stored, only the RINGING to IDLE branch clears it. An answered
            // call's OFFHOOK is never recorded, so that call's end is reported through
            // onIncomingCallEnded.
            if (lastCallState != TelephonyManager.CALL_STATE_RINGING) {
                lastCallState = state;
            }
        }
    }

    public void onSMSReceived(final String smsMsg) {
        // Messages arriving while SMS listening is off are dropped.
        if (smsEnabled) {
            onSmsMessage(smsMsg);
        }
    }

    public boolean isRoaming() {
        CommonLog.debug(TAG, "mTelephonyManager.isNetworkRoaming() " + telephonyManager.isNetworkRoaming());
        return telephonyManager.isNetworkRoaming();
    }

    public String getPhoneNumber() {
        return telephonyManager.getLine1Number();
    }

    /**
     * Static, so it works without an instance; returns null when the context or the telephony
     * service is missing.
     */
    public static String readPhoneNumber(Context context) {
        String phoneNumber = null;

        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (tm != null) {
                phoneNumber = tm.getLine1Number();
            }
        }
        return phoneNumber;
    }

    public String getDeviceId() {
        return telephonyManager.getDeviceId();
    }

    //get sim's operator code
    public String getSimMnc() {
        return simMnc;
    }
    public String getSimMcc() {
        return simMcc;
    }

    //get network operator code
    public String getNetworkMnc() {
        return networkMnc;
    }
    public String getNetworkMcc() {
        return networkMcc;
    }

    public boolean isPhoneStateSupported(Context context) {
        TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(context);
        // All three must hold: readable phone state, a SIM card and voice capability.
        return telephonyInfo.canReadPhoneState() && telephonyInfo.hasSimCard() && telephonyInfo.isVoiceCapable();
    }

    /**
     * Indicates whether phone device is voice call capable.
     */
    public boolean isPhoneCapable(Context context) {
        TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(context);
        // Looser than isPhoneStateSupported: either a SIM or voice capability is enough.
        return telephonyInfo.hasSimCard() || telephonyInfo.isVoiceCapable();
    }

    public boolean hasNetworkOperator() {
        String operator = telephonyManager.getNetworkOperator();
        return operator != null && !operator.isEmpty();
    }

    public boolean isCallActive() {
        // Both ringing and offhook count as active.
        return telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    public void setCallListening(boolean enable) {
        // Acting only when the flag really changes keeps the receiver from being registered twice,
        // or unregistered when it was never registered.
        if (enable != phoneStateEnabled) {
            if (enable) {
                mContext.registerReceiver(callReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
            } else {
                mContext.unregisterReceiver(callReceiver);
            }
        }
        phoneStateEnabled = enable;
    }

    public void setSmsListening(boolean enable) {
        if (enable != smsEnabled) {
            if (enable) {
                String action = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                        "android.provider.Telephony.SMS_RECEIVED" :
                        "android.provider.Telephony.SMS_RECEIVED";
                mContext.registerReceiver(smsReceiver, new IntentFilter(action));
            } else {
                mContext.unregisterReceiver(smsReceiver);
            }
        }
        smsEnabled = enable;
    }

    /**
     * Fetches the hidden ITelephony object behind TelephonyManager by reflection and calls its
     * endCall. Any failure on the way, such as a missing method or denied access, is logged and
     * returns false.
     */
    public boolean endCall() {
        final boolean success;
        try {
            Class<?> c = Class.forName(telephonyManager.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            Object telephonyService = m.invoke(telephonyManager); // Get the internal ITelephony object
            Class<?> telephonyServiceClass = Class.forName(telephonyService.getClass().getName()); // Get its class
            Method endCallMethod = telephonyServiceClass.getDeclaredMethod("endCall"); // Get the "endCall()" method
            endCallMethod.invoke(telephonyService); // Invoke endCall()
            success = true;
        } catch (Exception ex) { // Many things can go wrong with reflection calls
            CommonLog.debug(TAG, "PhoneStateReceiver **" + ex.toString());
            return false;
        }
        return success;
    }

    /**
     * Returns at once; the query and deletes run on a new thread, so nothing is removed yet when
     * this method returns.
     */
    public void deleteCallLog(final String number){
        CommonLog.debug(TAG, "deleteCallLog " + number);
        new Thread() {
            @Override
            public void run() {

                clearCallLog(number);

            };
        }.start();
    }

    /**
     * Examines only the five newest rows; the LIMIT is appended to the DATE DESC sort clause. Each
     * row whose number equals the given string exactly is deleted by its _ID, so a differently
     * formatted number will not match.
     */
    private void clearCallLog(String number) {
        CommonLog.debug(TAG, "clearCallLog "+number);
        try {
            Cursor c = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, android.provider.CallLog.Calls.DATE + " DESC LIMIT 5");

            if(c != null) {
                final int idColumnIndex = c.getColumnIndex(CallLog.Calls._ID);
                final int dateColumnIndex = c.getColumnIndex(CallLog.Calls.DATE);
                final int numColumnIndex = c.getColumnIndex(CallLog.Calls.NUMBER);

                CommonLog.debug(TAG, "Calllog found: " + c.getCount());
                // Cancels any pending sync of the call log before rows are deleted.
                mContext.getContentResolver().cancelSync(CallLog.Calls.CONTENT_URI);
                
                if (c.moveToFirst()) {
                    do {
                        final String id = c.getString(idColumnIndex);
                        final long dateVal = c.getLong(dateColumnIndex);
                        final String queryNumber = c.getString(numColumnIndex);

                        if(queryNumber.equals(number)) {
                            // The date is formatted only for the log line; it plays no part in
                            // choosing rows.
                            Date logDate = new Date(dateVal);
                            SimpleDateFormat form = new SimpleDateFormat("dd/MM/yy HH:mm");
                            String dateText = form.format(logDate);
                            int deleted = mContext.getContentResolver().delete(CallLog.Calls.CONTENT_URI, android.provider.CallLog.Calls._ID + "=" + id, null);
                            CommonLog.debug(TAG,"Delete call log " + deleted + ": " + number + " @" + dateText);
                        }
                    } while (c.moveToNext());
                } else {
                    CommonLog.error(TAG, "No call record is found.");
                }
            } else {
                CommonLog.error(TAG, "Cannot get call log cursor.");
            }
        } catch (Exception ex) {
            // Any failure, including a missing permission, stops the scan and is printed to
            // standard output rather than through CommonLog.
            System.out.print("Exception here " + ex);
        }

    }

    /**
     * Subclass hooks fired by onCallStateChanged; number is whatever the broadcast carried and may
     * be null.
     */
    protected abstract void onCallRinging(String number, long timestamp);

    protected abstract void onIncomingCallEnded(String number, long timestamp);

    protected abstract void onCallEndedAfterOffhook(String number, long timestamp);

    protected abstract void onCallStarted(String number, long timestamp);

    protected abstract void onSmsMessage(final String smsMsg);

    /**
     * Operator strings hold the MCC in the first three characters and the MNC in the rest. For
     * example, "12345" gives MCC "123" and MNC "45", while strings shorter than five characters
     * leave both fields null.
     */
    private void cacheOperatorCodes() {
        String networkOperator = telephonyManager.getNetworkOperator();
        if (networkOperator != null && networkOperator.length() >= 5) {
            networkMcc = networkOperator.substring(0, 3);
            networkMnc = networkOperator.substring(3);
        }

        networkOperator = telephonyManager.getSimOperator();
        if (networkOperator != null && networkOperator.length() >= 5) {
            simMcc = networkOperator.substring(0, 3);
            simMnc = networkOperator.substring(3);
        }
    }

}
