// Stand-in for the WeChat SDK (billing, can't be had): the pay request the app fills in.
package com.tencent.mm.sdk.modelpay;

/**
 * Holds a pay request as plain fields; WeChat's PayReq also extends BaseReq and checks its fields
 * in checkArgs.
 */
public class PayReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
}
