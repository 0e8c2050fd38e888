/*
 * Read-only, serializable device address-book entry: ID, display and pinyin names, email and phone
 * lists, and an M800-user flag.
 */
package com.m800.sdk.contact;

import java.io.Serializable;
import java.util.List;

public interface IM800NativeContact extends Serializable {
    long getContactID();

    String getName();

    String getPinYinName();

    List<String> getEmailAddressList();

    List<String> getPhoneNumberList();

    boolean isM800User();
}
