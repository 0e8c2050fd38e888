/*
 * Starts the SDK in white-label mode and has the rate manager fetch the rate table. It then checks
 * the per-country listing and the call and SMS prices. Two extra Hong Kong rows are written
 * straight into the database to show that the longest matching prefix sets the price, and are then
 * deleted. Next it buys credit through the store with the Google Play service told to answer paid,
 * and waits for both the purchase callback and the credit listener. Finally it checks balance,
 * state, currency and expiry as pushed. The paid flag is static, so it is reset in finally for
 * whatever runs next.
 */
package com.m800.sdk.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.RecordManager;
import com.elvavo.database.ShatelChargingRateInfoDb;
import com.elvavo.store.ElvavoStorefrontManager;
import com.elvavo.store.StoreType;
import com.elvavo.store.utils.googleplay.GooglePlayStoreService;
import com.m800.sdk.M800SDK;
import com.m800.sdk.WhiteLabel;
import com.m800.sdk.WhiteLabelApp;
import com.m800.sdk.credit.IM800CreditManager;
import com.m800.sdk.rate.IM800RateManager.ChargingRateType;

import localserver.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * S8, in white-label mode, which alone has these managers: the rate manager fetches the rate
 * table from the server and prices calls and SMS by it; the credit manager takes the balance and
 * expiry the server pushes once credit is bought (billing paid by this test's own call).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WhiteLabelApp.class, instrumentedPackages = WhiteLabelApp.SANDBOX)
public class RateCreditJobTest {

    @Test
    public void ratesComeFromTheServerAndCreditFromItsPush() throws Exception {
        M800SDK sdk = WhiteLabel.start(new AppRunner(), "13900139000", "654321");
        IM800RateManager rates = sdk.getRateManager();
        List<IM800RateManager> updated = new ArrayList<>();
        // Collects the manager once per table that arrives, so a non-empty list means at least one
        // update has landed.
        rates.addRateTableListener(updated::add);
        rates.update(RuntimeEnvironment.getApplication());
        assertTrue("no rate table", WhiteLabel.await(() -> !updated.isEmpty()));
        assertFalse(rates.needUpdate());

        List<String> destinations = new ArrayList<>();
        // Each country contributes its code, its name and its first rate item. The expected list
        // is sorted by code, so the assertion also fixes the order the manager returns.
        for (IM800CountryRateInfo country : rates.getRateInfoItems(ChargingRateType.OFFNET_CALL, "CN")) {
            destinations.add(country.getCountryCode() + " " + country.getCountryName() + " " + country.getRateInfoItems()[0].getRate());
        }
        assertEquals(Arrays.asList("CN China 0.1", "GB United Kingdom 0.3", "HK Hong Kong 0.25", "JP Japan 0.45",
                "US United States 0.12"), destinations);
        // Calls are charged by the minute begun, SMS by the part.
        assertEquals(0.5f, rates.getCostForCall("+85261110001", 61000), 1e-6);
        assertEquals(0.12f, rates.getCostForCall("+12025550123", 60000), 1e-6);
        // The 16-character text fits in one part, so the cost is the single per-part SMS rate of
        // 0.2.
        assertEquals(0.2f, rates.getCostForSMS("+85261110001", "See you at eight"), 1e-6);
        // An empty country code gives null, not an empty array.
        assertNull(rates.getRateInfoItems(ChargingRateType.SMS, ""));
        // Longer prefixes of a country (found after its own, by name) price the call by the longest.
        RecordManager rows = new RecordManager();
        List<ShatelChargingRateInfoDb> added = Arrays.asList(rate("HK 1", "85261", 0.4f), rate("HK 2", "852611", 0.6f));
        added.forEach(rows::track);
        assertTrue(rows.saveAll());
        // +85261110001 matches 852 at 0.25, 85261 at 0.4 and 852611 at 0.6. The longest match,
        // 852611, wins, giving 0.6 for exactly one minute.
        assertEquals(0.6f, rates.getCostForCall("+85261110001", 60000), 1e-6);
        added.forEach(row -> rows.deleteById(ElvavoTable.ShatelChargingRateInfo, row.getId()));

        IM800CreditManager credit = sdk.getCreditManager();
        // The balance is read before buying, so the single expected push is before + 10 for the
        // 10.00 item.
        double before = credit.getBalance();
        List<Double> pushed = new ArrayList<>();
        credit.addCreditListener(manager -> pushed.add(manager.getBalance()));
        ElvavoStorefrontManager store = ElvavoStorefrontManager.getInstance();
        List<Object> setUp = new ArrayList<>();
        // Store setup has to report back before purchase is called; the waited-for list proves
        // that it has.
        store.initializeStore(StoreType.GooglePlay, setUp::add);
        assertTrue(WhiteLabel.await(() -> !setUp.isEmpty()));
        ServerItem item = new ServerItem();
        item.setIdentifier("credit.10");
        item.setPrice("10.00");
        List<Boolean> bought = new ArrayList<>();
        // The flag is static and shared by every service instance. The finally block clears it
        // even if the await or the purchase throws.
        GooglePlayStoreService.setPaidForTest(true);
        try {
            store.purchase(item, null, false, (paid, transaction, message) -> bought.add(paid));
            assertTrue(WhiteLabel.await(() -> !bought.isEmpty() && !pushed.isEmpty()));
        } finally {
            GooglePlayStoreService.setPaidForTest(false);
        }
        assertEquals(Arrays.asList(true), bought);
        // Exactly one push arrives, and it carries the new balance.
        assertEquals(Arrays.asList(before + 10), pushed);
        assertEquals(IM800CreditManager.AccountState.ACTIVE, credit.getAccountStatus());
        assertTrue(credit.isCreditActive());
        assertEquals(156, credit.getCurrencyCode());
        // The server gives a year; the push counts it in seconds since 1900.
        long now = System.currentTimeMillis();
        // 2 * 365 is evaluated as an int (730) and then multiplied by the long 86400000L, so the
        // bound is 63,072,000,000 ms without int overflow. A count of seconds since 1900 misread
        // as since 1970 would land about seventy years out and fail this bound.
        assertTrue(credit.getExpiryTimestamp() > now && credit.getExpiryTimestamp() < now + 2 * 365 * 86400000L);
    }

    /** A call rate per minute to Hong Kong numbers of the prefix, in the server's call table. */
    private static ShatelChargingRateInfoDb rate(String name, String prefix, float perMinute) {
        ShatelChargingRateInfoDb row = DatabaseFactory.createShatelChargingRateInfo();
        row.setServerId("offnet_call");
        row.setDestinationCountryCode("HK");
        row.setName(name);
        // Each helper row carries a single prefix.
        row.setDestinationPrefixs(prefix);
        row.setRate(perMinute);
        row.setRateUnit("min");
        row.setBlocked(false);
        return row;
    }
}
