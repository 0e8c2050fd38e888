/*
 * Hosts FragmentJieTingSheZhi in fragment_container and gives the layout a back handler that
 * finishes.
 */
package com.calnetia.zhuoyi.activity.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.fragment.voipcall.FragmentJieTingSheZhi;

public class JietingshezhiActivity extends BaseActivity {

    private Fragment mJietingshezhiFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jietingshezhi);

        // After a recreation the fragment manager restores the fragment itself, so a new one is
        // added only when none is found; otherwise two instances would share the container.
        if (savedInstanceState != null) {
            mJietingshezhiFragment = getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_container);
            if (mJietingshezhiFragment != null) {
                return;
            }
        }
        FragmentTransaction ftx = getSupportFragmentManager()
                .beginTransaction();
        mJietingshezhiFragment = FragmentJieTingSheZhi.newInstance();
        ftx.add(R.id.fragment_container, mJietingshezhiFragment);
        ftx.show(mJietingshezhiFragment);
        ftx.commit();
    }
    public void onBackButtonClicked(View view) {
        finish();
    }
}
