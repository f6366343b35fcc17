/*
 * Reads the payment SDK's raw result map and splits its result text into key=value pairs, keeping
 * result_code and auth_code and optionally stripping their quotes.
 */
package app.im.module;

import java.util.Map;

/**
 * The payment SDK's answer to an authorisation: resultStatus ("9000" means done), and from the
 * result text (key=value pairs joined by '&') result_code ("200" means authorised) and auth_code.
 * With removeBrackets the quotes around each value are dropped.
 */
public class AliAuthResult {

    private String resultStatus;

    private String result;

    private String memo;

    private String resultCode;

    private String authCode;

    public AliAuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null) {
            // A null map leaves every field null.
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
        if (result != null) {
            // For example, result_code="200"&auth_code="x1" with removeBrackets gives resultCode
            // 200 and authCode x1.
            for (String pair : result.split("&")) {
                int eq = pair.indexOf('=');
                // Skips pairs with no '=' and pairs with an empty key.
                if (eq <= 0) {
                    continue;
                }
                String key = pair.substring(0, eq);
                // Everything after the first '=' is the value, so any further '=' stays in it.
                String value = pair.substring(eq + 1);
                if (removeBrackets) {
                    value = removeBrackets(value);
                }
                if ("result_code".equals(key)) {
                    resultCode = value;
                } else if ("auth_code".equals(key)) {
                    authCode = value;
                }
            }
        }
    }

    private static String removeBrackets(String value) {
        // Strips at most one quote at each end; a lone quote mark becomes an empty string.
        if (value.startsWith("\"")) {
            value = value.substring(1);
        }
        if (value.endsWith("\"")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }

    @Override
    public String toString() {
        // Shows only the raw fields, not the parsed codes.
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
