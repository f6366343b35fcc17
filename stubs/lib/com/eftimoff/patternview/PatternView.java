/* Stand-in for the PatternView library (pattern-lock widget, not served here): a 3x3 grid that records the cells the finger touches and reports the pattern to its listener when the finger lifts. */
package com.eftimoff.patternview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.eftimoff.patternview.cells.Cell;

import java.util.ArrayList;
import java.util.List;

public class PatternView extends View {
    /**
     * The grid is fixed at three by three here, while the library lets the grid size be
     * configured.
     */
    private static final int SIZE = 3;

    public interface OnPatternDetectedListener {
        void onPatternDetected();
    }

    public interface OnPatternClearedListener {
        void onPatternCleared();
    }

    private final List<Cell> pattern = new ArrayList<Cell>();
    private final boolean[][] touched = new boolean[SIZE][SIZE];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternDetectedListener onPatternDetectedListener;
    private boolean inProgress;
    private float fingerX;
    private float fingerY;

    public PatternView(Context context) {
        super(context);
    }

    /**
     * attrs only reaches View: the library's own styling attributes, such as its colours, are not
     * read, so the colours drawn below are fixed.
     */
    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PatternView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnPatternDetectedListener(OnPatternDetectedListener listener) {
        onPatternDetectedListener = listener;
    }

    public void clearPattern() {
        pattern.clear();
        for (int r = 0; r < SIZE; r++) {
            for (int c = 0; c < SIZE; c++) {
                touched[r][c] = false;
            }
        }
        inProgress = false;
        invalidate();
    }

    // The cells touched, in order.
    public List<Cell> getPattern() {
        return new ArrayList<Cell>(pattern);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                inProgress = true;
                touch(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    touch(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                touch(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                touch(event.getX(), event.getY());
                inProgress = false;
                invalidate();
                if (!pattern.isEmpty() && onPatternDetectedListener != null) {
                    onPatternDetectedListener.onPatternDetected();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                return true;
            default:
                return false;
        }
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) SIZE;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) SIZE;
    }

    private float centerX(int column) {
        return getPaddingLeft() + (column + 0.5f) * cellWidth();
    }

    private float centerY(int row) {
        return getPaddingTop() + (row + 0.5f) * cellHeight();
    }

    // A cell counts as touched when the finger comes within its dot's hit circle.
    private void touch(float x, float y) {
        fingerX = x;
        fingerY = y;
        float w = cellWidth();
        float h = cellHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        int column = (int) ((x - getPaddingLeft()) / w);
        int row = (int) ((y - getPaddingTop()) / h);
        if (x < getPaddingLeft() || y < getPaddingTop() || column >= SIZE || row >= SIZE) {
            invalidate();
            return;
        }
        float radius = Math.min(w, h) * 0.35f;
        float dx = x - centerX(column);
        float dy = y - centerY(row);
        if (!touched[row][column] && dx * dx + dy * dy <= radius * radius) {
            // A cell passed over in a straight line between two dots is taken too.
            if (!pattern.isEmpty()) {
                Cell last = pattern.get(pattern.size() - 1);
                int dr = row - last.getRow();
                int dc = column - last.getColumn();
                if (dr % 2 == 0 && dc % 2 == 0) {
                    add(last.getRow() + dr / 2, last.getColumn() + dc / 2);
                }
            }
            add(row, column);
        }
        invalidate();
    }

    private void add(int row, int column) {
        if (!touched[row][column]) {
            touched[row][column] = true;
            pattern.add(new Cell(row, column));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = cellWidth();
        float h = cellHeight();
        float radius = Math.min(w, h) * 0.15f;
        paint.setStrokeWidth(radius / 2);
        paint.setColor(Color.GRAY);
        for (int i = 1; i < pattern.size(); i++) {
            Cell a = pattern.get(i - 1);
            Cell b = pattern.get(i);
            canvas.drawLine(centerX(a.getColumn()), centerY(a.getRow()),
                    centerX(b.getColumn()), centerY(b.getRow()), paint);
        }
        if (inProgress && !pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.getColumn()), centerY(last.getRow()), fingerX, fingerY, paint);
        }
        for (int r = 0; r < SIZE; r++) {
            for (int c = 0; c < SIZE; c++) {
                paint.setColor(touched[r][c] ? Color.BLUE : Color.LTGRAY);
                canvas.drawCircle(centerX(c), centerY(r), radius, paint);
            }
        }
    }
}
