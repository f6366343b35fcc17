/*
 * Abstract touch-and-click listener for message views that does its own click and long-click
 * detection. onTouch feeds every event to a GestureDetector backed by FlingFinishListener, and it
 * schedules a 300 ms long-press runnable on each press. On release it calls performClick unless
 * the long press already fired. Subclasses supply onClick.
 */
package ak.im.listener;

import app.utils.Logger;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class MessageClickListener implements View.OnClickListener, View.OnTouchListener {
    private String tag = "MessageClickListener";
    private Activity activity;
    private boolean touchDown;
    private View touchedView;
    boolean longClickFired;
    private FlingFinishListener flingListener;
    private GestureDetector gestureDetector;

    public MessageClickListener(Activity activity) {
        super();
        this.activity = activity;
        flingListener = new FlingFinishListener(activity);
        gestureDetector = new GestureDetector(activity, flingListener);
    }

    /**
     * Fires only while the finger is still down, because UP and CANCEL clear touchDown. A runnable
     * that was posted but is now stale therefore does nothing.
     */
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (touchDown && touchedView != null) {
                Logger.i(tag, "perform long click");
                touchedView.performLongClick();
                touchDown = false;
                longClickFired = true;
                touchedView = null;
            }
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Logger.w(tag,"on touch in message click listener");
        gestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Cancels any timer left on the earlier view and on this one, so at most one
                // long-press runnable is pending.
                if (touchedView != null) {
                    touchedView.removeCallbacks(longPressRunnable);
                }
                v.removeCallbacks(longPressRunnable);
                touchedView = v;
                touchDown = true;
                v.postDelayed(longPressRunnable, 300);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // performClick()不是performLongClick()调用的，
                // 所以要尊循longClickFired的值來決定是否呼叫performClick()
                if (event.getAction() == MotionEvent.ACTION_UP && longClickFired == false) {
                    v.performClick();
                }
                // Resetting the flag here means the next gesture starts fresh. CANCEL never
                // produces a click.
                longClickFired = false;
                touchDown = false;
                break;
            default:
                break;
        }

        // Consuming every event stops the view's own touch handling, which is why clicks and long
        // clicks are raised manually above.
        return true;
    }

    public boolean isFling() {
    	return flingListener == null ? false : flingListener.isFling();
    }
}
