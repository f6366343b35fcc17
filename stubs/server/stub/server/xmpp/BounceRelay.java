// Stands in for: the app's XMPP server's server-to-server delivery (there is none here).
package stub.server.xmpp;

import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.delivery.StanzaRelay;
import org.apache.vysper.xmpp.delivery.failure.DeliveryException;
import org.apache.vysper.xmpp.delivery.failure.DeliveryFailureStrategy;
import org.apache.vysper.xmpp.delivery.failure.RemoteServerNotFoundException;
import org.apache.vysper.xmpp.stanza.Stanza;

import java.util.Collections;

/**
 * Takes the place of Vysper's external relay: nothing dials out, a stanza for another domain is
 * bounced to its sender as remote-server-not-found.
 */
public class BounceRelay implements StanzaRelay {

    @Override
    public void relay(Entity receiver, Stanza stanza, DeliveryFailureStrategy deliveryFailureStrategy)
            throws DeliveryException {
        if (deliveryFailureStrategy != null) {
            deliveryFailureStrategy.process(stanza, Collections.<DeliveryException>singletonList(
                    new RemoteServerNotFoundException("no server-to-server: " + receiver)));
        }
    }
}
