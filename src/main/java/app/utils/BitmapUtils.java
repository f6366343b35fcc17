package app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Locale;

import ak.messaging.ReceiveListener;
import app.im.AppContext;

/**
 * Bitmap and image-file helpers: scaling, rotation, decoding with sampling, saving, and the
 * download of attachment files with progress.
 */
public class BitmapUtils {

    private static final String TAG = "BitmapUtils";
    /** The longest side a bitmap may have before it is scaled down (a common GL texture limit). */
    private static final int MAX_BITMAP_SIDE = 2048;
    /** Longer local file names are replaced by their MD5 (keeping the extension). */
    private static final int MAX_FILE_NAME_LENGTH = 64;

    private BitmapUtils() {
    }

    /** Scales the bitmap to exactly width x height. */
    public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postScale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Scales the bitmap into width x height; with keepRatio the aspect ratio is kept, so it fits
     * inside the box.
     */
    public static Bitmap zoomBitmapV2(Bitmap bitmap, int width, int height, boolean keepRatio) {
        if (bitmap == null) {
            return null;
        }
        if (!keepRatio) {
            return zoomBitmap(bitmap, width, height);
        }
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /** Scales a bitmap whose longer side exceeds 2048 pixels down to that size. */
    public static Bitmap checkBitmapSize(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= MAX_BITMAP_SIDE) {
            return bitmap;
        }
        return zoomBitmapV2(bitmap, MAX_BITMAP_SIDE, MAX_BITMAP_SIDE, true);
    }

    /** Rotates the bitmap clockwise by degree. */
    public static Bitmap rotaingImageView(int degree, Bitmap bitmap) {
        if (bitmap == null || degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** The rotation the photo's EXIF orientation asks for: 0, 90, 180 or 270. */
    public static int readPictureDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /** {width, height} of the image file without decoding its pixels ({0, 0} when unreadable). */
    public static int[] readBitmapSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{Math.max(options.outWidth, 0), Math.max(options.outHeight, 0)};
    }

    private static int sampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        int height = options.outHeight;
        int width = options.outWidth;
        while (height / (inSampleSize * 2) >= reqHeight && width / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /** Decodes the file at a power-of-two sample size no smaller than reqWidth x reqHeight. */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            Logger.e(TAG, "out of memory decoding " + path);
            return null;
        }
    }

    /** A picture reduced for sending: at most 1280 x 1280, turned upright. */
    public static Bitmap getSmallBitmap(String path) {
        Bitmap bitmap = decodeSampledBitmapFromFile(path, 1280, 1280);
        return rotaingImageView(readPictureDegree(path), bitmap);
    }

    /** The image file decoded and scaled to exactly width x height. */
    public static Bitmap getImageThumbnail(String path, int width, int height) {
        Bitmap bitmap = decodeSampledBitmapFromFile(path, width, height);
        if (bitmap == null) {
            return null;
        }
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /** The first frame of a video file. */
    public static Bitmap getVideoThumbnail(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime();
        } catch (Exception e) {
            Logger.w(TAG, "no video thumbnail of " + path + ":" + e.getMessage());
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public static Bitmap getBitMapFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        try (InputStream in = AppContext.get().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Logger.w(TAG, "read bitmap of " + uri + " failed:" + e.getMessage());
            return null;
        }
    }

    public static Bitmap bytesToBitmap(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static Drawable bitmapToDrawable(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        return new BitmapDrawable(AppContext.get().getResources(), bitmap);
    }

    /** Downloads an image (e.g. an avatar) with the access token; null on failure. */
    public static Bitmap getBitmapFromUrl(String url, int timeout) {
        byte[] bytes = HttpUrlTools.getBytesFromHttpsUrl(url, timeout,
                app.im.sdk.manager.AppConfigManager.getInstance().getAccessToken());
        return bytesToBitmap(bytes);
    }

    /** Saves the bitmap: PNG for a ".png" path, JPEG (quality 90) otherwise. */
    public static void saveImage(Bitmap bitmap, String path) {
        saveImage(bitmap, path, false);
    }

    /** Saves the bitmap like saveImage(bitmap, path), recycling it afterwards when recycle. */
    public static void saveImage(Bitmap bitmap, String path, boolean recycle) {
        if (bitmap == null || path == null) {
            return;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            FileUtils.createDir(file.getParentFile());
        }
        Bitmap.CompressFormat format = path.toLowerCase(Locale.US).endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        } catch (IOException e) {
            Logger.w(TAG, "save image " + path + " failed:" + e.getMessage());
        }
        if (recycle) {
            bitmap.recycle();
        }
    }

    /** Writes the bytes to path. */
    public static void saveFile(Context context, byte[] bytes, String path) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) {
            FileUtils.createDir(file.getParentFile());
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    private static byte[] head(String path, int n) {
        byte[] buf = new byte[n];
        try (InputStream in = new FileInputStream(path)) {
            int read = in.read(buf);
            return read == n ? buf : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** True when the file starts with the GIF signature ("GIF8"). */
    public static boolean isGifImage(String path) {
        if (path == null) {
            return false;
        }
        byte[] h = head(path, 4);
        return h != null && h[0] == 'G' && h[1] == 'I' && h[2] == 'F' && h[3] == '8';
    }

    public static boolean isGifImage(File file) {
        return file != null && isGifImage(file.getAbsolutePath());
    }

    /** True when the file decodes as an image. */
    public static boolean isImage(String path) {
        if (path == null || !new File(path).isFile()) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    /** Where the group's avatar (cropped) is kept. */
    public static String generateGroupAvatarAbsolutePath(String simpleName) {
        return FileUtils.getGlobalCachePath() + "group_avatar_" + simpleName + ".png";
    }

    /**
     * The local file name of a stored key: the key itself, or, when longer than 64 chars, the
     * MD5 of it followed by the key's extension.
     */
    public static String decreaseFileNameLength(String key) {
        if (key == null || key.length() <= MAX_FILE_NAME_LENGTH) {
            return key;
        }
        String ext = "";
        int dot = key.lastIndexOf('.');
        if (dot > 0 && key.length() - dot <= 8) {
            ext = key.substring(dot);
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest(key.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb + ext;
        } catch (Exception e) {
            return key.substring(key.length() - MAX_FILE_NAME_LENGTH);
        }
    }

    public static String getLocalSrcImageNameByKey(String key) {
        return decreaseFileNameLength(key);
    }

    /**
     * Downloads url (with the access token) into the user's file folder as fileName, telling the
     * listener the progress (bytes so far, total) and the result. The listener may stop the
     * transfer by returning true from onRecvProgress.
     */
    public static void getFileSrcFromUrl(String url, long size, int timeout, ReceiveListener listener,
                                         String fileName, String accessToken) {
        boolean success = false;
        HttpURLConnection connection = null;
        String path = FileUtils.getUserFilePath() + fileName;
        try {
            connection = HttpUrlTools.openConnectionFromUrl(url, timeout, accessToken);
            long total = connection.getContentLength() > 0 ? connection.getContentLength() : size;
            File file = new File(path);
            FileUtils.createDir(file.getParentFile());
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                long cur = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    cur += n;
                    if (listener != null && listener.onRecvProgress(cur, total)) {
                        cancelled = true;
                        break;
                    }
                }
            }
            success = !cancelled;
            if (cancelled) {
                FileUtils.deleteFile(path);
            }
        } catch (Exception e) {
            Logger.w(TAG, "download " + url + " failed:" + e.getMessage());
            FileUtils.deleteFile(path);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (listener != null) {
            listener.onRecvResult(success);
        }
    }
}
