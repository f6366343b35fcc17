package ak.event;

import app.im.module.ChatMessage;
import app.im.module.Group;

/**
 * Asks to report message to the customer service; group is the group of a group chat, else null.
 */
public class SendReportEvent {

    public ChatMessage message;
    public Group group;
}
