/*
 * Callback that receives relative movement offsets along x and y.
 */
package ak.im.listener;

public interface MoveCallback {

    void onMove(float deltaX, float deltaY);
}
