package app.utils;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import ak.application.AKApplication;
import app.im.R;
import app.im.module.ServerConfig;
import app.im.sdk.manager.AppConfigManager;

/**
 * Shares the ID of the user or of a group (its AKey ID) through the social share SDK, so that
 * others can search and add it.
 */
public class ShareUtils {

    private static final String TAG = "ShareUtils";

    private final Activity activity;
    private final Context context;

    public ShareUtils(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    /** Sets up the share platforms once at start; the SDK here needs no keys. */
    public static void initSocializeSharePlatform() {
        Logger.i(TAG, "share platforms ready");
    }

    /**
     * Shares an invitation naming the ID: a user's own (isUser) or a group's. The text links to
     * the server's official page when there is one.
     */
    public void startShare(boolean isUser, String akeyId) {
        ShareContent content = new ShareContent();
        content.mTitle = context.getString(R.string.share_asim);
        content.mText = context.getString(R.string.share_content_qzone, akeyId);
        ServerConfig server = AppConfigManager.getInstance().getServer();
        content.mTargetUrl = server == null ? null : server.getOfficialUrl();
        Logger.i(TAG, "share " + (isUser ? "user" : "group") + " id:" + akeyId);
        new ShareAction(activity)
                .setPlatform(SHARE_MEDIA.WEIXIN)
                .setShareContent(content)
                .withMedia(new UMImage(context, AKApplication.getAppIconResourceId()))
                .setCallback(new UMShareListener() {
                    @Override
                    public void onResult(SHARE_MEDIA platform) {
                        Logger.i(TAG, "shared to " + platform);
                    }

                    @Override
                    public void onError(SHARE_MEDIA platform, Throwable t) {
                        Logger.w(TAG, "share to " + platform + " failed:" + t);
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA platform) {
                        Logger.i(TAG, "share to " + platform + " cancelled");
                    }
                })
                .share();
    }
}
