/*
 * Builds per-country rate lists for calls and SMS from RateTableManager's charging entries, names
 * them from the country table, and caches them per requested country code. Cost, SMS-part and
 * rate-value queries go straight to RateTableManager and the rate table queries. A receiver
 * registered with LocalBroadcastManager empties both caches when the rate table updated action
 * arrives, then calls every registered rate table listener. The listener set and the receiver
 * field are static and shared by all instances, while the two caches belong to each instance.
 */
package com.m800.sdk.rate.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.m800.sdk.M800SDK;
import com.m800.sdk.common.SdkLogger;
import com.m800.sdk.rate.IM800CountryRateInfo;
import com.m800.sdk.rate.IM800RateManager;
import com.elvavo.database.CountryTable;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;
import com.elvavo.utils.RateTableManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RateManagerImpl implements IM800RateManager
{
    private final static String TAG = RateManagerImpl.class.getSimpleName();

    /**
     * Static and shared by every instance; the receiver, bound to the instance that last
     * registered it, calls each listener in this set.
     */
    static final Set<IM800RateTableListener> rateTableListeners = new HashSet<>();

    /**
     * Keyed by the trimmed country code passed to getRateInfoItems, one map per charging type;
     * both are emptied when the rate table update broadcast is received.
     */
    private Map<String, List<IM800CountryRateInfo>> smsRateCache = new HashMap<>();
    private Map<String, List<IM800CountryRateInfo>> callRateCache = new HashMap<>();

    @Override
    public List<IM800CountryRateInfo> getRateInfoItems(ChargingRateType type, String countryCode) {
        List<IM800CountryRateInfo> countryRateInfo;
        if (TextUtils.isEmpty(countryCode)) {
            return null;
        }

        if (type == null) {
            return null;
        }

        // Trimmed before both lookup and store, so "TW " and "TW" share one cache entry.
        countryCode = countryCode.trim();

        if (type == ChargingRateType.OFFNET_CALL)
        {
            countryRateInfo = callRateCache.get(countryCode);
        }
        else {
            countryRateInfo = smsRateCache.get(countryCode);
        }

        // An empty cached list counts as a miss and is rebuilt, the same as an absent one.
        if (countryRateInfo == null || countryRateInfo.isEmpty()) {
            countryRateInfo = new ArrayList<>();

            // Entries are fetched for the whole charging type, not just the given country; the
            // country code only serves as the cache key and for the country-name lookup.
            List<RateTableManager.ChargingRateEntry> chargingRateEntries =
                    RateTableManager.getChargingRates(toLibraryRateType(type));

            Map<String, CountryTable> countryMap;

            if (!TextUtils.isEmpty(countryCode)) {
                countryMap =
                    DatabaseFactory.countryQueries.getCountryMapByLanguage(countryCode);
            } else {
                countryMap = new HashMap<>();
            }

            // When nothing is found for the given code, country names are taken from the English
            // map instead.
            if (countryMap.isEmpty()) {
                countryMap =
                    DatabaseFactory.countryQueries.getCountryMapByLanguage("en");
            }

            if (chargingRateEntries != null) {
                // Groups entries by server id, which becomes each result's country code; for
                // example entries with server ids TW, TW and US give two results, TW holding two
                // items. Entries with an empty server id are dropped.
                Hashtable<String, List<RateInfoItemImpl>> itemMap = new Hashtable<>();
                for (RateTableManager.ChargingRateEntry entry : chargingRateEntries)
                {
                    String serverId = entry.getServerId();

                    if (TextUtils.isEmpty(serverId)) {
                        continue;
                    }

                    List<RateInfoItemImpl> rateInfoItemImpl;

                    if (itemMap.containsKey(serverId)) {
                        rateInfoItemImpl = itemMap.get(serverId);
                    } else {
                        rateInfoItemImpl = new ArrayList<>();
                        itemMap.put(serverId, rateInfoItemImpl);
                    }

                    RateInfoItemImpl rateInfoItem = new RateInfoItemImpl(
                            entry.getId(),
                            entry.getFormattedRates(),
                            type,
                            entry.getRate(),
                            entry.getConnectionFee(),
                            entry.isBlocked()
                    );

                    rateInfoItemImpl.add(rateInfoItem);


                }

                // Hashtable iteration order is unspecified, so the sort below is what orders the
                // list.
                for (String serverId : itemMap.keySet()) {
                    List<RateInfoItemImpl> rateInfoItemImpl = itemMap.get(serverId);

                    CountryTable countryTable = countryMap.get(serverId);

                    // Stays null when the country map has no entry for this server id;
                    // filterRateInfoItems checks for that null.
                    String countryName = null;

                    if (countryTable != null) {
                        countryName = countryTable.getName();
                    }

                    CountryRateInfoImpl countryRateInfoItem =
                        new CountryRateInfoImpl(serverId, countryName,
                            rateInfoItemImpl.toArray(new RateInfoItemImpl[rateInfoItemImpl.size()]), type);

                    countryRateInfo.add(countryRateInfoItem);
                }
            }

            // Sorts ascending by country code with String.compareTo, so "JP" comes before "TW".
            // Only lists of two or more countries are stored, so a result with zero or one country
            // is rebuilt on every call.
            if (countryRateInfo.size() > 1) {
                Collections.sort(countryRateInfo, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs)
                    {
                        return compareCountryCodes((IM800CountryRateInfo) lhs, (IM800CountryRateInfo) rhs);
                    }

                    public int compareCountryCodes(IM800CountryRateInfo countryRate1, IM800CountryRateInfo countryRate2)
                    {
                        return countryRate1.getCountryCode().compareTo(countryRate2.getCountryCode());
                    }
                });
                if (type == ChargingRateType.OFFNET_CALL) {
                    callRateCache.put(countryCode, countryRateInfo);
                } else {
                    smsRateCache.put(countryCode, countryRateInfo);
                }
            }
        }

        return countryRateInfo;

    }

    @Override
    public List<IM800CountryRateInfo> filterRateInfoItems(String query, final ChargingRateType type, String srcCountryCode)
    {
        List<IM800CountryRateInfo> items = new ArrayList<>();

        // Returns an empty list, not null, for an empty query, an empty source country code or a
        // null type.
        if (TextUtils.isEmpty(query))
        {
            return items;
        }

        if (TextUtils.isEmpty(srcCountryCode) || type == null) {
            return items;
        }

        // Upper-cased so that a query such as "tw" matches upper-case country codes. Names are
        // upper-cased too before being matched against the upper-cased query.
        query = query.trim().toUpperCase();

        List<IM800CountryRateInfo> allItems = getRateInfoItems(type, srcCountryCode.trim());

        for (IM800CountryRateInfo country : allItems)
        {
            String countryName = country.getCountryName();
            // For example query "an" becomes "AN" and matches a country named "Japan" through
            // "JAPAN"; the code test compares the raw code against the upper-cased query.
            if ((countryName != null && countryName.toUpperCase().contains(query)) || country.getCountryCode().contains(query))
            {
                SdkLogger.debug(TAG , "Matched: " + country.getCountryName() + " " + country.getCountryCode());

                items.add(country);
            }
        }

        return items;
    }

    @Override
    public float getCostForSMS(String countryCode, String smsText)
    {
        // Multiplies nothing itself: the SMS part count and this country's SMS rate parameters are
        // both handed to RateTableManager.calculateCharge.
        int smsCount = requiredNumberOfSMSForString(countryCode, smsText);

        RateTableManager.ChargingRateType chargingRateType = toLibraryRateType(ChargingRateType.SMS);

        float[] rateParams = RateTableManager.getRateParams(countryCode, chargingRateType);

        return RateTableManager.calculateCharge(rateParams, smsCount);
    }

    @Override
    public float getCostForCall(String countryCode, long callDurationMs)
    {
        // For example 61,500 ms becomes 62 seconds and 1 ms becomes 1 second before charging.
        RateTableManager.ChargingRateType chargingRateType = toLibraryRateType(ChargingRateType.OFFNET_CALL);

        float[] rateParams = RateTableManager.getRateParams(countryCode, chargingRateType);

        // The charge is reckoned in seconds (whole periods rounded up).
        return RateTableManager.calculateCharge(rateParams, (long) Math.ceil(callDurationMs / 1000.0));
    }

    @Override
    public int requiredNumberOfSMSForString(String countryCode, String smsText)
    {
        String[] regions = getCountryCodes(countryCode);
        // Uses the first region resolved from the code; if resolution gives null or an empty
        // array, the local country from RateTableManager is used instead.
        String region = regions != null && regions.length > 0 ? regions[0] : getDefaultCountryCode();

        // Empty text needs zero parts and skips the database count.
        return smsText.isEmpty() ? 0 : DatabaseFactory.rateTableQueries.countSmsParts(region, smsText);
    }

    @Override
    public float[] getRateValues(String countryCode, ChargingRateType chargingType)
    {
        return RateTableManager.getRateParams(countryCode, toLibraryRateType(chargingType));
    }

    @Override
    public boolean needUpdate()
    {
        return RateTableManager.needsRateTableUpdate();
    }

    @Override
    public boolean isDataUpdating()
    {
        return RateTableManager.isUpdating();
    }

    public String getDefaultCountryCode()
    {
        return RateTableManager.getLocalCountry();
    }

    @Override
    public void update(Context context)
    {
        // The update is requested only while the management layer reports a connection; otherwise
        // it is logged and dropped, with no retry here.
        if (M800SDK.getInstance().getManagement().isConnected()) {
            RateTableManager.updateRateTable(context);
        } else {
            SdkLogger.error(TAG, "Is not connected, do not do update");
        }
    }

    public String[] getCountryCodes(String countryCode) {
        return RateTableManager.resolveRegion(countryCode);
    }

    /**
     * Locks on the shared static set; any exception is logged and reported as false, the same
     * result as for a listener already present.
     */
    @Override
    public boolean addRateTableListener(IM800RateTableListener listener)
    {
        try {
            synchronized (rateTableListeners) {
                return rateTableListeners.add(listener);
            }
        } catch (Exception e) {
            SdkLogger.errorThrowable(TAG, "Add credit listener failed. ", e);
            return false;
        }
    }

    @Override
    public boolean removeRateTableListener(IM800RateTableListener listener)
    {
        try {
            synchronized (rateTableListeners) {
                return rateTableListeners.remove(listener);
            }
        } catch (Exception e) {
            SdkLogger.errorThrowable(TAG, "Remove credit listener failed. ", e);
            return false;
        }
    }

    /**
     * A non-static inner class, so it empties the caches of the RateManagerImpl instance that
     * created it.
     */
    private class RateTableUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Any other action is ignored; the filter from getIntentFilter admits only this one.
            if (intent.getAction().equals("com.elvavo.elvavo.broadcast.shatel.rate.table.updated.notification"))
            {
                SdkLogger.debug(TAG, "Rate table updated.");
                // Clearing before notifying means a listener calling getRateInfoItems from its
                // callback gets lists rebuilt from the new table.
                callRateCache.clear();
                smsRateCache.clear();
                if (rateTableListeners.size() > 0) {
                    for (IM800RateManager.IM800RateTableListener listener : rateTableListeners) {
                        listener.onRateTableUpdated(RateManagerImpl.this);
                    }
                }
            }
        }

        public IntentFilter getIntentFilter()
        {
            return new IntentFilter("com.elvavo.elvavo.broadcast.shatel.rate.table.updated.notification");
        }
    }

    /**
     * Static, so one receiver is kept across all instances; registerReceiver replaces it.
     */
    static RateTableUpdateReceiver receiver;

    public void registerReceiver(Context context)
    {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

        // Unregistering the previous receiver first keeps a repeated registerReceiver call from
        // leaving the older receiver registered as well, which would clear caches and notify
        // listeners once per receiver.
        if (receiver != null)
        {
            localBroadcastManager.unregisterReceiver(receiver);
        }

        receiver = new RateTableUpdateReceiver();
        SdkLogger.debug(TAG, "register RateTableBroadcastReceiver");
        localBroadcastManager.registerReceiver(receiver, receiver.getIntentFilter());
    }

    public void unregisterReceiver(Context context)
    {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

        if (receiver != null) {
            SdkLogger.debug(TAG, "unregister RateTableBroadcastReceiver");
            localBroadcastManager.unregisterReceiver(receiver);
        }
        receiver = null;
    }

    public static void clearRateCache()
    {
        // Store the origin country resolved from the provision setting
        MUMSApplicationProvisionalInformation roomsFlavour = ElvavoDatabase.provisionSettings.getProvision();
        String countryCode = RateTableManager.getResourceCountry(roomsFlavour);

        // An empty resolved code leaves the stored origin country unchanged.
        if (!TextUtils.isEmpty(countryCode)) {
            ElvavoDatabase.rateSettings.originCountryCode.set(countryCode);
        }
    }

    /**
     * Maps by constant name, so SMS becomes the library constant named SMS; returns null when the
     * library enum has no constant of that name.
     */
    private RateTableManager.ChargingRateType toLibraryRateType(@NonNull ChargingRateType type) {
        for (RateTableManager.ChargingRateType chargingRateType : RateTableManager.ChargingRateType.values()) {
            if (type.name().equals(chargingRateType.name())) {
                return chargingRateType;
            }
        }

        return null;
    }
}
