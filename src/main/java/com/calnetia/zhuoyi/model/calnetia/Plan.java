/*
 * Mutable holder for one owned plan: every field has a getter and setter except the two
 * remaining-minutes fields, which have only getters. Dates, price and quantity are kept as text,
 * while status and type are ints so they can be compared with the numeric rules above.
 */
package com.calnetia.zhuoyi.model.calnetia;

import com.calnetia.zhuoyi.model.BaseModel;

/**
 * A plan the user owns (getAccountInfo "plans"; cached per phone by PlanStore). type 100-199 is
 * data, 200-299 voice; status 1 is active. callInMinRemain and callOutMinRemain come from the
 * server only and are not cached.
 */
public class Plan extends BaseModel {
    private String code;
    private String icon;
    private String iconUrl;
    private String name;
    private String carrier;
    /**
     * Text as sent, so arithmetic on it needs parsing.
     */
    private String price;
    private String quantity;
    private String startEnd;
    private String endDate;
    private String startDate;
    private String desc;
    private String key;
    /**
     * Defaults to 0 when never set, which is not the active value 1.
     */
    private int status;
    private String statusStr;
    /**
     * Type 150 is data and 250 voice by the ranges above; the default 0 and anything outside
     * 100-299 is neither.
     */
    private int type;
    private String apn;
    /**
     * No setter, so a Plan rebuilt through the setters, as from a cache, keeps this null.
     */
    private String callInMinRemain;
    /**
     * Like callInMinRemain, it has no setter and stays null unless the object is filled some other
     * way.
     */
    private String callOutMinRemain;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getStartEnd() {
        return startEnd;
    }

    public void setStartEnd(String startEnd) {
        this.startEnd = startEnd;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatusStr() {
        return statusStr;
    }

    public void setStatusStr(String statusStr) {
        this.statusStr = statusStr;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getApn() {
        return apn;
    }

    public void setApn(String apn) {
        this.apn = apn;
    }

    public String getCallInMinRemain() {
        return callInMinRemain;
    }

    public String getCallOutMinRemain() {
        return callOutMinRemain;
    }
}
