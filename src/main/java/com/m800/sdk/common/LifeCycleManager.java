/*
 * Bridges host-app events into the SDK. It relays remote push intents as local broadcasts and
 * makes sure management is connected first. It also forwards background and foreground transitions
 * to whichever management implementation M800SDKImpl created.
 */
package com.m800.sdk.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.m800.sdk.IM800LifeCycle;
import com.m800.sdk.IM800Management;

/**
 * Life Cycle Manager class that takes care of m800 remote push messages and application life cycle events
 */
public class LifeCycleManager implements IM800LifeCycle {
    private final M800SDKImpl sdk;

    public LifeCycleManager(M800SDKImpl sdk) {
        this.sdk = sdk;
    }

    /**
     * The intent must carry extras, because the bundle is printed before anything else runs. The
     * same bundle is returned so the caller can read the payload after the relay.
     */
    public Bundle processRemotePush(Context context, Intent intent) {
        SdkLogger.debug("M800SDK.Lifecycle", "processM800RemotePush" + intent);

        Bundle bundle = intent.getExtras();

        SdkLogger.debug("M800SDK.Lifecycle", "processM800RemotePush received push with bundle:" + bundle.toString());

        // Connecting first means receivers of the rebroadcast find management already connecting.
        // A push that arrives while connected does not start another connect.
        if (!sdk.getManagement().isConnected()) {
            sdk.getManagement().connect();
        }

        // Sends the unchanged intent through LocalBroadcastManager, so only receivers registered
        // in this process with a matching filter get it.
        LocalBroadcastManager.getInstance(sdk.getContext()).sendBroadcast(intent);
        SdkLogger.debug("M800SDK.Lifecycle", "processM800RemotePush send broadcast with intent action:" + intent.getAction());

        return bundle;
    }


    @Override
    public void applicationDidEnterBackground() {
        // Any management that is not an M800ManagementImpl is cast to WhiteLabelManagementImpl. A
        // failed cast or a failure in onPause is printed and swallowed, so the host app's
        // lifecycle callback never throws.
        try {
            IM800Management management = sdk.getManagement();
            if (management instanceof M800ManagementImpl) {
                ((M800ManagementImpl) management).onPause();
            } else {
                ((WhiteLabelManagementImpl) management).onAppPause();
            }
        } catch (Exception e) {
            // Should not be here in any case
            e.printStackTrace();
        }
    }


    @Override
    public void applicationWillEnterForeground() {

        // Mirrors the background path, passing the application context to the resume call.
        // Exceptions are printed and swallowed.
        try {
            IM800Management management = sdk.getManagement();
            if (management instanceof M800ManagementImpl) {
                ((M800ManagementImpl) management).onResume(sdk.getContext());
            } else {
                ((WhiteLabelManagementImpl) management).onAppResume(sdk.getContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
