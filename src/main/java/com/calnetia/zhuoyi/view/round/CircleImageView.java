/*
 * Clips the ImageView's own drawing to a circle centred in the view, rebuilding the path on every
 * draw so that size changes need no separate hook.
 */
package com.calnetia.zhuoyi.view.round;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture (avatar, flag, plan icon) is clipped to the largest circle that fits
 * the view.
 */
public class CircleImageView extends ImageView {
    private final Path mClip = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        mClip.reset();
        // The radius is half the shorter side: a 200 by 120 view gets a circle of radius 60 at
        // (100, 60).
        mClip.addCircle(cx, cy, Math.min(cx, cy), Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        // Restoring to the saved count drops the clip before anything else draws on this canvas.
        canvas.restoreToCount(save);
    }
}
