// Stand-in for the JPush client SDK (can't be had): the push service it reaches is not available, so
// init registers nothing and no registration id is ever issued; the action and extra names are the
// ones the SDK broadcasts with, so a test can send JPushMessageReceiver what the SDK would.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";

    public static void setDebugMode(boolean enable) {
    }

    public static void init(Context context) {
    }

    /**
     * Empty until the push service has registered the device, which never happens here.
     */
    public static String getRegistrationID(Context context) {
        return "";
    }
}
