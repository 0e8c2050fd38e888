/*
 * Read-only holder for one spending row; total and time are unparsed strings.
 */
package com.calnetia.zhuoyi.model.personal;

import com.calnetia.zhuoyi.model.BaseModel;

/**
 * One spending record (getBillRecord).
 */
public class RecordBill extends BaseModel {
    private String total;
    private String time;
    private String name;

    public String getTotal() {
        return total;
    }

    public String getTime() {
        return time;
    }

    public String getName() {
        return name;
    }
}
