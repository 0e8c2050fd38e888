/*
 * Derives the country calling code from the current user's stored phone number using
 * libphonenumber, and returns it as a decimal string.
 */
package com.m800.sdk.common;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.elvavo.database.ElvavoDatabase;

public class PhoneNumberHelper {

    private static final String TAG = PhoneNumberHelper.class.getSimpleName();

    public static String getDefaultCountryCode() {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        String currentUserPhoneNumber = ElvavoDatabase.UserSettings.getCurrentUserPhoneNumber();
        String countryCode = null;
        try {
            // With an empty default region, libphonenumber accepts only numbers in international
            // form with a leading plus; for example, "+44…" gives "44". A parse failure is
            // swallowed, and null is returned.
            PhoneNumber phoneNumber = phoneNumberUtil.parse(currentUserPhoneNumber, "");
            countryCode = String.valueOf(phoneNumber.getCountryCode());
        } catch (NumberParseException e) {
        }

        return countryCode;
    }

}
