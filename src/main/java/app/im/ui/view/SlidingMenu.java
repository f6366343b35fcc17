/*
 * Stacks a full-size menu frame behind a full-size content frame. Opening moves the content frame
 * sideways by the view width minus behindOffset, to the right or the left depending on mode.
 * showMenu, showContent and toggle slide it with or without animation. Touches are intercepted
 * only for a horizontal drag or for a tap on the visible content while the menu is open; on
 * release, the menu settles by whether the drag passed half way. The menu fades with the slide and
 * is hidden whenever the content is back at 0.
 */
package app.im.ui.view;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A side menu behind the activity's content: the content slides aside (toggle, or a horizontal
 * drag) to show the menu. Mode LEFT shows the menu on the left, RIGHT on the right; the content
 * keeps behindOffset pixels on screen while the menu is open.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    /**
     * Where attachToActivity takes the content to wrap: the window's decor view or the
     * android.R.id.content frame.
     */
    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;

    private static final int ANIM_DURATION = 250;
    /**
     * Width in dp of the edge strip from which TOUCHMODE_MARGIN lets a drag start.
     */
    private static final int MARGIN_DP = 48;

    private final FrameLayout behindLayout;
    private final FrameLayout aboveLayout;
    private final int touchSlop;
    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int behindOffset;
    /**
     * How much the menu dims when closed: its alpha runs from 1 - fadeDegree when closed to 1 when
     * open.
     */
    private float fadeDegree;
    private boolean slidingEnabled = true;
    private boolean menuShowing;

    private float downX;
    private float downY;
    private float downTranslation;
    private boolean dragging;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        behindLayout = new FrameLayout(context);
        // Kept invisible while the content covers it; slideTo shows it and onSlideEnd hides it
        // again.
        behindLayout.setVisibility(View.INVISIBLE);
        aboveLayout = new FrameLayout(context);
        addView(behindLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(aboveLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        this.touchModeAbove = touchMode;
    }

    public void setShadowWidthRes(int resId) {
        int shadowWidth = getResources().getDimensionPixelSize(resId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Elevation draws the shadow only from Lollipop on; below that, no shadow is set.
            aboveLayout.setElevation(shadowWidth);
        }
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public void setMenu(View menu) {
        behindLayout.removeAllViews();
        if (menu != null) {
            behindLayout.addView(menu, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void setContent(View content) {
        aboveLayout.removeAllViews();
        if (content != null) {
            aboveLayout.addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Puts the menu under the activity: SLIDING_CONTENT moves the content view (below the title
     * bar), SLIDING_WINDOW the whole window content.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent;
        if (slideStyle == SLIDING_WINDOW) {
            parent = (ViewGroup) activity.getWindow().getDecorView();
        } else {
            parent = (ViewGroup) activity.findViewById(android.R.id.content);
        }
        // The parent's first child is treated as the content: it is moved into the content frame,
        // and this view takes its place in the parent.
        View content = parent.getChildCount() > 0 ? parent.getChildAt(0) : null;
        if (content != null) {
            parent.removeView(content);
        }
        setContent(content);
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        if (menuShowing) {
            showContent(animate);
        } else {
            showMenu(animate);
        }
    }

    public void showMenu(boolean animate) {
        slideTo(openTranslation(), animate);
        menuShowing = true;
    }

    public void showContent(boolean animate) {
        slideTo(0f, animate);
        menuShowing = false;
    }

    private float openTranslation() {
        // Before the first layout the width is 0, so the display width is used instead. For
        // example, width 1080 with behindOffset 200 gives 880, or -880 in RIGHT mode.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        float distance = Math.max(0, width - behindOffset);
        return mode == RIGHT ? -distance : distance;
    }

    private void slideTo(float translation, boolean animate) {
        // The menu is made visible before the content moves, so it shows underneath during the
        // slide.
        behindLayout.setVisibility(View.VISIBLE);
        if (animate) {
            aboveLayout.animate().translationX(translation).setDuration(ANIM_DURATION)
                    .setUpdateListener(a -> applyFade()).withEndAction(this::onSlideEnd).start();
        } else {
            aboveLayout.setTranslationX(translation);
            applyFade();
            onSlideEnd();
        }
    }

    private void onSlideEnd() {
        if (aboveLayout.getTranslationX() == 0f) {
            behindLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void applyFade() {
        float open = openTranslation();
        // The fraction is 0 when closed and 1 when open. With fadeDegree 0.4 the alpha is 0.6
        // closed, 0.8 half open and 1 open.
        float fraction = open == 0f ? 0f : aboveLayout.getTranslationX() / open;
        behindLayout.setAlpha(1f - fadeDegree * (1f - fraction));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!slidingEnabled) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // onTouchEvent reads these values too and does not record the down itself;
                // ViewGroup calls this method for every down.
                downTranslation = aboveLayout.getTranslationX();
                dragging = false;
                // A touch on the visible part of the content closes an open menu.
                return menuShowing && isOnContent(ev.getX());
            case MotionEvent.ACTION_MOVE:
                // With the menu closed, a drag may start only where touchModeAbove allows; with it
                // open, any horizontal drag is taken.
                if (!menuShowing && !canStartDrag()) {
                    return false;
                }
                float dx = ev.getX() - downX;
                // The move must pass the slop and be more horizontal than vertical, so vertical
                // scrolling inside the content still works.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private boolean canStartDrag() {
        if (touchModeAbove == TOUCHMODE_NONE) {
            return false;
        }
        if (touchModeAbove == TOUCHMODE_FULLSCREEN) {
            return true;
        }
        float margin = MARGIN_DP * getResources().getDisplayMetrics().density;
        // At density 3 the strip is 144 pixels: LEFT needs the down at x ≤ 144, RIGHT needs it
        // within 144 pixels of the right edge.
        return mode == RIGHT ? downX >= getWidth() - margin : downX <= margin;
    }

    private boolean isOnContent(float x) {
        float t = aboveLayout.getTranslationX();
        // Content moved right by t is visible from x = t on; content moved left is visible up to
        // width + t. With width 1080 and t = -880, that is x ≤ 200.
        return t >= 0 ? x >= t : x <= getWidth() + t;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!slidingEnabled) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = ev.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop && (menuShowing || canStartDrag())) {
                    dragging = true;
                }
                if (dragging) {
                    float open = openTranslation();
                    float t = downTranslation + dx;
                    // Clamped between closed and open: with open 880 and downTranslation 0, dx
                    // 1000 gives 880 and dx -50 gives 0. In RIGHT mode t stays between open and 0.
                    t = open >= 0 ? Math.max(0f, Math.min(open, t)) : Math.min(0f, Math.max(open, t));
                    behindLayout.setVisibility(View.VISIBLE);
                    aboveLayout.setTranslationX(t);
                    applyFade();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    float open = openTranslation();
                    // Past half the open distance the menu settles open, otherwise closed; a tap
                    // without a drag on an open menu closes it.
                    if (Math.abs(aboveLayout.getTranslationX()) > Math.abs(open) / 2) {
                        showMenu(true);
                    } else {
                        showContent(true);
                    }
                } else if (menuShowing) {
                    showContent(true);
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }
}
