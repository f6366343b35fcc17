/*
 * Draws the blurred bitmap fitted and centred in the view. While a finger is down, it also draws a
 * circle of the clear bitmap around the finger, using the same rectangle so both images line up.
 * Touch events only record the finger position and whether it is down, then redraw.
 * setNoShotEraserStop ends touch handling and the hint for good. After bitmapRecycle, onDraw finds
 * no usable blurred bitmap and draws nothing.
 */
package app.im.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * The "eraser" effect of an anti-screenshot image: the blurred image is shown, and only the small
 * circle under the finger shows the clear image while the finger moves, so no single screenshot
 * holds the whole picture. Without a touch a finger hint is drawn over the image.
 */
public class NoShotEraserView extends View {

    private static final int ERASE_RADIUS_DP = 45;

    private Bitmap clearBitmap;
    private Bitmap blurBitmap;
    private Bitmap fingerBitmap;
    private Bitmap iconBitmap;
    /**
     * Fixed height in pixels, set by the creator; onMeasure ignores the parent's height spec.
     */
    private final int viewHeight;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Path erasePath = new Path();
    private final RectF imageRect = new RectF();
    /**
     * 45 dp in pixels, for example 135 pixels at density 3.
     */
    private final float eraseRadius;
    private boolean touching;
    private float touchX;
    private float touchY;
    /**
     * Once set, nothing clears it.
     */
    private boolean stopped;

    public NoShotEraserView(Context context, Bitmap clearBitmap, Bitmap blurBitmap, Bitmap fingerBitmap,
                            Bitmap iconBitmap, int height) {
        super(context);
        this.clearBitmap = clearBitmap;
        this.blurBitmap = blurBitmap;
        this.fingerBitmap = fingerBitmap;
        this.iconBitmap = iconBitmap;
        this.viewHeight = height;
        this.eraseRadius = ERASE_RADIUS_DP * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), viewHeight);
    }

    /**
     * Stops the effect: touches are ignored and only the blurred image stays.
     */
    public void setNoShotEraserStop() {
        stopped = true;
        touching = false;
        invalidate();
    }

    /**
     * Frees the bitmaps the view was given; it draws nothing afterwards.
     */
    public void bitmapRecycle() {
        // Bitmaps already recycled are skipped; the fields are then nulled so usable() is false
        // for every one of them.
        recycle(clearBitmap);
        recycle(blurBitmap);
        recycle(fingerBitmap);
        recycle(iconBitmap);
        clearBitmap = null;
        blurBitmap = null;
        fingerBitmap = null;
        iconBitmap = null;
    }

    private static void recycle(Bitmap b) {
        if (b != null && !b.isRecycled()) {
            b.recycle();
        }
    }

    private static boolean usable(Bitmap b) {
        return b != null && !b.isRecycled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (stopped) {
            // Returning false leaves the touches to the parent.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                touching = true;
                touchX = event.getX();
                touchY = event.getY();
                invalidate();
                return true;
            default:
                // Up, cancel and every other action hide the clear circle again.
                touching = false;
                invalidate();
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!usable(blurBitmap)) {
            return;
        }
        // Fit-centre scaling: a 540x600 bitmap in a 1080x600 view gives scale min(2, 1) = 1 and
        // the rectangle from 270,0 to 810,600.
        float scale = Math.min((float) getWidth() / blurBitmap.getWidth(), (float) getHeight() / blurBitmap.getHeight());
        float w = blurBitmap.getWidth() * scale;
        float h = blurBitmap.getHeight() * scale;
        imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        canvas.drawBitmap(blurBitmap, null, imageRect, paint);
        if (touching && usable(clearBitmap)) {
            erasePath.reset();
            erasePath.addCircle(touchX, touchY, eraseRadius, Path.Direction.CW);
            // The clip is saved and restored so that later drawing is not confined to the circle.
            int save = canvas.save();
            canvas.clipPath(erasePath);
            canvas.drawBitmap(clearBitmap, null, imageRect, paint);
            canvas.restoreToCount(save);
        } else if (!stopped) {
            // The finger hint is used first and the icon if there is none; the hint is drawn
            // centred at its own pixel size, not scaled.
            Bitmap hint = usable(fingerBitmap) ? fingerBitmap : (usable(iconBitmap) ? iconBitmap : null);
            if (hint != null) {
                float left = (getWidth() - hint.getWidth()) / 2f;
                float top = (getHeight() - hint.getHeight()) / 2f;
                canvas.drawBitmap(hint, null, new Rect((int) left, (int) top,
                        (int) left + hint.getWidth(), (int) top + hint.getHeight()), paint);
            }
        }
    }
}
