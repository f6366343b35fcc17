/*
 * RelativeLayout that leaves measure, layout and draw to the parent class and adds one switch.
 * After consumeTouchEvent(true), its own onTouchEvent claims every touch that reaches it.
 */
package app.im.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class AkeyRelativeRootLayout extends RelativeLayout {
    private String tag = "AkeyRelativeRootLayout";

    public AkeyRelativeRootLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AkeyRelativeRootLayout(Context context) {
        this(context, null);
    }

    public AkeyRelativeRootLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    private boolean consumeTouch;

    public void consumeTouchEvent(boolean b) {
        consumeTouch = b;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When consumeTouch is true, super is skipped and true tells the framework this layout
        // handled the event, so the rest of the gesture comes here. Children still get events
        // first through dispatch.
        return consumeTouch || super.onTouchEvent(event);
    }
}
