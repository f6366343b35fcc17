package ak.event;

/**
 * Asks to send a presence carrying status, e.g. "update.info".
 */
public class EventMessage {

    public String status;

    public EventMessage(String status) {
        this.status = status;
    }
}
