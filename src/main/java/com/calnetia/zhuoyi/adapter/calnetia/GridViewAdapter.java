/*
 * Fills a grid of areas, one cell per Area, with its name, an icon loaded by Picasso, and the
 * current time as seen in that area's time zone. Tapping a cell opens AreaPackageActivity with the
 * area's code, name and background.
 */
package com.calnetia.zhuoyi.adapter.calnetia;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.market.AreaPackageActivity;
import com.calnetia.zhuoyi.model.market.Area;
import com.calnetia.zhuoyi.view.round.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class GridViewAdapter extends BaseAdapter {
    private List<Area> mList;
    private LayoutInflater mInflater;
    private Context mContext;

    @Override
    public int getCount() {
        return mList.size();
    }

    public GridViewAdapter(Context context, List<Area> list) {
        mList = list;
        mInflater = LayoutInflater.from(context);
        mContext = context;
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
        final Area area = mList.get(position);
        View item = mInflater.inflate(R.layout.item_market_area_item, null);
        TextView titleView = (TextView) item.findViewById(R.id.title);
        titleView.setText(area.getName());

        CircleImageView flag = (CircleImageView) item.findViewById(R.id.flag);
        Picasso.with(mContext).load(area.getIcon()).into(flag);

        TextView dateTime = (TextView) item.findViewById(R.id.date_time);
        // The clock text is computed from the current time when the cell is built, so it changes
        // only when the grid builds the cell again.
        dateTime.setText(getAreaDateTime(area.getUpdateTime(), area.getTimeZone()));

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AreaPackageActivity.class);
                // The extras are keyed "area_code", "name" and "background" for
                // AreaPackageActivity to read.
                intent.putExtra("area_code", area.getCode());
                intent.putExtra("name", area.getName());
                intent.putExtra("background", area.getBackground());
                mContext.startActivity(intent);
            }
        });
        return item;
    }

    // Formats the current time in the area's time zone; the offset may carry its own sign
    private String getAreaDateTime(String datetimeSource, String timeZoneSource) {
        Date date = new Date(System.currentTimeMillis());
        // The pattern gives month, day and 24-hour time, with no year.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
        // A value containing a minus is used as is, and any other gets a plus prepended: "8"
        // becomes "GMT+8" and "-5:30" stays "GMT-5:30". TimeZone.getTimeZone falls back to GMT for
        // an ID it cannot parse, and a null zone string throws on contains.
        if (timeZoneSource.contains("-")) {
            sdf.setTimeZone(TimeZone.getTimeZone("GMT" + timeZoneSource));
        } else {
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+" + timeZoneSource));
        }
        return sdf.format(date.getTime());
    }
}
