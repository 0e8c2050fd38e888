/*
 * Builds the settings screen and wires its three rows. Two rows open other screens with plain
 * intents. The logout row shows a progress overlay and hands the logout to AccountService under
 * this activity's TAG. onDestroy passes that same TAG to VolleyHelper, so anything still queued
 * under it when the screen closes is cancelled.
 */
package com.calnetia.zhuoyi.activity.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.service.account.AccountService;
import com.calnetia.zhuoyi.util.VolleyHelper;
import com.calnetia.zhuoyi.view.ProgressHUD;

/**
 * Settings: change the password, read the member privileges, and log out (AccountService tells
 * the server with LOGOUT, ends the session here and opens the login screen).
 */
public class SettingActivity extends BaseActivity {

    /**
     * This tag links the logout call to the cancel in onDestroy, so both must use the same value.
     */
    private static final String TAG = "SettingActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_setting);

        findViewById(R.id.setting_change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, ChangePasswordActivity.class));
            }
        });
        findViewById(R.id.setting_privilege).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, PrivilegeActivity.class));
            }
        });
        findViewById(R.id.setting_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressHUD.show(SettingActivity.this, getString(R.string.logging_out), false, null);
                // The activity itself is the context and TAG is the request tag, so the cancel in
                // onDestroy can reach this request.
                new AccountService().doLogout(SettingActivity.this, TAG);
            }
        });
    }

    @Override
    protected void onDestroy() {
        VolleyHelper.cancelPendingRequest(TAG);
        super.onDestroy();
    }

    /**
     * Only closes the screen; onDestroy still runs and cancels the pending requests.
     */
    public void onBackButtonClicked(View view) {
        finish();
    }
}
