/*
 * Value object for one download's progress, built through the static factory, which fills every
 * field; the implicit no-argument constructor leaves them zero and null.
 */
package ak.event;

/**
 * Progress of a download started at downloadStartTime: current of total bytes, eventType one of
 * DOWNLOAD_ING, DOWNLOAD_FINISHED, DOWNLOAD_FAILED.
 */
public class DownloadEvent {

    public static final String DOWNLOAD_ING = "download-ing";
    public static final String DOWNLOAD_FINISHED = "download-finished";
    public static final String DOWNLOAD_FAILED = "download-failed";

    public long downloadStartTime;
    public long current;
    public long total;
    public String eventType;

    /**
     * Fields are stored as given, with no check that current lies within 0..total or that
     * eventType is one of the three constants.
     */
    public static DownloadEvent getDownloadProgressEvent(long downloadStartTime, long current, long total, String eventType) {
        DownloadEvent event = new DownloadEvent();
        event.downloadStartTime = downloadStartTime;
        event.current = current;
        event.total = total;
        event.eventType = eventType;
        return event;
    }

    @Override
    public String toString() {
        return "DownloadEvent{downloadStartTime=" + downloadStartTime + ", current=" + current
                + ", total=" + total + ", eventType='" + eventType + "'}";
    }
}
