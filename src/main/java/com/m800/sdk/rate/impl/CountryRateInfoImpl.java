/*
 * Holds one country's rate entries for one charging type, as built by RateManagerImpl; the
 * constructor sets every field and the getters return them as given.
 */
package com.m800.sdk.rate.impl;

import com.m800.sdk.rate.IM800CountryRateInfo;
import com.m800.sdk.rate.IM800RateInfoItem;
import com.m800.sdk.rate.IM800RateManager;

/**
 * Country rate information item.
 */
public class CountryRateInfoImpl implements IM800CountryRateInfo
{
    private String countryCode;
    /**
     * Returned by getRateInfoItems without copying, so every caller shares this array.
     */
    private RateInfoItemImpl[] rateInfoItems;
    private IM800RateManager.ChargingRateType type;
    /**
     * RateManagerImpl passes null here when its country map has no entry for the code.
     */
    private String countryName;

    public CountryRateInfoImpl(String countryCode, String countryName, RateInfoItemImpl[] rateInfoItems, IM800RateManager.ChargingRateType type)
    {
        this.countryCode = countryCode;
        this.rateInfoItems = rateInfoItems;
        this.type = type;
        this.countryName = countryName;
    }

    public String getCountryCode()
    {
        return countryCode;
    }

    public String getCountryName() { return countryName; }

    public IM800RateManager.ChargingRateType getType()
    {
        return type;
    }

    public IM800RateInfoItem[] getRateInfoItems()
    {
        return rateInfoItems;
    }
}
