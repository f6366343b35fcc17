// Stands in for: one of the app's own IQs on its XMPP server.
package stub.server.xmpp;

import org.apache.vysper.xml.fragment.Attribute;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xml.fragment.XMLFragment;
import org.apache.vysper.xml.fragment.XMLText;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.response.ServerErrorResponses;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.stanza.StanzaErrorCondition;
import org.apache.vysper.xmpp.stanza.StanzaErrorType;

/**
 * Answers one IQ child element (name and namespace) of the app's protocol. The request's payload
 * is the text of its "req" child (JSON or Base64 protobuf, as the client class writes it), or
 * null; the answer's text goes into a "result" child, or the result has an empty child when the
 * answer is null.
 */
public class AppIqHandler extends DefaultIQHandler {

    /** The logic of one IQ. */
    public interface Answer {
        /**
         * @param user the requesting user's name (the node of the session's JID)
         * @param request the request's child element
         * @param req the text of its "req" child, or null
         * @return the result text; or a Map of child name to text, written in its order; or null
         *         for an empty result
         */
        Object answer(String user, XMLElement request, String req) throws Exception;
    }

    /** Thrown by an answer to reply with an error of this condition. */
    public static class Refused extends Exception {
        final StanzaErrorCondition condition;

        public Refused(StanzaErrorCondition condition, String text) {
            super(text);
            this.condition = condition;
        }
    }

    /** The session whose IQ is being answered, while its answer runs. */
    private static final ThreadLocal<SessionContext> SESSION = new ThreadLocal<>();

    private final String element;
    private final String namespace;
    private final Answer answer;

    public AppIqHandler(String element, String namespace, Answer answer) {
        this.element = element;
        this.namespace = namespace;
        this.answer = answer;
    }

    public String getNamespace() {
        return namespace;
    }

    @Override
    protected boolean verifyNamespace(Stanza stanza) {
        return verifyInnerNamespace(stanza, namespace);
    }

    @Override
    protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext serverRuntimeContext, SessionContext sessionContext) {
        return handle(stanza, serverRuntimeContext, sessionContext);
    }

    @Override
    protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext serverRuntimeContext, SessionContext sessionContext) {
        return handle(stanza, serverRuntimeContext, sessionContext);
    }

    private Stanza handle(IQStanza stanza, ServerRuntimeContext serverRuntimeContext, SessionContext sessionContext) {
        Entity requester = sessionContext.getInitiatingEntity();
        XMLElement request = null;
        for (XMLElement e : stanza.getInnerElements()) {
            if (namespace.equals(e.getNamespaceURI())) {
                request = e;
                break;
            }
        }
        Object text;
        SESSION.set(sessionContext);
        try {
            text = answer.answer(requester == null ? null : requester.getNode(), request, childText(request, "req"));
        } catch (Refused r) {
            return withErrorBy(ServerErrorResponses.getStanzaError(r.condition, stanza, StanzaErrorType.CANCEL,
                    r.getMessage(), null, null), r.getMessage());
        } catch (Exception e) {
            return ServerErrorResponses.getStanzaError(StanzaErrorCondition.INTERNAL_SERVER_ERROR, stanza,
                    StanzaErrorType.CANCEL, String.valueOf(e), null, null);
        } finally {
            SESSION.remove();
        }
        Entity to = stanza.getFrom() != null ? stanza.getFrom() : requester;
        StanzaBuilder reply = StanzaBuilder.createIQStanza(serverRuntimeContext.getServerEnitity(), to,
                IQStanzaType.RESULT, stanza.getID());
        reply.startInnerElement(request != null ? request.getName() : element, namespace);
        if (text instanceof java.util.Map) {
            for (java.util.Map.Entry<?, ?> e : ((java.util.Map<?, ?>) text).entrySet()) {
                reply.startInnerElement(String.valueOf(e.getKey()), namespace)
                        .addText(String.valueOf(e.getValue())).endInnerElement();
            }
        } else if (text != null) {
            reply.startInnerElement("result", namespace).addText(String.valueOf(text)).endInnerElement();
        }
        reply.endInnerElement();
        return reply.build();
    }

    /**
     * The error reply with the refusal's text also in its error element's "by" attribute, where
     * the app's server puts it (the client reads it as the error generator).
     */
    private static Stanza withErrorBy(Stanza error, String text) {
        java.util.List<XMLFragment> inner = new java.util.ArrayList<>();
        for (XMLFragment f : error.getInnerFragments()) {
            if (f instanceof XMLElement && "error".equals(((XMLElement) f).getName()) && text != null) {
                XMLElement e = (XMLElement) f;
                java.util.List<Attribute> attributes = new java.util.ArrayList<>(e.getAttributes());
                attributes.add(new Attribute("by", text));
                f = new XMLElement(e.getNamespaceURI(), e.getName(), e.getNamespacePrefix(), attributes,
                        e.getInnerFragments());
            }
            inner.add(f);
        }
        return new Stanza(error.getNamespaceURI(), error.getName(), error.getNamespacePrefix(),
                error.getAttributes(), inner);
    }

    /** The session that sent the IQ being answered (for answers about the user's other sessions). */
    public static SessionContext session() {
        return SESSION.get();
    }

    /** The text of the first child of this name, or null. */
    public static String childText(XMLElement parent, String child) {
        if (parent == null) {
            return null;
        }
        for (XMLElement e : parent.getInnerElementsNamed(child)) {
            StringBuilder sb = new StringBuilder();
            for (XMLText t : e.getInnerTexts()) {
                sb.append(t.getText());
            }
            return sb.toString();
        }
        return null;
    }
}
