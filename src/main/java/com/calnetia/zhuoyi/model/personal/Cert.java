/*
 * Read-only holder for one identity document; certEndDate stays as text, so checking expiry needs
 * parsing first.
 */
package com.calnetia.zhuoyi.model.personal;

import com.calnetia.zhuoyi.model.BaseModel;

/**
 * An identity document of the user (getCertInfo).
 */
public class Cert extends BaseModel {
    private String certNo;
    private String certEndDate;
    private String certPicUrl;

    public String getCertNo() {
        return certNo;
    }

    public String getCertEndDate() {
        return certEndDate;
    }

    public String getCertPicUrl() {
        return certPicUrl;
    }
}
