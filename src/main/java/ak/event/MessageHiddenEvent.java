package ak.event;

import app.im.module.ChatMessage;

/**
 * A message was hidden from a chat.
 */
public class MessageHiddenEvent {

    public ChatMessage message;

    public MessageHiddenEvent(ChatMessage message) {
        this.message = message;
    }
}
