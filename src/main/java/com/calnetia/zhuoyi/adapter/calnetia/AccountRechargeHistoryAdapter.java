/*
 * Shows a list of account recharge records, one row per AccountRecharge, filling the date,
 * operation, amount and order number views of the recharge-history row layout. The list is kept by
 * reference, so getCount follows later changes to it once the adapter is notified.
 */
package com.calnetia.zhuoyi.adapter.calnetia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.model.calnetia.AccountRecharge;

import java.util.List;

public class AccountRechargeHistoryAdapter extends BaseAdapter{
    private Context mContext;
    private LayoutInflater mInflater;
    private List<AccountRecharge> mRecharge;

	public AccountRechargeHistoryAdapter(Context context, List<AccountRecharge> rechargeList) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mRecharge = rechargeList;
	}

	@Override
	public int getCount() {
		return mRecharge.size();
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
		View view = mInflater.inflate(R.layout.item_calnetia_recharge_history, null);
		AccountRecharge recharge = mRecharge.get(position);
		// A null entry still yields a row, left with the layout's default texts.
		if (recharge != null) {
			TextView time = (TextView) view.findViewById(R.id.date);
			TextView operation = (TextView) view.findViewById(R.id.operation);
			TextView money = (TextView) view.findViewById(R.id.money);
            TextView orderNo = (TextView) view.findViewById(R.id.order_number);
			time.setText(recharge.getTime());
            // The operation label joins the record's type name directly with the localized
            // recharge word, with no separator between them.
            operation.setText(recharge.getTypeName() + mContext.getString(R.string.recharge));
			money.setText(recharge.getAmount());
			orderNo.setText(recharge.getOrderNo());
		}
		return view;
	}
}
