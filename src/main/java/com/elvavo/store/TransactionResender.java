/*
 * Resend task for one stored store transaction; only a transaction in state Paid is acted on, and
 * any other state is logged and skipped. For a paid one it asks for the storefront manager, which
 * is null while no connection exists, and calls initializeStore for GooglePlay, which syncs
 * purchase records before creating the store service. What happens next depends on the failure
 * reason passed to that setup's callback. A reason marked free leads to a purchase of an item
 * whose identifier is the transaction's chat id, with no activity and no listener. Any other
 * reason is only logged.
 */
package com.elvavo.store;

import com.elvavo.TraceLog;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.connect.task.ResendTask;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.store.product.Product2;
import com.elvavo.store.utils.StoreService;

import javax.annotation.Nonnull;

public class TransactionResender implements ResendTask {
    private final DBStoreTransaction transaction;

    public TransactionResender(@Nonnull DBStoreTransaction transaction) {
        this.transaction = transaction;
    }

    @Override
    public void run() {
        TraceLog.logDebug("method_only");
        final DBStoreTransaction.TransactionState state = transaction.getTransactionState();
        final String transactionId = transaction.getTransactionId();
        if (state == DBStoreTransaction.TransactionState.Paid) {
            ElvavoLog.debug("Resend paid transaction" + transactionId);

            // This call may itself create the manager on first use, if a connection exists by now.
            final ElvavoStorefrontManager storefront = ElvavoStorefrontManager.getInstance();
            if (storefront != null) {
                storefront.initializeStore(StoreType.GooglePlay, new StoreService.FailureCallback() {
                    @Override
                    public void onFailed(Product2 reason) {
                        if (reason.isFree()) {
                            final ServerItem item = new ServerItem();
                            item.setIdentifier(transaction.getChatId());
                            item.setPrice("$1");

                            storefront.purchase(item, null, null);
                        } else {
                            ElvavoLog.debug("Skip. storefrontManager is not ready. " + transactionId);
                        }
                    }
                });
            } else {
                ElvavoLog.debug("Skip. storefrontManager is not ready. " + transactionId);
            }
        } else {
            ElvavoLog.debug("Skip. Transaction " + transactionId + " already is : " + state);
        }
    }
}
