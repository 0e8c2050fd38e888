/*
 * Mutable holder with four strings, so rows of three record kinds can be copied into one shape
 * through the setters.
 */
package com.calnetia.zhuoyi.model.personal;

import com.calnetia.zhuoyi.model.BaseModel;

/**
 * One row of the merged balance history: bill, top-up and transfer records in one form.
 */
public class RecordAll extends BaseModel {
    private String operation;
    /**
     * Text, so ordering or summing the merged rows needs parsing first.
     */
    private String money;
    private String time;
    private String name;

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
