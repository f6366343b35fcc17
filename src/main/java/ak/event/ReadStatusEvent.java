package ak.event;

import app.im.module.ChatMessage;

/**
 * Posted when a received message shown in a preview was read.
 */
public class ReadStatusEvent extends MessageReadEvent {

    public ReadStatusEvent(ChatMessage message) {
        super(message);
    }
}
