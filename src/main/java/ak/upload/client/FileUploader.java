/*
 * Sends one file to the upload URL taken from the app's current server config and reports the
 * outcome to an UploadListener. The two putFile entry points only pick a request body and a form
 * file name, then hand off to put. put builds the multipart form, wraps it so send progress can be
 * reported, and enqueues it on a client that uses the shared one-request dispatcher. Progress, the
 * parsed JSON answer and any failure are posted to the main thread through the shared MAIN
 * handler. The one exception is a missing upload URL, which put reports at once on the calling
 * thread.
 */
package ak.upload.client;

import ak.upload.listener.UploadListener;
import app.im.module.ServerConfig;
import app.im.sdk.manager.AppConfigManager;
import app.net.ProgressCallback;
import app.net.ProgressRequestBody;
import app.utils.HttpUrlTools;
import app.utils.Logger;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Uploads one file to the file store: a multipart POST to the upload URL of the server config
 * (cloudfs upload_url) with the form fields "token" and "key" and the file in "file". The store
 * answers with a JSON object describing the stored file. Uploads run one at a time on OkHttp's own
 * threads, in the order they were asked for; the listener is called on the main thread, where its
 * callers show progress and results (and take a file's result before that of its thumbnail).
 */
public class FileUploader {

    private static final String TAG = "FileUploader";

    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    /**
     * Every listener callback from OkHttp's threads goes through this handler, so listeners always
     * run on the main looper.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * One dispatcher shared by the clients of every upload; with at most one running request,
     * later enqueued calls wait in its queue until the current one ends.
     */
    private static final Dispatcher IN_TURN = new Dispatcher();

    static {
        IN_TURN.setMaxRequests(1);
    }

    private FileUploader() {
    }

    /**
     * Uploads the file or content behind uri under key.
     */
    public static void putFile(Context context, String token, String key, Uri uri, UploadParams params,
                               UploadListener listener) {
        RequestBody body;
        // Content uris are streamed through the ContentResolver when the request is written. Any
        // other uri is taken as a file path.
        if (uri != null && "content".equals(uri.getScheme())) {
            body = new ContentBody(context, uri);
        } else {
            body = RequestBody.create(OCTET_STREAM, new File(uri == null ? "" : uri.getPath()));
        }
        // The form file name is the uri's last path segment, or the key when there is none.
        put(token, key, fileName(uri == null ? null : uri.getLastPathSegment(), key), body, params, listener);
    }

    /**
     * Uploads file under key.
     */
    public static void putFile(String token, String key, File file, UploadParams params, UploadListener listener) {
        put(token, key, fileName(file.getName(), key), RequestBody.create(OCTET_STREAM, file), params, listener);
    }

    private static String fileName(String name, String key) {
        // An empty or null name falls back to the key; for example name "" and key "a/b.jpg" give
        // "a/b.jpg".
        return name == null || name.isEmpty() ? key : name;
    }

    private static void put(String token, String key, String fileName, RequestBody fileBody, UploadParams params,
                            final UploadListener listener) {
        ServerConfig server = AppConfigManager.getInstance().getServer();
        String url = server == null ? null : server.getQiniuUploadUrlPrefix();
        // This failure is delivered directly on the caller's thread, not posted, and no request is
        // made.
        if (url == null || url.isEmpty()) {
            listener.onFailure(new IOException("no upload url in the server config"));
            return;
        }
        // Form parts go in this order: token, key, the extra params, then the file. Token and key
        // are only added when non-null.
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (token != null) {
            form.addFormDataPart("token", token);
        }
        if (key != null) {
            form.addFormDataPart("key", key);
        }
        if (params != null && params.params != null) {
            for (Map.Entry<String, String> param : params.params.entrySet()) {
                form.addFormDataPart(param.getKey(), param.getValue());
            }
        }
        form.addFormDataPart("file", fileName, fileBody);
        // The whole multipart form is wrapped, so progress counts all the form bytes. Each update
        // is posted with its arguments swapped into the listener's (current, total) order.
        RequestBody body = new ProgressRequestBody<Object>(form.build(), new ProgressCallback<Object>() {
            @Override
            public void onSuccess(retrofit2.Call<Object> call, Response<Object> response) {
            }

            @Override
            public void onFailure(retrofit2.Call<Object> call, Throwable t) {
            }

            @Override
            public void onLoading(long total, long progress) {
                MAIN.post(() -> listener.onProcess(progress, total));
            }
        });
        Request.Builder request = new Request.Builder().url(url).post(body);
        Logger.i(TAG, "upload " + key + " to " + url);
        // A new client is built for each upload, but setting IN_TURN makes it queue behind any
        // upload already running.
        HttpUrlTools.getOkHttpClientBuilder(url, null).dispatcher(IN_TURN).build().newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.w(TAG, "upload failed: " + e.getMessage());
                MAIN.post(() -> listener.onFailure(e));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                String text = null;
                try {
                    // The body is read in full before the status is checked, so a failure message
                    // can include the server's text; a missing body counts as "".
                    text = response.body() == null ? "" : response.body().string();
                    if (!response.isSuccessful()) {
                        IOException failed = new IOException("upload failed: " + response.code() + " " + text);
                        MAIN.post(() -> listener.onFailure(failed));
                        return;
                    }
                    // A 2xx answer that is not a JSON object throws JSONException and is reported
                    // as a failure.
                    JSONObject stored = new JSONObject(text);
                    MAIN.post(() -> listener.onSuccess(stored));
                } catch (IOException | JSONException e) {
                    Logger.w(TAG, "bad upload answer: " + text);
                    MAIN.post(() -> listener.onFailure(e));
                } finally {
                    // Runs on every path, including the early return after a non-2xx status, so
                    // the connection is always released.
                    response.close();
                }
            }
        });
    }

    /**
     * The bytes of a content uri, read when the request is written.
     */
    private static class ContentBody extends RequestBody {
        /**
         * Holds only the context and uri; the stream is opened anew each time writeTo runs.
         * Because contentLength keeps RequestBody's default of -1, the multipart body around it
         * has no known length either.
         */
        private final Context context;
        private final Uri uri;

        ContentBody(Context context, Uri uri) {
            this.context = context;
            this.uri = uri;
        }

        @Override
        public MediaType contentType() {
            return OCTET_STREAM;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            Source source = Okio.source(in);
            try {
                sink.writeAll(source);
            } finally {
                // Closing the okio source also closes the ContentResolver stream.
                source.close();
            }
        }
    }
}
