// Stand-in for the Umeng social share SDK (can't be had): the share controller.
package com.umeng.socialize.controller;

import android.app.Activity;

import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.media.UMediaObject;

/**
 * Declares the four share calls the app uses; Umeng's UMSocialService declares many more.
 */
public interface UMSocialService {

    void setShareContent(String content);

    boolean setShareMedia(UMediaObject media);

    SocializeConfig getConfig();

    void openShare(Activity activity, boolean forceSso);
}
