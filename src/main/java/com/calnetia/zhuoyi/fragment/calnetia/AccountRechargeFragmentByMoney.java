/*
 * Shows six fixed top-up amounts as selectable text views and passes the chosen amount on to
 * AccountPaymentActivity. Each amount view's click stores its value in money and calls changeType,
 * which restyles every view in mPriceList so that only the clicked one looks selected. The
 * recharge button does nothing but warn while money is still 0. Otherwise it starts the payment
 * screen for a result with request code 100, and a result of 100 for that request finishes the
 * host activity.
 */
package com.calnetia.zhuoyi.fragment.calnetia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.calnetia.AccountPaymentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 账户充值的充值银联小额充值界面
 */
public class AccountRechargeFragmentByMoney extends Fragment {


    /**
     * Amount of the last tapped option in whole units; 0 means no option has been tapped yet,
     * which the recharge button checks.
     */
    private int money = 0;
    private TextView recharge10;
    private TextView recharge30;
    private TextView recharge50;
    private TextView recharge100;
    private TextView recharge200;
    private TextView recharge500;
    private Button recharge;
    /**
     * Filled in onActivityCreated with all six views; changeType walks this list, so a view left
     * out would never change style.
     */
    private List<TextView> mPriceList = new ArrayList<TextView>();

    public static AccountRechargeFragmentByMoney newInstance() {
        return new AccountRechargeFragmentByMoney();
    }

    public AccountRechargeFragmentByMoney() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calnetia_account_recharge_by_money, container, false);
    }

    //实现点击变色
    private void changeType(TextView textView) {
        // Identity comparison: exactly the passed view gets the clicked border and white text, and
        // all the others are reset, so the previous choice is cleared without being tracked.
        for (TextView tv : mPriceList) {
            if (tv == textView) {
                tv.setBackgroundResource(R.drawable.text_view_border_click);
                tv.setTextColor(getResources().getColor(R.color.white));
            } else {
                tv.setBackgroundResource(R.drawable.text_view_border);
                tv.setTextColor(getResources().getColor(R.color.theme_color));
            }
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //初始化
        recharge10 = (TextView)getView().findViewById(R.id.recharge_10);
        recharge30 = (TextView)getView().findViewById(R.id.recharge_30);
        recharge500 = (TextView)getView().findViewById(R.id.recharge_500);
        recharge50 = (TextView)getView().findViewById(R.id.recharge_50);
        recharge100 = (TextView)getView().findViewById(R.id.recharge_100);
        recharge200 = (TextView)getView().findViewById(R.id.recharge_200);
        // Adding every view here is what lets changeType reset the other five when one is tapped.
        mPriceList.add(recharge10);
        mPriceList.add(recharge30);
        mPriceList.add(recharge50);
        mPriceList.add(recharge100);
        mPriceList.add(recharge200);
        mPriceList.add(recharge500);
        recharge10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each listener sets the amount first and then restyles; tapping 30 after 10
                // leaves money at 30 and only the 30 view highlighted.
                money = 10;
                changeType(recharge10);
            }
        });
        recharge30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                money = 30;
                changeType(recharge30);
            }
        });
        recharge50.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                money = 50;
                changeType(recharge50);
            }
        });
        recharge100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                money = 100;
                changeType(recharge100);
            }
        });
        recharge200.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                money = 200;
                changeType(recharge200);
            }
        });
        recharge500.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                money = 500;
                changeType(recharge500);
            }
        });
        //获取充值金额
        recharge = (Button)getView().findViewById(R.id.recharge_by_money);
        recharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards the initial state. After any tap money is one of 10, 30, 50, 100, 200 or
                // 500, so this branch fires only before the first selection.
                if (money <= 0) {
                    Toast.makeText(getActivity(),R.string.select_amount,Toast.LENGTH_SHORT).show();
                } else {
                    //定义点击充值后页面跳转
                    Intent i = new Intent(getActivity(),AccountPaymentActivity.class);
                    // Sent as a string under the key "money", e.g. "50" for the 50 option.
                    i.putExtra("money",String.valueOf(money));
                    // Request code 100 is what onActivityResult matches on.
                    startActivityForResult(i,100);
                }

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must be 100. Any other result leaves this screen open with the chosen amount
        // still selected.
        if (requestCode == 100 && resultCode == 100) {
            getActivity().finish();
        }
    }

}
