/*
 * Holds two thread pools and a main-looper Handler for the whole process, all reached through
 * static methods. init must run before any other static method, since getInstance throws until it
 * has; calling init again replaces the instance with new pools. General work goes to a pool that
 * starts threads on demand, while submitIo goes to a fixed-size pool with an unbounded queue. Both
 * pools hand each finished task to logTaskError, which reports failures and cancellations.
 */
package com.elvavo.utils;

import android.content.Context;
import android.os.Handler;

import com.elvavo.ElvavoLog;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

public class ServiceExecutor {

    public static final String TAG = ServiceExecutor.class.getSimpleName();

    private static volatile ServiceExecutor instance = null;

    private final ExecutorService executor;
    private final ExecutorService ioExecutor;
    private final Handler mainHandler;

    /**
     * Throws instead of creating an instance, because building one needs a Context that only init
     * supplies.
     */
    public static synchronized ServiceExecutor getInstance() {
        if (instance == null) {
            throw new NullPointerException("ElvavoServiceExecutor cannot be instantiated");
        }

        return instance;
    }

    public static synchronized void init(@Nonnull Context context) {
        instance = new ServiceExecutor(context);
    }

    private ServiceExecutor(@Nonnull Context context) {
        ThreadFactory factory = new NamedThreadFactory("ElvavoExecutorThread");
        executor = new CachedThreadPoolExecutor(factory);

        factory = new NamedThreadFactory("ElvavoIOExecutorThread");
        ioExecutor = new IoThreadPoolExecutor(factory);

        // Bound to the main looper, so every runnable posted through the helpers below runs on the
        // main thread.
        mainHandler = new Handler(context.getMainLooper());
    }

    public static void postToMain(@Nonnull Runnable runnable) {
        getInstance().mainHandler.post(runnable);
    }

    public static Handler getMainHandler() {
        return getInstance().mainHandler;
    }

    public static boolean postToMainDelayed(@Nonnull Runnable runnable, @Nonnegative long delayMillis) {
        return getInstance().mainHandler.postDelayed(runnable, delayMillis);
    }

    public static void cancelMainCallback(@Nonnull Runnable runnable) {
        getInstance().mainHandler.removeCallbacks(runnable);
    }
    
    /**
     * submit wraps the runnable in a FutureTask, so a thrown exception is stored in the returned
     * Future rather than reaching afterExecute as a throwable.
     */
    public static Future<?> submit(@Nonnull Runnable runnable) {
        return getInstance().executor.submit(runnable);
    }

    /**
     * With execute the runnable is not wrapped, so an uncaught exception arrives in afterExecute
     * as the throwable argument.
     */
    public static void execute(@Nonnull Runnable runnable) {
        getInstance().executor.execute(runnable);
    }

    public static <T> Future<T> submit(@Nonnull Callable<T> callable) {
        return getInstance().executor.submit(callable);
    }

    public static Future<?> submitIo(@Nonnull Runnable runnable) {
        return getInstance().ioExecutor.submit(runnable);
    }

    /**
     * For a FutureTask the throwable is null, so the outcome is read back with get, which rethrows
     * a failure wrapped in ExecutionException or a CancellationException. get does not block here
     * because afterExecute only runs once the task's run has returned. For a plain runnable only a
     * message is logged, without the throwable.
     */
    private static void logTaskError(Runnable runnable, Throwable throwable) {
        if (runnable instanceof FutureTask) {
            FutureTask<?> futureTask = (FutureTask<?>) runnable;
            try {
                futureTask.get();
            } catch (CancellationException e) {
                ElvavoLog.debug("Runnable [" + runnable + "] was canceled.");
            } catch (Exception e) {
                ElvavoLog.logException(TAG, "exception in background task", e);
            }
        } else if (throwable != null) {
            if (throwable instanceof CancellationException) {
                ElvavoLog.debug("Runnable [" + runnable + "] was canceled.");
            } else {
                ElvavoLog.error(TAG, "exception in background task");
            }
        }
    }

    private static class NamedThreadFactory implements ThreadFactory {

        private final String name;
        /**
         * Appended to the name, so threads read as ElvavoExecutorThread[0],
         * ElvavoExecutorThread[1] and so on.
         */
        private int threadCount = 0;

        public NamedThreadFactory(String name) {
            this.name = name;
        }

        @Override
        @Nonnull
        public Thread newThread(@Nonnull Runnable r) {
            // Post-increment gives the first thread index 0.
            return new Thread(r, name + "[" + threadCount++ + "]");
        }
    }

    private static class CachedThreadPoolExecutor extends ThreadPoolExecutor {
        private static final int CORE_POOL_SIZE = 0;
        private static final int MAXIMUM_POOL_SIZE = Integer.MAX_VALUE;
        private static final int KEEP_ALIVE_TIME = 60;

        protected CachedThreadPoolExecutor(@Nonnull ThreadFactory factory) {
            // A SynchronousQueue holds no tasks, so each submission is handed to an idle thread or
            // starts a new one. With core size 0, every thread ends after 60 idle seconds.
            super(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), factory);
        }

        @Override
        public void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);

            // Runs on the worker thread that ran the task, right after it finished.
            logTaskError(r, t);
        }
    }

    private static class IoThreadPoolExecutor extends ThreadPoolExecutor {
        /**
         * One thread more than the processor count, at least 2: four processors give 5 threads,
         * and one processor gives 2.
         */
        private static final int CORE_POOL_SIZE = Math.max(2, Runtime.getRuntime().availableProcessors() + 1);
        private static final int MAXIMUM_POOL_SIZE = CORE_POOL_SIZE;
        private static final int KEEP_ALIVE_TIME = 60;

        protected IoThreadPoolExecutor(@Nonnull ThreadFactory factory) {
            super(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), factory);
            // With an unbounded queue no thread past the core size is ever started, so the core
            // size is the maximum, and idle core threads still end after KEEP_ALIVE_TIME.
            allowCoreThreadTimeOut(true);
        }

        @Override
        public void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);

            logTaskError(r, t);
        }
    }
}
