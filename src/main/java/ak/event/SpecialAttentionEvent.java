package ak.event;

/**
 * Result of adding a member to the special attention list of a group.
 */
public class SpecialAttentionEvent extends SpecialAttentionResultEvent {

    public SpecialAttentionEvent(String result, String hint, String groupSimpleName, String name, String comes) {
        super(result, hint, groupSimpleName, name, comes);
    }
}
