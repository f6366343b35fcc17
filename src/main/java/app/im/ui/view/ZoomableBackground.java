/*
 * Keeps a source bitmap, a copy scaled by ImagePreviewView.initialScale times the current zoom,
 * and a pan offset into that copy. drawSelf moves and clamps the offset, then stretches a
 * screen-sized window of the copy over the screen. zoom rebuilds the scaled copy from the source
 * and redraws it. The visible height is taken as 7/8 of the screen.
 */
package app.im.ui.view;

import app.utils.Logger;
import app.utils.ScreenUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Draws a scaled bitmap as a movable background on a canvas.
 */
public class ZoomableBackground {

    // original bitmap
    private Bitmap sourceBitmap;
    // scaled bitmap that is drawn
    private Bitmap scaledBitmap;

    private int offsetY = 0;
    private int offsetX = 0 ;
    /**
     * Upper pan limit: the scaled size minus the screen width, or minus 7/8 of the screen height.
     * It is negative when the image is smaller than that area.
     */
    private int maxOffsetX = 0;
    private int maxOffsetY = 0;

    public ZoomableBackground(Context context, Bitmap bitmap){
        this.sourceBitmap = bitmap;
        Matrix matrix = new Matrix();
        matrix.postScale(ImagePreviewView.initialScale,
                ImagePreviewView.initialScale);
        this.scaledBitmap = Bitmap.createBitmap(sourceBitmap,0,0,sourceBitmap.getWidth(),sourceBitmap.getHeight(),matrix,true);
        maxOffsetY = this.scaledBitmap.getHeight()- ScreenUtils.screenHeight()*7/8;
        maxOffsetX = this.scaledBitmap.getWidth()- ScreenUtils.screenWidth();
    }

    /**
     * Draw the background on the canvas
     * @param canvas
     * @param offsetX
     * @param offsetY
     */
    public void drawSelf(Canvas canvas,float offsetX , float offsetY,boolean flag){

        // Deltas add up across calls, so before clamping the offset is the sum of every drag so
        // far.
        this.offsetY += offsetY;
        this.offsetX += offsetX;
        Paint paint = new Paint();
        // A default Paint fills the whole screen, covering whatever was drawn before.
        canvas.drawRect(0, 0, ScreenUtils.screenWidth(), ScreenUtils.screenHeight(), paint);
        //img width is expand the screen  or the img is more than the screen width
        if(( ScreenUtils.screenWidth()) < scaledBitmap.getWidth()){

            // For an image wider than the screen, the offset is held within 0 to maxOffsetX so the
            // window never runs past an edge.
            if(this.offsetX < 0){
                this.offsetX =0;
            }

            if(this.offsetX > this.maxOffsetX){
                this.offsetX = this.maxOffsetX;
            }
        }else {
            // For a narrower image, maxOffsetX is negative and the offset is held between it and
            // 0; when flag is set, the image is centred. Example: a 1080 px screen and an 800 px
            // image give maxOffsetX -280 and a centred offset of -140.
            if(this.offsetX > 0){
                this.offsetX =0;
            }
            if(this.offsetX < this.maxOffsetX){
                this.offsetX = this.maxOffsetX;
            }
            if(flag){
                this.offsetX = - (ScreenUtils.screenWidth() - scaledBitmap.getWidth())/2;
            }

        }

        //img hight is ecpand  the responsed Zone

        if((( ScreenUtils.screenHeight()*7/8) < scaledBitmap.getHeight())){

            if(this.offsetY < 0){
                this.offsetY =0;
            }

            if(this.offsetY > this.maxOffsetY){
                this.offsetY = this.maxOffsetY;
            }

        }else {

            if(this.offsetY > 0){
                this.offsetY = 0;
            }
            if(this.offsetY < this.maxOffsetY){
                this.offsetY = this.maxOffsetY;
            }
            if(flag){
                // Centring uses the full screen height, while the limit uses 7/8 of it. Example: a
                // 1920 px screen and a 1000 px image give maxOffsetY -680 and a centred offset of
                // -460.
                this.offsetY = -( ScreenUtils.screenHeight() - scaledBitmap.getHeight())/2;
            }
        }

        Rect sourceDrawRect = new Rect(this.offsetX, this.offsetY,
                this.offsetX + ScreenUtils.screenWidth(),
                this.offsetY + ScreenUtils.screenHeight());

        RectF screenDrawRect = new RectF(0, 0, ScreenUtils.screenWidth(),
                 ScreenUtils.screenHeight());

        canvas.drawBitmap(scaledBitmap, sourceDrawRect,
               screenDrawRect, null);
    }

    public void zoom(Canvas canvas,float scal){

        Matrix matrix = new Matrix();
        // Scaling always starts from the source bitmap, so repeated zooms do not compound
        // resampling.
        matrix.postScale(
                ImagePreviewView.initialScale * scal, ImagePreviewView.initialScale * scal);

        try {
            Logger.d("ImageBackGround","width :"+sourceBitmap.getWidth() + " hight :"+sourceBitmap.getHeight()+" matrix :"+matrix);
            scaledBitmap = Bitmap.createBitmap(sourceBitmap,0,0,sourceBitmap.getWidth(),sourceBitmap.getHeight(),matrix,true);
            maxOffsetY = scaledBitmap.getHeight()-  ScreenUtils.screenHeight()*7/8;
            maxOffsetX = scaledBitmap.getWidth() -  ScreenUtils.screenWidth();


            drawSelf(canvas,0,0,true);

        } catch (java.lang.OutOfMemoryError e) {
            // If the new bitmap cannot be allocated, the previous scaled copy and limits stay in
            // place and nothing is drawn.
            Logger.d("ImageBackGround", "OutOfMemoryError :", e);
        }catch (Exception e){

        }
    }
}
