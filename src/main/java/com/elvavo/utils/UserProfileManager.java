/*
 * Batches user-profile refresh requests by JID and sends them to the server from a background
 * task. queueUpdate adds JIDs to a shared deque (high priority at the front, normal at the back
 * with duplicates skipped) and starts ProfileUpdateTask through ServiceExecutor when none is
 * running. The task gathers up to 50 JIDs, makes one queryUserProfiles call with itself as
 * listener, and waits until a callback clears requestPending. It spaces requests at least three
 * seconds apart, broadcasts on success, requeues on timeout or connectivity errors, and stops
 * after five idle minutes.
 */
package com.elvavo.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.connect.object.PacketListener;
import com.elvavo.database.ElvavoDatabaseHelper;
import com.elvavo.type.ElvavoError;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class UserProfileManager {
    private static final String LOG_TAG = UserProfileManager.class.getSimpleName();
    private static volatile UserProfileManager instance = null;
    private final LinkedBlockingDeque<String> pendingJids = new LinkedBlockingDeque<>();
    /**
     * Future of the running task; null or done means queueUpdate must start a new one, and the
     * task sets it to null when it stops.
     */
    private Future<?> updateFuture = null;
    private final Runnable updateTask = new ProfileUpdateTask();

    public static UserProfileManager getInstance() {
        if (instance == null) {
            instance = new UserProfileManager();
        }
        return instance;
    }

    public void queueUpdate(String jid) {
        queueUpdate(jid, null);
    }

    public void queueUpdate(String jid, Priority priority) {
        if (!TextUtils.isEmpty(jid)) {
            if (priority == null) priority = Priority.NORMAL;
            // HIGH moves a JID already queued to the front instead of adding a second copy, so it
            // goes out in the next batch; NORMAL leaves an existing entry where it is.
            if (priority == Priority.HIGH) {
                if (pendingJids.contains(jid)) {
                    pendingJids.remove(jid);
                }
                pendingJids.offerFirst(jid);
            } else if (!pendingJids.contains(jid)) {
                pendingJids.offerLast(jid);
            }

            if (updateFuture == null || updateFuture.isDone()) {
                updateFuture = ServiceExecutor.submit(updateTask);
            }
        }
    }

    private class ProfileUpdateTask implements PacketListener, Runnable {
        /**
         * Largest number of JIDs sent in one server request.
         */
        private int batchSize = 50;
        /**
         * Minimum time from the start of one request to the start of the next batch; e.g. a reply
         * after 1200 ms is followed by an 1800 ms sleep.
         */
        private long minIntervalMillis = 3000L;

        /**
         * Set true before querying and cleared by either listener callback; the run loop checks it
         * every 100 ms to know the reply has arrived.
         */
        private boolean requestPending = false;
        private List<String> batch = null;
        /**
         * Stays null on success and when the reply comes through onPacketFrom; only
         * onPacketReceived records an error.
         */
        private ElvavoError lastError = null;

        @Override
        public void run() {
            batch = new ArrayList<String>();
            while (true) {
                requestPending = false;
                lastError = null;

                // Blocks up to five minutes for the first JID, then keeps taking while the deque
                // is non-empty, pausing 100 ms whenever it runs dry so JIDs queued in quick
                // succession join the same batch; it stops once batchSize is reached.
                do {
                    String jid = null;
                    try {
                        jid = pendingJids.pollFirst(5, TimeUnit.MINUTES);
                    } catch (InterruptedException ex) {
                        ElvavoLog.error(LOG_TAG, ex.toString(), ex);
                    }

                    if (jid != null) {
                        if (!batch.contains(jid)) {
                            batch.add(jid);
                        }
                    } else {
                        break;  // no jid arrived within 5 minutes
                    }

                    if (batch.size() >= batchSize)
                        break;

                    if (pendingJids.size() == 0) {
                        ElvavoLog.debug(LOG_TAG, "wait a few milliseconds");
                        try {
                            Thread.sleep(100);
                        } catch (Exception ex) {
                            ElvavoLog.error(LOG_TAG, ex.toString(), ex);
                        }
                    }
                }
                while (pendingJids.size() > 0);

                // The batch is empty only when the first poll timed out or was interrupted, so the
                // task ends and the next queueUpdate starts a new one.
                if (batch.size() <= 0) {
                    updateFuture = null;
                    return;    // breaking from empty batch request
                }

                // Calculate time spent on requesting user profile
                long startTimeMillis = System.currentTimeMillis();
                ElvavoLog.debug(LOG_TAG, "Update User Profile (Start), size:" + batch.size());
                for (String b : batch) {
                    ElvavoLog.debug(LOG_TAG, "jid:" + b);
                }

                try {
                    requestPending = true;
                    // If the call throws, the batch is treated as failing with UNKNOWN, so the
                    // reply wait is skipped and the JIDs are not requeued.
                    ElvavoConnectImpl.getInstance().queryUserProfiles(batch.toArray(new String[batch.size()]), this);
                } catch (Exception ex) {
                    ElvavoLog.error(LOG_TAG, ex.toString(), ex);
                    requestPending = false;
                    lastError = ElvavoError.UNKNOWN;
                }

                if (requestPending) {
                    // There is no timeout on this wait; the task stays here until onPacketFrom or
                    // onPacketReceived runs.
                    do {
                        try {
                            Thread.sleep(100);
                        } catch (Exception ex) {
                            ElvavoLog.error(LOG_TAG, ex.toString(), ex);
                        }
                    } while (requestPending);
                }

                long timeSpent = System.currentTimeMillis() - startTimeMillis;

                if (lastError != null) {
                    ElvavoLog.debug(LOG_TAG, "Update User Profile (End), timeSpent:" + timeSpent + ", error:" + lastError.name());
                } else {
                    ElvavoLog.debug(LOG_TAG, "Update User Profile (End), timeSpent:" + timeSpent + ", success");
                }

                if (timeSpent < minIntervalMillis) {
                    try {
                        Thread.sleep(minIntervalMillis - timeSpent);
                    } catch (Exception ex) {
                        ElvavoLog.error(LOG_TAG, ex.toString(), ex);
                    }
                }

                if (lastError != null) {
                    switch (lastError) {
                        // Only these three errors requeue the batch, at NORMAL priority, so JIDs
                        // already queued keep their place and duplicates are skipped; any other
                        // error drops the batch.
                        case SDK_TIMEOUT:
                        case NETWORK_NOT_AVAILABLE:
                        case NOT_CONNECTED_SERVER:
                            for (String jid : batch) {
                                UserProfileManager.getInstance().queueUpdate(jid);
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // Success is announced app-wide by a local broadcast, which is skipped when
                    // ElvavoDatabaseHelper has no context yet.
                    Context context = ElvavoDatabaseHelper.getContext();

                    if (context != null) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.elvavo.elvavo.event.user_profile.patch_update"));
                    }
                }

                // The same list is reused for the next batch, so it must be emptied before the
                // loop repeats.
                batch.clear();
            }
        }

        @Override
        public void onPacketFrom(String jid, ElvavoBaseIQ packet) {
            requestPending = false;
        }

        @Override
        public void onPacketReceived(ElvavoBaseIQ response) {
            // The error is stored before requestPending is cleared, so the run loop reads it as
            // soon as it stops waiting.
            lastError = response.getPacketError().getElvavoError();
            requestPending = false;
        }
    }

    public enum Priority {
        HIGH,
        NORMAL,
    }
}
