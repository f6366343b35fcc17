/*
 * Animates sine waves on a plain View, one frame every frameDelay milliseconds. Each onDraw draws
 * a frame and posts another invalidate, so the loop keeps running as long as the view keeps being
 * drawn. drawFrame moves phase by one per frame, up to phaseLimit and then back down to 0.
 * drawWaves turns that phase into paths under a bell-shaped envelope. If the object also receives
 * SurfaceHolder callbacks, a DrawThread draws the same frames onto the holder's canvas and
 * advances the same phase.
 */
package app.im.ui.view;

import app.im.R;
import app.utils.Logger;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;

public class SineWaveAnimView extends View implements SurfaceHolder.Callback {
    private String threadName = "SineWaveAnimView";
    private DrawThread drawThread;
    /**
     * Only DrawThread takes this lock, which it holds while it checks running and draws one frame.
     */
    private Object lock = new Object();
    private Context context;
    private int defaultWidth = 600;
    private int defaultHeight = 300;
    private Paint paint = new Paint();
    private Paint linePaint = new Paint();
    boolean ascending = true;
    /**
     * Added inside Math.sin, so it works as radians; it moves by 1 per drawn frame.
     */
    double phase = 0;
    int frameDelay = 200;
    double phaseLimit = 942.4777960769379;

    public SineWaveAnimView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public SineWaveAnimView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3);
        this.context = context;
        initView();
    }

    @TargetApi(Build.VERSION_CODES.N)
    public SineWaveAnimView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3);
        this.context = context;
        initView();
    }


    public SineWaveAnimView(Context context) {
        this(context, null);
    }

    private void initView() {
        linePaint.setColor(context.getResources().getColor(R.color.bluegray));
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        drawThread = new DrawThread(holder);
        drawThread.setRun(true);
        drawThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The thread exits at its next loop check. A frame already being drawn finishes first,
        // because the check and the draw share one locked block.
        drawThread.setRun(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawFrame(canvas);

        // Each draw schedules the next invalidate, which gives about one frame per 200 ms.
        this.postDelayed(()->this.invalidate(),frameDelay);
    }

    private void drawFrame(Canvas canvas) {
        if (ascending) {
            // Post-increment: this frame uses the current phase and then phase moves on. The
            // direction flips when phase reaches phaseLimit going up, or 0 going down.
            drawWaves(canvas, phase++);
            if (phaseLimit <= phase) {
                ascending = false;
            }
        } else {
            drawWaves(canvas, phase--);
            if (0 >= phase) {
                ascending = true;
            }
        }
    }

    private void drawWaves(Canvas canvas, double offset) {
        int padding = 100;

        Path p1 = new Path();
        Path p2 = new Path();
        Path p3 = new Path();
        Path p4 = new Path();
        Path p5 = new Path();


        Logger.i(threadName, "check diff");

        paint.setAntiAlias(true);
        paint.setColor(context.getResources().getColor(R.color.main_green));
        paint.setStrokeWidth(3);
        // One point is placed per pixel of measured width at x = i + padding, so the curve extends
        // padding pixels past the right edge. Each path's first segment joins (0, padding) to its
        // first point.
        int width = getMeasuredWidth();

        //init
        p1.moveTo(0, padding);
        p2.moveTo(0, padding);
        p3.moveTo(0, padding);
        p4.moveTo(0, padding);
        p5.moveTo(0, padding);
        //draw: sine waves whose amplitude is shaped by an envelope centred around x = 200
        for (int i = 0; i < width; i++) {
            // The amplitude is 100 * (3.5 / (4 + u^4))^2.5, with u = (i - 200) / 90. At i = 200, u
            // = 0 gives 0.875^2.5 ≈ 0.716, about 72 pixels. At i = 380, u = 2 gives 0.175^2.5 ≈
            // 0.013, about 1 pixel. The sine advances 0.6π every 90 pixels, a period of 300
            // pixels.
            p1.lineTo(i + padding, (float) ((float) 20 * 5 * Math.pow(3.5f / (4 + Math.pow(((i - 200) / 90.0), 4)), 2.5f) * Math.sin(0.6f * Math.PI * ((i - 200) / 90.0) - Math.PI / 2 + offset) + padding));
            // The phase is shifted by π from p1, so this path is p1 mirrored about y = padding.
            p2.lineTo(i + padding, (float) ((float) 20 * 5 * Math.pow(3.5f / (4 + Math.pow(((i - 200) / 90.0), 4)), 2.5f) * Math.sin(0.6f * Math.PI * ((i - 200) / 90.0) + Math.PI / 2 + offset) + padding));
            p3.lineTo(i + padding, (float) ((float) 20 * 5 * Math.pow(3.5f / (4 + Math.pow(((i - 200) / 90.0), 4)), 2.5f) * Math.sin(0.6f * Math.PI * ((i - 200) / 90.0) - Math.PI / 5 + offset) + padding));
            p4.lineTo(i + padding, (float) ((float) 20 * 5 * Math.pow(3.5f / (4 + Math.pow(((i - 200) / 90.0), 4)), 2.5f) * Math.sin(0.6f * Math.PI * ((i - 200) / 90.0) + 4 * Math.PI / 5 + offset) + padding));
            // Same phase as p1 at one-fifth the amplitude, about 14 pixels at the envelope's
            // centre.
            p5.lineTo(i + padding, (float) ((float) 1 * 20 * Math.pow(3.5f / (4 + Math.pow(((i - 200) / 90.0), 4)), 2.5f) * Math.sin(0.6f * Math.PI * ((i - 200) / 90.0) - Math.PI / 2 + offset) + padding));
        }
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(p1, paint);
        canvas.drawPath(p2, paint);
        paint.setColor(context.getResources().getColor(R.color.blue));

        // Drawn with linePaint, so it takes the bluegray colour and the 3-pixel stroke set in the
        // constructor and initView.
        canvas.drawPath(p5, linePaint);
    }

    private class DrawThread extends Thread {
        private SurfaceHolder holder;
        private volatile boolean running = false;

        public DrawThread(SurfaceHolder holder) {
            super(threadName);
            this.holder = holder;
        }

        @Override
        public void run() {
            // The loop ends only when running is seen false; the sleep happens outside the lock.
            while (true) {
                synchronized (lock) {
                    if (!running) return;
                    Canvas canvas = this.holder.lockCanvas();//获取画布
                    drawFrame(canvas);
                    this.holder.unlockCanvasAndPost(canvas);//结束锁定画图，并提交改变
                }
                try {
                    sleep(frameDelay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }

        public void setRun(boolean b) {
            // running is volatile, so a change made from the UI thread is seen at the draw loop's
            // next check.
            running = b;
        }
    }
}
