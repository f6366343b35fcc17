package ak.im.ui.anim;

import android.graphics.PointF;

/**
 * Distance and direction between two points.
 */
public class GeometryUtil {

    public static double distance(PointF a, PointF b) {
        float dx = b.x - a.x;
        float dy = b.y - a.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * The direction from a to b in radians (0 points right, growing clockwise on screen).
     */
    public static float angle(PointF a, PointF b) {
        return (float) Math.atan2(b.y - a.y, b.x - a.x);
    }
}
