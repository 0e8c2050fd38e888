/*
 * Logs in through the local server, then checks what the server holds by sending requests on the
 * SDK's own connection. heldPushTokens repeats an update request carrying no new token, whose
 * answer lists the tokens the server holds, until the JPush id appears. After a logout and a login
 * as a second user, the test waits for the SDK's user JID to change. Only then does it ask again.
 */
package com.calnetia.zhuoyi.m800;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.calnetia.zhuoyi.JobSteps;
import com.calnetia.zhuoyi.R;
import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.channel.packet.ElvavoRequestIQ;
import com.elvavo.channel.packet.ElvavoResponseIQ;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.management.messages.dto.MUMSPushToken;
import com.elvavo.management.messages.sdk.MUMSSDKUpdatePushTokenRequest;
import com.elvavo.management.messages.sdk.MUMSSDKUpdatePushTokenResponse;
import com.m800.sdk.M800SDK;

import cn.jpush.android.api.JPushInterface;

import localserver.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The push registration and the SDK session of the start. The GCM token that
 * RegistrationIntentService got and the JPush registration id reach the XMPP server through the
 * SDK's push-token request once the login has signed the SDK up and connected it, and the login's
 * phone becomes the SDK user's addition identity; after a logout the next user's SDK session gets
 * the JPush id too.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationJobTest {

    @Test
    public void pushTokensAndIdentityReachTheServerAfterLogin() throws Exception {
        AppRunner r = new AppRunner();
        Application app = RuntimeEnvironment.getApplication();
        r.login("13800138000", "123456");
        String gcm = app.getSharedPreferences("calnetia", 0).getString("gcmPushToken", null);
        String jpush = JPushInterface.getRegistrationID(app);
        assertNotNull(gcm);
        // Requests can only be answered once the SDK is connected, so this wait comes before any
        // asking.
        JobSteps.awaitConnected();
        MUMSPushToken held = heldPushTokens(jpush);
        assertEquals(jpush, held.getJPUSH().getToken());
        assertEquals(gcm, held.getGCM().getToken());
        // The identity is stored with the +86 country prefix, and the number is polled for up to
        // 20 s.
        assertTrue(AppRunner.await(() -> "+8613800138000".equals(ElvavoDatabase.User.getCurrentUserPhoneNumber()), 20000));

        // The JID is captured before logout, so the wait below can tell when the new user's
        // session has replaced it.
        String before = M800SDK.getInstance().getUserJID();
        r.click(R.id.tab_personal);
        r.click(R.id.pc_setting);
        r.click(R.id.setting_logout);
        r.login("13900139000", "654321");
        assertTrue(AppRunner.await(() -> !before.equals(M800SDK.getInstance().getUserJID()), 20000));
        JobSteps.awaitConnected();
        assertEquals(jpush, heldPushTokens(jpush).getJPUSH().getToken());
    }

    /**
     * What the server holds for the SDK user once it holds this JPush id (asked again until then,
     * at most 20 s): its answer to a push-token request with no new token.
     */
    private static MUMSPushToken heldPushTokens(String jpush) throws Exception {
        MUMSPushToken held = null;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            // Each request waits up to 2 s; answers that are not responses are skipped and the
            // loop asks again.
            ElvavoBaseIQ answer = JobSteps.ask(new ElvavoRequestIQ(new MUMSSDKUpdatePushTokenRequest()), 2000);
            if (answer instanceof ElvavoResponseIQ) {
                held = ((ElvavoResponseIQ) answer).parseBody(MUMSSDKUpdatePushTokenResponse.class).getPushTokens();
                // A response without a JPush entry, or with a different id, keeps the loop asking
                // until the deadline.
                if (held.getJPUSH() != null && jpush.equals(held.getJPUSH().getToken())) {
                    break;
                }
            }
        }
        // After 20 s without a match, the last response's tokens are returned, or null if none
        // came, and the caller's assertions then fail.
        return held;
    }
}
