package ak.event;

/**
 * The group groupSimpleName was transferred from oldOwner to newOwner; source says where this was
 * seen.
 */
public class GroupOwnerTransferredEvent {

    public String oldOwner;
    public String newOwner;
    public String groupSimpleName;
    public String source;

    public GroupOwnerTransferredEvent(String oldOwner, String newOwner, String groupSimpleName, String source) {
        this.oldOwner = oldOwner;
        this.newOwner = newOwner;
        this.groupSimpleName = groupSimpleName;
        this.source = source;
    }
}
