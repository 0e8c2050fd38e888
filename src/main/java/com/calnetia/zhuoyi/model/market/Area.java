/*
 * Mutable holder for one area of the plan store, with a getter and setter for every field. All
 * values but isHot are text, so numeric ones such as timeZone, seq and callPrice must be parsed
 * before arithmetic or numeric ordering.
 */
package com.calnetia.zhuoyi.model.market;

import com.calnetia.zhuoyi.model.BaseModel;

/**
 * A country or region of the plan store (getAreaList; cached by AreaStore). timeZone is an hour
 * offset such as "8" or "-5".
 */
public class Area extends BaseModel {
    private String id;
    private String background;
    private String banner;
    private String code;
    private String continent;
    private String createTime;
    private String englishName;
    private String icon;
    private String name;
    /**
     * Held as text, so sorting on it directly puts "10" before "9"; parse it to order areas
     * numerically.
     */
    private String seq;
    /**
     * Unparsed text; parse before comparing prices.
     */
    private String callPrice;
    /**
     * Parsed with Integer.parseInt, "8" gives 8, so 12:00 UTC is 20:00 there; "-5" gives 12:00 UTC
     * as 07:00.
     */
    private String timeZone;
    private String updateTime;
    /**
     * Defaults to false when never set; the getter is getIsHot, not isHot.
     */
    private boolean isHot;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getContinent() {
        return continent;
    }

    public void setContinent(String continent) {
        this.continent = continent;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getEnglishName() {
        return englishName;
    }

    public void setEnglishName(String englishName) {
        this.englishName = englishName;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public String getCallPrice() {
        return callPrice;
    }

    public void setCallPrice(String callPrice) {
        this.callPrice = callPrice;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public boolean getIsHot() {
        return isHot;
    }

    public void setIsHot(boolean isHot) {
        this.isHot = isHot;
    }
}
