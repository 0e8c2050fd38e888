/*
 * Read-only holder for one transfer row; type is text, so it must be compared as the strings "0"
 * and "1", and amount needs parsing before any sum.
 */
package com.calnetia.zhuoyi.model.calnetia;

import com.calnetia.zhuoyi.model.BaseModel;

/**
 * One balance transfer (getTransferRecord); type "0" is money received, "1" money sent to phone.
 */
public class Transfer extends BaseModel {
    private String time;
    private String type;
    private String amount;
    private String phone;

    public String getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public String getAmount() {
        return amount;
    }

    public String getPhone() {
        return phone;
    }
}
