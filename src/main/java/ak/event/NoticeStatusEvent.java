package ak.event;

import app.im.module.Notice;

/**
 * The user chose action ("allow", "reject" or "ignore") for notice.
 */
public class NoticeStatusEvent {

    public Notice notice;
    public String action;

    public NoticeStatusEvent(Notice notice, String action) {
        this.notice = notice;
        this.action = action;
    }
}
