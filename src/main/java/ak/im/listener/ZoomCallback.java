/*
 * Callback for a zoom scale around a focus point, plus a completion signal.
 */
package ak.im.listener;

public interface ZoomCallback {

    void onZoom(float scale, float fx, float fy);

    void onComplete();
}
