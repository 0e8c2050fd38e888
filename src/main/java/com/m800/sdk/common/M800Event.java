/*
 * SDK events, each turned into an Android broadcast action string through getAction. Four shared
 * string key constants are declared beside the constants. The action joins the host app's package
 * name, a fixed infix and the constant's name.
 */
package com.m800.sdk.common;

import android.content.Context;

/**
 * Notification enum of the SDK.
 */
public enum M800Event {

    M800NotificationManagementSignupCompleted,

    M800NotificationManagementSignupFailed,

    M800NotificationManagementLoginCompleted,

    M800NotificationManagementLoginFailed,

    M800NotificationManagementConnectionChanged,

    M800NotificationRealtimeResourceUpdated,

    M800NotificationManagementUploadPushTokenCompleted,

    M800NotificationManagementUploadPushTokenFailed,

    M800NotificationNotAuthorized;

    /**
     * Shared by all events rather than defined per constant.
     */
    public static final String CommonKeyUsername           = "com.m800.sdk.notification.key.username";
    public static final String CommonKeyState              = "com.m800.sdk.notification.key.state";
    public static final String CommonKeyData               = "com.m800.sdk.notification.key.data";
    public static final String CommonKeyError              = "com.m800.sdk.notification.key.error";

    /**
     * Broadcast Action for a specific {@link M800Event}.
     *
     * @return Broadcast Action
     */
    public String getAction(Context context) {
        // The package prefix makes the action differ for each host app. For example, package
        // com.example and M800NotificationManagementLoginFailed give
        // com.example.com.m800.sdk.notification.M800NotificationManagementLoginFailed.
        return context.getPackageName() + ".com.m800.sdk.notification." + name();
    }
}
