/*
 * Three-page guide to the system APN settings, shown in a ViewPager. initViewPager inflates the
 * pages and wires each page's previous and next buttons to move the pager or close the screen. It
 * also loads a downsampled bitmap into each page's image. The last page's button opens the system
 * APN settings and closes the guide. onDestroy detaches and recycles the bitmaps, which relies on
 * views, ivs and bms having the same length and order.
 */
package com.calnetia.zhuoyi.activity.calnetia;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.adapter.calnetia.GuidePagerAdapter;
import com.calnetia.zhuoyi.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class ApnSettingGuideActivity extends BaseActivity {

    /**
     * Pages in display order; a page's index here is its pager position.
     */
    private List<View> views;
    private List<ImageView> ivs;
    /**
     * Kept so onDestroy can recycle each bitmap; index i matches ivs and views.
     */
    private List<Bitmap> bms;
    private ImageView mAPNSetting;
    private List<LinearLayout> prevs;
    private List<LinearLayout> nexts;

    private ViewPager guidePager;
    private GuidePagerAdapter guidePagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apn_setting_guide);

        initViewPager();
    }

    @Override
    protected void onDestroy() {
        // The loop is bounded by views.size() but indexes ivs and bms, so all three lists must
        // hold the same number of entries.
        for (int i = 0; i < views.size(); ++i) {
            // Clears the image before recycling so the ImageView no longer references the bitmap
            // that is freed next.
            ivs.get(i).setImageResource(0);
            bms.get(i).recycle();
            bms.set(i, null);
            System.gc();
        }
        super.onDestroy();
    }

    private void initViewPager() {
        LayoutInflater inflater = LayoutInflater.from(this);

        views = new ArrayList<>();

        try {
            views.add(inflater.inflate(R.layout.apn_setting_guide_1, null));
            views.add(inflater.inflate(R.layout.apn_setting_guide_2, null));
            views.add(inflater.inflate(R.layout.apn_setting_guide_3, null));
        } catch (InflateException e) {
            e.printStackTrace();
        }

        // Only the third page has the goto_apn_setting button.
        mAPNSetting = (ImageView) views.get(2).findViewById(R.id.goto_apn_setting);
        mAPNSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // When no activity handles ACTION_APN_SETTINGS, a toast is shown and the guide
                    // stays open.
                    startActivity(new Intent(android.provider.Settings.ACTION_APN_SETTINGS));
                    finish();
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(ApnSettingGuideActivity.this, R.string.unable_to_open_apn_setting,
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        prevs = new ArrayList<>();
        nexts = new ArrayList<>();

        // Every page layout must have prev_step_layout and next_step_layout. The first and last
        // pages get fixed targets, and any middle page moves relative to the current item.
        for (int i = 0; i < views.size(); ++i) {
            prevs.add((LinearLayout) views.get(i).findViewById(R.id.prev_step_layout));
            nexts.add((LinearLayout) views.get(i).findViewById(R.id.next_step_layout));
            switch (i) {
                case 0:
                    TextView prev1 = (TextView) views.get(0).findViewById(R.id.prev_step_tv);
                    // On the first page the previous button closes the guide instead of paging
                    // back.
                    prev1.setVisibility(View.VISIBLE);

                    prevs.get(0).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ApnSettingGuideActivity.this.finish();
                        }
                    });

                    nexts.get(0).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Index 1 is the middle page.
                            guidePager.setCurrentItem(1);
                        }
                    });
                    break;
                case 2:
                    TextView next3 = (TextView) views.get(2).findViewById(R.id.next_step_tv);
                    // Hides the next label on the last page; the layout's click listener below
                    // does nothing.
                    next3.setVisibility(View.GONE);

                    prevs.get(2).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // From the last page, previous always goes to the middle page.
                            guidePager.setCurrentItem(1);
                        }
                    });

                    nexts.get(2).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    break;
                default:
                    // With three pages this branch only handles index 1, which steps one page back
                    // or forward.
                    prevs.get(i).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            guidePager.setCurrentItem(guidePager.getCurrentItem() - 1);
                        }
                    });

                    nexts.get(i).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            guidePager.setCurrentItem(guidePager.getCurrentItem() + 1);
                        }
                    });
                    break;
            }
        }

        bms = new ArrayList<>();
        ivs = new ArrayList<>();
        // Bitmaps are loaded in page order, so bms.get(i) belongs to page i.
        bms.add(ImageUtils.compressImageFromResource(this, R.drawable.apn_setting_guide_1));
        bms.add(ImageUtils.compressImageFromResource(this, R.drawable.apn_setting_guide_2));
        bms.add(ImageUtils.compressImageFromResource(this, R.drawable.apn_setting_guide_3));

        ivs.add((ImageView) views.get(0).findViewById(R.id.apn_setting_guide_1_iv));
        ivs.add((ImageView) views.get(1).findViewById(R.id.apn_setting_guide_2_iv));
        ivs.add((ImageView) views.get(2).findViewById(R.id.apn_setting_guide_3_iv));

        // Each page's image view gets the bitmap with the same index.
        ivs.get(0).setImageBitmap(bms.get(0));
        ivs.get(1).setImageBitmap(bms.get(1));
        ivs.get(2).setImageBitmap(bms.get(2));

        // The adapter gets the page list already wired above, so buttons work as soon as the pager
        // shows them.
        guidePagerAdapter = new GuidePagerAdapter(views);
        guidePager = (ViewPager) findViewById(R.id.apn_setting_guide_pager);
        guidePager.setAdapter(guidePagerAdapter);
        guidePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

}
