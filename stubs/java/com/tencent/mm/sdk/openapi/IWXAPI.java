// Stand-in for the WeChat SDK (billing, can't be had): the app's handle on the WeChat client.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * Declares the two calls the app makes on WeChat; WeChat's IWXAPI declares many more, and its
 * sendReq takes any BaseReq rather than only a PayReq.
 */
public interface IWXAPI {

    boolean registerApp(String appId);

    boolean sendReq(PayReq req);
}
