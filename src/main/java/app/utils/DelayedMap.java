package app.utils;

import org.jivesoftware.smack.packet.Stanza;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;

/**
 * Timers keyed by a stanza's key: put arms (or re-arms) the key's timer, and when it runs out a
 * daemon thread hands the item to the callback. Only the latest timer of a key fires.
 */
public class DelayedMap<K, V> {

    private final DelayQueue<DelayedItem> queue = new DelayQueue<>();
    private final ConcurrentMap<K, DelayedItem> timers = new ConcurrentHashMap<>();
    private final DelayCallback callback;

    public DelayedMap(DelayCallback callback) {
        this.callback = callback;
        Thread thread = new Thread(this::expireLoop, "delayed-map");
        thread.setDaemon(true);
        thread.start();
    }

    /** Arms the key's timer to fire after delay, replacing a timer the key had. */
    public void put(K key, Stanza stanza, long delay, TimeUnit unit) {
        DelayedItem item = new DelayedItem(new PathItem(String.valueOf(key), stanza), unit.toNanos(delay));
        DelayedItem old = timers.put(key, item);
        if (old != null) {
            queue.remove(old);
        }
        queue.put(item);
    }

    private void expireLoop() {
        while (true) {
            DelayedItem item;
            try {
                item = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            PathItem p = item.getItem();
            @SuppressWarnings("unchecked")
            K key = (K) p.getId();
            timers.remove(key, item);
            try {
                callback.doCallback(item, queue);
            } catch (Exception e) {
                Logger.w("DelayedMap", "timer callback failed:" + e);
            }
        }
    }
}
