/*
 * Watches native telephony state so that an active M800 call gives way to an ordinary phone call.
 * The constructor registers the instance with the TelephonyManager for call-state and
 * data-activity events. When a native call starts ringing, the current M800 call, if there is one,
 * is put on hold. isNativePhoneBusy queries the same TelephonyManager directly instead of using
 * the callbacks.
 */
package com.calnetia.zhuoyi.m800;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800Client;
import com.m800.sdk.M800SDK;

public class NativePhoneManager extends PhoneStateListener {

    private final String DEBUG_TAG="NativePhoneManager";

    private TelephonyManager telephonyManager;
    private Context mContext;

    public NativePhoneManager(Context context) {
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Listening starts inside the constructor, before mContext is assigned, so callbacks can
        // arrive as soon as the object is being built.
        this.telephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE|PhoneStateListener.LISTEN_DATA_ACTIVITY);
        this.mContext = context;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber){
        super.onCallStateChanged(state, incomingNumber);
        Log.d(DEBUG_TAG, "onCallStateChanged State -> " + state);

        // put the current M800 call on hold when a native call rings
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            M800Client client = M800SDK.getInstance().getRealtimeClient();
            // If either the client or the current call is missing, the native ring causes no
            // change to M800.
            M800Call currentCall = client != null ? client.getCurrentCall() : null;
            if (currentCall != null) {
                currentCall.hold();
            }
        }
    }

    @Override
    public void onDataConnectionStateChanged(int state) {
        Log.d(DEBUG_TAG, "onDataConnectionStateChanged State -> " + state);
    }

    public boolean isNativePhoneBusy() {
        // Both ringing and off-hook return true; only idle returns false.
        return this.telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }
}
