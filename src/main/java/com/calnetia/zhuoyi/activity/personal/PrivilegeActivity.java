/*
 * Shows the fixed privilege layout with no data loading; its back handler simply finishes the
 * activity, returning to the screen that opened it.
 */
package com.calnetia.zhuoyi.activity.personal;

import android.os.Bundle;
import android.view.View;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;

public class PrivilegeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_privilege);
    }

    public void onBackButtonClicked(View view) {
        finish();
    }
}
