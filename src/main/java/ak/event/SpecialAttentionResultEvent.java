package ak.event;

/**
 * Result of changing the special attention list of the group groupSimpleName for the member
 * name: result "success" or "failed", the hint to show, and the screen that asked (comes).
 */
public class SpecialAttentionResultEvent {

    public String result;
    public String hint;
    public String groupSimpleName;
    public String name;
    private String comes;

    public SpecialAttentionResultEvent(String result, String hint, String groupSimpleName, String name, String comes) {
        this.result = result;
        this.hint = hint;
        this.groupSimpleName = groupSimpleName;
        this.name = name;
        this.comes = comes;
    }

    public String getComes() {
        return comes;
    }
}
