/*
 * Sends the stored GCM push token to the M800 SDK after confirming that Google Play services are
 * usable. updatePushToken runs the check first. It then reads the token under "gcmPushToken" from
 * the shared "calnetia" preferences and hands it over with the GCM push type. The SDK's answer is
 * only logged. checkPlayServices is static and can also be called on its own.
 */
package com.calnetia.zhuoyi.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.m800.sdk.IM800Management;
import com.m800.sdk.M800Error;
import com.m800.sdk.M800SDK;
import com.calnetia.zhuoyi.AppController;

public class GCMManager {

    private static GCMManager mInstance;

    private GCMManager() {

    }

    /**
     * Lazily creates the single instance on the first call and returns that same one afterwards.
     */
    public static GCMManager getInstance() {

        if (null == mInstance) {

            mInstance = new GCMManager();

        }

        return mInstance;

    }

    public void updatePushToken() {

        LogUtils.d("updatePushToken() Enter");

        if (checkPlayServices()) {

            String regid = getRegistrationId(AppController.getInstance());
            // Logs only whether a token exists, never its value. An empty token is still sent on
            // the next line.
            LogUtils.d("Gcm registration id found:" + !regid.isEmpty());
            sendRegistrationIdToBackend(regid);

        } else {
            LogUtils.e("No valid Google Play Services APK found.");
        }
    }

    public static boolean checkPlayServices() {

        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(AppController.getInstance());
        boolean next = true;
        // Any result other than SUCCESS returns false. A recoverable error is only logged with its
        // text; no dialog is shown to resolve it.
        if (resultCode != ConnectionResult.SUCCESS) {
            next = false;
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                LogUtils.i("GCM: "
                        + GooglePlayServicesUtil.getErrorString(resultCode));
            } else {
                LogUtils.i("GCM: This device is not supported.");
            }
        }

        return next;
    }

    private String getRegistrationId(Context context) {

        String pushToken = getGcmPreferences(context).getString(
                "gcmPushToken", "");

        // A missing key yields the "" default, so the result is never null.
        if (pushToken.isEmpty()) {
            LogUtils.i("Registration not found.");
            pushToken = "";
        }

        return pushToken;
    }

    /**
     * The same "calnetia" file is used by M800Util and SessionUtil. SessionUtil clears the whole
     * file on session timeout, which removes this token as well.
     */
    private SharedPreferences getGcmPreferences(Context context) {

        return context.getSharedPreferences("calnetia",
                Context.MODE_PRIVATE);

    }

    private void sendRegistrationIdToBackend(String regid) {

        LogUtils.d("Send push token to M800SDK.");
        M800SDK.getInstance()
                .getManagement()
                .updatePushToken(regid, IM800Management.PushType.GCM,
                        new IM800Management.M800ManagementCallback() {
                            @Override
                            public void complete(boolean success,
                                                 M800Error error, Bundle bundle) {

                                // A failed update is not retried here; only the next
                                // updatePushToken call sends the token again.
                                LogUtils.d("updatePushToken success?" + success + ", " + bundle);

                            }
                        });

    }
}
