/*
 * Gesture listener that keeps the x and y velocity of the most recent fling so the caller can read
 * them afterwards through the getters.
 */
package ak.im.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Business:GestureDetector的接听事件 <p/>
 * 这个接听事件记录GestureDetector检测到的fling手势的速度
 *
 */
public class VelocityGestureListener extends GestureDetector.SimpleOnGestureListener {
    private float velocityX;
    private float velocityY;

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // Each fling overwrites the earlier values. Before any fling, both getters return 0.
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        // Returning true reports the fling as handled.
        return true;
    }

    public float getVelocityX() {
        return velocityX;
    }

    public float getVelocityY() {
        return velocityY;
    }
}
