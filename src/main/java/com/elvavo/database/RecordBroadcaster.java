/*
 * Delivers changed records to table listeners off the caller's thread. enqueue puts a record on a
 * blocking queue and submits the drain loop to ServiceExecutor when no task exists or the previous
 * one has finished. The loop takes records one at a time and calls each listener registered on
 * that record's table. It ends once nothing arrives for ten minutes, and the next enqueue starts a
 * new one.
 */
package com.elvavo.database;

import com.elvavo.ElvavoLog;
import com.elvavo.utils.ServiceExecutor;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Broadcaster for database object changes.
 */
class RecordBroadcaster {
    private volatile static RecordBroadcaster INSTANCE = null;
    private final LinkedBlockingQueue<DbRecord> pending = new LinkedBlockingQueue<DbRecord>();
    private final Runnable incomingProcessor = new Runnable() {
        @Override
        public void run() {
            while (true) {
                DbRecord result = null;
                try {
                    // An interrupt also leaves result null, so it stops the loop just as an idle
                    // timeout does.
                    result = pending.poll(10, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    ElvavoLog.error("ManagedObjectBroadcaster", e);
                }
                if (null == result) {
                    ElvavoLog.info("processIncomingMessageTask stopped");
                    // Clearing task, together with the isDone check in enqueue, lets a later
                    // record start a fresh loop.
                    task = null;
                    return;
                }
                notifyListeners(result);
            }
        }
    };
    private Future<?> task = null;

    private RecordBroadcaster() {
        super();
    }

    public static RecordBroadcaster getInstance() {
        if (null == INSTANCE) {
            INSTANCE = new RecordBroadcaster();
        }
        return INSTANCE;
    }

    private static void notifyListeners(@Nonnull DbRecord changed) {
        for (RecordManager.RecordListener listener : changed.getTable().mListeners) {
            listener.onRecordChanged(changed);
        }
    }

    public void enqueue(DbRecord changed) {
        pending.add(changed);
        if (null == task || task.isDone()) {
            task = ServiceExecutor.submit(incomingProcessor);
        }
    }
}
