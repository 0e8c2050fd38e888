/*
 * Receives push messages and turns each one into either a plain notification or M800 call
 * handling. onMessageReceived first asks for M800 registration when the management layer reports
 * no connection. It then sends the bundle to handleM800CallNotification if a realtime client
 * exists, and to sendNotification otherwise. An incoming call is rejected as busy when the native
 * phone is not idle; otherwise the client catches it and the answer screen opens. A missed call
 * raises a notification and is saved as a message under the stored phone number, with the caller
 * name filled in by an asynchronous contact lookup.
 */
package com.calnetia.zhuoyi.m800;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.google.android.gms.gcm.GcmListenerService;
import com.m800.msme.api.M800CallNotification;
import com.m800.msme.api.M800Client;
import com.m800.msme.api.M800IncomingCall;
import com.m800.sdk.M800SDK;
import com.calnetia.zhuoyi.AppController;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.SplashActivity;
import com.calnetia.zhuoyi.activity.personal.MessageActivity;
import com.calnetia.zhuoyi.activity.phone.PhoneAnswerActivity;
import com.calnetia.zhuoyi.db.MessageStore;
import com.calnetia.zhuoyi.model.personal.Message;
import com.calnetia.zhuoyi.model.phone.Contact;
import com.calnetia.zhuoyi.util.ContactsManager;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.M800Util;
import com.calnetia.zhuoyi.util.TimeUtils;

import java.util.UUID;

public class CalnetiaGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from,data);
        // Bundle.getString returns null when the "message" extra is absent, and that null is
        // passed on as the notification text.
        String message = data.getString("message");
        LogUtils.d("From: " + from);
        LogUtils.d("Data: " + data);
        // Registration is only requested here; the routing below runs whatever the outcome of that
        // request.
        if (!M800SDK.getInstance().getManagement().isConnected()) {
            M800Util.register();
            LogUtils.d("YGL-REGIEST");
        }
        // Without a realtime client nothing can catch or reject a call, so call bundles also fall
        // back to a plain notification built from the "message" extra.
        if (M800SDK.getInstance().getRealtimeClient() != null) {
            handleM800CallNotification(getApplicationContext(),data);
        } else {

            sendNotification(message);
        }
    }
    /**
     * Create a notification to inform the user that server has sent a message.
     */
    private void sendNotification(String message) {
        // Tapping opens the splash screen, and CLEAR_TOP removes any activities above an existing
        // instance of it in the task.
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT means this pending intent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher_yiroming)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The missed-call notification also uses id 0, so a later notification of either kind
        // replaces the one currently shown rather than stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * The incoming-call branch uses the realtime client without a null check; onMessageReceived
     * confirms the client is non-null before calling this method.
     */
    public void handleM800CallNotification(Context context, Bundle bundle) {
        boolean bIncoming = M800CallNotification.isIncomingCallNotification(bundle);
        boolean bMissed = M800CallNotification.isMissedCallNotification(bundle);

        // not a call notification: show it as a plain push message
        if (!bIncoming && !bMissed) {
            LogUtils.d("onHandleCallNotification() notification is not a call notification.");
            sendNotification(bundle.getString("message"));
            return;
        }

        if (bIncoming) {
            // auto answer tracking
            if(AutoAnswerCallUtil.getInstance().isStarted()){
                // The call id is reported to auto-answer tracking only while that tracking is
                // started.
                String callId = M800CallNotification.getCallID(bundle);
                AutoAnswerCallUtil.getInstance().trackNotificationReceivedForCallId(callId);
            }

            M800Client client = M800SDK.getInstance().getRealtimeClient();
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // Both ringing and off-hook count as busy, so the call is rejected through the remote
            // notification and no screen is shown.
            if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                // reject because of busy.
                client.rejectCallSinceBusyWithRemoteNotification(bundle);
            } else {
                // When catchRemoteNotification returns null, no answer screen is opened.
                M800IncomingCall call = client.catchRemoteNotification(bundle);
                if (call != null) {
                    // show the incoming call screen
                    Intent ni = new Intent();
                    ni.putExtra("callID", call.callID());
                    // NEW_TASK is required because the activity is started from a service context
                    // and not from an activity.
                    ni.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ni.setClass(context, PhoneAnswerActivity.class);
                    context.startActivity(ni);
                }
            }
        } else if (bMissed) {
            // This builds the same notification as sendNotification, except that tapping it opens
            // MessageActivity instead of the splash screen.
            Intent intent = new Intent(this, MessageActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher_yiroming)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(bundle.getString("message"))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
            // The save runs after notify, so the notification still appears when no phone number
            // is stored and nothing is saved.
            saveMissedCallMessage(bundle);
        }
    }
    private void saveMissedCallMessage(Bundle data) {
        // Messages are stored under the "phone" value from the "calnetia" preferences. An empty
        // value skips saving entirely.
        final String phone = AppController.getInstance().getSharedPreferences("calnetia", Context.MODE_PRIVATE).getString("phone", "");
        if (!phone.isEmpty()) {
            final Message message = new Message();
            // A random UUID keeps each entry's id unique, even if two messages share the same call
            // id in biz_id.
            message.setId(String.valueOf(UUID.randomUUID()));
            message.setBiz_id(M800CallNotification.getCallID(data));
            message.setType(getString(R.string.missed_calls));
            message.setTime(TimeUtils.timestampToString(System.currentTimeMillis()));
            String from = M800CallNotification.getFrom(data);
            // strip the "+0" prefix from the caller number
            if (from != null && from.length() > 2 && from.startsWith("+0")) {
                from = from.substring(2);
            }
            // This copy is final because the anonymous callback can capture only final locals, and
            // from may have been reassigned above.
            final String finalFrom = from;
            ContactsManager.getInstance().findContactByNumber(from, new ContactsManager.ContactFoundCallBack() {
                @Override
                public void onComplete(Contact contact) {
                    // The content is "<missed calls label> <number>". When a contact matches, the
                    // contact name is inserted before the number.
                    String content = getString(R.string.missed_calls) + " " + finalFrom;
                    if (contact != null) {
                        content = getString(R.string.missed_calls) + " " + contact.getName() + " " + finalFrom;
                    }
                    message.setContent(content);
                    // A store is opened and closed inside each callback, so it is not held across
                    // lookups.
                    MessageStore store = new MessageStore(AppController.getInstance());
                    store.add(phone, message);
                    store.close();
                    // The unread flag is set only after the message has been added, so it never
                    // signals an entry that was not saved.
                    AppController.getInstance().getSharedPreferences("calnetia", Context.MODE_PRIVATE).edit().putBoolean("isMessageUnread", true).apply();
                }
            });
        }
    }
}
