// Stand-in for the UnionPay payment plugin (billing, can't be had): it counts as installed, so the app
// does not try to install the plugin APK, and startPay opens the stand-in pay screen, which answers
// the caller's onActivityResult with "pay_result" = "cancel" (unpaid). Only a test's own call to
// setAnswerPaid makes it answer "success".
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unionpay.uppay.PayActivity;

public class UPPayAssistEx {
    static final int REQUEST_CODE = 10;

    public static boolean checkInstalled(Context context) {
        return true;
    }

    /**
     * The result can only be answered to an Activity; from any other context nothing opens and
     * nothing is paid.
     */
    public static int startPay(Context context, String spId, String sysProvider, String orderInfo, String mode) {
        if (!(context instanceof Activity)) {
            return -1;
        }
        Intent intent = new Intent(context, PayActivity.class);
        intent.putExtra("tn", orderInfo);
        intent.putExtra("mode", mode);
        ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
        return 0;
    }

    /**
     * For tests only.
     */
    public static void setAnswerPaid(boolean paid) {
        PayActivity.answerPaid = paid;
    }
}
