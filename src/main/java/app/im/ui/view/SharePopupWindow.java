/*
 * Shows a popup with four share buttons and sends an app share to the picked platform through the
 * Umeng ShareAction API. Button clicks go to onClick, which maps each view id to a SHARE_MEDIA
 * value and calls shareTo. shareTo builds the content from shareText, the app name and the app
 * icon, then starts the share. The popup closes itself once a share succeeds or fails, and it
 * stays open when the share is cancelled.
 */
package app.im.ui.view;

import ak.application.AKApplication;
import app.im.R;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class SharePopupWindow extends PopupWindow implements View.OnClickListener {

    private Activity activity;
    private String shareText;

    /**
     * shareText is stored after the view is built, which works because it is read only when a
     * button is clicked, after construction finishes.
     */
    public SharePopupWindow(Activity activity, boolean displayInvite, String shareText) {
        super(activity);
        this.activity = activity;
        initContentView(activity, displayInvite);
        this.shareText = shareText;
    }

    private void initContentView(Context context, boolean displayInvite) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.custom_board, null);
        // displayInvite swaps the heading for the share_asim string; otherwise the layout's own
        // text stays.
        if (displayInvite) {
            TextView shareText = (TextView) contentView.findViewById(R.id.share_text);
            shareText.setText(context.getResources().getString(R.string.share_asim));
        }
        contentView.findViewById(R.id.wechat).setOnClickListener(this);
        contentView.findViewById(R.id.wechat_circle).setOnClickListener(this);
        contentView.findViewById(R.id.qq).setOnClickListener(this);
        contentView.findViewById(R.id.qzone).setOnClickListener(this);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Being focusable lets the popup take key input, so the back key reaches it rather than
        // the activity.
        setFocusable(true);
        setBackgroundDrawable(new BitmapDrawable()); // 设置空背景
        setTouchable(true);
    }

    @Override
    public void onClick(View v) {
        // Ids other than the four share buttons are ignored.
        int id = v.getId();
        if (id == R.id.wechat) {
            shareTo(SHARE_MEDIA.WEIXIN);

        } else if (id == R.id.wechat_circle) {
            shareTo(SHARE_MEDIA.WEIXIN_CIRCLE);

        } else if (id == R.id.qq) {
            shareTo(SHARE_MEDIA.QQ);

        } else if (id == R.id.qzone) {
            shareTo(SHARE_MEDIA.QZONE);

        }
    }

    private void shareTo(SHARE_MEDIA media) {
        int id = AKApplication.getAppIconResourceId();
        String appName = AKApplication.getAppName();
        UMImage image;
        image = new UMImage(activity, id);
        ShareContent shareContent = new ShareContent();
        shareContent.mTargetUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.view.asim#opened";
        shareContent.mText = shareText;
        // The WEIXIN_CIRCLE target gets shareText as its title, and every other target gets the
        // app name.
        if (media == SHARE_MEDIA.WEIXIN_CIRCLE) {
            shareContent.mTitle = shareText;
        } else {
            shareContent.mTitle = appName;
        }
        new ShareAction(activity)
                .setPlatform(media)
                .setCallback(new UMShareListener() {
                    @Override
                    public void onResult(SHARE_MEDIA share_media) {
                        Toast.makeText(activity, "平台分享成功", Toast.LENGTH_SHORT).show();
                        // dismiss is guarded so an exception there is printed instead of escaping
                        // the share callback.
                        try {
                            dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                        Toast.makeText(activity, "平台分享失败", Toast.LENGTH_SHORT).show();
                        try {
                            dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Cancelling does nothing, so the popup stays open.
                    @Override
                    public void onCancel(SHARE_MEDIA share_media) {
                    }
                })
                .setShareContent(shareContent)
                .withMedia(image)
                .share();
    }
}
