/*
 * Single callback that delivers a boolean outcome.
 */
package ak.messaging;

public interface ResultCallback2 {
	void onResult(boolean result);
}
