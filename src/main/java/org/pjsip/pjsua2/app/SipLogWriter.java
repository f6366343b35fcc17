package org.pjsip.pjsua2.app;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

/**
 * This is a callback that we could use to handle log messages produced by pjsua2
 * (to Android log, for example)
 */
public class SipLogWriter extends LogWriter {
    /**
     * Each pjsua2 log entry's message text goes to standard output.
     */
    @Override
    public void write(LogEntry entry) {
        System.out.println(entry.getMsg());
    }
}
