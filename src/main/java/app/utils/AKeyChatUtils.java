package app.utils;

import ak.application.AKApplication;
import ak.codec.Base64Codec;
import ak.db.EncryptedDBHelper;
import ak.event.ToastEvents;
import ak.im.task.CreateGroupTask;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.BurnMsgViewActivity;
import ak.im.ui.activity.ChannelInfoActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.GroupInfoActivity;
import ak.im.ui.activity.GroupPreviewActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.ImageActivity;
import ak.im.ui.activity.ImageChooseActivity;
import ak.im.ui.activity.ImageGridViewActivity;
import ak.im.ui.activity.ImagePreviewActivity;
import ak.im.ui.activity.InputContentActivity;
import ak.im.ui.activity.LabelActivity;
import ak.im.ui.activity.LabelEditActivity;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.NewBroadcastActivity;
import ak.im.ui.activity.NewUnStableChatActivity;
import ak.im.ui.activity.OrganizationEditActivity;
import ak.im.ui.activity.QRCodeActivity;
import ak.im.ui.activity.RecentChatListActivity;
import ak.im.ui.activity.SearchActivity;
import ak.im.ui.activity.SelectCountryActivity;
import ak.im.ui.activity.TipsInputActivity;
import ak.im.ui.activity.UserInfoActivity;
import ak.im.ui.activity.UserListActivity;
import ak.im.ui.activity.VideoPreviewActivity;
import ak.im.ui.activity.VoterActivity;
import ak.im.ui.activity.WebViewActivity;
import ak.im.ui.activity.viporder.BuyVipActivity;
import ak.rx.BaseObserver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEvent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.EditText;
import android.widget.TextView;

import app.im.AppContext;
import app.im.R;
import app.im.module.ChannelInfo;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.IMMessage;
import app.im.module.IQException;
import app.im.module.MessageBuilder;
import app.im.module.ThirdAppInfo;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.UnStableChatManager;
import app.im.sdk.manager.UserManager;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Chat helpers shared by the activities, presenters and managers: opening the app's screens,
 * permission-denied handling, forwarding, friend and group operations.
 */
public class AKeyChatUtils {

    private static final String TAG = "AKeyChatUtils";

    /**
     * User name of the assistant (customer service) account.
     */
    private static final String ASSISTANT_NAME = "customerservice";

    /**
     * Largest attachment that may be sent: 100 MB.
     */
    private static final long MAX_FILE_SIZE = 100L * 1024 * 1024;

    /**
     * Purposes RecentChatListActivity compares for forwarding a message and an article.
     */
    private static final String PURPOSE_TRANSMIT_MSG = "dHJhbnNtaXQtbmV3LW1zZw==";
    private static final String PURPOSE_TRANSMIT_ARTICLE = "dHJhbnNtaXQtYQ==";

    /**
     * Purpose the app's own share intents carry.
     */
    private static final String AK_SHARE_ACTION = "com.view.asim.ak_share_action";

    /**
     * Receives the result of UserManager.checkRequestAddFriend; set by generateAutoAddFriendSub.
     */
    public static BaseObserver<String> autoAddFriendSubscriber;

    /**
     * Receives the result of GroupManager.checkRequestJoinMUC.
     */
    public static BaseObserver<String> autoJoinMucSubscriber;

    private AKeyChatUtils() {
    }

    // ---------------------------------------------------------------- names and checks

    /**
     * Whether name (a user name or a jid) is the assistant account.
     */
    public static boolean isAKeyAssistant(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        int at = name.indexOf('@');
        String userName = at >= 0 ? name.substring(0, at) : name;
        return ASSISTANT_NAME.equals(userName);
    }

    /**
     * Messages are end-to-end encrypted only in security mode: one-to-one chats except with the
     * assistant, and group chats of a security group.
     */
    public static boolean needEncryption(String chatType, String with) {
        if (!AKeyManager.isSecurity()) {
            return false;
        }
        if ("single".equals(chatType)) {
            return !isAKeyAssistant(with);
        }
        if ("group".equals(chatType)) {
            if (TextUtils.isEmpty(with)) {
                return false;
            }
            Group group = GroupManager.getInstance().getGroupbySimplename(with.split("@")[0]);
            return group != null && group.isSecurity();
        }
        return false;
    }

    /**
     * Jid of a channel: its name at the channel domain of the server.
     */
    public static String getChannelJid(String channelName) {
        if (channelName == null || channelName.contains("@")) {
            return channelName;
        }
        return channelName + "@channel." + AppConfigManager.getInstance().getServer().getXmppDomain();
    }

    /**
     * Whether the purpose is a share into the app from outside (the system share sheet): the
     * picker's "outside_send" or the MIME type of the shared content.
     */
    public static boolean isOutsideSend(String purpose) {
        // Content shared in from another app has no purpose; its MIME type stands in for it.
        return "outside_send".equals(purpose) || (purpose != null && purpose.contains("/"));
    }

    /**
     * Checks a new account password: at least 6 characters, with letters and digits. A toast
     * tells the user what is wrong.
     */
    public static boolean checkAKPwd(String pwd) {
        if (pwd == null || pwd.length() < 6) {
            showToast(StringUtils2.getStrByResId(R.string.pwd_length_less));
            return false;
        }
        boolean letter = false;
        boolean digit = false;
        for (int i = 0; i < pwd.length(); i++) {
            char c = pwd.charAt(i);
            if (Character.isDigit(c)) {
                digit = true;
            } else if (Character.isLetter(c)) {
                letter = true;
            }
        }
        if (!letter || !digit) {
            showToast(StringUtils2.getStrByResId(R.string.pwd_invalid));
            return false;
        }
        return true;
    }

    /**
     * Whether the file at path may be sent (exists and is not over the size limit); a toast says
     * why not.
     */
    public static boolean judgeFileSize(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File f = new File(path);
        if (!f.exists()) {
            showToast(StringUtils2.getStrByResId(R.string.cant_get_file_size));
            return false;
        }
        if (f.length() > MAX_FILE_SIZE) {
            showToast(StringUtils2.getStrByResId(R.string.file_size_over_limit));
            return false;
        }
        return true;
    }

    public static boolean judgeFileSize(Uri uri) {
        if (uri == null) {
            return false;
        }
        return judgeFileSize(pathOf(AppContext.get(), uri));
    }

    /**
     * The file path behind uri: a file uri or a bare path as it is, else what the content
     * provider tells.
     */
    private static String pathOf(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        return FileUtils.getPath(context, uri);
    }

    /**
     * Logs how long a start step took.
     */
    public static void checkTimeDiff(long diff, String step) {
        Logger.i(TAG, "time diff " + step + ":" + diff + "ms");
    }

    public static boolean checkIsConnected() {
        if (AppConfigManager.getInstance().isOnline()) {
            return true;
        }
        showToast(StringUtils2.getStrByResId(R.string.offline_pls_try_later));
        return false;
    }

    public static boolean isNetWorkAvailableInPhysical() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiNetwork() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isIgnoringBatteryOptimizations() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PowerManager pm = (PowerManager) AppContext.get().getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(AppContext.get().getPackageName());
    }

    /**
     * Asks the system to let the app run in the background.
     */
    @SuppressLint("BatteryLife")
    public static void checkBatteryOptimizations(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isIgnoringBatteryOptimizations()) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    /**
     * The discovery host set on this device: the first non-empty line of discover_server.txt in
     * the app's root folder, or null when there is none.
     */
    public static String discoverServerFromLocal() {
        File f = new File(FileUtils.getAppRootPath(), "discover_server.txt");
        if (!f.isFile()) {
            return null;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty()) {
                    return line;
                }
            }
        } catch (IOException e) {
            Logger.w(TAG, "read discover server failed:" + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Moves the user's encrypted database from its old place (the user folder,
     * EncryptedDBHelper.getOldEncryptedDatabasePath) to the app's database folder, before it is
     * opened. True when there was nothing to move or the move worked.
     */
    public static boolean dataMigration() {
        String username = AppConfigManager.getInstance().getUsername();
        String oldPath = EncryptedDBHelper.getOldEncryptedDatabasePath();
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(oldPath)) {
            return true;
        }
        File oldDb = new File(oldPath);
        File newDb = EncryptedDBHelper.getEncryptedDatabasePath(AppContext.get(), username);
        if (!oldDb.isFile() || newDb.exists()) {
            return true;
        }
        File dir = newDb.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        if (oldDb.renameTo(newDb)) {
            return true;
        }
        try {
            FileUtils.copyFile(oldDb, newDb.getAbsolutePath());
            oldDb.delete();
            return true;
        } catch (IOException e) {
            Logger.w(TAG, "migrate db failed:" + e.getMessage());
            newDb.delete();
            return false;
        }
    }

    public static String getDownloadUrl(String url) {
        if (TextUtils.isEmpty(url) || url.startsWith("http://") || url.startsWith("https://")
                || url.startsWith("file://") || url.startsWith("/")) {
            return url;
        }
        return FileUtils.getDownloadUrlByKey(url);
    }

    /**
     * An article url may be a key on the file store; full urls are used as they are.
     */
    public static String getArticleUrl(String url) {
        return getDownloadUrl(url);
    }

    /**
     * The recipients of a broadcast as one line of display names.
     */
    public static String getBroadcastTargetName(ArrayList<String> targets) {
        StringBuilder sb = new StringBuilder();
        if (targets == null) {
            return sb.toString();
        }
        for (String target : targets) {
            User u = UserManager.getInstance().getUserInfoByJid(StringUtils2.getJidByName(StringUtils2.getUserNameByJid(target)));
            String name = u != null ? u.getDisplayName() : StringUtils2.getUserNameByJid(target);
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(name);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- ui helpers

    public static void showToast(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        EventBusUtils.sendEvent(ToastEvents.newToastEvent(text));
    }

    public static void setTextColor(TextView textView, int colorRes) {
        if (textView != null) {
            textView.setTextColor(textView.getResources().getColor(colorRes));
        }
    }

    public static void setSearchBoxHint(EditText editText) {
        if (editText != null) {
            editText.setHint(R.string.search);
        }
    }

    /**
     * Tells the user what failed in an IQ request.
     */
    public static void handleIQException(IQException e) {
        if (e == null) {
            return;
        }
        int res;
        switch (e.status_code) {
            case IQException.OFFLINE:
                res = R.string.offline_pls_try_later;
                break;
            case IQException.TIMEOUT:
                res = R.string.bad_network_environment;
                break;
            default:
                res = R.string.server_error_try_later;
                break;
        }
        showToast(StringUtils2.getStrByResId(res));
    }

    public static void handleStorageDenied(IBaseActivity activity) {
        activity.showToast(R.string.no_storage_access_permission_feature_limit);
    }

    public static void handleCameraDenied(IBaseActivity activity) {
        activity.showToast(R.string.no_camera_access_permission_feature_limit);
    }

    public static void handleMediaRecordDenied(IBaseActivity activity) {
        activity.showToast(R.string.no_mediao_record_access_permission_feature_limit);
    }

    /**
     * Takes (true) or gives back (false) the audio focus, so other players pause while a voice
     * message plays or records.
     */
    public static void muteAudioFocus(Context context, boolean mute) {
        if (context == null) {
            return;
        }
        AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return;
        }
        if (mute) {
            am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } else {
            am.abandonAudioFocus(null);
        }
    }

    /**
     * Whether the proximity sensor reads far (the phone is not at the ear): then the speaker is
     * used, else the earpiece.
     */
    public static boolean needSpeakerMode(SensorEvent event, float maximumRange) {
        if (event == null || event.values == null || event.values.length == 0) {
            return true;
        }
        return event.values[0] >= maximumRange;
    }

    @SuppressWarnings("deprecation")
    public static void wakeScreen(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null || pm.isScreenOn()) {
            return;
        }
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "app:wake_screen");
        wl.acquire(3000);
    }

    public static Uri getUriByFileProvider(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    /**
     * Copies the file behind uri into the user's temp folder when it has no path of its own;
     * emits the path.
     */
    public static Observable<String> getFilePathByUri(Context context, Uri uri) {
        return Observable.create(e -> {
            String path = FileUtils.getPath(context, uri);
            if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                String name = uri.getLastPathSegment();
                File out = new File(FileUtils.getUserTempPath(), name == null ? String.valueOf(System.currentTimeMillis()) : new File(name).getName());
                java.io.InputStream in = context.getContentResolver().openInputStream(uri);
                if (in == null) {
                    throw new IOException("can not open " + uri);
                }
                java.io.OutputStream os = new java.io.FileOutputStream(out);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        os.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                    os.close();
                }
                path = out.getAbsolutePath();
            }
            e.onNext(path);
            e.onComplete();
        });
    }

    /**
     * Makes the thumbnail the chat sends beside an image: path + ".thumb", where the image
     * message looks for it.
     */
    public static String generateAKImageThumb(String path) {
        if (!FileUtils.checkPathValid(path)) {
            return null;
        }
        android.graphics.Bitmap bitmap = BitmapUtils.getSmallBitmap(path);
        if (bitmap == null) {
            return null;
        }
        String thumb = path + ".thumb";
        BitmapUtils.saveImage(bitmap, thumb);
        return thumb;
    }

    // ---------------------------------------------------------------- starting screens

    public static void startChatActivity(Activity activity, String with, ChatMessage message, String chatType) {
        if (activity == null || TextUtils.isEmpty(with)) {
            Logger.w(TAG, "illegal chat target:" + with);
            return;
        }
        Intent intent = new Intent();
        if ("group".equals(chatType)) {
            intent.setClass(activity, GroupChatActivity.class);
            intent.putExtra("aim_group", with.contains("@") ? with : StringUtils2.getGroupNameBySimpleName(with));
        } else if ("channel".equals(chatType)) {
            intent.setClass(activity, ChatActivity.class);
            intent.putExtra("aim_user", with.split("@")[0]);
        } else if ("unstable".equals(chatType)) {
            String jid = with.contains("@") ? with : StringUtils2.getJidByName(with);
            intent.setClass(activity, NewUnStableChatActivity.class);
            intent.putExtra("aim_user", jid);
            intent.putExtra("unstable.key", UnStableChatManager.getIntance().getUnstableChatOwner(
                    UserManager.getInstance().getUserMe().getJID(), jid));
        } else {
            intent.setClass(activity, ChatActivity.class);
            intent.putExtra("aim_user", with.contains("@") ? with : StringUtils2.getJidByName(with));
        }
        intent.putExtra("message.prop.chattype", chatType);
        intent.putExtra("start_mode_key", AKeyManager.isSecurity());
        if (message != null) {
            MessageManager.addOneMsgIntoTmp(message);
            intent.putExtra("message.im.key", message);
        }
        activity.startActivity(intent);
    }

    public static void startChannelChatActivity(Activity activity, String channelName, ChatMessage message) {
        startChatActivity(activity, channelName, message, "channel");
    }

    /**
     * Opens a chat at the searched messages (type 1 single, 2 group, 3 channel).
     */
    public static void startAChatActivity(String with, int type, String[] msgIds, Activity activity) {
        String chatType = type == 2 ? "group" : type == 3 ? "channel" : "single";
        Intent intent = new Intent(activity, type == 2 ? GroupChatActivity.class : ChatActivity.class);
        if (type == 2) {
            intent.putExtra("aim_group", with);
        } else {
            intent.putExtra("aim_user", type == 3 ? with.split("@")[0] : with);
        }
        intent.putExtra("message.prop.chattype", chatType);
        intent.putExtra("start_mode_key", AKeyManager.isSecurity());
        if (msgIds != null && msgIds.length > 0) {
            intent.putExtra("will_position_msg_id", msgIds[0]);
        }
        activity.startActivity(intent);
    }

    public static void startUserInfoActivity(Activity activity, String jid) {
        Intent intent = new Intent(activity, UserInfoActivity.class);
        intent.putExtra("aim_user", jid);
        activity.startActivity(intent);
    }

    public static void startGroupInfoOrGroupPreviewActivity(Activity activity, String groupName) {
        String simple = groupName == null ? null : groupName.split("@")[0];
        Intent intent = new Intent();
        if (GroupManager.getInstance().getGroupbySimplename(simple) != null) {
            intent.setClass(activity, GroupInfoActivity.class);
            intent.putExtra("aim_group", StringUtils2.getGroupNameBySimpleName(simple));
        } else {
            // The preview reads the group from the temp groups, by simple name.
            intent.setClass(activity, GroupPreviewActivity.class);
            intent.putExtra("aim_group", simple);
        }
        activity.startActivity(intent);
    }

    public static void startChannelInfoActivity(Activity activity, String channelName) {
        Intent intent = new Intent(activity, ChannelInfoActivity.class);
        intent.putExtra("12CFF710F2357181", channelName);
        activity.startActivity(intent);
    }

    /**
     * The country picker answers through onActivityResult with request 25.
     */
    public static void startSelectCountry(Activity activity) {
        activity.startActivityForResult(new Intent(activity, SelectCountryActivity.class), 25);
    }

    public static void startSearchActivity(Activity activity, String searchType) {
        Intent intent = new Intent(activity, SearchActivity.class);
        intent.putExtra("search_type", searchType);
        activity.startActivity(intent);
    }

    public static void startBuyVipActivity(Activity activity, String purpose) {
        Intent intent = new Intent(activity, BuyVipActivity.class);
        intent.putExtra("purpose", purpose);
        activity.startActivity(intent);
    }

    /**
     * The system file picker; the chats read its answer as request 13.
     */
    public static void startFilePickActivity(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, 13);
        } catch (ActivityNotFoundException e) {
            Logger.w(TAG, "no file picker:" + e.getMessage());
        }
    }

    /**
     * The app's image picker; answers "imageUrl" as request 17.
     */
    public static void startSelectImageActivity(IBaseActivity activity, String purpose) {
        Intent intent = new Intent(activity.getActivity(), ImageGridViewActivity.class);
        if (purpose != null) {
            intent.putExtra("purpose", purpose);
        }
        activity.getActivity().startActivityForResult(intent, 17);
    }

    /**
     * The system video recorder; the chats read its answer as request 14.
     */
    public static void startVideoRecord(Activity activity) {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        try {
            activity.startActivityForResult(intent, 14);
        } catch (ActivityNotFoundException e) {
            Logger.w(TAG, "no video recorder:" + e.getMessage());
        }
    }

    /**
     * Lets the user confirm a camera shot; answers "image.path" as request 18.
     */
    public static void startImageChooseActivity(String path, Activity activity) {
        Intent intent = new Intent(activity, ImageChooseActivity.class);
        intent.putExtra("image.path", path);
        activity.startActivityForResult(intent, 18);
    }

    public static void startImageActivityOpenHttp(Activity activity, String url) {
        Intent intent = new Intent(activity, ImageActivity.class);
        intent.putExtra("image_uri", url);
        intent.putExtra("image_type", "http");
        activity.startActivity(intent);
    }

    public static void startImageActivityOpenFile(Activity activity, String path) {
        Intent intent = new Intent(activity, ImageActivity.class);
        intent.putExtra("image_uri", path);
        intent.putExtra("image_type", "file");
        activity.startActivity(intent);
    }

    public static void startVideoPreviewActivity(Activity activity, ChatMessage message) {
        if (message.getUniqueId() == null) {
            message.setUniqueId(String.valueOf(System.nanoTime()));
        }
        MessageManager.addOneMsgIntoTmp(message);
        Intent intent = new Intent(activity, VideoPreviewActivity.class);
        intent.putExtra("message.im.key", message.getUniqueId());
        activity.startActivity(intent);
    }

    /**
     * Opens a burn-after-read message in the viewer for its type; a received one burns when the
     * viewer closes.
     */
    public static void openBurnMessage(Activity activity, ChatMessage message) {
        if (message == null) {
            return;
        }
        if (message.getUniqueId() == null) {
            message.setUniqueId(String.valueOf(System.nanoTime()));
        }
        Intent intent = new Intent();
        if ("image".equals(message.getType())) {
            intent.setClass(activity, ImagePreviewActivity.class);
        } else if ("video".equals(message.getType())) {
            intent.setClass(activity, VideoPreviewActivity.class);
        } else {
            intent.setClass(activity, BurnMsgViewActivity.class);
        }
        MessageManager.addOneMsgIntoTmp(message);
        intent.putExtra("start_mode_key", true);
        intent.putExtra("burn_message_left_or_right_tag", "recv_message".equals(message.getDir()) ? "left" : "right");
        intent.putExtra("burn_message_single_or_group_tag", message.getChatType());
        intent.putExtra("message.im.key", message.getUniqueId());
        activity.startActivity(intent);
    }

    public static void startArticleViewActivity(IMMessage.ArticleMsgInfo info, Activity activity) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("purpose", "5ededa3c69349f30");
        intent.putExtra("a-m-k", info);
        activity.startActivity(intent);
    }

    public static void startShareWebViewActivity(Akeychat.AKWebShare share, Activity activity) {
        if (share == null) {
            return;
        }
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("purpose", "ak-share-web");
        intent.putExtra("ak-s-w-k", share);
        activity.startActivity(intent);
    }

    public static void startVoterActivity(Activity activity, long voteId, GroupUser user, String groupSimpleName) {
        Intent intent = new Intent(activity, VoterActivity.class);
        intent.putExtra("vote_id", voteId);
        intent.putExtra("aim_user", user.getUser().getName());
        intent.putExtra("aim_group", groupSimpleName);
        activity.startActivity(intent);
    }

    public static void startQRCodeActivity(Activity activity, String type, String name, String info) {
        Intent intent = new Intent(activity, QRCodeActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("name", name);
        intent.putExtra("info", info);
        activity.startActivity(intent);
    }

    public static void startLabelActivity(IBaseActivity activity) {
        activity.getActivity().startActivity(new Intent(activity.getActivity(), LabelActivity.class));
    }

    /**
     * index -1 adds a label, else edits the one at index.
     */
    public static void startLabelEditActivity(IBaseActivity activity, Integer index) {
        Intent intent = new Intent(activity.getActivity(), LabelEditActivity.class);
        intent.putExtra("index", index == null ? -1 : index.intValue());
        activity.getActivity().startActivity(intent);
    }

    public static void startOrgEditActivity(String purpose, Activity activity) {
        Intent intent = new Intent(activity, OrganizationEditActivity.class);
        intent.putExtra("purpose", purpose);
        activity.startActivity(intent);
    }

    public static void startNewBroadcastActivity(Activity activity, ArrayList<String> targets) {
        Intent intent = new Intent(activity, NewBroadcastActivity.class);
        intent.putStringArrayListExtra("aim_user_list", targets);
        activity.startActivity(intent);
    }

    public static void startVoIPInviteActivity(Activity activity, String roomName) {
        Intent intent = new Intent(activity, UserListActivity.class);
        intent.putExtra("purpose", "voip_invite");
        intent.putExtra("aim_group", roomName);
        activity.startActivity(intent);
    }

    public static void startCallPhone(Activity activity, String phone) {
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.w(TAG, "no dialer:" + e.getMessage());
        }
    }

    public static void startSendSMS(Activity activity, String phone, String content) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (phone == null ? "" : phone)));
        if (content != null) {
            intent.putExtra("sms_body", content);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.w(TAG, "no sms app:" + e.getMessage());
        }
    }

    public static void startActivityWithoutAnimation(Activity activity, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Hands an intent that arrived before login on to the launcher, which logs in and passes it
     * on to MainActivity (as "enter_main_activity_purpose_key").
     */
    public static void startLauncherActivityIntent(Intent actionIntent, Activity activity) {
        Intent intent = new Intent(activity, AKeyLauncherActivity.class);
        intent.putExtra("enter_main_activity_purpose_key", actionIntent);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Crops src into out (1:1); the caller reads the result as request 5.
     */
    public static void crop(Uri src, Uri out, Activity activity) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(src, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 480);
        intent.putExtra("outputY", 480);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, out);
        intent.putExtra("outputFormat", android.graphics.Bitmap.CompressFormat.JPEG.toString());
        try {
            activity.startActivityForResult(intent, 5);
        } catch (ActivityNotFoundException e) {
            Logger.w(TAG, "no crop app:" + e.getMessage());
        }
    }

    /**
     * Asks how to set the avatar: from the gallery (request 3) or the camera (request 4).
     */
    public static void showDialogAvatarImg(Activity activity, IBaseActivity baseActivity) {
        new android.app.AlertDialog.Builder(activity)
                .setItems(new CharSequence[]{activity.getString(R.string.ak_broadcast_camera), activity.getString(R.string.picture)},
                        (dialog, which) -> {
                            if (which == 0) {
                                baseActivity.requestPermission(android.Manifest.permission.CAMERA).subscribe(granted -> {
                                    if (!granted) {
                                        handleCameraDenied(baseActivity);
                                        return;
                                    }
                                    // Signed in (MainActivity) the shot goes to the user's temp name, else
                                    // to the one before sign-up; the callers crop from there.
                                    File file = new File(activity instanceof MainActivity
                                            ? FileUtils.getShotAvatarTempImageName(AppConfigManager.getInstance().getUsername())
                                            : FileUtils.getShotAvatarImageNameBeforeSignUp());
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriByFileProvider(activity, file));
                                    activity.startActivityForResult(intent, 4);
                                });
                            } else {
                                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                activity.startActivityForResult(intent, 3);
                            }
                        })
                .show();
    }

    /**
     * Opens a local file with an app that can show it.
     */
    public static void openFile(Activity activity, String path) {
        if (!FileUtils.checkPathValid(path)) {
            showToast(StringUtils2.getStrByResId(R.string.file_unex));
            return;
        }
        File file = new File(path);
        String mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                android.webkit.MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getUriByFileProvider(activity, file), mime == null ? "*/*" : mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.w(TAG, "no app opens " + path);
        }
    }

    /**
     * Opens a message's attachment: images and videos in the app's viewers, other files with
     * an outside app.
     */
    public static void openFile(Activity activity, String path, ChatMessage message) {
        if (message != null && "image".equals(message.getType())) {
            startImageActivityOpenFile(activity, path);
        } else if (message != null && "video".equals(message.getType())) {
            startVideoPreviewActivity(activity, message);
        } else {
            openFile(activity, path);
        }
    }

    /**
     * Sends shared content (a share intent: its MIME type, EXTRA_STREAM and EXTRA_TEXT) into a
     * chat: RecentChatListActivity, which takes the MIME type as its purpose, picks the target.
     */
    public static void handleOutsideIntent(Intent intent, Activity activity) {
        if (intent == null) {
            return;
        }
        Intent pick = new Intent(activity, RecentChatListActivity.class);
        pick.setAction(Intent.ACTION_SEND);
        pick.setType(intent.getType());
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (stream != null) {
            pick.putExtra(Intent.EXTRA_STREAM, stream);
        }
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            pick.putExtra(Intent.EXTRA_TEXT, text);
        }
        activity.startActivity(pick);
    }

    /**
     * Opens a link. The app's own "open with" links (<package>://splash/openwith?type=..&name=..)
     * open the user, group or channel they name; with openChat a "chat" link opens the chat
     * with the user. Web links open in the app's browser, others outside.
     */
    public static void handleBrowserOpenEvent(Intent intent, boolean openChat, Activity activity) {
        if (intent == null || intent.getData() == null) {
            return;
        }
        Uri data = intent.getData();
        String scheme = data.getScheme();
        if (AKApplication.getAsimPackageName().equals(scheme)) {
            String type = data.getQueryParameter("type");
            String name = data.getQueryParameter("name");
            if (TextUtils.isEmpty(name)) {
                Logger.w(TAG, "open with nothing:" + data);
            } else if ("group".equals(type)) {
                startGroupInfoOrGroupPreviewActivity(activity, name);
            } else if ("channel".equals(type)) {
                startChannelInfoActivity(activity, name);
            } else if ("chat".equals(type) && openChat) {
                startChatActivity(activity, StringUtils2.getJidByName(name), null, "single");
            } else {
                startUserInfoActivity(activity, StringUtils2.getJidByName(name));
            }
        } else if ("http".equals(scheme) || "https".equals(scheme)) {
            Intent web = new Intent(activity, WebViewActivity.class);
            web.putExtra("purpose", "ak-url");
            web.putExtra("ak-url-k", data.toString());
            activity.startActivity(web);
        } else {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, data));
            } catch (ActivityNotFoundException e) {
                Logger.w(TAG, "nothing opens " + data);
            }
        }
    }

    // ---------------------------------------------------------------- forwarding and sharing

    /**
     * Picks the chats to forward message to; the activity gets the pick as request 20 and hands
     * it to handleSelectUsers.
     */
    public static void prepareForTransmit(Activity activity, ChatMessage message) {
        if (message == null) {
            return;
        }
        Intent intent = new Intent(activity, RecentChatListActivity.class);
        intent.putExtra("message_type", message.getType());
        activity.startActivityForResult(intent, 20);
    }

    /**
     * Picks the chat to forward message to; the picker forwards it itself (through
     * doTransmitMsg).
     */
    public static void prepareTransmitMsg(ChatMessage message, Activity activity) {
        if (message == null) {
            return;
        }
        MessageManager.addOneMsgIntoTmp(message);
        Intent intent = new Intent(activity, RecentChatListActivity.class);
        intent.putExtra("purpose", PURPOSE_TRANSMIT_MSG);
        intent.putExtra("message.im.key", message.getUniqueId());
        intent.putExtra("message_type", message.getType());
        activity.startActivity(intent);
    }

    public static void prepareTransmitArticle(IMMessage.ArticleMsgInfo info, Activity activity) {
        Intent intent = new Intent(activity, RecentChatListActivity.class);
        intent.putExtra("purpose", PURPOSE_TRANSMIT_ARTICLE);
        intent.putExtra("a-m-k", info);
        activity.startActivity(intent);
    }

    /**
     * Opens the chat with the chosen target, which sends the forwarded message, and closes the
     * picker.
     */
    public static void doTransmitMsg(ChatMessage message, String with, Activity activity, String chatType) {
        if (message == null) {
            Logger.w(TAG, "transmit msg is null");
            return;
        }
        startChatActivity(activity, with, message, chatType);
        activity.finish();
    }

    public static void doTransmitArticle(IMMessage.ArticleMsgInfo info, String with, Activity activity, String chatType) {
        if (info == null) {
            Logger.w(TAG, "transmit article is null");
            return;
        }
        doTransmitMsg(MessageManager.generateOneArticleMessage(info, chatType, with), with, activity, chatType);
    }

    /**
     * Forwards to the user's own cloud (the chat with oneself).
     */
    public static void transmitToAKCloud(ChatMessage message, IBaseActivity activity) {
        String me = StringUtils2.getJidByName(AppConfigManager.getInstance().getUsername());
        startChatActivity(activity.getActivity(), me, message, "single");
    }

    /**
     * Forwards message to the chats picked after prepareForTransmit (request 20): a group
     * ("aim_group"), one user, or several users, who get a new group with them.
     */
    public static void handleSelectUsers(Activity activity, Intent data, ChatMessage message) {
        if (data == null || message == null) {
            return;
        }
        String group = data.getStringExtra("aim_group");
        ArrayList<String> users = data.getStringArrayListExtra("aim_user_list");
        if (!TextUtils.isEmpty(group)) {
            startChatActivity(activity, group, message, "group");
        } else if (users != null && users.size() == 1) {
            startChatActivity(activity, users.get(0), message, "single");
        } else if (users != null && users.size() > 1) {
            new CreateGroupTask(activity, users, message, false).execute("CreateGroup");
        }
    }

    /**
     * Feeds a vote's result back into its group chat: the group chat opens and sends a text of
     * the subject and each option with its count.
     */
    public static void transmitVoteFeedback(Group group, Akeychat.MucVoteInfo voteInfo, Activity activity) {
        if (group == null || voteInfo == null) {
            return;
        }
        StringBuilder text = new StringBuilder(voteInfo.getSubject());
        Akeychat.MucVoteResult result = voteInfo.getResult();
        for (int i = 0; i < voteInfo.getOptionListCount(); i++) {
            int count = i < result.getOptionCountCount() ? result.getOptionCount(i) : 0;
            text.append('\n').append(voteInfo.getOptionList(i)).append(": ").append(count);
        }
        ChatMessage msg = MessageManager.generateOneTextMessage(text.toString(), "group", group.getName(), "never_burn", null, null);
        startChatActivity(activity, group.getName(), msg, "group");
    }

    /**
     * Feeds a review's result back into its group chat: the subject and each reviewer's
     * feedback, sent as text.
     */
    public static void transmitReviewFeedback(Group group, Akeychat.MucReviewInfo reviewInfo, Activity activity) {
        if (group == null || reviewInfo == null) {
            return;
        }
        StringBuilder text = new StringBuilder(reviewInfo.getSubject());
        for (Akeychat.UserMucReviewResult r : reviewInfo.getResult().getUserReviewResultListList()) {
            text.append('\n').append(r.getReviewer()).append(": ").append(r.getFeedback());
        }
        ChatMessage msg = MessageManager.generateOneTextMessage(text.toString(), "group", group.getName(), "never_burn", null, null);
        startChatActivity(activity, group.getName(), msg, "group");
    }

    /**
     * Copies a message's attachment into the user's download folder.
     */
    public static void saveAsMsgAttachment(ChatMessage message) {
        if (message == null || message.getAttachment() == null) {
            return;
        }
        String src = message.getAttachment().getSrcUri();
        if (!FileUtils.checkPathValid(src)) {
            showToast(StringUtils2.getStrByResId(R.string.file_unex));
            return;
        }
        Observable.create(e -> {
            String target = FileUtils.getSaveAttachImagePath() + new File(src).getName();
            FileUtils.copyFile(new File(src), target);
            e.onNext(target);
            e.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(path -> showToast(String.valueOf(path)),
                        err -> showToast(StringUtils2.getStrByResId(R.string.request_failed)));
    }

    /**
     * The text of an app share: its "ak-data" extra (or the data uri).
     */
    public static String parseOuterActionData(Intent intent) {
        if (intent == null) {
            return null;
        }
        String data = intent.getStringExtra("ak-data");
        if (data == null && intent.getData() != null) {
            data = intent.getData().getQueryParameter("data");
        }
        return data;
    }

    /**
     * Picks the chat an app share goes to.
     */
    public static void handleAKShareIntent(Intent intent, Activity activity) {
        Intent pick = new Intent(activity, RecentChatListActivity.class);
        pick.putExtra("purpose", AK_SHARE_ACTION);
        pick.putExtra("ak-data", parseOuterActionData(intent));
        activity.startActivity(pick);
    }

    /**
     * The web-page message an app share makes for with. The share data is a JSON object: the
     * sharing app's id (ak_share_app_id, whose name and icon MainActivity has looked up) and the
     * page's title, description, url and thumbnail url.
     */
    public static ChatMessage generateAKShareMsgByIntent(String with, String chatType, Intent intent) {
        String data = parseOuterActionData(intent);
        JSONObject share = null;
        try {
            share = JSONObject.parseObject(data);
        } catch (Exception e) {
            Logger.w(TAG, "illegal share data:" + data);
        }
        if (share == null) {
            return null;
        }
        String appId = emptyIfNull(share.getString("ak_share_app_id"));
        MessageBuilder builder = new MessageBuilder()
                .setWith(with)
                .setChatType(chatType)
                .setWebUrl(emptyIfNull(share.getString("ak_share_url")))
                .setWebDes(emptyIfNull(share.getString("ak_share_description")))
                .setWebThumbUrl(emptyIfNull(share.getString("ak_share_thumb_url")))
                .setAppId(appId);
        builder.setWebTitle(emptyIfNull(share.getString("ak_share_title")));
        ThirdAppInfo app = MessageManager.getInstance().getThirdAppInfo(appId);
        builder.setAppName(app == null ? "" : emptyIfNull(app.getAppName()));
        builder.setAppIcon(app == null ? "" : emptyIfNull(app.getSmallAppLogo()));
        return MessageManager.generateOneShareWebMessage(builder);
    }

    private static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * The message for content shared into the app (type is its MIME type): an image or a file
     * at path, else the intent's text.
     */
    public static ChatMessage generateChatMessageByShareContent(String type, String path, String with, String chatType, Intent intent) {
        if (!TextUtils.isEmpty(path)) {
            if ((type != null && type.startsWith("image/")) || BitmapUtils.isImage(path)) {
                return MessageManager.generateOneImageMessage(path, with, chatType, null, "never_burn", 0, null, null);
            }
            return MessageManager.getInstance().generateOneFileMessage(path, with, chatType, "never_burn", null, null, false);
        }
        String text = intent == null ? null : intent.getStringExtra(Intent.EXTRA_TEXT);
        if (!TextUtils.isEmpty(text)) {
            return MessageManager.generateOneTextMessage(text, chatType, with, "never_burn", null, null);
        }
        return null;
    }

    /**
     * Sends content shared in from another app to with: the chat opens and sends it.
     */
    public static void sendAkeyIMMessage(Activity activity, String with, Uri uri, String type, String chatType, Intent intent) {
        String path = pathOf(activity, uri);
        ChatMessage msg = generateChatMessageByShareContent(type, path, with, chatType, intent);
        if (msg == null) {
            Logger.w(TAG, "nothing to share,type:" + type);
            return;
        }
        if (path != null && !judgeFileSize(path)) {
            return;
        }
        startChatActivity(activity, with, msg, chatType);
        activity.finish();
    }

    public static void sendAKShareContent(Activity activity, String with, String chatType, Intent intent) {
        ChatMessage msg = generateAKShareMsgByIntent(with, chatType, intent);
        if (msg == null) {
            Logger.w(TAG, "nothing in share");
            return;
        }
        startChatActivity(activity, with, msg, chatType);
        activity.finish();
    }

    // ---------------------------------------------------------------- notices

    public static void dispatchSingleMsg(String jid, boolean unstable, boolean soundAndVibrate) {
        User user = UserManager.getInstance().getUserInfoByJid(jid);
        if (user == null) {
            Logger.w(TAG, "no user for notify:" + jid);
            return;
        }
        NoticeManager.getInstance().dispatchIMMessageNotify(user, !ContinuousImChecker.isContinuousIm(jid), unstable, soundAndVibrate);
    }

    public static void dispatchChannelMsg(String jid, boolean soundAndVibrate) {
        ChannelInfo channel = ChannelManager.getSingleton().getChannelByName(jid == null ? null : jid.split("@")[0]);
        NoticeManager.getInstance().dispatchChannelMessageNotify(channel, soundAndVibrate);
    }

    // ---------------------------------------------------------------- friends and groups

    /**
     * Asks for friendship: a friend opens the chat; else the verification text is asked for
     * (TipsInputActivity), and the activity's result 50 (first request) or 51 (again, when a
     * request notice is already there) sends it through addUser.
     */
    public static void addFriend(User user, Activity activity) {
        if (user == null) {
            return;
        }
        if (UserManager.getInstance().isMyFriend(user.getName())) {
            startChatActivity(activity, user.getJID(), null, "single");
            return;
        }
        List<?> notices = NoticeManager.getInstance().getNoticeByWith(user.getJID());
        Intent intent = new Intent(activity, TipsInputActivity.class);
        intent.putExtra("aim_user", user.getJID());
        intent.putExtra("ver_type", "add_friend_ver");
        activity.startActivityForResult(intent, notices == null || notices.isEmpty() ? 50 : 51);
    }

    /**
     * Sends the friend request for user with the verification text tips. isNew is true for a
     * first request (its notice was just saved; a failure removes it again), false when the
     * request is sent again (the notice gets the new text).
     */
    public static void addUser(User user, String tips, boolean isNew) {
        if (user == null) {
            return;
        }
        String jid = user.getJID();
        Observable.create(e -> {
            UserManager.getInstance().createSubscriber(jid, user.getDisplayName(), tips);
            if (!isNew) {
                NoticeManager.getInstance().updateAddFriendNoticeTips(jid, tips);
            }
            e.onNext(jid);
            e.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                    if (isNew) {
                        showToast(StringUtils2.getStrByResId(R.string.add_new_user));
                    }
                }, err -> {
                    Logger.w(TAG, "add user failed:" + err.getMessage());
                    showToast(StringUtils2.getStrByResId(R.string.add_new_user_failure));
                    if (isNew) {
                        NoticeManager.getInstance().delNoticeByWith(jid);
                    }
                });
    }

    /**
     * The subscriber that opens the chat once an auto-added friend is there.
     */
    public static void generateAutoAddFriendSub(String userName, boolean finish, boolean startChat, IBaseActivity activity) {
        autoAddFriendSubscriber = new BaseObserver<String>() {
            @Override
            public void onNext(String result) {
                activity.dismissPGDialog();
                if (startChat && !activity.isDestroyed()) {
                    startChatActivity(activity.getActivity(), StringUtils2.getJidByName(userName), null, "single");
                }
                if (finish) {
                    activity.getActivity().finish();
                }
            }

            @Override
            public void onError(Throwable e) {
                activity.dismissPGDialog();
                if (e instanceof IQException) {
                    handleIQException((IQException) e);
                }
                UserManager.getInstance().clearAutoAddFriendRequest();
            }

            @Override
            public void onComplete() {
                UserManager.getInstance().clearAutoAddFriendRequest();
            }
        };
    }

    /**
     * Deletes the friend after confirming, then closes the screen.
     */
    public static void deleteOneFriend(User user, IBaseActivity activity) {
        if (user == null) {
            return;
        }
        activity.showAlertDialog(activity.getString(R.string.delete), v -> {
            activity.dismissAlertDialog();
            Observable.create(e -> {
                // Clears the local data and notices, then removes the roster entry.
                UserManager.getInstance().safeDeleteAFriend(user);
                e.onNext(true);
                e.onComplete();
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(o -> activity.getActivity().finish(),
                            err -> showToast(StringUtils2.getStrByResId(R.string.delete_failed)));
        });
    }

    /**
     * Dissolves the group (run off the main thread by the caller).
     */
    public static boolean destroyGroup(String groupName) {
        boolean ok = GroupManager.getInstance().destroyOneGroup(groupName);
        if (!ok) {
            showToast(StringUtils2.getStrByResId(R.string.request_failed));
        }
        return ok;
    }

    /**
     * Adds user to the group's special attention list, or takes them off it when already there.
     * The result events carry the activity's simple name as their source.
     */
    public static void doAddOrCancelSpecialAttentionOperation(ArrayList<String> list, User user, Activity activity, Group group) {
        if (user == null || group == null) {
            return;
        }
        if (group.isMemberInAttentionList(user.getName())) {
            GroupManager.getInstance().cancelGroupMemebrIntoSpecialAttentionList(group, user.getName(), activity.getClass().getSimpleName());
        } else {
            GroupManager.getInstance().addGroupMemebrIntoSpecialAttentionList(group, user.getName(), activity.getClass().getSimpleName());
        }
    }

    /**
     * The owner removes member from the group after confirming.
     */
    public static void showKickOwnerDialog(GroupUser member, IBaseActivity activity, String groupName) {
        showKickDialog(member, activity, groupName);
    }

    public static void showKickMemberDialog(GroupUser member, Group group, IBaseActivity activity) {
        showKickDialog(member, activity, group.getName());
    }

    private static void showKickDialog(GroupUser member, IBaseActivity activity, String groupName) {
        if (member == null || member.getUser() == null) {
            return;
        }
        activity.showAlertDialog(activity.getString(R.string.kick_member), v -> {
            activity.dismissAlertDialog();
            Observable.create(e -> {
                org.json.JSONArray kick = new org.json.JSONArray();
                kick.put(member.getUser().getName());
                e.onNext(String.valueOf(GroupManager.getInstance().kickMemberFromExistGroup(groupName, kick)));
                e.onComplete();
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ret -> {
                        if (!"kick_success".equals(ret)) {
                            showToast(StringUtils2.getStrByResId(R.string.request_failed));
                        }
                    }, err -> showToast(StringUtils2.getStrByResId(R.string.request_failed)));
        });
    }

    /**
     * Starts a conference: its subject is asked for first (InputContentActivity), which then
     * calls selectUserForAVCall. groupName (null for a call among friends) limits the choice to
     * the group's members.
     */
    public static void prepareAVCall(Activity activity, String groupName, boolean video) {
        Intent intent = new Intent(activity, InputContentActivity.class);
        intent.putExtra("purpose", "input_conference_sub");
        if (!TextUtils.isEmpty(groupName)) {
            intent.putExtra("aim_group", groupName.split("@")[0]);
        }
        intent.putExtra("is_video", video);
        activity.startActivity(intent);
    }

    /**
     * Picks the people to call; the picker launches the conference.
     */
    public static void selectUserForAVCall(Activity activity, String simpleGroupName, boolean video) {
        Intent intent = new Intent(activity, UserListActivity.class);
        intent.putExtra("purpose", "voip_call");
        if (!TextUtils.isEmpty(simpleGroupName)) {
            intent.putExtra("aim_group", simpleGroupName);
        }
        intent.putExtra("is_video", video);
        activity.startActivity(intent);
    }

    // ---------------------------------------------------------------- cards and qr codes

    /**
     * What a card names: the user, group or channel it stands for (looked up on the server when
     * not known here).
     */
    public static Observable<Object> recogniseCardInfo(IMMessage.CardInfo info, IBaseActivity activity) {
        return Observable.create(e -> {
            Object ret = null;
            if ("group".equals(info.type) || "group".equals(info.chatType)) {
                String simple = info.name.split("@")[0];
                ret = GroupManager.getInstance().getGroupbySimplename(simple);
                if (ret == null) {
                    // A group the user is not in is fetched into the temp groups for the preview.
                    Object found = GroupManager.getInstance().queryStrangeGroupFromServer(simple);
                    if (found instanceof SparseArray) {
                        SparseArray<?> groups = (SparseArray<?>) found;
                        for (int i = 0; i < groups.size(); i++) {
                            Group g = (Group) groups.valueAt(i);
                            if (simple.equals(g.getSimpleName())) {
                                GroupManager.getInstance().addOneIntoTempGroup(g);
                                ret = g;
                                break;
                            }
                        }
                    }
                }
            } else if ("channel".equals(info.type) || "channel".equals(info.chatType)) {
                // ChannelInfoActivity looks up a channel that is not known here by its name.
                ret = ChannelManager.getSingleton().getChannelAnyway(info.name);
                if (ret == null) {
                    ret = new ChannelInfo(info.name);
                }
            } else {
                ret = UserManager.getInstance().getUserInfoByName(info.name, true, true);
            }
            if (ret == null) {
                e.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                return;
            }
            e.onNext(ret);
            e.onComplete();
        });
    }

    /**
     * Opens the screen of what a card or qr code named (user, group, channel).
     */
    public static BaseObserver<Object> generateUGCHandleSubscriber(IBaseActivity baseActivity, Activity activity, boolean finish) {
        return new BaseObserver<Object>() {
            @Override
            public void onNext(Object o) {
                baseActivity.dismissPGDialog();
                if (o instanceof User) {
                    startUserInfoActivity(activity, ((User) o).getJID());
                } else if (o instanceof Group) {
                    startGroupInfoOrGroupPreviewActivity(activity, ((Group) o).getName());
                } else if (o instanceof ChannelInfo) {
                    startChannelInfoActivity(activity, ((ChannelInfo) o).name);
                }
                if (finish) {
                    activity.finish();
                }
            }

            @Override
            public void onError(Throwable e) {
                baseActivity.dismissPGDialog();
                if (e instanceof IQException) {
                    handleIQException((IQException) e);
                } else {
                    showToast(StringUtils2.getStrByResId(R.string.request_failed));
                }
            }

            @Override
            public void onComplete() {
            }
        };
    }

    /**
     * Reads the qr code in the image at path. The app's own codes (QRCodeUtils
     * .getQRCodeEncrypedContent: Base64 of {"type", "name"}) open the group, channel or user they
     * name; a link opens in the app's browser; any other text is shown.
     */
    public static void recogniseQRCode(String path, IBaseActivity baseActivity, Activity activity) {
        String content = path == null ? null : QRCodeUtils.handleQRCodeFormPhoto(path);
        if (TextUtils.isEmpty(content)) {
            baseActivity.showToast(R.string.request_failed);
            return;
        }
        JSONObject card = null;
        try {
            card = JSONObject.parseObject(new String(Base64Codec.decode(content), StandardCharsets.UTF_8));
        } catch (Exception e) {
            Logger.d(TAG, "not an app code:" + e.getMessage());
        }
        String type = card == null ? null : card.getString("type");
        String name = card == null ? null : card.getString("name");
        if (!TextUtils.isEmpty(name)) {
            if (type != null && type.contains("group")) {
                startGroupInfoOrGroupPreviewActivity(activity, name);
            } else if (type != null && type.contains("channel")) {
                startChannelInfoActivity(activity, name);
            } else {
                startUserInfoActivity(activity, StringUtils2.getJidByName(name));
            }
        } else if (content.startsWith("http://") || content.startsWith("https://")) {
            handleBrowserOpenEvent(new Intent(Intent.ACTION_VIEW, Uri.parse(content)), true, activity);
        } else {
            baseActivity.showHintDialog(content);
        }
    }

    // ---------------------------------------------------------------- logout

    /**
     * Confirms with hint, then logs out: the service stops (keeping the user name) and the
     * launcher opens.
     */
    public static void handleExitProgress(Activity activity, IBaseActivity baseActivity, String hint) {
        baseActivity.showAlertDialog(hint, v -> {
            baseActivity.dismissAlertDialog();
            AppContext.sendStopService(false, true, false);
            AKApplication.setAppHadLogin(false);
            AppConfigManager.getInstance().setPassword(null);
            Intent intent = new Intent(activity, AKeyLauncherActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        });
    }
}
