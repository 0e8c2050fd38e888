// Stand-in for Google Play services (play-services-base, can't be had here): Play services count
// as installed and up to date, so the check answers SUCCESS; the instance-id stand-in issues the
// tokens.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    public static String getErrorString(int errorCode) {
        // Every nonzero code reads SERVICE_MISSING here, while the library names each code.
        return errorCode == ConnectionResult.SUCCESS ? "SUCCESS" : "SERVICE_MISSING";
    }
}
