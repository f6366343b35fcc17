package ak.event;

/**
 * Result of removing a member from the special attention list of a group.
 */
public class SpecialAttentionCancelEvent extends SpecialAttentionResultEvent {

    public SpecialAttentionCancelEvent(String result, String hint, String groupSimpleName, String name, String comes) {
        super(result, hint, groupSimpleName, name, comes);
    }
}
