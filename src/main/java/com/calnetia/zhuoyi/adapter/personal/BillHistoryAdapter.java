/*
 * Builds one row per bill in the caller's list, showing the status, carrier, name and validity
 * period, a remote icon loaded through Picasso, and a total derived from price and quantity. Rows
 * are read from the list by position, so the list's order is the display order.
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
import com.calnetia.zhuoyi.view.round.CircleImageView;

import java.util.List;

public class BillHistoryAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<Bill> bills;
    private Context mContext;

    public BillHistoryAdapter(Context context, List<Bill> bills) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.bills = bills;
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
        View view = mInflater.inflate(R.layout.item_personal_bill_history, null);
        Bill bill = bills.get(position);
        if (bill != null) {
            TextView statusString = (TextView) view.findViewById(R.id.status_string);
            TextView providerLocation = (TextView) view.findViewById(R.id.money);
            CircleImageView icon = (CircleImageView) view.findViewById(R.id.flag);
            TextView carrier = (TextView) view.findViewById(R.id.title);
            TextView name = (TextView) view.findViewById(R.id.name);
            TextView startEnd = (TextView) view.findViewById(R.id.expire);
            // Price and quantity arrive as strings and are parsed here. A value Double.parseDouble
            // cannot read throws out of getView, and the row is not built.
            double price = Double.parseDouble(bill.getPrice());
            double quantity = Double.parseDouble(bill.getQuantity());
            statusString.setText(bill.getStatusStr());
            // The total is price times quantity, with the ￥ sign and two decimals: price 12.5 and
            // quantity 2 give ￥25.00.
            providerLocation.setText("￥" + String.format("%.2f", price * quantity));
            Picasso.with(mContext).load(bill.getIconUrl()).into(icon);
            carrier.setText(bill.getCarrier());
            name.setText(bill.getName());
            // The validity label comes from a string resource, and the bill's period text is
            // appended right after it with no separator added here.
            startEnd.setText(mContext.getString(R.string.period_of_validity) + bill.getStartEnd());
        }
        return view;
    }
}
