/*
 * Checks the headers of CalneTiaJsonObjectRequest and SessionUtil's handling of an expired
 * session, both of which read the calnetia preferences. The header test seeds a token and phone,
 * then builds a request only to read its headers. The session test feeds error code 0 and then
 * -10. Only the second may clear the session, open the login and finish the activity.
 */
package com.calnetia.zhuoyi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.android.volley.Request;
import com.calnetia.zhuoyi.AppController;
import com.calnetia.zhuoyi.TestAppController;
import com.calnetia.zhuoyi.activity.account.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestAppController.class)
public class SessionHeadersTest {

    private static SharedPreferences prefs() {
        return AppController.getInstance().getSharedPreferences("calnetia", Context.MODE_PRIVATE);
    }

    @Test
    public void everyRequestCarriesTheSessionAndDeviceHeaders() throws Exception {
        prefs().edit().putString("token", "token-1").putString("phone", "13800000001").apply();
        TelephonyManager telephony = (TelephonyManager) AppController.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        // A four-digit operator (MCC and a one-digit MNC) must not break the request.
        shadowOf(telephony).setNetworkOperator("4601");

        Map<String, String> headers = new CalneTiaJsonObjectRequest(Request.Method.POST,
                ApiUrlHelper.GET_INFO, null, null).getHeaders();

        assertEquals("token-1", headers.get("token"));
        // uid is the MD5 of the phone's UTF-8 bytes as 32 hex digits. %032x keeps the leading
        // zeros BigInteger drops, and the comparison ignores case.
        String md5 = String.format("%032x", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest("13800000001".getBytes("UTF-8"))));
        assertTrue(md5.equalsIgnoreCase(headers.get("uid")));
        // The operator string 4601 must be split as 460 and 1 after the app name and version.
        assertEquals("yiroam,1.0;460,1", headers.get("device"));
        // Location is two comma pairs, each ending in a semicolon. Their values vary, so only the
        // shape is checked.
        assertTrue(headers.get("location").matches("[^;]*,[^;]*;[^;]*,[^;]*;"));
    }

    @Test
    public void anExpiredSessionEndsItAndOpensTheLogin() throws Exception {
        prefs().edit().putString("token", "token-1").putString("phone", "13800000001").apply();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Code 0 is a normal answer, so the token must stay and the activity must keep running.
        SessionUtil.checkSessionInvalid(activity, new JSONObject("{\"errorCode\":0}"));
        assertEquals("token-1", prefs().getString("token", null));
        assertFalse(activity.isFinishing());

        SessionUtil.checkSessionInvalid(activity, new JSONObject("{\"errorCode\":-10}"));
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertNull(prefs().getString("token", null));
        assertNull(prefs().getString("phone", null));
        // isFirstUse must be left false, so the login opened here is not treated as a first start.
        assertFalse(prefs().getBoolean("isFirstUse", true));
        assertTrue(activity.isFinishing());
    }
}
