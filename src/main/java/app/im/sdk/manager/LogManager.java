/*
 * Passes formatted log lines through an in-memory queue to a worker thread that writes them into a
 * character pipe, whose read end is returned by getBufferedReader. init connects the pipe and
 * starts the worker, and writeToBuffer only enqueues, so callers never wait on the pipe. destroy
 * clears the running flag and closes both pipe ends.
 */
package app.im.sdk.manager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class LogManager {
    private boolean running = false;
    private PipedReader pipeReader;
    private PipedWriter pipeWriter;
    private BufferedReader bufferedReader;
    private BufferedWriter bufferedWriter;
    private BlockingQueue<String> messageQueue;
    private int processId;

    private LogManager() {
        pipeReader = new PipedReader();
        pipeWriter = new PipedWriter();
        bufferedReader = new BufferedReader(pipeReader);
        bufferedWriter = new BufferedWriter(pipeWriter);
        messageQueue = new LinkedBlockingQueue<String>();
    }

    private static class SingletonHolder {
        static LogManager INSTANCE = new LogManager();
    }

    public static synchronized LogManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public boolean isUsed() {
        return running;
    }

    /**
     * Meant to be called once: a second call cannot reconnect the pipe or restart the thread, and
     * the exception is only printed.
     */
    public void init(int processId) {
        running = true;
        this.processId = processId;
        try {
            pipeWriter.connect(pipeReader);
            workerThread.start();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void writeToBuffer(String tag, String msg, String level) {
        // For level "I", tag "Net", process 1234 and message "ok" the line is "I/Net(1234): ok".
        // Lines queued before init are written once the worker starts.
        String formattedMsg = level + "/" + tag + "(" + processId + "): " + msg;
        try {
            messageQueue.add(formattedMsg);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public BufferedReader getBufferedReader() {
        return bufferedReader;
    }

    public void destroy() {
        running = false;
        try {
            pipeWriter.close();
            pipeReader.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Takes one line at a time and flushes it with a newline so the reader sees it at once. Pipe
     * writes block while the pipe buffer is full, so the reader side must keep draining. The
     * running flag is checked between lines.
     */
    private Thread workerThread = new Thread() {
        @Override
        public void run() {
            Thread.currentThread().setName("log-manager-work-thread");
            while (running) {
                try {
                    String msg = messageQueue.take();

                    bufferedWriter.write(msg, 0, msg.length());
                    bufferedWriter.newLine();
                    bufferedWriter.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    };
}
