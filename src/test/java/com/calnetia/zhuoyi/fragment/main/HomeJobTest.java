/*
 * Drives the logged-in app against the local server to check the home dashboard. After login, the
 * balance label must agree with the balance saved in the calnetia preferences, the forwarding
 * codes and voip flag must be saved, and the plan store must hold the account's plans. The banner
 * slider is then stepped and tapped. Each tile is opened in turn, with back between them so every
 * click starts from the home screen.
 */
package com.calnetia.zhuoyi.fragment.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.calnetia.zhuoyi.JobSteps;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.calnetia.CalnetiaGuiGuoHouActivity;
import com.calnetia.zhuoyi.activity.calnetia.WebAdActivity;
import com.calnetia.zhuoyi.activity.calnetia.YiroaminGuoneiActivity;
import com.calnetia.zhuoyi.activity.personal.BalanceActivity;
import com.calnetia.zhuoyi.db.PlanStore;
import com.calnetia.zhuoyi.model.calnetia.Plan;
import com.daimajia.slider.library.SliderLayout;

import localserver.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The home dashboard shows the account (GET_ACCOUNT_INFO) and INIT's banners; its tiles open their screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class HomeJobTest {

    @Test
    public void dashboardShowsTheAccountAndOpensItsScreens() throws Exception {
        AppRunner r = new AppRunner();
        r.login("13800138000", "123456");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("calnetia", 0);
        String balance = ((TextView) r.view(R.id.text_balance)).getText().toString();
        // The label must hold the balance with exactly two decimals between the fixed prefix and
        // the RMB suffix, for example 12.50.
        assertTrue(balance, balance.matches("余额：\\d+\\.\\d\\dRMB"));
        // Ties the shown figure to the saved preference, so the two cannot drift apart.
        assertEquals(balance, "余额：" + prefs.getString("balance", null) + "RMB");
        assertEquals("**21*+85230018800#", prefs.getString("callForwardingCMCCEnableCode", null));
        assertEquals("*720", prefs.getString("callForwardingTelecomDisableCode", null));
        assertEquals(1, prefs.getInt("voip", 0));
        List<String> plans = new ArrayList<>();
        // The store is opened on the top activity's context and read for the login number, whose
        // plans the login cached.
        PlanStore store = new PlanStore(r.top());
        for (Plan plan : store.queryAll("13800138000")) {
            plans.add(plan.getName());
        }
        store.close();
        assertTrue(plans.toString(), plans.contains("美国通话包") && plans.contains("日本4G流量日租"));

        // The two banners of INIT take turns in the slider; a tap on a slide opens its page.
        SliderLayout slider = (SliderLayout) r.view(R.id.slider);
        List<String> pages = new ArrayList<>();
        // Three steps across two banners: the first and third URLs must match and the second must
        // differ, which shows the slider alternates.
        for (int i = 0; i < 3; i++) {
            // Maps each banner image to its page by swapping the folder and the extension, so
            // /img/banner-x.png becomes /pages/x.html.
            pages.add(slider.getCurrentSlider().getUrl().replace("/img/banner-", "/pages/").replace(".png", ".html"));
            slider.moveNextPosition(false);
        }
        assertNotEquals(pages.get(0), pages.get(1));
        assertEquals(pages.get(0), pages.get(2));
        // The slider's first child holds the pager, and the pager's first child is a slide.
        ViewGroup pager = (ViewGroup) ((ViewGroup) slider.getChildAt(0)).getChildAt(0);
        assertEquals(WebAdActivity.class, JobSteps.tap(r, pager.getChildAt(0)).getClass());
        String page = shadowOf((WebView) r.view(R.id.web_ad_webview)).getLastLoadedUrl();
        // Either banner may be current after the steps, so both pages are accepted.
        assertTrue(page, page.endsWith("/pages/roaming.html") || page.endsWith("/pages/calls.html"));

        r.back();
        assertEquals(YiroaminGuoneiActivity.class, r.click(R.id.calnetia_guonei).getClass());
        assertTrue(r.texts().contains("热门地区"));
        r.back();
        assertEquals(CalnetiaGuiGuoHouActivity.class, r.click(R.id.guiguo).getClass());
        r.back();
        assertEquals(BalanceActivity.class, r.click(R.id.text_balance).getClass());
    }
}
