/*
 * Shows province names as one-text rows read straight from the caller's list, which is kept by
 * reference, not copied. Changes to that list appear once the caller calls notifyDataSetChanged.
 */
package com.calnetia.zhuoyi.adapter.market;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calnetia.zhuoyi.R;

import java.util.List;

/**
 * The provinces to deliver a SIM card to; getItem gives the province name.
 */
public class RegionAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final List<String> mRegions;

    public RegionAdapter(Context context, List<String> regions) {
        mInflater = LayoutInflater.from(context);
        mRegions = regions;
    }

    @Override
    public int getCount() {
        return mRegions.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the String itself, so a selection listener can read the chosen province
        // directly.
        return mRegions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given. Otherwise it inflates against the parent
        // without attaching, so the XML layout params apply.
        View view = convertView != null ? convertView : mInflater.inflate(R.layout.item_region, parent, false);
        ((TextView) view.findViewById(R.id.region_name)).setText(mRegions.get(position));
        return view;
    }
}
