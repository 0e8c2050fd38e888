/*
 * Runs the app against a local server: it logs in, waits for the connection, then signs up a
 * second user whose connection sends system-tagged messages with push JSON to the app's own jid.
 * The app moves on only while AppRunner.settle runs, so each check polls in a bounded loop.
 */
package com.elvavo.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.calnetia.zhuoyi.JobSteps;
import com.calnetia.zhuoyi.activity.MainActivity;
import com.calnetia.zhuoyi.activity.phone.PhoneAnswerActivity;
import com.m800.sdk.M800SDK;

import localserver.AppRunner;
import localserver.xmpp.Peer;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * S13: pushes that reach the app over the SDK's own connection (system messages of the XMPP
 * server) are parsed into their typed notifications and go on to the app as call notifications:
 * an incoming-call push rings the answer screen, the missed-call push for that call ends it; a
 * push of a type no notification has rings nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    @Test
    public void callPushesOverTheSdkConnectionRingTheAnswerScreen() throws Exception {
        // Every media source gets an empty MediaInfo, so a ringtone can be prepared under
        // Robolectric, whose media player otherwise has no information for the source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        AppRunner r = new AppRunner();
        r.login("13800138000", "123456");
        JobSteps.awaitConnected();
        String me = M800SDK.getInstance().getUserJID();
        Peer backend = Peer.signUp("13700137013", "Push service");
        try {
            // A push of a type no notification has, though it carries a call, rings nothing; the
            // call push after it rings the answer screen for its call.
            push(backend, me, call("c.m.n.x", "im-call-0"));
            // The unknown type goes first: peekNextStartedActivity returns the earliest started
            // activity, so if that push had rung, the extra below would read im-call-0.
            push(backend, me, call("c.m.n.i.c", "im-call-1"));
            Intent started = null;
            // Up to 50 settle rounds; if nothing starts, started stays null and the next line
            // fails.
            for (int i = 0; i < 50 && started == null; i++) {
                AppRunner.settle();
                started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            }
            // callID carries the c attribute of the push, and the f attribute, the caller's
            // number, must show on the answer screen.
            assertEquals("im-call-1", started.getStringExtra("callID"));
            Activity ringing = r.follow(r.top());
            assertTrue(ringing instanceof PhoneAnswerActivity);
            assertTrue(r.texts().toString(), r.texts().contains("85261110003"));

            // The caller gave up: the missed-call push ends the ringing call.
            push(backend, me, call("c.m.n.m.c", "im-call-1"));
            // Waits at most 50 rounds for the answer screen to finish; the check after it expects
            // the main screen on top.
            for (int i = 0; i < 50 && !ringing.isFinishing(); i++) {
                AppRunner.settle();
            }
            assertTrue(r.follow(r.top()) instanceof MainActivity);
        } finally {
            backend.close();
        }
    }

    /**
     * Builds the push body: a type, a body text, and two attributes, c with the call id and f with
     * the caller's number.
     */
    private static String call(String type, String callId) {
        return "{\"type\":\"" + type + "\",\"body\":\"Call\",\"attributes\":[{\"name\":\"c\",\"value\":\"" + callId
                + "\"},{\"name\":\"f\",\"value\":\"85261110003\"}]}";
    }

    /** A system message as the server's push component sends it. */
    private static void push(Peer from, String to, String body) throws Exception {
        // Type normal plus a tags extension in urn:elvavo with the text system mark the message;
        // the body is the JSON string as it is.
        Message message = new Message(to, Message.Type.normal);
        message.setBody(body);
        message.addExtension(new PacketExtension() {
            @Override
            public String getElementName() {
                return "tags";
            }

            @Override
            public String getNamespace() {
                return "urn:elvavo";
            }

            @Override
            public CharSequence toXML() {
                return "<tags xmlns=\"urn:elvavo\">system</tags>";
            }
        });
        from.connection().sendPacket(message);
    }
}
