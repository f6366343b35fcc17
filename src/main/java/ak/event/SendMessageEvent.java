package ak.event;

import app.im.module.ChatMessage;

/**
 * Asks to send a saved message; retry tells whether it is sent again.
 */
public class SendMessageEvent extends SendCardEvent {

    public SendMessageEvent(ChatMessage message) {
        this(message, false);
    }

    public SendMessageEvent(ChatMessage message, boolean retry) {
        super(message, retry);
    }
}
