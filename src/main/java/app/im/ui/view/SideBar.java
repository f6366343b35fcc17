/*
 * Draws a vertical strip of the labels in letters, each in an equal slice of the view's height,
 * and turns touches into label choices. dispatchTouchEvent maps the touch y to a slice index and
 * highlights that slice through selectedIndex and invalidate. It also notifies the listener and
 * shows the label in the bound tipView. Release or cancel clears the highlight and hides the
 * tipView.
 */
package app.im.ui.view;

import app.im.R;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 事件：dispatchTouchEvent
 * 展示：onDraw
 * <p>
 * 索引条
 */
public class SideBar extends View {

    /**
     * Public and static, so every SideBar instance shares this array, and its order sets both the
     * drawing and the hit-testing.
     */
    public static String[] letters = {"@", "A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
            "U", "V", "W", "X", "Y", "Z","#"};

    private TextView tipView;

    private OnTouchingLetterChangedListener listener;
    private int selectedIndex = -1;
    private Paint paint = new Paint();
    /**
     * True from any press event until ACTION_UP or ACTION_CANCEL; resetSideBar leaves it
     * unchanged.
     */
    private boolean isShow = false;

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 绑定字母浮层提示框
     *
     * @param tipView
     */
    public void setTextView(TextView tipView) {
        this.tipView = tipView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        // Integer division: a height of 570 gives slices of 20 and leaves the bottom 10 pixels
        // undrawn. dispatchTouchEvent scales by the full height, so a touch at y 565 still selects
        // index 27.
        int singleHeight = height / letters.length;
        for (int i = 0; i < letters.length; i++) {
            // 画字母
            paint.setColor(Color.parseColor("#c0c0c0"));
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setAntiAlias(true);
            paint.setTextSize(20);
            // 高亮
            if (i == selectedIndex) {
                paint.setColor(Color.parseColor("#3399ff"));
                paint.setFakeBoldText(true);
            }
            // 字母位于中央
            float x = width / 2 - paint.measureText(letters[i]) / 2;
            // The baseline sits at the bottom of slice i; with slices of 20, label 2 is drawn at y
            // 60.
            float y = singleHeight * i + singleHeight;
            canvas.drawText(letters[i], x, y, paint);
            // Resetting clears the highlight colour and fake bold so they don't carry into the
            // next label.
            paint.reset();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();
        final int oldSelected = selectedIndex;
        final OnTouchingLetterChangedListener listener = this.listener;
        // Example: height 560 and y 45 give 45 / 560 * 28 = 2.25, so index 2, "B". The cast
        // truncates toward zero, so y -10 still maps to index 0. A y at or past the height gives
        // 28 or more, which the range check below ignores.
        final int newSelected = (int) (y / getHeight() * letters.length);
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 松开
                setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                selectedIndex = -1;
                invalidate();
                if (tipView != null) {
                    tipView.setVisibility(View.INVISIBLE);
                }
                isShow = false;
                break;
            // Every action other than ACTION_UP and ACTION_CANCEL is treated as pressed.
            default:
                // 按下
                setBackgroundResource(R.drawable.sidebar_background);
                // Moving within the same slice causes no callback and no redraw.
                if (oldSelected != newSelected) {
                    if (newSelected >= 0 && newSelected < letters.length) {
                        if (listener != null) {
                            listener.onTouchingLetterChanged(letters[newSelected]);
                        }
                        if (tipView != null) {
                            tipView.setText(letters[newSelected]);
                            tipView.setVisibility(View.VISIBLE);
                        }

                        selectedIndex = newSelected;
                        invalidate();
                    }
                }
                isShow = true;
                break;
        }
        // Returning true for every action keeps this view as the target of the whole gesture.
        return true;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Clears the highlight and hides tipView like a release does, but doesn't touch isShow.
     */
    public void resetSideBar() {
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        selectedIndex = -1;
        invalidate();
        if (tipView != null) {
            tipView.setVisibility(View.INVISIBLE);
        }
    }

    public boolean isShow() {
        return isShow;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }
}
