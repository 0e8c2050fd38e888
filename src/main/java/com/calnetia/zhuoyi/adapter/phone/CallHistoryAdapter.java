/*
 * Renders call records as rows with an icon, a display name, a short start time and a duration in
 * words. getView picks the icon from the record's call-in flag and its H:MM:SS duration string. It
 * falls back from the contact name to a raw number, then splits the duration into parts, each
 * labelled with its unit.
 */
package com.calnetia.zhuoyi.adapter.phone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.model.phone.CallRecord;
import com.calnetia.zhuoyi.util.TimeUtils;

import java.util.List;

public class CallHistoryAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<CallRecord> callRecordList;
    private Context mContext;

    public CallHistoryAdapter(Context context, List<CallRecord> callRecordList) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.callRecordList = callRecordList;
    }

    @Override
    public int getCount() {
        return callRecordList.size();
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
        View view = mInflater.inflate(R.layout.item_phone_call_history, null);
        CallRecord callRecord = callRecordList.get(position);
        if (callRecord != null) {
            TextView callee = (TextView) view.findViewById(R.id.callee_name);
            TextView time = (TextView) view.findViewById(R.id.call_time);
            TextView time_2 = (TextView) view.findViewById(R.id.call_time_2);
            ImageView type = (ImageView) view.findViewById(R.id.call_type);
            // A call-in flag of "0" selects the first pair of drawables, and any other value
            // selects the second. Within each pair, only a duration of exactly "0:00:00" picks the
            // first drawable, so a string such as "00:00:00" counts as nonzero.
            if (callRecord.getIsCallIn().equals("0")) {
                if (callRecord.getCallTime().equals("0:00:00")) {
                    type.setImageDrawable(mContext.getResources().getDrawable(R.drawable.call_connect_fail));
                } else {
                    type.setImageDrawable(mContext.getResources().getDrawable(R.drawable.call_connect_success));
                }
            } else {
                if (callRecord.getCallTime().equals("0:00:00")) {
                    type.setImageDrawable(mContext.getResources().getDrawable(R.drawable.call_not_listen));
                } else {
                    type.setImageDrawable(mContext.getResources().getDrawable(R.drawable.call_listen));
                }
            }
            // A null or empty name falls back to a number: the callee when the flag is "0",
            // otherwise the caller.
            if (callRecord.getName() != null && !callRecord.getName().isEmpty()) {
                callee.setText(callRecord.getName());
            } else if (callRecord.getIsCallIn().equals("0")) {
                callee.setText(callRecord.getCallee());
            } else {
                callee.setText(callRecord.getCaller());
            }
            time.setText(TimeUtils.getShortTime(callRecord.getStartTime()));

            // The duration needs at least three colon-separated fields, or reading track[1] or
            // track[2] throws.
            String[] track = callRecord.getCallTime().split(":");
            String hr = track[0];
            String min = track[1];
            String sec = track[2];
            // Leading zero units are dropped and the first nonzero unit starts the text. "0:03:07"
            // shows 3 minutes 7 seconds, "1:00:05" keeps the zero as 1 hour 0 minutes 5 seconds,
            // and "0:00:00" leaves the field blank. Integer.valueOf strips padding, so "07" prints
            // as 7.
            if (Integer.valueOf(hr) != 0) {
                time_2.setText(Integer.valueOf(hr) + mContext.getString(R.string.hour) +
                        Integer.valueOf(min) + mContext.getString(R.string.minute) +
                        Integer.valueOf(sec) + mContext.getString(R.string.second));
            } else if (Integer.valueOf(min) != 0) {
                time_2.setText(Integer.valueOf(min) + mContext.getString(R.string.minute) +
                        Integer.valueOf(sec) + mContext.getString(R.string.second));
            } else if (Integer.valueOf(sec) != 0) {
                time_2.setText(Integer.valueOf(sec) + mContext.getString(R.string.second));
            } else {
                time_2.setText(null);
            }
        }
        return view;
    }
}
