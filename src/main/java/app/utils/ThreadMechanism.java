package app.utils;

/**
 * A wait/notify point between threads (the BLE protocol stack's waits for acknowledgements,
 * results and pings): threadWait blocks until another thread calls notifyThread or
 * notifyAllThread, or until the timeout. A notify with nobody waiting is not kept.
 */
public class ThreadMechanism {

    public ThreadMechanism() {
    }

    /** Waits up to timeout milliseconds for a notify. */
    public synchronized void threadWait(long timeout) {
        try {
            wait(timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Waits for a notify, without a time limit. */
    public synchronized void threadWait() {
        try {
            wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Wakes one waiting thread. */
    public synchronized void notifyThread() {
        notify();
    }

    /** Wakes all waiting threads. */
    public synchronized void notifyAllThread() {
        notifyAll();
    }
}
