/*
 * Describes an app by name, icon and small icon, plus a return code. The Gson annotations map the
 * fields to snake_case JSON keys, while getJsonData and parseData use fastjson with the same three
 * keys to write and read it.
 */
package app.im.module;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.annotations.SerializedName;

public class ThirdAppInfo {
    @SerializedName("app_name")
    String appName;
    @SerializedName("icon_url")
    String appLogo;
    @SerializedName("small_icon_url")
    String smallAppLogo;

    public String getSmallAppLogo() {
        return smallAppLogo;
    }

    public void setSmallAppLogo(String smallAppLogo) {
        this.smallAppLogo = smallAppLogo;
    }

    /**
     * getJsonData does not write return_code and parseData does not read it, so an instance built
     * by parseData has returnCode 0, and a round trip through both drops the code.
     */
    @SerializedName("return_code")
    int returnCode;

    public int getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppLogo() {
        return appLogo;
    }

    public void setAppLogo(String appLogo) {
        this.appLogo = appLogo;
    }

    public String getJsonData() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("app_name", appName);
        jsonObject.put("icon_url", appLogo);
        jsonObject.put("small_icon_url", smallAppLogo);
        return jsonObject.toJSONString();
    }
    /**
     * Returns null for null or empty input, and also for text that parseObject rejects, whose
     * exception is only printed. Absent keys simply give null fields; for example,
     * {"app_name":"A"} yields appName "A" with both logos null.
     */
    public static ThirdAppInfo parseData(String json){
        JSONObject jsonObject = null;
        ThirdAppInfo thirdAppInfo = null;
        if (!TextUtils.isEmpty(json)){
            try {
                jsonObject = JSONObject.parseObject(json);
            }catch (Exception e){
                e.printStackTrace();
            }
            if (jsonObject != null){
                thirdAppInfo = new ThirdAppInfo();
                thirdAppInfo.setAppName(jsonObject.getString("app_name"));
                thirdAppInfo.setAppLogo(jsonObject.getString("icon_url"));
                thirdAppInfo.setSmallAppLogo(jsonObject.getString("small_icon_url"));
            }
        }
        return thirdAppInfo;
    }

    @Override
    public String toString() {
        return "ThirdAppInfo{" +
                "returnCode=" + returnCode +
                ", appName='" + appName + '\'' +
                ", appLogo='" + appLogo + '\'' +
                ", smallAppLogo='" + smallAppLogo + '\'' +
                '}';
    }
}
