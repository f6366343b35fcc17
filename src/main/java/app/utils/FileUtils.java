package app.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.asim.protobuf.Akeychat;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ak.application.AKApplication;
import app.im.Constants;
import app.im.R;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.FileUploadResult;
import app.im.module.ServerConfig;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.TokenManager;
import app.im.sdk.manager.UserManager;
import app.net.ProgressCallback;
import app.net.ProgressRequestBody;
import io.reactivex.Observable;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The app's files. Everything lives under the app root, Constants.storageRootPath (the storage root
 * that AKApplication.initRootPath chose) + Constants.appDataSubPath ("/Android/data/<package>/.asim"):
 * cache/ and log/ for all accounts, data/, and one folder per account (its user name) holding
 * image/, audio/, video/, file/, temp/ and db/. Media of a chat go into a folder named after the
 * peer, e.g. &lt;root&gt;/u123/image/u456/. Folder paths end with "/".
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    /** The URL of a file uploaded last, kept while a two-file upload is under way. */
    public static String cachedFileUrl;

    private FileUtils() {
    }

    // ------------------------------------------------------------------ folders

    /** The mounted external storage's root, or null when there is none. */
    public static String getSDCardRootDirectory() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File dir = Environment.getExternalStorageDirectory();
        return dir == null ? null : dir.getAbsolutePath();
    }

    /** True when external storage is mounted and writable. */
    public static boolean checkSdcardCapability() {
        String root = getSDCardRootDirectory();
        return root != null && new File(root).canWrite();
    }

    /** The app root without a trailing "/", null before a storage root is known. */
    public static String getAppRootPath() {
        if (Constants.storageRootPath == null) {
            return null;
        }
        return Constants.storageRootPath + Constants.appDataSubPath;
    }

    private static String underRoot(String sub) {
        String root = getAppRootPath();
        return root == null ? null : root + "/" + sub;
    }

    public static String getGlobalCachePath() {
        return underRoot("cache/");
    }

    public static String getGlobalLogPath() {
        return underRoot("log/");
    }

    public static String getAppDataPath() {
        return underRoot("data/");
    }

    /** The signed-in account's folder, null while no account is known. */
    public static String getUserRootPath() {
        String username = AppConfigManager.getInstance().getUsername();
        if (TextUtils.isEmpty(username)) {
            return null;
        }
        return underRoot(username + "/");
    }

    private static String underUser(String sub) {
        String userRoot = getUserRootPath();
        return userRoot == null ? null : userRoot + sub;
    }

    public static String getUserImagePath() {
        return underUser("image/");
    }

    public static String getUserAudioPath() {
        return underUser("audio/");
    }

    public static String getUserVideoPath() {
        return underUser("video/");
    }

    public static String getUserFilePath() {
        return underUser("file/");
    }

    public static String getUserTempPath() {
        return underUser("temp/");
    }

    /** The account's database file of old versions. */
    public static String getUserDBPath() {
        return underUser("db/" + AppConfigManager.getInstance().getUsername() + ".db");
    }

    private static String byWith(String base, String with) {
        if (base == null || with == null) {
            return null;
        }
        return base + with.split("@")[0] + "/";
    }

    /** The images of the chat with this JID (or name): &lt;user&gt;/image/&lt;peer&gt;/. */
    public static String getImagePathByWith(String with) {
        return byWith(getUserImagePath(), with);
    }

    public static String getAudioPathByWith(String with) {
        return byWith(getUserAudioPath(), with);
    }

    public static String getVideoPathByWith(String with) {
        return byWith(getUserVideoPath(), with);
    }

    public static String getFilePathByWith(String with) {
        String path = byWith(getUserFilePath(), with);
        if (path != null) {
            createDir(new File(path));
        }
        return path;
    }

    /** Where images the user saves go: the shared pictures folder, in the app's own folder. */
    public static String getSaveAttachImagePath() {
        String root = getSDCardRootDirectory();
        if (root == null) {
            return null;
        }
        return root + "/" + Environment.DIRECTORY_PICTURES + "/" + AKApplication.getAsimPackageName() + "/";
    }

    public static String genFirmwareSavePath(String fileName) {
        String dir = getGlobalCachePath() + "firmware/";
        createDir(new File(dir));
        return dir + fileName;
    }

    /** Creates the folder and its parents; true when it exists afterwards. */
    public static boolean createDir(File dir) {
        if (dir == null) {
            return false;
        }
        return dir.exists() || dir.mkdirs();
    }

    // ------------------------------------------------------------------ temporary names

    public static String getAvatarTempImageName(String username) {
        return getGlobalCachePath() + "avatar_" + username + ".png";
    }

    public static String getAvatarTempImageNameForThumb() {
        return getGlobalCachePath() + "avatar_thumb_" + AppConfigManager.getInstance().getUsername() + ".png";
    }

    public static String getAvatarTempImageNameBeforeSignUp() {
        return getGlobalCachePath() + "avatar_signup.png";
    }

    public static String getAvatarTempImageNameForThumbBeforeSignUp() {
        return getGlobalCachePath() + "avatar_thumb_signup.png";
    }

    /** Where the camera writes a new avatar photo. */
    public static String getShotAvatarTempImageName(String username) {
        return getGlobalCachePath() + "shot_avatar_" + username + ".jpg";
    }

    public static String getShotAvatarImageNameBeforeSignUp() {
        return getGlobalCachePath() + "shot_avatar_signup.jpg";
    }

    private static String timeName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    /** A file name (no folder) for a camera photo. */
    public static String genCaptureImageName() {
        return "IMG_" + timeName() + ".jpg";
    }

    /** A file name (no folder) for a voice recording (MPEG-4/AAC). */
    public static String genCaptureAudioName() {
        return "AUD_" + timeName() + ".m4a";
    }

    // ------------------------------------------------------------------ names and types

    /** "/a/b/c.jpg" gives "c.jpg". */
    public static String getFileNameByPath(String path) {
        if (path == null) {
            return null;
        }
        return new File(path).getName();
    }

    public static String getFileName(String path) {
        return getFileNameByPath(path);
    }

    /**
     * The name a stored file had originally: its name without the ".decr"/".encr" the app adds
     * to decrypted and encrypted copies.
     */
    public static String getFileOriginSimpleNameByPath(String path, String type) {
        String name = getFileNameByPath(path);
        if (name == null) {
            return null;
        }
        if (name.endsWith(".decr") || name.endsWith(".encr")) {
            name = name.substring(0, name.length() - 5);
        }
        return name;
    }

    /** The extension in lower case ("" when there is none), with its dot when withDot. */
    public static String getFileType(String fileName, boolean withDot) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) {
            return "";
        }
        String ext = fileName.substring(dot + 1).toLowerCase(Locale.US);
        return withDot ? "." + ext : ext;
    }

    /** The icon of a file by its extension (as getFileType gives it). */
    public static int getImageResId(String fileType) {
        String t = fileType == null ? "" : fileType.toLowerCase(Locale.US);
        if (t.startsWith(".")) {
            t = t.substring(1);
        }
        switch (t) {
            case "mp3":
            case "wav":
            case "amr":
            case "aac":
            case "m4a":
            case "ogg":
            case "flac":
                return R.drawable.icon_file_music;
            case "mp4":
            case "3gp":
            case "avi":
            case "mkv":
            case "mov":
            case "wmv":
                return R.drawable.chat_micro_video;
            default:
                return R.drawable.icon_file_docu;
        }
    }

    /** "1536" bytes gives "1.5KB". */
    public static String longSizeToStr(long size) {
        if (size < 1024) {
            return size + "B";
        }
        double kb = size / 1024.0;
        if (kb < 1024) {
            return String.format(Locale.US, "%.1fKB", kb);
        }
        double mb = kb / 1024.0;
        if (mb < 1024) {
            return String.format(Locale.US, "%.1fMB", mb);
        }
        return String.format(Locale.US, "%.1fGB", mb / 1024.0);
    }

    // ------------------------------------------------------------------ files

    /** True when the path names an existing file or folder. */
    public static boolean checkPathValid(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean isFileExist(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    /** Deletes the file, or the folder with all it holds. */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        return file.delete();
    }

    public static boolean deleteFile(String path) {
        return !TextUtils.isEmpty(path) && deleteFile(new File(path));
    }

    public static Bitmap readBitmapFromLocalFile(String path) {
        if (!isFileExist(path)) {
            return null;
        }
        try {
            return BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            Logger.e(TAG, "out of memory reading " + path);
            return null;
        }
    }

    public static void copyFile(File src, String dstPath) throws IOException {
        copy(src, dstPath, -1);
    }

    /** Copies the first len bytes of src to dstPath; false when that failed. */
    public static boolean copyFileWithLen(File src, String dstPath, long len) {
        try {
            copy(src, dstPath, len);
            return true;
        } catch (IOException e) {
            Logger.w(TAG, "copy " + src + " failed:" + e.getMessage());
            return false;
        }
    }

    /** Copies the first len bytes (all when len is negative) of src to dstPath. */
    private static void copy(File src, String dstPath, long len) throws IOException {
        File dst = new File(dstPath);
        if (dst.getParentFile() != null) {
            createDir(dst.getParentFile());
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            long left = len < 0 ? Long.MAX_VALUE : len;
            int n;
            while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) != -1) {
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }

    /** Writes the stream to the file (closing the stream). */
    public static void write(File file, InputStream in) throws IOException {
        if (file.getParentFile() != null) {
            createDir(file.getParentFile());
        }
        try (InputStream is = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        }
    }

    /** Writes the text (UTF-8) to the file. */
    public static void write(File file, String text) throws IOException {
        if (file.getParentFile() != null) {
            createDir(file.getParentFile());
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** The first len bytes of the file, or null when it can't be read. */
    public static byte[] getFileHead(int len, String path) {
        if (!isFileExist(path)) {
            return null;
        }
        byte[] head = new byte[len];
        try (InputStream in = new FileInputStream(path)) {
            int off = 0;
            int n;
            while (off < len && (n = in.read(head, off, len - off)) != -1) {
                off += n;
            }
            if (off < len) {
                byte[] shorter = new byte[off];
                System.arraycopy(head, 0, shorter, 0, off);
                return shorter;
            }
            return head;
        } catch (IOException e) {
            Logger.w(TAG, "read file head failed:" + e.getMessage());
            return null;
        }
    }

    /** True when the file exists and its MD5 (hex) is md5, in any case. */
    public static boolean checkFileValid(String path, String md5) {
        if (!isFileExist(path) || TextUtils.isEmpty(md5)) {
            return false;
        }
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString().equalsIgnoreCase(md5);
        } catch (Exception e) {
            Logger.w(TAG, "md5 check failed:" + e.getMessage());
            return false;
        }
    }

    /** The file path behind a file:// or content:// URI, or null. */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String[] split = docId.split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
                Uri contentUri;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                return queryDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
        }
        return queryDataColumn(context, uri, null, null);
    }

    private static String queryDataColumn(Context context, Uri uri, String selection, String[] args) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    selection, args, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            Logger.w(TAG, "query path of " + uri + " failed:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /** Makes a saved picture (or video) known to the media store, so galleries show it. */
    public static void insertIntoMediaStore(Context context, boolean isVideo, boolean isGif, String path, long time) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, new File(path).getName());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName());
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, time / 1000);
        values.put(MediaStore.MediaColumns.SIZE, new File(path).length());
        Uri target;
        if (isVideo) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, time);
            target = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            values.put(MediaStore.MediaColumns.MIME_TYPE, isGif ? "image/gif" : "image/jpeg");
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, time);
            target = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        try {
            context.getContentResolver().insert(target, values);
        } catch (Exception e) {
            Logger.w(TAG, "insert into media store failed:" + e.getMessage());
        }
    }

    // ------------------------------------------------------------------ file store

    /** The download URL of a stored file's key (or SeaweedFS fid). */
    public static String getDownloadUrlByKey(String key) {
        String prefix = AppConfigManager.getInstance().getDownloadUrl();
        return prefix == null ? null : prefix + key;
    }

    /** Asks the server (token IQ) for a SeaweedFS file id to upload a file of size bytes to. */
    public static Observable<Akeychat.GetSeaweedfsUploadTokenResponse> getUploadResource(final String sessionId,
                                                                                        final long size, final Akeychat.ChatType chatType) {
        return Observable.fromCallable(() -> {
            Akeychat.GetSeaweedfsUploadTokenResponse response =
                    TokenManager.getSingleton().getSeaweedUploadTokenFromServer(sessionId, size, chatType);
            if (response == null) {
                throw new IOException("no upload token for session " + sessionId);
            }
            return response;
        });
    }

    /**
     * Uploads the file to the file store's upload URL as a multipart POST (fields token, key =
     * the fid the token IQ gave, file), reporting progress to callback when there is one.
     */
    public static Observable<FileUploadResult> uploadFileToSeaweedSF(final Akeychat.GetSeaweedfsUploadTokenResponse response,
                                                                     final File file, final ProgressCallback callback, final String accessToken) {
        return Observable.fromCallable(() -> {
            ServerConfig server = AppConfigManager.getInstance().getServer();
            String url = server == null ? null : server.getQiniuUploadUrlPrefix();
            if (TextUtils.isEmpty(url)) {
                throw new IOException("no upload url");
            }
            RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
            if (callback != null) {
                fileBody = new ProgressRequestBody(fileBody, callback);
            }
            MultipartBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("token", accessToken == null ? "" : accessToken)
                    .addFormDataPart("key", response.getFid())
                    .addFormDataPart("file", file.getName(), fileBody)
                    .build();
            OkHttpClient client = HttpUrlTools.getOkHttpClientBuilder(url, accessToken).build();
            try (Response r = client.newCall(new Request.Builder().url(url).post(body).build()).execute()) {
                if (!r.isSuccessful() || r.body() == null) {
                    throw new IOException("upload failed: HTTP " + r.code());
                }
                FileUploadResult result = new Gson().fromJson(r.body().string(), FileUploadResult.class);
                if (result == null) {
                    throw new IOException("empty upload result");
                }
                return result;
            }
        });
    }

    // ------------------------------------------------------------------ downloads of attachments

    /** Downloads a stored file into path; true on success. */
    private static boolean downloadKeyTo(String key, String path) {
        String url = getDownloadUrlByKey(key);
        if (url == null) {
            return false;
        }
        byte[] bytes = HttpUrlTools.getBytesFromHttpsUrl(url, 60 * 1000, AppConfigManager.getInstance().getAccessToken());
        if (bytes == null || bytes.length == 0) {
            Logger.w(TAG, "download of " + key + " got nothing");
            return false;
        }
        try {
            File file = new File(path);
            createDir(file.getParentFile());
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            return true;
        } catch (IOException e) {
            Logger.w(TAG, "save " + path + " failed:" + e.getMessage());
            return false;
        }
    }

    private static User senderOf(ChatMessage message) {
        String from = message.getFrom() == null ? null : message.getFrom().split("@")[0];
        if (from == null || from.equals(AppConfigManager.getInstance().getUsername())) {
            return UserManager.getInstance().getUserMe();
        }
        return UserManager.getInstance().getUserInfoByName(from, false, true);
    }

    /**
     * Downloads key to plainPath. An encrypted message's file is fetched next to it without the
     * ".decr" ending and decrypted into plainPath, then the ciphertext is deleted.
     */
    private static boolean fetch(ChatMessage message, String key, String plainPath, String size) {
        if (TextUtils.isEmpty(key) || plainPath == null) {
            return false;
        }
        if (!"encryption".equals(message.getSecurity())) {
            return downloadKeyTo(key, plainPath);
        }
        String encryptedPath = plainPath.endsWith(".decr") ? plainPath.substring(0, plainPath.length() - 5) : plainPath + ".encr";
        if (!downloadKeyTo(key, encryptedPath)) {
            return false;
        }
        long len = new File(encryptedPath).length();
        try {
            if (!TextUtils.isEmpty(size)) {
                len = Long.parseLong(size);
            }
        } catch (NumberFormatException e) {
            Logger.w(TAG, "illegal size:" + size);
        }
        boolean ok = false;
        try {
            ok = AKeyManager.getInstance().decryptNewAndOldEncryptedFile(senderOf(message), len, encryptedPath, plainPath, message);
        } catch (Exception e) {
            Logger.w(TAG, "decrypt " + encryptedPath + " failed:" + e);
        }
        deleteFile(encryptedPath);
        return ok;
    }

    /** Fetches the thumbnail of an image, video or file attachment to where the app reads it. */
    private static boolean fetchThumbnail(ChatMessage message, Attachment att, String type) {
        if (att == null || TextUtils.isEmpty(att.getThumbKey())) {
            return false;
        }
        String dir;
        if ("video".equals(type)) {
            dir = getVideoPathByWith(message.getWith());
        } else if ("image".equals(type)) {
            dir = getImagePathByWith(message.getWith());
        } else {
            dir = getUserFilePath();
        }
        if (dir == null) {
            return false;
        }
        String path = dir + BitmapUtils.getLocalSrcImageNameByKey(att.getThumbKey());
        if ("encryption".equals(message.getSecurity())) {
            path += ".decr";
        }
        if (isFileExist(path)) {
            return true;
        }
        return fetch(message, att.getThumbKey(), path, att.getThumbSize());
    }

    public static void downloadImageOrVideoThumbnail(ChatMessage message) {
        fetchThumbnail(message, message.getAttachment(), message.getType());
    }

    /** The thumbnail of the message a reference message quotes. */
    public static void downloadReferenceMsgThumbnail(ChatMessage message) {
        Attachment outer = message.getAttachment();
        if (outer == null || outer.getRefBody() == null) {
            return;
        }
        fetchThumbnail(message, Attachment.loads(outer.getRefBody()), outer.getRefMsgType());
    }

    /** Fetches a voice message's file and sets its local path on the attachment. */
    public static void downloadAudioAttachment(ChatMessage message) {
        Attachment att = message.getAttachment();
        if (att == null || TextUtils.isEmpty(att.getKey())) {
            return;
        }
        String path = getAudioPathByWith(message.getWith());
        if (path == null) {
            return;
        }
        path += BitmapUtils.getLocalSrcImageNameByKey(att.getKey());
        if ("encryption".equals(message.getSecurity())) {
            path += ".decr";
        }
        if (isFileExist(path) || fetch(message, att.getKey(), path, att.getSize())) {
            att.setSrcUri(path);
        }
    }

    /**
     * What a received message needs shown at once: a voice message's file, the thumbnail of an
     * image, video or file.
     */
    public static void downloadMessageAttachment(ChatMessage message) {
        if (message == null || message.getAttachment() == null) {
            return;
        }
        if ("audio".equals(message.getType())) {
            downloadAudioAttachment(message);
        } else {
            fetchThumbnail(message, message.getAttachment(), message.getType());
        }
    }
}
