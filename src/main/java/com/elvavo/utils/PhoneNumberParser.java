/*
 * Parses free-form phone number text with libphonenumber, using the user's stored region code as
 * the default region. It returns null instead of throwing when parsing fails.
 */
package com.elvavo.utils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvavo.database.ElvavoDatabase;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Convert a phone number string into PhoneNumber object. 
 *
 */
public class PhoneNumberParser {
    
    /**
     * Attempts to parse a phone number from String.
     * 
     * @param numberText phone number string
     * @return parsed phone number or null
     */
    @Nullable
    public static Phonenumber.PhoneNumber parsePhoneNumber(@Nonnull String numberText) {
        Phonenumber.PhoneNumber phoneNumber = null;

        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        // The region only matters for numbers written without a leading "+" country code; a
        // national number is read as belonging to this region.
        String regionId = ElvavoDatabase.UserSettings.getUserRegionCode();

        try {
            phoneNumber = phoneNumberUtil.parse(numberText, regionId);
        } catch (NumberParseException ignored) {
        }

        return phoneNumber;
    }
}
