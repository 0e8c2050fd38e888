/*
 * Feeds a list view of areas, with one row per area showing its flag image, loaded by Picasso, and
 * its name. Tapping a row opens AreaPackageActivity with the area's code, name and background. If
 * the context is an Activity, it is then finished. updateListView swaps in a new list and redraws,
 * and the size of the list held drives getCount.
 */
package com.calnetia.zhuoyi.adapter.market;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.market.AreaPackageActivity;
import com.calnetia.zhuoyi.model.market.Area;

import java.util.ArrayList;
import java.util.List;

public class CountrySearchlistAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * The constructor always replaces this initial empty list with the list it is given.
     */
    private List<Area> mCountryList = new ArrayList<Area>(); //存放源数据的对象
    private final LayoutInflater mInflater;

    public CountrySearchlistAdapter(Context context, List<Area> areas) {
        this.mContext = context;
        this.mCountryList = areas;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mCountryList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    /**
     * 更新列表
     */
    public void updateListView(List<Area> countryList) {
        this.mCountryList = countryList;
        notifyDataSetChanged();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // The position comes from the list view and stays below getCount, which is the size of the
        // list.
        final Area area = mCountryList.get(position); //当前元素对象
        // A new row is inflated on every call, so convertView is ignored and each row gets its own
        // click listener.
        View v = mInflater.inflate(R.layout.country_item, null);
        TextView countryname = (TextView) v.findViewById(R.id.country_name);
        ImageView countryflag = (ImageView) v.findViewById(R.id.flag);
        Picasso.with(mContext).load(area.getIcon()).into(countryflag);
        countryname.setText(area.getName());
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AreaPackageActivity.class);
                //数据传送给Intent
                intent.putExtra("area_code", area.getCode());
                intent.putExtra("name", area.getName());
                intent.putExtra("background", area.getBackground());
                mContext.startActivity(intent);
                // The cast happens only when the context really is an Activity. With any other
                // context, the new screen is started and nothing is finished.
                if (mContext instanceof Activity) {
                    ((Activity) mContext).finish();
                }
            }
        });

        return v;
    }
}
