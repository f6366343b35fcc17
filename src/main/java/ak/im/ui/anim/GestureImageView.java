package ak.im.ui.anim;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * An ImageView for previews: the image fits the view, two fingers zoom it (1x to 4x) and one
 * finger moves a zoomed image. A tap or a long press without moving still reaches the click
 * listeners.
 */
public class GestureImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix userMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final TwoPointLine pinchLine = new TwoPointLine();
    private final int touchSlop;
    private float scale = 1f;
    private double pinchStartLength;
    private float pinchStartScale;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    private boolean moved;

    public GestureImageView(Context context) {
        this(context, null);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    private void resetZoom() {
        if (userMatrix == null) {
            // Called by ImageView's constructor (an image set in the layout) before this class's
            // fields exist; onSizeChanged fits the image later.
            return;
        }
        scale = 1f;
        userMatrix.reset();
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        RectF dst = new RectF(0, 0, getWidth(), getHeight());
        baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        applyMatrix();
    }

    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(userMatrix);
        setImageMatrix(drawMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                moved = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    pinchLine.set(event);
                    pinchStartLength = pinchLine.calculateLength();
                    pinchStartScale = scale;
                    moved = true;
                    cancelLongPress();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2 && pinchStartLength > 0) {
                    pinchLine.set(event);
                    float target = (float) (pinchStartScale * pinchLine.calculateLength() / pinchStartLength);
                    target = Math.max(1f, Math.min(MAX_SCALE, target));
                    float factor = target / scale;
                    scale = target;
                    userMatrix.postScale(factor, factor, (pinchLine.start.x + pinchLine.end.x) / 2,
                            (pinchLine.start.y + pinchLine.end.y) / 2);
                    if (scale == 1f) {
                        userMatrix.reset();
                    }
                    applyMatrix();
                    return true;
                }
                if (!moved && (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop)) {
                    moved = true;
                    cancelLongPress();
                }
                if (moved && scale > 1f) {
                    userMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    applyMatrix();
                }
                lastX = event.getX();
                lastY = event.getY();
                if (moved) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                pinchStartLength = 0;
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                return true;
            case MotionEvent.ACTION_UP:
                if (moved) {
                    // A drag or a pinch is no click.
                    cancelLongPress();
                    setPressed(false);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
