/*
 * Class initialization creates one fixed integration class by reflection, records which vendor it
 * reports, and loads its native libraries. A load failure leaves both flags false. The flags are
 * final, so engine availability is settled once per class load. init passes the context on to the
 * integration.
 */
package com.m800.msme.impl;

import android.content.Context;

import com.m800.msme.api.Log;

import javax.annotation.Nonnull;

public class MediaEngineLoader {
    public static final boolean spiritEnabled;
    public static final boolean webRtcEnabled;

    static private MediaEngineIntegration integration;

    static {
        boolean spiritEnabledTemp = false;
        boolean webRtcEnabledTemp = false;
        try {
            // If this class is absent or cannot be instantiated, the error is logged, integration
            // stays null and both flags stay false.
            Class clazz = Class.forName("com.m800.msme.android.M800AndroidIntegration");
            integration = (MediaEngineIntegration) clazz.newInstance();
        } catch (ClassNotFoundException e) {
            Log.e("M800", "ClassNotFound", e);
        } catch (InstantiationException | IllegalAccessException e) {
            Log.e("M800", "Error:", e);
        }

        if (integration != null) {
            spiritEnabledTemp = integration.getVendor().equals(M800MediaEngineVendor.Spirit);
            webRtcEnabledTemp = integration.getVendor().equals(M800MediaEngineVendor.WebRTC);
        }

        try {
            if (integration != null) {
                integration.loadLibraries();
            }
        } catch (Throwable t) {
            spiritEnabledTemp = false;
            webRtcEnabledTemp = false;
            Log.w("M800", "Cannot load Call libs!!!", t);
        }

        spiritEnabled = spiritEnabledTemp;
        webRtcEnabled = webRtcEnabledTemp;
    }

    public static boolean isEngineAvailable() {
        return spiritEnabled || webRtcEnabled;
    }

    /**
     * Requires a non-null integration, which is not the case when the class could not be found or
     * instantiated.
     */
    public static void init(@Nonnull Context context) {
        integration.init(context);
    }
}
