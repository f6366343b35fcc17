/*
 * A custom view that paints a filled circle and a downscaled bitmap icon over it. The two-argument
 * constructor, used when inflating from layout XML, reads the icon from the FloatingActionButton
 * styleable, and setDrawable can replace it later. Each setter stores its state in a paint or the
 * icon field and calls invalidate, so onDraw repaints with it.
 */
package app.im.ui.view;

import app.im.R;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

/**
 * Draws a circle in the colour setColor gives (none before), then its icon scaled to 60% and
 * aligned with the bottom-right corner.
 */
public class FloatActionButton extends View {

	/**
	 * A value of zero suppresses the circle, so a fully transparent colour also draws nothing.
	 */
	private int color;
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap icon;

	public FloatActionButton(Context context) {
		super(context);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public FloatActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FloatingActionButton);
		Drawable drawable = typedArray.getDrawable(R.styleable.FloatingActionButton_drawable);
		typedArray.recycle();
		if (drawable != null) {
			// The cast requires the attribute to resolve to a BitmapDrawable; any other drawable
			// type throws ClassCastException.
			Bitmap tmp = ((BitmapDrawable) drawable).getBitmap();
			Matrix matrix = new Matrix();
			int width = tmp.getWidth();
			int height = tmp.getHeight();
			// A 100x80 source, for example, becomes a 60x48 icon.
			matrix.postScale(0.6F, 0.6F);
			icon = Bitmap.createBitmap(tmp, 0, 0, width, height, matrix, true);
		}
		// Clears the skip-drawing flag so that onDraw is called.
		setWillNotDraw(false);
		fillPaint.setAntiAlias(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// On older releases, hardware acceleration does not render shadow layers on shapes, so
			// a software layer keeps the setShadow shadow visible.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
		}
	}
	
	public FloatActionButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setColor(int color) { 
		this.color = color;
		fillPaint.setColor(color); 
		invalidate(); 
	}

	public void setDrawable(int drawableId) { 
		Bitmap tmp = ((BitmapDrawable) getResources().getDrawable(drawableId)).getBitmap();
		Matrix matrix = new Matrix();
		int width = tmp.getWidth();
		int height = tmp.getHeight();
		matrix.postScale(0.6F, 0.6F);
		icon = Bitmap.createBitmap(tmp, 0, 0, width, height, matrix, true);
		invalidate(); 
	}
	
	public void setShadow(float radius, float dx, float dy, int shadowColor) {
		// Only fillPaint gets the shadow, so only the circle casts it and the icon does not.
		fillPaint.setShadowLayer(radius, dx, dy, shadowColor);
		invalidate();
	}

	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (color != 0) {
			// The radius depends on width alone: a width of 130 gives a radius of 50, leaving 15
			// pixels on each side for the shadow.
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, getWidth() / 2.6f, fillPaint);
		}
		if (icon != null) {
			// If the icon is larger than the view, these offsets go negative and its top and left
			// edges are clipped.
			int left = getWidth() - icon.getWidth();
			int top = getHeight() - icon.getHeight();
			canvas.drawBitmap(icon, left, top, bitmapPaint);
		}
	}
}
