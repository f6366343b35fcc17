/*
 * OkHttp interceptor that lets the request through unchanged and wraps the response body in a
 * DownloadProgressResponseBody, so the listener hears of bytes as the caller reads them.
 */
package app.net;

import ak.messaging.ReceiveListener;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class DownloadProgressInterceptor implements Interceptor {
    private ReceiveListener progressListener;

    public DownloadProgressInterceptor(ReceiveListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response originalResponse = chain.proceed(chain.request());
        // Progress is reported only while the wrapped body is read, not when the response arrives.
        Response responseWrapper = originalResponse.newBuilder()
                .body(new DownloadProgressResponseBody(originalResponse.body(), progressListener))
                .build();
        return responseWrapper;
    }
}
