/*
 * Retrofit service that reports a log collection result, sending each entry of the given map as a
 * query parameter on a GET.
 */
package app.net;

import app.im.module.LogResult;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public interface LogResultApi {
    @GET("app/log/collect_result")
    Observable<LogResult> notifyResult(@QueryMap Map<String, String> paramsMap);
}
