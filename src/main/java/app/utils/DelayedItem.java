/*
 * Queue element for java.util.concurrent.DelayQueue that carries a PathItem and falls due a given
 * number of nanoseconds after it is built. Times are measured from a class-wide nanoTime origin.
 * compareTo orders items by trigger time and breaks ties by a global creation sequence, so items
 * due at the same moment leave the queue in creation order.
 */
package app.utils;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class DelayedItem implements Delayed {

	private final static long startNanos = System.nanoTime();
	private final static AtomicLong sequenceCounter = new AtomicLong(0);

	private final PathItem item;
	private final long sequence;
	private final long triggerNanos;

	static final long elapsedNanos() {
		return System.nanoTime() - startNanos;
	}

	public DelayedItem(PathItem item, long elapsed) {
		// elapsed is added to a nanosecond clock, so it must be given in nanoseconds.
		this.triggerNanos = elapsedNanos() + elapsed;
		this.item = item;
		this.sequence = sequenceCounter.getAndIncrement();
	}

	public PathItem getItem() {
		return this.item;
	}

	@Override
	public long getDelay(TimeUnit unit) {
		// The result turns zero or negative once the item is due, which is what lets DelayQueue
		// release it.
		long d = unit.convert(triggerNanos - elapsedNanos(), TimeUnit.NANOSECONDS);
		return d;
	}

	@Override
	public int compareTo(Delayed other) {
		if (other == this) {
			return 0;
		} else if (other instanceof DelayedItem) {
			DelayedItem x = (DelayedItem) other;
			long diff = triggerNanos - x.triggerNanos;
			if (diff < 0) {
				return -1;
			} else if (diff > 0) {
				return 1;
			} else if (sequence < x.sequence) {
				return -1;
			} else {
				return 1;
			}
		} else {
			long diff = getDelay(TimeUnit.NANOSECONDS) - other.getDelay(TimeUnit.NANOSECONDS);
			return (diff == 0) ? 0 : ((diff < 0) ? -1 : 1);
		}
	}
}
