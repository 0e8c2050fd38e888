// Stand-in for the WeChat SDK (billing, can't be had): there is no WeChat client to hand a pay
// request to, so nothing is paid: registerApp and sendReq answer false. Only a test's own call to
// setAnswerPaid makes sendReq accept the request; the result would still go to a WXPayEntryActivity,
// which the app does not have.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
    private static volatile boolean answerPaid;

    public static IWXAPI createWXAPI(Context context, String appId) {
        // Ignores appId and the request; WeChat's SDK hands both to the WeChat client.
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return answerPaid;
            }

            @Override
            public boolean sendReq(PayReq req) {
                return answerPaid;
            }
        };
    }

    /**
     * For tests only.
     */
    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }
}
