package app.smack;

/**
 * Thrown by the login when the server refused it and the refusal has already been reported as a
 * LoginResult, so the catch-all does not report it again.
 */
public class AKLoginException extends Exception {
    public AKLoginException(String message) {
        super(message);
    }
}
