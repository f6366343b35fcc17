package ak.event;

/**
 * Result of an operation on a notice: "success" or the error text.
 */
public class OperationResultEvent {

    public String message;

    public OperationResultEvent(String message) {
        this.message = message;
    }
}
