package ak.event;

/**
 * The member mName left or was kicked out of the group mGroupSimpleName.
 */
public class GroupMemberKickedEvent {

    private String mName;
    private String mGroupSimpleName;

    public GroupMemberKickedEvent(String name, String groupSimpleName) {
        this.mName = name;
        this.mGroupSimpleName = groupSimpleName;
    }

    public String getmName() {
        return mName;
    }

    public String getmGroupSimpleName() {
        return mGroupSimpleName;
    }
}
