/*
 * Shows one bitmap on a SurfaceView, where it can be dragged with one finger and pinch-zoomed with
 * two. setBackGround must run first: it sets the static initialScale that ZoomableBackground reads
 * while scaling, then creates that background, and surfaceCreated draws it centred. onTouchEvent
 * turns drags into offsets for painting and pinches into stepped zoom factors for zoom. Both
 * methods lock the surface canvas and hand it to the background to draw.
 */
package app.im.ui.view;

import app.utils.Logger;
import app.utils.ScreenUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class ImagePreviewView extends SurfaceView implements SurfaceHolder.Callback {

    private Context context;
    private SurfaceHolder holder;
    private ZoomableBackground background;
    private PointF lastTouch  = new PointF();
    private PointF midPoint = new PointF();
    /**
     * 0 means no gesture, 1 a one-finger drag since ACTION_DOWN, and 2 a pinch started by a second
     * finger.
     */
    private int touchMode = 0;
    /**
     * Static, so it is shared by every instance and by ZoomableBackground, which reads it whenever
     * it scales.
     */
    public static float initialScale = 0.5f;
    /**
     * Limits the zoom-out bounce to once per pinch; it is cleared when a finger lifts.
     */
    private boolean bounceGuard = false;

    public ImagePreviewView(Context context) {
        super(context);
        holder = getHolder();
        holder.addCallback(this);
        this.context = context;
    }
    public ImagePreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        holder = getHolder();
        holder.addCallback(this);
        this.context = context;
    }
    public void setBackGround(Bitmap bitmap){
        float initiaRlate;
        // Images at least twice as tall as wide are fitted to 7/8 of the screen height; all others
        // are fitted to the screen width. Example: a 500 by 1200 bitmap on a 1920 px tall screen
        // gives 1920*7/8/1200 = 1.4.
        if((bitmap.getHeight()-bitmap.getWidth())>=
                bitmap.getWidth()){
            initiaRlate = 1f* ScreenUtils.screenHeight()*7/8/
                    bitmap.getHeight();
        }else {
            initiaRlate = 1f*  ScreenUtils.screenWidth()/ bitmap.getWidth();
        }
        // clamp the ratio between 0.1 and 5.0
        if(initiaRlate>5){
            initialScale = 5;
        }else if(initiaRlate<0.1){
            initialScale = 0.1f;
        }else {
            initialScale = initiaRlate;
        }
        Logger.d("ImagePreView","initiaRlate :"+initialScale);
        this.background = new ZoomableBackground(this.context, bitmap);
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.i("MyView", "surfaceCreated");
        this.painting(0,0,true);
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.i("MyView", "surfaceChanged");
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.i("MyView", "surfaceDestroyed");
    }
    public void painting(int offsetX,int offsetY,boolean centerImage){
        // lockCanvas returns null when the surface is not ready, and then nothing is drawn.
        Canvas canvas = holder.lockCanvas();
        if(canvas != null){
            background.drawSelf(canvas, offsetX, offsetY,centerImage);
            holder.unlockCanvasAndPost(canvas);
        }
    }
    /**
     * The zoom factor applied on top of initialScale, changed in steps of 0.25.
     */
    public float scale = 1;
    public void zoom(float zoomScale){
        Canvas canvas = holder.lockCanvas();
        if(canvas != null){
            background.zoom(canvas,zoomScale);
            holder.unlockCanvasAndPost(canvas);
        }
    }
    /**
     * The finger spacing recorded when the second finger goes down. Move events do not update it,
     * so every move that stays more than 2 px wider or narrower than this start keeps stepping the
     * zoom.
     */
    double lastSpacing = 1;
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        switch(motionEvent.getAction() & MotionEvent.ACTION_MASK ){
            case MotionEvent.ACTION_DOWN:
                this.lastTouch.set(motionEvent.getX(), motionEvent.getY());
                touchMode = 1;
                break;
            case MotionEvent.ACTION_MOVE:
                if(touchMode == 1){
                    // Moves under 10 px on both axes are held back and lastTouch stays put, so
                    // they add up. Deltas are negated so the image follows the finger.
                    if(Math.abs(motionEvent.getX()-lastTouch.x)>=10||
                            (Math.abs(motionEvent.getY()-lastTouch.y)>=10)) {
                        // scroll the visible area by the finger movement
                        this.painting(-((int) (motionEvent.getX() - lastTouch.x)),
                                -((int) (motionEvent.getY() - lastTouch.y)),false);
                        this.lastTouch.set(motionEvent.getX(), motionEvent.getY());
                    }
                }else if(touchMode ==2){
                    // two-finger zoom
                    double spacing = this.spacing(motionEvent);
                    if(spacing>lastSpacing+2){
                         // The zoom-in cap depends on how far the image was shrunk to fit. It is
                         // about 2 when initialScale is at least 1, 3 when it is above 0.4, and 5
                         // otherwise.
                         if(ImagePreviewView.initialScale > 0.4){

                             if(ImagePreviewView.initialScale>=1){
                                 if(scale<2){
                                     scale += 0.25;
                                     this.zoom(scale);
                                 }
                             }else {
                                 if(scale<3){
                                     scale += 0.25;
                                     this.zoom(scale);
                                 }
                             }
                         }else {
                             if(scale<5){
                                 scale += 0.25;
                                 this.zoom(scale);
                             }
                         }
                    }
                    if(spacing<lastSpacing-2){

                        if (scale>1){
                            if(ImagePreviewView.initialScale>=1){
                                scale -= 0.25;
                                this.zoom(scale);
                            }else {
                                // Small initial scales step back by 1, but not below 1. For
                                // example, 3.0 reaches 1.0 in two pinches.
                                scale = Math.max(1f, scale - 1);
                                this.zoom(scale);
                            }
                        }else if(!this.bounceGuard) {
                            // At or below scale 1, narrowing the fingers plays a bounce instead:
                            // it draws 0.25 smaller, blocks this thread for 100 ms, then draws
                            // back at the old scale.
                            this.bounceGuard = true;
                            scale -= 0.25;
                            this.zoom(scale);
                            try {
                                Thread.sleep(100);
                            }catch (InterruptedException e){
                                e.printStackTrace();
                            }
                            scale += 0.25;
                            this.zoom(scale);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                this.lastSpacing = this.spacing(motionEvent);
                // A pinch starts only when the two fingers are more than 20 px apart.
                if(this.lastSpacing>20){
                    this.midPoint(this.midPoint,motionEvent);
                    this.touchMode = 2;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends the gesture, so dragging does not resume until a new
                // ACTION_DOWN.
                this.touchMode = 0;
                this.bounceGuard = false;
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Euclidean distance between pointers 0 and 1; it is called only while two pointers are down.
     */
    private double spacing(MotionEvent event){
        double space;
        float deltaX, deltaY;
        deltaX = event.getX(0)-event.getX(1);
        deltaY = event.getY(0)-event.getY(1);
        space = 1.0 * Math.sqrt(deltaX * deltaX + deltaY*deltaY);
        return space;
    }
    private void midPoint(PointF point ,MotionEvent event){
        float x,y;
        x = (event.getX(0)+event.getX(1))/2;
        y = (event.getY(0)+event.getY(1))/2;
        point.set(x, y);
    }
}
