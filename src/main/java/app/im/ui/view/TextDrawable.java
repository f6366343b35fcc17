/*
 * Draws its text through a StaticLayout that is built lazily at draw time. The layout is discarded
 * whenever the text, size, alignment or bounds change. Colour, alpha and colour filter change only
 * the paint, so they keep the existing layout. Intrinsic width is the measured text width, and
 * intrinsic height is the font's top-to-bottom extent.
 */
package app.im.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.graphics.drawable.Drawable;

/**
 * A drawable that draws one line of text (a mention shown inside the input box): text, size in
 * sp, colour and alignment; its minimum width is the width of the text.
 */
public class TextDrawable extends Drawable {

    private final Context context;
    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    private StaticLayout layout;

    public TextDrawable(Context context) {
        this.context = context;
        paint.density = context.getResources().getDisplayMetrics().density;
    }

    public void setText(CharSequence text) {
        // Null becomes empty text, so measureText and the layout always receive a non-null
        // sequence.
        this.text = text == null ? "" : text;
        layout = null;
        invalidateSelf();
    }

    public CharSequence getText() {
        return text;
    }

    public void setTextSize(float sizeSp) {
        // Converts sp to pixels using the current display metrics: 14 sp at density 2 and font
        // scale 1 gives 28 px.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp,
                context.getResources().getDisplayMetrics()));
        layout = null;
        invalidateSelf();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public void setTextAlign(Layout.Alignment alignment) {
        this.alignment = alignment;
        layout = null;
        invalidateSelf();
    }

    @Override
    public int getMinimumWidth() {
        return (int) Math.ceil(paint.measureText(text, 0, text.length()));
    }

    @Override
    public int getIntrinsicWidth() {
        return getMinimumWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        // Uses the font's top and bottom extents rather than ascent and descent, so the tallest
        // glyphs fit.
        return (int) Math.ceil(paint.getFontMetrics().bottom - paint.getFontMetrics().top);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        layout = null;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // StaticLayout needs a positive width, so empty bounds are treated as 1 px wide.
        int width = Math.max(1, bounds.width());
        if (layout == null) {
            layout = new StaticLayout(text, paint, width, alignment, 1f, 0f, false);
        }
        int save = canvas.save();
        // Centres the layout vertically, but a layout taller than the bounds is pinned to the top
        // rather than shifted up. A bounds height of 60 with a layout height of 40 gives an offset
        // of 10.
        canvas.translate(bounds.left, bounds.top + Math.max(0, (bounds.height() - layout.getHeight()) / 2));
        layout.draw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
