/*
 * Request bean extending MUMSRequest that carries two entity-tag strings and four country-code
 * strings through plain getters and setters. It holds no logic: callers set whichever fields
 * apply, and the ones left unset stay null.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

import proguard.annotation.KeepClassMembers;

/**
 * Gives "GetRatesRequest" as the type name Jackson uses for this class wherever polymorphic type
 * information is enabled.
 */
@JsonTypeName("GetRatesRequest")
@KeepClassMembers
public class GetRatesRequest extends MUMSRequest {
    /**
     * GetRatesResponse exposes fields with the same names, and its getters return "" instead of
     * null, so a response's values can be passed straight into these setters.
     */
    protected String chargingRateEtag;
    protected String exchangeRateEtag;
    /**
     * The country codes are plain strings. Nothing here checks their format or compares the
     * previous origin with the current one.
     */
    protected String homeCountryCode;
    protected String prevOriginCountryCode;
    protected String originCountryCode;
    protected String fromCurrencyCountryCode;

    public String getChargingRateEtag() {
        return chargingRateEtag;
    }

    public void setChargingRateEtag(String chargingRateEtag) {
        this.chargingRateEtag = chargingRateEtag;
    }

    public String getExchangeRateEtag() {
        return exchangeRateEtag;
    }

    public void setExchangeRateEtag(String exchangeRateEtag) {
        this.exchangeRateEtag = exchangeRateEtag;
    }

    public String getHomeCountryCode() {
        return homeCountryCode;
    }

    public void setHomeCountryCode(String homeCountryCode) {
        this.homeCountryCode = homeCountryCode;
    }

    public String getPrevOriginCountryCode() {
        return prevOriginCountryCode;
    }

    public void setPrevOriginCountryCode(String prevOriginCountryCode) {
        this.prevOriginCountryCode = prevOriginCountryCode;
    }

    public String getOriginCountryCode() {
        return originCountryCode;
    }

    public void setOriginCountryCode(String originCountryCode) {
        this.originCountryCode = originCountryCode;
    }

    public String getFromCurrencyCountryCode() {
        return fromCurrencyCountryCode;
    }

    public void setFromCurrencyCountryCode(String fromCurrencyCountryCode) {
        this.fromCurrencyCountryCode = fromCurrencyCountryCode;
    }
}
