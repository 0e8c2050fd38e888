/*
 * Queues a TransactionResender for each store transaction listed in the Paid state, reusing one
 * live task per transaction id through a static map of weak references, so a transaction already
 * waiting in the queue is not added again. It is a lazy singleton driven by the RetryTaskProvider
 * delay logic.
 */
package com.elvavo.connect.task;

import android.support.annotation.NonNull;

import com.elvavo.ElvavoLog;
import com.elvavo.TraceLog;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.database.RecordManager;
import com.elvavo.store.TransactionResender;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class StoreTaskProvider extends RetryTaskProvider {
    /**
     * Keyed by transaction id; weak values let a finished task be collected, after which the next
     * load builds a new one for a transaction still listed.
     */
    private static final Map<String, WeakReference<TransactionResender>> transactionTasks = new HashMap<>();
    private static final DBStoreTransaction.TransactionState PAID_STATE = DBStoreTransaction.TransactionState.Paid;

    private static StoreTaskProvider instance = null;

    private StoreTaskProvider() {
    }

    @NonNull
    public synchronized static StoreTaskProvider getInstance() {
        if (instance == null) {
            instance = new StoreTaskProvider();
        }
        return instance;
    }

    @Override
    public synchronized void loadResendTasks(Queue<ResendTask> queue) {
        int count = 0;
        ElvavoLog.debug("ElvavoStoreTaskProvider loadResendTasks");
        RecordManager recordManager = new RecordManager();
        // Every transaction returned is treated as failed; the list is read again on each load.
        List<DBStoreTransaction> transactions = DatabaseFactory.StoreTransactionQueries.listTransactions(PAID_STATE, false, recordManager);
        for (DBStoreTransaction transaction : transactions) {
            String transactionId = transaction.getTransactionId();
            TraceLog.logDebug("Found failed transaction : " + transactionId);

            WeakReference<TransactionResender> taskRef = transactionTasks.get(transactionId);
            TransactionResender transactionTask = taskRef == null ? null : taskRef.get();

            // Skips a live task still in the queue, re-adds a live task no longer queued, and
            // otherwise creates and registers a new one; contains compares by identity unless
            // TransactionResender defines equals.
            if (transactionTask == null || (!queue.contains(transactionTask))) {
                if (transactionTask == null) {
                    transactionTask = new TransactionResender(transaction);
                    transactionTasks.put(transactionId, new WeakReference<TransactionResender>(transactionTask));
                }

                queue.add(transactionTask);
                count++;
            } else {
                TraceLog.logDebug("Found failed transaction : " + transactionId + " was submitted before and waiting for execute");
            }
        }

        // Counts only tasks added to the queue on this load.
        ElvavoLog.debug("ElvavoStoreTaskProvider loaded task : " + count);
    }
}
