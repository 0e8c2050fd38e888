/*
 * Shows the address-book screen from its layout, and its back-button click handler closes the
 * screen.
 */
package com.calnetia.zhuoyi.activity.friends;

import android.os.Bundle;
import android.view.View;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;

public class ContactActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends_address_book);
    }

    /**
     * Takes the clicked View so it fits a click-handler signature; finish() returns to the
     * previous screen.
     */
    public void onBackButtonClicked(View view) {
        finish();
    }
}
