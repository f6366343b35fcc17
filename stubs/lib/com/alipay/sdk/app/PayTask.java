/* Stand-in for the Alipay payment SDK (not served here): payV2 answers unpaid (status 6001, the user cancelled) unless a test sets another answer. */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile Map<String, String> answer;

    public PayTask(Activity activity) {
    }

    // For tests only: the map payV2 answers from now on; null restores the unpaid answer.
    public static void setAnswer(Map<String, String> result) {
        answer = result;
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> set = answer;
        if (set != null) {
            return new HashMap<String, String>(set);
        }
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "payment cancelled");
        return result;
    }
}
