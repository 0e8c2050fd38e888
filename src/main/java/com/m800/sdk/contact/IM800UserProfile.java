/*
 * Read-only, serializable user profile: JID (annotated non-null), names, gender, contact details,
 * media URLs, blocked flag and distance.
 */
package com.m800.sdk.contact;

import android.support.annotation.NonNull;

import java.io.Serializable;

public interface IM800UserProfile extends Serializable {

    enum Gender {
        Male, Female, Undefined
    }

    @NonNull
    String getJID();

    String getName();

    String getPinYinName();

    Gender getGender();

    String getEmailAddress();

    String getBirthday();

    String getProfileImageURL();

    String getCoverImageURL();

    String getVideoURL();

    String getVideoThumbnailURL();

    boolean isBlocked();

    /**
     * The implementation in this package returns -1 unless the profile was built with a distance.
     */
    double getDistance();
}
