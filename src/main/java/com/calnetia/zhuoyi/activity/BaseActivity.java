package com.calnetia.zhuoyi.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Base of every screen of the app. A FragmentActivity, so screens host support fragments
 * (getSupportFragmentManager, startActivityFromFragment) and ask for runtime permissions.
 */
public class BaseActivity extends FragmentActivity {
}
