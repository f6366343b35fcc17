/*
 * Inserts itself between the window's decor view and that view's first child, then follows a
 * left-edge drag by translating the child along X. onInterceptTouchEvent records the press and
 * checks whether it began at the edge. Once a rightward, mostly horizontal move passes the touch
 * slop, it takes over the event stream. onTouchEvent then moves the page and, on release, animates
 * it either back to 0 or out to the full width, finishing the activity in the second case.
 * attachToActivity must run first, because both touch methods ignore events while contentView is
 * null.
 */
package app.im.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Wraps an activity's content so a drag from the left edge slides the page to the right; released
 * past a third of the width (or flung) it slides out and the activity finishes.
 */
public class SwipeBackLayout extends FrameLayout {

    /**
     * Width of the edge strip in dp, converted with the display density on each press: 20 dp at
     * density 3 gives 60 px.
     */
    private static final int EDGE_DP = 20;
    private static final int ANIM_DURATION = 250;

    private Activity activity;
    private View contentView;
    private boolean enableGesture = true;
    private boolean dragging;
    private boolean edgeTouched;
    private float downX;
    private float downY;
    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;

    public SwipeBackLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Four times the platform's minimum fling speed, in pixels per second to match
        // computeCurrentVelocity(1000) in onTouchEvent.
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity() * 4;
    }

    public void setEnableGesture(boolean enable) {
        enableGesture = enable;
    }

    /**
     * Moves the activity's window content into this layout.
     */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View decorChild = decor.getChildCount() > 0 ? decor.getChildAt(0) : null;
        // With no decor child nothing is wrapped; contentView stays null and the touch methods let
        // every event pass.
        if (decorChild == null) {
            return;
        }
        if (decorChild.getBackground() == null) {
            // The window itself is see-through (the page below shows while sliding), so the page
            // gets the theme's window background.
            TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
            int background = a.getResourceId(0, 0);
            a.recycle();
            if (background != 0) {
                decorChild.setBackgroundResource(background);
            }
        }
        // The child is detached before being added here, because a view can have only one parent;
        // this layout then takes its place in the decor.
        decor.removeView(decorChild);
        addView(decorChild, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentView = decorChild;
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Slides the page out and finishes the activity.
     */
    public void scrollToFinishActivity() {
        slideTo(getWidth(), true);
    }

    private void slideTo(float x, final boolean finish) {
        if (contentView == null) {
            if (finish && activity != null) {
                activity.finish();
            }
            return;
        }
        // The end action runs when the animation completes. The isFinishing check prevents
        // finishing twice, and overridePendingTransition(0, 0) asks for no window animation, since
        // the page has already slid out.
        contentView.animate().translationX(x).setDuration(ANIM_DURATION).withEndAction(() -> {
            if (finish && activity != null && !activity.isFinishing()) {
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
        }).start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enableGesture || contentView == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                edgeTouched = downX <= EDGE_DP * getResources().getDisplayMetrics().density;
                return false;
            case MotionEvent.ACTION_MOVE:
                // Intercepts only when the press was in the edge strip and the move is rightward
                // by more than the slop and more horizontal than vertical. With a slop of 24, a
                // move 30 right and 10 down qualifies; 30 right and 40 down does not.
                if (edgeTouched && ev.getX() - downX > touchSlop
                        && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!enableGesture || contentView == null) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A DOWN arrives here only when no child took it; claiming edge presses keeps the
                // rest of the gesture coming to this view.
                return edgeTouched;
            case MotionEvent.ACTION_MOVE:
                // Repeats the intercept test for gestures delivered here directly rather than
                // through interception.
                if (!dragging && edgeTouched && ev.getX() - downX > touchSlop
                        && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                }
                if (dragging) {
                    // The page follows the finger from the press point and is clamped at 0, so it
                    // never moves left.
                    contentView.setTranslationX(Math.max(0f, ev.getX() - downX));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float vx = velocityTracker.getXVelocity();
                    // A cancel always slides back. A release finishes when the page is past a
                    // third of the width or moving right fast enough; at width 1080 that means a
                    // translation above 360.
                    boolean finish = ev.getActionMasked() == MotionEvent.ACTION_UP
                            && (contentView.getTranslationX() > getWidth() / 3f || vx > minFlingVelocity);
                    slideTo(finish ? getWidth() : 0f, finish);
                }
                dragging = false;
                // The tracker is released after each up or cancel and obtained again on the next
                // event.
                velocityTracker.recycle();
                velocityTracker = null;
                return true;
            default:
                return true;
        }
    }
}
