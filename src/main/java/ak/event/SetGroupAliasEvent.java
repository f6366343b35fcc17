package ak.event;

/**
 * Asks to set alias as the user's alias in the group groupSimpleName.
 */
public class SetGroupAliasEvent {

    public String groupSimpleName;
    public String alias;

    public SetGroupAliasEvent(String groupSimpleName, String alias) {
        this.groupSimpleName = groupSimpleName;
        this.alias = alias;
    }
}
