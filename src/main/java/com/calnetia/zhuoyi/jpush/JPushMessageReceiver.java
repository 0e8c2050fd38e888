/*
 * Receives JPush broadcasts and turns those carrying call data into M800 call handling. onReceive
 * reconnects the M800SDK management link when needed and passes received notifications and custom
 * messages to handleM800CallNotification. That method copies the push's extra JSON into a Bundle,
 * keeps it in dataforcall and classifies it. Incoming calls are logged as messages through
 * handleCustomMsg and then either rejected as busy or opened in PhoneAnswerActivity; missed calls
 * are rejected, shown as a system notification and stored by saveMissedCallMessage; any other push
 * becomes a plain notification. Saved messages go to MessageStore under the phone number kept in
 * the "calnetia" preferences, which also hold the isMessageUnread flag.
 */
package com.calnetia.zhuoyi.jpush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.m800.msme.api.M800CallNotification;
import com.m800.msme.api.M800Client;
import com.m800.msme.api.M800IncomingCall;
import com.m800.sdk.M800SDK;
import com.calnetia.zhuoyi.AppController;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.SplashActivity;
import com.calnetia.zhuoyi.activity.personal.MessageActivity;
import com.calnetia.zhuoyi.activity.phone.PhoneAnswerActivity;
import com.calnetia.zhuoyi.db.CallRecordStore;
import com.calnetia.zhuoyi.db.MessageStore;
import com.calnetia.zhuoyi.m800.AutoAnswerCallUtil;
import com.calnetia.zhuoyi.model.personal.Message;
import com.calnetia.zhuoyi.model.phone.CallRecord;
import com.calnetia.zhuoyi.model.phone.Contact;
import com.calnetia.zhuoyi.util.ContactsManager;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.TimeUtils;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONObject;

public class JPushMessageReceiver extends BroadcastReceiver {
    private String TAG = "JPush message";
    private Message message;
    /**
     * Set by handleM800CallNotification to the bundle built from the push JSON and read later by
     * makeAndSaveMSG for the caller number, so that method depends on the parse having run first.
     */
    private Bundle dataforcall;
    public JPushMessageReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        Log.d(TAG, "onReceive - " + intent.getAction());

        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            // Registration broadcasts are only logged; no call or message handling happens for
            // them.
            Log.d(TAG, "id+ "+JPushInterface.EXTRA_MSG_ID);
        } else if (intent.getAction().equals(JPushInterface.ACTION_NOTIFICATION_RECEIVED) || intent.getAction().equals(JPushInterface.ACTION_MESSAGE_RECEIVED)) {
            // Reconnects the management link when it reports not connected, then sends both
            // received notifications and custom messages to the same handler. Other actions, such
            // as an opened notification, match neither branch and are ignored.
            if (!M800SDK.getInstance().getManagement().isConnected()) {
                M800SDK.getInstance().getManagement().connect();
            }
            handleM800CallNotification(context, intent);
        }
    }

    /**
     * 自定义信息的处理 极光
     * @param context
     * @param intent
     */
    private void handleCustomMsg(Context context,Intent intent){
        // Branches on the action of the intent it is given. It is called from the incoming-call
        // path of handleM800CallNotification, so dataforcall is already set by the time
        // makeAndSaveMSG runs.
        Bundle bundle = intent.getExtras();
        if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            Log.d(TAG, "收到了自定义消息。消息内容是：" + bundle.getString(JPushInterface.EXTRA_EXTRA));
            // 自定义消息不会展示在通知栏，完全要开发者写代码去处理
            Message message = new Gson().fromJson(bundle.getString(JPushInterface.EXTRA_EXTRA), Message.class);

            // Gson returns null for a null or empty extras string; then nothing is saved, but the
            // unread flag below is still set.
            if (message != null)
                makeAndSaveMSG(message);
            // Mode 0 is MODE_PRIVATE: the same file and flag that saveMissedCallMessage writes.
            SharedPreferences sharedPreferences = context.getSharedPreferences("calnetia",0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("isMessageUnread", true);
            editor.apply();
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            Log.d(TAG, "收到了通知 " + bundle.getString(JPushInterface.EXTRA_EXTRA));
            Message myMessage = new Gson().fromJson(bundle.getString(JPushInterface.EXTRA_EXTRA), Message.class);
            // For notifications the stored content is the push's biz_id, and the time is the
            // moment of receipt, replacing any time the JSON carried.
            myMessage.setContent(myMessage.getBiz_id());
            myMessage.setTime(TimeUtils.timestampToString(System.currentTimeMillis()));
            saveToDB(context, myMessage);
            SharedPreferences sharedPreferences = context.getSharedPreferences("calnetia",0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("isMessageUnread", true);
            editor.apply();

        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            Log.d(TAG, "用户点击打开了通知");
            Intent i = new Intent(context, MessageActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else {
            Log.d(TAG, "Unhandled intent - " + intent.getAction());
        }
    }




    //保存接收信息
    private void makeAndSaveMSG(final Message m){
        // Saving is skipped entirely when no phone is stored, since messages are keyed by that
        // number.
        SharedPreferences sharedPreferences = AppController.getInstance().getSharedPreferences("calnetia", Context.MODE_PRIVATE);
        final String phone = sharedPreferences.getString("phone", "");
        if (!phone.isEmpty()) {
            m.setTime(TimeUtils.timestampToString(System.currentTimeMillis()));
            // The caller number comes from dataforcall, not from the message itself.
            String fromNumber = M800CallNotification.getFrom(dataforcall);
            // Strips a leading "+0", so "+012345" becomes "12345". Numbers of two characters or
            // fewer, or with any other prefix, are kept as they are.
            if (fromNumber != null && fromNumber.length() > 2 && fromNumber.startsWith("+0"))
                fromNumber = fromNumber.substring(2);
            final String fromNo = fromNumber;
            // The store write happens inside the callback, so the message is saved only once the
            // contact lookup completes; a null contact keeps the bare number.
            ContactsManager.getInstance().findContactByNumber(fromNo, new ContactsManager.ContactFoundCallBack() {
                @Override
                public void onComplete(Contact contact) {
                    String content = fromNo + " 来电";
                    if (null != contact) {
                        // Example: a contact named N for 12345 gives "N12345 来电", with no space
                        // between name and number.
                        content = contact.getName() + fromNo + " 来电";
                    }
                    m.setContent(content);
                    Log.d(TAG, content);
                    MessageStore messageStore = new MessageStore(AppController.getInstance());
                    messageStore.add(phone, m);
                    messageStore.close();
                }
            });


        }

    }

    //  确认信息  数据库操作
    private void saveToDB(Context context,Message message){
        // Unlike the other save paths, this one does not check that a phone number is stored
        // before writing.
        SharedPreferences sharedPreferences = context.getSharedPreferences("calnetia",0);
        String phone = sharedPreferences.getString("phone","");
        MessageStore store = new MessageStore(context);
        store.add(phone,message);
        store.close();
    }


    /**
     * Posts a notification whose text is the given string and whose tap opens SplashActivity.
     * FLAG_ONE_SHOT makes the pending intent usable once. The fixed id 0 is shared with the
     * missed-call notification, so each post replaces the previous one.
     */
    private void sendNotification(String msgId,Context context) {
        Intent intent = new Intent(AppController.getInstance().getApplicationContext(), SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(AppController.getInstance().getApplicationContext(), 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(AppController.getInstance().getApplicationContext())
                .setSmallIcon(R.drawable.ic_launcher_yiroming)
                .setContentTitle(AppController.getInstance().getApplicationContext().getString(R.string.app_name))
                .setContentText(msgId)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * handle M800 call notification received through JPush
     * 极光
     * @param context
     * @param intent
     */
    public void handleM800CallNotification(Context context, Intent intent) {
        // Nothing happens if there are no extras or no EXTRA_EXTRA string.
        Bundle extra_bundle = intent.getExtras();
        // Check if extra json exists in call notification
        if (null != extra_bundle) {
            String extra_json_str = extra_bundle.getString(JPushInterface.EXTRA_EXTRA);
            if (null != extra_json_str) {
                // Build data bundle from extra json
                Bundle data = new Bundle();
                JSONObject extra_json = null;
                try {
                    // Any exception while parsing or copying makes the whole method return
                    // silently, with no notification.
                    extra_json = new JSONObject(extra_json_str);

                    Iterator<String> keyItr = extra_json.keys();
                    while (keyItr.hasNext()) {
                        String key = keyItr.next();
                        // Every value is stored as a string via getString, so numeric fields reach
                        // M800CallNotification in their text form.
                        data.putString(key, extra_json.getString(key));
                        dataforcall = data;
                    }
                } catch (Exception e) {
                    return;
                }

                //judge if this notification is call notification
                boolean isIncomingCallNotification = M800CallNotification.isIncomingCallNotification(data);
                boolean isMissedCallNotification = M800CallNotification.isMissedCallNotification(data);

                // A call push is handled only when the realtime client exists; with a null client,
                // neither an incoming nor a missed call is recorded or shown.
                if (isIncomingCallNotification || isMissedCallNotification) {
                    // handle notification
                    M800Client client = M800SDK.getInstance().getRealtimeClient();

                    if (null != client) {
                        if (isIncomingCallNotification) {
                            // Runs before the busy check, so the incoming call is written to the
                            // message list even when it is rejected below.
                            handleCustomMsg(context, intent);
                            //在这里接收信令

                            // Let AutoAnswerCallUtil know notification received and brings up the client after notification received
                            if (AutoAnswerCallUtil.getInstance().isStarted()) {
                                // The call id is reported to AutoAnswerCallUtil only while it is
                                // started.
                                String bringUpCallId = M800CallNotification.getCallID(data);
                                AutoAnswerCallUtil.getInstance().trackNotificationReceivedForCallId(bringUpCallId);
                            }

                            //region check call state and reject incoming call if user is busy
                            // get call state to check if there exist another call is running
                            TelephonyManager telephoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                            // Any state other than idle, i.e. ringing or off-hook on the device's
                            // own telephony, counts as busy.
                            int callState = telephoneManager.getCallState();

                            if (callState != TelephonyManager.CALL_STATE_IDLE) {
                                // Current not idle, incoming call should be reject since user is busy
                                client.rejectCallSinceBusyWithRemoteNotification(data);
                            } else //endregion
                            {
                                // Current user is idle, allow incoming call
                                // Use SDK M800Client's catchRemoteNotification method to get the incoming call
                                // object based on the notification your app received.
                                M800IncomingCall incomingCall = client.catchRemoteNotification(data);
                                // catchRemoteNotification may return no call, in which case no
                                // screen is opened.
                                if (null != incomingCall) {
                                    Intent incomingCallIntent = new Intent();
                                    incomingCallIntent.putExtra("callID", incomingCall.callID());
                                    // The original push extras travel with the callID, so
                                    // PhoneAnswerActivity sees the same fields.
                                    incomingCallIntent.putExtras(extra_bundle);
                                    // Received incoming call notification, show it in PhoneAnswerActivity
                                    incomingCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    incomingCallIntent.setClass(context, PhoneAnswerActivity.class);
                                    context.startActivity(incomingCallIntent);
                                }
                            }
                        } else if(isMissedCallNotification) {
                            // The missed call is first caught and rejected with the reason "by
                            // user", then announced.
                            M800IncomingCall incomingCall = client.catchRemoteNotification(data);
                            if (null != incomingCall) {
                                incomingCall.reject("by user");
                            }
                            Log.d(TAG, "missedCall");
                            Intent i = new Intent(AppController.getInstance().getApplicationContext(), MessageActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            PendingIntent pendingIntent = PendingIntent.getActivity(AppController.getInstance().getApplicationContext(), 0 /* Request code */, i,
                                    PendingIntent.FLAG_ONE_SHOT);

                            Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(AppController.getInstance().getApplicationContext())
                                    .setSmallIcon(R.drawable.ic_launcher_yiroming)
                                    .setContentTitle(AppController.getInstance().getApplicationContext().getString(R.string.app_name))
                                    .setContentText(data.getString("message"))
                                    .setAutoCancel(true)
                                    .setSound(defaultSoundUri)
                                    .setContentIntent(pendingIntent);

                            NotificationManager notificationManager =
                                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                            // Id 0 is the same id that sendNotification uses, so this replaces any
                            // earlier notification of either kind.
                            notificationManager.notify(0, notificationBuilder.build());
                            // Saving is separate from the notification, which is posted even when
                            // no phone is stored.
                            saveMissedCallMessage(data);
                        }
                    }

                } else {
                    LogUtils.d("onHandleCallNotification() notification is not a call notification.");
                    // Text comes from "message" in the push's JSON, as for missed calls.
                    sendNotification(data.getString("message"), context);
                }

            }
        }
    }

    /**
     * Builds a fresh Message with a random UUID id, the call id as biz_id and the missed-calls
     * label as type, then fills in its content once the contact lookup returns.
     */
    private void saveMissedCallMessage(Bundle data) {
        SharedPreferences sharedPreferences = AppController.getInstance().getSharedPreferences("calnetia", Context.MODE_PRIVATE);
        final String phone = sharedPreferences.getString("phone", "");
        if (!phone.isEmpty()) {
            final Message message = new Message();
            message.setId(String.valueOf(UUID.randomUUID()));
            message.setBiz_id(M800CallNotification.getCallID(data));
            message.setType(AppController.getInstance().getApplicationContext().getString(R.string.missed_calls));
            message.setTime(TimeUtils.timestampToString(System.currentTimeMillis()));
            String fromNumber = M800CallNotification.getFrom(data);
            // Same "+0" stripping as in makeAndSaveMSG.
            if (fromNumber != null && fromNumber.length() > 2 && fromNumber.startsWith("+0"))
                fromNumber = fromNumber.substring(2);
            final String fromNo = fromNumber;
            ContactsManager.getInstance().findContactByNumber(fromNo, new ContactsManager.ContactFoundCallBack() {
                @Override
                public void onComplete(Contact contact) {
                    // Content is "未接来电 12345", or "未接来电 N 12345" when a contact named N is found;
                    // here name and number are separated by a space.
                    String content = "未接来电 " + fromNo;
                    if (null != contact) {
                        content = "未接来电 " + contact.getName() + " " + fromNo;
                    }
                    message.setContent(content);
                    Log.d(TAG, content + "missed call");
                    MessageStore messageStore = new MessageStore(AppController.getInstance());
                    messageStore.add(phone, message);
                    messageStore.close();
                    // The unread flag is set inside the callback, after the store write, so it
                    // stays unchanged when no phone is stored.
                    sharedPreferences.edit().putBoolean("isMessageUnread", true).apply();
                }
            });
        }

    }

    private void saveToDB(CallRecord callRecord) {
        CallRecordStore store = new CallRecordStore(AppController.getInstance().getApplicationContext());
        store.add(callRecord);
        store.close();
    }
}
