package ak.event;

import app.im.module.ChatMessage;

/**
 * A chat message was received, stored or changed; a null message asks for a full refresh.
 * needAdd (also read as shouldAdd and refreshPool): receivers add the message to their list when
 * they do not have it yet. needHide (also read as hidden and shouldRemove): the message is to be
 * removed from the list. message is also read as chatMessage.
 */
public class MessageEvent {

    public ChatMessage message;
    public ChatMessage chatMessage;
    public boolean needAdd;
    public boolean shouldAdd;
    public boolean refreshPool;
    public boolean needHide;
    public boolean hidden;
    public boolean shouldRemove;

    /** A message to hide (needHide) or, when false, to replace in place. */
    public MessageEvent(ChatMessage message, boolean needHide) {
        this(message, false, needHide);
    }

    public MessageEvent(ChatMessage message, boolean needAdd, boolean needHide) {
        this.message = message;
        this.chatMessage = message;
        this.needAdd = needAdd;
        this.shouldAdd = needAdd;
        this.refreshPool = needAdd;
        this.needHide = needHide;
        this.hidden = needHide;
        this.shouldRemove = needHide;
    }
}
