package com.elvavo.connect.task;

import com.elvavo.ElvavoLog;

import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base for providers that refill a resend queue. At stage -1 (initially or after resetDelay) tasks
 * load at once on the caller's thread. At later stages the load runs on one background thread
 * after the stage's delay.
 */
abstract class RetryTaskProvider {

    /**
     * Delays in milliseconds before reloading failed tasks, one per stage.
     */
    protected static int[] RETRY_DELAYS = {3000, 5000, 10000, 30000, 60000, 180000, 600000};

    /**
     * Current delay stage
     */
    private int delayIndex = -1;
    private final AtomicBoolean loading = new AtomicBoolean(false);

    /**
     * Load the failed tasks from the database.
     *
     * @param addTo the queue for storing all failed tasks to retry
     */
    public final void loadFailedTasks(final Queue<ResendTask> addTo) {
        synchronized (this) {
            // The stage is read under the lock, so the delay thread keeps it even if nextDelay or
            // resetDelay runs later.
            final int stage = delayIndex;
            if (stage == -1) {
                setLoading(true);
                try {
                    loadResendTasks(addTo);
                } finally {
                    setLoading(false);
                }
                return;
            } else if (!isLoading()) {
                Thread delayThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            try {
                                int delay = RETRY_DELAYS[stage];
                                ElvavoLog.debug("Delay for " + delay + " before load failed tasks");
                                Thread.sleep(delay);
                            } catch (Exception e) {
                                // If the sleep is interrupted, the exception is logged and the
                                // load still runs early.
                                ElvavoLog.logException("Who interrupt me?!", e);
                            }

                            loadResendTasks(addTo);
                        } finally {
                            // Cleared even when loadResendTasks throws, so later calls are not
                            // blocked.
                            setLoading(false);
                        }
                    }
                });
                // Set before start, so a call arriving right after this already sees the flag.
                setLoading(true);
                delayThread.start();
            } else {
                ElvavoLog.debug("A provider thread is loading already. - " + this.getClass());
            }
        }
    }

    protected abstract void loadResendTasks(Queue<ResendTask> addTo);

    /**
     * <p>Moves to the next delay stage, staying at the last one.</p>
     *
     * @return the delay of the new stage.
     */
    public int nextDelay() {
        synchronized (this) {
            // The stage stops at the last entry. From a reset, the 7th call returns 600000, and
            // every later call returns it too.
            if (delayIndex+1 < RETRY_DELAYS.length) {
                delayIndex++;
            }

            return RETRY_DELAYS[delayIndex];
        }
    }

    /**
     * Get current delay in intervals list
     *
     * @return the current delay, or 0 at the first stage or after a reset
     */
    public int currentDelay() {
        synchronized (this) {
            if(delayIndex > 0) {
                return RETRY_DELAYS[delayIndex];
            } else {
                return 0;
            }
        }
    }

    /**
     * @return true once the last delay stage is reached.
     */
    public boolean isMaxDelay() {
        synchronized (this) {
            return delayIndex + 1 >= RETRY_DELAYS.length;
        }
    }

    public void resetDelay() {
        synchronized (this) {
            delayIndex = -1;
        }
    }

    public boolean isLoading() {
        synchronized (loading) {
            return loading.get();
        }
    }

    private void setLoading(boolean load) {
        synchronized (loading) {
            loading.set(load);
        }
    }
}
