package ak.event;

/**
 * Messages of a temporary chat from the jid from were read.
 */
public class UnstableReadStatusEvent {

    public String from;

    public UnstableReadStatusEvent(String from) {
        this.from = from;
    }
}
