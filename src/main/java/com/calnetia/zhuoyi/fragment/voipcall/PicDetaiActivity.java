/*
 * Shows full-screen detail images in a ViewPager and is opened with "position" and "from" extras.
 * from chooses the drawables for the pages. For from 2 and 3 there are five pages, including a
 * leading page. For from 0 and 1 there are four pages, and for any other value there are four
 * pages with no image loaded. Tapping any page, or pressing back, finishes the activity with no
 * transition animation.
 */
package com.calnetia.zhuoyi.fragment.voipcall;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class PicDetaiActivity extends BaseActivity {

    private View mPic0, mPic1, mPic2, mPic3, mPic4, mPic5;
    private ViewPager mPicPager;
    private ImageView picdet0, picdet1, picdet2, picdet3, picdet4, imageView;
    private RelativeLayout layout;
    private List<View> mLists = new ArrayList<>();
    private int position;
    private int from;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_detai);
        // position indexes the page list as it is built below. With from 0 or 1, index 0 is mPic1,
        // because mPic0 is left out.
        position = getIntent().getIntExtra("position", 0);
        // When the "from" extra is missing, it defaults to 2, which gives the five-page set.
        from = getIntent().getIntExtra("from", 2);
        loadPicByIntent(position, from);
    }

    private void loadPicByIntent(final int position, final int from) {
        mPicPager = (ViewPager) findViewById(R.id.viewPager);
        // Each page inflates its own copy of the layout, so each one has a separate picdet image
        // view to load into.
        mPic0 = View.inflate(this, R.layout.layout_pic_detail, null);
        mPic1 = View.inflate(this, R.layout.layout_pic_detail, null);
        mPic2 = View.inflate(this, R.layout.layout_pic_detail, null);
        mPic3 = View.inflate(this, R.layout.layout_pic_detail, null);
        mPic4 = View.inflate(this, R.layout.layout_pic_detail, null);

        picdet0 = (ImageView) mPic0.findViewById(R.id.picdet);
        picdet1 = (ImageView) mPic1.findViewById(R.id.picdet);
        picdet2 = (ImageView) mPic2.findViewById(R.id.picdet);
        picdet3 = (ImageView) mPic3.findViewById(R.id.picdet);
        picdet4 = (ImageView) mPic4.findViewById(R.id.picdet);
        if (from == 2) {
            Picasso.with(PicDetaiActivity.this).load(R.drawable.chuguoqian_big).into(picdet0);
            Picasso.with(PicDetaiActivity.this).load(R.drawable.step1_1_1).into(picdet1);
            Picasso.with(PicDetaiActivity.this).load(R.drawable.step2_1_1).into(picdet2);
            Picasso.with(PicDetaiActivity.this).load(R.drawable.step3_1_1).into(picdet3);
            Picasso.with(PicDetaiActivity.this).load(R.drawable.step4_4_1).into(picdet4);
        } else if (from == 1) {
            Picasso.with(PicDetaiActivity.this).load(R.drawable.open4g_1_big).into(picdet1);
            Picasso.with(PicDetaiActivity.this).load(R.drawable.open4g_2_big).into(picdet2);
            Picasso.with(PicDetaiActivity.this).load(R.drawable.closeroaming_1_big).into(picdet3);
            Picasso.with(PicDetaiActivity.this).load(R.drawable.closeroaming_2_big).into(picdet4);
        } else if (from == 0) {
            Picasso.with(PicDetaiActivity.this).load(R.drawable.delete_apn1_big).into(picdet1);
            Picasso.with(PicDetaiActivity.this).load(R.drawable.delete_apn2_big).into(picdet2);
            Picasso.with(PicDetaiActivity.this).load(R.drawable.delete_apn3_small_big).into(picdet3);
            Picasso.with(PicDetaiActivity.this).load(R.drawable.delete_apn4_big).into(picdet4);
        } else if (from == 3) {
            Picasso.with(PicDetaiActivity.this).load(R.drawable.huiguohou_big).into(picdet0);
            Picasso.with(PicDetaiActivity.this).load(R.drawable.step1_1_1).into(picdet1);
            Picasso.with(PicDetaiActivity.this).load(R.drawable.step2_1_1).into(picdet2);
            Picasso.with(PicDetaiActivity.this).load(R.drawable.step3_1_1).into(picdet3);
            Picasso.with(PicDetaiActivity.this).load(R.drawable.step4_4_1).into(picdet4);
        }
        // The order of the adds fixes the page indices. With from 2, mPic0 through mPic4 sit at
        // indices 0 to 4. With from 1, mPic1 is at 0 and mPic4 is at 3.
        if (from == 2||from==3) {
            mLists.add(mPic0);
        }

        mLists.add(mPic1);
        mLists.add(mPic2);
        mLists.add(mPic3);
        mLists.add(mPic4);

        if (from == 2||from==3) {
            // The listener is attached only when mPic0 is one of the pages.
            mPic0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    overridePendingTransition(0, 0);
                }
            });

        }

        mPic1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, 0);
            }
        });

        mPic2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, 0);
            }
        });

        mPic3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, 0);
            }
        });

        mPic4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, 0);
            }
        });

        // The adapter has to be set before setCurrentItem so that the requested index refers to
        // these pages.
        mPicPager.setAdapter(new JietingshezhiPagerAdapter(mLists));
        mPicPager.setCurrentItem(position);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish followed by overridePendingTransition(0, 0) drops the exit animation, the same as
        // a page tap.
        finish();
        overridePendingTransition(0, 0);
    }
}
