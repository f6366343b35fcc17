/*
 * Stretches an image view's height while a StretchScrollView is pulled, and on release resets it
 * to its first measured height with a short animation.
 */
package ak.im.listener;

import app.im.module.HeightAnimation;
import app.im.ui.view.StretchScrollView;
import app.utils.ScreenUtils;

import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 头像拉长监听
 */
public class StretchScrollListener implements StretchScrollView.OnStretchListener {
    private static final String TAG = StretchScrollListener.class.getSimpleName();
    private final ViewGroup.LayoutParams layoutParams;
    private final ImageView imageView;
    private int baseHeight;
    private int scrollStep = 2;
    public StretchScrollListener(ImageView iv) {
        this.imageView = iv;
        this.layoutParams = this.imageView.getLayoutParams();
    }

    @Override
    public void onScroll(boolean stretch) {
        // Captured on first use because the view has no height before layout; while it still reads
        // 0, the capture is tried again on the next call.
        if(baseHeight == 0) {
            baseHeight = imageView.getHeight();
        }
        if(stretch) {
            //算出的结果向上取整  2.1 => 3
            int scrollCount = (int)Math.ceil((ScreenUtils.screenHeight() - imageView.getHeight()) / 200.0);
            if(imageView.getHeight() < ScreenUtils.screenHeight()){
                //拉伸动画实现
                layoutParams.height = imageView.getHeight() + scrollCount * scrollStep;
            }
            imageView.requestLayout();
        }else {
            // Resets the layout height to baseHeight, then starts a 100 ms HeightAnimation given
            // that same height.
            layoutParams.height = baseHeight;
            HeightAnimation mAnimation = new HeightAnimation(imageView,baseHeight);
            mAnimation.setDuration(100);
            imageView.startAnimation(mAnimation);
        }
    }
}
