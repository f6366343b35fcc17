package ak.event;

import app.im.module.Notice;

/**
 * Posted by the notice list to carry out action on the join request of notice.
 */
public class NoticeOperationEvent extends JoinRequestActionEvent {

    public NoticeOperationEvent(Notice notice, String action) {
        super(notice, action);
    }
}
