/*
 * Holds an integer id and a text state for one reset record, and toString prints both as "ResetLog
 * [id=…, state=…]".
 */
package app.im.module;

public class ResetLog {

    private int logId;

    @Override
    public String toString() {
        return "ResetLog [id=" + this.logId + ", state=" + this.state + "]";
    }

    public int getId() {
        return this.logId;
    }

    public void setId(int id) {
        this.logId = id;
    }

    public String getState() {
        return this.state;
    }

    public void setState(String state) {
        this.state = state;
    }

    private String state;
}
