package ak.event;

import java.util.List;

import app.im.module.ChatMessage;

/**
 * Messages received by a sync, for which receive receipts are sent.
 */
public class EventFactory {

    public List<ChatMessage> messages;
}
