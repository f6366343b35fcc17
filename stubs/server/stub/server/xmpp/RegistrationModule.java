// Stands in for: the XMPP server's in-band registration (XEP-0077, jabber:iq:register), which the
// app uses to change the logged-in user's password.
package stub.server.xmpp;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xml.fragment.XMLSemanticError;
import org.apache.vysper.xmpp.modules.extension.xep0077_inbandreg.InBandRegistrationHandler;
import org.apache.vysper.xmpp.modules.extension.xep0077_inbandreg.InBandRegistrationModule;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.SessionState;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;

import java.util.List;

import stub.server.StandInState;

/**
 * Vysper's in-band registration (its accounts take the new password), with a password changed by
 * a logged-in user also kept in the state, so the app server checks the same password.
 */
public class RegistrationModule extends InBandRegistrationModule {

    private final StandInState state;

    public RegistrationModule(StandInState state) {
        this.state = state;
    }

    @Override
    protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
        dictionary.add(new NamespaceHandlerDictionary(NamespaceURIs.JABBER_IQ_REGISTER, new InBandRegistrationHandler() {
            @Override
            protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext server, SessionContext session) {
                Stanza reply = super.handleSet(stanza, server, session);
                if (session.getState() == SessionState.AUTHENTICATED
                        && IQStanzaType.RESULT.value().equals(reply.getAttributeValue("type"))) {
                    try {
                        XMLElement query = stanza.getSingleInnerElementsNamed("query", NamespaceURIs.JABBER_IQ_REGISTER);
                        String username = query.getSingleInnerElementsNamed("username", NamespaceURIs.JABBER_IQ_REGISTER)
                                .getInnerText().getText();
                        StandInState.Account account = state.account(username.split("@")[0]);
                        if (account != null) {
                            account.password = query.getSingleInnerElementsNamed("password", NamespaceURIs.JABBER_IQ_REGISTER)
                                    .getInnerText().getText();
                        }
                    } catch (XMLSemanticError e) {
                        throw new IllegalStateException(e);
                    }
                }
                return reply;
            }
        }));
    }
}
