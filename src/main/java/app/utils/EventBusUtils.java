/*
 * Thin wrappers around the default greenrobot EventBus that post an event only when some
 * subscriber is registered for its class.
 */
package app.utils;

import de.greenrobot.event.EventBus;

public class EventBusUtils {

	public static boolean isNeedSend(Object event){
		return event != null && EventBus.getDefault().hasSubscriberForEvent(event.getClass()) ;
	}

	public static boolean sendEvent(Object event){
		if (isNeedSend(event)) {
			EventBus.getDefault().post(event);
			return true;
		}

		return false;
	}
	
	public static void register(Object subscriber){
		EventBus.getDefault().register(subscriber);
	}
	
	public static void unregister(Object subscriber){
		EventBus.getDefault().unregister(subscriber);
	}

	//发送广播 事件 ，如果事件还没有订阅者 ，延时delayMills后再发送
	public static void sendEventErrorDelay(final Object event, final long delayMills) {
		// Waits once, blocking the calling thread, then posts whether or not a subscriber has
		// appeared in the meantime.
		if (!isNeedSend(event)) {
			try {
				Thread.sleep(delayMills);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		EventBus.getDefault().post(event);
	}
}
