package ak.im.ui.anim;

import ak.im.listener.AnimationEndCallback;

import android.view.View;

/**
 * An animation of one view that runs for a duration and then tells its AnimationEndCallback.
 */
public abstract class BaseAnimation {

    protected final View view;
    protected long duration = 300;
    protected AnimationEndCallback endCallback;

    public BaseAnimation(View view) {
        this.view = view;
    }

    public BaseAnimation setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public BaseAnimation setAnimationEndCallback(AnimationEndCallback callback) {
        this.endCallback = callback;
        return this;
    }

    protected void notifyEnd() {
        if (endCallback != null) {
            endCallback.onAnimationEnd(this);
        }
    }

    public abstract void animate();
}
