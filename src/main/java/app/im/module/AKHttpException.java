package app.im.module;

/**
 * Failure of a request to the app's HTTP server, with a text to show to the user.
 */
public class AKHttpException extends RuntimeException {

    public AKHttpException(String des) {
        super(des);
    }
}
