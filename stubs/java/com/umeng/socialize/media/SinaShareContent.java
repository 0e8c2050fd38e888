// Stand-in for the Umeng social share SDK (can't be had): what is shared to Sina Weibo.
package com.umeng.socialize.media;

public class SinaShareContent implements UMediaObject {
    private final String shareContent;
    private String targetUrl;
    private String title;
    private UMImage shareImage;

    public SinaShareContent(String shareContent) {
        this.shareContent = shareContent;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setShareImage(UMImage shareImage) {
        this.shareImage = shareImage;
    }
}
