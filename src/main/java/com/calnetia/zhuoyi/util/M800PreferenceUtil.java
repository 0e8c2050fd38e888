/*
 * Copies settings from the default shared preferences into an M800SDKConfiguration, and rewrites
 * the signup server fields of every SDKManagementServer constant. A value found in preferences
 * always wins over the resource default. The server values live in the enum, so they are global
 * for the process and are seen by every later user of it. Call this before the configuration
 * reaches the SDK.
 */
package com.calnetia.zhuoyi.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calnetia.zhuoyi.R;
import com.m800.sdk.M800SDKConfiguration;
import com.m800.sdk.common.SDKManagementServer;

/**
 * Fills the M800 SDK configuration from the app's settings (the default shared preferences).
 * Credentials that are not set there stay null, so the SDK takes them from the manifest's
 * com.m800.* meta-data; the capabilities signature, which the SDK reads from the configuration
 * only, and the signup server address fall back to the values in resources.
 */
public class M800PreferenceUtil {
    /**
     * Preference keys. All are read with getString except KEY_SIGNUP_SERVER_TLS, which is read
     * with getBoolean, so storing another type under a key makes its read throw
     * ClassCastException.
     */
    public static final String KEY_APPLICATION_KEY = "com.m800.application.key";
    public static final String KEY_APPLICATION_IDENTIFIER = "com.m800.application.identifier";
    public static final String KEY_APPLICATION_VERSION = "com.m800.application.version";
    public static final String KEY_DEVELOPER_KEY = "com.m800.developer.key";
    public static final String KEY_CAPABILITIES = "com.m800.capabilities";
    public static final String KEY_CAPABILITIES_SIGNATURE = "com.m800.capabilities.signature";
    public static final String KEY_CARRIER = "com.m800.carrier.name";
    public static final String KEY_EXPIRATION = "com.m800.expiration";
    public static final String KEY_SIGNUP_SERVER_HOST = "com.m800.signup.server.host";
    public static final String KEY_SIGNUP_SERVER_HOST_BK = "com.m800.signup.server.host.bk";
    public static final String KEY_SIGNUP_SERVER_PORT = "com.m800.signup.server.port";
    public static final String KEY_SIGNUP_SERVER_TLS = "com.m800.signup.server.tls";

    public static void fillInConfigurationWithPreference(M800SDKConfiguration configuration, Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // The application context, so the configuration never holds on to an activity.
        configuration.setAppliationContext(context.getApplicationContext());
        configuration.setApplicationKey(sp.getString(KEY_APPLICATION_KEY, null));
        configuration.setApplicationIdentifier(sp.getString(KEY_APPLICATION_IDENTIFIER, null));
        configuration.setApplicationVersion(sp.getString(KEY_APPLICATION_VERSION, null));
        configuration.setDeveloperKey(sp.getString(KEY_DEVELOPER_KEY, null));
        configuration.setCapabilities(sp.getString(KEY_CAPABILITIES, null));
        configuration.setCarrier(sp.getString(KEY_CARRIER, null));
        configuration.setExpiration(sp.getString(KEY_EXPIRATION, null));
        // Unlike the settings above, this one has a resource default, so it is only null when the
        // preference itself stores null.
        configuration.setCapabilitiesSignature(sp.getString(KEY_CAPABILITIES_SIGNATURE,
                context.getString(R.string.m800_capabilities_signature)));

        // The SDK picks one of its signup servers from the meta-data (production unless told
        // otherwise); whichever it picks is this address.
        String host = sp.getString(KEY_SIGNUP_SERVER_HOST, context.getString(R.string.m800_signup_server_host));
        // The backup host defaults to the primary host, so without a backup preference both point
        // at the same server.
        String hostBk = sp.getString(KEY_SIGNUP_SERVER_HOST_BK, host);
        // The port is kept as a string and parsed below. A non-numeric value throws
        // NumberFormatException out of this method after all the configuration setters above have
        // already run.
        String port = sp.getString(KEY_SIGNUP_SERVER_PORT, context.getString(R.string.m800_signup_server_port));
        boolean tls = sp.getBoolean(KEY_SIGNUP_SERVER_TLS, context.getResources().getBoolean(R.bool.m800_signup_server_tls));
        // Every constant gets the same values, so whichever environment the SDK chooses uses this
        // address.
        for (SDKManagementServer server : SDKManagementServer.values()) {
            server.host = host;
            server.host_bk = hostBk;
            server.port = Integer.parseInt(port);
            server.tls = tls;
        }
    }
}
