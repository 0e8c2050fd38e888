/*
 * Drives the app through Robolectric to check call forwarding. It opens the forwarding screen from
 * the VoIP tab, and again from a bought call plan, then waits for the carrier text. It taps the
 * enable and cancel buttons and reads back the code each one put on the clipboard once a dial
 * intent started. shown and find search the resumed window's view tree for a visible TextView with
 * exactly the given text. forward and pictures build on shown and on AppRunner.follow to step into
 * the activity a click started. One AppRunner carries the logged-in session through every step, so
 * the steps only work in the order written.
 */
package com.calnetia.zhuoyi.fragment.voipcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.calnetia.CalnetiaGuiGuoHouActivity;
import com.calnetia.zhuoyi.activity.phone.CallScreens;
import com.calnetia.zhuoyi.activity.phone.JietingshezhiActivity;

import localserver.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Call forwarding, in the VoIP section and from the account's call plan, copies the code of
 * the account's carrier (from the server's forwarding codes and the carrier lookup) and opens the
 * dialer; the guides page through their pictures; the back-home settings open only once
 * confirmed.
 */
@RunWith(RobolectricTestRunner.class)
public class CallForwardingJobTest {

    /** The shown view with this text on the resumed screen. */
    private static View shown(AppRunner r, String text) {
        // The search starts at the resumed activity's decor view, so views in other windows are
        // not searched. The failure message includes r.texts() to show what the screen held
        // instead.
        View found = find(r.top().getWindow().getDecorView(), text);
        assertTrue("no " + text + " in " + r.texts(), found != null);
        return found;
    }

    private static View find(View view, String text) {
        // A view that is not visible, or has a hidden ancestor (isShown is false), cuts off its
        // whole subtree, so a matching text inside a hidden container is never returned.
        if (view.getVisibility() != View.VISIBLE || !view.isShown()) {
            return null;
        }
        // contentEquals compares the characters of the CharSequence, so styled text still matches.
        // The match must cover the whole text: a substring does not count.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order, returning the first hit, so when two visible views share
            // a text the one earlier in the tree wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the forwarding button; the code it copied, once the dialer opened. */
    private static String forward(AppRunner r, String button) throws Exception {
        shown(r, button).performClick();
        // peek reads the next started intent without taking it off Robolectric's queue; here it
        // only checks that the tap led to ACTION_DIAL.
        Intent dialer = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dialer.getAction());
        r.follow(r.top());
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The code is taken from the clipboard's first item, not from the dial intent, so the
        // check covers what the button copied.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Opens the picture of a thumbnail strip; checks its pages; closes it by a tap. */
    private static void pictures(AppRunner r, AdapterView<?> strip, int position, int pages) throws Exception {
        // The adapter's own view for the position is passed in, with the position also as the id,
        // as a real tap on the strip would deliver them to its item click listener.
        strip.performItemClick(strip.getAdapter().getView(position, null, strip), position, position);
        Activity pictures = r.follow(r.top());
        assertTrue(pictures instanceof PicDetaiActivity);
        ViewPager pager = (ViewPager) r.view(R.id.viewPager);
        assertEquals(pages, pager.getAdapter().getCount());
        // The pager must open on the tapped thumbnail, e.g. tapping position 1 of a 5-picture
        // strip shows page 1.
        assertEquals(position, pager.getCurrentItem());
        // Moving to the last page (index pages - 1, e.g. 4 of 5) and settling checks that every
        // page can be reached.
        pager.setCurrentItem(pages - 1);
        AppRunner.settle();
        assertEquals(pages - 1, pager.getCurrentItem());
        // A tap on the pager's first child view should close the picture screen; isFinishing on
        // the activity follow had returned confirms it ended.
        pager.getChildAt(0).performClick();
        r.follow(r.top());
        assertTrue(pictures.isFinishing());
    }

    @Test
    public void forwardingCodesAreCopiedAndGuidesPaged() throws Exception {
        AppRunner r = new AppRunner();
        r.login("13800138000", "123456");
        r.click(R.id.voipdianhua);
        r.click(R.id.jietingshezhi);
        // The carrier is looked up before the buttons' code is known, so waitFor polls until its
        // text shows rather than tapping at once.
        CallScreens.waitFor(r, "the carrier", () -> r.texts().contains("移动"));
        assertEquals("**21*+85230018800#", forward(r, "开启呼叫转移"));
        // Thumbnail 1 of a strip that must hold 5 pictures.
        pictures(r, (AdapterView<?>) r.view(R.id.hlv), 1, 5);
        r.click(R.id.textView3);
        // shown only finds visible views, so after textView3 the cancel button must be on screen
        // for this to pass.
        assertEquals("##21#", forward(r, "取消呼叫转移"));
        r.back();

        r.click(R.id.guiguo);
        assertTrue(r.top() instanceof CalnetiaGuiGuoHouActivity);
        // The back-home guide has two strips of 4 pictures each, opened here at positions 2 and 0.
        pictures(r, (AdapterView<?>) r.view(R.id.hlv), 2, 4);
        pictures(r, (AdapterView<?>) r.view(R.id.hlv_2), 0, 4);
        r.click(R.id.shanchuapn);
        // The latest alert dialog is the one the shanchuapn tap opened; declining it must start no
        // activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRunner.settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()); // declined: nothing opens
        r.click(R.id.shanchuapn);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle();
        // Only the positive button starts the APN settings screen.
        assertEquals(Settings.ACTION_APN_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getAction());
        r.back();

        // The same setup from the account's call plan.
        r.click(R.id.calnetia_guonei);
        r.click(R.id.tab_yigoutaocan);
        r.click(R.id.tab_dianhua);
        View plan = shown(r, "美国通话包");
        // The plan's own text view has no click listener, so the loop climbs parents until it
        // reaches the row that handles the tap.
        while (!plan.hasOnClickListeners()) {
            plan = (View) plan.getParent();
        }
        plan.performClick();
        r.follow(r.top());
        r.click(R.id.goto_callforwarding);
        assertTrue(r.top() instanceof JietingshezhiActivity);
        CallScreens.waitFor(r, "the carrier", () -> r.texts().contains("移动"));
        // The page's view made again (detached and attached) has its three pages once.
        FragmentManager fragments = ((FragmentActivity) r.top()).getSupportFragmentManager();
        Fragment page = fragments.findFragmentById(R.id.fragment_container);
        // commitNow runs each transaction at once, so the detach destroys the page's view before
        // the attach builds it again. If pages from the first view were kept and added to again,
        // the count below would exceed 3.
        fragments.beginTransaction().detach(page).commitNow();
        fragments.beginTransaction().attach(page).commitNow();
        AppRunner.settle();
        assertEquals(3, ((ViewPager) r.view(R.id.viewPager)).getAdapter().getCount());
        // The forwarding button must still copy the same code from the rebuilt view.
        assertEquals("**21*+85230018800#", forward(r, "开启呼叫转移"));
    }
}
