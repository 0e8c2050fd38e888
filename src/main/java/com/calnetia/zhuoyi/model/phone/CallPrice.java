/*
 * Holds one country's call price; only sortLetter has a setter, so it is filled in after the
 * server data is read, while code, name and callPrice stay read-only.
 */
package com.calnetia.zhuoyi.model.phone;

import com.calnetia.zhuoyi.model.BaseModel;

/**
 * The call price to a country (getVoiceAreaList); sortLetter is the list's index letter.
 */
public class CallPrice extends BaseModel {
    private String code;
    private String name;
    private String callPrice;
    private String sortLetter;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getCallPrice() {
        return callPrice;
    }

    public String getSortLetter() {
        return sortLetter;
    }

    public void setSortLetter(String sortLetter) {
        this.sortLetter = sortLetter;
    }
}
