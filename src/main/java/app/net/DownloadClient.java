/*
 * Downloads a single file to disk over Retrofit and RxJava while reporting progress. The
 * constructor builds an OkHttp client with a progress interceptor and points Retrofit at the URL's
 * directory. startDownloadFile then requests the full URL, writes the streamed body to the target
 * file on an IO thread, and delivers the result to the observer on the Android main thread.
 */
package app.net;

import app.im.sdk.manager.AppConfigManager;
import app.utils.FileUtils;
import app.utils.HttpUrlTools;

import ak.messaging.ReceiveListener;
import ak.rx.BaseObserver;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class DownloadClient {
    private Retrofit retrofit;
    private String baseUrl;

    public DownloadClient(String baseUrl, ReceiveListener progressCallback) {
        this.baseUrl = baseUrl;
        DownloadProgressInterceptor downInterceptor = new DownloadProgressInterceptor(progressCallback);
        OkHttpClient okHttpClient = HttpUrlTools.getOkHttpClientBuilder(baseUrl, AppConfigManager.getInstance().getAccessToken())
                .addInterceptor(downInterceptor)
                .retryOnConnectionFailure(true)
                .connectTimeout(10L, TimeUnit.SECONDS)
                .build();

        // Retrofit needs a base URL ending in a slash, so this keeps everything up to and
        // including the last one; for example …/dir/f.zip becomes …/dir/. Only the parameter is
        // trimmed; the field keeps the full URL for the download.
        baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/") + 1);
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    public void startDownloadFile(File savedFile, BaseObserver baseObserver) {
        FileDownloadApi api = retrofit.create(FileDownloadApi.class);
        // The full URL passed through @Url overrides the base URL, so the request goes to the
        // exact file.
        api.downloadFile(baseUrl)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .map(ResponseBody::byteStream)
                .observeOn(Schedulers.io())
                .doOnNext(inputStream -> FileUtils.write(savedFile, inputStream))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(baseObserver);
    }
}
