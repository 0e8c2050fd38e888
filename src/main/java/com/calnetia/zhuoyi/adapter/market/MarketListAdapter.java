/*
 * Builds the market list. Position 0 is a header holding a banner slider, a search entry, five
 * continent shortcuts and a grid of hot areas. After it comes one title row per continent,
 * followed by rows of up to four areas. refresh groups areas by continent, in first-seen order,
 * into mKeys and mData and counts the positions. getPositionInfo maps a position back to header,
 * title or area row using the same layout, so the two must change together. getView inflates a
 * fresh view each time and wires clicks that open the search, continent, area and banner screens.
 */
package com.calnetia.zhuoyi.adapter.market;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.squareup.picasso.Picasso;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.market.AreaPackageActivity;
import com.calnetia.zhuoyi.activity.market.CountryListSearchActivity;
import com.calnetia.zhuoyi.activity.calnetia.LiuliangTaocanActivity;
import com.calnetia.zhuoyi.activity.calnetia.WebAdActivity;
import com.calnetia.zhuoyi.adapter.calnetia.GridViewAdapter;
import com.calnetia.zhuoyi.model.market.Area;
import com.calnetia.zhuoyi.model.calnetia.Banner;
import com.calnetia.zhuoyi.util.ImageUtils;
import com.calnetia.zhuoyi.view.ReMeasuredGridView;
import com.calnetia.zhuoyi.view.round.CircleImageView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class MarketListAdapter extends BaseAdapter {
    private static final int ITEM_TYPE_SECTION_BANNER = 0;
    private static final int ITEM_TYPE_SECTION_HEADER = 1;
    private static final int ITEM_TYPE_AREA_ITEM = 2;
    private LayoutInflater mInflater;

    private Context mContext;

    /**
     * Number of list positions: 1 for the header, plus one per continent title, plus one per row
     * of up to four areas. It stays 1 until refresh gets a non-empty list.
     */
    private int count = 1;
    private List<Banner> mBanners;
    /**
     * Areas grouped under their continent. mKeys holds the same keys in first-seen order, and that
     * order fixes the order of the sections.
     */
    public Map<String, List< Area>> mData;//存放源数据的对象
    public List<String> mKeys;
    private List<Area> mCountryList = new ArrayList<Area>();//存放源数据的对象
    /**
     * Hot areas, refilled from mCountryList each time the header is built and handed to the grid
     * adapter as this same list object.
     */
    private List<Area> mRemenList = new ArrayList<Area>();
    public MarketListAdapter(Context context, List<Banner> banners) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mData = new HashMap<>();
        mKeys = new ArrayList<>();
        mBanners = banners;
    }

    public void refresh(List<Area> areas) {
        // A null list is stored as an empty one, so the header loop and the search extras always
        // get a list.
        mCountryList=areas != null ? areas : new ArrayList<Area>();
        List<Area> da=areas;
        // An empty list leaves mKeys, mData and count unchanged.
        if (da==null||da.size() == 0) {
            notifyDataSetChanged();
            return;
        }
        // Rebuilding from scratch lets refresh run again without duplicating sections.
        mKeys.clear();
        mData.clear();
        count = 1;
        for (int i = 0; i < da.size(); i++) {
            Area area = da.get(i);
            List<Area> list = mData.get(area.getContinent());
            if (null == list) {
                list = new ArrayList<>();
                mKeys.add(area.getContinent());
                mData.put(area.getContinent(), list);

                // One position for the new continent's title row.
                count++;
            }
            list.add(area);
            // A new row starts at a continent's 1st, 5th, 9th area and so on. For example, Asia
            // with 5 areas and Europe with 2 give 1 + (1+2) + (1+1) = 6 positions.
            if (list.size() % 4 == 1) {
                count++;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PositionInfo posInfo = getPositionInfo(position);

        final View view;
        if (posInfo.type == ITEM_TYPE_SECTION_BANNER) {
            // The hot list is shared, so it is cleared and rebuilt from the full list each time
            // the header is drawn.
            mRemenList.clear();
            view = mInflater.inflate(R.layout.item_market_title_header, null);
            for (int i = 0; i < mCountryList.size(); i++) {
                Area a = mCountryList.get(i);
                if (a.getIsHot())
                    mRemenList.add(a);
            }
            ReMeasuredGridView remen_drid = (ReMeasuredGridView) view.findViewById(R.id.grid_remen);
            remen_drid.setAdapter(new GridViewAdapter(mContext, mRemenList));
            LinearLayout seachlayout = (LinearLayout) view.findViewById(R.id.serchlinler);
            seachlayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(mContext, CountryListSearchActivity.class);
                    // The cast fails at run time unless the list object implements Serializable,
                    // as ArrayList does.
                    i.putExtra("area", (Serializable) mCountryList);
                    mContext.startActivity(i);
                }
            });
            LinearLayout zhoujilinler = (LinearLayout) view.findViewById(R.id.zhoujixuanze);
            // The zhoujixuanze layout must have at least five LinearLayout children. Each child's
            // index, 0 to 4, is stored as its tag and sent as "continentid".
            for (int i = 0; i < 5; i++) {
                final LinearLayout zhoujichild = (LinearLayout) zhoujilinler.getChildAt(i);
                zhoujichild.setTag(i);
                zhoujichild.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, LiuliangTaocanActivity.class);
                        // Reads the index back from the tag, so tapping the third child sends 2.
                        intent.putExtra("continentid", (int) zhoujichild.getTag());
                        intent.putExtra("area", (Serializable) mCountryList);
                        mContext.startActivity(intent);
                    }
                });
            }
            SliderLayout slider = (SliderLayout) view.findViewById(R.id.slider);
            slider.setDuration(3000);
            // Each banner becomes one slide, and tapping it opens WebAdActivity with the banner's
            // link.
            for (final Banner banner : mBanners) {
                final DefaultSliderView sliderView = new DefaultSliderView(mContext);
                sliderView.setPicasso(Picasso.with(mContext));
                sliderView.image(banner.getPicUrl());
                sliderView.setScaleType(BaseSliderView.ScaleType.Fit);
                sliderView.setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                    @Override
                    public void onSliderClick(BaseSliderView baseSliderView) {
                        Intent intent = new Intent(mContext, WebAdActivity.class);
                        intent.putExtra("adUrl", banner.getRefUrl());
                        mContext.startActivity(intent);
                    }
                });
                // Each time the header is built, one thread per banner compares the stored
                // last-modified time with the one fetched over HTTP. Picasso's cached copy is
                // invalidated only when both values are non-zero and differ, so the next load
                // fetches the image again. Stored 100 and fetched 200 invalidates; stored 0 skips.
                new Thread(){
                    @Override
                    public void run() {
                        long oldDate = banner.getLastModifiedDate();
                        long newDate = ImageUtils.getHttpLastModifiedDate(banner.getPicUrl());
                        if(!(oldDate == 0 || newDate == 0 || oldDate == newDate)){
                            sliderView.getPicasso().invalidate(banner.getPicUrl());
                        }
                    }
                }.start();
                slider.addSlider(sliderView);
            }
        } else if (posInfo.type == ITEM_TYPE_SECTION_HEADER) {
            view = mInflater.inflate(R.layout.item_market_title, null);
            TextView tv = (TextView) view.findViewById(R.id.title);
            // The section index from getPositionInfo points straight into mKeys.
            tv.setText(mKeys.get(posInfo.section));
        } else {
            view = mInflater.inflate(R.layout.item_market_area, null);
            // 下面的条件，只有在一个section的最后一行中才可能出现。
            if (posInfo.endRow - posInfo.startRow < 3) {
                // Hides the unused cells of a short last row. A row holding areas 4 to 5 hides
                // children 2 and 3. INVISIBLE keeps their space, so the cells stay lined up with
                // full rows.
                for (int i =  posInfo.endRow - posInfo.startRow + 1; i < 4; i++) {
                    ((ViewGroup) view).getChildAt(i).setVisibility(View.INVISIBLE);
                }
            }
            // Fills one cell per area from startRow to endRow inclusive. Each of the row's
            // children must hold title, flag and date_time views.
            for (int i = 0; i <= posInfo.endRow - posInfo.startRow; i++) {
                final Area area = mData.get(mKeys.get(posInfo.section)).get(posInfo.startRow+i);
                View item = ((ViewGroup) view).getChildAt(i);
                TextView title = (TextView) item.findViewById(R.id.title);
                title.setText(area.getName());
                CircleImageView flag = (CircleImageView) item.findViewById(R.id.flag);
                Picasso.with(mContext).load(area.getIcon()).into(flag);
                TextView date = (TextView) item.findViewById(R.id.date_time);
                // Shows the current time in the area's time zone.
                date.setText(getAreaDateTime(area.getUpdateTime(), area.getTimeZone()));
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext,AreaPackageActivity.class);
                        //数据传送给Intent
                        intent.putExtra("area_code", area.getCode());
                        intent.putExtra("name", area.getName());
                        intent.putExtra("background", area.getBackground());
                        mContext.startActivity(intent);
                    }
                });
            }
        }
        return view;
    }

    /**
     * Result of getPositionInfo. type picks the kind of view, and section indexes mKeys. startRow
     * and endRow are inclusive indexes into that continent's area list and are set only for area
     * rows.
     */
    private class PositionInfo {
        int type;
        int section;
        int startRow;
        int endRow;
    }

    private PositionInfo getPositionInfo(int position) {
        PositionInfo posInfo = new PositionInfo();
        if (position == 0) {
            posInfo.type = ITEM_TYPE_SECTION_BANNER;
            return posInfo;
        }
        // After the header each continent has its title row, then its areas four to a row.
        int first = 1;
        for (int section = 0; section < mKeys.size(); section++) {
            posInfo.section = section;
            if (position == first) {
                posInfo.type = ITEM_TYPE_SECTION_HEADER;
                return posInfo;
            }
            int size = mData.get(mKeys.get(section)).size();
            // Rows round up, so 5 areas give (5+3)/4 = 2 rows.
            int rows = (size + 3) / 4;
            // Area rows take positions first+1 through first+rows. With the first title at 1 and 5
            // areas, position 3 gives startRow (3-1-1)*4 = 4 and endRow min(7, 4) = 4, a row with
            // one area.
            if (position <= first + rows) {
                posInfo.type = ITEM_TYPE_AREA_ITEM;
                posInfo.startRow = (position - first - 1) * 4;
                posInfo.endRow = Math.min(posInfo.startRow + 3, size - 1);
                return posInfo;
            }
            // Steps past this section's title and rows to the position of the next title.
            first += rows + 1;
        }
        // Reached only for positions beyond count. type stays at its default 0, the header kind.
        return posInfo;
    }

    // 返回该地区时区下的当前时间
    private String getAreaDateTime(String updateTime, String timezone) {
        String date;
        Date currentDateTime;
        currentDateTime = new Date(System.currentTimeMillis());
        // Formats month-day and 24-hour time; a new formatter is made on every call.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
        // An offset that already has a minus, such as "-5", becomes GMT-5. One without, such as
        // "8", gets a plus and becomes GMT+8. A string TimeZone cannot parse falls back to GMT.
        if (timezone.contains("-")) {
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"+ timezone));
        } else {
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+"+ timezone));
        }
        date = sdf.format(currentDateTime.getTime());

        return date;
    }

}
