package ak.event;

import app.im.module.Notice;

/**
 * The owner's action ("allow", "reject" or "ignore") on the join request of notice.
 */
public class JoinRequestActionEvent {

    public Notice notice;
    public String action;

    public JoinRequestActionEvent(Notice notice, String action) {
        this.notice = notice;
        this.action = action;
    }
}
