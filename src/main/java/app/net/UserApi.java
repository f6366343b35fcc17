/*
 * Retrofit service that POSTs the given map as query parameters to fetch user data, parsed into
 * UserResponse.
 */
package app.net;

import app.im.module.ServerConfig;

import com.google.gson.annotations.SerializedName;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.POST;
import retrofit2.http.QueryMap;

public interface UserApi {
    @POST("app/get_user")
    Observable<UserResponse> getQRCode(
            @QueryMap Map<String, String> paramMap);

    /**
     * Gson maps returnCode, description and userName from the return_code, description and
     * user_name JSON keys. userInfo has no annotation, so it is filled from a JSON key with the
     * same name as the field.
     */
    class UserResponse {
        @SerializedName("return_code")
        public int returnCode;
        @SerializedName("description")
        public String description;
        @SerializedName("user_name")
        public String userName;
        public ServerConfig userInfo;

    }
}
