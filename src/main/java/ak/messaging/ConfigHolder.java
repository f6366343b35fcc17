package ak.messaging;

import app.utils.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A worker thread that runs the handlers given to it one at a time, in the order they were added.
 * initilize starts the thread under the given name; destroy stops it and drops what is still
 * queued. A handler that throws is logged and the worker goes on with the next.
 */
public class ConfigHolder {

    private final BlockingQueue<Executable> handlers = new LinkedBlockingQueue<Executable>();

    private volatile boolean running = false;

    private Thread workerThread;

    private String name = "ConfigHolder";

    /**
     * starting worker
     */
    public synchronized void initilize(String name) {
        if (running) {
            return;
        }
        if (name != null) {
            this.name = name;
        }
        running = true;
        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                work();
            }
        }, this.name);
        workerThread.start();
        Logger.d(this.name, "worker start");
    }

    private void work() {
        while (running) {
            Executable handler;
            try {
                handler = handlers.take();
            } catch (InterruptedException e) {
                break;
            }
            try {
                handler.execute();
            } catch (Exception e) {
                Logger.w(name, "handler failed:" + handler + "," + e);
                e.printStackTrace();
            }
        }
        Logger.d(name, "worker stop");
    }

    /**
     * Queues handler for the worker. Ignored once the worker is destroyed.
     */
    public void addHandler(Executable handler) {
        if (handler == null) {
            return;
        }
        if (!running) {
            Logger.w(name, "worker is not running, drop handler:" + handler);
            return;
        }
        handlers.offer(handler);
    }

    /**
     * True when no handler is waiting to run.
     */
    public boolean isWorkerEmpty() {
        return handlers.isEmpty();
    }

    /**
     * destroying worker
     */
    public synchronized void destroy() {
        running = false;
        handlers.clear();
        if (workerThread != null) {
            workerThread.interrupt();
            workerThread = null;
        }
        Logger.d(name, "worker destroy");
    }
}
