/*
 * Reads two logging switches from the app manifest meta-data into static flags. M800SDKImpl calls
 * readLoggerFlags in its constructor before configureLogging reads fileLoggerEnabled, so a
 * manifest value takes effect only when this runs first.
 */
package com.m800.sdk.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class LoggerConfig {
    /**
     * Starts false, so engine logging stays off unless the manifest or the stored preference turns
     * it on.
     */
    public static boolean msmeLoggerEnabled = false;
    /**
     * Starts true, so file logging stays on when the manifest has no entry or cannot be read.
     */
    public static boolean fileLoggerEnabled = true;

    /**
     * A flag changes only when its key is present. An integer value of 1 gives true and 0 gives
     * false. Any failure, including a missing package, leaves both flags at their previous values.
     */
    public static void readLoggerFlags(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                if (appInfo.metaData.containsKey("com.m800.logger.msme.enabled")) {
                    try {
                        msmeLoggerEnabled = Integer.valueOf(appInfo.metaData.getInt("com.m800.logger.msme.enabled", 0)) != 0;
                    } catch (Exception e) {
                    }

                }
                if (appInfo.metaData.containsKey("com.m800.logger.file.enabled")) {
                    try {
                        fileLoggerEnabled = Integer.valueOf(appInfo.metaData.getInt("com.m800.logger.file.enabled", 0)) != 0;
                    } catch (Exception e) {
                        //ignore here, keep it default value as true
                    }
                }

            }

            // The resulting values are logged whether they came from the manifest or from the
            // defaults.
            Log.d("M800SDK", "M800Call Logs:" + LoggerConfig.msmeLoggerEnabled);
            Log.d("M800SDK", "File logger for M800IM & M800Management:" + LoggerConfig.fileLoggerEnabled);
        } catch (PackageManager.NameNotFoundException ex) {
            //ignore here
        } catch (Exception e) {
            //ignore here
        }
    }
}
