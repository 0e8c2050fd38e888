// Stand-in for Google Cloud Messaging (play-services-gcm, can't be had): the service the GCM client
// delivers downstream messages to; nothing delivers any here.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
