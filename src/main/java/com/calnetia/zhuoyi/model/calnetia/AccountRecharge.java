/*
 * Read-only holder for one top-up row; with no setters the fields are set only by whatever builds
 * the object, and amount and time stay as unparsed text.
 */
package com.calnetia.zhuoyi.model.calnetia;

import com.calnetia.zhuoyi.model.BaseModel;

/**
 * One top-up of the account balance (getChargeRecord).
 */
public class AccountRecharge extends BaseModel {
    private String time;
    private String typeName;
    private String amount;
    private String orderNo;

    public String getTime() {
        return time;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getAmount() {
        return amount;
    }

    public String getOrderNo() {
        return orderNo;
    }
}
