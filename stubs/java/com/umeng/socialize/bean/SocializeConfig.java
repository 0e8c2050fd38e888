// Stand-in for the Umeng social share SDK (can't be had): the share panel's settings.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * Only records settings; Umeng's config drops removed platforms from its share panel.
 */
public class SocializeConfig {
    private final Set<SHARE_MEDIA> removed = EnumSet.noneOf(SHARE_MEDIA.class);
    private UMSsoHandler ssoHandler;
    private String sinaCallbackUrl;

    public void removePlatform(SHARE_MEDIA... platforms) {
        removed.addAll(Arrays.asList(platforms));
    }

    public void setSsoHandler(UMSsoHandler handler) {
        ssoHandler = handler;
    }

    public void setSinaCallbackUrl(String url) {
        sinaCallbackUrl = url;
    }
}
