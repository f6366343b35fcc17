package app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import ak.codec.Base64Codec;
import app.im.module.ServerConfig;
import app.im.sdk.manager.AppConfigManager;
import app.net.QrCodeApi;
import io.reactivex.Observable;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * QR codes of users, groups and channels (made with ZXing), and reading a QR code out of a
 * picture.
 */
public class QRCodeUtils {

    private static final String TAG = "QRCodeUtils";
    /** Side of a generated code in pixels. */
    private static final int QR_SIZE = 600;
    /** Longest side a picture is scaled to before it is searched for a code. */
    private static final int DECODE_MAX_SIDE = 1024;

    private QRCodeUtils() {
    }

    /**
     * The text a card's code carries: Base64 of the JSON {"type": type, "name": name}, with the
     * type "single", "group" or "channel" as on cards.
     */
    public static String getQRCodeEncrypedContent(String name, String type) {
        JSONObject o = new JSONObject();
        o.put("type", type);
        o.put("name", name);
        return Base64Codec.encodeBytes(o.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Asks the app server (POST app/get_qr_code) for the code text of content and draws it. Runs
     * on the subscriber's scheduler; errors (no server, no reply) reach onError, where the caller
     * draws content itself.
     */
    public static Observable<Bitmap> getQRCode(final String content) {
        return Observable.fromCallable(() -> {
            ServerConfig config = AppConfigManager.getInstance().getServer();
            if (config == null) {
                throw new IllegalStateException("no server configured");
            }
            String base = "https://" + config.getAppSrvHost() + ":" + config.getAppSrvPort() + "/";
            Retrofit retrofit = new Retrofit.Builder().baseUrl(base)
                    .client(HttpUrlTools.getOkHttpClientBuilder(base, null).build())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            return retrofit.create(QrCodeApi.class);
        }).flatMap(api -> {
            Map<String, String> params = new HashMap<>();
            params.put("content", content);
            return api.getQRCode(params);
        }).map(response -> {
            String text = TextUtils.isEmpty(response.qrCode) ? content : response.qrCode;
            Bitmap bitmap = encodeAsBitmap(text, null);
            if (bitmap == null) {
                throw new IllegalStateException("qr code encoding failed");
            }
            return bitmap;
        });
    }

    /**
     * Draws content as a black-on-white QR code; a logo, when given, is put in the middle (error
     * correction H keeps the code readable). Null when content cannot be encoded.
     */
    public static Bitmap encodeAsBitmap(String content, Bitmap logo) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
        } catch (WriterException | IllegalArgumentException e) {
            Logger.w(TAG, "encode qr code failed:" + e.getMessage());
            return null;
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        if (logo != null) {
            int side = width / 5;
            int left = (width - side) / 2;
            int top = (height - side) / 2;
            new Canvas(bitmap).drawBitmap(logo, null, new Rect(left, top, left + side, top + side), null);
        }
        return bitmap;
    }

    /**
     * The text of the QR code in the picture at path (a file path or a file:// uri), or null when
     * there is no picture or no readable code.
     */
    public static String handleQRCodeFormPhoto(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > DECODE_MAX_SIDE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result result = new QRCodeReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
            return result.getText();
        } catch (Exception e) {
            return null;
        }
    }
}
