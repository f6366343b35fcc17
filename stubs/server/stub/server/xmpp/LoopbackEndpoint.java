// Stands in for: the app's XMPP server's client port (Vysper's TCPEndpoint, bound to loopback).
package stub.server.xmpp;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.StanzaLoggingFilter;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.StanzaBuilderFactory;
import org.apache.vysper.mina.codec.StanzaWriterProtocolEncoder;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.xml.decoder.XMPPContentHandler;
import org.apache.vysper.xml.decoder.XMPPDecoder;
import org.apache.vysper.xml.fragment.Attribute;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xml.sax.impl.DefaultNonBlockingXMLReader;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.Stanza;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;

/**
 * The client endpoint: Vysper's TCPEndpoint filter chain on an acceptor bound to 127.0.0.1 on a
 * free port (TCPEndpoint itself binds every address).
 */
public class LoopbackEndpoint implements Endpoint {

    private ServerRuntimeContext serverRuntimeContext;
    private NioSocketAcceptor acceptor;
    /**
     * Told of each stanza a client sent, as it came, before Vysper handles it (Vysper rebuilds
     * some, e.g. presences without their id and children).
     */
    volatile BiConsumer<SessionContext, Stanza> received;

    /** Passed on by the decoder after the stanzas before it when the client closes its stream. */
    private static final XMLElement STREAM_CLOSED = new XMLElement(NamespaceURIs.HTTP_ETHERX_JABBER_ORG_STREAMS,
            "stream", "stream", (Attribute[]) null, null);

    /**
     * Vysper 0.7's adapter was built against an older MINA without inputClosed; closing the
     * session is what MINA's own IoHandlerAdapter does. Vysper's decoder drops the client's
     * closing stream element: each session gets the reader XMPPDecoder would make, with a handler
     * that passes the end on, answered by the server's closing element and then (endSession
     * stops the session's writes) the end of the session.
     */
    class Handler extends XmppIoHandlerAdapter {
        @Override
        public void sessionCreated(IoSession session) throws Exception {
            super.sessionCreated(session);
            DefaultNonBlockingXMLReader reader = new DefaultNonBlockingXMLReader();
            reader.setFeature(DefaultNonBlockingXMLReader.FEATURE_NAMESPACE_PREFIXES, true);
            reader.setFeature(DefaultNonBlockingXMLReader.FEATURE_RESTART_ALLOWED, true);
            reader.setProperty(DefaultNonBlockingXMLReader.PROPERTY_RESTART_QNAME, "stream:stream");
            reader.setContentHandler(new XMPPContentHandler(new StanzaBuilderFactory()) {
                @Override
                public void endDocument() {
                    getListener().stanza(STREAM_CLOSED);
                }
            });
            session.setAttribute(XMPPDecoder.SESSION_ATTRIBUTE_NAME, reader);
        }

        @Override
        public void messageReceived(IoSession session, Object message) throws Exception {
            if (message == STREAM_CLOSED) {
                SessionContext vysper = (SessionContext) session.getAttribute(ATTRIBUTE_VYSPER_SESSION);
                session.write(IoBuffer.wrap("</stream:stream>".getBytes(StandardCharsets.UTF_8)))
                        .addListener(written -> vysper.endSession(SessionContext.SessionTerminationCause.CLIENT_BYEBYE));
                return;
            }
            if (message instanceof Stanza && received != null) {
                received.accept((SessionContext) session.getAttribute(ATTRIBUTE_VYSPER_SESSION), (Stanza) message);
            }
            super.messageReceived(session, message);
        }

        @Override
        public void inputClosed(IoSession session) {
            session.closeNow();
        }
    }

    @Override
    public void setServerRuntimeContext(ServerRuntimeContext serverRuntimeContext) {
        this.serverRuntimeContext = serverRuntimeContext;
    }

    @Override
    public void start() throws IOException {
        // one I/O thread: Vysper's decoder decodes every session with one shared UTF-8 CharsetDecoder;
        // its encoder, which runs on the writing threads, gets an encoder of its own per stanza
        acceptor = new NioSocketAcceptor(1);
        DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
        chain.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory() {
            @Override
            public ProtocolEncoder getEncoder(IoSession session) {
                return new StanzaWriterProtocolEncoder() {
                    @Override
                    public CharsetEncoder getSessionEncoder() {
                        return StandardCharsets.UTF_8.newEncoder();
                    }
                };
            }
        }));
        chain.addLast("loggingFilter", new StanzaLoggingFilter());
        acceptor.setFilterChainBuilder(chain);
        Handler handler = new Handler();
        handler.setServerRuntimeContext(serverRuntimeContext);
        acceptor.setHandler(handler);
        acceptor.setReuseAddress(true);
        acceptor.setCloseOnDeactivation(false);
        acceptor.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    }

    public int getPort() {
        return acceptor.getLocalAddress().getPort();
    }

    /** Closes the socket of the session at once (no closing stream element, as a dropped network). */
    public void drop(SessionContext session) {
        for (IoSession io : acceptor.getManagedSessions().values()) {
            if (io.getAttribute(XmppIoHandlerAdapter.ATTRIBUTE_VYSPER_SESSION) == session) {
                io.closeNow();
            }
        }
    }

    @Override
    public void stop() {
        if (acceptor != null) {
            for (IoSession session : acceptor.getManagedSessions().values()) {
                session.closeNow();
            }
            acceptor.unbind();
            acceptor.dispose(true);
        }
    }
}
