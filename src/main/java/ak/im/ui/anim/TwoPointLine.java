/*
 * Holds a segment as two points plus a stored length and angle. set(MotionEvent) fills the points
 * from two pointers; the calculate methods derive one form from the other and keep the result in
 * the fields.
 */
package ak.im.ui.anim;

import android.graphics.PointF;
import android.view.MotionEvent;

public class TwoPointLine {
    public float angle;
    public double length;
    public final PointF start = new PointF();
    public final PointF end = new PointF();

    public void calculateEndPoint() {
        // angle is read as radians, since Math.cos and Math.sin take radians. For example, start
        // (0,0), length 10 and angle 0 give end (10,0).
        end.x = (float) (start.x + length * Math.cos(angle));
        end.y = (float) (start.y + length * Math.sin(angle));
    }

    public void setStart(PointF point) {
        start.x = point.x;
        start.y = point.y;
    }

    public void setEnd(PointF point) {
        end.x = point.x;
        end.y = point.y;
    }

    /**
     * The event must carry at least two pointers, because index 1 reads the second one.
     */
    public void set(MotionEvent event) {
        start.x = event.getX(0);
        start.y = event.getY(0);
        end.x = event.getX(1);
        end.y = event.getY(1);
    }

    public double calculateLength() {
        return length = GeometryUtil.distance(start, end);
    }

    public float calculateAngle() {
        return angle = GeometryUtil.angle(start, end);
    }
}
