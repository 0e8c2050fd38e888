// Stand-in for the JPush client SDK (can't be had): init registers the device as the push service
// would, with a registration id that stays the same for the install (kept in the stand-in's own
// preferences), and broadcasts it to the app's JPush receiver with the registration action, as the
// SDK does; no pushes come from it. The action and extra names are the ones the SDK broadcasts
// with, so a test can send JPushMessageReceiver what the SDK would.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";

    private static final String PREFS = "cn.jpush.android";
    private static final String REGISTRATION_ID = "registration_id";

    /**
     * Does nothing here, whereas the real JPushInterface.setDebugMode switches the SDK's debug
     * logging on or off.
     */
    public static void setDebugMode(boolean enable) {
    }

    /**
     * Registers the device on its first call of the install; every call then tells the app's
     * receiver the id.
     */
    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(REGISTRATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            prefs.edit().putString(REGISTRATION_ID, id).apply();
        }
        Intent registered = new Intent(ACTION_REGISTRATION_ID);
        registered.addCategory(context.getPackageName());
        registered.setPackage(context.getPackageName());
        registered.putExtra("cn.jpush.android.REGISTRATION_ID", id);
        context.sendBroadcast(registered);
    }

    /**
     * Empty until init has registered the device.
     */
    public static String getRegistrationID(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(REGISTRATION_ID, "");
    }
}
