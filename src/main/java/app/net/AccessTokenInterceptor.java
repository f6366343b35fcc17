/*
 * OkHttp interceptor that adds an X-Access-Token header carrying one fixed token to every request
 * it passes on. It is available through its public constructor or as a lazily created shared
 * instance.
 */
package app.net;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AccessTokenInterceptor implements Interceptor {
    private static volatile AccessTokenInterceptor instance;

    /**
     * Only the first call's token builds the shared instance; later calls return that instance
     * whatever token they pass.
     */
    public static AccessTokenInterceptor getAccessTokenInterceptor(String accessTokent) {
        if (instance == null) {
            synchronized (AcceptLanguageInterceptor.class) {
                if (instance == null)
                    instance = new AccessTokenInterceptor(accessTokent);
            }
        }
        return instance;
    }

    String accessToken;
    private String tag = AccessTokenInterceptor.class.getSimpleName();

    public AccessTokenInterceptor(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // OkHttp requests are immutable, so the header goes onto a copied builder and the rebuilt
        // request is what proceeds.
        Request.Builder builder = request.newBuilder();
        builder.addHeader("X-Access-Token", accessToken);
        return chain.proceed(builder.build());
    }
}
