/* Stand-in for the PullRefreshLayout library (pull-to-refresh container, not served here): holds one content view; pulling it down from its top past a threshold starts a refresh and tells the listener. One refresh style only: setRefreshStyle is accepted and ignored. */
package com.baoyz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class PullRefreshLayout extends ViewGroup {
    private static final float DRAG_RATE = 0.5f;

    public interface OnRefreshListener {
        void onRefresh();
    }

    private final ProgressBar indicator;
    private final int threshold;
    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean dragging;
    private float downY;
    private int offset;

    public PullRefreshLayout(Context context) {
        this(context, null);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        threshold = (int) (64 * context.getResources().getDisplayMetrics().density);
        indicator = new ProgressBar(context);
        indicator.setIndeterminate(true);
        indicator.setVisibility(View.GONE);
        addView(indicator);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshStyle(int type) {
    }

    // Shows or hides the refresh indicator; the listener is told only when the user pulls.
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        // Starting or stopping a refresh moves the content straight to the threshold offset or
        // back to the top, whereas the library animates both moves.
        offset = refreshing ? threshold : 0;
        indicator.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        requestLayout();
    }

    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != indicator) {
                return child;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        View content = content();
        if (content != null) {
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        indicator.measure(MeasureSpec.makeMeasureSpec(threshold, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(threshold, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        View content = content();
        if (content != null) {
            content.layout(left, top + offset, left + content.getMeasuredWidth(),
                    top + offset + content.getMeasuredHeight());
        }
        int indicatorLeft = (r - l - indicator.getMeasuredWidth()) / 2;
        indicator.layout(indicatorLeft, top, indicatorLeft + indicator.getMeasuredWidth(),
                top + indicator.getMeasuredHeight());
    }

    private boolean contentAtTop() {
        View content = content();
        return content == null || !content.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Any downward movement at all starts a drag here; the library waits until the
                // finger has moved past the system touch slop.
                if (ev.getY() - downY > 0 && contentAtTop()) {
                    dragging = true;
                }
                break;
            default:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The offset is half the finger's travel from the down point, with no tension
                // curve, and only the primary pointer's Y is read. The library damps the pull
                // beyond its drag distance and follows the active pointer through multi-touch.
                offset = Math.max(0, (int) ((ev.getY() - downY) * DRAG_RATE));
                indicator.setVisibility(offset > 0 ? View.VISIBLE : View.GONE);
                requestLayout();
                return true;
            case MotionEvent.ACTION_UP:
                dragging = false;
                if (offset >= threshold) {
                    setRefreshing(true);
                    if (listener != null) {
                        listener.onRefresh();
                    }
                } else {
                    setRefreshing(false);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                setRefreshing(false);
                return true;
            default:
                return false;
        }
    }
}
