package ak.event;

/**
 * Asks to transfer the group groupName (its simple name) to newOwner.
 */
public class TransferGroupOwnerEvent {

    public String groupName;
    public String newOwner;

    public TransferGroupOwnerEvent(String groupName, String newOwner) {
        this.groupName = groupName;
        this.newOwner = newOwner;
    }
}
