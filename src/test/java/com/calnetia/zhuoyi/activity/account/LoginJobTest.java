/*
 * Drives the app through AppRunner to check the login against the local server. A wrong password
 * leaves no token in the shared "calnetia" preferences, and a good one stores the phone and the
 * token. The post helper then talks to the server directly with that token, first to confirm it is
 * live and then to end the session without the app knowing, so the app's next request must bring
 * back the login screen. Finally a logout from the settings must make the server answer the old
 * token with -10 instead of 0.
 */
package com.calnetia.zhuoyi.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.personal.SettingActivity;
import com.calnetia.zhuoyi.util.ApiUrlHelper;

import localserver.AppRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The login (a wrong password is refused; the token and phone are kept), the expiry of the
 * session (the server no longer holds the token: the next request of the app brings the login
 * screen back) and the logout (the server ends the session).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    @Test
    public void loginSessionExpiryAndLogout() throws Exception {
        AppRunner r = new AppRunner();
        // The test reads the same preferences file the app writes, so its assertions see the
        // session exactly as the app stored it; mode 0 is MODE_PRIVATE.
        SharedPreferences session = RuntimeEnvironment.getApplication().getSharedPreferences("calnetia", 0);
        r.launch();
        r.type(R.id.login_phone, "13900139000");
        r.type(R.id.login_password, "123456");
        // A refused login keeps LoginActivity on top and shows the login_failed toast, and no
        // token may be stored.
        assertEquals(LoginActivity.class, r.click(R.id.login).getClass());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertNull(session.getString("token", null));

        // r.login completes a real login, and the token it stores is reused below in direct calls
        // to the server.
        r.login("13900139000", "654321");
        assertEquals("13900139000", session.getString("phone", null));
        String token = session.getString("token", null);
        // errorCode 0 from GET_INFO shows that the stored token is live on the server before it is
        // ended.
        assertEquals(0, post(ApiUrlHelper.GET_INFO, token));

        // The session ends on the server (a logout with this token from elsewhere).
        assertEquals(0, post(ApiUrlHelper.LOGOUT, token));
        // The app only notices the ended session on its next request, here the one made by the
        // personal tab. That request must bounce to the login screen with the timeout toast and
        // clear the stored token.
        assertEquals(LoginActivity.class, r.click(R.id.tab_personal).getClass());
        assertEquals("登录超时请重新登录", ShadowToast.getTextOfLatestToast());
        assertNull(session.getString("token", null));

        // Logging out from the settings ends the new session on the server too.
        r.login("13900139000", "654321");
        token = session.getString("token", null);
        r.click(R.id.tab_personal);
        assertEquals(SettingActivity.class, r.click(R.id.pc_setting).getClass());
        assertEquals(LoginActivity.class, r.click(R.id.setting_logout).getClass());
        // After the settings logout the server must no longer accept the token it held, so
        // GET_INFO now answers -10 where it answered 0 before.
        assertEquals(-10, post(ApiUrlHelper.GET_INFO, token));
    }

    /** The errorCode the server answers a request with this session token. */
    private static int post(String url, String token) throws Exception {
        // Each call opens a fresh connection, and the token travels as a request header, not in
        // the body.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("token", token);
        connection.setDoOutput(true);
        // setDoOutput with an output stream that is closed at once sends a POST with an empty
        // body.
        connection.getOutputStream().close();
        try (InputStream in = connection.getInputStream()) {
            // The whole body is read as UTF-8 JSON. A non-2xx status makes getInputStream throw,
            // and a missing errorCode makes getInt throw, so either one fails the test.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getInt("errorCode");
        }
    }
}
