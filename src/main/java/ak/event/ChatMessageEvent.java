package ak.event;

import app.im.module.ChatMessage;

/**
 * A chat message was stored or changed. needAdd: receivers add it to their list when they do not
 * have it yet; hidden: the message is to be hidden.
 */
public class ChatMessageEvent {

    public ChatMessage message;
    public boolean needAdd;
    public boolean hidden;

    public ChatMessageEvent(ChatMessage message) {
        this(message, false, false);
    }

    public ChatMessageEvent(ChatMessage message, boolean needAdd) {
        this(message, needAdd, false);
    }

    public ChatMessageEvent(ChatMessage message, boolean needAdd, boolean hidden) {
        this.message = message;
        this.needAdd = needAdd;
        this.hidden = hidden;
    }
}
