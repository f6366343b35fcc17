/*
 * Retrofit service that looks up a user's apply requests with a GET, sending the phone number and
 * ID card number as the phonenumber and id_card query parameters.
 */
package app.net;

import app.im.module.ApplyRequestList;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ApplyRequestApi {
    @GET("app/queryapplyuserrequest")
    Observable<ApplyRequestList> getApplyInfoList(
            @Query("phonenumber") String phone,
            @Query("id_card") String idCard
    );
}
