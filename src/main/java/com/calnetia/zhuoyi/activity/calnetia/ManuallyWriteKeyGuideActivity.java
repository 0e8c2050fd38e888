/*
 * Shows a three-page swipeable guide for writing a key by hand, plus an overlay hint that appears
 * until the user dismisses it once. onCreate decides whether to show the overlay, then
 * initViewPager builds everything else. initViewPager inflates the pages, wires the previous/next
 * controls for each page, and decodes one bitmap per page into that page's image view. It then
 * hands the pages to the pager adapter. The last page's button tries to launch the SIM toolkit app
 * and closes the guide. onDestroy releases the bitmaps and relies on views, ivs and bms being
 * filled in the same page order.
 */
package com.calnetia.zhuoyi.activity.calnetia;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.adapter.calnetia.GuidePagerAdapter;
import com.calnetia.zhuoyi.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class ManuallyWriteKeyGuideActivity extends BaseActivity {
    private ViewPager guidePager;
    /**
     * The inflated pages; index i here matches index i in bms, ivs, prevs and nexts, and onDestroy
     * walks views.size() to index ivs and bms.
     */
    private List<View> views;
    private List<Bitmap> bms;
    private List<ImageView> ivs;
    private GuidePagerAdapter guidePagerAdapter;
    private List<LinearLayout> prevs;
    private List<LinearLayout> nexts;

    private ImageView mActivate;
    private RelativeLayout mGuide;
    private ImageView mIkonw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manually_write_key_guide);

        mGuide = (RelativeLayout) findViewById(R.id.guide);
        mIkonw = (ImageView) findViewById(R.id.ikonw);
        // The flag defaults to true, so the overlay is shown until the user taps mIkonw. Leaving
        // the screen without tapping it means the overlay shows again next time.
        final SharedPreferences preferences = getSharedPreferences("GUIDEPAGE", MODE_PRIVATE);
        boolean isFirstUse = preferences.getBoolean("isfirst", true);
        if (isFirstUse) {
            mGuide.setVisibility(View.VISIBLE);
            mIkonw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mGuide.setVisibility(View.GONE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("isfirst", false);
                    // commit writes synchronously, so the flag is stored before the click handler
                    // returns.
                    editor.commit();
                }
            });
        }

        // onDestroy dereferences views, ivs and bms, so these lists must be built here during
        // creation.
        initViewPager();
    }

    @Override
    protected void onDestroy() {
        // For each page, the image view is cleared before its bitmap is recycled, so the view
        // never draws a recycled bitmap; the list slot is then nulled.
        for (int i = 0; i < views.size(); i++) {
            ivs.get(i).setImageResource(0);
            bms.get(i).recycle();
            bms.set(i, null);
            System.gc();
        }
        super.onDestroy();
    }

    private void initViewPager() {
        LayoutInflater inflater = LayoutInflater.from(this);
        views = new ArrayList<View>();
        // If inflation throws, the trace is printed and the list holds fewer than three pages, yet
        // the code below fetches pages by fixed index 0 to 2, so all three are expected.
        try {
            views.add(inflater.inflate(R.layout.manually_write_key_guide_1, null));
            views.add(inflater.inflate(R.layout.manually_write_key_guide_2, null));
            views.add(inflater.inflate(R.layout.manually_write_key_guide_3, null));
        } catch (InflateException e) {
            e.printStackTrace();
        }

        // The third page's button asks for a launch intent for package com.android.stk. When none
        // exists, nothing starts and no message is shown, and the guide finishes either way.
        mActivate = (ImageView) views.get(2).findViewById(R.id.goto_apn_setting);
        mActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = getPackageManager().getLaunchIntentForPackage("com.android.stk");
                if (intent != null) { try {
                        startActivity(intent);
                    }catch (ActivityNotFoundException e) {
                        Toast.makeText(ManuallyWriteKeyGuideActivity.this,R.string.unable_to_open_stk,Toast.LENGTH_LONG).show();
                    }
                }
                finish();
            }
        });

        prevs = new ArrayList<LinearLayout>();
        nexts = new ArrayList<LinearLayout>();

        // Each page contributes its own prev/next layouts to the lists. The switch gives the first
        // and last pages fixed targets and lets the remaining page move relative to the current
        // item.
        for (int i = 0; i < views.size(); i++) {
            prevs.add((LinearLayout) views.get(i).findViewById(R.id.prev_step_layout));
            nexts.add((LinearLayout) views.get(i).findViewById(R.id.next_step_layout));

            switch (i) {
                // On the first page the previous label is made visible and acts as a close button,
                // while next jumps to page 1.
                case 0:
                    TextView prev1Tv = (TextView) views.get(0).findViewById(R.id.prev_step_tv);
                    prev1Tv.setVisibility(View.VISIBLE);

                    prevs.get(0).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    nexts.get(0).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            guidePager.setCurrentItem(1);
                        }
                    });

                    break;
                // On the last page the next label is hidden and its click does nothing; previous
                // returns to page 1.
                case 2:
                    TextView next2Tv = (TextView) views.get(2).findViewById(R.id.next_step_tv);
                    next2Tv.setVisibility(View.GONE);

                    prevs.get(2).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            guidePager.setCurrentItem(1);
                        }
                    });
                    nexts.get(2).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });

                    break;
                // With three pages only index 1 lands here: from item 1, previous goes to 0 and
                // next goes to 2.
                default:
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

        // One scaled bitmap per page, in page order; these same objects are recycled in onDestroy.
        bms = new ArrayList<Bitmap>();
        ivs = new ArrayList<ImageView>();
        bms.add(ImageUtils.compressImageFromResource(this, R.drawable.manually_write_key_guide_1));
        bms.add(ImageUtils.compressImageFromResource(this, R.drawable.manually_write_key_guide_2));
        bms.add(ImageUtils.compressImageFromResource(this, R.drawable.manually_write_key_guide_3));

        ivs.add((ImageView) views.get(0).findViewById(R.id.manually_write_key_guide_1_iv));
        ivs.add((ImageView) views.get(1).findViewById(R.id.manually_write_key_guide_2_iv));
        ivs.add((ImageView) views.get(2).findViewById(R.id.manually_write_key_guide_3_iv));
        ivs.get(0).setImageBitmap(bms.get(0));
        ivs.get(1).setImageBitmap(bms.get(1));
        ivs.get(2).setImageBitmap(bms.get(2));

        // The adapter receives the list of pages; the page-change listener below has empty
        // callbacks.
        guidePagerAdapter = new GuidePagerAdapter(views);
        guidePager = (ViewPager) findViewById(R.id.manually_write_key_guide_pager);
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
