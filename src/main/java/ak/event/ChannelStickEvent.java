package ak.event;

/**
 * Posted when a session was stuck to the top; type says which kind of session.
 */
public class ChannelStickEvent {

    public String type;

    public ChannelStickEvent(String type) {
        this.type = type;
    }
}
