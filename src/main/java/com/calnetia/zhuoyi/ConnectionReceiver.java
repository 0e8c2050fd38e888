/*
 * Gives visible feedback when a broadcast arrives while the device is offline. The connectivity
 * check is left to NetworkStateUtils, and nothing happens while connected.
 */
package com.calnetia.zhuoyi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.calnetia.zhuoyi.util.NetworkStateUtils;

/**
 * Shows a short toast whenever NetworkStateUtils.isNetworkConnected returns false for the
 * broadcast.
 */
public class ConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(!NetworkStateUtils.isNetworkConnected(context)){
            Toast.makeText(context, R.string.unable_to_connect_network, Toast.LENGTH_SHORT).show();

        }
    }

}
