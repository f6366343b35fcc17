// Stands in for: the app's XMPP server keeping one phone login per account (a second phone's
// login ends the first with a conflict) and telling an account's other devices of a change to
// its private settings.
package stub.server.xmpp;

import com.alibaba.fastjson.JSONObject;

import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.protocol.StreamErrorCondition;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.response.ServerErrorResponses;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stub.server.StandInState;

/** The app's IQs about an account's several logins. */
final class SessionIqs {

    private static final String PROPERTIES_NS = "http://www.jivesoftware.com/xmlns/xmpp/properties";

    private final AppIqModule module;
    private final StandInState state;
    /** Per user, the session of the phone that registered for push last. */
    private final Map<String, SessionContext> phones = new ConcurrentHashMap<>();

    SessionIqs(AppIqModule module, StandInState state) {
        this.module = module;
        this.state = state;
        // PushClientIq: a phone's login registers it for push ("add" with its phone type); the
        // account's earlier phone login, if still live, is then ended with a conflict stream
        // error (the app's "logged in on another device"): its client closes the connection on
        // it, which ends the session (Vysper's endSession would drop the error unsent). The error's
        // text is in "en" (Vysper's default "en_US" is a language Smack does not read). "remove"
        // (a logout) unregisters.
        module.add("xiaomipush", AppIqModule.MSG + "xiaomipush", (user, el, req) -> {
            JSONObject r = AppIqModule.json(req);
            SessionContext me = AppIqHandler.session();
            if ("add".equals(r.getString("operation")) && r.getString("phonetype") != null) {
                SessionContext earlier = phones.put(user, me);
                if (earlier != null && module.otherSessions(user).contains(earlier)) {
                    earlier.getResponseWriter().write(ServerErrorResponses.getStreamError(StreamErrorCondition.CONFLICT,
                            "en", "logged in on another device", null));
                }
            } else if ("remove".equals(r.getString("operation"))) {
                phones.remove(user, me);
            }
            return null;
        });
    }

    /**
     * Tells the user's other live sessions (and this one too if asked) the private settings now
     * kept: a presence carrying the Base64 UserPrivateSyncResponse in the property
     * presence.privateprop.update.info.
     */
    void privateInfoChanged(String user, boolean thisSessionToo) throws Exception {
        String info = AppIqModule.base64(module.privateInfo(state.account(user)));
        java.util.Set<SessionContext> sessions = module.otherSessions(user);
        if (thisSessionToo) {
            sessions.add(AppIqHandler.session());
        }
        for (SessionContext s : sessions) {
            for (String resource : module.context.getResourceRegistry().getResourcesForSession(s)) {
                EntityImpl receiver = new EntityImpl(user, state.getDomain(), resource);
                Stanza presence = new StanzaBuilder("presence", "jabber:client")
                        .addAttribute("from", state.getDomain())
                        .addAttribute("to", receiver.getFullQualifiedName())
                        .startInnerElement("properties", PROPERTIES_NS)
                        .startInnerElement("property", PROPERTIES_NS)
                        .startInnerElement("name", PROPERTIES_NS).addText("presence.privateprop.update.info").endInnerElement()
                        .startInnerElement("value", PROPERTIES_NS).addAttribute("type", "string").addText(info).endInnerElement()
                        .endInnerElement().endInnerElement().build();
                module.context.getStanzaRelay().relay(receiver, presence, IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
            }
        }
    }
}
