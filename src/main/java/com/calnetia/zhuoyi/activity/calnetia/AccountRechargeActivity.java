/*
 * Recharge screen with two tabs, by money and by card, each backed by a lazily created fragment in
 * one shared container. The balance stored in the "calnetia" preferences is shown at the top, the
 * by-money tab is selected during onCreate, and the history button opens
 * AccountRechargeHistoryActivity. Switching tabs hides the current fragment and adds or shows the
 * chosen one, so each fragment keeps its state between switches.
 */
package com.calnetia.zhuoyi.activity.calnetia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.fragment.calnetia.AccountRechargeFragmentByCard;
import com.calnetia.zhuoyi.fragment.calnetia.AccountRechargeFragmentByMoney;
import com.calnetia.zhuoyi.view.awesome.AwesomeTextView;

/**
 * 充值 Activity
 */
public class AccountRechargeActivity extends BaseActivity {
    /**
     * Selected tab; its child 0 is the label and child 1 the underline that onTabClick recolours.
     */
    private ViewGroup mCurrentTab;
    /**
     * Fragment currently shown; switchFragment hides it first.
     */
    private Fragment mCurrentFragment;

    private Fragment rechargeByMoney, rechargeByCard;
    private AwesomeTextView showRechargeHistory;

    private TextView moneyBalance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calnetia_account_recharge);
        SharedPreferences sp = getSharedPreferences("calnetia", Context.MODE_PRIVATE);
        // Null when no balance has been stored yet, which leaves the text empty.
        String balance = sp.getString("balance", null);
        moneyBalance = (TextView) findViewById(R.id.money_all);
        moneyBalance.setText(balance);

        // Runs before the first onTabClick, which adds new fragment instances to this same
        // container.
        removeRestoredFragments(savedInstanceState, R.id.fragment_container_account_recharge);
        // Selects the default tab; mCurrentTab is still null, so no previous tab is reset.
        onTabClick(findViewById(R.id.tab_by_money));
        showRechargeHistory = (AwesomeTextView) findViewById(R.id.btn_account_recharge_history);
        showRechargeHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountRechargeActivity.this, AccountRechargeHistoryActivity.class);
                startActivity(intent);
            }
        });
    }


    public void onBackButtonClicked(View view) {
        finish();
    }

    public void onTabClick(View view) {
        // Clicking the already selected tab does nothing.
        if (view != mCurrentTab) {
            if (mCurrentTab != null) {
                // Resets the previous tab to the unselected label and underline colours.
                mCurrentTab.getChildAt(0).setSelected(false);
                ((TextView) mCurrentTab.getChildAt(0)).setTextColor(
                        getResources().getColor(R.color.tab_font_color));
                mCurrentTab.getChildAt(1).setBackgroundColor(
                        getResources().getColor(R.color.theme_color_qianse));
            }

            mCurrentTab = (ViewGroup) view;
            mCurrentTab.getChildAt(0).setSelected(true);
            ((TextView) mCurrentTab.getChildAt(0)).setTextColor(
                    getResources().getColor(R.color.theme_color));
            mCurrentTab.getChildAt(1).setBackgroundColor(getResources().getColor(R.color.theme_color));
            // The view id must be tab_by_money or tab_by_card; any other id hides the current
            // fragment and shows nothing.
            switchFragment(view.getId());
        }
    }

    private void switchFragment(@IdRes int id) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (mCurrentFragment != null) {
            ft.hide(mCurrentFragment);
        }

        switch (id) {
            case R.id.tab_by_money:
                if (rechargeByMoney == null) {
                    rechargeByMoney = AccountRechargeFragmentByMoney.newInstance();
                }

                // The isAdded check keeps the same fragment from being added twice when its tab is
                // revisited.
                if (!rechargeByMoney.isAdded()) {
                    ft.add(R.id.fragment_container_account_recharge, rechargeByMoney);
                }

                ft.show(rechargeByMoney);
                mCurrentFragment = rechargeByMoney;
                break;
            case R.id.tab_by_card:
                if (rechargeByCard == null) {
                    rechargeByCard = AccountRechargeFragmentByCard.newInstance();
                }

                if (!rechargeByCard.isAdded()) {
                    ft.add(R.id.fragment_container_account_recharge, rechargeByCard);
                }

                ft.show(rechargeByCard);
                mCurrentFragment = rechargeByCard;
                break;
        }

        ft.commit();
    }
}
