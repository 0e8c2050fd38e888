/*
 * Helper for white-label tests. start logs in through AppRunner and signs up through the SDK's
 * management only when no user has signed up yet. It then connects and waits both for the
 * connection and for a user JID. await runs the main looper in steps with real-time sleeps between
 * them, for up to TIMEOUT_MS.
 */
package com.m800.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import com.calnetia.zhuoyi.JobSteps;

import localserver.AppRunner;

/**
 * Starts the program from its launcher in white-label mode (see WhiteLabelApp), logs in, and waits
 * for the SDK to be connected as that user: the app's own signup is the SDK-user one, which
 * white-label mode refuses, so the SDK's white-label signup (which connects) runs here once per
 * install; later tests of the same install only connect.
 */
public final class WhiteLabel {
    /**
     * The limit in milliseconds for each await call.
     */
    private static final long TIMEOUT_MS = 15000;

    private WhiteLabel() {
    }

    public static M800SDK start(AppRunner runner, String phone, String password) throws Exception {
        runner.login(phone, password);
        final M800SDK sdk = M800SDK.getInstance();
        final IM800Management management = sdk.getManagement();
        if (!sdk.hasUserSignedUp()) {
            // A one-element array lets the anonymous callback set the outcome. It is null until
            // answered, "" on success, and the error's text on failure.
            final String[] signedUp = new String[1];
            management.signup(phone, phone, "CN", IM800Management.M800Language.M800LanguageEnglish,
                    new IM800Management.M800ManagementCallback() {
                        @Override
                        public void complete(boolean success, M800Error error, Bundle bundle) {
                            signedUp[0] = success ? "" : String.valueOf(error);
                        }
                    });
            assertTrue("no answer to the white-label signup", await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return signedUp[0] != null;
                }
            }));
            // Comparing with "" shows the error text in the assertion message when signup failed.
            assertEquals("white-label signup failed", "", signedUp[0]);
        }
        // As the app does after its signup: connect, again while a connection of the signup is
        // still winding down (the channel refuses to connect then).
        management.connect();
        // The user JID is polled separately, since it may be set after the connection is reported.
        JobSteps.awaitConnected();
        assertTrue("the SDK has no user", await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sdk.getUserJID() != null;
            }
        }));
        return sdk;
    }

    /** Runs the main looper until the condition holds (true) or the time is up (false). */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        // The deadline follows the wall clock, not the looper's clock.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            // The main looper's clock moves on with the real one (the SDK's timers run on it).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return true;
            }
            // Sleeping between rounds gives other threads time to move on; each round advances the
            // looper by 50 ms.
            Thread.sleep(50);
        }
        return false;
    }
}
