/*
 * Lazily loads a country list from a JSON asset into a static, sorted cache and answers lookups
 * from it. Every lookup goes through getCountryCodes, which loads the list on first use while the
 * cache is empty. getDefaultCountryCode reads the network country ISO from TelephonyManager,
 * uppercases it and searches by country code. When nothing matches, each lookup returns null.
 */
package com.m800.phoneverification.impl;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.m800.phoneverification.api.M800CountryCode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CountryCodeRepository {
    private static final String TAG = CountryCodeRepository.class.getSimpleName();
    /**
     * Shared by all callers for the life of the process. If both assets fail to load, it stays
     * empty, and every later lookup tries to load again.
     */
    private static final List<M800CountryCode> countryCodes = new ArrayList<>();

    public CountryCodeRepository() {
    }

    @Nullable
    public static M800CountryCode getDefaultCountryCode(@Nonnull Context context) {
        CommonLog.debug(TAG, "Try to get DefaultCountryCode ");
        // "phone" is the value of Context.TELEPHONY_SERVICE.
        TelephonyManager tmanager = (TelephonyManager)context.getSystemService("phone");
        M800CountryCode countryCode = null;
        if (tmanager == null) {
            CommonLog.error(TAG, "Cannot get TelephonyManager");
        } else {
            String iso = tmanager.getNetworkCountryIso();
            CommonLog.debug(TAG, "deviceCountryIso" + iso);
            if (iso != null && iso.length() > 0) {
                // The network ISO arrives lowercase, for example "hk", and becomes "HK". The match
                // in getCountryByCountryCode is case-sensitive.
                countryCode = getCountryByCountryCode(iso.toUpperCase(), context);
            }
        }

        return countryCode;
    }

    public static M800CountryCode getCountryByCountryCode(@Nonnull String countryCode, @Nonnull Context context) {
        M800CountryCode country = null;
        List<M800CountryCode> countries = getCountryCodes(context);
        Iterator<M800CountryCode> iterator = countries.iterator();

        while(iterator.hasNext()) {
            M800CountryCode c = iterator.next();
            // Linear scan that returns the first exact match in sorted order, or null.
            if (c.getCountyCode().equals(countryCode)) {
                country = c;
                break;
            }
        }

        return country;
    }

    public static M800CountryCode getCountryByCallCode(int callCode, @Nonnull Context context) {
        M800CountryCode country = null;
        List<M800CountryCode> countries = getCountryCodes(context);
        Iterator<M800CountryCode> iterator = countries.iterator();

        while(iterator.hasNext()) {
            M800CountryCode c = iterator.next();
            // Several entries may share a calling code; the first one in sorted order wins.
            if (c.getCallCode() == callCode) {
                country = c;
                break;
            }
        }

        return country;
    }

    public static List<M800CountryCode> getCountryCodes(@Nonnull Context context) {
        if (countryCodes.size() == 0) {
            loadCountryCodes(context);
        }

        return countryCodes;
    }

    private static void loadCountryCodes(@Nonnull Context context) {
        Gson gson = new Gson();
        // Falls back to the second asset when the first is missing (readAssetFile returns null) or
        // empty.
        String jsonCodes = readAssetFile(context, "countries_en.json");
        if (jsonCodes == null || jsonCodes.isEmpty()) {
            jsonCodes = readAssetFile(context, "verification_countries_en.json");
        }

        M800CountryCode[] items = null;
        if (jsonCodes != null && !jsonCodes.isEmpty()) {
            items = gson.fromJson(jsonCodes, M800CountryCode[].class);
        }

        if (items != null && items.length > 0) {
            // The cache is cleared only after new items have parsed, so a failed load leaves
            // existing entries in place.
            countryCodes.clear();
            int length = items.length;

            for(int i = 0; i < length; ++i) {
                M800CountryCode item = items[i];
                countryCodes.add(item);
            }
        }

        // Sorts with M800CountryCode's natural ordering, which decides which entry a lookup finds
        // first when several match.
        Collections.sort(countryCodes);
    }

    private static String readAssetFile(@Nonnull Context context, @Nonnull String filename) {
        String text;
        try {
            InputStream is = context.getAssets().open(filename);
            // The buffer is sized from available() and filled by a single read.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            text = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            text = null;
        }

        return text;
    }
}
