/*
 * Retrofit service that POSTs one multipart file part to a caller-chosen path, which fills the
 * {url} template, and parses the reply into a FileUploadResult.
 */
package app.net;

import app.im.module.FileUploadResult;

import io.reactivex.Observable;

import okhttp3.MultipartBody;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface FileUploadApi {
    @Multipart
    @POST("{url}")
    Observable<FileUploadResult> uploadFiles(@Path("url") String url,
                                             @Part MultipartBody.Part part);
}
