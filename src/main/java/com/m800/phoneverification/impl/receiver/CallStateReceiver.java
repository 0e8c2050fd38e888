/*
 * Turns phone-state broadcasts into TelephonyManager CALL_STATE_* integers and forwards each one,
 * with the incoming number from the extras, to the PhoneStateMonitor that created it. A ringing
 * state first asks the monitor to end the call.
 */
package com.m800.phoneverification.impl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.m800.phoneverification.impl.CommonLog;

public class CallStateReceiver extends BroadcastReceiver {

    private static final String TAG = "MTMO " + CallStateReceiver.class.getSimpleName();
    private PhoneStateMonitor listener;

    public CallStateReceiver(PhoneStateMonitor listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String stateStr;
        String number;
        // Stays 0 when the state string matches none of the three known values, and 0 equals
        // CALL_STATE_IDLE, so unknown states are forwarded as idle.
        int state = 0;
        Bundle extra = intent.getExtras();

        if(listener != null){
            // simId is only logged when present; it does not change what is forwarded.
            int simId = extra.getInt("simId", -1);
            if (simId > -1)
                CommonLog.info(TAG, "simId " + simId);

            stateStr = extra.getString(TelephonyManager.EXTRA_STATE);
            if(stateStr != null){
                number = extra.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                if(stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) { // End
                    state = TelephonyManager.CALL_STATE_IDLE;
                } else if(stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) { // Offhook
                    state = TelephonyManager.CALL_STATE_OFFHOOK;
                } else if(stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) { // Ringing: reject the call
                    state = TelephonyManager.CALL_STATE_RINGING;
                    // endCall is issued before onCallStateChanged, so the monitor receives the
                    // ringing state after the hang-up request.
                    listener.endCall();
                }

                listener.onCallStateChanged(state, number);
            }
        }

    }
}
