/*
 * Callbacks for each countdown tick value, a normal end, and cancellation.
 */
package ak.messaging;

public interface CountdownListener {
	void onTick(int countdown);
	void onEnd();
	void onCancel();
}
