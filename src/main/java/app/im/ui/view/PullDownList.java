/*
 * Reports the vertical drag direction of a RecyclerView with a LinearLayoutManager to one
 * OnPullDownListener, by two routes. Each touch goes to the GestureDetector first, whose onFling
 * records a direction in isDownDrag or isUpDrag. The scroll listener reports that direction once,
 * when scrolling settles to idle, and then clears both flags. Separately, onTouchEvent measures
 * the finger's displacement from ACTION_DOWN and calls the listener on each move or release past
 * dragThreshold. A fast rightward fling finishes the hosting activity when the context is a
 * BaseChatActivity.
 */
package app.im.ui.view;

import ak.im.ui.activity.BaseChatActivity;
import app.utils.ConvertUtils;
import app.utils.Logger;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * 上滑的List
 */

public class PullDownList extends RecyclerView implements GestureDetector.OnGestureListener {

    public interface OnPullDownListener {
        void downDrag(int firstVisiblePosition, int lastVisiblePosition);
        void upDrag(int firstVisiblePosition, int lastVisiblePosition);
    }

    private Context context;
    private GestureDetector gestureDetector;
    private boolean isDownDrag = false;
    private boolean isUpDrag = false;
    /**
     * While true, both the idle-scroll report and the threshold checks in onTouchEvent are
     * skipped.
     */
    private boolean touchLocked = false;
    private boolean isMoved = false;
    private int downX = 0;
    private int downY = 0;
    private float dragThreshold = ConvertUtils.dip2px(10.0F);
    /**
     * Set on ACTION_DOWN, so the displacement measured later adds up over the whole gesture rather
     * than per event.
     */
    private float startY = 0;
    private OnPullDownListener listener = null;

    public PullDownList(Context context) {
        super(context);
        init(context);
    }

    public PullDownList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullDownList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context c) {
        context = c;
        gestureDetector = new GestureDetector(context, this);
        setLongClickable(true);
        setClickable(true);
        setFocusable(true);

        this.addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (!touchLocked) {
                    // Only the change to SCROLL_STATE_IDLE reports, so a fling is announced once,
                    // after it stops, with the positions where the list came to rest.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        LinearLayoutManager llm = ((LinearLayoutManager) getLayoutManager());
                        int firstVisible = llm.findFirstVisibleItemPosition();
                        // Unlike getLastVisiblePosition, this takes the last completely visible
                        // item, so a partly shown row at the end is not counted.
                        int lastVisible = llm.findLastCompletelyVisibleItemPosition();

                        // If both flags or neither are set, no callback fires; the flags are still
                        // cleared below in every idle case.
                        if (listener != null && isUpDrag && !isDownDrag) {
                            listener.upDrag(firstVisible, lastVisible);
                        } else if (listener != null && isDownDrag && !isUpDrag) {
                            listener.downDrag(firstVisible, lastVisible);
                        }
                        Logger.i("PullDownList", "scroll state idle,up:" + isUpDrag + ",down:" + isDownDrag + ",f-p:" + firstVisible + ",l-p:" + lastVisible);
                        isUpDrag = false;
                        isDownDrag = false;
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (touchLocked) return;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector sees each event before RecyclerView does, so onFling can set the direction
        // flags before the scroll it starts goes idle.
        gestureDetector.onTouchEvent(ev);
        boolean ret = super.onTouchEvent(ev);
        if (!this.touchLocked&&this.listener!=null){
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setPressed(true);
                    startY = ev.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Runs on every move event past the threshold, so one long drag can call the
                    // listener many times.
                    handleVerticalDrag(ev.getY() - startY);
                    break;
                case MotionEvent.ACTION_UP:
                    handleVerticalDrag(ev.getY() - startY);
                    break;
                default:
                    break;
            }
        }else {
            Logger.i("PullDownList","null"+ret+" onTouchEvent "+ev);
        }
        return ret;
    }

    /**
     * Example: with dragThreshold 20, dy 30 calls downDrag, dy -25 calls upDrag, and dy 15 calls
     * neither; dy exactly 20 also calls neither, because the comparisons are strict.
     */
    private void handleVerticalDrag(float dy) {
        if (dy > dragThreshold) {
            listener.downDrag(getFirstVisiblePosition(), getLastVisiblePosition());
        } else if (dy < -dragThreshold) {
            listener.upDrag(getFirstVisiblePosition(), getLastVisiblePosition());
        }
    }

    /**
     * Returns 0 when no layout manager is set.
     */
    public int getFirstVisiblePosition() {
        int firstVisible=0;
        LinearLayoutManager llm = ((LinearLayoutManager) getLayoutManager());
        if (llm!=null){
            firstVisible = llm.findFirstVisibleItemPosition();
        }
        return  firstVisible;
    }

    public int getLastVisiblePosition() {
        int lastVisible=0;
        LinearLayoutManager llm = ((LinearLayoutManager) getLayoutManager());
        if (llm!=null){
            lastVisible = llm.findLastVisibleItemPosition();
        }
        return  lastVisible;
    }

    /**
     * Only the first non-null listener is kept, and later calls are ignored, so this method can't
     * replace or clear it.
     */
    public void setOnPDListen(OnPullDownListener onPDListen) {
        if (this.listener == null) {
            this.listener = onPDListen;
        }
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent downMotionEvent, MotionEvent upMotionEvent, float v, float v1) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }


    /**
     * Returns false, so the fling is never consumed here. Example: velocityX 3000 with velocityY
     * 100 takes the finish branch and leaves the flags unchanged; velocityX 3000 with velocityY
     * 3000 fails the first test and sets isDownDrag; velocityY between -200 and 200 changes
     * nothing.
     */
    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float velocityX, float velocityY) {

        if (motionEvent==null||motionEvent1==null){
            return false;
        }
        // A fast fling to the right with little
        // vertical speed closes the activity, but only when the context is a BaseChatActivity;
        // otherwise the vertical speed alone sets the direction.
        if (velocityX>2666.0F&&Math.abs(velocityY)<2666.0F){
            if(context instanceof BaseChatActivity){
                ((Activity)context).finish();
            }
        }else if (velocityY>200) {
            isDownDrag = true;
            isUpDrag = false;
        } else if (velocityY < -200) {
            isDownDrag = false;
            isUpDrag = true;
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                // With no break here, the down event also runs the movement check below, at zero
                // distance.
                isMoved=false;
                downX=(int)ev.getX();
                downY=(int)ev.getY();
            case MotionEvent.ACTION_MOVE:
                if (!isMoved){
                    int x = (int) ev.getX();
                    int y = (int) ev.getY();
                    // isMoved becomes true once the finger is more than 12 pixels from the down
                    // point on either axis, and stays true until the next ACTION_DOWN.
                    if (Math.abs(downX - x) > 12 || Math.abs(y - downY) > 12) {
                        isMoved = true;
                    }
                }
                break;
        }

        // The event always goes on to RecyclerView's own dispatch; the tracking above never
        // consumes it.
        return super.dispatchTouchEvent(ev);
    }

}
