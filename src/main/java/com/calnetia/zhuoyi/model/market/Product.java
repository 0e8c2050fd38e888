/*
 * Read-only holder for one plan on sale; quantity and type are ints that default to 0 when absent,
 * and the rest are strings.
 */
package com.calnetia.zhuoyi.model.market;

import com.calnetia.zhuoyi.model.BaseModel;

/**
 * A plan on sale in an area (getProductList). type 101 is a fixed package; other types are bought
 * per day.
 */
public class Product extends BaseModel {
    private String id;
    private String code;
    private String name;
    private String desc;
    private String iconUrl;
    private String price;
    private String originalPrice;
    private String sales;
    /**
     * An int, so a missing value reads as 0, not null.
     */
    private int quantity;
    /**
     * A missing type reads as 0, which is not 101 and so falls among the per-day types.
     */
    private int type;

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getPrice() {
        return price;
    }

    public String getOriginalPrice() {
        return originalPrice;
    }

    public String getSales() {
        return sales;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getType() {
        return type;
    }
}
