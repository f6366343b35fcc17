/*
 * Task callback with a single no-argument run method, separate from Runnable.
 */
package ak.im.blue.intface;

public interface TaskRunnable {
	void run();
}
