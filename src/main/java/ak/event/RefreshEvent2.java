package ak.event;

/**
 * Asks to check the connection state again; source says who asked.
 */
public class RefreshEvent2 {

    public String source;

    public static RefreshEvent2 getInstance(String source) {
        RefreshEvent2 event = new RefreshEvent2();
        event.source = source;
        return event;
    }
}
