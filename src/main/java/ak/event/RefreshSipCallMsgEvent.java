package ak.event;

import app.im.module.ChatMessage;

/**
 * A call message changed and must be shown again.
 */
public class RefreshSipCallMsgEvent {

    public ChatMessage message;
}
