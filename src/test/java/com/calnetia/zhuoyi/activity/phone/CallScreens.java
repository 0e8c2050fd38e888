/*
 * Gathers the helpers that the call tests share, all built on AppRunner. waitFor is the loop the
 * other helpers rely on: it keeps following the top screen until a condition holds or twenty
 * seconds have passed. signedUp uses it to poll a private static field of M800Util by reflection.
 * minutes walks to the remaining-minutes screen and back, and touchLetter sends a tap to one
 * letter of a SideBar.
 */
package com.calnetia.zhuoyi.activity.phone;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.calnetia.zhuoyi.JobSteps;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.MainActivity;
import com.calnetia.zhuoyi.util.M800Util;
import com.calnetia.zhuoyi.view.SideBar;

import localserver.AppRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the call job tests share: waiting for the call engine's timed events and for the SDK
 * sign-up, reading the remaining minutes the server holds through the screen that shows them, and
 * touching a letter of a side index.
 */
public final class CallScreens {

    private CallScreens() {
    }

    /**
     * Lets the app run (its clock moves with the real one), opening what it starts, until the
     * condition holds.
     */
    public static void waitFor(AppRunner r, String what, BooleanSupplier condition) throws Exception {
        // The deadline is on the wall clock: after 20000 ms the assertion fails with the
        // description instead of looping on.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
            // Each pass follows the top screen, so a screen that has just started becomes the top
            // one before the next check.
            r.follow(r.top());
        }
    }

    /**
     * Waits until the SDK sign-up that the login started (M800Util) is through, as a user waits
     * for the app to connect before calling. (The tests of a run share the SDK, and with it the
     * connection listeners of every earlier start: a call dialled during a sign-up would be
     * placed once per listener.) The sign-up goes on once the SDK is connected, which is asked
     * for again as a push does (JobSteps.awaitConnected).
     */
    public static void signedUp(AppRunner r) throws Exception {
        JobSteps.awaitConnected();
        // The field is private and static, so it is read by reflection; if it is renamed,
        // getDeclaredField throws here.
        Field state = M800Util.class.getDeclaredField("m800RunningState");
        state.setAccessible(true);
        waitFor(r, "the SDK sign-up", () -> {
            try {
                // getInt(null) reads the static value; the checked exception is rethrown unchecked
                // because BooleanSupplier cannot throw one.
                return state.getInt(null) == 5;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * From the main screen: home, the VoIP section, its remaining-minutes screen; the minutes shown
     * after the label (接听剩余 or 拨打剩余) of the account's call plan; back to the main screen.
     */
    public static int minutes(AppRunner r, String label) throws Exception {
        r.click(R.id.tab_home);
        r.click(R.id.voipdianhua);
        r.click(R.id.shengyushichang);
        // The texts are joined before leaving, because this screen's views are read no more after
        // back.
        String texts = String.join("|", r.texts());
        // Two backs: one from the minutes screen, one from the VoIP section.
        r.back();
        r.back();
        assertTrue(r.top() instanceof MainActivity);
        // The label goes into the pattern as it stands, and the first match wins, so the account's
        // call plan must be the first one listed with that label.
        Matcher m = Pattern.compile(label + "(\\d+)分钟").matcher(texts);
        assertTrue(label + " not among " + texts, m.find());
        return Integer.parseInt(m.group(1));
    }

    /** A finger on the letter of the side index, and up again. */
    public static void touchLetter(SideBar bar, String letter) throws Exception {
        // Aims at the middle of the letter's band: for index i of n letters, y = height * (i +
        // 0.5) / n, so a 2600-high bar with 26 letters puts the third letter at 2600 * 2.5 / 26 =
        // 250.
        float y = bar.getHeight() * (Arrays.asList(SideBar.LETTERS).indexOf(letter) + 0.5f) / SideBar.LETTERS.length;
        long now = SystemClock.uptimeMillis();
        // Down and up share one time and point.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        // Settling lets the list scroll that the tap causes finish.
        AppRunner.settle();
    }
}
