/*
 * Shows user, group and channel avatars in ImageViews by checking a weak in-memory bitmap cache
 * first and otherwise loading through Glide with a default image chosen by gender or chat type.
 * Avatar values that are not full URLs are treated as download keys and turned into URLs through
 * FileUtils. Groups with no avatar URL get a composite image: displayAvatar finds the group and
 * calls composeGroupAvatar, which loads up to five member avatars on the io scheduler, draws them
 * onto a 100x100 canvas and saves the result under a per-group cache path. The pendingKeys map
 * keeps each composite path from being built by two jobs at once. getAvatarBitmap offers the same
 * loading as a cold Observable for callers that need the Bitmap itself.
 */
package app.im.sdk.manager;

import app.im.AppContext;
import app.im.R;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.User;
import app.utils.FileUtils;
import app.utils.BitmapUtils;
import app.utils.Logger;
import app.utils.StringUtils2;

import ak.rx.BaseObserver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * 这个类负责显示各种类型的图像
 */
public class AvatarManager {

    /**
     * Keyed by image URL or object id and filled only through addAvatarDataIntoMap; weak
     * references let the garbage collector drop bitmaps, so a lookup can return null even for a
     * key that was added.
     */
    private HashMap<String ,WeakReference<Bitmap>> bitmapCache=null;
    /**
     * Holds composite cache paths whose build job is running or has succeeded; an entry is removed
     * only when the job fails, so a successful path is not rebuilt again by this instance.
     */
    private ConcurrentHashMap<String, String> pendingKeys;

    private AvatarManager() {
        initCache();
    }

    /**
     * The holder class is initialised on first call, so the single instance is created lazily and
     * the JVM's class initialisation makes that creation happen once.
     */
    public static AvatarManager getInstance() {
        return SingletonHolder.instance;
    }

    public void destroy() {
    }

    private void initCache() {
         if(null==bitmapCache){
            bitmapCache=new HashMap<>();
        }
    }

    /**
     * The signed-in user's own record comes from getUserMe; any other id is looked up by name, and
     * a null result falls through to the male default in the overload.
     */
    public void displayUserAvatar(String userId, final ImageView rView) {
        User user;
        if (AppConfigManager.getInstance().getUsername().equals(userId)) {
            user = UserManager.getInstance().getUserMe();
        }
        else{
            user=UserManager.getInstance().getUserInfoByName(userId, false, false);
        }
        displayUserAvatar(user,rView);
    }

    /**
     * The TextView argument is ignored; this behaves exactly like the two-argument overload.
     */
    public void displayUserAvatar(final User user, final ImageView circleImageView, TextView pure) {
        displayUserAvatar(user,circleImageView);
    }

    /**
     * Order of sources: weak cache by thumbnail URL, then Glide with a gender-based placeholder; a
     * null user gets the male default at once.
     */
    public void displayUserAvatar(final User user, final ImageView rView) {
        if (user != null) {

            String imgUrl = user.getHeadImgThumb();
            Bitmap bm = getCachedBitmap(imgUrl);
            if (bm != null) {
                rView.setImageBitmap(bm);
            } else {
                int drawId = R.drawable.ic_default_male;
                // Here only http and https URLs pass through unchanged, so any other non-empty
                // value, including a local path, is treated as a download key.
                if (!TextUtils.isEmpty(imgUrl) && !imgUrl.startsWith("http://") && !imgUrl.startsWith("https://")) {
                    imgUrl = FileUtils.getDownloadUrlByKey(imgUrl);
                }


                if ("Female".equals(user.getGender())) {
                    drawId = R.drawable.ic_default_female;
                }
                RequestOptions options = new RequestOptions();
                // DATA keeps the fetched original on disk, and the same drawable is shown while
                // loading and if the load fails.
                options.error(drawId).diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(drawId);
                 // Uses the application context, so the request is not tied to the view's
                 // lifecycle.
                 Glide.with(AppContext.get()).load(imgUrl).apply(options).into(rView);

            }
        } else {
            rView.setImageResource(R.drawable.ic_default_male);
        }
    }

    public void loadImageFromResource(ImageView rView, int resourceId) {
        RequestOptions options = new RequestOptions();
        options.error(R.color.lightgray);
        Glide.with(AppContext.get()).load(resourceId).apply(options).into(rView);
    }

    /**
     * A missing key or a reference already cleared by the collector both return null, which
     * callers treat as a cache miss.
     */
    private Bitmap getCachedBitmap(String imgUrl) {
        Bitmap bm =null;
        if (null==bitmapCache) {
            Logger.w("AvatarManager", "avatar bmp is null");
        } else {
            WeakReference<Bitmap> ref=bitmapCache.get(imgUrl);
            if(null!=ref) {
                bm = ref.get();
            }
        }
        return bm;
    }

    /**
     * Tries the weak cache by avatar URL, then the group's own bitmap, and only then goes through
     * displayAvatar, which composes a member collage when the URL is empty; a null group leaves
     * the view unchanged.
     */
    public void displayGroupAvatar(Group g, ImageView v) {
        if (g != null) {
            String oldImg = g.getAvatarUrl();
            Bitmap bm = getCachedBitmap(oldImg);
            if (bm == null) {
                bm = g.getHeadImg();
            }
            if (bm != null) {
                v.setImageBitmap(bm);
            } else {
                displayAvatar("group", oldImg, v, g.getSimpleName());
            }
        }
    }

    /**
     * The version value is appended to the file name, so a group whose version changes maps to a
     * new file instead of reusing the old composite.
     */
    private String getGroupAvatarCachePath(Group g) {
        if (g == null) {
            return null;
        } else {
            return FileUtils.getGlobalCachePath() + "ak-avatar" + "/" + g.getMD5Name() + g.getOldVersion();
        }
    }
    /**
     * With no avatar URL this returns where the composite is or will be saved, which may not exist
     * yet; otherwise the resolved remote URL.
     */
    public String getGroupAvatarUri(Group g){
        if(null==g){
            return null;
        }
        else {
            String oldImg = g.getAvatarUrl();
            if(TextUtils.isEmpty(oldImg)){
                return getGroupAvatarCachePath(g);
            }
            else{
                return resolveAvatarUrl(oldImg);
            }
        }
    }
    /**
     * Shows the current composite (or the group default via Glide's error image) at once, then
     * builds the file in the background if no job for this path is pending.
     */
    private void composeGroupAvatar(final Group g, final ImageView imageView) {
        if (g == null) {
            Logger.w("AvatarManager", "g is null do not calculate md5");
        } else {
            if (pendingKeys == null) {
                pendingKeys = new ConcurrentHashMap<>();
            }
            final String localgroupAvatarUrl = getGroupAvatarCachePath(g);
            displayImage(localgroupAvatarUrl, R.drawable.ic_default_group, imageView);
            if (!pendingKeys.containsKey(localgroupAvatarUrl)) {
                pendingKeys.put(localgroupAvatarUrl, localgroupAvatarUrl);
                Observable.create(new ObservableOnSubscribe<List<Bitmap>>() {
                    @Override
                    public void subscribe(ObservableEmitter<List<Bitmap>> e) throws Exception {
                        // An existing file ends the stream without onNext, so the map step never
                        // runs and the path stays in pendingKeys.
                        if (FileUtils.checkPathValid(localgroupAvatarUrl)) {
                            e.onComplete();
                        } else {

                            ConcurrentHashMap<String, GroupUser> members = g.getMemberMap();
                            int total = 0;
                            if (null != members) {
                                total = members.size();
                            }
                            final ArrayList<Bitmap> list = new ArrayList<Bitmap>();

                            if (total > 0) {
                                Bitmap avatarBmp = null;
                                GroupUser gu;
                                Iterator<Map.Entry<String, GroupUser>> itm = members.entrySet().iterator();
                                RequestOptions options = new RequestOptions();
                                RequestBuilder<Bitmap> requestBuilder = null;
                                // Glide.with called off the main thread uses an application-level
                                // request manager, so these loads are not bound to the view's
                                // screen.
                                Context context = imageView.getContext();
                                // Every member tile is loaded at 100x100 and cropped to a circle
                                // before being scaled down again for the layout.
                                options.override(100, 100).circleCrop();

                                while (itm.hasNext()) {
                                    gu = itm.next().getValue();
                                    String imgUrl = gu.getAvatarUrl();
                                    imgUrl = resolveAvatarUrl(imgUrl);
                                    try {
                                        RequestManager requestManager = Glide.with(context);
                                        requestBuilder = requestManager.asBitmap();

                                        if (!TextUtils.isEmpty(imgUrl)) {
                                            // submit().get() blocks this io thread until the
                                            // member's bitmap is ready; a failure throws and is
                                            // caught below, so that member is just skipped.
                                            avatarBmp = requestBuilder.load(imgUrl).apply(options).submit().get();

                                        } else {
                                            if ("Female".equals(gu.getGender())) {
                                                avatarBmp = requestBuilder.load(R.drawable.ic_default_female).apply(options).submit().get();

                                            } else {
                                                avatarBmp = requestBuilder.load(R.drawable.ic_default_male).apply(options).submit().get();

                                            }
                                        }
                                        if (avatarBmp != null) {
                                            list.add(avatarBmp);
                                        } else {
                                            Logger.w("AvatarManager", "sorry bitmap is null:" + gu.getName() + "," + gu.getAvatarUrl());
                                        }
                                        // Stops after the fifth bitmap, since the largest layout
                                        // has five tiles.
                                        if (list.size() > 4) {
                                            break;
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            // The list may be empty when there are no members or every load
                            // failed. The map step then logs and throws, writing no file.
                            e.onNext(list);
                            e.onComplete();
                        }
                    }
                }).subscribeOn(Schedulers.io()).map(list -> {
                        int size;
                        if (list != null && list.size() > 0) {
                            size = list.size();

                            // For groups with fewer than five members every avatar must have
                            // loaded: with 3 members and 2 bitmaps this throws, onError clears the
                            // pending key, and a later display retries. With five or more members
                            // any non-empty list is drawn.
                            int memberTotal=g.getMemberMap().size();
                            //为了避免图片还没下载完毕的情况下，进行图片的合成，我们需要给出判断，群成员大于5人的逻辑
                            if(memberTotal<5&&memberTotal>size){
                                throw new RuntimeException("avatar count is wrong do not generate group avatar");
                            }

                            if (size > 0) {
                                Bitmap newBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                                Canvas cv = new Canvas(newBitmap);
                                Paint paint = new Paint();
                                // 先清空为透明背景
                                cv.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                                paint.setAntiAlias(true);
                                paint.setColor(Color.WHITE);
                                paint.setStyle(Paint.Style.FILL);

                                //如果为单人群，则直接把这一个复制下就可以了
                                if (size == 1) {
                                    // Layout by count on the 100x100 canvas. One bitmap fills it;
                                    // two 47px tiles sit diagonally at (9,9) and (45,45),
                                    // overlapping by 11px.
                                    cv.drawBitmap(BitmapUtils.zoomBitmap(list.get(0), 100, 100), 0, 0, paint);
                                } else if (size == 2) {

                                    cv.drawBitmap(BitmapUtils.zoomBitmap(list.get(0), 47, 47), 9, 9, paint);
                                    cv.drawBitmap(BitmapUtils.zoomBitmap(list.get(1), 47, 47), 45, 45, paint);
                                } else if (size == 3) {
                                    // Three 43px tiles: one centred on top at x 29 (spanning 29 to
                                    // 72), two below at x 4 and 53 from y 43 to 86.
                                    cv.drawBitmap(BitmapUtils.zoomBitmap(list.get(0), 43, 43), 29, 0, paint);
                                    cv.drawBitmap(BitmapUtils.zoomBitmap(list.get(1), 43, 43), 4, 43, paint);
                                    cv.drawBitmap(BitmapUtils.zoomBitmap(list.get(2), 43, 43), 53, 43, paint);
                                } else if (size == 4) {
                                    // Four 38px tiles in a 2x2 grid at 10 and 52 on each axis,
                                    // leaving a 4px gap and 10px margins (52 + 38 = 90).
                                    cv.drawBitmap(BitmapUtils.zoomBitmap(list.get(0), 38, 38), 10, 10, paint);
                                    cv.drawBitmap(BitmapUtils.zoomBitmap(list.get(1), 38, 38), 52, 10, paint);
                                    cv.drawBitmap(BitmapUtils.zoomBitmap(list.get(2), 38, 38), 10, 52, paint);
                                    cv.drawBitmap(BitmapUtils.zoomBitmap(list.get(3), 38, 38), 52, 52, paint);
                                } else {
                                    // Five 34px tiles: one centred at the top (33 to 67), two at y
                                    // 22 on the edges, two at y 59 reaching down to 93.
                                    cv.drawBitmap(BitmapUtils.zoomBitmap(list.get(0), 34, 34), 33, 0, paint);
                                    cv.drawBitmap(BitmapUtils.zoomBitmap(list.get(1), 34, 34), 2, 22, paint);
                                    cv.drawBitmap(BitmapUtils.zoomBitmap(list.get(2), 34, 34), 64, 22, paint);
                                    cv.drawBitmap(BitmapUtils.zoomBitmap(list.get(3), 34, 34), 13, 59, paint);
                                    cv.drawBitmap(BitmapUtils.zoomBitmap(list.get(4), 34, 34), 53, 59, paint);
                                }
                                // The composite is written to the cache path only; the ImageView
                                // is not updated by this job.
                                BitmapUtils.saveImage(newBitmap,localgroupAvatarUrl,false);
                            } else {
                                Logger.w("AvatarManager", "list size is less than 2");
                            }
                        } else {
                            Logger.w("AvatarManager", "list size is less than 1");
                            throw new RuntimeException("no member avatar loaded do not generate group avatar");
                        }
                        // Emitted only after a successful save; onNext just logs it.
                        return localgroupAvatarUrl;
                }).subscribe(new BaseObserver<String>() {
                    @Override
                    public void onComplete() {
                        Logger.w("AvatarManager", "calculate job complete");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.w("AvatarManager", "compose group avatar failed");
                        e.printStackTrace();
                        // Removing the key on failure is what allows a later display of the same
                        // group to start a new attempt.
                        if (pendingKeys != null) {
                            pendingKeys.remove(localgroupAvatarUrl);
                        }
                    }

                    @Override
                    public void onNext(String s) {
                        Logger.i("AvatarManager", "we need check local url:" + s);
                    }
                });
            }
        }

    }

    /**
     * chatType selects the default image. "single" and unknown types both use the male default.
     */
    public void displayAvatar(String chatType, String img, final ImageView iv, String with) {
        // Chosen before the empty check so a non-empty img still gets the chat type's default as
        // placeholder and error image.
        final int drawId;
        if ("group".equals(chatType)) {
            drawId = R.drawable.ic_default_group;
        } else if ("single".equals(chatType)) {
            drawId = R.drawable.ic_default_male;
        } else if ("channel".equals(chatType)) {
            drawId = R.drawable.ic_default_channel;
        } else {
            drawId = R.drawable.ic_default_male;
        }
        if (StringUtils2.isEmptyString(img)) {
            if ("group".equals(chatType)) {
                iv.setImageResource(drawId);
                String sName = with;
                // For a group with an empty img, with must not be null. Only the part before
                // the first '@' is used, so "abc@x" looks up "abc".
                if (sName.contains("@")) {
                    sName = sName.split("@")[0];
                }
                // Composition only starts when a group with that simple name is known; otherwise
                // the default group image set just above stays.
                Group g = GroupManager.getInstance().getGroupbySimplename(sName);
                if (g != null) {
                    composeGroupAvatar(g, iv);
                }
            } else if ("single".equals(chatType)) {
                iv.setImageResource(drawId);
            } else if ("channel".equals(chatType)) {
                iv.setImageResource(drawId);
            } else {
                iv.setImageResource(drawId);
            }
        } else {
            // Any non-empty img, for every chat type, is resolved and loaded by Glide.
            displayImage(img, drawId, iv);
        }
    }

    public void displayChannel(String channelId, final ImageView imageView) {
        // The channel id itself is passed as the image value, so it goes through resolveAvatarUrl
        // as a download key unless it is already a URL.
        displayImage(channelId, R.drawable.ic_default_channel, imageView);
    }

    /**
     * Only null skips Glide; an empty string is passed on unchanged because resolveAvatarUrl
     * leaves empty values as they are.
     */
    public void displayImage(String imgUrl, int drawId, final ImageView imageView) {
        if (imgUrl == null) {
            imageView.setImageResource(drawId);
        } else {
            imgUrl = resolveAvatarUrl(imgUrl);
            RequestOptions options = new RequestOptions();
            options.error(drawId).diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(drawId);
            // Uses the view's context, so Glide ties the request to that screen's lifecycle.
            Glide.with(imageView.getContext()).load(imgUrl).apply(options).into(imageView);
        }
    }

    /**
     * Empty or null values, http and https URLs and paths starting with /storage are returned as
     * is; anything else, such as a bare key, becomes a download URL from FileUtils.
     */
    private String resolveAvatarUrl(String imgUrl) {
        if (!TextUtils.isEmpty(imgUrl) && !imgUrl.startsWith("/storage") && !imgUrl.startsWith("http://") && !imgUrl.startsWith("https://")) {
            imgUrl = FileUtils.getDownloadUrlByKey(imgUrl);
        }
        return imgUrl;
    }

    /**
     * Entries are never removed here; they disappear from lookups only once the collector clears
     * the weak reference.
     */
    public void addAvatarDataIntoMap(String objId, Bitmap bm) {
        bitmapCache.put(objId, new WeakReference<>(bm));
    }

    /**
     * Nothing runs until subscription, and the blocking get() runs on the subscribing thread, so
     * callers should subscribe off the main thread.
     */
    public Observable<Bitmap> getAvatarBitmap(Context context, String imgUrl, int avatarDr) {
        return Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> e) throws Exception {
                RequestBuilder<Bitmap> requestBuilder = null;
                RequestOptions options = new RequestOptions();
                options.override(80, 80).circleCrop();
                options.error(avatarDr);
                Bitmap bitmap = null;
                try {
                    RequestManager requestManager = Glide.with(context);
                    requestBuilder = requestManager.asBitmap();
                    String imgurl0 = AvatarManager.this.resolveAvatarUrl(imgUrl);
                    // Loaded at 80x80 with a circle crop; a failed load throws from get() rather
                    // than returning the error image.
                    bitmap = requestBuilder.load(imgurl0).apply(options).submit().get();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // On any exception the fallback drawable is decoded uncropped at its resource
                    // size and emitted instead, so the stream still emits one value and completes.
                    bitmap = (BitmapFactory.decodeResource(context.getResources(), avatarDr));

                }
                e.onNext(bitmap);
                e.onComplete();
            }
        });

    }

    private static class SingletonHolder {
        static AvatarManager instance = new AvatarManager();
    }

}
