package ak.event;

import app.im.module.ChatMessage;

/**
 * Asks to send a saved message (cards are sent this way); retry tells whether it is sent again.
 */
public class SendCardEvent {

    public ChatMessage message;
    public boolean retry;

    public SendCardEvent(ChatMessage message, boolean retry) {
        this.message = message;
        this.retry = retry;
    }
}
