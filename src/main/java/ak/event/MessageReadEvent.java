package ak.event;

import app.im.module.ChatMessage;

/**
 * A received message was read; its read status is stored and a read receipt sent.
 */
public class MessageReadEvent {

    public ChatMessage message;

    public MessageReadEvent(ChatMessage message) {
        this.message = message;
    }
}
