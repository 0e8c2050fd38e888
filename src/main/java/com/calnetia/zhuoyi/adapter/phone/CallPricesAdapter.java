/*
 * Binds country call rates to rows: the name, a per-minute price and, above the first country of
 * each sort letter, a letter header. Every row asks getPositionForSection, which scans from the
 * top. The list must therefore already be sorted by sort letter for the headers and SideBar jumps
 * to line up.
 */
package com.calnetia.zhuoyi.adapter.phone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.model.phone.CallPrice;

import java.util.List;

/**
 * The call rate of each country, sorted by sort letter like the contacts: the first country of a
 * letter shows the letter, and getPositionForSection finds it for the SideBar.
 */
public class CallPricesAdapter extends BaseAdapter {
    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Not final because updateListView replaces it. It may be null, and getCount then reports an
     * empty list.
     */
    private List<CallPrice> mCallPrices;

    public CallPricesAdapter(Context context, List<CallPrice> callPrices) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mCallPrices = callPrices;
    }

    /** Shows another list, e.g. the countries that match a filter. */
    public void updateListView(List<CallPrice> callPrices) {
        mCallPrices = callPrices;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCallPrices == null ? 0 : mCallPrices.size();
    }

    @Override
    public CallPrice getItem(int position) {
        return mCallPrices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** The position of the first country under the letter, or -1 when there is none. */
    public int getPositionForSection(char section) {
        for (int i = 0; i < getCount(); i++) {
            String letter = mCallPrices.get(i).getSortLetter();
            // Only the upper-cased first character counts, so the section passed in must be upper
            // case. With letters [A, a, B], 'A' gives 0, 'B' gives 2 and 'C' gives -1.
            if (letter != null && !letter.isEmpty() && letter.toUpperCase().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : mInflater.inflate(R.layout.item_phone_call_price, parent, false);
        CallPrice callPrice = mCallPrices.get(position);
        TextView catalog = (TextView) view.findViewById(R.id.price_catalog);
        TextView country = (TextView) view.findViewById(R.id.price_country);
        TextView price = (TextView) view.findViewById(R.id.price_value);
        String letter = callPrice.getSortLetter();
        // A row shows the header only when it is the first match for its letter. With [A, a, B],
        // rows 0 and 2 show headers and row 1 hides its own.
        if (letter != null && !letter.isEmpty() && position == getPositionForSection(letter.toUpperCase().charAt(0))) {
            catalog.setVisibility(View.VISIBLE);
            catalog.setText(letter);
        } else {
            catalog.setVisibility(View.GONE);
        }
        country.setText(callPrice.getName());
        // The numeric price goes through String.valueOf into the call_price_per_minute format
        // string.
        price.setText(mContext.getString(R.string.call_price_per_minute, String.valueOf(callPrice.getCallPrice())));
        return view;
    }
}
