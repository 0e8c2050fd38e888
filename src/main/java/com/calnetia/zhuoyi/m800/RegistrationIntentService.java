/*
 * Runs on the IntentService worker thread, one start intent at a time, so the blocking token
 * request stays off the main thread. The token is fetched for the sender id resource and written
 * to preferences. It is then handed to M800 right away only when the SDK is both initialized and
 * connected.
 */
package com.calnetia.zhuoyi.m800;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.m800.sdk.M800SDK;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.util.CalneTiaSharedPreferences;
import com.calnetia.zhuoyi.util.GCMManager;
import com.calnetia.zhuoyi.util.LogUtils;

import java.io.IOException;

/**
 * Gets this device's GCM token and keeps it in the "calnetia" preferences under gcmPushToken, where
 * GCMManager reads it. When the M800 connection is already up the new token is sent to the SDK at
 * once; otherwise it goes the next time the connection comes up.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Blocks until the token arrives and throws IOException when it cannot be fetched; no
            // extra options are passed.
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            LogUtils.d("GCM registration token received");

            SharedPreferences.Editor editor = getSharedPreferences("calnetia", Context.MODE_PRIVATE).edit();
            editor.putString(CalneTiaSharedPreferences.GCM_PUSH_TOKEN, token);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a read of the same preferences just after already sees the new token.
            editor.apply();

            // isInitialized comes first and && short-circuits, so getInstance is never reached on
            // an SDK that is not initialized.
            if (M800SDK.isInitialized() && M800SDK.getInstance().getManagement().isConnected()) {
                GCMManager.getInstance().updatePushToken();
            }
        } catch (IOException e) {
            // The token stays as it was; the next token refresh starts this service again.
            LogUtils.e("Failed to get the GCM registration token: " + e.getMessage());
        }
    }
}
