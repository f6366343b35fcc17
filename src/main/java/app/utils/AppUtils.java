package app.utils;

import app.net.ServerDiscoveryApi;

import io.reactivex.Observable;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class AppUtils {

    /**
     * Fetches the discovery JSON: GET baseUrl + path, e.g. "https://host:30149/app/" +
     * "get_server_https". The body is handed on as the raw string; ServerConfig.loads parses it.
     * useDns is false when the host is an IP literal, which OkHttp then connects to without a
     * lookup.
     */
    public static Observable<String> discoverServerFromRemote(String baseUrl, String path, boolean useDns) {
        Logger.i("AppUtils", "discover server from:" + baseUrl + path + ",use dns:" + useDns);
        OkHttpClient client = HttpUrlTools.getOkHttpClientBuilder(baseUrl, null).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(new Converter.Factory() {
                    @Override
                    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
                        if (type != String.class) {
                            return null;
                        }
                        return new Converter<ResponseBody, String>() {
                            @Override
                            public String convert(ResponseBody value) throws IOException {
                                try {
                                    return value.string();
                                } finally {
                                    value.close();
                                }
                            }
                        };
                    }
                })
                .build();
        return retrofit.create(ServerDiscoveryApi.class).discoverServer(path);
    }
}
