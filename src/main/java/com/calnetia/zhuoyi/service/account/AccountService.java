/*
 * Logs the user out with one POST queued under the caller's tag, then runs the same local cleanup
 * whether the server answers or the request fails, so an unreachable server still leaves the user
 * signed out here. The cleanup clears preferences, deactivates the M800 user, drops the JPush
 * token and opens a fresh login screen.
 */
package com.calnetia.zhuoyi.service.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calnetia.zhuoyi.activity.account.LoginActivity;
import com.calnetia.zhuoyi.service.BaseService;
import com.calnetia.zhuoyi.service.JPushService;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.CalneTiaJsonObjectRequest;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.M800Util;
import com.calnetia.zhuoyi.util.VolleyHelper;

import org.json.JSONObject;

public class AccountService extends BaseService {

    /**
     * Tells the server (LOGOUT, with the session's headers), then ends the session here whatever
     * the answer: the "calnetia" preferences are cleared but for isFirstUse=false, the M800 user is
     * deactivated, the JPush id is to be sent again for the next user, and the login screen
     * replaces every open screen.
     */
    public void doLogout(final Activity activity, String tag) {
        VolleyHelper.addToRequestQueue(new CalneTiaJsonObjectRequest(Request.Method.POST, ApiUrlHelper.LOGOUT,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        endSession(activity);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only logged; the error takes the same path as success.
                        LogUtils.e(error.getMessage());
                        endSession(activity);
                    }
                }), tag);
    }

    private void endSession(Activity activity) {
        SharedPreferences.Editor editor = activity.getSharedPreferences("calnetia", Context.MODE_PRIVATE).edit();
        // An Editor applies clear before its puts whatever the call order, so isFirstUse is
        // written after the wipe and survives.
        editor.clear();
        editor.putBoolean("isFirstUse", false);
        editor.apply();

        M800Util.deactivateUser();
        JPushService.clearJPushToken(activity);

        Intent intent = new Intent(activity, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK removes every screen of the task, so Back cannot return to a
        // signed-in screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        // Also ends the calling screen itself.
        activity.finish();
    }
}
