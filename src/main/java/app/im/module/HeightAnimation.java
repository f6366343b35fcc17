/*
 * Animates a view's layout height from its height at construction to a fixed target, resizing the
 * view on every frame.
 */
package app.im.module;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightAnimation extends Animation {
    final View view;
    final int targetHeight;
    final int heightDelta;

    public HeightAnimation(View view, int targetHeight) {
        this.view = view;
        this.targetHeight = targetHeight;
        this.heightDelta = targetHeight - view.getHeight();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // interpolatedTime ranging from 0.0 to 1.0
        int newHeight = (int) (targetHeight - heightDelta * (1 - interpolatedTime));
        // E.g. start 100 and target 300 give a delta of 200, so time 0.5 sets 300 - 200*0.5 = 200.
        view.getLayoutParams().height = newHeight;
        view.requestLayout();
    }

}
