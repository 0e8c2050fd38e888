/*
 * Runnable base whose helpers hand this same instance to the shared ServiceExecutor, either posted
 * to the main thread or submitted to its general or I/O pool.
 */
package com.elvavo.utils;

import java.util.concurrent.Future;

public abstract class BackgroundTask implements Runnable {

    public void runOnMainThread() {
        ServiceExecutor.postToMain(this);
    }

    public Future<?> submitToExecutor() {
        return ServiceExecutor.submit(this);
    }

    public Future<?> submitToIoExecutor() {
        return ServiceExecutor.submitIo(this);
    }

    @Override
    public abstract void run();
}
