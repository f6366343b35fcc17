package ak.event;

/**
 * Posted when the message uniqueId was consumed; source says where.
 */
public class ConsumeMessageEvent {

    public String source;
    public String uniqueId;

    public ConsumeMessageEvent(String source, String uniqueId) {
        this.source = source;
        this.uniqueId = uniqueId;
    }
}
