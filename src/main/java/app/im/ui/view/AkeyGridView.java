/*
 * GridView that measures itself to the full height of its rows, so it can sit inside a scrolling
 * parent without scrolling on its own.
 */
package app.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class AkeyGridView extends GridView {

    public AkeyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AkeyGridView(Context context) {
        super(context);
    }

    public AkeyGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
//设置不滚动    
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // Integer.MAX_VALUE >> 2 is the largest size that fits the size bits of a measure spec,
        // and AT_MOST lets the grid report the height of all its rows.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

}
