/*
 * OkHttp interceptor that repeats a request while the response status is not successful, up to
 * maxRetries extra attempts, and returns the last response whatever its status.
 */
package app.net;

import app.utils.Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RetryInterceptor implements Interceptor {

    private final int maxRetries;
    private String tag = RetryInterceptor.class.getSimpleName();

    public RetryInterceptor(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        Logger.i(tag, "");
        int retryCount = 0;
        // With maxRetries 2 and a failing status every time, the request is sent three times in
        // all; 0 or a negative value means no repeat. An IOException from proceed is not retried
        // and propagates.
        while (!response.isSuccessful() && retryCount < maxRetries) {
            // OkHttp requires the earlier response to be closed before an interceptor proceeds
            // again; closing it also frees its connection.
            response.close();
            response = chain.proceed(request);
            retryCount++;
            Logger.i(tag, "retry time:" + retryCount);
        }
        return response;
    }
}
