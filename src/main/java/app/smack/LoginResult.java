package app.smack;

/**
 * Login outcome posted on the event bus: the code tells the screens what went wrong, the
 * description is the text to show (null or empty lets the screen pick its own).
 */
public class LoginResult {
    public int returnCode;
    public String description;

    public LoginResult(int returnCode, String description) {
        this.returnCode = returnCode;
        this.description = description;
    }

    /**
     * True for the codes whose description names the account or server that was refused (an
     * unknown or malformed account name, an unknown server name), which are shown as a toast
     * rather than a dialog.
     */
    public static boolean isNamingError(int returnCode) {
        return returnCode == 404 || returnCode == 406;
    }
}
