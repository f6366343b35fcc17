// Stands in for: the app's XMPP server (stream, STARTTLS, SASL PLAIN login, roster and presence,
// chat routing with server receipts, MUC under conference.<domain>, the app's own IQs,
// password change by in-band registration).
package stub.server.xmpp;

import org.apache.vysper.storage.StorageProviderRegistry;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.authorization.Plain;
import org.apache.vysper.xmpp.authorization.SASLMechanism;
import org.apache.vysper.xmpp.delivery.StanzaRelayBroker;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.MUCModule;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Conference;
import org.apache.vysper.xmpp.modules.roster.AskSubscriptionType;
import org.apache.vysper.xmpp.modules.roster.RosterException;
import org.apache.vysper.xmpp.modules.roster.RosterItem;
import org.apache.vysper.xmpp.modules.roster.SubscriptionType;
import org.apache.vysper.xmpp.modules.roster.persistence.MemoryRosterManager;
import org.apache.vysper.xmpp.modules.roster.persistence.RosterManager;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.protocol.QueuedStanzaProcessor;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Executors;

import stub.server.StandInState;

/**
 * Embedded Vysper on 127.0.0.1 (a free port), with the test certificate for STARTTLS, accounts
 * from the state, MUC as "conference", the app's IQ module, local chat delivery through
 * {@link ChatRelay} (in front of Vysper's relay broker) and no server-to-server delivery
 * ({@link BounceRelay} as the broker's external relay).
 */
public class XmppStandIn {

    private final StandInState state;
    /** In-memory storage whose roster removal (a user deleting a contact) ends the friendship. */
    private final StorageProviderRegistry storage = new MemoryStorageProviderRegistry() {
        {
            storageServices.put(RosterManager.class, new MemoryRosterManager() {
                @Override
                public void removeContact(Entity jid, Entity contact) throws RosterException {
                    super.removeContact(jid, contact);
                    state.unfriend(jid.getNode(), contact.getNode());
                }
            });
        }
    };
    private final LoopbackEndpoint endpoint = new LoopbackEndpoint();
    private XMPPServer server;
    private ChatRelay chats;
    private AppIqModule appIqs;

    public XmppStandIn(StandInState state) {
        this.state = state;
    }

    @SuppressWarnings("unchecked")
    public void start(File keyStore, String password) throws Exception {
        server = new XMPPServer(state.getDomain());
        // Vysper's PLAIN refuses with a bare <not-authorized/>; the app shows only the server's
        // text of a refused login, so the refusal carries one.
        Field mechanisms = XMPPServer.class.getDeclaredField("saslMechanisms");
        mechanisms.setAccessible(true);
        ((List<SASLMechanism>) mechanisms.get(server)).set(0, new Plain() {
            @Override
            public Stanza started(SessionContext session, SessionStateHolder holder, Stanza auth) {
                Stanza answer = super.started(session, holder, auth);
                return answer.getInnerElementsNamed("not-authorized").isEmpty() ? answer
                        : new StanzaBuilder("failure", NamespaceURIs.URN_IETF_PARAMS_XML_NS_XMPP_SASL)
                                .startInnerElement("not-authorized", NamespaceURIs.URN_IETF_PARAMS_XML_NS_XMPP_SASL).endInnerElement()
                                .startInnerElement("text", NamespaceURIs.URN_IETF_PARAMS_XML_NS_XMPP_SASL)
                                .addText("wrong user name or password").endInnerElement().build();
            }
        });
        server.setStorageProviderRegistry(storage);
        server.setTLSCertificateInfo(keyStore, password);
        server.addEndpoint(endpoint);
        server.start();
        StanzaRelayBroker broker = (StanzaRelayBroker) server.getServerRuntimeContext().getStanzaRelay();
        broker.setExternalRelay(new BounceRelay());
        chats = new ChatRelay(broker, state, server.getServerRuntimeContext().getResourceRegistry());
        endpoint.received = chats::clientStanza;
        // Vysper's broker throws for a message to the server itself; the chat relay in front of it
        // takes those (the clients' receipts) first.
        Field relay = DefaultServerRuntimeContext.class.getDeclaredField("stanzaRelay");
        relay.setAccessible(true);
        relay.set(server.getServerRuntimeContext(), chats);
        ResourceBinding.install((DefaultServerRuntimeContext) server.getServerRuntimeContext());
        // Vysper handles stanzas on a pool of threads, so a client's stanzas could be handled out
        // of order (a bind before the stream restart it follows); one thread keeps their order.
        Field executor = QueuedStanzaProcessor.class.getDeclaredField("executor");
        executor.setAccessible(true);
        executor.set(server.getServerRuntimeContext().getStanzaProcessor(), Executors.newSingleThreadExecutor());
        Conference conference = new Conference("conference");
        server.addModule(new MUCModule("conference", conference));
        appIqs = new AppIqModule(state, chats, conference);
        server.addModule(appIqs);
        server.addModule(new RegistrationModule(state));
    }

    public void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public int getPort() {
        return endpoint.getPort();
    }

    public ChatRelay getChats() {
        return chats;
    }

    public AppIqModule getAppIqs() {
        return appIqs;
    }

    /** Adds the login to Vysper's accounts (the state holds the rest of the user). */
    public void addAccount(String username, String password) throws Exception {
        ((AccountManagement) storage.retrieve(AccountManagement.class)).addUser(jid(username), password);
    }

    public void changePassword(String username, String password) throws Exception {
        ((AccountManagement) storage.retrieve(AccountManagement.class)).changePassword(jid(username), password);
    }

    /** Puts each user in the other's roster with a "both" subscription. */
    public void addRosterPair(String a, String b) throws Exception {
        RosterManager roster = (RosterManager) storage.retrieve(RosterManager.class);
        roster.addContact(jid(a), new RosterItem(jid(b), state.account(b).nickname,
                SubscriptionType.BOTH, AskSubscriptionType.NOT_SET));
        roster.addContact(jid(b), new RosterItem(jid(a), state.account(a).nickname,
                SubscriptionType.BOTH, AskSubscriptionType.NOT_SET));
    }

    /** Closes every session of the user at the socket, as a dropped network would end them. */
    public void kick(String username) {
        for (SessionContext session : server.getServerRuntimeContext().getResourceRegistry().getSessions(jid(username))) {
            endpoint.drop(session);
        }
    }

    private Entity jid(String username) {
        return new EntityImpl(username, state.getDomain(), null);
    }
}
