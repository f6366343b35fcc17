/* Stand-in for the Alipay authorization SDK (not served here): authV2 answers not authorized (status 6001, the user cancelled) unless a test sets another answer. */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class AuthTask {
    private static volatile Map<String, String> answer;

    public AuthTask(Activity activity) {
    }

    // For tests only: the map authV2 answers from now on; null restores the not-authorized answer.
    public static void setAnswer(Map<String, String> result) {
        answer = result;
    }

    public Map<String, String> authV2(String authInfo, boolean isShowLoading) {
        Map<String, String> set = answer;
        if (set != null) {
            return new HashMap<String, String>(set);
        }
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "authorization cancelled");
        return result;
    }
}
