package ak.event;

import app.im.module.ChatMessage;

/**
 * Posted when the original image of the message shown at position was loaded.
 */
public class ChatImageEvent {

    public ChatMessage message;
    public int position;

    public ChatImageEvent(ChatMessage message, int position) {
        this.message = message;
        this.position = position;
    }
}
