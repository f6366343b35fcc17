package ak.event;

/**
 * Result of transferring a group to userName: "success" or the failure text.
 */
public class TransferResultEvent {

    public String result;
    public String userName;

    public TransferResultEvent(String result, String userName) {
        this.result = result;
        this.userName = userName;
    }
}
