package com.elvavo.connect.impl;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.connect.task.MessageTaskProvider;
import com.elvavo.connect.task.ResendTask;
import com.elvavo.connect.task.StoreTaskProvider;
import com.elvavo.utils.ServiceExecutor;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The Thread of this class will block, wait
 * for tasks queued from other threads,
 * and runs them while the connection is up.
 */
public class PacketDispatcher {
    /**
     * Eager singleton; the constructor is private.
     */
    private static final PacketDispatcher instance = new PacketDispatcher();

    public static PacketDispatcher getInstance() {

        return instance;
    }

    /** A queue of IM requests send from another threads. */
    @Nonnull
    protected final LinkedBlockingQueue<ResendTask> queue = new LinkedBlockingQueue<>();

    /** The connection to the IM server. */
    @Nullable
    private ElvavoChannel connection = null;

    private Future<?> drainFuture = null;

    @Nonnull
    private final Runnable drainRunnable = new Runnable() {
        @Override
        public void run() {
            // Short delay before draining the queue
            try {
                // Waits 2 s before draining. Interruption during the wait ends the task without
                // draining anything.
                Thread.sleep(2000);
            } catch (InterruptedException ie) {
                ElvavoLog.error("Interrupted before started", ie);
                return;
            }
            drainQueue();
        }
    };

    private PacketDispatcher() {
        // hide from constructing other instances from outside
    }

    /**
     * Set the connection to send packets on.
     *
     * Starts the queue drain thread unless it is already running.
     *
     * @param connection = The connection to the IM server.
     */
    public synchronized void setConnection(@Nonnull final ElvavoChannel connection) {

        // The same connection is recognised by hashCode. When the hashes match, the existing
        // reference is kept.
        if (this.connection != null) {
            if (this.connection.hashCode() == connection.hashCode()) {
                ElvavoLog.info("XMPP connection ready set to this handler");
            } else {
                ElvavoLog.info("Replace the existing XMPP connection for handler");
                this.connection = connection;
            }
        } else {
            ElvavoLog.info("Initialize XMPP connection for handler.");
            this.connection = connection;
        }

        // Order matters here. Delays are reset, the queue is emptied, and then providers reload
        // their failed tasks. The queue then holds only what the providers hand back, with no
        // stale entries.
        resetProviderDelays();

        // Clear queue
        queue.clear();

        // Register each Task Provider with the Packet Queue
        registerProviders();

        // start queue drain thread
        if (drainFuture == null || drainFuture.isDone()) {
            drainFuture = ServiceExecutor.submit(drainRunnable);
        }
    }

    private void drainQueue() {
        try {
            while (connection != null && connection.isConnected()) {
                // Effectively blocks until a task arrives.
                ResendTask task = queue.poll(Integer.MAX_VALUE, TimeUnit.DAYS);

                if (connection == null || !connection.isConnected()) {
                    // A task taken after the connection dropped is put back so it is not lost. put
                    // adds at the tail, so it now runs after tasks queued behind it.
                    queue.put(task);
                    break;
                }

                try {
                    task.run();
                } catch (RuntimeException e) {
                    ElvavoLog.error("ElvavoConnect Handler, task failed: " + e.toString());
                }
                // Paces sending to at most about ten tasks per second.
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            ElvavoLog.error("ElvavoConnect Handler interrupted. " + e.getMessage());
        } catch (Exception e) {
            ElvavoLog.error("ElvavoConnect Handler, caught exception: " + e.toString());
        }

        ElvavoLog.debug("ElvavoConnect Handler stopped.");
    }

    /**
     * Hands the queue to each Task Provider.
     */
    public synchronized void registerProviders() {
        StoreTaskProvider.getInstance().loadFailedTasks(queue);
        MessageTaskProvider.getInstance().loadFailedTasks(queue);
    }

    /**
     * Resets all delays of all providers.
     */
    public void resetProviderDelays() {
        ElvavoLog.debug("resetAllProviderDelay");
        StoreTaskProvider.getInstance().resetDelay();
        MessageTaskProvider.getInstance().resetDelay();
    }

    /**
     * Get the size of the queue.
     *
     * @return The size of the queue.
     */
    public int getQueueSize() {
        return queue.size();
    }
}
