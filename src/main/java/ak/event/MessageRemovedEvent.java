package ak.event;

import app.im.module.ChatMessage;

/**
 * A message was removed.
 */
public class MessageRemovedEvent {

    public ChatMessage message;
}
