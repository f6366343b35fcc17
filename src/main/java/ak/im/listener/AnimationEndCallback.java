/*
 * Callback interface that receives the animation object once it has finished.
 */
package ak.im.listener;

import ak.im.ui.anim.BaseAnimation;

public interface AnimationEndCallback {
    void onAnimationEnd(BaseAnimation animation);
}
