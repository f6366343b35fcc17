package ak.event;

/**
 * Posted by the member list to transfer a group (its simple name) to the member newOwner.
 */
public class TransferOwnerEvent extends TransferGroupOwnerEvent {

    public TransferOwnerEvent(String groupName, String newOwner) {
        super(groupName, newOwner);
    }
}
