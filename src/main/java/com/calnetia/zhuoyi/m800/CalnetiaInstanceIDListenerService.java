package com.calnetia.zhuoyi.m800;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.calnetia.zhuoyi.util.LogUtils;

/**
 * Reacts to InstanceID token refreshes.
 */
public class CalnetiaInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Called if InstanceID token is updated; starts the registration service again.
     */
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        LogUtils.d("onTokenRefresh");
        // Restarts RegistrationIntentService after every token refresh.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
