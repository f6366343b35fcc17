/*
 * Shows one chat image in a preview page, switching between a zoomable still view and a separate
 * view for GIFs. Still images are fetched through Universal Image Loader and GIFs through Glide;
 * most load paths hide the spinner and percent label when they finish. loadEncryptedImage
 * downloads an attachment on an IO thread, stores it under the chat partner's image folder,
 * decrypts it when the message is marked for encryption, and passes the local file to
 * loadOriginImage on the main thread. loadOriginImage saves the decoded bitmap under a key-derived
 * name, updates the stored message for its chat type and posts events. Both methods read the
 * message given to the two-argument constructor.
 */
package app.im.ui.view;

import ak.event.ChatImageEvent;
import ak.event.MessageEvent;
import ak.rx.BaseObserver;
import app.im.AppContext;
import app.im.R;
import app.im.module.AKStrException;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.PhotoModel;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UnStableChatManager;
import app.im.sdk.manager.UserManager;
import ak.im.ui.anim.GestureImageView;
import app.utils.BitmapUtils;
import app.utils.DateUtils;
import app.utils.FileUtils;
import app.utils.HttpUrlTools;
import app.utils.Logger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;

public class PhotoPreviewView extends LinearLayout implements View.OnClickListener {
    private static final String TAG = "PhotoPreview";

    /**
     * Public so callers can reach the zoomable still-image view directly; it is the only child
     * wired to this class's click handling.
     */
    public GestureImageView imageView;
    public ImageView gifImageView;
    private DisplayImageOptions imageOptions;
    private Context context;
    private ProgressBar progressBar;
    private TextView percentText;
    /**
     * Set only by the (Context, ChatMessage) constructor; loadOriginImage's completion callback
     * and loadEncryptedImage dereference it, so views built with other constructors must not use
     * those two methods.
     */
    private ChatMessage chatMessage;
    /**
     * Holds the caller's listener instead of attaching it to the layout; onClick forwards taps on
     * imageView to it.
     */
    private OnClickListener clickListener;

    /**
     * Delegates to the one-argument constructor, so inflation and child lookup happen in one place
     * for every creation path.
     */
    public PhotoPreviewView(Context context, AttributeSet attrs, int defStyle) {
        this(context);
    }

    public PhotoPreviewView(Context context, AttributeSet attrs) {
        this(context);
    }

    public PhotoPreviewView(Context context) {
        super(context);
        // Inflates with attachToRoot true, so the layout's children become children of this
        // LinearLayout and findViewById below can locate them.
        LayoutInflater.from(context).inflate(R.layout.view_photopreview, this, true);
        this.context = context;

        progressBar = findViewById(R.id.pb_loading_vpp);
        percentText = findViewById(R.id.precent_text);
        imageView = findViewById(R.id.iv_content_vpp);
        gifImageView = findViewById(R.id.iv_content_img);
        // Routes taps on the still image through onClick, which forwards them to the listener
        // stored by setOnClickListener.
        imageView.setOnClickListener(this);
    }

    public PhotoPreviewView(Context context, ChatMessage chatMessage) {
        this(context);
        this.chatMessage = chatMessage;
    }

    public void loadImage(PhotoModel photo) {
        String imagePath = "file://" + photo.getOriginalPath();
        loadImage(imagePath);
    }

    public void loadImage(String imageURL) {
        // Uses the loader's default options; this path does not call prepareForDisplayNoGif, so
        // which image view is visible stays as it was.
        ImageLoader.getInstance().loadImage(imageURL, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                imageView.setImageBitmap(loadedImage);
                progressBar.setVisibility(View.GONE);
                percentText.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_picture_loadfailed));
                progressBar.setVisibility(View.GONE);
                percentText.setVisibility(View.GONE);
            }

        });
    }

    /**
     * Only one of the two image views is shown at a time; GIFs go to gifImageView because Glide
     * animates them there, while imageView receives plain bitmaps.
     */
    public void prepareForDisplayGif() {
        if (gifImageView != null) {
            gifImageView.setVisibility(VISIBLE);
        }
        if (imageView != null) {
            imageView.setVisibility(GONE);
        }
    }

    public void prepareForDisplayNoGif() {
        if (gifImageView != null) {
            gifImageView.setVisibility(GONE);
        }
        if (imageView != null) {
            imageView.setVisibility(VISIBLE);
        }
    }

    //有需要区分Gif,和普通图片的情况
    public void loadImagewithOption(final String imagePath) {
        if (BitmapUtils.isGifImage(imagePath)) {
            String imageLocalPath = imagePath.startsWith("file://") ? imagePath.substring("file://".length()) : imagePath;
            displayImage(null, imageLocalPath);
        } else {
            // A new options object is built on each call and kept in the field; it scales exactly
            // and decodes as RGB_565, which uses two bytes per pixel instead of four.
            imageOptions = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true) //设置加载图片前重置显示状态
                    .cacheOnDisc(true)             //启用外存的缓存
                    .imageScaleType(ImageScaleType.EXACTLY) //设置图片以如何的编码方式显示
                    .bitmapConfig(Bitmap.Config.RGB_565)         //设置图片的解码类型
                    .considerExifParams(true)             //是否考虑JPEG图像EXIF参数（旋转，翻转）
                    .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300))
                    .build();                    //构建完成
            ImageLoader.getInstance().loadImage(imagePath, imageOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    Logger.d(TAG, "image load with option failed: " + failReason.getType());
                    // On failure the still view shows the load-failed picture; the GIF view's
                    // visibility is not changed here.
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_picture_loadfailed));
                    progressBar.setVisibility(View.GONE);
                    percentText.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    displayImage(loadedImage, imagePath);
                    progressBar.setVisibility(View.GONE);
                    percentText.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }
    }

    /**
     * Overridden so the listener is not set on the layout itself; taps anywhere outside imageView
     * never reach it.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        // Long presses are attached only to the still view, so a long press on the GIF view does
        // not reach this listener.
        imageView.setOnLongClickListener(l);
    }

    @Override
    public void onClick(View v) {
        // Only imageView's id is handled; any other view sent here is ignored.
        switch (v.getId()) {
            case R.id.iv_content_vpp:
                if (clickListener != null) {
                    // The listener receives imageView as the clicked view, not this layout.
                    clickListener.onClick(imageView);
                }
                break;
        }
    }

    public void displayImage(Bitmap bm, final String path) {
        // Decides by path, not by bitmap: for GIFs the bm argument is not used and Glide reads the
        // file itself.
        if (BitmapUtils.isGifImage(path)) {
            prepareForDisplayGif();

            // The disk cache is turned off, so Glide reads the local file again on each load.
            RequestOptions options = new RequestOptions();
            options.diskCacheStrategy(DiskCacheStrategy.NONE);
            // The error placeholder is a bitmap decoded from the same local file, so if Glide
            // cannot play the GIF the view falls back to that decoded image.
            Bitmap bitmap = FileUtils.readBitmapFromLocalFile(path);
            Drawable drawable = BitmapUtils.bitmapToDrawable(bitmap);
            options.error(drawable);

            Glide.with(context).load(path).apply(options).into(gifImageView);
            progressBar.setVisibility(View.GONE);
            percentText.setVisibility(View.GONE);

        } else {
            prepareForDisplayNoGif();
            // Spinner and percent label are not hidden on this branch; callers on the non-GIF path
            // hide them after this call returns.
            imageView.setImageBitmap(bm);
        }
    }

    /**
     * The position argument is not used for loading; it is carried into the ChatImageEvent posted
     * once a non-GIF image is ready.
     */
    public void loadOriginImage(final String imagePath, final int position) {
        Logger.i(TAG, "load origin image from " + imagePath);
        // The stripped path is used for the GIF check and Glide; the Universal Image Loader call
        // below still gets the original imagePath with its scheme.
        String path = imagePath.startsWith("file://") ? imagePath.substring("file://".length()) : imagePath;

        if (BitmapUtils.isGifImage(path)) {

            prepareForDisplayGif();

            RequestOptions options = new RequestOptions();
            options.diskCacheStrategy(DiskCacheStrategy.NONE);
            Bitmap bitmap = FileUtils.readBitmapFromLocalFile(path);
            Drawable drawable = BitmapUtils.bitmapToDrawable(bitmap);
            options.error(drawable);

            // Unlike displayImage, this Glide request is tied to the application context rather
            // than the view's context.
            Glide.with(AppContext.get()).load(path).apply(options).into(gifImageView);

            progressBar.setVisibility(View.GONE);
            percentText.setVisibility(View.GONE);

        } else {
            Logger.i(TAG, "start load image not gif image:" + path);

            imageOptions = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true) //设置加载图片前重置显示状态
                    .cacheOnDisc(true)             //启用外存的缓存
                    .imageScaleType(ImageScaleType.EXACTLY) //设置图片以如何的编码方式显示
                    .bitmapConfig(Bitmap.Config.RGB_565)         //设置图片的解码类型
                    .considerExifParams(true)             //是否考虑JPEG图像EXIF参数（旋转，翻转）
                    .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300))
                    .build();                    //构建完成
            ImageLoadingListener originalImageLoadingListener = new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Failure here is only logged: the spinner and percent label stay visible and
                    // no placeholder is set.
                    Logger.d(TAG, "image load failed: " + failReason.getType());
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    Attachment attachment = chatMessage.getAttachment();

                    // Antishot attachments are named by their origin key, others by their key;
                    // loadEncryptedImage uses the same rule when naming the downloaded file.
                    String key = attachment.getAntiShot() == 1 ? attachment.getOriginKey() : attachment.getKey();


                    String saveFilePath = FileUtils.getImagePathByWith(chatMessage.getWith())
                            + BitmapUtils.getLocalSrcImageNameByKey(key);

                    try {
                        // The bitmap is written only when checkPathValid reports false for the
                        // target path, so an existing saved copy is not rewritten.
                        if (!FileUtils.checkPathValid(saveFilePath)) {
                            BitmapUtils.saveImage(loadedImage, saveFilePath);
                        }
                    } catch (Exception e) {
                        // A save error is logged and swallowed, so the image is still shown and
                        // the message events below still fire.
                        Logger.w(TAG, "save failed");
                        e.printStackTrace();
                    }

                    // displayImage gets the save path only for its GIF check; for a still image it
                    // shows loadedImage whether or not the save succeeded.
                    displayImage(loadedImage, saveFilePath);
                    progressBar.setVisibility(View.GONE);
                    percentText.setVisibility(View.GONE);
                    // Single, channel and group messages are persisted asynchronously and
                    // announced with a MessageEvent; chat types other than these and unstable skip
                    // persistence but still post the ChatImageEvent.
                    if ("single".equals(chatMessage.getChatType())
                            || "channel".equals(chatMessage.getChatType())
                            || "group".equals(chatMessage.getChatType())) {
                        MessageManager.getInstance().updateIMMessageAsync(chatMessage);
                        de.greenrobot.event.EventBus.getDefault().post(new MessageEvent(chatMessage, false, false));
                    } else if ("unstable".equals(chatMessage.getChatType())) {
                        // If the unstable message is no longer known, the method returns before
                        // the ChatImageEvent, so listeners are not told about this image.
                        if (UnStableChatManager.getIntance().getUnstableMessageByUniqueID(
                                chatMessage.getUniqueId()) == null) {
                            return;
                        }
                        UnStableChatManager.getIntance().updateUnStableIMMessage(chatMessage);
                    }
                    // Carries the page position so the receiver can match the event to its preview
                    // page.
                    ChatImageEvent chatImageEvent = new ChatImageEvent(chatMessage, position);
                    de.greenrobot.event.EventBus.getDefault().post(chatImageEvent);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            };
            ImageLoadingProgressListener loadProgressListener = new ImageLoadingProgressListener() {
                @Override
                public void onProgressUpdate(String imageUri, View view, int current, int total) {

                    // Guards the division below: an unknown or zero total would otherwise divide
                    // by zero.
                    if (total <= 0) {
                        Logger.w(TAG, "illegal total:" + total);
                        return;
                    }

                    // Integer percentage, rounded down: current 5120 of total 51200 gives 512000 /
                    // 51200 = 10.
                    int ratio = current * 100 / total;
                    // The label only changes at multiples of ten, so 10, 20 and so on appear while
                    // in-between values like 37 leave the last shown value in place.
                    if (ratio % 10 == 0) {
                        percentText.setText(ratio + "%");
                    }
                }
            };
            // The null second argument means no target view; results arrive only through the two
            // listeners above.
            ImageLoader.getInstance().loadImage(imagePath, null, imageOptions, originalImageLoadingListener, loadProgressListener);
        }
    }

    /**
     * The context parameter shadows the field and is used only for writing the downloaded bytes to
     * disk.
     */
    public void loadEncryptedImage(final String url, final Context context, final int position) {
        // The body runs on an IO thread and emits exactly one local file path; any exception
        // thrown inside goes to onError on the main thread.
        Observable.create((ObservableOnSubscribe<String>) emitter -> {
            String decryptPath;
            Attachment attachment = chatMessage.getAttachment();
            // The size must be a numeric string; a non-numeric or null value makes parseLong
            // throw, which goes to onError.
            long fileSize = Long.parseLong(attachment.getSize());
            String chatHistoryPath = FileUtils.getImagePathByWith(chatMessage.getWith());
            if (chatHistoryPath == null) {
                throw new AKStrException("file save path is null");
            }
            //根据附件的类型不同构建加密文件名
            String encryptFileName;
            // Same key choice as in loadOriginImage: antishot attachments use the origin key,
            // shortened to a usable file name.
            if (attachment.getAntiShot() == 1) {
                encryptFileName = BitmapUtils.decreaseFileNameLength(attachment.getOriginKey());
            } else {
                encryptFileName = BitmapUtils.decreaseFileNameLength(attachment.getKey());
            }
            String savePath = chatHistoryPath + encryptFileName;
            //创建文件夹
            FileUtils.createDir(new File(chatHistoryPath));
            byte[] thumbBytes = HttpUrlTools.getBytesFromHttpsUrl(url, 600 * 1000, AppConfigManager.getInstance()
                    .getAccessToken());
            // An empty or missing download is treated as failure before anything is written to
            // disk.
            if (thumbBytes == null || thumbBytes.length == 0) {
                throw new AKStrException("null thumb");
            }
            if ("encryption".equals(chatMessage.getSecurity())) {
                try {
                    // Encrypted payloads are stored with a .encr suffix, so a key-derived name abc
                    // becomes abc.encr.
                    if (!savePath.endsWith(".encr")) {
                        savePath += ".encr";
                    }
                    // A write failure is printed and passed on to onError.
                    BitmapUtils.saveFile(context, thumbBytes, savePath);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    throw e1;
                }
                // When the message carries no key type, or one containing the text null, the
                // stored file is emitted without decryption.
                if (chatMessage.getAKeyType() == null || (chatMessage.getAKeyType() != null && chatMessage.getAKeyType().contains
                        ("null"))) {
                    emitter.onNext(savePath);
                    emitter.onComplete();
                    return;
                }
                Logger.i(TAG, "decrypt file " + savePath + " start on " + DateUtils.getCurDateStr());
                // Strips the suffix so plaintext lands next to the ciphertext: dir/abc.encr
                // decrypts to dir/abc.
                if (savePath.endsWith(".encr")) {
                    decryptPath = savePath.substring(0, savePath.length() - (".encr").length());
                } else {
                    decryptPath = savePath + ".decr";
                }
                // The sender's username is the part of the from address before the first @, for
                // example alice from alice@host.
                String usernameFrom = chatMessage.getFrom().split("@")[0];
                User user;
                // The current user's own messages are decrypted with the local user record; others
                // use a lookup by the sender's name.
                if (AppConfigManager.getInstance().getUsername().equals(usernameFrom)) {
                    user = UserManager.getInstance().getUserMe();
                } else {
                    user = UserManager.getInstance().getUserInfoByName(usernameFrom, false, true);
                }
                //解密文件并删除密文
                if (!AKeyManager.getInstance().decryptNewAndOldEncryptedFile(user, fileSize, savePath, decryptPath,
                        chatMessage)) {
                    // A false result from the decrypt call ends the chain with an error, so
                    // onError shows the failed picture.
                    throw new AKStrException("decrypt failed");
                }
                // The ciphertext is deleted only after the decrypt call succeeds. If that call
                // fails or throws, the file stays and the error goes to onError.
                if (!TextUtils.isEmpty(savePath)) {
                    File encryptFile = new File(savePath);
                    if (encryptFile.exists()) {
                        encryptFile.delete();
                    }
                }
                Logger.i(TAG, "decrypt file " + savePath + " end on " + DateUtils.getCurDateStr() + ",decrypt:" +
                        decryptPath);

                // Emits the plaintext path, which onNext hands to loadOriginImage.
                emitter.onNext(decryptPath);
                emitter.onComplete();
            } else {
                // Unencrypted messages are saved as downloaded under the key-derived name, with no
                // suffix added.
                try {
                    BitmapUtils.saveFile(context, thumbBytes, savePath);
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
                emitter.onNext(savePath);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<String>() {
                    @Override
                    public void onNext(String localPath) {
                        // Re-adds the file scheme because loadOriginImage sends non-GIF paths to
                        // Universal Image Loader, which expects a URI.
                        loadOriginImage("file://" + localPath, position);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // Any failure in the chain, whether parsing, download, write or decrypt,
                        // ends in the same failed picture with the progress views hidden.
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_picture_loadfailed));
                        progressBar.setVisibility(View.GONE);
                        percentText.setVisibility(View.GONE);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
