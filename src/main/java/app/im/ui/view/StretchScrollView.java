/*
 * Tells a listener when the user drags downward while the content already sits at the top. Each
 * move event updates lastY, so dy is the step since the previous event, not since the press. The
 * stretching flag links those moves to the single release callback.
 */
package app.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that reports a pull down past its top: OnStretchListener.onScroll(true) on each
 * move of such a pull, onScroll(false) when it is released.
 */
public class StretchScrollView extends ScrollView {

    public interface OnStretchListener {
        void onScroll(boolean stretch);
    }

    private OnStretchListener stretchListener;
    private float lastY;
    private boolean stretching;

    public StretchScrollView(Context context) {
        super(context);
    }

    public StretchScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StretchScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollListener(OnStretchListener listener) {
        stretchListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                // dy is measured per event: moves at y 100, 112 and 118 give dy 12, then 6.
                float dy = ev.getY() - lastY;
                lastY = ev.getY();
                if (getScrollY() == 0 && dy > 0) {
                    stretching = true;
                    if (stretchListener != null) {
                        stretchListener.onScroll(true);
                    }
                    // Returning true here skips super.onTouchEvent, so the ScrollView never sees a
                    // top pull; any other move still falls through to it.
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a gesture that reported at least one stretch gets the false callback, so a
                // tap or an ordinary scroll sends nothing.
                if (stretching) {
                    stretching = false;
                    if (stretchListener != null) {
                        stretchListener.onScroll(false);
                    }
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }
}
