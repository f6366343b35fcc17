package ak.event;

import app.im.module.ChatMessage;

/**
 * The send status of a message changed.
 */
public class SendStatusEvent extends UpdateMessageEvent {

    public SendStatusEvent(ChatMessage message) {
        super(message);
    }
}
