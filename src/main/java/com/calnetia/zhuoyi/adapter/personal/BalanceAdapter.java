/*
 * Turns a caller-supplied list of balance records into list rows, each showing the record's time,
 * its name and a colored amount. getCount sorts that list in place before it reports the size, so
 * the records getView reads by position run newest first. Because the same list reference is kept,
 * the caller's own list is reordered too.
 */
package com.calnetia.zhuoyi.adapter.personal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.model.personal.RecordAll;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BalanceAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<RecordAll> mRecords;
    private Context mContext;
    private ImageView redpoint;

    public BalanceAdapter(Context context, List<RecordAll> allRecords) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mRecords = allRecords;
    }

    @Override
    public int getCount() {
        // Descending order: the arguments are swapped, so a later time sorts before an earlier
        // one.
        Comparator<RecordAll> comparator = new Comparator<RecordAll>() {
            @Override
            public int compare(RecordAll lhs, RecordAll rhs) {
                return rhs.getTime().compareTo(lhs.getTime());
            }
        };
        // Sorting every time the count is asked for keeps getView's positions in newest-first
        // order, even after records are added to the shared list.
        Collections.sort(mRecords, comparator);
        return mRecords.size();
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
        View view = mInflater.inflate(R.layout.item_personal_balance, null);
        RecordAll record = mRecords.get(position);
        if (record != null) {
            TextView date = (TextView) view.findViewById(R.id.date);
            TextView money = (TextView) view.findViewById(R.id.money);
            TextView operation = (TextView) view.findViewById(R.id.operation);
            date.setText(record.getTime());
            // The first operation literal gets red text and a "- " prefix, so money 5.00 shows as
            // - 5.00. The second gets red text with the amount as stored. Any other operation
            // keeps the layout's text color.
            if (record.getOperation().equals("消费操作")) {
                money.setTextColor(mContext.getResources().getColor(R.color.red));
                money.setText("- " + record.getMoney());
            } else if (record.getOperation().equals("转赠操作转出")) {
                money.setTextColor(mContext.getResources().getColor(R.color.red));
                money.setText(record.getMoney());
            } else {
                money.setText(record.getMoney());
            }
            operation.setText(record.getName());
        }
        return view;
    }
}
