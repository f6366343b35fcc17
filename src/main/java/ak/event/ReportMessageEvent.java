package ak.event;

import android.app.Activity;

import app.im.module.ChatMessage;
import app.im.module.Group;

/**
 * Asks to report message, sent in activity; group is the group of a group chat, else null.
 */
public class ReportMessageEvent {

    public Activity activity;
    public ChatMessage message;
    public Group group;

    public ReportMessageEvent(Activity activity, ChatMessage message, Group group) {
        this.activity = activity;
        this.message = message;
        this.group = group;
    }
}
