package ak.im.listener;

/**
 * The listener that ConnectionManager keeps for connection changes: once a login on a new
 * connection has succeeded, ConnectionManager hands the connection to newConnection.
 */
public abstract class AbstractConnectionListener extends NewConnectionHandler {
}
