package ak.event;

/**
 * The phone contacts were matched against the users: friendCount of them are users; finished
 * tells whether matching is over.
 */
public class PhoneContactsMatchedEvent {

    public int friendCount;
    public boolean finished;

    public PhoneContactsMatchedEvent(int friendCount, boolean finished) {
        this.friendCount = friendCount;
        this.finished = finished;
    }
}
