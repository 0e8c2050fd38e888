/*
 * Adds every adapter item as a child and lays them out side by side, shifted left by mScrollX.
 * Adapter changes only set mDataChanged and request a layout, so the children are rebuilt in the
 * next onLayout. Scrolling only requests a layout, which moves the existing children.
 * HorizonViewPager calls canScrollContent to decide whether the strip or the pager gets a drag.
 */
package com.calnetia.zhuoyi.fragment.voipcall;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list laid out from left to right that scrolls sideways, for the guide thumbnail strips. Every
 * item of the (short) adapter is kept as a child; a tap on one reports it to the
 * OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter mAdapter;
    /**
     * Kept between 0 and mContentWidth minus the view width by scrollContent.
     */
    private int mScrollX;
    /**
     * The sum of the children's measured widths from the last onLayout; it is 0 before the first
     * layout.
     */
    private int mContentWidth;
    private boolean mDataChanged = true;
    private final GestureDetector mGesture;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            mDataChanged = true;
            requestLayout();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous x minus the current x, so dragging the finger left
                // raises mScrollX.
                scrollContent((int) distanceX);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    // Testing x alone is enough because children span the row. The child index
                    // equals the adapter position because every item is a child, added in order.
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        performItemClick(child, i, mAdapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        mScrollX = 0;
        mDataChanged = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            return;
        }
        if (mDataChanged) {
            removeAllViewsInLayout();
            for (int i = 0; i < mAdapter.getCount(); i++) {
                // No view is passed for reuse, so each rebuild inflates every item afresh.
                View child = mAdapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(child, -1, params, true);
            }
            mDataChanged = false;
        }
        int height = bottom - top;
        int x = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            // Widths 100 and 120 with mScrollX 50 place the children at -50..50 and 50..170, and
            // mContentWidth becomes 220.
            child.layout(x - mScrollX, 0, x - mScrollX + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        mContentWidth = x;
    }

    private void scrollContent(int dx) {
        // Content 220 wide in a 150-wide view gives a max of 70, so a drag of 100 from 0 stops at
        // 70. Content narrower than the view gives a max of 0, so the strip does not scroll.
        int max = Math.max(0, mContentWidth - getWidth());
        int next = Math.max(0, Math.min(max, mScrollX + dx));
        if (next != mScrollX) {
            mScrollX = next;
            requestLayout();
        }
    }

    /** True while the strip can still move in the direction of a drag of dx pixels. */
    public boolean canScrollContent(int dx) {
        int max = Math.max(0, mContentWidth - getWidth());
        // At mScrollX 0 with a max above 0, dx 10 gives false and dx -10 gives true.
        return dx > 0 ? mScrollX > 0 : mScrollX < max;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        // The children's result is ignored. onDown returns true, so the strip keeps receiving the
        // rest of each gesture.
        return mGesture.onTouchEvent(ev);
    }
}
