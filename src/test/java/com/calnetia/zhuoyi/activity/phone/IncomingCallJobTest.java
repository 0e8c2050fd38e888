/*
 * Reads the account's remaining call-in minutes, then delivers three call pushes with the same
 * keys t, c and f: a JPush broadcast, a direct GCM service call and an in-app local broadcast.
 * After each push the test follows the app until PhoneAnswerActivity rings. The first call is
 * answered and talked for two seconds, and the other two are hung up while they ring. The call
 * history and the minutes screen are read last, so they reflect all three calls.
 */
package com.calnetia.zhuoyi.activity.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.MainActivity;
import com.calnetia.zhuoyi.m800.CalnetiaGcmListenerService;

import cn.jpush.android.api.JPushInterface;
import localserver.AppRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

/**
 * Call pushes, through JPush, GCM and the SDK's connection, ring the answer screen; the first
 * is answered and hung up, the others turned down; the calls are in the call history and the first
 * took a call-in minute off the account's plan on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallJobTest {

    @Test
    public void pushedCallsAreAnsweredOrTurnedDownAndRecorded() throws Exception {
        // The ringtone (res/raw) plays as on a phone.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        AppRunner r = new AppRunner();
        r.login("13800138000", "123456");
        // Read through the minutes screen before any push, so the drop at the end is measured from
        // here.
        int callInBefore = CallScreens.minutes(r, "接听剩余");

        JSONObject push = new JSONObject();
        // c differs for each push, and f is the number that the answer screen shows.
        push.put("t", "c.m.n.i.c");
        push.put("c", "in-call-1");
        push.put("f", "85261110001");
        Intent jpush = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
        // Sent as JPush delivers a custom message, with the app's package name as category and the
        // payload as JSON in the extra.
        jpush.addCategory(RuntimeEnvironment.getApplication().getPackageName());
        jpush.putExtra(JPushInterface.EXTRA_EXTRA, push.toString());
        RuntimeEnvironment.getApplication().sendBroadcast(jpush);
        // Kept so that the test can check the screen is destroyed after hanging up.
        PhoneAnswerActivity ringing = (PhoneAnswerActivity) r.follow(r.top());
        assertTrue(r.texts().contains("85261110001"));
        r.click(R.id.answer);
        // The talk timer must reach two seconds, so the answered call has been under way before it
        // ends.
        CallScreens.waitFor(r, "a second of talk", () -> r.texts().contains("0:00:02"));
        assertTrue(r.click(R.id.hangup) instanceof MainActivity);
        assertTrue(ringing.isDestroyed());

        Bundle gcm = new Bundle();
        gcm.putString("t", "c.m.n.i.c");
        gcm.putString("c", "in-call-2");
        gcm.putString("f", "85261110002");
        // A service is created and its onMessageReceived is called directly with the push as a
        // Bundle, as GCM would deliver it.
        Robolectric.buildService(CalnetiaGcmListenerService.class).create().get().onMessageReceived("M800PushService", gcm);
        r.follow(r.top());
        assertTrue(r.texts().contains("85261110002"));
        // Hanging up while it rings turns the call down and returns to the main screen.
        assertTrue(r.click(R.id.hangup) instanceof MainActivity);

        // A call push that came over the SDK's own connection, which the SDK broadcasts in the app.
        Intent sdk = new Intent(RuntimeEnvironment.getApplication().getPackageName() + ".com.elvavo.notification.incoming.call");
        sdk.putExtra("t", "c.m.n.i.c");
        sdk.putExtra("c", "in-call-3");
        sdk.putExtra("f", "85261110003");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(sdk);
        // The followed screen and its texts make up the failure message.
        assertTrue(r.follow(r.top()) + " " + r.texts(), r.top() instanceof PhoneAnswerActivity);
        assertTrue(r.click(R.id.hangup) instanceof MainActivity);

        r.click(R.id.tab_phone);
        r.click(R.id.history);
        List<String> history = r.texts();
        // The JPush and GCM calls are looked for by the numbers they carried.
        assertTrue(history.toString(), history.contains("85261110001") && history.contains("85261110002"));
        r.back();
        // Only the answered call costs a call-in minute, so a count of 100 becomes 99.
        assertEquals(callInBefore - 1, CallScreens.minutes(r, "接听剩余"));
    }
}
