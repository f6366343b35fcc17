package ak.event;

import app.im.module.ChatMessage;

/**
 * A message changed and must be shown again.
 */
public class UpdateMessageEvent {

    public ChatMessage message;

    public UpdateMessageEvent(ChatMessage message) {
        this.message = message;
    }
}
