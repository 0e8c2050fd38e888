/*
 * Holds a country's letter code and its numeric call code. Instances sort by the letter code
 * alone, so entries that share a call code still get a distinct order.
 */
package com.m800.phoneverification.api;

import javax.annotation.Nonnull;

/**
 * One country of the supported list (assets countries_en.json): its ISO 3166 code and its call
 * code. Ordered by country code.
 */
public class M800CountryCode implements Comparable<M800CountryCode> {
    private String countryCode;
    private int callCode;

    /**
     * ISO 3166 alpha-2 code, upper case, e.g. "HK".
     */
    public String getCountyCode() {
        return countryCode;
    }

    /**
     * International call code, e.g. 852.
     */
    public int getCallCode() {
        return callCode;
    }

    @Override
    public int compareTo(@Nonnull M800CountryCode other) {
        // String comparison is case-sensitive, so the order holds only while every code is upper
        // case as documented.
        return countryCode.compareTo(other.countryCode);
    }
}
