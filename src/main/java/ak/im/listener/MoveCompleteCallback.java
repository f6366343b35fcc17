/*
 * Callback for movement positions plus a signal when movement finishes.
 */
package ak.im.listener;

public interface MoveCompleteCallback {
    void onMove(float x, float y);

    void onComplete();
}
