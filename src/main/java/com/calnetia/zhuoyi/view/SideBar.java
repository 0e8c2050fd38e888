/*
 * Custom view that draws the 27 index letters in equal bands down its height and maps each touch y
 * to a letter index. dispatchTouchEvent handles every touch itself: it reports a letter only when
 * the index changes, highlights it in the theme colour through mChoose, and clears the highlight
 * and hides the dialog on up or cancel. The dialog TextView and the listener are both optional;
 * when null, that output is skipped.
 */
package com.calnetia.zhuoyi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calnetia.zhuoyi.R;

/**
 * The letter index at the side of a sorted list. Touching or sliding over a letter tells the
 * listener and shows the letter large in the dialog TextView until the finger lifts.
 */
public class SideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    /**
     * The count here sets the bands: onDraw and the touch mapping both divide the height by
     * LETTERS.length.
     */
    public static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private OnTouchingLetterChangedListener mListener;
    private TextView mTextDialog;
    /**
     * -1 means no letter is touched; otherwise it is the index drawn highlighted.
     */
    private int mChoose = -1;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTextView(TextView dialog) {
        mTextDialog = dialog;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        float cell = height / (float) LETTERS.length;
        // The text takes 80% of a band but never more than 14sp. Example: a 540 px bar gives 20 px
        // bands and 16 px text when 14sp is larger than that.
        mPaint.setTextSize(Math.min(cell * 0.8f, 14 * getResources().getDisplayMetrics().scaledDensity));
        for (int i = 0; i < LETTERS.length; i++) {
            mPaint.setColor(i == mChoose ? getResources().getColor(R.color.theme_color) : Color.GRAY);
            // Centred horizontally by subtracting half the letter's measured width.
            float x = width / 2f - mPaint.measureText(LETTERS[i]) / 2f;
            // The baseline sits 80% down its band, which runs from cell*i to cell*(i+1).
            float y = cell * i + cell * 0.8f;
            canvas.drawText(LETTERS[i], x, y, mPaint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Example: y 105 on a 540 px bar gives 105/540*27 = 5.25, so index 5, "F". A y at or
        // beyond the height gives 27 or more and is ignored below.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mChoose = -1;
                if (mTextDialog != null) {
                    mTextDialog.setVisibility(View.INVISIBLE);
                }
                invalidate();
                break;
            default:
                // Only a change of letter notifies, so sliding within one band calls the listener
                // once.
                if (index != mChoose && index >= 0 && index < LETTERS.length) {
                    if (mListener != null) {
                        mListener.onTouchingLetterChanged(LETTERS[index]);
                    }
                    if (mTextDialog != null) {
                        mTextDialog.setText(LETTERS[index]);
                        mTextDialog.setVisibility(View.VISIBLE);
                    }
                    mChoose = index;
                    invalidate();
                }
                break;
        }
        // Consuming every event keeps the whole gesture coming here. Since super is never called,
        // this view's onTouchEvent and click listeners never run.
        return true;
    }
}
