/*
 * Decides where a launch goes by reading the stored session, then finishes so that Back never
 * returns to the splash screen.
 */
package com.calnetia.zhuoyi.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.account.LoginActivity;

/**
 * The launcher (the notifications open it too). With a session in the "calnetia" preferences
 * (token and phone both set) it opens MainActivity, else LoginActivity, and closes itself.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        SharedPreferences preferences = getSharedPreferences("calnetia", MODE_PRIVATE);
        String token = preferences.getString("token", "");
        String phone = preferences.getString("phone", "");
        Intent intent;
        // Both values default to the empty string, so a missing key and an empty stored value both
        // count as logged out. A token without a phone, or a phone without a token, is not enough
        // to skip login.
        if (token.isEmpty() || phone.isEmpty()) {
            intent = new Intent(this, LoginActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
            // An open MainActivity is brought back instead of stacking a second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        startActivity(intent);
        finish();
    }
}
