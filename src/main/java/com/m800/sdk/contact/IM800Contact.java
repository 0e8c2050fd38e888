/*
 * Read-only, serializable contact: status, native contact ID, phone number (both nullable) and
 * user profile.
 */
package com.m800.sdk.contact;

import android.support.annotation.Nullable;

import java.io.Serializable;

public interface IM800Contact extends Serializable {
    @Nullable
    String getStatus();

    long getNativeContactID();

    @Nullable
    String getPhoneNumber();

    IM800UserProfile getUserProfile();
}
