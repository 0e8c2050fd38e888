/*
 * Runs the SDK's management through a session as the app uses it: log in and connect, go online
 * and offline, disconnect and reconnect, then try an empty push token. The connection listener is
 * added before login so that the first connect event is caught. The event list is cleared before
 * disconnecting, so the later "connected" can only come from the reconnect. idleSeconds asks the
 * server for the user's last activity, which confirms that presence changes took effect on the
 * server and not only in the SDK.
 */
package com.m800.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.calnetia.zhuoyi.JobSteps;
import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.lastactivity.LastActivityRequest;
import com.elvavo.lastactivity.LastActivityResponse;
import com.m800.sdk.IM800Management;
import com.m800.sdk.M800Error;
import com.m800.sdk.M800SDK;

import localserver.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * S1: the SDK's management as the running app uses it: the login signs the SDK user up and
 * connects it to the XMPP server (a connection event); it goes online and offline there (the
 * server's last activity of the user tells), disconnects and connects again with their events; an
 * empty push token is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagementJobTest {

    @Test
    public void signedUpConnectedOnlineOfflineDisconnectAndConnect() throws Exception {
        AppRunner r = new AppRunner();
        IM800Management management = M800SDK.getInstance().getManagement();
        // Listener callbacks may add to the list on SDK threads while the test thread reads it.
        List<String> events = new CopyOnWriteArrayList<>();
        management.addConnectionListener(new IM800Management.M800ManagementConnectionListener() {
            @Override
            public void onConnectedToM800() {
                events.add("connected");
            }

            @Override
            public void onDisconnectedFromM800(M800Error error) {
                events.add("disconnected");
            }
        });
        r.login("13900139000", "654321");
        JobSteps.awaitConnected();
        assertTrue(AppRunner.await(() -> events.contains("connected"), 20000));
        assertTrue(M800SDK.getInstance().hasUserSignedUp());
        assertTrue(M800SDK.getInstance().getUserJID().endsWith("@" + M800SDK.getInstance().getCarrier()));

        management.goOnline();
        // Right after going online the server reports zero idle seconds.
        assertEquals(0, idleSeconds());
        management.goOffline();
        // The condition is never true, so the call just waits its full 1100 ms. That lets more
        // than a second pass offline before the check.
        AppRunner.await(() -> false, 1100);
        assertTrue(idleSeconds() >= 1);

        events.clear();
        management.disconnect();
        assertTrue(AppRunner.await(() -> events.contains("disconnected") && !management.isConnected(), 10000));
        assertTrue(management.connect());
        JobSteps.awaitConnected();
        assertTrue(AppRunner.await(() -> events.contains("connected"), 20000));

        // The value stays null until the callback runs; the check then needs it to be true,
        // meaning success was false.
        AtomicReference<Boolean> refused = new AtomicReference<>();
        management.updatePushToken("", IM800Management.PushType.GCM, new IM800Management.M800ManagementCallback() {
            @Override
            public void complete(boolean success, M800Error error, Bundle bundle) {
                refused.set(!success);
            }
        });
        assertTrue(AppRunner.await(() -> refused.get() != null, 5000) && refused.get());
    }

    /** The server's last activity of this user: 0 while online, else the seconds since it went. */
    private static long idleSeconds() throws Exception {
        LastActivityRequest request = new LastActivityRequest();
        request.setTo(M800SDK.getInstance().getUserJID());
        ElvavoBaseIQ answer = JobSteps.ask(request, 10000);
        // The server's answer is checked for null before the cast to LastActivityResponse.
        assertTrue(answer != null);
        return ((LastActivityResponse) answer).getSeconds();
    }
}
