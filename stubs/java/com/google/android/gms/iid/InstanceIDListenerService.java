// Stand-in for Google Play services instance id (play-services-iid, can't be had): the service told
// when tokens must be refreshed; nothing tells it here.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
