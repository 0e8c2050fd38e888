/*
 * Reads the account's remaining call-out minutes and waits for the SDK sign-up. It then dials a
 * mainland number from the phone tab with the call helper and checks mute, speaker and the in-call
 * keypad against the system AudioManager. A second number, with a country code, is dialled from
 * the VoIP section. Each hang-up returns to the screen the call was dialled from, and the history
 * and the minutes screen are read last.
 */
package com.calnetia.zhuoyi.activity.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.MainActivity;
import com.calnetia.zhuoyi.activity.calnetia.CalnetiaVoipActivity;

import localserver.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Two numbers dialled, from the main dial pad and from the VoIP section's, pass the server's
 * call-out check and go through the call engine to talking; mute and speaker reach the phone's
 * audio, the keypad the call; hanging up ends the call; both calls are in the history and took
 * call-out minutes off the account's plan on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallJobTest {

    /**
     * KEYS[d] is the pad button for digit d, so the order must stay 0 to 9.
     */
    private static final int[] KEYS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five,
            R.id.six, R.id.seven, R.id.eight, R.id.nine};

    /**
     * Dials the number on the dial pad shown ("+" by a long press on 0); the call screen, once the
     * far end answered; the number goes out as shown there.
     */
    private static PhoneCallActivity call(AppRunner r, String number, String shown) throws Exception {
        // The number may hold only digits and a leading +; key - '0' turns a digit into its index
        // in KEYS.
        for (char key : number.toCharArray()) {
            if (key == '+') {
                r.view(R.id.zero).performLongClick();
            } else {
                r.click(KEYS[key - '0']);
            }
        }
        r.click(R.id.call);
        // The call screen opens through the call engine's timed events, so the test waits for it.
        CallScreens.waitFor(r, "the call screen", () -> r.top() instanceof PhoneCallActivity);
        assertTrue(r.texts().toString(), r.texts().contains(shown));
        // The call counts as talking once the timer shows one second.
        CallScreens.waitFor(r, "a second of talk", () -> r.texts().contains("0:00:01"));
        return (PhoneCallActivity) r.top();
    }

    @Test
    public void dialledCallsAreTalkedHungUpAndRecorded() throws Exception {
        AppRunner r = new AppRunner();
        r.login("13800138000", "123456");
        int callOutBefore = CallScreens.minutes(r, "拨打剩余");
        // The system audio service, on which the mute and speaker clicks are checked.
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);

        // Sign-up must be through before dialling, for the reason that CallScreens.signedUp gives.
        CallScreens.signedUp(r);
        r.click(R.id.tab_phone);
        // A mainland number is shown with +86 added.
        PhoneCallActivity first = call(r, "13964440001", "+8613964440001"); // a mainland number
        r.click(R.id.mute);
        assertTrue(audio.isMicrophoneMute());
        r.click(R.id.handfree);
        assertTrue(audio.isSpeakerphoneOn());
        r.click(R.id.keyboard);
        r.click(R.id.keyboard_five);
        // The in-call keypad writes the pressed digit into the call screen's number_text.
        assertEquals("5", first.<android.widget.TextView>findViewById(R.id.number_text).getText().toString());
        assertTrue(r.click(R.id.hangup) instanceof MainActivity);
        assertTrue(first.isDestroyed());
        // Hanging up turns both mute and speaker off again.
        assertFalse(audio.isMicrophoneMute() || audio.isSpeakerphoneOn());

        r.click(R.id.tab_home);
        r.click(R.id.voipdianhua);
        call(r, "+85264440002", "+85264440002"); // with its country code
        // This time the hang-up returns to the VoIP section, where the call was dialled.
        assertTrue(r.click(R.id.hangup) instanceof CalnetiaVoipActivity);
        r.back();

        r.click(R.id.tab_phone);
        r.click(R.id.history);
        List<String> history = r.texts();
        assertTrue(history.toString(), history.contains("+8613964440001") && history.contains("+85264440002"));
        r.back();
        // Each call took one call-out minute, so the figure drops by two.
        assertEquals(callOutBefore - 2, CallScreens.minutes(r, "拨打剩余"));
    }
}
