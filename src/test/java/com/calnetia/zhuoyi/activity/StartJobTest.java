/*
 * Follows one user through AppRunner from a fresh start to the main screen and back. It checks
 * what AppController configured from the string resources and preferences, logs in, and checks the
 * home balance and two tabs. It then launches again with the same session.
 */
package com.calnetia.zhuoyi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.account.LoginActivity;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.m800.sdk.M800SDK;
import com.m800.sdk.common.M800ManagementImpl;

import localserver.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The start. AppController sets the app up from its settings, the launcher leads to the login
 * screen without a session, the login to the main screen with its tabs, and a later start with
 * the session straight to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Test
    public void startReachesLoginThenMainWithItsTabs() throws Exception {
        AppRunner r = new AppRunner();
        Application app = RuntimeEnvironment.getApplication();
        // The first launch has no session, so the launcher must hand over to LoginActivity.
        assertEquals(LoginActivity.class, r.launch().getClass());

        // AppController: the API and the SDK's signup server are this machine's (the settings),
        // the call certificate was copied out of the assets for the SDK, which is initialised.
        assertTrue(ApiUrlHelper.LOGIN.startsWith(app.getString(R.string.api_host)));
        assertEquals(app.getString(R.string.m800_signup_server_host), M800ManagementImpl.server.host);
        // A missing preference yields an empty path, whose File is not a file, so the next
        // assertion fails rather than throwing.
        File cert = new File(PreferenceManager.getDefaultSharedPreferences(app).getString("com.demo.m800.cert", ""));
        assertTrue(cert.isFile() && cert.length() > 0);
        // The SDK must use the same copied file; the two are compared as File objects.
        assertEquals(cert, M800SDK.getConfiguration().getCertificateFileForCall());

        // The home tab shows the account from the server; the other tabs switch in their screens.
        r.login("13900139000", "654321");
        // The balance must have exactly two decimals, so 200.00 passes while 200.0 or 200 does
        // not; the texts are printed on failure.
        assertTrue(r.texts().toString(), r.texts().stream().anyMatch(t -> t.matches("余额：\\d+\\.\\d\\dRMB")));
        r.click(R.id.tab_phone);
        // isShown needs the view and all its ancestors visible, so it proves the tab's screen was
        // switched in.
        assertTrue(r.view(R.id.number).isShown());
        r.click(R.id.tab_personal);
        assertTrue(r.view(R.id.pc_setting).isShown());
        assertTrue(r.texts().contains("13900139000"));

        // Started again with the session kept, the launcher goes straight to the main screen.
        assertEquals(MainActivity.class, r.launch().getClass());
    }
}
