/*
 * Registers the device's JPush registration id with the M800 SDK at most once, and remembers
 * success in a private SharedPreferences flag. uploadJPushToken does nothing when the id is empty
 * or the flag is already set. Otherwise it sends the id asynchronously, and only a successful
 * callback sets the flag. A failure just logs, so a later call tries again. clearJPushToken sets
 * the flag back to false, so the next uploadJPushToken call sends the id again. All three methods
 * share the same preferences file and key.
 */
package com.calnetia.zhuoyi.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.m800.sdk.IM800Management;
import com.m800.sdk.M800Error;
import com.m800.sdk.M800SDK;

public class JPushService {
    /**
     * Also used as the SharedPreferences file name ("JPushService"), so renaming the class changes
     * the file and loses the stored upload flag.
     */
    private static final String DEBUG_TAG = JPushService.class.getSimpleName();
    private static final String TOKEN_UPLOADED = "PushUploaded";

    public static void uploadJPushToken(final Context context) {
        // JPush returns an empty id until the device has registered, and the check below then
        // skips the upload entirely.
        String regID = JPushInterface.getRegistrationID(context);
        Log.d(DEBUG_TAG, "<uploadJPushToken> regID = " + regID);
        if (!TextUtils.isEmpty(regID)) {
            if (isJPushTokenUploaded(context)) {
                return;
            }

            M800SDK.getInstance().getManagement().updatePushToken(regID, IM800Management.PushType.JPUSH, new IM800Management.M800ManagementCallback() {
                @Override
                public void complete(boolean result, M800Error error, Bundle bundle) {
                    // Runs later, on whatever thread the SDK delivers its callback. apply() writes
                    // the flag asynchronously, so an isJPushTokenUploaded call made right after
                    // can still see the old value.
                    if (result) {
                        Log.i(DEBUG_TAG, "UpdatePushToken Successfully");
                        SharedPreferences sharedPreferences = context.getSharedPreferences(DEBUG_TAG, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean(TOKEN_UPLOADED, true);
                        editor.apply();
                    } else {
                        Log.e(DEBUG_TAG, "UpdatePushToken Error code=" + error.getCode() + " message:" + error.getMessage());
                    }
                }
            });
        }
    }

    public static boolean isJPushTokenUploaded(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(DEBUG_TAG, Context.MODE_PRIVATE);
        // A missing flag reads as false, so a fresh install always uploads on the first call that
        // has a registration id.
        if (sharedPreferences != null) {
            return sharedPreferences.getBoolean(TOKEN_UPLOADED, false);
        }
        return false;
    }

    /**
     * Only resets the local flag; nothing is sent to the M800 SDK here.
     */
    public static void clearJPushToken(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(DEBUG_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(TOKEN_UPLOADED, false);
        editor.apply();
    }
}
