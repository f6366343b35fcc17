/*
 * Retrofit service that GETs an absolute URL given through @Url; @Streaming streams the body
 * instead of loading it fully into memory.
 */
package app.net;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface FileDownloadApi {

    @GET
    @Streaming
    Observable<ResponseBody> downloadFile(@Url String fileUrl);
}
