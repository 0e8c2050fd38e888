/*
 * Drives one store purchase through a fixed sequence: a server checkout request, the store
 * service's purchase flow, a server claim carrying the receipt, then consumption of the paid item
 * in the store. Progress is kept in a DBStoreTransaction whose state (CheckedOut, Paid,
 * ClaimedNotConsumed, Claimed) lets a later run resume from the step where an earlier run stopped.
 * Steps pass between asynchronous callbacks and a Handler bound to the thread that built the
 * runner, so construction, attach and run belong on the UI thread, in that order. A
 * ProcessingPurchaseTask row is recorded when a new paid purchase starts and removed in finish().
 * finish() ends the run once: it drops the helper, storefront and callback references and posts
 * the result to the listener.
 */
package com.elvavo.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.elvavo.ElvavoLog;
import com.elvavo.TraceLog;
import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.channel.packet.store.CheckoutResponse;
import com.elvavo.channel.packet.store.ClaimResponse;
import com.elvavo.channel.packet.store.dto.ServerApplying;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.channel.packet.store.enums.PaymentType;
import com.elvavo.channel.packet.store.enums.SocialType;
import com.elvavo.connect.impl.PacketDispatcher;
import com.elvavo.connect.task.StoreTaskProvider;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.database.DBStoreTransaction.TransactionState;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoDatabase.Store.PurchaseFlowDebugFlag;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ProcessingPurchaseTaskDb;
import com.elvavo.database.RecordManager;
import com.elvavo.store.product.Product2;
import com.elvavo.store.product.ProductRegistry;
import com.elvavo.store.product.Purchase;
import com.elvavo.store.utils.StoreService;
import com.elvavo.type.ElvavoError;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This runs the whole purchase process.
 * <ul>
 * <li>check out for payment.</li>
 * <li>launch the purchase flow of the store service.</li>
 * <li>claim the receipt, and consume the paid item</li>
 * </ul>
 * The runner assume some operations will be run on UI thread. So creating an
 * instance and calling {@link #attach(android.app.Activity, StoreService)} should be
 * done on UI thread. And, calling {@link #run()} should also be done on UI
 * thread if the preparation steps went fine.
 */
class PurchaseFlowRunner {
    /**
     * The purchase target.
     */
    private enum PurchaseTarget {
        /**
         * The target of purchase is current user.
         */
        CurrentUser,
        /**
         * The target of purchase is a elvavo friend.
         */
        ElvavoFriends,
        /**
         * The target of purchase is a social network friend.
         */
        SocialFriends
    };
    /**
     * Adapts StoreService.ProductsCallback for the inventory-based steps, consumeItem and the
     * resume-claim path. When the query result's isPaid() is true, the runner finishes with
     * failure and the subclass is never called. Otherwise the loaded registry is handed to
     * onInventoryLoaded.
     */
    abstract class InventoryCallback implements StoreService.ProductsCallback {
        @Override
        public void onProducts(Product2 result, ProductRegistry inventory) {
            if (result.isPaid()) {
                // handle error
                finish(false, "Failed to query inventory: " + result);
                return;
            }

            onInventoryLoaded(inventory);
        }

        /**
         * Receives the registry only after a result that did not end the runner; implementations
         * look up a Purchase in it.
         */
        public abstract void onInventoryLoaded(ProductRegistry inventory);
    };
    
    /**
     * Keeps the item, storefront and listener, then parses the stored debug flag name into a
     * PurchaseFlowDebugFlag. A null or empty setting leaves Normal. A name that valueOf cannot
     * match throws, is logged, and also leaves Normal. For example, "FailOnClaim" yields
     * FailOnClaim, while "xyz" yields Normal.
     */
    protected PurchaseFlowRunner(@Nonnull ServerItem serverItem,
                                 @Nonnull ElvavoStorefrontManager storeFrontManager,
                                 @Nullable ElvavoStorefrontManager.PurchaseListener runnerNotice) {

        item = serverItem;
        storefront = storeFrontManager;
        listener = runnerNotice;

        final String flag = ElvavoDatabase.Store.debugPurchaseFlag.getValue();

        ElvavoDatabase.Store.PurchaseFlowDebugFlag debugFlag = ElvavoDatabase.Store.PurchaseFlowDebugFlag.Normal;

        try {
            if (!Strings.isNullOrEmpty(flag))
                debugFlag = ElvavoDatabase.Store.PurchaseFlowDebugFlag.valueOf(flag);
        } catch(Exception e) {
            ElvavoLog.error("Error on getting debug flag.", e);
        }

        // The local variable is assigned to the final field once, so the field is set even when
        // parsing failed.
        this.debugFlag = debugFlag;
    }

    /**
     * Attach the some objects which may be reassigned easily and should be set
     * before {@link #run()} is called.
     * 
     * @param activity
     *            The activity to display the progress of the purchase and
     *            react to the UI results.
     * @param iabService
     *            The helper for the store service.
     */
    protected void attach(@Nullable Activity activity, @Nullable StoreService iabService) {
        // Only a weak reference is held, so the runner does not keep the activity alive. A null
        // activity still produces a non-null reference that holds null; showAlert and
        // afterCheckoutAction handle both cases.
        activityRef = new WeakReference<Activity>(activity);
        // The helper may be null only for a free item; run() otherwise finishes with failure
        // because of the precondition check.
        iabHelper = iabService;
    }

    /**
     * Set whether shows the dialog or not.
     * 
     * @param showDialog
     *            true shows the dialog, otherwise false.
     */
    public void setShowDialog(boolean showDialog) {
        // This value gates the debug alert in finish() and is also passed as the dialog argument
        // to the store purchase call.
        this.showDialog = showDialog;
    }

    /**
     * Get whether shows dialog is on or not.
     * 
     * @return true if it shows dialog, otherwise false.
     */
    public boolean getShowDialog() {
        return showDialog;
    }

    /**
     * The entry method for running the purchase flow. It should be called on
     * UI thread in order to avoid unexpected results.
     */
    public void run() {
        // `finished` is tri-state: null means never run, false means running, and true means done.
        // Each runner can therefore run only once.
        TraceLog.logDebug("method_only");

        if (isFinished()) {
            throw new IllegalStateException(PurchaseFlowRunner.class.getSimpleName() +
                    " has finished, so it cannot be used.");
        }

        if (isRunning()) {
            throw new IllegalStateException(PurchaseFlowRunner.class.getSimpleName() +
                    " is runnig already. No mutiple run is allowed.");
        }

        // Checks the preconditions. A storefront is required, a paid item needs a helper, and a
        // social target needs both socialId and socialToken. For example, a paid item with a null
        // helper ends here through finish(false). That call runs while `finished` is still null,
        // so the runner becomes finished without ever running.
        if (storefront == null || !(item.isFreeItem() || iabHelper != null) ||
            socialType != null && (socialId == null || socialToken == null)) {
            finish(false, "Some argument is not provided");

            return;
        }

        // Marks the runner as running before any asynchronous step, so that isRunning() is true
        // while callbacks are pending.
        finished = false;

        // A stored transaction for the same item and beneficiary means an earlier run got partway.
        // A claimed one ends with a null result code, which is neither success nor failure. Any
        // other state is resumed.
        if (loadTransaction()) {
            if (transaction.isClaimed()) {
                finish(null, "The item : " + transaction.getChatId()
                                + " finished the whole purchase flow before.");
            } else {
                // resume
                resumeByState();
            }
        } else {
            // start the purchase purchase process
            recordHistory();
            // A new purchase records the history row and then sends the checkout request;
            // checkoutCallback continues the flow. A send code other than NO_ERROR ends the run
            // immediately.
            int sendRtn = requestCheckout();

            if (sendRtn != ElvavoError.NO_ERROR.code()) {
                finish(false, "ElvavoConnect send IQ with error!");
            }
        }
    }

    /**
     * Looks up the stored transaction using this order of precedence: friendJid, then socialType
     * plus socialId, then the current user. It also sets purchaseTarget, which requestCheckout and
     * checkoutCallback depend on, so run() must call this method before requestCheckout. The
     * result is true when a row was found.
     */
    private boolean loadTransaction() {
        RecordManager manager = new RecordManager();

        if (friendJid != null) {
            transaction = DatabaseFactory.storeTransactions.findTransactionByBeneficiary(item.getIdentifier(), manager,
                    friendJid);

            purchaseTarget = PurchaseTarget.ElvavoFriends;
        }
        else if (socialType != null) {
            transaction = DatabaseFactory.storeTransactions.findTransactionByBeneficiaryType(item.getIdentifier(), manager, socialType, socialId);
            purchaseTarget = PurchaseTarget.SocialFriends;
        }
        else {
            transaction = DatabaseFactory.storeTransactions.findTransaction(item.getIdentifier(), manager);
            purchaseTarget = PurchaseTarget.CurrentUser;
        }

        return (transaction != null);
    }

    /**
     * Resume the purchase flow by the state of the transaction.
     */
    private void resumeByState() {
        // Maps the stored state to the handler message that continues from it. CheckedOut
        // re-enters the purchase step (or the claim step for a free item), Paid resends the claim
        // with the store receipt, and ClaimedNotConsumed consumes the item. Sending through the
        // handler runs each step on the handler's thread rather than in the caller's frame.
        Message msg = null;

        switch (transaction.getTransactionState()) {
            case CheckedOut: {
                msg = handler.obtainMessage(MSG_REQUEST_AFTER_CHECKOUT, 0, 0, transaction.getTransactionId());
                handler.sendMessage(msg);
                break;
            }
            case Paid: {
                msg = handler.obtainMessage(MSG_RESUME_CLAIM_PAID_ITEM, 0, 0, iabHelper);
                handler.sendMessage(msg);
                break;
            }
            case ClaimedNotConsumed: {
                msg = handler.obtainMessage(MSG_CONSUME_PAID_ITEM, 0, 0, iabHelper);
                handler.sendMessage(msg);
                break;
            }
            // Claimed never reaches this switch because run() and checkoutCallback check
            // isClaimed() first. Illegal and any other state end the run with failure.
            default:
                finish(false, "Unhandled transaction state: " + transaction.getTransactionState());
        }
    }

    /**
     * Tell whether it is started and not finished.
     * 
     * @return return true if it is running means it is started and not
     *         finished. it returns false if it is not started or finished.
     */
    public boolean isRunning() {
        // True only between run() setting false and finish() setting true.
        return finished != null && !finished;
    }

    public boolean isFinished() {
        return finished != null && finished;
    }

    /**
     * Ends the run. A second call only logs a warning, so several failure paths may call finish
     * without harm. The order matters: the history row is removed first, and queued alert and
     * listener messages are sent before the handler reference is dropped. `resultCode` may be
     * null, as in the already-claimed case in run().
     */
    private void finish(final Boolean resultCode, final String resultMessage) {
        if (isFinished()) {
            ElvavoLog.warn("The runner is end already.");
        } else {
            // removeHistory reads iabHelper's store type, so it must run before iabHelper is
            // cleared below. When the helper is null, no row is removed.
            removeHistory();

            if (resultMessage != null) {
                TraceLog.logDebug("**** " + PurchaseFlowRunner.class.getSimpleName() + " Message: "
                        + resultMessage);

                // An alert is only queued when logging is enabled and showDialog is on; the
                // message is always traced.
                if (ElvavoLog.isEnabled() && getShowDialog()) {
                    Message msg = handler.obtainMessage(MSG_SHOW_ALERT, 0, 0, resultMessage);

                    handler.sendMessage(msg);
                }
            }

            // Clears the helper, storefront and callbacks so that this runner no longer holds them
            // after the run ends.
            iabHelper = null;
            storefront = null;
            checkoutCallback = null;
            purchaseListener = null;
            claimCallback = null;
            consumeCallback = null;
            finished = true;

            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // `transaction` is read when the posted Runnable runs, not when it is
                        // posted, so the reported id is whatever the field holds at that point.
                        listener.onPurchaseResult(resultCode, transaction == null ? null : transaction
                                .getTransactionId(), resultMessage);
                    }
                });
            }

            handler = null;
        }
    }

    /**
     * Waits for the store inventory, finds the Purchase for itemId, and asks the helper to process
     * it with uiCallback. That callback is consumeCallback in the normal path, or the
     * illegal-receipt callback in claimCallback. A null helper, a null itemId or an item missing
     * from the inventory ends the run with failure.
     */
    private void consumeItem(final StoreService helper, final String itemId,
            final StoreService.ItemCallback uiCallback) {
        TraceLog.logDebug("itemId: " + itemId);

        if (helper == null) {
            finish(false, "iabHelper is null !!");
        } else {
            helper.addProductsListener(new InventoryCallback() {
                @Override
                public void onInventoryLoaded(ProductRegistry inventory) {
                    if (itemId != null) {
                        Purchase item = inventory.find(itemId);
                        if (item != null) {
                            helper.queryItem(item, uiCallback);
                        } else {
                            finish(false, "Cannot consume null item info - " + itemId);
                        }
                    }
                    else {
                        finish(false, "Cannot consume null itemId !");
                    }
                }
            });
        }
    }

    /**
     * Returns the send code for the checkout request, which starts as UNKNOWN. The FailOnCheckOut
     * debug flag and a social target without profile data therefore both return a code other than
     * NO_ERROR, and run() finishes. The payment type is Free for free items and Android otherwise.
     */
    private int requestCheckout() {
        TraceLog.logDebug("method_only");

        int sendRtn = ElvavoError.UNKNOWN.code();

        if (debugFlag == ElvavoDatabase.Store.PurchaseFlowDebugFlag.FailOnCheckOut)
            return sendRtn;

        switch (purchaseTarget) {
            case CurrentUser:
                sendRtn = storefront.getRequestSender().sendCheckoutRequest(
                        item.getIdentifier(), item.isFreeItem() ? PaymentType.Free : PaymentType.Android, checkoutCallback);
                break;
            case ElvavoFriends:
                sendRtn = storefront.getRequestSender().sendCheckoutRequest(
                        item.getIdentifier(), friendJid, item.isFreeItem() ? PaymentType.Free : PaymentType.Android, checkoutCallback);
                break;
            case SocialFriends:
                // Only FACEBOOK supplies the current user's id and display name. For any other
                // social type both stay null and no request is sent.
                String socialName = null;
                String socialIconUrl = null;
                switch (socialType) {
                    case FACEBOOK: {
                        socialIconUrl = ElvavoDatabase.FacebookSettings.facebookId.getValue();
                        socialName = ElvavoDatabase.FacebookSettings.facebookDisplayName.getValue();
                    }
                        break;
                }

                if (socialIconUrl != null && socialName != null) {
                    // The stored Facebook id is passed in the icon-URL position of the social
                    // checkout call.
                    sendRtn = storefront.getRequestSender().sendSocialCheckoutRequest(
                            item.getIdentifier(), socialType, socialIconUrl, socialName, socialId, socialToken, item.isFreeItem() ? PaymentType.Free : PaymentType.Android, checkoutCallback);
                } else {
                    ElvavoLog.error("Current user social information is missing!");
                }
                break;
            default:
        }

        return sendRtn;
    }

    /**
     * Returns true only when the purchase exists, a transaction is loaded, and the transaction id
     * equals the purchase's developer payload. afterCheckoutAction passes the transaction id as
     * the last argument of purchase(), which is the value compared here. An exception, such as a
     * null transaction id, is logged and yields false.
     */
    private boolean verifyDeveloperPayload(Purchase p) {
        boolean verified = false;

        if (p != null) {
            String payload = p.getDeveloperPayload();

            try {
                verified = transaction != null && transaction.getTransactionId().equals(payload);
            } catch (Exception e) {
                ElvavoLog.error("verifyDeveloperPayload", e);
            }
        }

        return verified;
    }

    /**
     * Builds the claim parameters from the store purchase, under the keys "receipt" and
     * "signature". A HashMap accepts the values even when a getter returns null.
     */
    private static @Nonnull
    Map<String, String> buildReceiptParams(@Nonnull Purchase purchase) {
        final String receipt = purchase.getReceipt();
        final String signature = purchase.getSignature();
        final Map<String, String> receiptMap = Maps.newHashMap();

        receiptMap.put("receipt", receipt);
        receiptMap.put("signature", signature);

        return receiptMap;
    }

    /**
     * Reuses the in-memory transaction when its id matches; otherwise it loads the row by id,
     * returning false if none comes back. Moving from Paid directly to Claimed is refused: the
     * state is reset to CheckedOut, saved, and the run finishes with failure. For example,
     * consumeCallback asking for Claimed on a Paid row gets false, and its own finish(false) then
     * only warns. Otherwise the state is set and the result of saveAll is returned.
     */
    private boolean updateTransactionState(String transactionId, TransactionState state) {
        boolean updated = false;

        RecordManager manager = new RecordManager();
        if (transaction == null || !transaction.getTransactionId().equals(transactionId)) {
            transaction = DatabaseFactory.storeTransactions.findOrCreateTransaction(transactionId, manager, false);

            if (transaction == null) return updated;
        } else {
            // A matching in-memory transaction must be tracked by this new manager, or saveAll
            // would not write it.
            manager.track(transaction);
        }

        if (transaction.getTransactionState() == TransactionState.Paid
                && state == TransactionState.Claimed) {
            transaction.setTransactionState(TransactionState.CheckedOut);
            manager.saveAll();

            finish(false, "Server cannot verify the payment!");
        } else {
            transaction.setTransactionState(state);
            updated = manager.saveAll();
        }

        return updated;
    }

    /**
     * For paid items, ensures one ProcessingPurchaseTask row exists for this store type, item and
     * beneficiary. A new row is inserted only when the query finds none, so repeated runs do not
     * add duplicates. Free items (null helper) are not recorded. Any exception is logged and does
     * not stop the purchase.
     */
    private void recordHistory() {
        if (iabHelper == null) {
            ElvavoLog.info("recordPurchaseFlowHistory, this is free item.");
        } else {
            try {
                StoreType storeTye = iabHelper.getStoreType();
                String storeType = storeTye != null ? storeTye.name() : "";
                RecordManager recordManager = new RecordManager();
                String selection;
                String[] selectionArgs = null;
                // Chooses the beneficiary key in this order: beneficiaryJid, then socialId, then
                // neither.
                if (!TextUtils.isEmpty(beneficiaryJid)) {
                    selection = "storeType=? AND serverItemId=? AND beneficiaryJid=?";
                    selectionArgs = new String[]{storeType, item.getIdentifier(), beneficiaryJid};
                } else if (!TextUtils.isEmpty(socialId)) {
                    selection = "storeType=? AND serverItemId=? AND beneficiarySocialId=?";
                    selectionArgs = new String[]{storeType, item.getIdentifier(), socialId};
                } else {
                    // Rows for the current user store empty strings in both beneficiary columns,
                    // so this query matches "" rather than NULL.
                    selection = "storeType=? AND serverItemId=? AND beneficiaryJid=? AND beneficiarySocialId=?";
                    selectionArgs = new String[]{storeType, item.getIdentifier(), "", ""};
                }
                List<ProcessingPurchaseTaskDb> recoschProcessingPurchaseTaskDbs = recordManager.query(ElvavoTable.ProcessingPurchaseTask, selection, selectionArgs);
                if (recoschProcessingPurchaseTaskDbs.size() == 0) {
                    ProcessingPurchaseTaskDb task = DatabaseFactory.createProcessingPurchaseTask();
                    task.setServerItemId(item.getIdentifier());
                    task.setServerItemData(item.toData());
                    task.setBeneficiaryJid(!TextUtils.isEmpty(beneficiaryJid) ? beneficiaryJid : "");
                    task.setBeneficiarySocialId(!TextUtils.isEmpty(socialId) ? socialId : "");
                    // The social token is stored in the social-name column of the history row.
                    task.setBeneficiarySocialName(!TextUtils.isEmpty(socialToken) ? socialToken : "");
                    task.setBeneficiarySocialType(socialType != null ? socialType.name() : "");
                    task.setStoreType(storeType);
                    task.setCreateTime(System.currentTimeMillis());
                    recordManager.track(task);
                    if (recordManager.saveAll(true)) {
                        ElvavoLog.info("recordPurchaseFlowHistory item:" + item.getIdentifier() + " mElvavoJid:" + beneficiaryJid + " mSocialId:" + socialId + " storeType:" + storeType);
                    }
                }
            } catch (Exception e) {
                ElvavoLog.error("error on recordPurchaseFlowHistory", e);
            }
        }
    }

    /**
     * Uses the same selection as recordHistory, so it deletes exactly the rows that recordHistory
     * would have matched. The deletes are queued for each match and then saved together.
     * Exceptions are logged and ignored so that finish() can continue.
     */
    private void removeHistory() {
        if (iabHelper != null) {
            try {
                StoreType storeTye = iabHelper.getStoreType();
                String storeType = storeTye != null ? storeTye.name() : "";
                RecordManager recordManager = new RecordManager();
                String selection;
                String[] selectionArgs = null;
                if (!TextUtils.isEmpty(beneficiaryJid)) {
                    selection = "storeType=? AND serverItemId=? AND beneficiaryJid=?";
                    selectionArgs = new String[]{storeType, item.getIdentifier(), beneficiaryJid};
                } else if (!TextUtils.isEmpty(socialId)) {
                    selection = "storeType=? AND serverItemId=? AND beneficiarySocialId=?";
                    selectionArgs = new String[]{storeType, item.getIdentifier(), socialId};
                } else {
                    selection = "storeType=? AND serverItemId=? AND beneficiaryJid=? AND beneficiarySocialId=?";
                    selectionArgs = new String[]{storeType, item.getIdentifier(), "", ""};
                }
                List<ProcessingPurchaseTaskDb> recoschProcessingPurchaseTaskDbs = recordManager.query(ElvavoTable.ProcessingPurchaseTask, selection, selectionArgs);
                if (recoschProcessingPurchaseTaskDbs.size() > 0) {
                    for (ProcessingPurchaseTaskDb task : recoschProcessingPurchaseTaskDbs) {
                        recordManager.deleteById(ElvavoTable.ProcessingPurchaseTask, task.getId());
                    }
                    if (recordManager.saveAll(true)) {
                        ElvavoLog.info("removePurchaseFlowHistory item:" + item.getIdentifier() + " mElvavoJid:" + beneficiaryJid + " mSocialId:" + socialId + " storeType:" + storeType);
                    }
                }
            } catch (Exception e) {
                ElvavoLog.error("error on removePurchaseFlowHistory", e);
            }
        }
    }

    private void notifyError(String errMsg) {
    }

    /**
     * Marks the given transaction Illegal and consumable, then saves it. The method is static, so
     * it receives the transaction explicitly; the final error log is written in both branches.
     */
    private static void markIllegal(DBStoreTransaction transaction) {
        if (transaction != null) {
            ElvavoLog.warn("markTransactionIllegal : " + transaction.getTransactionId());
            RecordManager manager = new RecordManager();
            manager.track(transaction);
            transaction.setTransactionState(TransactionState.Illegal);
            transaction.setConsumable(true);
            manager.saveAll();
        } else {
            ElvavoLog.fatal("Who removed the transaction instance. I can't update it... - Sam");
        }
        ElvavoLog.error("Got an illegal transaction! Don't try to make a fake transaction!");
    }

    /**
     * The `what` codes handled by `handler`. The constant at 509 is the request code passed to the
     * store purchase call.
     */
    private static final int MSG_SHOW_ALERT = 100;
    private static final int MSG_REQUEST_AFTER_CHECKOUT = 200;
    private static final int MSG_RESUME_CLAIM_PAID_ITEM = 201;
    private static final int MSG_CONSUME_PAID_ITEM = 202;
    private static final int IN_APP_BILLING_PURCHASE_REQUEST_CODE = 789510;

    /**
     * null means never run, false means running, and true means finished; see isRunning and
     * isFinished.
     */
    private Boolean finished = null;
    private final ServerItem item;
    private ElvavoStorefrontManager storefront;
    private StoreService iabHelper;

    /**
     * Set by loadTransaction and read by requestCheckout and by both checkoutCallback methods.
     */
    private PurchaseTarget purchaseTarget;
    /**
     * Social user Id(i.e Facebook Id)
     */
    private String socialId;
    /**
     * Required together with socialType by run(); it is also sent with the social checkout
     * request.
     */
    private String socialToken;
    /**
     * Social type (i.e Facebook)
     */
    private SocialType socialType;
    /**
     * When set, this field selects the ElvavoFriends target. beneficiaryJid is separate and is
     * used only to key the history rows.
     */
    private String friendJid;

    private String beneficiaryJid; // recipient
    /**
     * The transaction being advanced. It is replaced on checkout success, on restoring an earlier
     * purchase, on a successful claim and on consumption, and it is cleared when a payment or a
     * resume fails.
     */
    DBStoreTransaction transaction;
    private WeakReference<Activity> activityRef = null;
    private boolean showDialog = true;

    /**
     * The debug flag is for some error simulations.
     */
    private final PurchaseFlowDebugFlag debugFlag;

    /**
     * The notice receiver.
     */
    final ElvavoStorefrontManager.PurchaseListener listener;
    /**
     * This is the handler for the messages of the purchase flow steps.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            TraceLog.logDebug("msg: " + " " + msg);

            switch (msg.what) {
                case MSG_SHOW_ALERT:
                    showAlert((String) msg.obj);
                    break;
                case MSG_REQUEST_AFTER_CHECKOUT: {
                    afterCheckoutAction((String) msg.obj);
                    break;
                }
                case MSG_RESUME_CLAIM_PAID_ITEM: {
                    StoreService iabHelper = (StoreService) msg.obj;
                    resumeClaimActionForPaidItem(iabHelper);
                    break;
                }
                case MSG_CONSUME_PAID_ITEM: {
                    // A consume message can arrive after the transaction was cleared; it is then
                    // only logged.
                    if (transaction == null) {
                        ElvavoLog.error("mTransaction is null!!! It cannot be consumed!!!");
                        break;
                    }
                    StoreService iabHelper = (StoreService) msg.obj;
                    consumePaidTransaction(transaction.getTransactionId(), iabHelper);
                    break;
                }
                default:
                    break;
            }
        }

        // Shows the text with an OK button, but only while the weakly held activity still exists.
        private void showAlert(String alert) {
            TraceLog.logDebug("Showing alert dialog: " + alert);

            if (activityRef != null) {
                Context activity = activityRef.get();
                if (activity != null) {
                    AlertDialog.Builder bld = new AlertDialog.Builder(activity);
                    bld.setMessage(alert);
                    bld.setNeutralButton("OK", null);
                    bld.create().show();
                }
            }
        }

        // For a free item, the claim is sent directly with no receipt parameters. For a paid item,
        // the loading state is set and the store purchase is launched with the transaction id as
        // its last argument; purchaseListener continues from there. Any exception, including the
        // explicit one for a null id, clears the loading state and ends the run.
        private void afterCheckoutAction(String transactionId) {
            TraceLog.logDebug("method_only");

            if (item.isFreeItem()) {
                int sendRtn = storefront.getRequestSender().sendClaimRequest(transactionId, claimCallback, null);
                if (sendRtn != ElvavoError.NO_ERROR.code()) {
                    finish(false, "ElvavoConnect send IQ with error!");
                }
            } else {
                try {
                    if (transactionId == null) {
                        throw new NullPointerException("afterCheckoutAction - transactionId is null!!");
                    }

                    storefront.getRequestSender().setLoading(true);
                    iabHelper.purchase(activityRef != null ? activityRef.get() : null, item.getIdentifier(), IN_APP_BILLING_PURCHASE_REQUEST_CODE, getShowDialog(), purchaseListener, transactionId);
                } catch (Exception e) {
                    storefront.getRequestSender().setLoading(false);

                    TraceLog.logError("mHelper.launchPurchaseFlow:" + e.toString());
                    finish(false, "mHelper.launchPurchaseFlow: " + e.getMessage());
                }
            }
        }

        // The FailOnConsumeOnGooglePlay debug flag fails the run at this step. Otherwise the
        // transaction is reloaded by id to obtain its chat id, which is used as the store item id
        // for consumeItem. The runner's own iabHelper field is passed, not the method parameter.
        private void consumePaidTransaction(final String transactionId, StoreService iabHelper) {
            TraceLog.logDebug("method_only");

            if (iabHelper == null || iabHelper.isReady()) {
                ElvavoLog.error("consumePaidTransaction : iabHelper is disposed!!");
                finish(false, "iabHelper is disposed!!");
                return;
            }

            if (debugFlag == PurchaseFlowDebugFlag.FailOnConsumeOnGooglePlay) {
                finish(false, "Debug Error : FailOnConsumeOnGooglePlay");
            } else {
                transaction = DatabaseFactory.storeTransactions.findOrCreateTransaction(transactionId,
                        new RecordManager(), false);

                // The chat id serves as the store item id here; purchaseListener compares it with
                // the purchase SKU.
                String itemId = transaction == null ? null : transaction.getChatId();

                consumeItem(PurchaseFlowRunner.this.iabHelper, itemId, consumeCallback);
            }
        }

        // Resumes a Paid transaction by reloading the store inventory, finding the purchase for
        // this item, and resending the claim with its receipt. With the FailOnClaim debug flag,
        // the code stays UNKNOWN and the run fails. When the purchase is missing, the transaction
        // is cleared, so finish reports a null id.
        private void resumeClaimActionForPaidItem(StoreService iabHelper) {
            if (iabHelper == null || iabHelper.isReady()) {
                ElvavoLog.error("resumeClaimActionForPaidItem : iabHelper is disposed!!");
                return;
            }

            iabHelper.addProductsListener(new InventoryCallback() {
                @Override
                public void onInventoryLoaded(ProductRegistry inventory) {
                    final Purchase purchase = inventory.find(item.getIdentifier());
                    int sendRtn = ElvavoError.UNKNOWN.code();

                    if (debugFlag == PurchaseFlowDebugFlag.FailOnClaim) {
                        // simulated claim failure: the error code stays UNKNOWN
                    } else if (purchase == null) {
                        DatabaseFactory.storeTransactions.hasTransaction(transaction.getTransactionId());
                        transaction = null;
                        TraceLog.logError("purchaseDetails = null!");
                    } else {
                        sendRtn = storefront.getRequestSender().sendClaimRequest(
                                transaction.getTransactionId(), claimCallback,
                                buildReceiptParams(purchase));
                    }

                    if (sendRtn != ElvavoError.NO_ERROR.code()) {
                        finish(false, "ElvavoConnect send IQ with error!");
                    }
                }
            });
        }
    };

    /**
     * This is the purchase callback from the store service.
     */
    private StoreService.PurchaseCallback purchaseListener = new StoreService.PurchaseCallback() {
        // Clears the loading state first, because every path below either finishes or moves on to
        // the claim. A result whose isPaid() is true drops the transaction and finishes with
        // failure. A payload mismatch is handled further down. The flow then marks the transaction
        // Paid and sends the claim with the receipt; claimCallback continues.
        @Override
        public void onPurchased(Product2 result, Purchase purchase) {
            TraceLog.logDebug("Purchase finished: " + result + ", purchase: " + purchase);
            // Report Loading = false
            storefront.getRequestSender().setLoading(false);

            if (result.isPaid()) {
                // handle error
                if (transaction != null) {
                    String transId = transaction.getTransactionId();
                    boolean has = DatabaseFactory.storeTransactions.hasTransaction(transId);
                    transaction = null;

                    ElvavoLog.error("Deleted transaction as canceled payment : " + transId + "->" + has);
                }
                String devPayload = null;
                if (purchase != null) {
                    devPayload = purchase.getDeveloperPayload();
                    boolean has = DatabaseFactory.storeTransactions.hasTransaction(devPayload);

                    ElvavoLog.error("Deleted transaction as canceled payment : " + devPayload + "->" + has);
                }
                finish(false, "Error purchasing: " + result);
                return;
            }

            // A payload that does not match is accepted only when the purchase SKU equals the
            // current transaction's chat id. That case is an earlier purchase of the same item
            // whose transaction id lives in the payload.
            if (!verifyDeveloperPayload(purchase)) {
                if (purchase == null || purchase.getSku() == null
                        || transaction == null
                        || !purchase.getSku().equals(transaction.getChatId())) {
                    finish(false, "Error purchasing. purchase cannot be identified.");
                    return;
                }

                ElvavoLog.warn("Cannot verify purchase: " + purchase.getSku()
                        + "|" + purchase.getDeveloperPayload() + " which should be purchased before");

                RecordManager manager = new RecordManager();

                // Rebuilds the transaction under the payload's id. A null return is treated as a
                // storage failure.
                DBStoreTransaction transaction2 = DatabaseFactory.storeTransactions.findOrCreateTransaction(
                        purchase.getDeveloperPayload(), manager, true);

                if (transaction2 == null) {
                    ElvavoLog.debug("[mPurchaseFinishedListener] - Cannot resume the purchase transaction "
                            + "for transactionId:" + purchase.getDeveloperPayload());
                    ElvavoLog.warn("Maybe the device memory is full.");

                    finish(false, "DB error cannot resume the purchase transaction: " + purchase.getDeveloperPayload());
                    return;
                } else {
                    // Copies the display and store details from the current transaction and sets
                    // CheckedOut, so the Paid update below moves it along the normal path.
                    transaction2.setItemId(purchase.getSku());
                    transaction2.setIconUrl(transaction.getIconUrl());
                    transaction2.setNames(transaction.getNames());
                    transaction2.setStoreType(transaction.getStoreType());
                    transaction2.setTransactionState(TransactionState.CheckedOut);
                    DatabaseFactory.storeTransactions.saveTransactionCategories(transaction2.getTransactionId(), item.getCategories(), manager);

                    if (!manager.saveAll()) {
                        ElvavoLog.error("DB error cannot save the restored transaction!");

                        finish(false, "DB error cannot save the restored transaction!");
                        return;
                    }

                    // purge the old one
                    DatabaseFactory.storeTransactions.hasTransaction(transaction.getTransactionId());

                    // The restored transaction replaces the current one. Its id equals the
                    // payload, so updateTransactionState below reuses it instead of loading it
                    // again.
                    transaction = transaction2;
                }
            }

            TraceLog.logDebug("Purchase successful.");
            // The transaction id comes from the purchase payload, which matches the current
            // transaction after either verification or restore.
            final String transactionId = purchase.getDeveloperPayload();
            if (updateTransactionState(transactionId, TransactionState.Paid)) {
                final Map<String, String> receiptMap = buildReceiptParams(purchase);
                // The FailOnClaim debug flag substitutes UNKNOWN and skips the send. The row stays
                // Paid, so a later run resumes through MSG_RESUME_CLAIM_PAID_ITEM.
                int sendRtn = debugFlag == PurchaseFlowDebugFlag.FailOnClaim ? ElvavoError.UNKNOWN
                        .code() : storefront.getRequestSender().sendClaimRequest(transactionId, claimCallback, receiptMap);
                if (sendRtn != ElvavoError.NO_ERROR.code()) {
                    finish(false, "ElvavoConnect send IQ with error!");
                }
            } else {
                finish(false, "Failed to update purchased transaction!");
            }
        }
    };

    /**
     * This is the claim callback.
     */
    private StoreCallback<ClaimResponse> claimCallback = new StoreCallback<ClaimResponse>() {
        // A server message of "Transaction's receipt is illegal." (compared case-insensitively)
        // marks the transaction illegal. For a paid item it also consumes the store purchase and
        // finishes inside that callback, returning early. Other failures increase the store task
        // delay unless the provider is already loading. They then finish and re-register the
        // packet providers.
        @Override
        public void onFailure(ElvavoBaseIQ error) {
            String errMag = error.getError().getMessage();

            if ("Transaction's receipt is illegal.".equalsIgnoreCase(errMag)) {
                // Treat it as failure immediately
                ElvavoLog.error("Got an illegal transaction!!");

                // mark this transaction as consumable and illegal
                markIllegal(transaction);

                if (!item.isFreeItem()) {
                    ElvavoLog.error("Got an illegal transaction for paid item! Don't try to make a fake transaction!");

                    // Uses the item identifier as the store item id, rather than the transaction's
                    // chat id that consumePaidTransaction uses.
                    consumeItem(iabHelper, item.getIdentifier(), new StoreService.ItemCallback() {
                        @Override
                        public void onItem(Purchase transaction, Product2 result) {
                            if (result.isPaid()) {
                                ElvavoLog.warn("Failed transaction consumed with result failed!");
                            } else {
                                ElvavoLog.debug("Failed transaction consumed.");
                            }

                            // `transaction` here is the store Purchase parameter, which hides the
                            // field of the same name.
                            finish(false, "Error transaction: " + transaction.getDeveloperPayload());
                        }
                    });

                    return;
                }
            }
            else {
                // increase the store task delay
                StoreTaskProvider provider = StoreTaskProvider.getInstance();
                if (!provider.isLoading()) {
                    ElvavoLog.debug("Error on sending claim request. Increase Store task delay");
                    provider.nextDelay();
                }
            }

            finish(false, "Claim Request Failed!\n" + errMag);

            PacketDispatcher.getInstance().registerProviders();
        }

        // Applies the server's ServerApplying data to the stored transaction. A free item goes
        // straight to Claimed and the run succeeds. A paid item goes to ClaimedNotConsumed and a
        // consume message is posted. The store task delay is reset in every case.
        @Override
        public void onSuccess(ClaimResponse response) {
            ServerApplying applying = response.getApplying();
            if (item.isFreeItem()) {
                transaction = DatabaseFactory.storeTransactions.applyServerApplying(applying, TransactionState.Claimed, false);
                if (transaction == null) {
                    finish(false, "Failed to update claim free transaction!");
                } else {
                    finish(true, "Finished the free item purchase : " + item.getIdentifier());
                }
            } else {
                transaction = DatabaseFactory.storeTransactions.applyServerApplying(applying,
                        TransactionState.ClaimedNotConsumed, false);

                if (transaction == null) {
                    finish(false, "Failed to update claim paid transaction!");
                } else {
                    // Recording ClaimedNotConsumed before consuming lets a run interrupted here
                    // resume with consumption alone. It also makes the later update to Claimed
                    // pass updateTransactionState's Paid check.
                    final Message msg = handler.obtainMessage(MSG_CONSUME_PAID_ITEM, 0, 0, iabHelper);
                    handler.sendMessage(msg);
                }
            }

            StoreTaskProvider.getInstance().resetDelay();
        }
    };

    /**
     * This is the callback for item consume from the store service.
     */
    private StoreService.ItemCallback consumeCallback = new StoreService.ItemCallback() {
        // When the consume result's isPaid() is true, the run fails. Otherwise the transaction
        // named by the purchase payload is set to Claimed and the run succeeds. If that update is
        // refused or not saved, the run fails.
        @Override
        public void onItem(Purchase purchase, Product2 result) {
            if (result.isPaid()) {
                // handle error
                finish(false, "Failed to consume purchase: " + result);
            } else {
                final String transactionId = purchase.getDeveloperPayload();

                if (updateTransactionState(transactionId, TransactionState.Claimed)) {
                    finish(true, "Finished the purchase : " + item.getIdentifier());
                } else {
                    finish(false, "Failed to update consumed transaction!");
                }
            }
        }
    };

    /**
     * This is the check out callback.
     */
    private StoreCallback<CheckoutResponse> checkoutCallback = new StoreCallback<CheckoutResponse>() {

        // For the current user, the server reply "The item is already bought for the beneficiary."
        // (compared case-insensitively) triggers a purchase check on the storefront and then a
        // fresh loadTransaction. A claimed row then counts as success, and any other state is
        // resumed. Every other target or error ends the run with the server's message.
        @Override
        public void onFailure(ElvavoBaseIQ error) {
            if (purchaseTarget == PurchaseTarget.CurrentUser
                    && "The item is already bought for the beneficiary."
                    .equalsIgnoreCase(error.getError().getMessage())) {
                storefront.checkAlreadyPurchased(new ElvavoStorefrontManager.ResultCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success && loadTransaction()) {
                            if (transaction.isClaimed()) {
                                finish(true, "Resumed purchased item : " + item.getIdentifier());
                            } else {
                                resumeByState();
                            }
                        } else {
                            String errMag = "Check Out Request Failed! Get transactionID error! item: "
                                    + item.getIdentifier();
                            notifyError(errMag);
                            finish(false, errMag);
                        }
                    }
                }, true);
            }
            else {
                notifyError(error.getError().getMessage());
                finish(false, error.getError().getMessage());
            }
        }

        @Override
        public void onSuccess(CheckoutResponse response) {
            final String transactionId = response.getTransactionId();

            if (Strings.isNullOrEmpty(transactionId)) {
                String errMag = "Error on check out! Got empty transaction ID : " + transactionId;
                ElvavoLog.debug(errMag);
                notifyError(errMag);
                finish(false, errMag);
            } else {
                RecordManager manager = new RecordManager();
                transaction = DatabaseFactory.storeTransactions.findOrCreateTransaction(transactionId, manager,
                        true);

                if (transaction == null) {
                    String errMag = "Cannot create a transaction for transactionId: "
                            + transactionId;
                    ElvavoLog.debug(errMag);
                    notifyError(errMag);
                    finish(false, errMag);
                } else {
                    transaction.setTransactionState(TransactionState.CheckedOut);
                    transaction.setItemId(item.getIdentifier());
                    transaction.setIconUrl(item.getIcon());

                    // Only friend targets record a beneficiary; the current user's transaction
                    // leaves it unset.
                    switch (purchaseTarget) {
                        case ElvavoFriends:
                            transaction.setBeneficiarId(friendJid);
                            break;
                        case SocialFriends:
                            transaction.setBeneficiarId(socialId);
                            transaction.setBeneficiaryType(socialType);
                            break;
                        default:
                            break;
                    }

                    if (!item.isFreeItem()) {
                        if (iabHelper == null || iabHelper.isReady()) {
                            finish(false, "IAB helper disposed");
                            notifyError("IabHelper disposed");
                            return;
                        }

                        transaction.setStoreType(iabHelper.getStoreType());
                    }

                    // The categories are saved through the same manager as the transaction, and
                    // the flow moves on only after saveAll succeeds. A run interrupted later then
                    // finds a CheckedOut row to resume.
                    DatabaseFactory.storeTransactions.saveTransactionCategories(transactionId, item.getCategories(), manager);

                    if (manager.saveAll()) {
                        // The transaction id is posted to afterCheckoutAction, which starts the
                        // store purchase or claims a free item.
                        Message msg = handler.obtainMessage(MSG_REQUEST_AFTER_CHECKOUT, 0, 0,
                                transactionId);
                        handler.sendMessage(msg);
                    } else {
                        finish(false, "DB error!!! Cannot check out transaction.");
                    }
                }
            }
        }
    };
}
