/*
 * Read-only holder for one offered top-up; price and originalPrice are both unparsed strings, so
 * showing a discount or comparing them needs parsing first.
 */
package com.calnetia.zhuoyi.model.calnetia;

import com.calnetia.zhuoyi.model.BaseModel;

/**
 * A data top-up offered for a phone number (getPackageList).
 */
public class PhoneRecharge extends BaseModel {
    private String id;
    private String name;
    private String price;
    private String originalPrice;
    private String carrier;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getOriginalPrice() {
        return originalPrice;
    }

    public String getCarrier() {
        return carrier;
    }
}
