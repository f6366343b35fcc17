package app.im.module;

import com.google.gson.annotations.SerializedName;

/**
 * One account application as the app server reports it: when it was made, its status
 * ("applying" while it is examined), the applicant's name and the examiner's suggestion.
 */
public class ApplyInfo {

    @SerializedName("status")
    private String status;

    /**
     * 申请时间，毫秒
     */
    @SerializedName("request_timestamp")
    private long requestTimestamp;

    @SerializedName("name")
    private String name;

    /**
     * 审核意见
     */
    @SerializedName("suggest")
    private String suggest;

    public String getStatus() {
        return status;
    }

    public long getRequestTimestamp() {
        return requestTimestamp;
    }

    public String getName() {
        return name;
    }

    public String getSuggest() {
        return suggest;
    }
}
