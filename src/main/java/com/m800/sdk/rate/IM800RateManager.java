package com.m800.sdk.rate;

import android.content.Context;

import java.util.List;

/**
 * The rate manager interface class.
 * You can use this class to get the rate info from rate table of the desired location.
 */
public interface IM800RateManager
{
    /**
     * Get all the rate info items of the specific rate type and country code
     *
     * @param type if you want to get SMS rate table, give it IM800RateManager.ChargingRateType.SMS
     *             if you want to get call rate table, give it IM800RateManager.ChargingRateType.OFFNET_CALL
     * @param countryCode the country code, for example, Taiwan is "TW"(ISO3166-1 Alpha-2)
     * @return A list of country rate information sorted by country code,
     *         or null if the type or country code is missing.
     */
    List<IM800CountryRateInfo> getRateInfoItems(ChargingRateType type, String countryCode);

    /**
     * Get a subset list of rate items filtered by the given type, country code and query string
     *
     * @param query A search string to filter the country of containing the string
     * @param type Can be SMS, or call
     * @param countryCode The country code to search for
     * @return A list of matching country and rate items
     */
    List<IM800CountryRateInfo> filterRateInfoItems(String query, ChargingRateType type, String countryCode);

    /**
     * Calculate the cost for an SMS to be sent to a specified country.
     * @param countryCode The country code to send to.
     * @param smsText The text content of the SMS
     * @return Cost of the SMS in a float credit format
     */
    float getCostForSMS(String countryCode, String smsText);

    /**
     * Calculate the cost for a call to a specified country.
     * @param countryCode The country code to call to.
     * @param callDurationMs Duration of the call
     * @return Cost of the call in a float credit format
     */
    float getCostForCall(String countryCode, long callDurationMs);

    /**
     * Calculate the required number of SMS of a given text to send
     * @param countryCode Country code to send to
     * @param smsText The text content to send
     * @return the number of SMS required
     */
    int requiredNumberOfSMSForString(String countryCode, String smsText);

    /**Get the values ( the connection fee and the rate ) of the specific rate type and country code
     *
     * @param countryCode country code in the 2-letter format
     * @param chargingType the specific rate charging type we want
     * @return an array of float numbers with the rate values.
     */
    float[] getRateValues(String countryCode, ChargingRateType chargingType);

    /**
     * Check whether or not the rate table needs to be updated.
     *
     * @return <b>true</b> if needs to be updated, otherwise <b>false</b>
     */
    boolean needUpdate();

    /**
     * Check if the rate table is updating.
     *
     * @return <b>true</b> if rate table is updating, otherwise <b>false</b>
     */
    boolean isDataUpdating();

    /**
     * Update the rate table information to the latest.
     * When the rate table is updated successfully, a broadcast events "com.elvavo.elvavo.broadcast.shatel.rate.table.updated.notification" will be notified.
     *
     * @param context The android context.
     */
    void update(Context context);

    /**
     * Adds a listener to be notified when the rate table is updated.
     *
     * @param listener the listener to add
     * @return <b>true</b> if the listener was added, otherwise <b>false</b>
     */
    boolean addRateTableListener(IM800RateTableListener listener);

    /**
     * Removes a listener added with addRateTableListener. Returns true only if it was registered.
     * Listeners are held in a single static set, so they are shared by every RateManagerImpl
     * instance.
     */
    boolean removeRateTableListener(IM800RateTableListener listener);

    /**
     * IM800RateManager.ChargingRateType
     * The type of charging rate.
     */
    static public enum ChargingRateType
    {
        /**
         * Constant names are matched by name against the library's charging rate enum. Renaming or
         * adding a constant without a library constant of the same name makes the conversion
         * return null. Every type other than OFFNET_CALL is read from and cached in the SMS rate
         * cache.
         */
        OFFNET_CALL,
        SMS,
    }

    /**
     * The rate table listener
     */
    interface IM800RateTableListener
    {
        /**
         * Called when the rate table is updated.
         * @param rateManager The IM800RateManager
         */
        void onRateTableUpdated(IM800RateManager rateManager);
    }
}
