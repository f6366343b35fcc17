package ak.event;

/**
 * State of a sign-up: step and whether it is still going on.
 */
public class SignUpEvent {

    public int step;
    public boolean signUp;

    public SignUpEvent(int step, boolean signUp) {
        this.step = step;
        this.signUp = signUp;
    }
}
