// Stand-in for Google Cloud Messaging (play-services-gcm, can't be had): the token scope name.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
