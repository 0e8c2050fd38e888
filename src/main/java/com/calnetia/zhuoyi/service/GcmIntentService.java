/*
 * Handles an incoming push intent and turns call pushes into M800 call handling. onHandleIntent
 * logs the extras and connects the M800 management layer if it is down. When a realtime client
 * exists, it passes the intent to onHandleCallNotification, and it ends by calling
 * completeWakefulIntent. onHandleCallNotification is static and takes any Context. For incoming or
 * missed-call pushes it first lets AutoAnswerCallUtil record the call id when that utility is
 * started. It then rejects the call as busy if the phone is not idle; otherwise it hands the
 * extras to the realtime client and opens PhoneAnswerActivity for any call that comes back.
 */
package com.calnetia.zhuoyi.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.m800.msme.api.M800CallNotification;
import com.m800.msme.api.M800Client;
import com.m800.msme.api.M800IncomingCall;
import com.m800.sdk.M800SDK;
import com.calnetia.zhuoyi.activity.phone.PhoneAnswerActivity;
import com.calnetia.zhuoyi.m800.AutoAnswerCallUtil;
import com.calnetia.zhuoyi.util.LogUtils;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    public static final String TAG = "GcmIntentService";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtils.d("Recevied GCM push:" + intent);

        Bundle extras = intent.getExtras();
        LogUtils.d("Received push with bundle:" + extras.toString());
        for (String key : extras.keySet()) {
            Log.i(TAG, key +"=" +extras.get(key));
        }

        // The connect request comes before the realtime-client check, so the management layer is
        // asked to connect even when this push cannot be handled as a call.
        if (!M800SDK.getInstance().getManagement().isConnected()) {
            M800SDK.getInstance().getManagement().connect();
        }

        if (M800SDK.getInstance().getRealtimeClient() != null) {
            onHandleCallNotification(getApplicationContext(), intent);
        }
        // Called last and outside the client check, so the intent is handed back to
        // GcmBroadcastReceiver whether or not a call was handled.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    public static void onHandleCallNotification(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        LogUtils.d("Received push with bundle:" + extras.toString());
        for (String key : extras.keySet()) {
            LogUtils.d(key + "=" + extras.get(key));
        }
        boolean isIncoming = M800CallNotification.isIncomingCallNotification(extras);
        boolean isMissedCall = M800CallNotification.isMissedCallNotification(extras);

        // Missed-call pushes take this branch too: they skip the auto-answer tracking and still go
        // through the busy check and catchRemoteNotification.
        if (isIncoming || isMissedCall) {
            if (M800SDK.getInstance().getRealtimeClient() != null) {
                try {
                    boolean isIncomingCall = M800CallNotification.isIncomingCallNotification(extras);
                    if (isIncomingCall) {
                        // The call id is recorded only while the auto-answer utility reports it is
                        // started. Any exception in this block is swallowed, so the call handling
                        // below still runs.
                        if (AutoAnswerCallUtil.getInstance().isStarted()) {
                            String callId = M800CallNotification.getCallID(extras);
                            AutoAnswerCallUtil.getInstance().trackNotificationReceivedForCallId(callId);
                        }
                    }
                } catch (Exception e) {
                }

                M800Client m800Client = M800SDK.getInstance().getRealtimeClient();
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // Any state other than idle, ringing or off-hook alike, makes the client reject
                // the pushed call as busy, and no screen opens.
                if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                    m800Client.rejectCallSinceBusyWithRemoteNotification(extras);
                } else {
                    M800IncomingCall call = null;
                    // When the client returns null for these extras, nothing further happens.
                    if ((call = m800Client.catchRemoteNotification(extras)) != null) {
                        Log.d(TAG, "Received incoming push call...");

                        Intent i = new Intent();

                        // The call id under the key "callID" is the only data handed to
                        // PhoneAnswerActivity.
                        i.putExtra("callID", call.callID());

                        // Required because the context here can be a non-Activity one, such as the
                        // application context that onHandleIntent passes, and Android needs this
                        // flag to start an activity from it.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setClass(context, PhoneAnswerActivity.class);
                        context.startActivity(i);
                    }
                }
            }
        } else {
            LogUtils.d("onHandleCallNotification() notification is not a call notification.");
        }
    }
}
