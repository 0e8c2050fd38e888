package com.m800.sdk.rate;

/**
 * Country rate information item.
 */
public interface IM800CountryRateInfo {
    /**
     * The country code.
     *
     * @return The country code.
     */
    String getCountryCode();

    /**
     * The country name.
     *
     * @return The country name.
     */
    String getCountryName();

    /**
     * Rate information list group by {@link IM800RateManager.ChargingRateType}.
     *
     * @return An array of {@link IM800RateInfoItem} grouped by call or SMS.
     */
    IM800RateInfoItem[] getRateInfoItems();

    /**
     * Rate information list group by {@link IM800RateManager.ChargingRateType}.
     *
     * @return The type of rate presented in this object.
     */
    IM800RateManager.ChargingRateType getType();
}
