package ak.event;

import java.util.List;

import app.im.module.ChatMessage;

/**
 * Posted after messages of the session sessionId were deleted on another device: the seq numbers
 * asked for and the messages removed locally.
 */
public class DeleteChatMessageEvent extends MessagesDeletedEvent {

    public String sessionId;
    public List<Long> seqNos;

    public DeleteChatMessageEvent(String sessionId, List<Long> seqNos, List<ChatMessage> messages) {
        this.sessionId = sessionId;
        this.seqNos = seqNos;
        this.messages = messages;
    }
}
