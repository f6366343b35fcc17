/*
 * SurfaceView that plays a list of bitmaps as repeating frames, with pinch zoom, one-finger drag
 * and a small overlay bitmap near the bottom. A background thread, started in surfaceCreated and
 * joined in surfaceDestroyed, takes the next frame on each pass and draws it. Touch input changes
 * zoom and offsetX/offsetY, which updateDstRect and clampOffset turn into srcRect, the visible
 * part of the bitmap, and dstRect, where it lands in the view. surfaceChanged supplies the view
 * size and then either fits the first frame or resets zoom. Bitmap dimensions are taken from the
 * first list entry.
 */
package app.im.ui.view;

import app.utils.ScreenUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

@SuppressLint("ClickableViewAccessibility")
public class ZoomImageView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	/**
	 * 模式 NONE：无 DRAG：拖拽. ZOOM:缩放
	 */
	private int touchMode = 0;
	/**
	 * 用于记录拖拉图片移动的坐标位置
	 */
	private PointF lastPoint = new PointF();
	private final static int DRAG = 1;
	/**
	 * 用于记录上一次两触点间的距离
	 */
	private float lastSpacing = 0;
	private final static int ZOOM = 2;
	/**
	 * Upper bound for zoom, recomputed by resetZoom whenever the view or bitmap size changes.
	 */
	private float maxZoom = 4;
	private float zoom = 1;
	private Rect srcRect = new Rect();
	private Rect dstRect = new Rect();
	private Rect miniSrcRect = new Rect();
	private Rect miniDstRect = new Rect();
	private boolean firstLayout;
	private boolean fitOnFirst;
	private SurfaceHolder holder = null;
	/**
	 * Volatile because it is written on the UI thread and read by the drawing thread.
	 */
	private volatile boolean isRun = true;
	private Thread drawThread;
	private Bitmap bgBitmap, miniBitmap;
	private List<Bitmap> bitmapList;
	/**
	 * offsetX and offsetY are the bitmap-pixel centre of the visible region; index is the next
	 * frame getNextBitmap will return.
	 */
	private int index = 0, bitmapWidth, bitmapHeight, offsetX, offsetY, viewWidth, viewHeight;

	public ZoomImageView(Context context, List<Bitmap> bitmapList, boolean fitOnFirst, Bitmap miniBitmap) {
		super(context);
		holder = getHolder();
		holder.addCallback(this);
		this.bitmapList = bitmapList;
		this.miniBitmap = miniBitmap;
		this.fitOnFirst = fitOnFirst;
		firstLayout = true;
		// The list must hold at least one bitmap, since its first entry sets the initial size and
		// frame.
		setBitmap(bitmapList.get(0), fitOnFirst);
	}

	@Override
	public void run() {
		// Each pass sleeps 1 ms, takes the next frame and draws it; if taking the frame throws,
		// for example after bitmapRecycle has cleared the list, the thread ends without a final
		// draw.
		while (isRun()) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				bgBitmap = getNextBitmap();
			}catch (Exception e){
				return;
			}
			drawLoop();
		}
		// One more draw runs with isRun false, which clears the surface and leaves only the
		// overlay bitmap.
		drawLoop();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// 更新显示区域
		dstRect.set(0, 0, width, height);
		viewHeight = height;
		viewWidth = width;
		// Only the first layout fits the image when fitOnFirst is set; every later size change
		// resets zoom to 1, centred on the bitmap.
		if (fitOnFirst && firstLayout){
			fitScreen();			
			firstLayout = false;
		}else {
			resetZoom();
		}
		if (bgBitmap != null){
			draw();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		isRun = true;
		// A new drawing thread starts for each created surface, and surfaceDestroyed clears isRun
		// and waits for it to end.
		drawThread = new Thread(this);
		drawThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		isRun = false;
		if (drawThread != null) {
			try {
				// Waiting for the thread ensures it has stopped using the surface before the
				// surface goes away; an interrupt while waiting re-sets the thread's interrupt
				// flag.
				drawThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			drawThread = null;
		}
	}

	public void bitmapRecycle(){
		if (bitmapList != null){
			for (int i = 0; i < bitmapList.size(); i++){
				if (bitmapList.get(i) != null){
					bitmapList.get(i).recycle();
				}
			}
			bitmapList = null;
		}
		if (bgBitmap != null){
			bgBitmap.recycle();
			bgBitmap = null;
		}
	}
	
	private void resetZoom(){
		// maxZoom is 4 times the smaller of the bitmap-to-view height and width ratios, but never
		// below 1: a 2000×1000 bitmap in a 1000×500 view gives 4×min(2,2) = 8, and a bitmap
		// smaller than the view gives 1.
		maxZoom = Math.max(1, 4f * Math.min(bitmapHeight * 1f / viewHeight, bitmapWidth * 1f / viewWidth));
		zoom = 1;
		offsetX = bitmapWidth / 2;
		offsetY = bitmapHeight / 2;
		// Needs miniBitmap to be non-null, because its size defines the overlay's source
		// rectangle.
		miniSrcRect.set(0, 0, miniBitmap.getWidth(), miniBitmap.getHeight());
		updateDstRect();
	}

	/**
	 * Slides the visible region, keeping its size, so that on each axis it lies inside the bitmap,
	 * and moves the offset back to the region's centre when an edge is hit. With bitmapWidth 1000,
	 * a visible width of 400 and offsetX 100: 100-200 < 0, so offsetX becomes 200 and the region
	 * spans 0 to 400.
	 */
	private void clampOffset() {
		int visualWidth = srcRect.right - srcRect.left;
		int visualHeight = srcRect.bottom - srcRect.top;

		// 位置不能越界
		if (offsetX - visualWidth / 2 < 0) {
			offsetX = visualWidth / 2;
			srcRect.left = 0;
			srcRect.right = visualWidth;
		} else if (offsetX + visualWidth / 2 >= bitmapWidth) {
			offsetX = bitmapWidth - visualWidth / 2;
			srcRect.right = bitmapWidth;
			srcRect.left = srcRect.right - visualWidth;
		} else {
			srcRect.left = offsetX - visualWidth / 2;
			srcRect.right = srcRect.left + visualWidth;
		}

		if (offsetY - visualHeight / 2 < 0) {
			offsetY = visualHeight / 2;
			srcRect.top = 0;
			srcRect.bottom = visualHeight;
		} else if (offsetY + visualHeight / 2 >= bitmapHeight) {
			offsetY = bitmapHeight - visualHeight / 2;
			srcRect.bottom = bitmapHeight;
			srcRect.top = srcRect.bottom - visualHeight;
		} else {
			srcRect.top = offsetY - visualHeight / 2;
			srcRect.bottom = srcRect.top + visualHeight;
		}
	}

	/**
	 * First fits the bitmap's aspect ratio into the view, then grows it with zoom up to the view
	 * size. Example: 1000×500 view, 1000×1000 bitmap, zoom 2: aspect 1 < 2 gives 500×500, zoom
	 * makes it min(1000,1000)×min(500,1000) = 1000×500 at (0,0); viewAspect 2 > 1, so showY =
	 * 1000/2 = 500 and showX = 1000, a 1000×500 source region centred on the offset.
	 */
	private void updateDstRect() {
		float bitmapAspect = bitmapWidth * 1f / bitmapHeight;
		int viewX, viewY;
		if (bitmapAspect < viewWidth * 1f / viewHeight) {
			viewY = viewHeight;
			viewX = (int) (viewY * bitmapAspect);
		} else {
			viewX = viewWidth;
			viewY = (int) (viewX / bitmapAspect);
		}

		if (zoom > 1) {
			viewX = Math.min(viewWidth, (int) (viewX * zoom));
			viewY = Math.min(viewHeight, (int) (viewY * zoom));
		} else {
			// A zoom below 1 is raised back to 1, so the image never shrinks below its fitted
			// size.
			zoom = 1;
		}
		dstRect.left = (viewWidth - viewX) / 2;
		dstRect.top = (viewHeight - viewY) / 2;
		dstRect.right = dstRect.left + viewX;
		dstRect.bottom = dstRect.top + viewY;

		float viewAspect = viewX * 1f / viewY;
		int showX, showY;
		if (viewAspect > bitmapAspect) {
			showY = (int) (bitmapHeight / zoom);
			showX = (int) (showY * viewAspect);
		} else {
			showX = (int) (bitmapWidth / zoom);
			showY = (int) (showX / viewAspect);
		}

		srcRect.left = offsetX - showX / 2;
		srcRect.top = offsetY - showY / 2;
		srcRect.right = srcRect.left + showX;
		srcRect.bottom = srcRect.top + showY;

		// The overlay spans the middle third of the view's width, is scaled to keep its own aspect
		// ratio, and its bottom sits 20 px above dstRect's bottom.
		miniDstRect.left = viewWidth / 3;
		miniDstRect.top = dstRect.bottom - miniBitmap.getHeight() * viewWidth / 3 / miniBitmap.getWidth() - 20;
		miniDstRect.right = miniDstRect.left * 2;
		miniDstRect.bottom = miniDstRect.top + miniBitmap.getHeight() * viewWidth / 3 / miniBitmap.getWidth();
	}

	private void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	private void setBitmap(Bitmap bitmap, boolean fitOnFirst) {
		if (bitmap != null){ 
			bgBitmap = bitmap;
			// Zoom and the rectangles are recomputed only when the new bitmap's size differs from
			// the current one; same-size frames keep the current zoom and position.
			if (bitmapHeight != bgBitmap.getHeight() || bitmapWidth != bgBitmap.getWidth()){
				bitmapHeight = bgBitmap.getHeight();
				bitmapWidth = bgBitmap.getWidth();
				resetZoom();
			}
			draw();
		}
	}
	
	/**
	 * Draws the current frame once on black from the calling thread, for immediate redraws outside
	 * the drawing loop.
	 */
	private void draw(){
		Canvas canvas = this.getHolder().lockCanvas();
		if (canvas != null && bgBitmap != null) {
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(bgBitmap, srcRect, dstRect, null);
			this.getHolder().unlockCanvasAndPost(canvas);
		}
	}
	
	/**
	 * Returns the current index and then advances it with wraparound, so three frames come back as
	 * 0, 1, 2, 0 and so on.
	 */
	private Bitmap getNextBitmap(){
		int currentIndex = index;
		if ((index + 1) < bitmapList.size()) {
			index++;
		} else {
			index = 0;
		}
		return bitmapList.get(currentIndex);
	}

	private void drag(MotionEvent event) {
		PointF tempPoint = new PointF();
		// 移动位移，即向左右上下移动的距离
		tempPoint.set(event.getX(), event.getY());
		float x = tempPoint.x - lastPoint.x;
		float y = tempPoint.y - lastPoint.y;
		// 为了实现移动效果，需要不断修改
		// 图片移动后，记得更新下绘图的起始位置
		lastPoint = tempPoint;
		// Subtracting the finger movement shifts the visible region the other way, so the image
		// follows the finger: moving 30 px to the right lowers offsetX by 30.
		offsetX -= x;
		offsetY -= y;
		clampOffset();
	}

	private void zoom(MotionEvent event) {
		float s = spacing(event);

		// Scale is the ratio of the new finger spacing to the previous one: going from 100 px to
		// 150 px multiplies zoom by 1.5 before it is clamped to the range 1 to maxZoom.
		float scale = s / lastSpacing;
		lastSpacing = s;
		zoom *= scale;

		zoom = Math.max(1, Math.min(zoom, maxZoom));

		// updateDstRect centres the new source region on the offset, and clampOffset then pushes
		// it back inside the bitmap.
		updateDstRect();

		clampOffset();
	}

	private void fitScreen() {
		float sh = ScreenUtils.screenHeight() * 7 / 8;
		int sw = ScreenUtils.screenWidth();
		float a = sh / sw;
		float abm = (float) bitmapHeight / bitmapWidth;
		// 取适应屏幕后的大小，而不是原始大小
		zoom *= (bitmapHeight / (float) ScreenUtils.screenHeight());
		zoom = Math.max(1, Math.min(zoom, maxZoom));
		updateDstRect();
		offsetY = viewHeight / 2;
		clampOffset();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking the action folds the pointer index out, so second-finger down and up events
		// match ACTION_POINTER_DOWN and ACTION_POINTER_UP.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			lastPoint.set(event.getX(), event.getY());

			touchMode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			float newSpacing = spacing(event);
			// Zoom mode starts only when the fingers are more than 10 px apart, which also keeps
			// lastSpacing large enough to divide by in zoom.
			if (newSpacing > 10) {
				touchMode = ZOOM;
				lastSpacing = newSpacing;
			}
			break;
			// 舍起动作
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any finger ends the gesture; after a pinch, the remaining finger does not
			// drag until a new ACTION_DOWN.
			touchMode = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchMode == DRAG) {
				// The 10 px threshold is measured from lastPoint, which changes only when drag
				// runs, so small movements add up until they cross it.
				if (Math.abs(event.getX() - lastPoint.x) >= 10
						|| Math.abs(event.getY() - lastPoint.y) >= 10) {
					drag(event);
				}
			} else if (event.getPointerCount() != 1) {
				zoom(event);
			}
			break;
		}
		// Returning true consumes every touch event, so this view receives the whole gesture.
		return true;
	}

	/**
	 * 获取两触点距离
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
	
	private void drawLoop() {
		Canvas canvas = holder.lockCanvas();
		if(holder != null && canvas != null) {
			try {
				// Clears the surface to transparent; the frame is drawn only while running, and
				// any drawing exception is swallowed so that the canvas is still unlocked and
				// posted.
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				if (isRun()) {
					canvas.drawBitmap(bgBitmap, srcRect, dstRect, null);
				}
				canvas.drawBitmap(miniBitmap, miniSrcRect, miniDstRect, null);
			} catch(Exception e) {
			}
			holder.unlockCanvasAndPost(canvas);
		}
	}

	public boolean isRun() {
		return isRun;
	}

	public void setRun(boolean isRun) {
		this.isRun = isRun;
	}
}
