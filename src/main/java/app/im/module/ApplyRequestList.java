package app.im.module;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The app server's answer to an application query (/app/queryapplyuserrequest): return code,
 * description and the applications found.
 */
public class ApplyRequestList extends ApiResult {

    @SerializedName("list")
    private ArrayList<ApplyInfo> applyInfoList;

    public ArrayList<ApplyInfo> getApplyInfoList() {
        return applyInfoList;
    }
}
