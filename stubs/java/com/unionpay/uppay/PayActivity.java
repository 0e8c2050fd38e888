// Stand-in for the UnionPay payment plugin (billing, can't be had): its pay screen. No payment is
// made; it closes at once with "pay_result" = "cancel", or "success" after a test's own
// UPPayAssistEx.setAnswerPaid(true).
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayActivity extends Activity {
    public static volatile boolean answerPaid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Never answers "fail", which the UnionPay plugin sends when a payment fails.
        setResult(RESULT_OK, new Intent().putExtra("pay_result", answerPaid ? "success" : "cancel"));
        finish();
    }
}
