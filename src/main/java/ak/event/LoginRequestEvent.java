package ak.event;

/**
 * Asks for a login: loginType 2 or 3 is a login the service runs, purpose 1 an automatic login
 * the launcher starts. Both hold the value posted.
 */
public class LoginRequestEvent {

    public int loginType;
    public int purpose;

    public LoginRequestEvent(int loginType) {
        this.loginType = loginType;
        this.purpose = loginType;
    }
}
