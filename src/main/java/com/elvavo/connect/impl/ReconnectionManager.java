/*
 * Keeps the provider's channel reconnecting after a drop, for as long as a series of gate checks
 * allows it. startReconnection, which tryReconnect and forceReconnection both call, first passes
 * isAllowedReconnection, then submits at most one ReconnectionRunnable to a single-thread
 * executor. The runnable loops: it calls startConnecting, waits with a growing delay while
 * reporting the seconds left to channel listeners, and stops when the channel is authenticated,
 * the gate closes or the thread is interrupted. The synchronized methods guard executor and
 * reconnectFuture, and the task clears reconnectFuture itself when it ends so a later request can
 * start a new one.
 */
package com.elvavo.connect.impl;

import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.ChannelListener;
import com.elvavo.channel.ElvavoChannel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ReconnectionManager {
    private static final String LOG_TAG = ReconnectionManager.class.getSimpleName();

    /**
     * Supplies the channel, context and connection manager; the channel is read again on every
     * check rather than cached here.
     */
    private final ElvavoConnectImpl provider;

    /**
     * Created lazily in startReconnection, and created again after stopReconnection has shut it
     * down.
     */
    private ExecutorService executor = null;
    private Future<?> reconnectFuture = null;

    public ReconnectionManager(final ElvavoConnectImpl provider) {
        this.provider = provider;
    }

    /**
     * Makes an unforced request, so besides the other checks it also needs the app to be active or
     * a connection to be needed.
     */
    public void requestReconnect() {
        tryReconnect();
    }

    public void reconnectToBackup() {
        ElvavoChannel channel = provider.getChannel();
        if (channel != null) {
            ElvavoLog.debug(LOG_TAG, "Channel is reconnecting to backup!");
            // The channel is disconnected before the timeout error is passed to it through
            // handleError.
            channel.disconnect();
            channel.handleError(new RuntimeException("Reconnecting to backup because message sent timeout"));
        } else {
            ElvavoLog.error(LOG_TAG, "Channel is null");
        }
    }

    /**
     * Checks run in order, and the first one that fails logs its reason and returns false. The
     * null check is on the provider's current channel, while authentication, user name and
     * reconnecting state are tested on chn.
     */
    public boolean isAllowedReconnection(ElvavoChannel chn, boolean forced) {
        try {
            if ((provider.getChannel() == null)) {
                ElvavoLog.warn(LOG_TAG, "NOT ALLOWED! CHANNEL IS NULL");
            } else if (!ApplicationDaemon.isNetworkConnected(provider.getContext())) {
                ElvavoLog.warn(LOG_TAG, "NOT ALLOWED! NETWORK IS NOT AVAILABLE");
            } else if (chn.isAuthenticated()) {
                ElvavoLog.info(LOG_TAG, "NOT ALLOWED! ALREADY CONNECTED WITH VALID USER");
            } else {
                String username = chn.getConfiguration().getUsername();
                // Also refuses when the configured user name is the default (domain) user. The log
                // text covers only the empty case.
                if (TextUtils.isEmpty(username) || chn.getConfiguration().getDomain().equals(username)) {
                    ElvavoLog.debug(LOG_TAG, "NOT ALLOWED! USERNAME IS NULL OR EMPTY");
                } else if (chn.isReconnecting()) {
                    ElvavoLog.warn(LOG_TAG, "NOT ALLOWED! IS TRYING TO CONNECT TO BACKUP SERVER NOW");
                } else if (!(forced || provider.getConnectionManager().isAppActive() || provider.getConnectionManager().needsConnection())) {
                    ElvavoLog.warn(LOG_TAG, "NOT ALLOWED! APPLICATION IS IN BACKGROUND AND GCM ENABLED");
                } else { // After all the checking steps
                    ElvavoLog.debug(LOG_TAG, "ALLOWED TO RECONNECT...isChannelConnected:" + chn.isConnected());
                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception, for example from a null chn or configuration, is logged and the
            // method returns false.
            ElvavoLog.error("ElvavoConnect.Exception", "isAllowedReconnection failed:", e);
        }

        return false;
    }

    protected synchronized void tryReconnect() {
        startReconnection(false);
    }

    // Start the reconnection task
    protected synchronized void startReconnection(boolean forced) {
        if (isAllowedReconnection(provider.getChannel(), forced)) {
            // While a task is still running this call does nothing, so repeated requests never run
            // two reconnection loops at once.
            if (reconnectFuture == null || reconnectFuture.isDone()) {
                // A shut-down executor accepts no new work, so a new one replaces it.
                if (executor == null || executor.isShutdown()) {
                    executor = Executors.newSingleThreadExecutor();
                }
                reconnectFuture = executor.submit(new ReconnectionRunnable(forced));
            }
        }
    }

    // Stop the reconnection task
    protected synchronized void stopReconnection() {
        if (executor != null) {
            executor.shutdown();
            try {
                // Gives the task up to 60 seconds to end by itself before interrupting it with
                // shutdownNow, then waits up to 10 seconds more.
                if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                    executor.shutdownNow(); // Cancel currently executing tasks
                    // Wait a while for tasks to respond to being cancelled
                    if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                        ElvavoLog.error(LOG_TAG, "Thread did not terminate:" + executor);
                    }
                }
            } catch (InterruptedException ie) {
                // (Re-)Cancel if current thread also interrupted
                executor.shutdownNow();
                // Preserve interrupt status
                Thread.currentThread().interrupt();
            }
        }

        // reconnectFuture may already be null here, because the task clears it in its finally
        // block when it ends.
        if (reconnectFuture != null && !reconnectFuture.isDone()) {
            reconnectFuture.cancel(true); // cancel if still running
            ElvavoLog.debug("Cancel mReconnectionTaskFuture");
        }
    }

    protected void notifyReconnectionFailed(Exception exception) {
        final ElvavoChannel channel = provider.getChannel();

        if (channel != null) {
            // Each listener call is wrapped separately, so one failing listener does not keep the
            // others from being notified.
            for (ChannelListener lListener : channel.getChannelListeners()) {
                try {
                    lListener.onConnectionException(exception);
                } catch (Exception lExcp) {
                    ElvavoLog.error("ElvavoConnect", "notifyReconnectionFailed:", lExcp);
                }
            }
        }
    }

    protected void notifyReconnectWait(int waitTime) {
        ElvavoLog.debug(LOG_TAG, "Channel is going to reconnect in " + waitTime + " seconds.");

        if (provider.getChannel() != null) {
            for (ChannelListener channelListener : provider.getChannel().getChannelListeners()) {
                try {
                    // Listeners get the seconds left through onErrorCode, once for each second of
                    // the wait.
                    channelListener.onErrorCode(waitTime);
                } catch (Exception e) {
                    ElvavoLog.error("ElvavoConnect", "notify Attempt To Reconnect In" + waitTime, e);
                }
            }
        }
    }

    protected void forceReconnection() {
        ElvavoLog.debug("forceReconnection()");
        // Follows the same path as tryReconnect but with forced set to true, and the running task
        // keeps that value for every later gate check.
        startReconnection(true);
    }

    private class ReconnectionRunnable implements Runnable {
        /**
         * Set when reconnect throws, or when the channel is already authenticated at the start of
         * a pass.
         */
        private boolean failed = false;
        private final boolean forced;

        public ReconnectionRunnable(boolean forced) {
            this.forced = forced;
        }

        @Override
        public void run() {
            // The finally block clears reconnectFuture even when reconnect throws. This includes
            // the InterruptedException raised when stopReconnection interrupts the wait, after
            // which startReconnection can submit a new task.
            try {
                reconnect();
            } catch (Exception e) {
                failed = true;
                ElvavoLog.error("ElvavoConnect", "ReconnectionRunnable reconnect() failed due to exception:", e);
            } finally {
                // Reset the task future since we are finished.
                reconnectFuture = null;
            }
        }

        /**
         * Starts the reconnection process.
         * <p/>
         * It retries with a growing wait time until the channel is authenticated,
         * reconnection is no longer allowed, or the task is interrupted.
         *
         * @throws Exception Here for convenience.
         */

        private void reconnect() throws Exception {
            // Counts passes since the wait last grew. With a 1-second start, passes 1 to 4 wait 1
            // second and pass 5 already waits 5, because the increase happens before that pass's
            // wait.
            int retryAttempts = 0;
            int reconnWaitInSecs = 1;

            ElvavoLog.debug("Initial reconnection wait in secs: " + reconnWaitInSecs);
            ElvavoChannel pChannel;

            // The loop condition re-runs the full gate on the channel read at the start of the
            // pass, so a null channel ends the task. Its Thread.interrupted call also clears the
            // interrupt flag.
            do {
                pChannel = provider.getChannel();
                if (pChannel != null) {
                    if (pChannel.isAuthenticated()) {
                        ElvavoLog.debug(LOG_TAG, "Already has valid user connection, stop whole reconnection task");
                        failed = true;
                        break;
                    }

                    if (isAllowedReconnection(pChannel, forced)) {
                        ElvavoLog.warn(LOG_TAG, "Attempt to reconnect now by " + this);
                        try {
                            pChannel.getConfiguration().getUsername();
                            // A failed connection attempt is reported to listeners, and the loop
                            // carries on to its wait instead of ending.
                            pChannel.startConnecting();
                        } catch (Exception lExcep) {
                            ElvavoLog.error("ElvavoConnect", lExcep.getMessage(), lExcep);
                            notifyReconnectionFailed(lExcep);
                        }
                    }
                }

                // Every 5 attempts the wait grows: 1 -> 5 -> 10 -> 15 seconds, then stays at 15.
                if (reconnWaitInSecs < 15) {
                    if (++retryAttempts >= 5) {
                        retryAttempts = 0;

                        reconnWaitInSecs += (reconnWaitInSecs == 1) ? 4 : 5;
                        if (reconnWaitInSecs > 15) {
                            reconnWaitInSecs = 15;
                        }
                    }
                }

                ElvavoLog.debug("ReconnectionManager: reconnetWaitInSecs: " + reconnWaitInSecs);

                int seconds = reconnWaitInSecs;
                // With a 5-second wait, listeners see 5, 4, 3, 2, 1, one second apart. If the
                // channel becomes authenticated, they see 0, the thread sleeps one more second and
                // the countdown ends.
                while (seconds > 0) {
                    // Thread.interrupted clears the flag, so the interruption is turned into an
                    // exception here rather than lost.
                    if (Thread.interrupted()) {
                        throw new InterruptedException("Reconnection task is interrupted.");
                    }
                    if (pChannel != null && pChannel.isAuthenticated()) {
                        // Stop waiting once the channel is authenticated
                        seconds = 0;
                    }

                    notifyReconnectWait(seconds);
                    Thread.sleep(1000);
                    seconds--;
                }
            } while (!Thread.interrupted() && isAllowedReconnection(pChannel, forced) && !failed);

            // Logs whether the channel ended up connected, or null when there was no channel.
            ElvavoLog.warn(LOG_TAG, "Reconnection finished! result:" + (pChannel == null ? null : pChannel.isConnected()) + ",reconnection task will stop now");
        }
    }
}
