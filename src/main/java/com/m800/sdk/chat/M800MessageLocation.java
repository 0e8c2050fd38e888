/*
 * An immutable pair of coordinates: both fields are final and set only in the constructor, and no
 * range is checked, so any double is kept as given.
 */
package com.m800.sdk.chat;

/**
 * The map location attached to a chat message.
 */
public class M800MessageLocation {
    private final double latitude;
    private final double longitude;

    public M800MessageLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
