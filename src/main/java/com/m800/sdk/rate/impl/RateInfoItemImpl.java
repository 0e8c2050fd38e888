/*
 * Holds one rate entry: a title, formatted message lines, the charging type, a per-unit rate, a
 * connection fee and a blocked flag; the constructor sets every field and the getters return them
 * unchanged.
 */
package com.m800.sdk.rate.impl;

import com.m800.sdk.rate.IM800RateInfoItem;
import com.m800.sdk.rate.IM800RateManager;

/**
 * Rate Information entry.
 */
public class RateInfoItemImpl implements IM800RateInfoItem
{

    private String title;
    private String[] messages;
    /**
     * These 0F and false initializers are always overwritten, because the only constructor assigns
     * every field.
     */
    private float rate = 0F;
    private float connectionFee = 0F;
    private IM800RateManager.ChargingRateType type;
    private boolean blocked = false;

    /**
     * RateManagerImpl fills title from the entry id and messages from the entry's formatted rates.
     */
    public RateInfoItemImpl(String title, String[] messages, IM800RateManager.ChargingRateType type, float rate, float connectionFee, boolean blocked)
    {
        this.title = title;
        this.messages = messages;
        this.type = type;

        this.rate = rate;
        this.connectionFee = connectionFee;

        this.blocked = blocked;
    }

    /**
     * Rate information title.
     *
     * @return The rate text title
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * Returns the array itself, so callers share it with this item.
     */
    public String[] getMessages()
    {
        return messages;
    }

    public float getRate()
    {
        return rate;
    }

    public float getConnectionFee()
    {
        return connectionFee;
    }

    public IM800RateManager.ChargingRateType getType()
    {
        return type;
    }

    public boolean isBlocked()
    {
        return blocked;
    }
}
