/*
 * Base class whose subclasses react to a newly created XMPP connection.
 */
package ak.im.listener;

import org.jivesoftware.smack.XMPPConnection;

public abstract class NewConnectionHandler {
    public abstract void newConnection(XMPPConnection connection);
}
