/*
 * Callback that receives a DelayedItem along with a DelayQueue of such items.
 */
package app.utils;

import java.util.concurrent.DelayQueue;

public interface DelayCallback {
	public void doCallback(DelayedItem data , DelayQueue<DelayedItem> queue);
}
