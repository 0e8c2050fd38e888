// Stand-in for the Umeng social share SDK (can't be had): the share platforms the app names.
package com.umeng.socialize.bean;

/**
 * Names the share platforms the app removes; Umeng's SHARE_MEDIA also has SINA, WEIXIN and many
 * others, which this enum lacks.
 */
public enum SHARE_MEDIA {
    RENREN, DOUBAN, QQ, QZONE, TENCENT
}
