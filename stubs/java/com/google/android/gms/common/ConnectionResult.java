// Stand-in for Google Play services (play-services-base, can't be had here): the result codes the
// app compares with.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
