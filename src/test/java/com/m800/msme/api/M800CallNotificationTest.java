/*
 * Checks the static helpers of M800CallNotification that read a push Bundle: its push type,
 * whether the expected sender pushed it, its call id and its caller. push builds a bundle with
 * fixed call id, caller and sender fields, so each test varies only the type key and its value.
 * The last test checks the intent filter built for the app's context.
 */
package com.m800.msme.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class M800CallNotificationTest {
    /**
     * The typeKey parameter lets one test put the type under "t" and another under "type", with
     * the other fields the same.
     */
    private static Bundle push(String typeKey, String type) {
        Bundle b = new Bundle();
        b.putString(typeKey, type);
        b.putString("c", "call-1");
        b.putString("f", "8613800000001");
        b.putString("sender", "M800PushService");
        return b;
    }

    @Test
    public void incomingCallPushIsRecognisedByShortAndLongType() {
        Bundle shortForm = push("t", "c.m.n.i.c");
        assertTrue(M800CallNotification.isIncomingCallNotification(shortForm));
        assertFalse(M800CallNotification.isMissedCallNotification(shortForm));
        assertTrue(M800CallNotification.isPushedByM800(shortForm));
        assertEquals("call-1", M800CallNotification.getCallID(shortForm));
        assertEquals("8613800000001", M800CallNotification.getFrom(shortForm));
        // The same helper also accepts the longer type value when it is put under the "type" key.
        assertTrue(M800CallNotification.isIncomingCallNotification(
                push("type", "com.elvavo.notification.incoming.call")));
    }

    @Test
    public void shortTypeKeyWinsAndOtherSendersAreNotM800() {
        // Both keys are set here, and the test asserts that the value under "t" decides: the
        // bundle counts as a missed call although "type" holds the incoming-call value.
        Bundle b = push("t", "c.m.n.m.c");
        b.putString("type", "com.elvavo.notification.incoming.call");
        assertTrue(M800CallNotification.isMissedCallNotification(b));
        // Only the sender field changes, so the isPushedByM800 result rests on that field alone.
        b.putString("sender", "other");
        assertFalse(M800CallNotification.isPushedByM800(b));
        // An empty bundle has no type under either key, so it is not an incoming call.
        assertFalse(M800CallNotification.isIncomingCallNotification(new Bundle()));
    }

    @Test
    public void filterActionsCarryThePackageName() {
        // The expected action is the app's package name, a dot, then the long incoming-call type
        // value.
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        assertTrue(M800CallNotification.getIntentFilterForM800CallNotifications(RuntimeEnvironment.getApplication())
                .hasAction(pkg + ".com.elvavo.notification.incoming.call"));
    }
}
