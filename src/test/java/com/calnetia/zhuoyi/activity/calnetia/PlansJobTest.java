/*
 * Walks the owned-plan list of the first seed account by tab, then opens an expired plan and an
 * active one. SMS permissions are granted up front so that activation reaches the SIM write
 * itself. When that write fails, the app copies the plan key to the clipboard and opens the manual
 * guide. The copied key is checked against the account's PlanStore rows. The APN button must copy
 * the plan's APN and open the APN guide, and each guide leads back to the plan detail.
 */
package com.calnetia.zhuoyi.activity.calnetia;

import static com.calnetia.zhuoyi.JobSteps.tap;
import static com.calnetia.zhuoyi.JobSteps.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Base64;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.db.PlanStore;
import com.calnetia.zhuoyi.model.calnetia.Plan;
import com.elvavo.utils.ElvavoSimpleCrypto;

import localserver.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The owned plans by kind, an expired one that cannot be activated, and an active one:
 * activated through SmsHelper's SIM write, which the device refuses, so its key goes to the
 * clipboard and the manual guide opens; its APN goes to the clipboard for the APN guide.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class PlansJobTest {

    @Test
    public void ownedPlansActivateOrGuide() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without these grants, activation would stop at the permission request instead of
        // attempting the SIM write.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        AppRunner r = new AppRunner();
        r.login("13800138000", "123456");
        r.click(R.id.calnetia_guowai);
        // The data tab shows first, listing the data plans but not the call package; the dial tab
        // reverses this.
        assertTrue(r.texts().containsAll(List.of("日本4G流量日租", "香港3天无限流量")) && !r.texts().contains("美国通话包"));
        r.click(R.id.tab_dianhua);
        assertTrue(r.texts().contains("美国通话包") && !r.texts().contains("日本4G流量日租"));
        r.click(R.id.tab_liuliang);

        assertEquals(PackageDetailActivity.class, tap(r, "香港3天无限流量").getClass());
        assertTrue(r.texts().contains("已过期"));
        // An expired plan disables both the write button and the APN button.
        assertFalse(r.view(R.id.write_number).isEnabled() || r.view(R.id.goto_apn).isEnabled());
        r.back();

        tap(r, "日本4G流量日租");
        assertTrue(r.texts().containsAll(List.of("使用中", "￥75.00")));
        // The failed SIM write lands on the manual guide and shows the activating_package_failed
        // toast.
        assertEquals(ManuallyWriteKeyGuideActivity.class, r.click(R.id.write_number).getClass());
        assertEquals(app.getString(R.string.activating_package_failed), toast());
        // The clipboard holds the key as NO_WRAP Base64 of its bytes, while PlanStore keeps it as
        // hex. Decoding the copy, hex-encoding it and upper-casing both sides makes the two
        // comparable.
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        List<String> keys = new ArrayList<>();
        PlanStore store = new PlanStore(app);
        // Every plan of the account is collected, so a failing assertion prints all names and keys
        // as its message.
        for (Plan plan : store.queryAll("13800138000")) {
            keys.add(plan.getName() + " " + plan.getKey().toUpperCase());
        }
        store.close();
        assertTrue(keys.toString(), keys.contains("日本4G流量日租 " + ElvavoSimpleCrypto.bytesToHex(Base64.decode(copied, Base64.NO_WRAP)).toUpperCase()));
        r.click(R.id.ikonw);
        r.click(R.id.next_step_layout);
        assertEquals(PackageDetailActivity.class, r.click(R.id.goto_apn_setting).getClass());

        assertEquals(ApnSettingGuideActivity.class, r.click(R.id.goto_apn).getClass());
        // The APN button copies the plan's APN text before opening its guide.
        assertEquals("plus.4g", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        r.click(R.id.next_step_layout);
        assertEquals(PackageDetailActivity.class, r.click(R.id.goto_apn_setting).getClass());
    }
}
