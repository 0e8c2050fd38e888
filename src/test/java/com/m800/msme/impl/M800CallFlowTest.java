/*
 * Drives whole calls through the client from M800ClientFactory and its call objects. The engine's
 * events are posted to the main looper, so each step is followed by idle() or idleFor() before
 * state is checked. The recorder proxy collects delegate callbacks into events, and takeEvents
 * drains them so each assertion sees only the callbacks since the previous one. One test covers an
 * outgoing call that is answered, held, muted and hung up. The other covers push-created incoming
 * calls, one answered and one ended by a missed-call push.
 */
package com.m800.msme.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800CallDelegate;
import com.m800.msme.api.M800Client;
import com.m800.msme.api.M800ClientConfiguration;
import com.m800.msme.api.M800Code;
import com.m800.msme.api.M800IncomingCall;
import com.m800.msme.api.M800OutgoingCall;
import com.m800.msme.jni.MSMECall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Calls through M800ClientImpl and M800CallImpl on the engine stand-in, whose events arrive on the
 * main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class M800CallFlowTest {
    /**
     * Names of delegate callbacks in the order they arrived; recorder fills it and takeEvents
     * empties it.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Records each delegate call by name, with the code of progress and termination.
     */
    private final M800CallDelegate recorder = (M800CallDelegate) Proxy.newProxyInstance(
            M800CallDelegate.class.getClassLoader(), new Class<?>[]{M800CallDelegate.class}, (proxy, method, args) -> {
                // Object methods are answered here so equality and hashing on the proxy work by
                // identity and are never recorded as call events.
                switch (method.getName()) {
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    case "toString":
                        return "recorder";
                    default:
                        // A second argument that is an Integer is appended after a colon, so a
                        // progress callback carrying 180 is recorded as "callProgress:180". Other
                        // callbacks are recorded by name only.
                        events.add(method.getName() + (args.length > 1 && args[1] instanceof Integer ? ":" + args[1] : ""));
                        return null;
                }
            });

    private static void idle() {
        // Runs only the tasks already due on the main looper; delayed tasks wait until the clock
        // is advanced with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The tests create and receive calls only after the client has reached Registered, which
     * happens once the looper has run.
     */
    private static M800Client startedClient() {
        M800Client client = M800ClientFactory.createClient(RuntimeEnvironment.getApplication());
        M800ClientConfiguration config = M800ClientFactory.createConfiguration();
        config.setUsername("8613800000001");
        config.setPassword("secret");
        client.start(config);
        idle();
        assertEquals(M800Client.M800ClientState.Registered, client.getState());
        return client;
    }

    private List<String> takeEvents() {
        // The list is copied before events is cleared, so the returned list keeps its contents.
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    @Test
    public void outgoingCallIsAnsweredByTheFarEndHeldAndHungUp() {
        M800Client client = startedClient();
        M800OutgoingCall call = client.createCall("85251234567", "", "", null, "");
        call.addCallDelegate(recorder);
        call.dial();
        idle();
        assertEquals(M800Call.M800CallState.Outgoing, call.callState());
        // Dialling yields exactly two callbacks: the dial itself, then progress with code 180.
        assertEquals(Arrays.asList("callDial", "callProgress:180"), takeEvents());

        // The far end's answer is scheduled REMOTE_ANSWER_DELAY_MS later on the looper, so the
        // clock is advanced by that delay; a plain idle() would not run it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MSMECall.REMOTE_ANSWER_DELAY_MS));
        assertEquals(Arrays.asList("callWillStartMedia", "callBeginTalking"), takeEvents());
        assertEquals(M800Call.M800CallState.Talking, call.callState());
        assertEquals(M800Call.M800CallDirection.Outgoing, call.direction());
        // While the call is active, the client returns this same object for its id.
        assertSame(call, client.getCall(call.callID()));

        call.hold();
        idle();
        assertEquals(M800Call.M800CallState.LocalHeld, call.callState());
        // No idle() follows unhold, mute or unmute, so their callbacks are checked together with
        // the hangup's after one idle(). isMute is read at once, which shows mute takes effect
        // without the looper running.
        call.unhold();
        client.getAudioManager().mute();
        assertTrue(client.getAudioManager().isMute());
        client.getAudioManager().unmute();
        call.hangup();
        idle();
        int hungUp = M800Code.M800CallEndedCauseHungup.getRawCode();
        // The expected order is hold, unhold, termination with the hung-up cause, then destroy.
        assertEquals(Arrays.asList("callHoldByLocal", "callUnholdByLocal", "callTerminated:" + hungUp, "callWillDestroy"), takeEvents());
        assertEquals(hungUp, call.statusCode());
        // After termination the client no longer knows the call, either by its id or as the
        // current call.
        assertNull(client.getCall(call.callID()));
        assertNull(client.getCurrentCall());
    }

    @Test
    public void callPushRingsIsAnsweredAndAMissedCallPushEndsTheNextOne() {
        M800Client client = startedClient();
        Bundle push = new Bundle();
        push.putString("t", "c.m.n.i.c");
        push.putString("c", "call-1");
        push.putString("f", "85251234567");
        // catchRemoteNotification returns the incoming call at once, already in the Incoming state
        // and marked as a push call, before the looper runs.
        M800IncomingCall call = client.catchRemoteNotification(push);
        assertEquals("call-1", call.callID());
        assertEquals("85251234567", call.remotePhoneNumber());
        assertEquals(M800Call.M800CallState.Incoming, call.callState());
        assertTrue(call.isPushCall());

        // The delegate is added only after the call exists, so the first recorded events are those
        // of answering.
        call.addCallDelegate(recorder);
        call.answer();
        idle();
        assertEquals(M800Call.M800CallState.Talking, call.callState());
        call.hangup();
        idle();
        assertEquals(Arrays.asList("callWillStartMedia", "callBeginTalking",
                "callTerminated:" + M800Code.M800CallEndedCauseHungup.getRawCode(), "callWillDestroy"), takeEvents());

        // The same bundle is reused with a new call id, and the new call becomes the client's
        // current call.
        push.putString("c", "call-2");
        M800IncomingCall next = client.catchRemoteNotification(push);
        assertSame(next, client.getCurrentCall());
        next.addCallDelegate(recorder);
        // With the type switched to the missed-call value, catchRemoteNotification returns null.
        // Once the looper runs, call-2 ends with the missed cause.
        push.putString("t", "c.m.n.m.c");
        assertNull(client.catchRemoteNotification(push));
        idle();
        assertEquals(Arrays.asList("callTerminated:" + M800Code.M800CallEndedCauseMissed.getRawCode(), "callWillDestroy"), takeEvents());
        // "none" matches no call id, so the assertion checks that no call at all remains active.
        assertFalse(client.hasCallActiveExcept("none"));
    }
}
