/*
 * Holds metadata for one Smack stanza: an id, a type, a string timestamp and a sequence number,
 * all filled in after construction through setters.
 */
package app.im.module;

import org.jivesoftware.smack.packet.Stanza;

public class MessageMeta {
    /**
     * Stored from the constructor; no method in this class reads it.
     */
    Stanza stanza;

    private String messageId;

    private String messageType;

    private String timestamp;

    /**
     * Public, so it can be written directly as well as through setmSeqNO; it defaults to 0.
     */
    public long seqNo;

    public MessageMeta(Stanza st) {
        stanza = st;
    }

    public long getmSeqNO() {
        return seqNo;
    }

    public void setmSeqNO(long seqNo) {
        this.seqNo = seqNo;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String mTimestamp) {
        this.timestamp = mTimestamp;
    }

    public String getMessageID() {
        return messageId;
    }

    public void setMessageID(String mMessageID) {
        this.messageId = mMessageID;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String mMessageType) {
        this.messageType = mMessageType;
    }
}
