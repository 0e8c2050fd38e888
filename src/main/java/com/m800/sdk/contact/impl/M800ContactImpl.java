/*
 * Builds an IM800Contact from one ElvavoUserViewTable row by copying the native contact ID, phone
 * and status. It wraps the same row in an M800UserProfileImpl, whose media URLs are resolved
 * against accountResUri. The setters are package-private, so after construction only code in this
 * package can change the fields.
 */
package com.m800.sdk.contact.impl;

import android.support.annotation.Nullable;

import com.m800.sdk.contact.IM800Contact;
import com.m800.sdk.contact.IM800UserProfile;
import com.elvavo.database.ElvavoUserViewTable;

import java.net.URI;

class M800ContactImpl implements IM800Contact {
    private long nativeContactID;
    private String phoneNumber;
    private String status;
    private IM800UserProfile m800UserProfile;

    M800ContactImpl(ElvavoUserViewTable userView, URI accountResUri) {
        setNativeContactID(userView.getContactId());
        setPhoneNumber(userView.getPhone());
        // getChatId reads the row's status column.
        setStatus(userView.getChatId());
        // The profile reads the same row, so JID, gender and blocked flag come from the view. A
        // null accountResUri leaves every media URL null.
        setM800UserProfile(new M800UserProfileImpl(userView, accountResUri));
    }

    void setStatus(String status) {
        this.status = status;
    }

    void setNativeContactID(long nativeContactID) {
        this.nativeContactID = nativeContactID;
    }

    void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    void setM800UserProfile(IM800UserProfile m800UserProfile) {
        this.m800UserProfile = m800UserProfile;
    }

    @Nullable
    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public long getNativeContactID() {
        return nativeContactID;
    }

    @Nullable
    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public IM800UserProfile getUserProfile() {
        return m800UserProfile;
    }
}
