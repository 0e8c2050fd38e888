/*
 * Serializable holder of two URL strings and a long date value. The constructor or the setters
 * fill the fields, and the getters read them back with no checks.
 */
package com.calnetia.zhuoyi.model.calnetia;

import com.calnetia.zhuoyi.model.BaseModel;

public class Banner extends BaseModel {
    private String refUrl;
    private String picUrl;
    /**
     * Kept as a primitive long, so a Banner built with the no-argument constructor reads back 0
     * here rather than null.
     */
    private long lastModifiedDate;

    public Banner() {}

    public Banner(String refUrl, String picUrl, long lastModifiedDate) {
        this.refUrl = refUrl;
        this.picUrl = picUrl;
        this.lastModifiedDate = lastModifiedDate;
    }

    public String getRefUrl() {
        return refUrl;
    }

    public void setRefUrl(String refUrl) {
        this.refUrl = refUrl;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public long getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(long lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }
}
