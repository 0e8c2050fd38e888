/*
 * Holds details of an available update: a critical flag, release notes, an update URL and a
 * major.minor.patch version. Getters are public through the interface, while the setters are
 * package-private, so only code in com.m800.sdk.common can fill in an instance. For example,
 * version 2.5.1 is stored as major 2, minor 5 and patch 1.
 */
package com.m800.sdk.common;

import com.m800.sdk.IM800SystemUpdateNotification;

class SystemUpdateInfoImpl implements IM800SystemUpdateNotification {
    /**
     * Fields that are never set keep Java defaults: false for the flag, null for the strings and 0
     * for each version part.
     */
    private boolean critical;
    private String releaseNote;
    private String updateURL;
    private int majorVersion;
    private int minorVersion;
    private int patchVersion;

    @Override
    public boolean isCritical() {
        return critical;
    }

    void setCritical(boolean aCritical) {
        critical = aCritical;
    }

    @Override
    public String getReleaseNote() {
        return releaseNote;
    }

    void setReleaseNote(String aReleaseNote) {
        releaseNote = aReleaseNote;
    }

    @Override
    public String getUpdateURL() {
        return updateURL;
    }

    void setUpdateURL(String aUpdateURL) {
        updateURL = aUpdateURL;
    }

    @Override
    public int getMajorVersion() {
        return majorVersion;
    }

    void setMajorVersion(int aMajorVersion) {
        majorVersion = aMajorVersion;
    }

    @Override
    public int getMinorVersion() {
        return minorVersion;
    }

    void setMinorVersion(int aMinorVersion) {
        minorVersion = aMinorVersion;
    }

    @Override
    public int getPatchVersion() {
        return patchVersion;
    }

    void setPatchVersion(int aPatchVersion) {
        patchVersion = aPatchVersion;
    }
}
