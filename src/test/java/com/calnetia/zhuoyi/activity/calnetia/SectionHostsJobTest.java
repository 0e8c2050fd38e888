/*
 * Opens the VoIP section from the home screen and steps through its four tabs. It checks a sample
 * of each tab's visible text, and checks that calling with an empty number only shows a toast. It
 * then starts the abroad section with an explicit intent, opens its menu and presses the dialog's
 * negative button. This must lead to the help screen, whose WebView loads the bundled help page.
 */
package com.calnetia.zhuoyi.activity.calnetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.calnetia.zhuoyi.R;

import localserver.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The VoIP section switches between its four tabs and its dial pad refuses an empty number;
 * the abroad section hosts the owned plans and its SIM menu, which leads to the help page.
 */
@RunWith(RobolectricTestRunner.class)
public class SectionHostsJobTest {

    @Test
    public void sectionsHostTheirTabsAndMenus() throws Exception {
        AppRunner r = new AppRunner();
        r.login("13800138000", "123456");
        r.click(R.id.voipdianhua);
        // The dial-pad keys and the four tab labels are all present as texts while the first tab
        // shows.
        assertTrue(r.texts().containsAll(Arrays.asList("剩余通话时长", "1", "9", "#", "拨号盘", "通讯录", "最近通话", "接听设置")));
        r.click(R.id.call);
        assertEquals("被叫号码为空", ShadowToast.getTextOfLatestToast());
        r.click(R.id.tongxinlu);
        assertTrue(r.texts().contains("[搜索]"));
        r.click(R.id.zuijingtonghua);
        // The history tab is checked by its list view being shown, not by any row text.
        assertTrue(r.view(R.id.list_view_contact_history).isShown());
        r.click(R.id.jietingshezhi);
        assertTrue(r.texts().containsAll(Arrays.asList("出国前", "出国中", "回国后")));
        r.back();

        // Nothing in the app starts the abroad section; it is opened as its menu would be.
        r.open(new Intent(RuntimeEnvironment.getApplication(), CalnetiaGuowaiActivity.class));
        // follow is called after open, and again after the dialog answer, so the started activity
        // becomes the one that r.top returns before it is used.
        r.follow(r.top());
        r.click(R.id.menu_master);
        // The negative button of the menu's dialog is the one that leads to the help screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(r.follow(r.top()) instanceof HelpActivity);
        // The help screen loads its page from the app's assets through a file URL, not from the
        // network.
        assertEquals("file:///android_asset/calnetia-help/index.html",
                shadowOf((WebView) r.view(R.id.help_webview)).getLastLoadedUrl());
    }
}
