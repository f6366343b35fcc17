/*
 * Caps the list's height at half the display height and always measures with AT_MOST, so a short
 * list wraps its rows.
 */
package app.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView no taller than half the screen (menus and lists shown inside dialogs); shorter lists
 * wrap their content.
 */
public class MaxHeightListView extends ListView {

    public MaxHeightListView(Context context) {
        super(context);
    }

    public MaxHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = getResources().getDisplayMetrics().heightPixels / 2;
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);
        // For example, on a 1920-pixel display the cap is 960: an UNSPECIFIED spec or EXACTLY 1200
        // becomes AT_MOST 960, while EXACTLY 500 becomes AT_MOST 500 instead of filling 500.
        if (mode == MeasureSpec.UNSPECIFIED || size > maxHeight) {
            size = maxHeight;
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST));
    }
}
