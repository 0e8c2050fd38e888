/*
 * Holds one purchase row: everything is read-only except clicked, which a list toggles to mark the
 * selected row.
 */
package com.calnetia.zhuoyi.model.personal;

import com.calnetia.zhuoyi.model.BaseModel;

/**
 * One purchase (getBuyRecord). status 0 is being applied, 1 done, -1 failed, 11 cancelled; invoiced
 * 1 means an invoice was issued. clicked is the list's selection, not server data.
 */
public class Bill extends BaseModel {
    private String id;
    private String name;
    private String carrier;
    private String iconUrl;
    private String price;
    private String quantity;
    private String startEnd;
    /**
     * An int that defaults to 0 when absent, which reads as "being applied".
     */
    private int status;
    private String statusStr;
    /**
     * Defaults to 0 when absent, read as no invoice issued.
     */
    private int invoiced;
    /**
     * Starts false for every row; only this field has a setter.
     */
    private boolean clicked;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCarrier() {
        return carrier;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getPrice() {
        return price;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getStartEnd() {
        return startEnd;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusStr() {
        return statusStr;
    }

    public int getInvoiced() {
        return invoiced;
    }

    public boolean isClicked() {
        return clicked;
    }

    public void setClicked(boolean clicked) {
        this.clicked = clicked;
    }
}
