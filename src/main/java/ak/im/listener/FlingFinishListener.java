/*
 * Gesture listener that finishes the given activity on a fast rightward fling and remembers that
 * this happened, so a caller such as MessageClickListener can check isFling afterwards.
 */
package ak.im.listener;

import app.utils.Logger;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class FlingFinishListener extends GestureDetector.SimpleOnGestureListener {

    private Activity activity;
    /**
     * Once set, this stays true for the listener's lifetime.
     */
    private boolean flung;
    private String logTag="FinishActvityGesture";

    public FlingFinishListener(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,
                           float velocityX, float velocityY) {
        Logger.w(logTag,"on fling in gesture destector");
        // The threshold is 2 * 1333 = 2666 pixels per second, and only positive velocityX counts,
        // so leftward or slow flings never finish the activity.
        float threshold = 2 * 1333f;
        if (velocityX > threshold) {
            flung = true;
            activity.finish();
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }
    
    public boolean isFling(){
    	return this.flung;
    }
}
