/*
 * Retrofit service that fetches a third-party app's info by the app_id query parameter, emitted as
 * an RxJava Observable.
 */
package app.net;

import app.im.module.ThirdAppInfo;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AppInfoApi {
    @GET("app/query_appinfo")
    Observable<ThirdAppInfo> queryInfo(@Query("app_id") String appid);
}
