/*
 * Gson-mapped server reply that reads the JSON keys description and return_code into read-only
 * fields; a missing return_code leaves 0.
 */
package app.im.module;

import com.google.gson.annotations.SerializedName;

public class ApiResult {
    @SerializedName("description")
    private String description;

    public String getDescription() {
        return description;
    }

    public int getReturnCode() {
        return returnCode;
    }

    @SerializedName("return_code")

    private int returnCode;

}
