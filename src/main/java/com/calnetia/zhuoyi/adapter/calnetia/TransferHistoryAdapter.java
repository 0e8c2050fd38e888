/*
 * Lists balance transfers, one row per Transfer, showing the date, direction, amount and
 * counterpart phone. The type string picks the direction: "0" is an incoming transfer shown in
 * green, and any other value an outgoing one shown in red.
 */
package com.calnetia.zhuoyi.adapter.calnetia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.model.calnetia.Transfer;

import java.util.List;

public class TransferHistoryAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<Transfer> mTransfer;

	public TransferHistoryAdapter(Context context, List<Transfer> transferList) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mTransfer = transferList;
	}

	@Override
	public int getCount() {
		return mTransfer.size();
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
		View view = mInflater.inflate(R.layout.item_calnetia_transfer_history, null);
		Transfer transfer = mTransfer.get(position);
		// A null entry is left with the layout's default texts.
		if (transfer != null) {
			TextView date = (TextView) view.findViewById(R.id.date);
			TextView operation = (TextView) view.findViewById(R.id.operation);
			TextView money = (TextView) view.findViewById(R.id.money);
            TextView phone = (TextView) view.findViewById(R.id.phone);
			date.setText(transfer.getTime());
            // equals is called on getType, so the type must not be null; a type such as "1" takes
            // the outgoing branch.
            if (transfer.getType().equals("0")) {
                operation.setText(R.string.transfer_in);
                // Amount and phone share the direction's color, so the whole row reads as one
                // direction.
                money.setTextColor(mContext.getResources().getColor(R.color.green));
                money.setText(transfer.getAmount());
                phone.setTextColor(mContext.getResources().getColor(R.color.green));
                phone.setText(transfer.getPhone());
            } else {
                operation.setText(R.string.transfer_out);
                money.setTextColor(mContext.getResources().getColor(R.color.red));
                money.setText(transfer.getAmount());
                phone.setTextColor(mContext.getResources().getColor(R.color.red));
                phone.setText(transfer.getPhone());
            }
		}
		return view;
	}
}
