/*
 * Parses the answer once, in the constructor, into status and result; memo is not kept. Both
 * getters return null for an empty answer or a part that is missing or malformed.
 */
package com.calnetia.zhuoyi.util.alipay;

import android.text.TextUtils;

/**
 * The raw answer of Alipay's PayTask.pay, "resultStatus={9000};memo={...};result={...}", split
 * into its parts. resultStatus "9000" means paid, "8000" still being confirmed; anything else,
 * or an answer without it (null), is unpaid.
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }

        for (String resultParam : rawResult.split(";")) {
            // Parts are matched by prefix; if a key appears twice, the later part wins.
            if (resultParam.startsWith("resultStatus=")) {
                resultStatus = getValue(resultParam, "resultStatus");
            } else if (resultParam.startsWith("result=")) {
                result = getValue(resultParam, "result");
            }
        }
    }

    /**
     * The text between "key={" and the last "}", or null when the part is not in that form.
     */
    private String getValue(String content, String key) {
        String prefix = key + "={";
        // Example: "resultStatus={9000}" has the prefix "resultStatus={" of length 14 and its last
        // brace at 18, so substring(14, 18) is "9000". With no closing brace, end is -1 and the
        // result is null. "result={}" gives "".
        int end = content.lastIndexOf("}");
        if (!content.startsWith(prefix) || end < prefix.length()) {
            return null;
        }
        return content.substring(prefix.length(), end);
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
