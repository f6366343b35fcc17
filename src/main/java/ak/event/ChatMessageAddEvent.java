package ak.event;

import app.im.module.ChatMessage;

/**
 * Posted when a card message was added to a temporary chat, so that it gets sent; retry tells
 * whether it is sent again.
 */
public class ChatMessageAddEvent extends SendCardEvent {

    public ChatMessageAddEvent(ChatMessage message, boolean retry) {
        super(message, retry);
    }
}
