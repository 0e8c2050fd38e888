/*
 * Hosts two receipt tabs, by money and by bill, each backed by a fragment in one container.
 * Fragments are switched by hiding and showing rather than replacing, so a hidden one keeps its
 * view. onTabClick restyles the tab headers and calls switchFragment, and onCreate always starts
 * on the money tab. Fragments are added with tags so they can be found again after the activity is
 * recreated.
 */
package com.calnetia.zhuoyi.activity.personal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.fragment.personal.ReceiptFragmentByBill;
import com.calnetia.zhuoyi.fragment.personal.ReceiptFragmentByMoney;
import com.calnetia.zhuoyi.view.awesome.AwesomeTextView;

public class ReceiptActivity extends BaseActivity {

    /**
     * Tab header currently selected; it is null until the first onTabClick.
     */
    private ViewGroup mCurrentTab;
    /**
     * Fragment currently shown; switchFragment hides it before showing another.
     */
    private Fragment mCurrentFragment;

    private Fragment receiptByMoney;
    private Fragment receiptByBill;

    private AwesomeTextView showReceiptHistory;

    private static final String TAG_BY_MONEY = "receipt_by_money";
    private static final String TAG_BY_BILL = "receipt_by_bill";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_receipt);

        // After recreation the fragment manager has already restored the tagged fragments, so they
        // are looked up instead of created again. The bill fragment becomes current so that the
        // switch below hides it.
        if (savedInstanceState != null) {
            receiptByMoney = getSupportFragmentManager().findFragmentByTag(TAG_BY_MONEY);
            receiptByBill = getSupportFragmentManager().findFragmentByTag(TAG_BY_BILL);
            if (receiptByBill != null) {
                mCurrentFragment = receiptByBill;
            }
        }

        // Selects the money tab on every creation, including after recreation.
        onTabClick(findViewById(R.id.tab_by_money));

        showReceiptHistory = (AwesomeTextView) findViewById(R.id.btn_receipt_history);
        showReceiptHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReceiptActivity.this, ReceiptHistoryActivity.class);
                startActivity(intent);
            }
        });
    }

    public void onBackButtonClicked(View view) {
        finish();
    }

    public void onTabClick(View view) {
        // Tapping the tab that is already selected does nothing, which avoids an empty
        // transaction.
        if (view == mCurrentTab) {
            return;
        }
        if (mCurrentTab != null) {
            // Each tab is a ViewGroup whose first child is the TextView label and second child the
            // underline; the old tab gets back the plain colors.
            mCurrentTab.getChildAt(0).setSelected(false);
            ((TextView) mCurrentTab.getChildAt(0)).setTextColor(getResources().getColor(R.color.tab_font_color));
            mCurrentTab.getChildAt(1).setBackgroundColor(getResources().getColor(R.color.wheat));
        }
        mCurrentTab = (ViewGroup) view;
        mCurrentTab.getChildAt(0).setSelected(true);
        ((TextView) mCurrentTab.getChildAt(0)).setTextColor(getResources().getColor(R.color.theme_color));
        mCurrentTab.getChildAt(1).setBackgroundColor(getResources().getColor(R.color.theme_color));
        switchFragment(view.getId());
    }

    private void switchFragment(int resId) {
        FragmentTransaction ftx = getSupportFragmentManager().beginTransaction();
        if (mCurrentFragment != null) {
            ftx.hide(mCurrentFragment);
        }
        switch (resId) {
            case R.id.tab_by_money:
                if (receiptByMoney == null) {
                    receiptByMoney = ReceiptFragmentByMoney.newInstance();
                }
                // A restored or earlier added fragment is already in the container, so only a new
                // one is added, under its tag.
                if (!receiptByMoney.isAdded()) {
                    ftx.add(R.id.fragment_container_receipt, receiptByMoney, TAG_BY_MONEY);
                }
                ftx.show(receiptByMoney);
                mCurrentFragment = receiptByMoney;
                break;
            case R.id.tab_by_bill:
                if (receiptByBill == null) {
                    receiptByBill = ReceiptFragmentByBill.newInstance();
                }
                if (!receiptByBill.isAdded()) {
                    ftx.add(R.id.fragment_container_receipt, receiptByBill, TAG_BY_BILL);
                }
                ftx.show(receiptByBill);
                mCurrentFragment = receiptByBill;
                break;
            // Other ids only hide the current fragment and show nothing.
            default:
                break;
        }
        ftx.commit();
    }
}
