package app.ui.wheelview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The wheel picker of the seconds dialog (layout secondsview). Its callers only place it in the
 * layout and look it up; the items come from a WheelAdapter.
 */
public class WheelView extends LinearLayout {

    public WheelView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
