package ak.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * Gives a view the int properties "width", "height", "marginBottom" and the float properties
 * "XMustBePositive"/"YMustBePositive" so ObjectAnimator can animate its layout size, bottom
 * margin and position.
 */
public class ViewWrapper {

    private final View target;

    public ViewWrapper(View target) {
        this.target = target;
    }

    public int getWidth() {
        return target.getLayoutParams().width;
    }

    public void setWidth(int width) {
        target.getLayoutParams().width = width;
        target.requestLayout();
    }

    public int getHeight() {
        return target.getLayoutParams().height;
    }

    public void setHeight(int height) {
        target.getLayoutParams().height = height;
        target.requestLayout();
    }

    public int getMarginBottom() {
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        return lp instanceof ViewGroup.MarginLayoutParams ? ((ViewGroup.MarginLayoutParams) lp).bottomMargin : 0;
    }

    public void setMarginBottom(int margin) {
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).bottomMargin = margin;
            target.requestLayout();
        }
    }

    public float getXMustBePositive() {
        return target.getX();
    }

    /**
     * Sets the view's x; a negative value is taken as 0.
     */
    public void setXMustBePositive(float x) {
        target.setX(Math.max(0f, x));
    }

    public float getYMustBePositive() {
        return target.getY();
    }

    public void setYMustBePositive(float y) {
        target.setY(Math.max(0f, y));
    }
}
