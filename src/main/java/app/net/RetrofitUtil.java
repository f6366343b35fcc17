/*
 * Static helpers that build a Gson converter and OkHttp request bodies for Retrofit calls. The
 * file helpers create a body from a File and wrap it in ProgressRequestBody when a
 * ProgressCallback is given, so upload progress reaches its onLoading. The multipart helpers then
 * package that body as a form-data part named "file" that carries the file's name.
 */
package app.net;

import app.utils.Logger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitUtil {
    private static String TAG = RetrofitUtil.class.getSimpleName();

    /**
     * A new Gson is built on each call; Date fields are parsed and written as text in the
     * yyyy-MM-dd HH:mm:ss pattern rather than in Gson's default format.
     */
    public static GsonConverterFactory getAKGsonConvertFactory() {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .create();
        GsonConverterFactory gsonConverterFactory = GsonConverterFactory.create(gson);
        return gsonConverterFactory;
    }

    /**
     * Returns null after logging a warning when file is null, so callers need to check the result
     * before adding it to a request.
     */
    public static MultipartBody.Part filesToMultipartBodies(File file, ProgressCallback fileObserver) {

        MultipartBody.Part body = null;
        if (file == null) {
            Logger.w(TAG, "files is empty");
        } else {
            // The file content is declared as multipart/form-data whatever its real type.
            RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);

            if (null != fileObserver) {
                requestBody = new ProgressRequestBody(requestBody, fileObserver);
            }
            body = MultipartBody.Part.createFormData(
                    "file",
                    file.getName(),
                    requestBody);
        }
        return body;
    }

    /**
     * Builds the same part as filesToMultipartBodies: null input gives null, and otherwise a
     * "file" part that is progress-wrapped when a callback is given.
     */
    public static MultipartBody.Part splitFileToMultipartBodies(File file, ProgressCallback fileObserver) {

        MultipartBody.Part body = null;
        if (file == null) {
            Logger.w(TAG, "files is empty");
        } else {
            RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);

            if (null != fileObserver) {
                requestBody = new ProgressRequestBody(requestBody, fileObserver);
            }
            body = MultipartBody.Part.createFormData(
                    "file",
                    file.getName(),
                    requestBody);
        }
        return body;
    }

    /**
     * Wraps a string as a text/plain body; a null string throws a RuntimeException instead of
     * producing an empty part.
     */
    public static RequestBody generatePostParamsRequestBody(String str) {
        if (str == null) {
            throw new RuntimeException("check your code-OF");
        }
        return RequestBody.create(MediaType.parse("text/plain"), str);
    }

    /**
     * Unlike the multipart helpers, a null file throws rather than returning null. The media type
     * comes from the caller, and progress wrapping happens only when a callback is passed.
     */
    public static RequestBody generateFileRequestBody(File file,ProgressCallback progressCallback,
                                                      MediaType mediaType) {
        if (file == null) {
            throw new RuntimeException("check your code-OF");
        }
        RequestBody fileBody = RequestBody.create(mediaType, file);
        if (progressCallback != null)
            fileBody = new ProgressRequestBody(fileBody, progressCallback);
        return fileBody;
    }
    public static RequestBody generateImageFileRequestBody(File file, ProgressCallback progressCallback) {
        return generateFileRequestBody(file, progressCallback, MediaType.parse("image/*"));
    }
}
