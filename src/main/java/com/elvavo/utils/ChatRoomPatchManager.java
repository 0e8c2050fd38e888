/*
 * Queues chat-room patches and applies them one at a time on a background worker. addPatch appends
 * to a shared deque and starts a PatchWorker through ServiceExecutor when none is running; the
 * worker drains the queue in FIFO order, calls applyPatch and reports each outcome to that patch's
 * callback. After a five-minute idle wait the worker exits and clears updateFuture, so the next
 * addPatch starts a fresh one. The manager's own monitor guards the hand-off between enqueuing a
 * patch and the worker deciding to stop.
 */
package com.elvavo.utils;

import android.text.TextUtils;

import com.elvavo.ElvavoLog;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class ChatRoomPatchManager {
    private static final String LOG_TAG = ChatRoomPatchManager.class.getSimpleName();
    private static volatile ChatRoomPatchManager instance = null;
    private final LinkedBlockingDeque<ChatRoomPatch> patchQueue = new LinkedBlockingDeque<>();
    /**
     * Future of the running worker; null or done means nothing is draining the queue. It is read
     * and written only while holding the manager's monitor, in addPatch and at worker exit.
     */
    private Future<?> updateFuture = null;
    private final Runnable updateTask = new PatchWorker();

    public static ChatRoomPatchManager getInstance() {
        if (instance == null) {
            instance = new ChatRoomPatchManager();
        }
        return instance;
    }

    public void addPatch(ChatRoomPatch patch) {
        if (patch != null) {
            if (!TextUtils.isEmpty(patch.getRoomId())) {
                // ChatRoomPatch does not override equals, so this rejects only the very same
                // object being queued twice; two separate patches with equal fields are both
                // queued.
                if (!patchQueue.contains(patch)) {
                    // Offering and checking the worker under the same lock the worker holds for
                    // its empty-queue exit means a patch either is seen by the exiting worker or
                    // finds updateFuture cleared and starts a new worker.
                    synchronized (this) {
                        patchQueue.offerLast(patch);
                        if (updateFuture == null || updateFuture.isDone()) {
                            updateFuture = ServiceExecutor.submit(updateTask);
                        }
                    }
                } else {
                    ElvavoLog.debug(LOG_TAG, "This patch is already added into the update queue.");
                }
            } else {
                ElvavoLog.debug(LOG_TAG, "This roomId of patch is null, apply patch failure.");
            }
        }
    }

    private class PatchWorker implements Runnable {
        @Override
        public void run() {

            while (true) {
                ChatRoomPatch patch = null;
                try {
                    // Blocks up to five minutes for the next patch; an interrupt is logged and
                    // handled like a timeout, leaving patch null.
                    patch = patchQueue.pollFirst(5, TimeUnit.MINUTES);
                } catch (InterruptedException ex) {
                    ElvavoLog.error(LOG_TAG, ex.toString(), ex);
                }

                if (patch == null) {
                    // Emptiness is rechecked under the lock because addPatch may have queued a
                    // patch after the poll timed out; in that case the loop polls again instead of
                    // exiting.
                    synchronized (ChatRoomPatchManager.this) {
                        if (patchQueue.isEmpty()) {
                            updateFuture = null;
                            return;    // no patch arrived within 5 minutes
                        }
                    }
                } else {
                    String roomId = patch.getRoomId();
                    boolean patchApplied = false;

                    // roomId was checked in addPatch but can change through setRoomId while
                    // queued, so it is checked again; an empty id skips applyPatch and the
                    // callback receives false.
                    if (!TextUtils.isEmpty(roomId)) {
                        long startTimeMillis = System.currentTimeMillis();
                        ElvavoLog.debug(LOG_TAG, "Update Chat Room (Start), roomId:" + roomId + ",patchName:" + patch.getPatchName() + " ,patchVersion:" + patch.getPatchVersion() + ", patchTime:" + patch.getPatchTime());

                        patchApplied = patch.applyPatch();

                        long timeSpent = System.currentTimeMillis() - startTimeMillis;
                        ElvavoLog.debug(LOG_TAG, "Update Chat Room (End), roomId:" + roomId + ", patchApplied:" + patchApplied + ", timeSpent:" + timeSpent);
                    }

                    final PatchCallback callback = patch.getCallback();
                    if (callback != null) {
                        // Callback exceptions are caught so one failing callback does not end the
                        // worker and strand the patches still queued.
                        try {
                            callback.onPatchApplied(patchApplied, patch);
                        } catch (Exception ex) {
                            ElvavoLog.error(LOG_TAG, ex.toString(), ex);
                        }
                    }
                }
            }
        }
    }

    public static class ChatRoomPatch {
        private String patchName = ChatRoomPatch.class.getSimpleName();
        private String roomId = null;
        private String patchId = null;
        private long patchTime = System.currentTimeMillis();
        private long baseVersion = -1;
        private long patchVersion = -1;
        private boolean required = false;
        private PatchCallback callback = null;

        public String getPatchName() {
            return patchName;
        }

        public String getRoomId() {
            return roomId;
        }

        public void setRoomId(String roomId) {
            this.roomId = roomId;
        }

        public String getPatchId() {
            return patchId;
        }

        public void setPatchId(String patchId) {
            this.patchId = patchId;
        }

        public long getPatchTime() {
            return patchTime;
        }

        public void setPatchTime(long patchTime) {
            this.patchTime = patchTime;
        }

        public long getBaseVersion() {
            return baseVersion;
        }

        public void setBaseVersion(long baseVersion) {
            this.baseVersion = baseVersion;
        }

        public long getPatchVersion() {
            return patchVersion;
        }

        public void setPatchVersion(long patchVersion) {
            this.patchVersion = patchVersion;
        }

        public boolean isRequired() {
            return required;
        }

        public void setRequired(boolean required) {
            this.required = required;
        }


        public PatchCallback getCallback() {
            return callback;
        }

        public void setCallback(PatchCallback callback) {
            this.callback = callback;
        }

        public boolean applyPatch() {
            boolean applied = false;

            return applied;
        }
    }

    public interface PatchCallback {

        /**
         * Runs on the worker thread after each dequeued patch; applyState is false when the room
         * id was empty or applyPatch returned false.
         */
        void onPatchApplied(boolean applyState, ChatRoomPatch patch);
    }
}
