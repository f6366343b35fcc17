package app.smack;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of the app server's conference member query: the members' user ids without the "u"
 * prefix the SIP accounts carry.
 */
public class MucMembersResult {
    @SerializedName("return_code")
    public int returnCode;
    @SerializedName("description")
    public String description;
    @SerializedName("uids")
    public List<Object> uids;
}
