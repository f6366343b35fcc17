/*
 * Retrofit service that POSTs a multipart form to a caller-chosen path, turning each map entry
 * into one part named by its key, and parses the reply into an ApiResult.
 */
package app.net;

import app.im.module.ApiResult;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Path;

public interface MultipartUploadApi {
    @Multipart
    @POST("{url}")
    Observable<ApiResult> apply(@Path("url") String url,
                                @PartMap Map<String, RequestBody> paramMap);
}
