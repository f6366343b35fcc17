package ak.event;

import app.im.module.ChatMessage;

/**
 * Posted after an outgoing message was saved, so that it gets sent.
 */
public class ChatMessageSavedEvent {

    public ChatMessage message;

    public ChatMessageSavedEvent(ChatMessage message) {
        this.message = message;
    }
}
