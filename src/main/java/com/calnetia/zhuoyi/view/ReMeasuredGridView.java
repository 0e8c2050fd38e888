/*
 * GridView subclass whose only change is in onMeasure, where it replaces the height constraint.
 */
package com.calnetia.zhuoyi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that takes the full height of its rows, so it shows all its cells inside a list row
 * or a scroll view instead of scrolling by itself.
 */
public class ReMeasuredGridView extends GridView {

    public ReMeasuredGridView(Context context) {
        super(context);
    }

    public ReMeasuredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReMeasuredGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MAX_VALUE >> 2 is the largest size a MeasureSpec can carry, because the top two bits
        // hold the mode. AT_MOST with it lets GridView measure every row and report their total
        // height.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
