/*
 * Overrides ViewPager's check of whether a child can scroll. When the child is a
 * HorizontalListView, canScrollContent answers instead, and while it returns true the pager leaves
 * the drag to the strip.
 */
package com.calnetia.zhuoyi.fragment.voipcall;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The pager of the call-forwarding steps. A sideways drag that starts on a thumbnail strip scrolls
 * the strip while it can move, and turns the page only after that.
 */
public class HorizonViewPager extends ViewPager {

    public HorizonViewPager(Context context) {
        super(context);
    }

    public HorizonViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof HorizontalListView) {
            return ((HorizontalListView) v).canScrollContent(dx);
        }
        // Every other view keeps ViewPager's default check.
        return super.canScroll(v, checkV, dx, x, y);
    }
}
