/*
 * Static phone-number helpers: a pattern check on text, and a libphonenumber parse whose parts go
 * into a Bundle keyed by PhoneNumberValue names. A third helper checks the local user table for an
 * account by jid.
 */
package com.m800.sdk.contact.impl;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.m800.sdk.common.SdkLogger;
import com.elvavo.database.DatabaseFactory;

public class PhoneNumberHelper {
    private static final String TAG = PhoneNumberHelper.class.getSimpleName();

    /**
     * The whole text must match the Patterns.PHONE regex; null or empty text gives false.
     */
    static boolean isPhoneNumber(String text) {
        return !TextUtils.isEmpty(text) && text.matches(Patterns.PHONE.toString());
    }

    static Bundle parsePhoneNumber(String phone) {
        String regionCode = "";
        int countryCode = 0;
        long nationalNumber = -1L;

        Bundle data = new Bundle();

        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            // No default region is given, so only numbers carrying their own country code with a
            // leading plus parse; others throw and are logged.
            Phonenumber.PhoneNumber number = phoneNumberUtil.parse(phone, "");
            nationalNumber = number.getNationalNumber();
            countryCode = number.getCountryCode();
            if (countryCode != 0) {
                regionCode = phoneNumberUtil.getRegionCodeForCountryCode(countryCode);
            }
        } catch (Exception e) {
            SdkLogger.warnThrowable(TAG, "error on parsePhoneNumber", e);
        }

        // When parsing fails, nationalNumber stays -1. NationalNumber is then left out, and
        // NationCode is stored as 0.
        if(nationalNumber != -1L) {
            data.putLong(PhoneNumberValue.NationalNumber.name(), nationalNumber);
        }

        if(nationalNumber != 0L){
            data.putInt(PhoneNumberValue.NationCode.name(), countryCode);
        }

        if(!TextUtils.isEmpty(regionCode)){
            data.putString(PhoneNumberValue.RegionCode.name(), regionCode);
        }

        return data;
    }

    static boolean hasM800Account(String jid) {
        // True only when the jid is non-empty and a local user row exists for it.
        boolean hasM800Account = !TextUtils.isEmpty(jid)
                                 && DatabaseFactory.ElvavoUserQueries.findUserByJid(jid) != null;
        return hasM800Account;
    }
}
