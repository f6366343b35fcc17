package app.utils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * Waiting on and signalling a Condition of a Lock, taking and releasing the lock around it.
 */
public class ThreadWaitUtils {

    private ThreadWaitUtils() {
    }

    /** Wakes one thread waiting on the condition. */
    public static void notifyThread(Lock lock, Condition condition) {
        lock.lock();
        try {
            condition.signal();
        } finally {
            lock.unlock();
        }
    }

    /** Waits on the condition up to timeout milliseconds. */
    public static void waitThread(Lock lock, Condition condition, long timeout) {
        lock.lock();
        try {
            condition.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            lock.unlock();
        }
    }

    /** Waits on the condition until signalled. */
    public static void waitThread(Lock lock, Condition condition) {
        lock.lock();
        try {
            condition.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            lock.unlock();
        }
    }
}
