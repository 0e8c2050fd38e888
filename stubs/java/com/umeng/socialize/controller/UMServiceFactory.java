// Stand-in for the Umeng social share SDK (can't be had): hands out one controller per descriptor. With no share
// service to reach, openShare opens no panel and shares nothing.
package com.umeng.socialize.controller;

import android.app.Activity;

import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.media.UMediaObject;

import java.util.HashMap;
import java.util.Map;

public class UMServiceFactory {
    private static final Map<String, UMSocialService> services = new HashMap<>();

    public static synchronized UMSocialService getUMSocialService(String descriptor) {
        UMSocialService service = services.get(descriptor);
        if (service == null) {
            service = new UMSocialService() {
                private final SocializeConfig config = new SocializeConfig();
                private String content;
                private UMediaObject media;

                @Override
                public void setShareContent(String content) {
                    this.content = content;
                }

                @Override
                public boolean setShareMedia(UMediaObject media) {
                    this.media = media;
                    return true;
                }

                @Override
                public SocializeConfig getConfig() {
                    return config;
                }

                @Override
                public void openShare(Activity activity, boolean forceSso) {
                }
            };
            services.put(descriptor, service);
        }
        return service;
    }
}
