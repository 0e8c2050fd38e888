/*
 * Drives the app in Robolectric tests the way a user would. Every screen action goes to
 * AppRunner's resumed activity and returns what AppRunner.follow makes of the top screen
 * afterwards, so steps can be chained. Text lookup walks the view tree depth first. Dialogs,
 * popups and toasts are read from Robolectric's shadows, which keep the latest of each. The SDK
 * helpers poll with AppRunner.settle or AppRunner.await so background threads get time before the
 * assertion.
 */
package com.calnetia.zhuoyi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.connect.object.PacketListener;
import com.m800.sdk.IM800Management;
import com.m800.sdk.M800SDK;
import com.m800.sdk.common.M800ManagementImpl;

import localserver.AppRunner;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Steps of the job tests on top of AppRunner: tap what shows a text (a row of a list, a tile),
 * touch or swipe with a finger, answer the screen's dialog or popup, read its last toast and the
 * balance on the home screen.
 */
public final class JobSteps {

    private JobSteps() {
    }

    /** Taps the view of the resumed screen that shows text (or the row or button holding it). */
    public static Activity tap(AppRunner r, String text) throws Exception {
        // The decor view is the window's root, so text in the action bar counts as well as text in
        // the content.
        View view = find(r.top().getWindow().getDecorView(), text);
        // On failure the message lists every text the screen shows, through AppRunner.texts, to
        // show what was there instead.
        assertNotNull("no \"" + text + "\" on " + r.top().getClass().getSimpleName() + ": " + r.texts(), view);
        return tap(r, view);
    }

    /** Taps a view: its own click listener, the nearest holder with one, or its row of a list. */
    public static Activity tap(AppRunner r, View view) throws Exception {
        // Climbs from the view toward the root. The first match ends the walk, and fail throws, so
        // the loop never casts a parent that is not a View.
        for (View v = view; v != null; ) {
            ViewParent parent = v.getParent();
            if (v.hasOnClickListeners()) {
                v.performClick();
                break;
            }
            // Reached at the row itself, whose parent is the list: the list's item click fires
            // with the row's position and id, as a real tap on the row would.
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                break;
            }
            if (!(parent instanceof View)) {
                fail("nothing to tap on " + view);
            }
            v = (View) parent;
        }
        // The result may be a new activity if the click started one.
        return r.follow(r.top());
    }

    /** Touches the screen at the middle of a view (down, then up), as a finger tapping it does. */
    public static Activity touch(AppRunner r, View view) throws Exception {
        return swipe(r, view, 0);
    }

    /** A finger down at the middle of a view, moved up by dy pixels in steps, then lifted. */
    public static Activity swipe(AppRunner r, View view, int dy) throws Exception {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Middle of the view in window coordinates; a view at (0, 300) sized 100 by 50 gives (50,
        // 325).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        send(r, down, down, MotionEvent.ACTION_DOWN, x, y);
        // For dy = 100 the ten moves go to y - 10, y - 20 and so on up to y - 100, 10 ms apart; dy
        // = 0 skips them, which makes a plain touch.
        for (int step = 1; step <= 10 && dy != 0; step++) {
            send(r, down, down + step * 10, MotionEvent.ACTION_MOVE, x, y - dy * step / 10f);
        }
        // The finger lifts 200 ms after it went down, at the final point; a positive dy moves up
        // and a negative one moves down.
        send(r, down, down + 200, MotionEvent.ACTION_UP, x, y - dy);
        return r.follow(r.top());
    }

    private static void send(AppRunner r, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        r.top().dispatchTouchEvent(event);
        // Recycling returns the event to the platform's pool, so it must not be used after
        // dispatch.
        event.recycle();
    }

    /** The first visible view under root whose text is text, or that holds it when none is. */
    public static View find(View root, String text) {
        // An exact match anywhere in the tree wins over a partial match that comes earlier.
        // Looking for "Pay" with "Payment" first and "Pay " later finds the second, because it
        // matches once trimmed.
        View exact = findText(root, text, true);
        return exact != null ? exact : findText(root, text, false);
    }

    private static View findText(View view, String text, boolean exact) {
        // Any view that is not VISIBLE is skipped together with its whole subtree, so text inside
        // a hidden group is never found.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView) {
            String shown = String.valueOf(((TextView) view).getText());
            if (exact ? shown.trim().equals(text) : shown.contains(text)) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth first in child index order, so earlier siblings and their descendants are
            // searched first.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text, exact);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The dialog the screen shows now. */
    public static AlertDialog dialog() {
        // Takes the most recent AlertDialog that Robolectric recorded rather than searching the
        // screen; the assertion fails the test when none was shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE...) of the dialog shown now. */
    public static Activity answer(AppRunner r, int button) throws Exception {
        AlertDialog dialog = dialog();
        // getButton returns null for a button the dialog does not have, and the click then throws.
        dialog.getButton(button).performClick();
        return r.follow(r.top());
    }

    /** Taps the option id of the popup the screen shows now (the filters of the record lists). */
    public static Activity popup(AppRunner r, int id) throws Exception {
        // The application's shadow keeps the latest popup window shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup", popup);
        // An id that is not in the popup's content gives null here, and the click throws.
        popup.getContentView().findViewById(id).performClick();
        return r.follow(r.top());
    }

    /** Lets the screen run until it shows text (work of its own threads, such as a lookup). */
    public static void waitFor(AppRunner r, String text) throws Exception {
        // Up to 100 settle rounds, stopping as soon as the text appears; the assertion below then
        // reports the screen's texts if it never did.
        for (int i = 0; i < 100 && !r.texts().contains(text); i++) {
            AppRunner.settle();
        }
        assertTrue(text + " not on " + r.texts(), r.texts().contains(text));
    }

    /** The balance the home screen shows ("余额：200.00RMB"), as the server last told it. */
    public static BigDecimal homeBalance(AppRunner r) {
        String shown = ((TextView) r.view(R.id.text_balance)).getText().toString();
        // Keeps only digits and dots: a label followed by 200.00RMB becomes 200.00 with scale 2,
        // so compare with compareTo, because equals against new BigDecimal("200") is false. Digits
        // or dots in the label would corrupt the number, and text with no digits at all throws
        // NumberFormatException.
        return new BigDecimal(shown.replaceAll("[^0-9.]", ""));
    }

    public static String toast() {
        // Text of the latest toast Robolectric recorded, whichever screen showed it.
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Waits for the SDK's connection. The app asks for it once after its signup, which the
     * channel turns away while the signup's own connection still winds down, so it is asked for
     * again meanwhile.
     */
    public static void awaitConnected() throws Exception {
        IM800Management management = M800SDK.getInstance().getManagement();
        // connect is called again at i = 19, 39, 59, 79 and 99; the first 19 rounds only wait for
        // the app's own attempt.
        for (int i = 0; i < 100 && !management.isConnected(); i++) {
            if (i % 20 == 19) {
                management.connect();
            }
            AppRunner.settle();
        }
        assertTrue("the SDK did not connect", management.isConnected());
    }

    /** The server's answer to a request sent over the SDK's connection, or null if none came within ms. */
    public static ElvavoBaseIQ ask(ElvavoBaseIQ request, long ms) throws Exception {
        // The listener may run on another thread, so the answer is held in an AtomicReference, and
        // a later packet replaces an earlier one. The cast below fails with ClassCastException if
        // getManagement returns another implementation.
        AtomicReference<ElvavoBaseIQ> answer = new AtomicReference<>();
        ((M800ManagementImpl) M800SDK.getInstance().getManagement()).sendPacket(request, new PacketListener() {
            @Override
            public void onPacketReceived(ElvavoBaseIQ packet) {
                answer.set(packet);
            }

            @Override
            public void onPacketFrom(String packetId, ElvavoBaseIQ packet) {
                answer.set(packet);
            }
        });
        AppRunner.await(() -> answer.get() != null, ms);
        return answer.get();
    }
}
