/*
 * Text field that shows a clear icon as its right compound drawable only while it holds text, by
 * listening to its own text changes, and empties itself when a tap lands on that icon. The left,
 * top and bottom drawables from the layout are kept each time the icon is toggled.
 */
package com.calnetia.zhuoyi.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.calnetia.zhuoyi.R;

/**
 * An EditText with a clear mark at its right end while it holds text; tapping the mark empties
 * the field.
 */
public class ClearEditText extends EditText implements TextWatcher {
    private Drawable mClear;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mClear = getResources().getDrawable(R.drawable.ic_clear);
        // Bounds are needed because setCompoundDrawables draws with the drawable's current bounds,
        // unlike the WithIntrinsicBounds variant.
        mClear.setBounds(0, 0, mClear.getIntrinsicWidth(), mClear.getIntrinsicHeight());
        addTextChangedListener(this);
        // Text set from XML arrives in super before the watcher is added, so the icon starts
        // hidden and appears only on the next change.
        showClear(false);
    }

    private void showClear(boolean visible) {
        Drawable[] d = getCompoundDrawables();
        setCompoundDrawables(d[0], d[1], visible ? mClear : null, d[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A tap counts only on ACTION_UP, while the icon is shown, inside the icon's width left of
        // the right padding. Example: a 300 px field with 10 px padding and a 40 px icon clears
        // for x above 250.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() > getWidth() - getPaddingRight() - mClear.getIntrinsicWidth()) {
            // setText fires onTextChanged, which hides the icon. The event still goes to super, so
            // focus and cursor handling go on.
            setText("");
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        showClear(s.length() > 0);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
