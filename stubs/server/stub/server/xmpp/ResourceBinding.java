// Stands in for: the app's XMPP server binding the resource a client asks for (Vysper 0.7 binds a
// random one whatever the client asks).
package stub.server.xmpp;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.modules.core.bind.handler.BindIQHandler;
import org.apache.vysper.xmpp.protocol.AbstractStanzaHandlerLookup;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.state.resourcebinding.ResourceRegistry;
import org.apache.vysper.xmpp.uuid.UUIDGenerator;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Vysper's bind handler, looked up before Vysper's own, binding the resource the client asks for:
 * a random one only when it asks for none or for one that is bound already (Vysper keys bound
 * resources by the resource alone). The registry's resource generator hands out the asked one.
 */
final class ResourceBinding extends BindIQHandler {

    /** The free resource that the bind handled on this thread asks for. */
    private final ThreadLocal<String> asked = new ThreadLocal<>();

    @SuppressWarnings("unchecked")
    static void install(DefaultServerRuntimeContext server) throws ReflectiveOperationException {
        ResourceBinding handler = new ResourceBinding();
        Field generator = ResourceRegistry.class.getDeclaredField("resourceIdGenerator");
        generator.setAccessible(true);
        UUIDGenerator random = (UUIDGenerator) generator.get(server.getResourceRegistry());
        generator.set(server.getResourceRegistry(), (UUIDGenerator) () ->
                handler.asked.get() != null ? handler.asked.get() : random.create());
        Field lookup = DefaultServerRuntimeContext.class.getDeclaredField("stanzaHandlerLookup");
        Field dictionaries = AbstractStanzaHandlerLookup.class.getDeclaredField("namespaceDictionaries");
        lookup.setAccessible(true);
        dictionaries.setAccessible(true);
        ((List<HandlerDictionary>) dictionaries.get(lookup.get(server)))
                .add(0, new NamespaceHandlerDictionary(NamespaceURIs.URN_IETF_PARAMS_XML_NS_XMPP_BIND, handler));
    }

    @Override
    protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext server, SessionContext session) {
        List<XMLElement> resource = stanza.getFirstInnerElement().getInnerElementsNamed("resource");
        String name = resource.isEmpty() || resource.get(0).getInnerText() == null ? null
                : resource.get(0).getInnerText().getText();
        ResourceRegistry registry = server.getResourceRegistry();
        synchronized (registry) {
            asked.set(name == null || registry.getSessionContext(name) != null ? null : name);
            try {
                return super.handleSet(stanza, server, session);
            } finally {
                asked.remove();
            }
        }
    }
}
