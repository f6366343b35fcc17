/*
 * Mutable record of one conversation, holding the peer, unread count, last message texts, chat
 * type, several message and status sequence numbers and a sync flag; reset clears only the status
 * send range.
 */
package app.im.module;

/**
 * 与好友的对话信息
 * 
 */

public class SessionInfo {
    private String with;
    private int unread;
    /**
     * Stored as a primitive long but exposed as Long, so passing null to setPremierTime throws
     * NullPointerException on unboxing, and a fresh instance reads 0.
     */
    private long premierTime;
    /**
     * The text fields start as empty strings, while with starts null, and the setters accept null
     * without any check.
     */
    private String lastMessage = "";
    private String lastTopMessage  ="";
    private String sessionId = "";
    private String chatType = "";
    private long firstMessageSeqNo;
    private long lastMessageSeqNo;
    private long localLastMessageSeq;
    private long firstStatueSendSeq;
    private long lastStatueSendSeq;
    /**
     * Starts true, and only setMsgSyc changes it; reset leaves it alone.
     */
    private boolean msgSyc = true;

    public String getWith() {
	return with;
    }

    public void setWith(String with) {
	this.with = with;
    }

    public int getUnread() {
	return unread;
    }

    public void setUnread(int unread) {
	this.unread = unread;
    }

    public Long getPremierTime() {
	return premierTime;
    }

    public void setPremierTime(Long premierTime) {
	this.premierTime = premierTime;
    }

    public String getSessionId() {
	return sessionId;
    }

    public void setSessionId(String sessionId) {
	this.sessionId = sessionId;
    }

    public String getChatType() {
	return chatType;
    }

    public void setChatType(String chatType) {
	this.chatType = chatType;
    }

    public long getFirstMessageSeqNo() {
	return firstMessageSeqNo;
    }

    public void setFirstMessageSeqNo(long firstMessageSeqNo) {
	this.firstMessageSeqNo = firstMessageSeqNo;
    }

    public long getLastMessageSeqNo() {
	return lastMessageSeqNo;
    }

    public void setLastMessageSeqNo(long lastMessageSeqNo) {
	this.lastMessageSeqNo = lastMessageSeqNo;
    }

    public long getLocalLastMessageSeq() {
	return localLastMessageSeq;
    }

    public void setLocalLastMessageSeq(long localLastMessageSeq) {
	this.localLastMessageSeq = localLastMessageSeq;
    }

    public long getFirstStatueSendSeq() {
	return firstStatueSendSeq;
    }

    public void setFirstStatueSendSeq(long firstStatueSendSeq) {
	this.firstStatueSendSeq = firstStatueSendSeq;
    }

    public long getLastStatueSendSeq() {
	return lastStatueSendSeq;
    }

    public void setLastStatueSendSeq(long lastStatueSendSeq) {
	this.lastStatueSendSeq = lastStatueSendSeq;
    }

    public String getLastTopMessage ()
    {
    	return lastTopMessage;
    	
    }
    public void setLastTopMessage(String lastTopMessage)
    {
    	this.lastTopMessage = lastTopMessage;
    }
    
    public String getLastMessage() {
	return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
	this.lastMessage = lastMessage;
    }

    /**
     * 将首尾状态发送序号重置为-1
     */
    public void reset() {
	// After reset both status fields read -1, while a new instance starts them at 0. The message
	// sequence fields and all other state are left untouched.
	firstStatueSendSeq = -1;
	lastStatueSendSeq = -1;
    }

    public boolean isMsgSyc() {
		return msgSyc;
	}

	public void setMsgSyc(boolean msgSyc) {
		this.msgSyc = msgSyc;
	}
}
