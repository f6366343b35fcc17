package ak.event;

/**
 * Result of adding members to a group: the result ("success" or the failure), the hint to show and
 * the screen that asked for it.
 */
public class AddResultEvent {

    private String mAddResult;
    private String mResultHintConet;
    private String comes;

    public AddResultEvent(String addResult, String resultHint, String comes) {
        this.mAddResult = addResult;
        this.mResultHintConet = resultHint;
        this.comes = comes;
    }

    public String getmAddResult() {
        return mAddResult;
    }

    public String getmResultHintConet() {
        return mResultHintConet;
    }

    public String getComes() {
        return comes;
    }
}
