/*
 * Callback for scale factor, touch point and positional deltas.
 */
package ak.im.listener;

public interface PositionScaleCallback {
	
	void onScale(float scale);
	
	void onTouch(float x, float y);
	
	void onPosition(float deltaX, float deltaY);
}
