/*
 * Builds one row per bill in the caller's list, with carrier, name, validity period, a
 * Picasso-loaded icon and the computed cost. The marker's color is set only when a row is
 * inflated. Code that flips a bill's clicked flag therefore has to make the list redraw before the
 * new color shows.
 */
package com.calnetia.zhuoyi.adapter.personal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.model.personal.Bill;
import com.calnetia.zhuoyi.view.awesome.AwesomeTextView;
import com.calnetia.zhuoyi.view.round.CircleImageView;

import java.util.List;

/**
 * Lists bills for receipt selection. Each row shows the cost and a marker colored by the bill's
 * clicked state.
 */
public class ReceiptByBillAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<Bill> bills;
    private Context mContext;
    private TextView moneyApply;
    private TextView restMoney;
    private double price =0.0;

    /**
     * money and rest are views owned by the screen that creates the adapter; the constructor only
     * keeps references to them.
     */
    public ReceiptByBillAdapter(Context context, List<Bill> bills,TextView money,TextView rest) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.bills = bills;
        moneyApply = money;
        restMoney = rest;
    }

    @Override
    public int getCount() {
        return bills.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.item_personal_receipt_by_bill, null);
        Bill bill = bills.get(position);
        if (bill != null) {
            TextView providerLocation = (TextView) view.findViewById(R.id.money_1);
            TextView providerLocation2 = (TextView) view.findViewById(R.id.money_2);
            CircleImageView icon = (CircleImageView) view.findViewById(R.id.flag);
            TextView carrier = (TextView) view.findViewById(R.id.title);
            TextView name = (TextView) view.findViewById(R.id.description);
            TextView startEnd = (TextView) view.findViewById(R.id.expire);
            AwesomeTextView redPoint = (AwesomeTextView) view.findViewById(R.id.bill_clicked);
            // Both money fields show what the purchase cost, price times quantity, to two decimals.
            String cost = String.format("%.2f", Double.parseDouble(bill.getPrice()) * Double.parseDouble(bill.getQuantity()));
            providerLocation.setText(cost);
            providerLocation2.setText(cost);
            Picasso.with(mContext).load(bill.getIconUrl()).into(icon);
            carrier.setText(bill.getCarrier());
            name.setText(bill.getName());
            startEnd.setText(mContext.getString(R.string.period_of_validity) + bill.getStartEnd());
            // Green marks a bill whose clicked flag is set and light gray one whose flag is clear.
            // Every fresh row takes one of the two colors, so no stale color carries over.
            if (bill.isClicked()) {
                redPoint.setTextColor(mContext.getResources().getColor(R.color.green));
            } else {
                redPoint.setTextColor(mContext.getResources().getColor(R.color.lightgray));
            }

        }
        return view;
    }
}
