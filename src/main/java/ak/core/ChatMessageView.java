/*
 * Declares the chat screen's message handling. It reads pages from the database in older and newer
 * directions, collects them in a MessagePool, and turns the pool into ProgressItem rows for
 * messages and timestamps. It also covers lookups, removal, refresh on events, read status, remote
 * session destruction, sync events, jumping and sending.
 */
package ak.core;

import ak.event.MessageEvent;
import app.im.module.ChatMessage;
import app.im.module.MessagePool;
import app.im.module.ProgressItem;
import app.im.module.SessionInfo;
import app.im.module.Topic;

import java.util.List;

public interface ChatMessageView {

    void loadMessageFromDatabase(boolean isFirst);
    /**
     * Paging is bounded by two ChatMessage values; the matching database reads below take the
     * bounds as Strings instead.
     */
    void loadOneNewerPage(ChatMessage oldMsg, ChatMessage newMsg);
    void pushUpChatRecord();
    void loadOneOlderPage(ChatMessage oldMsg, ChatMessage newMsg, boolean isFrist);
    String getDisplayNameIgnoreRemark(final String from);
    List<ChatMessage> readOlderPageMessageFromDB(String oldMsg, String newMsg);
    List<ChatMessage> readNewerPageMessageFromDB(String oldMsg, String newMsg);
    void updateOneMessage(ChatMessage msg);
    void setTopic(Topic topic);
    void addMessageIntoMessagePool(ChatMessage msg);
    /**
     * Turns a pool into display rows; createMessageItem and createTimestampItem build the two
     * kinds of ProgressItem, and displayMessageByData takes a list of them.
     */
    List<ProgressItem>  generateChatItems(MessagePool mReadOlderMsgPool);

    ProgressItem createMessageItem(ChatMessage msg);
    ProgressItem createTimestampItem(String content, long timestamp);
    void displayMessageByData(List<ProgressItem> items);
    void displayAllMessageInPool();
    boolean isSkipThisMessage(ChatMessage msg);
    int getMessagePosition(ChatMessage msg);
    /**
     * Overload that finds a position by an unsent message's proto id String rather than by a
     * ChatMessage.
     */
    int getMessagePosition(String unSendProtoId);
    boolean needShowEncryption();
    ChatMessage getOneMessageByUid(String uid);
    void removeMessageBySrc(String src);
    void removeMessage(ChatMessage msg);
    void refreshItem(ProgressItem item);
    void handleRefreshEvent(MessageEvent ev);
    String getChatType();
    void handleMsgPoolAfterSend(ChatMessage msg);
    List<ChatMessage> getAllImageMessage();
    boolean isDoNotDisplayMessage(ChatMessage message);
    void refreshMessageReadStatus(ChatMessage msg);
    void handleSessionRemoteDestroy(Object object);
    void handleSessionSyncFinishEvent();
    SessionInfo getSessionInfo();
    void handleJidRemoteDestroy(String uid, long destroyAt);
    void jumpToMessageListBottom();
    void handleSyncAllFinishEvent();
    void exportTopic();
    void justReplaceThisMsg(ChatMessage msg);
    void handleDownDragEvent(int firstVisibleItemPosition, int lastCompletelyVisibleItemPosition);
    void handleUpDragEvent(int first, int last);
    /**
     * Turns a MessagePool into a plain ChatMessage list, in contrast to generateChatItems, which
     * yields ProgressItem rows.
     */
    List<ChatMessage> assembleMessageList(MessagePool msgPool);
    void destroy();
    void jumpToMessage(ChatMessage message, boolean isNeedHighlight);
    void sendOneMessage(ChatMessage chatMessage);
}
