/*
 * Ends the login session when a server JSON response carries errorCode -10. In that case pending
 * requests are cancelled and the login screen opens as the root of a fresh task. The "calnetia"
 * preferences are wiped and the push registration is dropped, and then the current activity
 * finishes. Any other code leaves everything unchanged.
 */
package com.calnetia.zhuoyi.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.calnetia.zhuoyi.activity.account.LoginActivity;
import com.calnetia.zhuoyi.service.JPushService;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionUtil {

    public static void checkSessionInvalid(final Activity currentActivity,
            JSONObject response) {
        try {
            // A response without an integer errorCode throws JSONException, which is only printed,
            // so the session stays.
            if (response.getInt("errorCode") == -10) {

                VolleyHelper.cancelAllPendingRequest();
                Intent intent = new Intent(currentActivity,
                        LoginActivity.class);
                // CLEAR_TASK together with NEW_TASK removes every activity already in the task, so
                // Back cannot return to the logged-in screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                currentActivity.startActivity(intent);
                Toast.makeText(currentActivity, "登录超时请重新登录",
                        Toast.LENGTH_SHORT).show();

                SharedPreferences sharedPref = currentActivity
                        .getSharedPreferences(
                                "calnetia",
                                Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                // Within one editor, clear() is applied before the puts. So every "calnetia" key
                // is removed, including phone and push token, and isFirstUse is kept as false.
                editor.clear();
                editor.putBoolean("isFirstUse", false);
                editor.apply();

                M800Util.deactivateUser();
                // The next user's SDK session gets the JPush id again.
                JPushService.clearJPushToken(currentActivity);

                if (currentActivity != null) {

                    currentActivity.finish();

                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
