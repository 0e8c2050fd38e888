// Stand-in for the Umeng social share SDK (can't be had): adds WeChat (chat or timeline) to the share panel.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

public class UMWXHandler {
    private final String appId;
    private final String appSecret;
    private String targetUrl;
    private String title;
    private boolean toCircle;

    public UMWXHandler(Context context, String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setToCircle(boolean toCircle) {
        this.toCircle = toCircle;
    }

    /**
     * Empty: WeChat joins no share panel, unlike Umeng's handler, which adds it.
     */
    public void addToSocialSDK() {
    }
}
