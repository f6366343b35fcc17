package ak.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

import app.im.R;

/**
 * A tab title whose text is drawn in the highlight colour between two x offsets and in its own
 * colour elsewhere, so the highlight can follow a pager being dragged.
 */
public class AKChangeColorTextView extends TextView {

    private int startX;
    private int endX;

    public AKChangeColorTextView(Context context) {
        super(context);
    }

    public AKChangeColorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AKChangeColorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The highlighted part runs from start to end (pixels from the view's left edge).
     */
    public void setXOffset(int start, int end) {
        startX = start;
        endX = end;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Layout layout = getLayout();
        if (layout == null || endX <= startX) {
            return;
        }
        int save = canvas.save();
        canvas.clipRect(startX, 0, endX, getHeight());
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        int normalColor = getPaint().getColor();
        getPaint().setColor(getResources().getColor(R.color.main_green));
        layout.draw(canvas);
        getPaint().setColor(normalColor);
        canvas.restoreToCount(save);
    }
}
