/*
 * Coordinates store setup and purchases for the current connection through one lazily created
 * manager. initializeStore first brings non-consumable purchase records from the server into the
 * local database on a new thread, then creates the store service on the main thread. The sync is
 * serialized by a one-permit semaphore and skipped once a synced flag is set, unless a resync is
 * requested. purchase builds a PurchaseFlowRunner and allows only one non-free purchase in
 * progress at a time, tracked in currentPurchase.
 */
package com.elvavo.store;

import android.app.Activity;
import android.content.Context;

import com.google.common.collect.Sets;
import com.elvavo.ElvavoLog;
import com.elvavo.TraceLog;
import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.channel.packet.store.GetMyApplyingsResponse;
import com.elvavo.channel.packet.store.dto.ServerApplying;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.RecordManager;
import com.elvavo.store.product.Product2;
import com.elvavo.store.utils.StoreService;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.BackgroundTask;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ElvavoStorefrontManager {
    private enum RequestType {
        GetCategory,
        GetItems,
        GetItemDetails
    }

    /**
     * Reports whether the applyings sync ended well; it is called from the sync thread or from the
     * StoreClient callbacks.
     */
    protected interface ResultCallback {
        public void onResult(boolean success);
    }

    private static ElvavoStorefrontManager instance = null;

    private Context context;
    private StoreClient requestSender;
    /**
     * Has one permit, so only one applyings sync runs at a time; every exit after acquire releases
     * it.
     */
    private Semaphore applyingsSemaphore;

    // IAB
    private StoreService iabHelper;
    /**
     * Holds the last non-free purchase runner; free items never replace it.
     */
    private PurchaseFlowRunner currentPurchase;

    public interface PurchaseListener {

        void onPurchaseResult(@Nullable Boolean paid, @Nullable String userData, @Nullable String error);
    }

    private ElvavoStorefrontManager(@Nonnull ElvavoConnectImpl connection) {
        context = connection.getContext();
        requestSender = new StoreClient(connection);
        applyingsSemaphore = new Semaphore(1);
    }

    @Nullable
    public static synchronized ElvavoStorefrontManager getInstance() {
        // Made on first use, on the connection there is; null while there is none.
        if (instance == null) {
            try {
                // The constructor dereferences the connection, so with no instance yet the
                // NullPointerException leaves instance null, and a later call tries again.
                instance = new ElvavoStorefrontManager(ElvavoConnectImpl.getInstance());
            } catch (NullPointerException e) {
                ElvavoLog.debug("No ElvavoConnect for the store yet.");
            }
        }
        return instance;
    }

    public synchronized void initializeStore(@Nonnull final StoreType type, @Nullable final StoreService.FailureCallback callback) {
        TraceLog.logDebug("method_only");

        //First to sync up any active applyings before actual purchase
        syncMyApplyings(new ResultCallback() {
            @Override
            public void onResult(boolean success) {
                // Store setup moves to the main thread and runs whether or not the sync succeeded.
                new BackgroundTask() {
                    @Override
                    public void run() {
                        setupIabHelper(type, callback);
                    }
                }.runOnMainThread();
            }
        });
    }

    protected void syncMyApplyings(@Nullable ResultCallback callback) {
        // Passing resync false means a sync already recorded as done is not repeated.
        checkAlreadyPurchased(callback, false);
    }

    /**
     * Synchronize all non-consumable purchases to the current device.
     * @param callback Listener to be notified after the operation is completed
     * @param resync If true, ignore last synchronization result.
     */
    protected void checkAlreadyPurchased(@Nullable final ResultCallback callback, final boolean resync) {
        // Each call starts its own thread; a second concurrent call blocks on the semaphore and
        // then usually finds the synced flag set and returns early.
        Thread syncThread = new Thread(new Runnable() {
            @Override
            public void run() {
                getMyApplyingSync(callback, resync);
            }
        });
        syncThread.start();
    }

    private void getMyApplyingSync(@Nullable final ResultCallback callback, boolean resync) {
        try {
            applyingsSemaphore.acquire();
        } catch (InterruptedException e) {
            ElvavoLog.error("Get my applying sync with interruption!");
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }

        if (resync) {
            // Reset synced flag in order to force retrieval
            ElvavoDatabase.Store.getMyApplyingSynced.setSynced(false);
        }

        // Get my applying synced before.
        if (ElvavoDatabase.Store.getMyApplyingSynced.isSynced(false)) {
            ElvavoLog.debug("Get my applying synced before.");
            applyingsSemaphore.release();
            if (callback != null) {
                callback.onResult(true);
            }
            return;
        }

        // The returned code reports only whether the request could be sent; the outcome arrives
        // later through onSuccess or onFailure.
        final int errorType = requestSender.listMyApplyings(new StoreCallback<GetMyApplyingsResponse>() {
            @Override
            public void onSuccess(GetMyApplyingsResponse response) {
                TraceLog.logDebug("response: " + response);

                final List<ServerApplying> applyings = response.getApplyings();
                RecordManager manager = null;
                // A null list leaves manager null, so nothing is saved and the synced flag stays
                // unset, yet the callback still reports success.
                if (applyings != null) {
                    manager = new RecordManager();
                    final Set<String> applyingItems = Sets.newHashSet();
                    for (ServerApplying applying : applyings) {

                        // Consumable applyings are always applied. Non-consumable ones are
                        // deduplicated by item id and skipped when a local transaction exists; for
                        // example, two for item "A" with no local record apply only the first.
                        if (!applying.isConsumable()) {
                            // If there's another applying with the same item, drop it
                            final String componentId = applying.getItem();
                            if (applyingItems.contains(componentId)) {
                                continue;
                            }
                            applyingItems.add(componentId);

                            // If the purchase record of this item already exists, drop it
                            final DBStoreTransaction existingTrans = DatabaseFactory.StoreTransactionQueries.findTransaction(componentId, new RecordManager());
                            if (existingTrans != null) {
                                continue;
                            }
                        }

                        // All records are gathered in one RecordManager and saved together below.
                        DatabaseFactory.StoreTransactionQueries.applyServerApplyingWith(applying, null, manager, true);
                    }
                }

                if (manager != null) {
                    // The flag is set only when the save succeeds, so a failed save makes the next
                    // sync query the server again.
                    if (manager.saveAll()) {
                        ElvavoDatabase.Store.getMyApplyingSynced.setSynced(true);
                    }
                }

                applyingsSemaphore.release();
                if (callback != null) {
                    callback.onResult(true);
                }
            }

            @Override
            public void onFailure(ElvavoBaseIQ error) {
                TraceLog.logError(error.toString());
                applyingsSemaphore.release();
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        });

        // A send failure gets no later callback from the request here, so false is reported and
        // the permit is released at this point.
        if(errorType != ElvavoError.NO_ERROR.code()) {
            if (callback != null) {
                callback.onResult(false);
            }
            applyingsSemaphore.release();
        }
    }

    public void purchase(@Nonnull final ServerItem item, @Nullable final Activity activity, @Nullable PurchaseListener listener) {
        // The short overload always shows the dialog.
        purchase(item, activity, true, listener);
    }

    /**
     * Purchase an item.
     * @param item Item to purchase
     * @param activity Activity used by the purchase flow
     * @param showDialog Passed to the purchase flow runner
     * @param listener Listener to be notified of the purchase result
     */
    public void purchase(@Nonnull final ServerItem item, @Nullable final Activity activity, boolean showDialog, @Nullable PurchaseListener listener) {
        TraceLog.logDebug("method_only");
        PurchaseFlowRunner runner = preparePurchaseFlowRunner(item, activity, listener);
        if (runner != null) {
            runner.setShowDialog(showDialog);
            runner.run();
        }
    }

    /**
     * Returns null when the item is null or another non-free purchase has not finished, after
     * telling the listener why. Free items get a runner with no activity or store service and are
     * not tracked. Any other item becomes currentPurchase.
     */
    private PurchaseFlowRunner preparePurchaseFlowRunner(@Nonnull final ServerItem item, @Nullable final Activity activity, @Nullable PurchaseListener listener) {
        PurchaseFlowRunner runner = null;
        if (item == null) {
            ElvavoLog.error("preparePurchaseFlowRunner() purchaseItem is null");
            if (listener != null) {
                listener.onPurchaseResult(false, null, "purchaseItem is null!");
            }
        } else if (item.isFreeItem()) {
            runner = new PurchaseFlowRunner(item, this, listener);
            runner.attach(null, null);
        } else if (currentPurchase != null && !currentPurchase.isFinished()) {
            ElvavoLog.error("preparePurchaseFlowRunner() Another purchase is under progress!");
            if (listener != null) {
                listener.onPurchaseResult(false, null, "Another purchase is under progress!");
            }
        } else {
            runner = new PurchaseFlowRunner(item, this, listener);
            runner.attach(activity, iabHelper);
            currentPurchase = runner;
        }

        return runner;
    }

    protected StoreClient getRequestSender() {
        return requestSender;
    }

    private synchronized void setupIabHelper(@Nonnull StoreType type, @Nullable final StoreService.FailureCallback callback) {
        TraceLog.logDebug("method_only");
        if (type == null) {
            ElvavoLog.error("No specified any store type. Cannot setup IabHelper.");
            return;
        }

        if (iabHelper != null && !iabHelper.isReady()) {
            ElvavoLog.debug("IabHelper setup already.");
            if (callback != null) {
                iabHelper.removeListener(callback);
            }
            return;
        }

        // StoreFactory returns null for any type other than GooglePlay.
        iabHelper = StoreFactory.createStore(type, context);
        // When the failure reason is paid, the helper's start is called and the field is cleared,
        // so the next setup creates a new store service; the caller's callback gets every reason.
        iabHelper.addListener(new StoreService.FailureCallback() {
            @Override
            public void onFailed(Product2 reason) {
                // Dispose the helper and drop it
                if (reason.isPaid() && iabHelper != null) {
                    try {
                        iabHelper.start();
                    } catch (Exception e) {
                        ElvavoLog.error("Exception on dispose IAB helper", e);
                    }
                    iabHelper = null;
                }

                if (callback != null) {
                    callback.onFailed(reason);
                }
            }
        });
    }
}
