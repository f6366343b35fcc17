package app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ak.application.AKApplication;

/**
 * Images of the anti-screenshot ("no shot") messages: a text rendered as a picture, blurred
 * thumbnails and the frames of the preview animation that fades the blurred picture into the
 * clear one and back.
 */
public class ChatImageUtils {

    private static final String TAG = "ChatImageUtils";
    private static final int TEXT_IMAGE_WIDTH = 720;
    private static final int TEXT_PADDING = 40;
    private static final int FRAME_COUNT = 8;

    public ChatImageUtils() {
    }

    /**
     * Renders the text, black on white, into a PNG in the chat's image folder and returns its
     * path.
     */
    public String makeText2ImageV2(String text, String with, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(18 * density);
        int textWidth = TEXT_IMAGE_WIDTH - 2 * TEXT_PADDING;
        StaticLayout layout = new StaticLayout(text == null ? "" : text, paint, textWidth,
                Layout.Alignment.ALIGN_NORMAL, 1.2f, 0f, false);
        int height = Math.max(layout.getHeight(), 1) + 2 * TEXT_PADDING;
        Bitmap bitmap = Bitmap.createBitmap(TEXT_IMAGE_WIDTH, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.translate(TEXT_PADDING, TEXT_PADDING);
        layout.draw(canvas);
        String dir = FileUtils.getImagePathByWith(with);
        FileUtils.createDir(new File(dir));
        String path = dir + "text_" + System.currentTimeMillis() + ".png";
        BitmapUtils.saveImage(bitmap, path, true);
        return path;
    }

    /** A strongly blurred copy of the picture. */
    public static Bitmap blur(Context context, Bitmap bitmap) {
        return doBlur(bitmap, 25, false);
    }

    /**
     * The preview animation: frames that fade from the blurred picture to the clear one and back.
     */
    public static List<Bitmap> getImageFrames(Bitmap clear, Bitmap blurred, Context context) {
        if (clear == null || blurred == null) {
            return null;
        }
        List<Bitmap> frames = new ArrayList<>();
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (int i = 0; i <= FRAME_COUNT; i++) {
            int step = i <= FRAME_COUNT / 2 ? i : FRAME_COUNT - i;
            Bitmap frame = Bitmap.createBitmap(clear.getWidth(), clear.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame);
            canvas.drawBitmap(blurred, null, new android.graphics.Rect(0, 0, clear.getWidth(), clear.getHeight()), null);
            paint.setAlpha(255 * step / (FRAME_COUNT / 2));
            canvas.drawBitmap(clear, 0, 0, paint);
            frames.add(frame);
        }
        return frames;
    }

    /** The small icon drawn over an anti-screenshot picture: the app's icon. */
    public static Bitmap makeIcon(Context context) {
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), AKApplication.getAppIconResourceId());
        if (icon == null) {
            icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
            icon.eraseColor(Color.GRAY);
        }
        return icon;
    }

    /**
     * Blurs the bitmap with the given radius (three box-blur passes, close to a Gaussian). With
     * canReuseInBitmap the input's pixels are overwritten, else a copy is blurred.
     */
    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        if (sentBitmap == null) {
            return null;
        }
        Bitmap bitmap = canReuseInBitmap && sentBitmap.isMutable()
                ? sentBitmap : sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1 || bitmap == null) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        int r = Math.max(1, radius / 3);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pix, tmp, w, h, r, true);
            boxBlur(tmp, pix, w, h, r, false);
        }
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** One box-blur pass along rows (horizontal) or columns, from src into dst. */
    private static void boxBlur(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            long a = 0, red = 0, g = 0, b = 0;
            int count = 0;
            for (int i = -r; i <= r; i++) {
                int p = src[index(line, clamp(i, len), w, horizontal)];
                a += p >>> 24;
                red += (p >> 16) & 0xFF;
                g += (p >> 8) & 0xFF;
                b += p & 0xFF;
                count++;
            }
            for (int i = 0; i < len; i++) {
                dst[index(line, i, w, horizontal)] = (int) ((a / count) << 24 | (red / count) << 16 | (g / count) << 8 | (b / count));
                int out = src[index(line, clamp(i - r, len), w, horizontal)];
                int in = src[index(line, clamp(i + r + 1, len), w, horizontal)];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 0xFF) - ((out >> 16) & 0xFF);
                g += ((in >> 8) & 0xFF) - ((out >> 8) & 0xFF);
                b += (in & 0xFF) - (out & 0xFF);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }

    private static int index(int line, int i, int w, boolean horizontal) {
        return horizontal ? line * w + i : i * w + line;
    }
}
