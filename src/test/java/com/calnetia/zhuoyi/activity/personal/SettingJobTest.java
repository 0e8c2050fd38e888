/*
 * Logs in and sends feedback, first refusing an empty text. It then opens the privileges and
 * password screens from the settings and logs out. Toast texts are compared with the app's own
 * string resources through text, not with copied strings.
 */
package com.calnetia.zhuoyi.activity.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.MainActivity;
import com.calnetia.zhuoyi.activity.account.LoginActivity;
import com.calnetia.zhuoyi.activity.calnetia.FeedbackActivity;

import localserver.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The settings (privileges, password screen, logout) and the feedback, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobTest {

    @Test
    public void settingsOpenTheirScreensLogOutAndFeedbackIsSent() throws Exception {
        AppRunner r = new AppRunner();
        r.login("13800138000", "123456");
        r.click(R.id.tab_personal);

        // Feedback: an empty text is refused, a text is sent and the screen closes.
        assertEquals(FeedbackActivity.class, r.click(R.id.lianxikefu).getClass());
        r.click(R.id.feedback_submit);
        // The toast text is compared with the resource itself, so rewording the string does not
        // break the test.
        assertEquals(text(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
        r.type(R.id.feedback_content, "流量套餐在日本无法使用");
        // Sent feedback closes its screen, so the click lands back on MainActivity.
        assertEquals(MainActivity.class, r.click(R.id.feedback_submit).getClass());
        assertEquals(text(R.string.feedback_success), ShadowToast.getTextOfLatestToast());

        // Settings: the privileges page and the password screen open, and logging out ends the
        // session: the login screen replaces the task and nothing of the session is left.
        assertEquals(SettingActivity.class, r.click(R.id.pc_setting).getClass());
        assertEquals(PrivilegeActivity.class, r.click(R.id.setting_privilege).getClass());
        assertTrue(r.texts().contains(text(R.string.privilege_title)));
        assertEquals(SettingActivity.class, r.back().getClass());
        assertEquals(ChangePasswordActivity.class, r.click(R.id.setting_change_password).getClass());
        assertEquals(SettingActivity.class, r.back().getClass());
        Activity login = r.click(R.id.setting_logout);
        assertEquals(LoginActivity.class, login.getClass());
        // After logout the token under the calnetia preferences is absent; the null default
        // distinguishes absent from empty.
        assertEquals(null, login.getSharedPreferences("calnetia", 0).getString("token", null));
        // A fresh login from the login screen reaches MainActivity again, so logging out left the
        // account usable.
        assertEquals(MainActivity.class, r.login("13800138000", "123456").getClass());
    }

    /**
     * Resolves a string resource through the test application.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
