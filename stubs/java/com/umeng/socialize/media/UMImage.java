// Stand-in for the Umeng social share SDK (can't be had): an image to share, here a drawable resource.
package com.umeng.socialize.media;

import android.content.Context;

/**
 * Ignores the context, which Umeng's UMImage uses to load the image.
 */
public class UMImage implements UMediaObject {
    private final int resId;

    public UMImage(Context context, int resId) {
        this.resId = resId;
    }
}
