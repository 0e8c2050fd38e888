/*
 * Copies one NativeContactDb row into a plain IM800NativeContact at construction, turning the
 * phone and email sets into lists so callers get indexed access. Later changes to those sets do
 * not reach this object. Only package code can alter it, through the setters.
 */
package com.m800.sdk.contact.impl;

import com.m800.sdk.contact.IM800NativeContact;
import com.elvavo.database.NativeContactDb;

import java.util.ArrayList;
import java.util.List;

class M800NativeContactImpl implements IM800NativeContact {
    private long contactID;
    private String name;
    private String pinYinName;
    private List<String> emailAddressList;
    private List<String> phoneNumberList;
    private boolean isM800User;

    M800NativeContactImpl(NativeContactDb nativeContact) {
        setContactID(nativeContact.getContactId());
        setName(nativeContact.getDisplayName());
        setPinYinName(nativeContact.getPinYinName());
        // The ArrayList copy constructor keeps the set's iteration order and throws
        // NullPointerException on a null set, so the row must supply both sets.
        setPhoneNumberList(new ArrayList<>(nativeContact.getPhoneNumberSet()));
        setEmailAddressList(new ArrayList<>(nativeContact.getEmailSet()));
        setIsM800User(nativeContact.isElvavoUser());
    }

    void setContactID(long contactID) {
        this.contactID = contactID;
    }

    void setName(String name) {
        this.name = name;
    }

    void setPinYinName(String pinYinName) {
        this.pinYinName = pinYinName;
    }

    void setEmailAddressList(List<String> emailAddressList) {
        this.emailAddressList = emailAddressList;
    }

    void setPhoneNumberList(List<String> phoneNumberList) {
        this.phoneNumberList = phoneNumberList;
    }

    void setIsM800User(boolean isM800User) {
        this.isM800User = isM800User;
    }

    @Override
    public long getContactID() {
        return contactID;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPinYinName() {
        return pinYinName;
    }

    @Override
    public List<String> getEmailAddressList() {
        return emailAddressList;
    }

    @Override
    public List<String> getPhoneNumberList() {
        // Returns the stored list itself, so changes made by a caller show up in later calls.
        return phoneNumberList;
    }

    @Override
    public boolean isM800User() {
        return isM800User;
    }
}
