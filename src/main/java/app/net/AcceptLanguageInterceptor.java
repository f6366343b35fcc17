/*
 * OkHttp interceptor that adds an Accept-Language header to every outgoing request, handed out as
 * a lazily created process-wide instance. The header value is the language field when it is
 * non-empty, otherwise LanguageUtil's current language.
 */
package app.net;

import util.LanguageUtil;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AcceptLanguageInterceptor implements Interceptor {
    private static volatile AcceptLanguageInterceptor instance;

    /**
     * Double-checked locking on the class, paired with the volatile field, so callers racing on
     * first use still get a single instance.
     */
    public static AcceptLanguageInterceptor getLanguageInterceptor() {
        if (instance == null) {
            synchronized (AcceptLanguageInterceptor.class) {
                if (instance == null)
                    instance = new AcceptLanguageInterceptor();
            }
        }
        return instance;
    }

    String language;
    private String tag = AcceptLanguageInterceptor.class.getSimpleName();


    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();
        // addHeader appends, so a request that already carries Accept-Language ends up with two
        // values.
        builder.addHeader("Accept-Language", resolveLanguage());
        return chain.proceed(builder.build());
    }

    private String resolveLanguage() {
        return TextUtils.isEmpty(language) ? LanguageUtil.getLanguage() : language;
    }
}
