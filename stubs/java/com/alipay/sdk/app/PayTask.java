// Stand-in for the Alipay SDK (billing, can't be had): no payment is made. pay answers with the raw
// result of an order the user did not pay ("6001", cancelled); only a test's own call to
// setAnswerPaid makes it answer paid ("9000").
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static volatile boolean answerPaid;

    public PayTask(Activity activity) {
    }

    /**
     * Answers at once, whereas the real PayTask blocks while Alipay's payment page is shown.
     */
    public String pay(String orderInfo) {
        if (answerPaid) {
            return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
        }
        return "resultStatus={6001};memo={};result={}";
    }

    /**
     * For tests only.
     */
    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }
}
