/*
 * Static helpers: fetch a server discovery document as a plain string through a Retrofit client
 * built for each call, check for the main thread, read the app's signing certificate, and open
 * chat screens. Several methods only forward to AKeyChatUtils. No state is kept between calls.
 */
package app.utils;

import ak.application.AKApplication;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.IBaseActivity;
import app.im.module.ChatMessage;
import app.im.module.IQException;
import app.im.module.Topic;
import app.im.sdk.manager.AKeyManager;
import app.net.ServerDiscoveryApi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;

import io.reactivex.Observable;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;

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
        // Each call builds its own OkHttp client and Retrofit instance from baseUrl, so nothing is
        // reused between discovery requests.
        OkHttpClient client = HttpUrlTools.getOkHttpClientBuilder(baseUrl, null).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(new Converter.Factory() {
                    @Override
                    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
                        // Returning null tells Retrofit this factory does not handle the type. No
                        // other converter is added, so a non-String return type in
                        // ServerDiscoveryApi would fail when the service is created.
                        if (type != String.class) {
                            return null;
                        }
                        return new Converter<ResponseBody, String>() {
                            @Override
                            public String convert(ResponseBody value) throws IOException {
                                // The finally block closes the body even when reading it throws,
                                // which frees the underlying connection.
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
        // With the RxJava2 call adapter the request is not sent here; it runs each time the
        // returned Observable is subscribed.
        return retrofit.create(ServerDiscoveryApi.class).discoverServer(path);
    }

    public static boolean isMainThread() {
        // A thread without a Looper gets null from myLooper(), so it is reported as not the main
        // thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * The app's signing certificate as hex characters ("" when the package has none), mixed
     * into the database key.
     */
    @SuppressWarnings("deprecation")
    public static String getAPKSignature() {
        try {
            PackageInfo info = AKApplication.appContext.getPackageManager()
                    .getPackageInfo(AKApplication.appContext.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            // If the package lists several certificates, only the first is used below.
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            return signatures[0].toCharsString();
        } catch (PackageManager.NameNotFoundException e) {
            Logger.w("AppUtils", "no package info:" + e.getMessage());
            return "";
        }
    }

    public static void startNewBroadcastActivity(Activity activity, ArrayList<String> targets) {
        AKeyChatUtils.startNewBroadcastActivity(activity, targets);
    }

    public static void handleIQException(IQException e) {
        AKeyChatUtils.handleIQException(e);
    }

    public static String generateAKImageThumb(String path) {
        return AKeyChatUtils.generateAKImageThumb(path);
    }

    public static void handleStorageDenied(IBaseActivity activity) {
        AKeyChatUtils.handleStorageDenied(activity);
    }

    public static void startBuyVipActivity(Activity activity, String purpose) {
        AKeyChatUtils.startBuyVipActivity(activity, purpose);
    }

    /**
     * Opens the chat with with; a topic opens the chat as that topic's view.
     */
    public static void startChatActivity(Activity activity, String with, ChatMessage message, String chatType, Topic topic) {
        // Without a topic the ordinary chat start is used and none of the extras below are set.
        if (topic == null) {
            AKeyChatUtils.startChatActivity(activity, with, message, chatType);
            return;
        }
        Intent intent = new Intent();
        // Any chatType other than "group", including null, opens ChatActivity and passes the peer
        // as "aim_user".
        intent.setClass(activity, "group".equals(chatType) ? GroupChatActivity.class : ChatActivity.class);
        if ("group".equals(chatType)) {
            intent.putExtra("aim_group", with);
        } else {
            intent.putExtra("aim_user", with);
        }
        intent.putExtra("message.prop.chattype", chatType);
        // The security mode is read when the intent is built, so the chat screen starts in the
        // mode current at that moment.
        intent.putExtra("start_mode_key", AKeyManager.isSecurity());
        // Only the topic's name is passed on. topic is non-null here because of the early return
        // above.
        intent.putExtra("topic", topic.name);
        activity.startActivity(intent);
    }
}
