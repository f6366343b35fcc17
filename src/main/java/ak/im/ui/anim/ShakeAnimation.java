package ak.im.ui.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Shakes a view sideways (a wrong pattern or password): numOfShakes swings left and right, each
 * lasting the duration.
 */
public class ShakeAnimation extends BaseAnimation {

    private int numOfShakes = 2;

    public ShakeAnimation(View view) {
        super(view);
    }

    public ShakeAnimation setNumOfShakes(int numOfShakes) {
        this.numOfShakes = numOfShakes;
        return this;
    }

    @Override
    public void animate() {
        float distance = 10 * view.getResources().getDisplayMetrics().density;
        float[] values = new float[numOfShakes * 2 + 1];
        for (int i = 0; i < numOfShakes; i++) {
            values[i * 2] = -distance;
            values[i * 2 + 1] = distance;
        }
        values[values.length - 1] = 0f;
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX", values);
        animator.setDuration(duration * numOfShakes);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setTranslationX(0f);
                notifyEnd();
            }
        });
        animator.start();
    }
}
