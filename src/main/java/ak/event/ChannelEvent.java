package ak.event;

/**
 * A change of the channel called name; type (also read as action) says what happened. a and b are
 * the names some subscribers read for name and type.
 */
public class ChannelEvent {

    public String name;
    public String type;
    public String action;
    public String a;
    public String b;

    public ChannelEvent(String name, String type) {
        this.name = name;
        this.type = type;
        this.action = type;
        this.a = name;
        this.b = type;
    }
}
