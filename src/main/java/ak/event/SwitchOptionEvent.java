/*
 * Carries an option number with its on/off state; nothing but the constructor writes them, so
 * later reads return the posted values.
 */
package ak.event;

/**
 * The security option mOption was switched to mOptionState.
 */
public class SwitchOptionEvent {

    private int mOption;
    private boolean mOptionState;

    public SwitchOptionEvent(int option, boolean optionState) {
        this.mOption = option;
        this.mOptionState = optionState;
    }

    public int getmOption() {
        return mOption;
    }

    public boolean ismOptionState() {
        return mOptionState;
    }
}
