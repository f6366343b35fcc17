/*
 * EditText that turns its right compound drawable into a clear button. The drawable shows only
 * while there is text and hides when focus is lost, and a tap released over it empties the field.
 * Text and focus listeners toggle its visibility, while onTouchEvent does the clearing.
 */
package app.im.ui.view;

import app.utils.ConvertUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class ClearEditText extends EditText {

    private boolean hasFocus;
    private String logTag = "ClearEditText";
    int touchSlop = 0;
    private Drawable clearDrawable;
    private Context context;

    {
        // Margin in pixels, from 5dp, by which a touch may miss the drawable's edges and still
        // clear the text.
        touchSlop = ConvertUtils.dip2px(5.0f);
    }

    public ClearEditText(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    /**
     * 初始化，获取EditText的DrawableRight
     */
    private void init() {
        //获取EditText的DrawableRight
        clearDrawable = getCompoundDrawables()[2];
        // The right drawable from XML is kept in clearDrawable before being hidden, so
        // setClearDrawableVisible can put it back later.
        setOnFocusChangeListener(new FocusChangeListener());
        addTextChangedListener(new TextChangeWatcher());
        setClearDrawableVisible(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // Clears only while the drawable is shown. The hit band runs from the width minus
                // total right padding to the width minus right padding, widened by touchSlop on
                // each side; e.g. width 600, totalPaddingRight 80, paddingRight 20 and slop 10
                // accept x from 511 to 589.
                if (getCompoundDrawables()[2] != null
                        && event.getX() + touchSlop > (getWidth() - getTotalPaddingRight())
                        && event.getX() - touchSlop < (getWidth() - getPaddingRight())) {
                    setText("");
                }
                break;
            default: break;
        }
        // The event still goes to EditText, so focus and cursor handling continue after a clear.
        return super.onTouchEvent(event);
    }

    /**
     * 设置清楚图标的显示与隐藏
     *
     * @param visible 是否可见
     */
    public void setClearDrawableVisible(boolean visible) {
        Drawable cd = visible ?clearDrawable : null;
        // Keeps the left, top and bottom drawables and swaps only the right one.
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], cd, getCompoundDrawables()[3]);
    }

    //处理文本改变时间
    private class TextChangeWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            //没输入一个字符 都要验证是否显示清除图标
            boolean visible = getText().toString().length() >= 1;
            // Visibility follows text length regardless of focus, so text set while unfocused also
            // shows the icon.
            setClearDrawableVisible(visible);
        }
    }

    //焦点改变
    private class FocusChangeListener implements OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            ClearEditText.this.hasFocus = hasFocus;
            if (ClearEditText.this.hasFocus) {
                boolean visible = getText().toString().length() >= 1;
                setClearDrawableVisible(visible);
            } else {
                setClearDrawableVisible(false);
            }
        }
    }

}
