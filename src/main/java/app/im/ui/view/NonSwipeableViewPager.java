/*
 * Passes touches to ViewPager only while swipe is true. When it is false, the short-circuit skips
 * ViewPager entirely and returns false, so the pager neither intercepts nor consumes any touch and
 * the touches go to its children or its parent instead.
 */
package app.im.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping between pages can be turned off (pages then change only through
 * setCurrentItem).
 */
public class NonSwipeableViewPager extends ViewPager {

    private boolean swipe = true;

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipe(boolean swipe) {
        this.swipe = swipe;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return swipe && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipe && super.onTouchEvent(ev);
    }
}
