/*
 * Holds an option number and its new state, set once by the constructor and only read back through
 * the two getters.
 */
package ak.event;

/**
 * The privacy option mOption was switched to mOptionState.
 */
public class OptionChangedEvent {

    private int mOption;
    private boolean mOptionState;

    public OptionChangedEvent(int option, boolean optionState) {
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
