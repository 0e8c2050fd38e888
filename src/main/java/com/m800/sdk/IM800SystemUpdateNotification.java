/*
 * Exposes the update only through getters, with the new version split into three integers, for
 * example 2, 5 and 1 for version 2.5.1.
 */
package com.m800.sdk;

/**
 * A system version update announced by the server, passed to
 * {@link IM800Management.SystemUpdateListener#onSystemUpdateReceived}.
 */
public interface IM800SystemUpdateNotification {

    boolean isCritical();

    String getReleaseNote();

    String getUpdateURL();

    int getMajorVersion();

    int getMinorVersion();

    int getPatchVersion();
}
