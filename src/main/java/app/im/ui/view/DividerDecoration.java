/*
 * Draws a flat horizontal divider above each RecyclerView item except the one at adapter position
 * 0, and reserves matching space for it. The constructors chain down to the three-argument one,
 * which turns a color resource into the shared Paint. getItemOffsets pushes each item down by the
 * divider height, and onDraw then paints a rectangle into that gap, so both must use the same
 * height. DividerParams carries color, height and margins from the nested Builder into the params
 * constructor, whose left and right margins inset the drawn line.
 */
package app.im.ui.view;

import app.im.R;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 用于RecycleView Item 分隔线的装饰类
 */

public class DividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * Built once at construction and reused by every onDraw call, so the color cannot change
     * afterwards.
     */
    private Paint paint;
    /**
     * Height in pixels, used both for the gap reserved in getItemOffsets and for the rectangle
     * drawn in onDraw.
     */
    private int dividerHeight;
    private Context context;
    /**
     * Left and right insets are added inside the parent's padding when drawing; they stay 0 unless
     * the DividerParams constructor sets them.
     */
    private int marginLeft;
    private int marginRight;
    private int marginTop;
    private int marginBottom;

    public DividerDecoration(Context context) {
        // dividerColor here and below is a color resource id, not an ARGB value, because the
        // three-argument constructor passes it to getColor.
        this(context, R.color.white_bg_divider_color);
    }

    public DividerDecoration(Context context, int dividerColor) {
        this(context, dividerColor, context.getResources().getDimensionPixelSize(R.dimen.recyclerview_item_divier_height));
    }

    public DividerDecoration(Context context, DividerParams params) {
        // params.color must be a color resource id and params.height a pixel size; the margins are
        // assigned after the chained call and replace its zero defaults.
        this(context, params.color, params.height);
        this.marginLeft = params.marginLeft;
        this.marginRight = params.marginRight;
        this.marginTop = params.marginTop;
        this.marginBottom = params.marginBottom;
    }

    public DividerDecoration(Context context, int dividerColor, int dividerHeight) {
        this.context = context;
        paint = new Paint();
        paint.setAntiAlias(true);
        // Context.getColor exists from API 23; older devices go through Resources.getColor(int).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            paint.setColor(context.getColor(dividerColor));
        } else {
            paint.setColor(context.getResources().getColor(dividerColor));
        }
        this.dividerHeight = dividerHeight;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        int childCount = parent.getChildCount();
        // i counts attached child views, not adapter positions, so the adapter position is
        // checked to skip only the child at position 0.
        for (int i = 0; i < childCount; i++) {
            View view = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(view) == 0) {
                continue;
            }
            // The rectangle covers the dividerHeight pixels just above the child's top, which is
            // the gap getItemOffsets reserved; with height 2 and a child top of 100 it spans y 98
            // to 100.
            int top = view.getTop() - dividerHeight;
            int bottom = view.getTop();
            // 分割线绘制在每个子项（第一个除外）的上方
            c.drawRect(parent.getPaddingLeft() + marginLeft, top, parent.getWidth() - parent.getPaddingRight() - marginRight, bottom, paint);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Views without a bound position report RecyclerView.NO_POSITION (-1), which falls into
        // the last branch and also gets the top offset.
        int itemPosition = parent.getChildAdapterPosition(view);
        // Position 0 gets no top offset, which matches onDraw skipping it.
        if (itemPosition == 0) {
            return;
        } else if (itemPosition == 1) {
            outRect.top = dividerHeight;
        } else {
            outRect.top = dividerHeight;
        }
    }

    /**
     * Plain holder with a private constructor, so instances come only from Builder.build.
     */
    public static final class DividerParams {
        private int marginLeft;
        private int marginRight;
        private int marginTop;
        private int marginBottom;
        private int color;
        private int height;

        private DividerParams() {
        }
    }

    /**
     * Fluent setters fill a fresh DividerParams in build; any field not set stays 0, and each
     * build call returns a new object.
     */
    public static final class Builder {
        private int marginLeft;
        private int marginRight;
        private int marginTop;
        private int marginBottom;
        private int color;
        private int height;

        private Builder() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setMarginLeft(int marginLeft) {
            this.marginLeft = marginLeft;
            return this;
        }

        public Builder setMarginRight(int marginRight) {
            this.marginRight = marginRight;
            return this;
        }

        public Builder setMarginTop(int marginTop) {
            this.marginTop = marginTop;
            return this;
        }

        public Builder setMarginBottom(int marginBottom) {
            this.marginBottom = marginBottom;
            return this;
        }

        public DividerParams build() {
            DividerParams params = new DividerParams();
            params.color = this.color;
            params.height = this.height;
            params.marginLeft = this.marginLeft;
            params.marginTop = this.marginTop;
            params.marginRight = this.marginRight;
            params.marginBottom = this.marginBottom;
            return params;
        }
    }
}
