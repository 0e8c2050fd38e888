/*
 * Runs the store through the logged-in app: initializeStore reports products, purchase reports
 * paid, data and error through its callback, and checkAlreadyPurchased reports the resync. These
 * callbacks arrive while AppRunner.settle runs, so waitFor polls for them; only the refusal of a
 * second purchase comes back at once.
 */
package com.elvavo.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calnetia.zhuoyi.JobSteps;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.database.RecordManager;
import com.elvavo.store.product.Product2;

import localserver.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * S11: the storefront of the SDK the app starts sets up the billing stand-in; a purchase checks
 * its item out on the server and goes to billing, which is not paid, so it ends unpaid and nothing
 * is claimed: after a resync with the server the item is not the user's. A second purchase asked
 * for while one runs is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class StorefrontJobTest {

    @Test
    public void purchasesAreCheckedOutAndEndUnpaidWithoutAClaim() throws Exception {
        AppRunner r = new AppRunner();
        r.login("13800138000", "123456");
        JobSteps.awaitConnected();
        ElvavoStorefrontManager store = ElvavoStorefrontManager.getInstance();
        assertNotNull(store);
        List<Product2> setup = new ArrayList<>();
        // The callback adds each product to setup; the first one must be free.
        store.initializeStore(StoreType.GooglePlay, setup::add);
        waitFor(() -> !setup.isEmpty());
        assertTrue(setup.get(0).isFree());

        List<List<Object>> credit = new ArrayList<>();
        List<List<Object>> sticker = new ArrayList<>();
        store.purchase(item("credit.10", "10.00"), r.top(), (paid, data, error) -> credit.add(Arrays.asList(paid, error)));
        store.purchase(item("sticker.pack.1", "6.00"), r.top(), (paid, data, error) -> sticker.add(Arrays.asList(paid, error)));
        // The refusal is checked with no settling, so it is given inside the purchase call while
        // the credit purchase is still running.
        assertEquals(Arrays.asList(false, "Another purchase is under progress!"), sticker.remove(0));
        waitFor(() -> !credit.isEmpty());
        assertEquals(Arrays.asList(false, "Error purchasing: Product2: User canceled."), credit.get(0));

        // Once the credit purchase has ended, the same sticker item is taken and ends unpaid as
        // well.
        store.purchase(item("sticker.pack.1", "6.00"), r.top(), (paid, data, error) -> sticker.add(Arrays.asList(paid, error)));
        waitFor(() -> !sticker.isEmpty());
        assertEquals(Arrays.asList(false, "Error purchasing: Product2: User canceled."), sticker.get(0));

        List<Boolean> synced = new ArrayList<>();
        store.checkAlreadyPurchased(synced::add, true);
        waitFor(() -> !synced.isEmpty());
        assertEquals(Arrays.asList(true), synced);
        // After the resync no transaction is stored for the sticker item.
        assertNull(DatabaseFactory.StoreTransactionQueries.findTransaction("sticker.pack.1", new RecordManager()));
    }

    private static ServerItem item(String id, String price) {
        ServerItem item = new ServerItem();
        item.setIdentifier(id);
        item.setPrice(price);
        return item;
    }

    /**
     * Up to 100 settle rounds, then the condition is checked once more so a timeout fails the test
     * instead of going on.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            AppRunner.settle();
        }
        assertTrue(condition.call());
    }
}
