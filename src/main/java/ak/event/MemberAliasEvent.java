package ak.event;

/**
 * The member name changed its alias in the group groupName.
 */
public class MemberAliasEvent {

    public String name;
    public String groupName;

    public MemberAliasEvent(String name, String groupName) {
        this.name = name;
        this.groupName = groupName;
    }
}
