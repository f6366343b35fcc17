package ak.event;

import app.im.module.ChatMessage;

/**
 * Posted when a burn-after-read message was read or burnt.
 */
public class BurnAfterReadEvent {

    public ChatMessage message;

    public BurnAfterReadEvent(ChatMessage message) {
        this.message = message;
    }
}
