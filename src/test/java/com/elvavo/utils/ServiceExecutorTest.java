/*
 * Checks that two tasks given to ServiceExecutor's IO pool run at the same time. The first task
 * blocks on a latch that only the second task opens, and only then opens the latch the test waits
 * on.
 */
package com.elvavo.utils;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ServiceExecutorTest {

    /** IO tasks submitted at once run on threads of their own: one that waits for a later one ends. */
    @Test
    public void ioTasksSubmittedTogetherRunTogether() throws Exception {
        ServiceExecutor.init(RuntimeEnvironment.getApplication());
        final CountDownLatch second = new CountDownLatch(1);
        final CountDownLatch first = new CountDownLatch(1);
        ServiceExecutor.submitIo(() -> {
            try {
                // If both tasks shared one thread, the first would wait its full 20 s without
                // counting down, and the test's 10 s wait would fail first.
                if (second.await(20, TimeUnit.SECONDS)) {
                    first.countDown();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        ServiceExecutor.submitIo(second::countDown);
        assertTrue(first.await(10, TimeUnit.SECONDS));
    }
}
