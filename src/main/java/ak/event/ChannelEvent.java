package ak.event;

/**
 * A change of the channel called name; type (also read as action) says what happened.
 */
public class ChannelEvent {

    public String name;
    public String type;
    public String action;

    public ChannelEvent(String name, String type) {
        this.name = name;
        this.type = type;
        this.action = type;
    }
}
