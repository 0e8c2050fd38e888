/*
 * Joins its own touch tracking for pull-to-refresh with a scroll listener for paging. A down or
 * move while the list is at its top records a start y. On release, a drag longer than six touch
 * slops that ends at the top fires onRefresh once, until refreshComplete. A scroll that stops on
 * the last row calls loadStart, which shows the footer and fires onLoad once, until loadComplete.
 * The two flags only block repeats, so callers must call the complete methods when their data
 * arrives.
 */
package com.calnetia.zhuoyi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnetia.zhuoyi.R;

/**
 * A ListView that reloads when pulled down at its top (OnRefreshListener) and loads the next page
 * when scrolled to its end (OnLoadListener). The list adds no header, so item positions stay the
 * adapter's positions; the "loading" footer is not an item.
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadListener {
        void onLoad();
    }

    private OnRefreshListener mRefreshListener;
    private OnLoadListener mLoadListener;
    private TextView mFooter;
    private boolean mRefreshing;
    private boolean mLoading;
    /**
     * -1 means no pull is under way.
     */
    private float mDownY = -1;
    private final int mPullDistance;

    public RefreshListView(Context context) {
        this(context, null);
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public RefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Example: with a touch slop of 8 px, the pull must exceed 48 px.
        mPullDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 6;
        mFooter = new TextView(context);
        mFooter.setText(R.string.loading);
        mFooter.setGravity(android.view.Gravity.CENTER);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        mFooter.setPadding(pad, pad, pad, pad);
        mFooter.setVisibility(View.GONE);
        // Added once, not selectable, and hidden with GONE until a load starts.
        addFooterView(mFooter, null, false);
        // The list listens to its own scroll, so a scroll listener set from outside would replace
        // this one and stop paging.
        setOnScrollListener(this);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        mLoadListener = listener;
    }

    /** Ends a reload started by a pull. */
    public void refreshComplete() {
        mRefreshing = false;
    }

    /** Shows the footer and asks the OnLoadListener for the next page, unless a load runs. */
    public void loadStart() {
        // With no listener it returns quietly, so the footer never shows.
        if (mLoading || mLoadListener == null) {
            return;
        }
        mLoading = true;
        mFooter.setVisibility(View.VISIBLE);
        mLoadListener.onLoad();
    }

    /** Ends a page load and hides the footer. */
    public void loadComplete() {
        mLoading = false;
        mFooter.setVisibility(View.GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A drag that starts below the top is not recorded as a pull.
                mDownY = atTop() ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag that began lower becomes a pull once the list reaches the top, measured
                // from the y at that moment.
                if (mDownY < 0 && atTop()) {
                    mDownY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Example: start 100 and release 160 with a pull distance of 48 fires, since 60 >
                // 48. The list must still be at its top on release.
                if (mDownY >= 0 && ev.getY() - mDownY > mPullDistance && atTop()
                        && !mRefreshing && mRefreshListener != null) {
                    mRefreshing = true;
                    mRefreshListener.onRefresh();
                }
                mDownY = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                mDownY = -1;
                break;
        }
        // super always gets the event, so normal scrolling goes on during a pull.
        return super.onTouchEvent(ev);
    }

    private boolean atTop() {
        // True when the first visible row is position 0 and its top is not above the padding; an
        // empty list counts as at top.
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A scroll that comes to rest on the last row asks for the next page.
        if (scrollState == SCROLL_STATE_IDLE && getCount() > getFooterViewsCount()
                && getLastVisiblePosition() >= getCount() - 1) {
            loadStart();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
