package ak.event;

import java.util.List;

import app.im.module.ChatMessage;

/**
 * Messages were removed from a chat.
 */
public class MessagesRemovedEvent {

    public List<ChatMessage> messages;
}
