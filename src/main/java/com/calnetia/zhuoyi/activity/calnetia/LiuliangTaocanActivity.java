/*
 * Sorts a list of areas passed in the intent into five continent groups and shows each group in a
 * grid on one page of a ViewPager. A row of five tabs in top_ly mirrors the pager: tapping a tab
 * selects its page, selecting a page recolors the tabs, and scrolling slides a cursor one fifth of
 * the screen wide under them. Pages, tabs and the indexes in the tab listeners all rely on the
 * same order. The search bar opens a country search screen with the full, ungrouped list.
 */
package com.calnetia.zhuoyi.activity.calnetia;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.activity.market.CountryListSearchActivity;
import com.calnetia.zhuoyi.adapter.calnetia.GridViewAdapter;
import com.calnetia.zhuoyi.fragment.voipcall.JietingshezhiPagerAdapter;
import com.calnetia.zhuoyi.model.market.Area;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiuliangTaocanActivity extends BaseActivity {

    /**
     * Matched by substring against each area's continent text, like the four literals used inline
     * in initData.
     */
    private final String YAZHOU = "亚洲";
    private ViewPager mContinientPager;
    private List<View> lists = new ArrayList<View>();
    private View viewPageryazhou,viewPagerdayangzou,viewPagerouzhou,viewPagermeizhou,viewPagerfeizhou;
    private GridView mGridYazhou;
    private GridView mListDayangzhou,mListOuzhou;
    private GridView mListMeizhou,mListFeizhou;
    private ListView mListYazhou;
    private TextView textYazhou,textDayangzhou,textOuzhou,textMeizhou,textFeizhou;
    private ImageView imageView;
    /**
     * Width in pixels of one tab slot, a fifth of the screen width. It is set by initeCursor
     * before any scroll callback uses it.
     */
    private int offSet;
    private LinearLayout.LayoutParams layoutParams;
    private List<Area> mCountryList;
    private List<Area> mYazhouList;
    private List<Area> mDayangzhouList;
    private List<Area> mOuzhouList;
    private List<Area> mMeizhouList;
    private List<Area> mFeizhouList;
    private LinearLayout mParentLayout;
    private LinearLayout mCurrentLayout;
    private LinearLayout mSearch_liner;
    private TextView mCurrentTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liuliangtaocan);
        initData();
        initView();
    }

    public void onBackButtonClicked(View view) {
        finish();
    }
    private void initData() {
    	mCountryList = new ArrayList<Area>();
    	mYazhouList = new ArrayList<Area>();
    	mDayangzhouList = new ArrayList<Area>();
        mOuzhouList = new ArrayList<Area>();
        mMeizhouList = new ArrayList<Area>();
        mFeizhouList = new ArrayList<Area>();

        // Replaces the empty list made above with the list sent under the area extra. The extra
        // must be present because the loop calls size on it.
        mCountryList = (List<Area>) getIntent().getSerializableExtra("area");

        // Each area joins the first group whose name its continent text contains, checked in this
        // order. An area matching none appears on no page but stays in mCountryList for search.
        for(int i=0;i<mCountryList.size();i++) {
        	Area area = mCountryList.get(i);
            if(area.getContinent().contains(YAZHOU)) {
            	mYazhouList.add(area);
            } else if(area.getContinent().contains("大洋洲")) {
            	mDayangzhouList.add(area);
            } else if( area.getContinent().contains("美洲")) {
                mMeizhouList.add(area);
            } else if(area.getContinent().contains("欧洲")) {
                mOuzhouList.add(area);
            } else if(area.getContinent().contains("非洲")) {
                mFeizhouList.add(area);
            }
        }
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	return super.dispatchTouchEvent(ev);
    }

    private void initView() {
        // Runs first so offSet is set before the pager can report a scroll.
        initeCursor();
        mContinientPager = (ViewPager) findViewById(R.id.viewPager);
        imageView = (ImageView) findViewById(R.id.cursor);
        textYazhou = (TextView) findViewById(R.id.text_yazhou);
        textDayangzhou = (TextView) findViewById(R.id.text_dayangzhou);
        textOuzhou = (TextView) findViewById(R.id.text_ouzhou);
        textMeizhou = (TextView) findViewById(R.id.text_meizhou);
        textFeizhou = (TextView) findViewById(R.id.text_feizhou);
        // Each page inflates its own copy of the grid layout, so the five grids are separate views
        // with separate adapters.
        viewPageryazhou = View.inflate(this,R.layout.layout_gridview,null);
        viewPagerdayangzou = View.inflate(this,R.layout.layout_gridview,null);
        viewPagerouzhou = View.inflate(this,R.layout.layout_gridview,null);
        viewPagermeizhou = View.inflate(this,R.layout.layout_gridview,null);
        viewPagerfeizhou = View.inflate(this,R.layout.layout_gridview,null);
        mGridYazhou = (GridView) viewPageryazhou.findViewById(R.id.gridview);
        mListDayangzhou = (GridView) viewPagerdayangzou.findViewById(R.id.gridview);
        mListOuzhou = (GridView)	viewPagerouzhou.findViewById(R.id.gridview);
        mListMeizhou = (GridView) viewPagermeizhou.findViewById(R.id.gridview);
        mListFeizhou = (GridView) viewPagerfeizhou.findViewById(R.id.gridview);
        mGridYazhou.setAdapter(new GridViewAdapter(this,mYazhouList));
        mListDayangzhou.setAdapter(new GridViewAdapter(this,mDayangzhouList));
        mListOuzhou.setAdapter(new GridViewAdapter(this,mOuzhouList));
        mListMeizhou.setAdapter(new GridViewAdapter(this,mMeizhouList));
        mListFeizhou.setAdapter(new GridViewAdapter(this,mFeizhouList));
        mSearch_liner = (LinearLayout) findViewById(R.id.search_liner);
        mSearch_liner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LiuliangTaocanActivity.this, CountryListSearchActivity.class);
                // Passes the whole area list, not just the current continent's group.
                i.putExtra("area",(Serializable) mCountryList);
                startActivity(i);
            }
        });
        // Page order is Asia, Oceania, Europe, America, Africa, and must match the tab order in
        // top_ly and the indexes set by textYazhou to textFeizhou.
        lists.add(viewPageryazhou);
        lists.add(viewPagerdayangzou);
        lists.add(viewPagerouzhou);
        lists.add(viewPagermeizhou);
        lists.add(viewPagerfeizhou);
        mParentLayout = (LinearLayout) findViewById(R.id.top_ly);
        mContinientPager.setAdapter(new JietingshezhiPagerAdapter(lists));
        // The continentid extra selects both the first page and the tab highlighted below, so both
        // start on the same index.
        mContinientPager.setCurrentItem(getIntent().getIntExtra("continentid",9));
        mCurrentLayout = (LinearLayout) mParentLayout.getChildAt(getIntent().getIntExtra("continentid",9));
        // The first child of each tab container is the label whose color marks the selection.
        mCurrentTextView = (TextView) mCurrentLayout.getChildAt(0);
        mCurrentTextView.setTextColor(Color.WHITE);
        mContinientPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {
                // Walks all five tabs so that the selected one turns white and every other one
                // returns to grey, whatever was highlighted before.
                for (int i = 0; i < 5; i++) {
                    mCurrentLayout = (LinearLayout) mParentLayout.getChildAt(i);
                    mCurrentTextView = (TextView) mCurrentLayout.getChildAt(0);
                    if (i == position) {
                        mCurrentTextView.setTextColor(Color.WHITE);
                    } else {
                        mCurrentTextView.setTextColor(Color.parseColor("#d0d0d4"));
                    }
                }
            }

            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                // move the cursor under the tabs along with the page scroll
                layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                // The cursor's left edge follows the scroll: with offSet 216 (1080 px / 5),
                // position 1 and offset 0.5 give 216 + 108 = 324.
                layoutParams.leftMargin = offSet * position + (int) (offSet * positionOffset);
                layoutParams.width = offSet;
                imageView.setLayoutParams(layoutParams);
            }

            public void onPageScrollStateChanged(int state) {
            }
        });
        // Each tab label jumps to its own page index, and onPageSelected then updates the
        // highlight.
        textYazhou.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                mContinientPager.setCurrentItem(0);
            }
        });
        textDayangzhou.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                mContinientPager.setCurrentItem(1);
            }
        });
        textOuzhou.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                mContinientPager.setCurrentItem(2);
            }
        });
        textMeizhou.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                mContinientPager.setCurrentItem(3);
            }
        });
        textFeizhou.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                mContinientPager.setCurrentItem(4);
            }
        });
    }

    private void initeCursor() {
        DisplayMetrics dm=getResources().getDisplayMetrics();
        // Integer division: a 1080 px screen gives 216 per slot, and any remainder pixels at the
        // right edge are not covered by the cursor.
        offSet = dm.widthPixels/5;
        Log.v("offset", "offset"+offSet);
    }

}
