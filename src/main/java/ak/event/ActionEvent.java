package ak.event;

/**
 * An action aimed at a receiver named by type: value names the action, result carries its text.
 */
public class ActionEvent {

    private String type;
    private String value;
    private String result;

    public ActionEvent(String type, String value, String result) {
        this.type = type;
        this.value = value;
        this.result = result;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getResult() {
        return result;
    }
}
