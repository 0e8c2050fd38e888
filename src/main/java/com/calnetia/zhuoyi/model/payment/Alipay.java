/*
 * Carries only the order string, which has no setter and so cannot change after the object is
 * built.
 */
package com.calnetia.zhuoyi.model.payment;

import com.calnetia.zhuoyi.model.BaseModel;

/**
 * The order string of an Alipay top-up (recharge, type 1).
 */
public class Alipay extends BaseModel {
    private String alipayInfo;

    public String getAlipayInfo() {
        return alipayInfo;
    }
}
