package com.m800.sdk.rate;

/**
 * Rate Information entry.
 */
public interface IM800RateInfoItem {
    /**
     * Rate information title.
     *
     * @return The rate text title
     */
    String getTitle();

    /**
     * Rate information message.
     *
     * @return An array of rate information description.
     */
    String[] getMessages();

    /**
     * Calling / SMS rate.
     *
     * @return The rate.
     */
    float getRate();

    /**
     * Connection fee.
     *
     * @return The call connection fee.
     */
    float getConnectionFee();

    /**
     * Type of the rate specified.
     *
     * @return The charging type entry represents.
     */
    IM800RateManager.ChargingRateType getType();

    /**
     * Check if the rate is blocked of the region.
     * @return <b>true</b> if the rate is blocked, otherwise <b>false</b>
     */
    boolean isBlocked();
}
