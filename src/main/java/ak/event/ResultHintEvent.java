package ak.event;

/**
 * A hint to show on the screen named by comes.
 */
public class ResultHintEvent {

    private String mResultHintConet;
    private String comes;

    public ResultHintEvent(String resultHint, String comes) {
        this.mResultHintConet = resultHint;
        this.comes = comes;
    }

    public String getmResultHintConet() {
        return mResultHintConet;
    }

    public String getComes() {
        return comes;
    }
}
