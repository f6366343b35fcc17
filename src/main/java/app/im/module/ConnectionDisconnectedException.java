package app.im.module;

/**
 * Thrown while waiting for a key's answer when the Bluetooth connection to the key is gone.
 */
public class ConnectionDisconnectedException extends Exception {

    public ConnectionDisconnectedException() {
        super("connection disconnected");
    }
}
