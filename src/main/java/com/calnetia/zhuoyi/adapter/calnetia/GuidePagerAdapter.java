/*
 * Passes the page views straight to the call-forwarding pager adapter and adds no behaviour of its
 * own.
 */
package com.calnetia.zhuoyi.adapter.calnetia;

import android.view.View;

import com.calnetia.zhuoyi.fragment.voipcall.JietingshezhiPagerAdapter;

import java.util.List;

/**
 * The pages of a guide: one view per page in list order (the same paging as the call-forwarding
 * steps).
 */
public class GuidePagerAdapter extends JietingshezhiPagerAdapter {

    public GuidePagerAdapter(List<View> views) {
        super(views);
    }
}
