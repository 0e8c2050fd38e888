/*
 * Supplies four fixed step images as list rows. The count comes from STEPS, and each row loads its
 * drawable through Picasso into the row's iv_pic image.
 */
package com.calnetia.zhuoyi.adapter.calnetia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.calnetia.zhuoyi.R;
import com.squareup.picasso.Picasso;

/**
 * The thumbnails of the steps for turning on 4G and turning off data roaming, in the order
 * PicDetaiActivity shows them for "from" 1.
 */
public class HorizontalListViewAdapterForDakai4G extends BaseAdapter {
    /**
     * Position i shows STEPS[i], so reordering this array changes which step each thumbnail shows.
     */
    private static final int[] STEPS = {R.drawable.open4g_1_big, R.drawable.open4g_2_big, R.drawable.closeroaming_1_big, R.drawable.closeroaming_2_big};
    private final Context mContext;
    private final LayoutInflater mInflater;

    public HorizontalListViewAdapterForDakai4G(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return STEPS.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the drawable id, so a click handler only learns which step was
        // tapped.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent, so the row gets no layout params from its XML root and
            // the containing list decides them. A recycled row skips this and only gets a new
            // image.
            convertView = mInflater.inflate(R.layout.horizontallistview_item, null);
        }
        ImageView image = (ImageView) convertView.findViewById(R.id.iv_pic);
        // Picasso loads the resource asynchronously, and a new request on a recycled ImageView
        // replaces the earlier one on that view.
        Picasso.with(mContext).load(STEPS[position]).into(image);
        return convertView;
    }
}
