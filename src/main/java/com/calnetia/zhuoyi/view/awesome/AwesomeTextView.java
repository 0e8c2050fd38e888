/*
 * Gives every instance one shared icon typeface: each constructor calls init, which loads the font
 * from the app's assets once and hands the cached face to setTypeface.
 */
package com.calnetia.zhuoyi.view.awesome;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView drawn with the app's icon font (assets/fonts/fontawesome-webfont.ttf), used for the
 * icon buttons of the screens.
 */
public class AwesomeTextView extends TextView {
    private static final String FONT = "fonts/fontawesome-webfont.ttf";
    /**
     * Shared by all instances, filled on the first init outside edit mode and read and written
     * only under the class lock; a failed load caches Typeface.DEFAULT, so later views never
     * retry.
     */
    private static Typeface sTypeface;

    public AwesomeTextView(Context context) {
        super(context);
        init(context);
    }

    public AwesomeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AwesomeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // In the layout editor's preview the asset load is skipped, so the view keeps its default
        // face there.
        if (isInEditMode()) {
            return;
        }
        synchronized (AwesomeTextView.class) {
            if (sTypeface == null) {
                try {
                    sTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), FONT);
                } catch (RuntimeException e) {
                    // Without the font the text is drawn with the default face.
                    sTypeface = Typeface.DEFAULT;
                }
            }
        }
        setTypeface(sTypeface);
    }
}
