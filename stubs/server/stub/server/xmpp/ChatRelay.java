// Stands in for: the app's XMPP server's message store and its server receipts.
package stub.server.xmpp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.google.protobuf.InvalidProtocolBufferException;
import org.apache.vysper.xml.fragment.Renderer;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xml.fragment.XMLElementBuilder;
import org.apache.vysper.xml.fragment.XMLFragment;
import org.apache.vysper.xml.fragment.XMLText;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.delivery.LocalDeliveryUtils;
import org.apache.vysper.xmpp.delivery.StanzaRelay;
import org.apache.vysper.xmpp.delivery.failure.DeliveryException;
import org.apache.vysper.xmpp.delivery.failure.DeliveryFailureStrategy;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.state.resourcebinding.ResourceRegistry;
import org.apache.vysper.xmpp.state.resourcebinding.ResourceState;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.server.StandInState;

/**
 * Stands in front of Vysper's stanza relay. A chat message between two local users is delivered, kept in
 * its session when it is a text or attachment (sequence number, XML; both copies carry the number as
 * message.prop.seqNo and the time it is kept at as message.prop.timestamp; a control message such as a receipt gets none) and, when the sender registered for reliability (the
 * "assurance" IQ), acknowledged to the sender: a kept one by the copy of it from her own address with its
 * number and the server's time, any other by a server receipt ({@link #acknowledge}). A group's text or attachment, as
 * the room hands it to each occupant, is kept once in the group's session (named after the group),
 * each copy carrying its number and the time it is kept at. A sender has read its session up to its own message, and a user up to its last
 * when her client says she read it (a clean-unread presence, {@link #clientStanza}). A receipt a client sends to
 * the domain ("received" in the server-receipts namespace) is taken here, and a read receipt
 * passing (read_receipts) is noted for the message it names ({@link #read}); other messages to the
 * domain itself are dropped (Vysper has no receiver for them). A group read receipt to
 * "mucmessagestatus.<domain>" is kept in its group and told to the message's sender
 * ({@link #recordGroupRead}); a group take-back or its receipt to "gremotedestroy.<domain>" is served by
 * {@link GroupTakeBack}. A message to
 * "user@remotedestroy.<domain>" (a remote destroy command or its receipt) goes to that user (kept,
 * each in order, while she has no device online, until her first available presence: {@link #deliver}) and
 * is acknowledged to its sender; the message a command takes back is no longer served to either
 * user of their session ({@link #takeBack}). A
 * message to "customerservice.<domain>" (a report) is kept as a report and acknowledged. A
 * "subscribed" presence (a friend request accepted) is told to {@link #subscribed} as it passes;
 * an "unsubscribed" one refusing a kept request is written to the requester's sessions, as Vysper
 * itself only updates the requester's roster, beside the newsubscribe presence the app reads a
 * refusal from ({@link #refused}); with no session, that one is kept as a request is.
 * Each presence a registered client sends is acknowledged to it by a server receipt ({@link #clientStanza}),
 * and a "subscribe" (a friend request) keeps the note its client sent as its status; it is kept
 * until answered and brought again to its user as they come online (a kept refusal once).
 */
public class ChatRelay implements StanzaRelay {

    /** The namespace the app's service reads server receipts in. */
    public static final String RECEIPTS_NS = "http://messenger.example/protocol/xmpp/extend/server-receipts";
    /** The namespace the app's receipt classes write. */
    public static final String RECEIPTS_NS_2 = "http://akey.im/protocol/xmpp/extend/server-receipts";
    static final String PROPERTIES_NS = "http://www.jivesoftware.com/xmlns/xmpp/properties";
    /** The presence extension by which a client tells that it read a session (its base64 ChatSessionCleanUnreadPresence). */
    private static final String CLEAN_UNREAD_NS = "http://messenger.example/protocol/xmpp/presence/session#cleanunread";
    /** Control types the sender tracks, as chat messages, under "with_id" until acknowledged. */
    private static final List<String> ATTACHMENT_TYPES = Arrays.asList("audio", "video", "image", "file", "articles", "webpage", "card", "muc_vote");
    /** The attachments that the attachment list and the cloud folders show. */
    static final List<String> FILE_TYPES = Arrays.asList("file", "image", "audio", "video");

    private final StanzaRelay delegate;
    private final StandInState state;
    private final Entity server;
    private final Map<String, List<String>> messages = new ConcurrentHashMap<>();
    private final List<String> clientReceipts = Collections.synchronizedList(new ArrayList<>());
    private final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    /** The ids of the messages whose read receipt (a read_receipts control message) was relayed. */
    private final Set<String> read = Collections.synchronizedSet(new HashSet<>());
    /** The status (a friend request's note) of each "subscribe" a client sent, by "from>to" bare JIDs, until answered. */
    private final Map<String, XMLElement> notes = new ConcurrentHashMap<>();
    /**
     * Each "subscribe" relayed (with its note), by "from>to" bare JIDs, until answered (subscribed or
     * unsubscribed); and the newsubscribe presence of a refusal to an offline requester, until told.
     */
    private final Map<String, Stanza> requests = new ConcurrentHashMap<>();
    /** The sender (user name) of each group message a client sent to a room, by message id. */
    private final Map<String, String> groupSenders = new ConcurrentHashMap<>();
    /** The sequence number and time of each group message kept (in its group's session, named after the group), by its id. */
    private final Map<String, long[]> groupKept = new ConcurrentHashMap<>();
    /** The stanzas kept for each user (bare JID) with no device online, oldest first, until her first available presence. */
    private final Map<Entity, List<Stanza>> kept = new HashMap<>();
    /** The sessions whose client sent its available presence (Vysper marks it available only once it has handled it). */
    private final Set<SessionContext> present = Collections.newSetFromMap(new WeakHashMap<>());
    /** The users' bound resources, whose sessions a refusal is written to. */
    private final ResourceRegistry registry;
    /** The group take-back service, gremotedestroy.<domain>. */
    private final GroupTakeBack groupTakeBack;
    /** Told of each "subscribed" presence relayed: (the accepting user, the requester). */
    volatile java.util.function.BiConsumer<String, String> subscribed;
    /** Makes the newsubscribe presence telling the requester of a refusal: (the refusing user, the requester). */
    volatile java.util.function.BiFunction<String, String, Stanza> refused;

    public ChatRelay(StanzaRelay delegate, StandInState state, ResourceRegistry registry) {
        this.delegate = delegate;
        this.state = state;
        this.registry = registry;
        this.server = new EntityImpl(null, state.getDomain(), null);
        this.groupTakeBack = new GroupTakeBack(this, state, registry);
    }

    @Override
    public void relay(Entity receiver, Stanza stanza, DeliveryFailureStrategy strategy) throws DeliveryException {
        boolean message = "message".equals(stanza.getName());
        if (message && "read_receipts".equals(property(stanza, "message.prop.ctrl.msgtype"))) {
            read.add(property(stanza, "message.prop.id"));
        }
        if (message && receiver != null && receiver.isNodeSet()
                && ("remotedestroy." + state.getDomain()).equals(receiver.getDomain())) {
            // the remotedestroy service hands a destroy command or its receipt to the named user
            Entity user = new EntityImpl(receiver.getNode(), state.getDomain(), null);
            deliver(user, StanzaBuilder.createForwardStanza(stanza, stanza.getFrom(), user));
            acknowledge(stanza.getFrom(), stanza, 0, System.currentTimeMillis());
            if ("remote_destroy".equals(property(stanza, "message.prop.ctrl.msgtype")) && stanza.getFrom() != null) {
                takeBack(stanza.getFrom().getNode(), receiver.getNode(), property(stanza, "message.prop.id"));
            }
            if ("bulk_remote_destroy".equals(property(stanza, "message.prop.ctrl.msgtype")) && stanza.getFrom() != null) {
                JSONArray ids = JSONObject.parseObject(text(stanza, "body")).getJSONArray("destroy_msgs_id_list_key");
                for (int i = 0; i < ids.size(); i++) {
                    takeBack(stanza.getFrom().getNode(), receiver.getNode(), ids.getString(i));
                }
            }
            return;
        }
        if (message && receiver != null && ("customerservice." + state.getDomain()).equals(receiver.getDomain())) {
            // the customerservice service takes a report in and acknowledges it like a stored message
            reports.add(new Renderer(stanza).getComplete());
            acknowledge(stanza.getFrom(), stanza, reports.size(), System.currentTimeMillis());
            return;
        }
        if (message && receiver != null && !receiver.isNodeSet()
                && ("mucmessagestatus." + state.getDomain()).equals(receiver.getDomain())) {
            // the group receipt service keeps who read which group message
            recordGroupRead(stanza);
            return;
        }
        if (message && groupTakeBack.take(receiver, stanza)) {
            return;
        }
        if (message && receiver != null && !receiver.isNodeSet() && state.getDomain().equals(receiver.getDomain())) {
            XMLElement received = receipt(stanza);
            if (received != null) {
                clientReceipts.add(received.getAttributeValue("id"));
            }
            return;
        }
        if (subscribed != null && "presence".equals(stanza.getName()) && "subscribed".equals(stanza.getAttributeValue("type"))
                && stanza.getFrom() != null && receiver != null && receiver.isNodeSet()) {
            subscribed.accept(stanza.getFrom().getNode(), receiver.getNode());
        }
        Entity from = stanza.getFrom();
        String type = stanza.getAttributeValue("type");
        boolean presence = "presence".equals(stanza.getName()) && from != null && receiver != null;
        if (presence && ("subscribed".equals(type) || "unsubscribed".equals(type))) {
            // the request is answered; a refusal reaches the requester's sessions
            notes.remove(noteKey(receiver, from));
            if (requests.remove(noteKey(receiver, from)) != null && "unsubscribed".equals(type)) {
                Stanza refusal = refused.apply(from.getNode(), receiver.getNode());
                List<String> resources = registry.getBoundResources(receiver, true);
                for (String resource : resources) {
                    LocalDeliveryUtils.relayToResourceDirectly(registry, resource, stanza);
                    LocalDeliveryUtils.relayToResourceDirectly(registry, resource, refusal);
                }
                if (resources.isEmpty()) {
                    requests.put(noteKey(from, receiver), refusal);
                }
            }
        }
        XMLElement note = presence && "subscribe".equals(type) ? notes.get(noteKey(from, receiver)) : null;
        if (note != null) {
            List<XMLFragment> inner = new ArrayList<>(stanza.getInnerFragments());
            inner.add(note);
            stanza = new Stanza(stanza.getNamespaceURI(), stanza.getName(), stanza.getNamespacePrefix(),
                    stanza.getAttributes(), inner);
        }
        if (presence && "subscribe".equals(type)) {
            requests.put(noteKey(from, receiver), stanza);
        }
        if (message && receiver != null && receiver.isNodeSet() && state.getDomain().equals(receiver.getDomain())
                && from != null && from.isNodeSet() && state.account(from.getNode()) != null
                && state.account(receiver.getNode()) != null
                && ("chat".equals(type) || type == null || "normal".equals(type))
                && !stanza.getInnerElementsNamed("body").isEmpty()) {
            store(from, receiver, stanza, strategy);
        } else if (message && from != null && from.isNodeSet() && ("conference." + state.getDomain()).equals(from.getDomain())
                && state.group(from.getNode()) != null && content(stanza)) {
            // the room hands each occupant a copy: the message is kept once, in the group's session,
            // and each copy carries its number and the time it was kept at
            Stanza copy = stanza;
            long[] kept = groupKept.computeIfAbsent(property(stanza, "message.prop.id"), id -> {
                long now = System.currentTimeMillis();
                return new long[] {keep(from.getNode(), groupSenders.get(copy.getAttributeValue("id")),
                        withProperty(copy, "message.prop.timestamp", String.valueOf(now)), now), now};
            });
            delegate.relay(receiver, withProperty(withSeqNo(stanza, kept[0]), "message.prop.timestamp", String.valueOf(kept[1])), strategy);
        } else {
            delegate.relay(receiver, stanza, strategy);
        }
    }

    /**
     * A muc_read_receipts control message: JSON body mucroom, messageidlist; the sender read them.
     * Each message's sender is told, from "mucmessagestatus.<domain>", by a muc_someone_read_receipts
     * (muc_all_read_receipts once every other member read it) with the JSON body mucroom, messageid.
     */
    private void recordGroupRead(Stanza stanza) {
        Entity from = stanza.getFrom();
        String body = text(stanza, "body");
        if (from == null || !from.isNodeSet() || body == null
                || !"muc_read_receipts".equals(property(stanza, "message.prop.ctrl.msgtype"))) {
            return;
        }
        JSONObject json = JSONObject.parseObject(body);
        StandInState.Group group = state.group(json.getString("mucroom"));
        JSONArray ids = json.getJSONArray("messageidlist");
        if (group == null || ids == null || !group.members.contains(from.getNode())) {
            return;
        }
        for (int i = 0; i < ids.size(); i++) {
            Set<String> readers = group.readBy.computeIfAbsent(ids.getString(i), k -> ConcurrentHashMap.newKeySet());
            readers.add(from.getNode());
            String sender = groupSenders.get(ids.getString(i));
            if (sender == null || sender.equals(from.getNode())) {
                continue;
            }
            boolean all;
            synchronized (group.members) {
                all = group.members.stream().allMatch(m -> m.equals(sender) || readers.contains(m));
            }
            JSONObject status = new JSONObject();
            status.put("mucroom", group.name);
            status.put("messageid", Collections.singletonList(ids.getString(i)));
            send(new EntityImpl(sender, state.getDomain(), null), new StanzaBuilder("message", "jabber:client")
                    .addAttribute("from", "mucmessagestatus." + state.getDomain())
                    .addAttribute("to", sender + "@" + state.getDomain())
                    .startInnerElement("body", "jabber:client").addText(status.toJSONString()).endInnerElement()
                    .startInnerElement("properties", PROPERTIES_NS).startInnerElement("property", PROPERTIES_NS)
                    .startInnerElement("name", PROPERTIES_NS).addText("message.prop.ctrl.msgtype").endInnerElement()
                    .startInnerElement("value", PROPERTIES_NS).addAttribute("type", "string")
                    .addText(all ? "muc_all_read_receipts" : "muc_someone_read_receipts").endInnerElement()
                    .endInnerElement().endInnerElement().build());
        }
    }

    private static XMLElement receipt(Stanza stanza) {
        for (XMLElement e : stanza.getInnerElementsNamed("received")) {
            if (RECEIPTS_NS.equals(e.getNamespaceURI()) || RECEIPTS_NS_2.equals(e.getNamespaceURI())) {
                return e;
            }
        }
        return null;
    }

    /**
     * Delivers the message; a text or attachment (what the app reads back from the session query)
     * is first kept in its session (named as the app names it: both user names in order, or the
     * one name of a chat with oneself), both copies carrying its sequence number and the server's
     * time as message.prop.timestamp; a note to oneself reaches its sender once. A control
     * message (a receipt...) gets none, nor does a text of an unstable chat (chattype "unstable"),
     * which is only relayed.
     */
    private void store(Entity from, Entity to, Stanza stanza, DeliveryFailureStrategy strategy) throws DeliveryException {
        long seq = 0;
        long now = System.currentTimeMillis();
        if (content(stanza) && !"unstable".equals(property(stanza, "message.prop.chattype"))) {
            stanza = withProperty(stanza, "message.prop.timestamp", String.valueOf(now));
            seq = keep(sessionId(from.getNode(), to.getNode()), from.getNode(), stanza, now);
            stanza = withSeqNo(stanza, seq);
        }
        delegate.relay(to, stanza, strategy);
        if (seq == 0 || !from.getNode().equals(to.getNode())) {
            acknowledge(from, stanza, seq, now);
        }
    }

    /** The session of two users as the app names it: both user names in order, or the one name of a chat with oneself. */
    static String sessionId(String a, String b) {
        return a.equals(b) ? a : a.compareTo(b) < 0 ? a + "_" + b : b + "_" + a;
    }

    /** A message taken back (a remote destroy command names it, a bulk one lists it) is no longer served to either user of its session. */
    private void takeBack(String sender, String receiver, String id) {
        String sessionId = sessionId(sender, receiver);
        List<String> xml = messages(sessionId);
        for (int i = 0; i < xml.size(); i++) {
            if (id != null && id.equals(property(xml.get(i), "message.prop.id"))) {
                for (String user : Arrays.asList(sender, receiver)) {
                    state.session(sessionId).delete(user, Collections.singleton(i + 1L));
                }
            }
        }
    }

    /**
     * Keeps the message as the next of its session, carrying its sequence number; its sender (when
     * known) has read the session up to it. Returns the number.
     */
    long keep(String sessionId, String sender, Stanza stanza, long now) {
        StandInState.Session session = state.session(sessionId);
        synchronized (session) {
            long seq = session.lastSeqNo + 1;
            session.lastSeqNo = seq;
            if (sender != null) {
                session.readSeqNo.put(sender, seq);
            }
            session.lastMessageId = stanza.getAttributeValue("id");
            session.lastTimestamp = now;
            messages.computeIfAbsent(sessionId, k -> Collections.synchronizedList(new ArrayList<>()))
                    .add(new Renderer(withSeqNo(stanza, seq)).getComplete());
            return seq;
        }
    }

    /** A text or attachment message (what the app keeps in a chat), not a control message. */
    private static boolean content(Stanza stanza) {
        return "message.prop.type.chat".equals(property(stanza, "message.prop.type"))
                || ATTACHMENT_TYPES.contains(property(stanza, "message.prop.ctrl.msgtype"));
    }

    /**
     * Acknowledges the message to its sender, when registered for reliability: a content message to
     * a peer kept with its number (seq) by the copy of it from her own address, carrying that number
     * and the server's time as message.prop.timestamp (as kept), which she reads as "with_id" of its
     * message.prop.with and message.prop.id; any other by a server receipt under the key it tracks
     * the message by ("with_id" for a content message to a peer, as of an unstable chat, else the
     * stanza id).
     */
    void acknowledge(Entity from, Stanza stanza, long seq, long now) {
        StandInState.Account sender = from == null || !from.isNodeSet() ? null : state.account(from.getNode());
        String id = stanza.getAttributeValue("id");
        if (sender != null && sender.assurance && id != null) {
            String with = property(stanza, "message.prop.with");
            boolean peer = with != null && !with.startsWith("customerservice") && content(stanza);
            if (peer && seq > 0) {
                send(from, stanza);
            } else {
                ack(from, peer ? with + "_" + id : id, seq, now);
            }
        }
    }

    /** The server's copy of a message: its sequence number added as the property message.prop.seqNo. */
    static Stanza withSeqNo(Stanza stanza, long seq) {
        return withProperty(stanza, "message.prop.seqNo", String.valueOf(seq));
    }

    /** The message with the string property name set to value (in place of one it carried). */
    static Stanza withProperty(Stanza stanza, String name, String value) {
        List<XMLFragment> inner = new ArrayList<>();
        for (XMLFragment f : stanza.getInnerFragments()) {
            if (f instanceof XMLElement && "properties".equals(((XMLElement) f).getName())
                    && PROPERTIES_NS.equals(((XMLElement) f).getNamespaceURI())) {
                XMLElement props = (XMLElement) f;
                List<XMLFragment> all = new ArrayList<>(props.getInnerFragments());
                all.removeIf(p -> p instanceof XMLElement && name.equals(text((XMLElement) p, "name")));
                all.add(new XMLElementBuilder("property", PROPERTIES_NS)
                        .startInnerElement("name", PROPERTIES_NS).addText(name).endInnerElement()
                        .startInnerElement("value", PROPERTIES_NS).addAttribute("type", "string")
                        .addText(value).endInnerElement().build());
                f = new XMLElement(props.getNamespaceURI(), props.getName(), props.getNamespacePrefix(),
                        props.getAttributes(), all);
            }
            inner.add(f);
        }
        return new Stanza(stanza.getNamespaceURI(), stanza.getName(), stanza.getNamespacePrefix(),
                stanza.getAttributes(), inner);
    }

    /**
     * A presence as its client sent it (before Vysper rebuilds it without its id and children): a sender
     * registered for reliability gets a server receipt of type "presence" for its id, on its
     * session; an "unavailable" one (the client going) gets none. A "subscribe" one's status is
     * kept for its relayed copies. A group message's id is noted with its sender. The client's
     * first available presence (it comes online) brings it the requests to it still unanswered and
     * the refusals kept for it, as Vysper keeps none for a user who is offline; an available presence
     * brings it, in order, the stanzas {@link #deliver} kept for its user.
     */
    void clientStanza(SessionContext session, Stanza stanza) {
        String id = stanza.getAttributeValue("id");
        Entity from = session.getInitiatingEntity();
        List<XMLElement> status = stanza.getInnerElementsNamed("status");
        if ("subscribe".equals(stanza.getAttributeValue("type")) && from != null && stanza.getTo() != null
                && !status.isEmpty()) {
            notes.put(noteKey(from, stanza.getTo()), status.get(0));
        }
        if ("message".equals(stanza.getName()) && "groupchat".equals(stanza.getAttributeValue("type")) && id != null
                && from != null) {
            groupSenders.put(id, from.getNode());
        }
        if ("presence".equals(stanza.getName()) && id != null && !"unavailable".equals(stanza.getAttributeValue("type"))
                && from != null && state.account(from.getNode()).assurance) {
            session.getResponseWriter().write(receipt(from, id, "presence", session.nextSequenceValue(), System.currentTimeMillis()));
        }
        for (XMLElement x : "presence".equals(stanza.getName()) && from != null
                ? stanza.getInnerElementsNamed("x", CLEAN_UNREAD_NS) : Collections.<XMLElement>emptyList()) {
            if (x.getFirstInnerText() != null) {
                cleanUnread(from.getNode(), x.getFirstInnerText().getText());
            }
        }
        if ("presence".equals(stanza.getName()) && stanza.getAttributeValue("type") == null && stanza.getTo() == null
                && from != null) {
            ResourceRegistry registry = session.getServerRuntimeContext().getResourceRegistry();
            String resource = registry.getUniqueResourceForSession(session);
            boolean first = !ResourceState.isAvailable(registry.getResourceState(resource));
            for (Map.Entry<String, Stanza> request : requests.entrySet()) {
                if (first && request.getKey().endsWith(">" + from.getBareJID().getFullQualifiedName())) {
                    send(new EntityImpl(from.getBareJID(), resource), request.getValue());
                    if (!"subscribe".equals(request.getValue().getAttributeValue("type"))) {
                        requests.remove(request.getKey(), request.getValue());
                    }
                }
            }
            synchronized (kept) {
                present.add(session);
                List<Stanza> mine = kept.remove(from.getBareJID());
                for (Stanza s : mine == null ? Collections.<Stanza>emptyList() : mine) {
                    session.getResponseWriter().write(s);
                }
            }
        }
    }

    /** The user read the session the presence names up to its last message. */
    private void cleanUnread(String user, String base64) {
        try {
            StandInState.Session s = state.existingSession(Akeychat.ChatSessionCleanUnreadPresence
                    .parseFrom(Base64.getDecoder().decode(base64)).getSessionId());
            if (s != null) {
                synchronized (s) {
                    s.readSeqNo.put(user, s.lastSeqNo);
                }
            }
        } catch (IllegalArgumentException | InvalidProtocolBufferException e) {
            // not a session the server can read
        }
    }

    private static String noteKey(Entity from, Entity to) {
        return from.getBareJID().getFullQualifiedName() + ">" + to.getBareJID().getFullQualifiedName();
    }

    /** A server receipt for the stanza keyed key, of the given type ("message", "presence"). */
    private Stanza receipt(Entity to, String key, String type, String seq, long now) {
        return new StanzaBuilder("message", "jabber:client")
                .addAttribute("from", server.getFullQualifiedName())
                .addAttribute("to", to.getFullQualifiedName())
                .addAttribute("id", "receipt-" + seq + "-" + now)
                .startInnerElement("received", RECEIPTS_NS_2)
                .addAttribute("id", key)
                .addAttribute("type", type)
                .addAttribute("timestamp", String.valueOf(now))
                .endInnerElement()
                .build();
    }

    /** A server receipt for the message keyed key, sent to its sender. */
    private void ack(Entity from, String key, long seq, long now) {
        send(from, receipt(from, key, "message", String.valueOf(seq), now));
    }

    private void send(Entity to, Stanza stanza) {
        try {
            delegate.relay(to, stanza, IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
        } catch (DeliveryException e) {
            // the receiver is gone; a sender resends what it has not seen acknowledged
        }
    }

    /**
     * Hands the stanza to the user (bare JID) now when a device of hers has sent its available presence,
     * else keeps it, after those kept before, until her next one ({@link #clientStanza}): Vysper drops a
     * message to a user with no bound resource, and hands one to a device that has bound its resource but
     * not yet sent its presence, before its client may be listening.
     */
    void deliver(Entity user, Stanza stanza) {
        synchronized (kept) {
            for (String resource : registry.getBoundResources(user, true)) {
                if (present.contains(registry.getSessionContext(resource))) {
                    send(user, stanza);
                    return;
                }
            }
            kept.computeIfAbsent(user.getBareJID(), k -> new ArrayList<>()).add(stanza);
        }
    }

    /** A Smack JivePropertiesExtension value, or null. */
    static String property(Stanza stanza, String name) {
        for (XMLElement props : stanza.getInnerElementsNamed("properties")) {
            if (!PROPERTIES_NS.equals(props.getNamespaceURI())) {
                continue;
            }
            for (XMLElement p : props.getInnerElementsNamed("property")) {
                String n = text(p, "name");
                if (name.equals(n)) {
                    return text(p, "value");
                }
            }
        }
        return null;
    }

    /** The value of the named app property in a kept message's XML, or null. */
    static String property(String xml, String name) {
        Matcher m = Pattern.compile("<name>" + Pattern.quote(name) + "</name>\\s*<value[^>]*>([^<]*)<").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    static String text(XMLElement parent, String child) {
        for (XMLElement e : parent.getInnerElementsNamed(child)) {
            StringBuilder sb = new StringBuilder();
            for (XMLText t : e.getInnerTexts()) {
                sb.append(t.getText());
            }
            return sb.toString();
        }
        return null;
    }

    /** The XML of the session's messages, oldest first (sequence number = index + 1). */
    public List<String> messages(String sessionId) {
        List<String> list = messages.get(sessionId);
        if (list == null) {
            return new ArrayList<>();
        }
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    /** Whether the message of this id was read: its reader's read receipt was relayed. */
    boolean read(String id) {
        return read.contains(id);
    }

    /** The XML of the reports taken in by customerservice.<domain>, oldest first. */
    public List<String> reports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

        /** The stanza ids clients acknowledged to the server. */
    public List<String> clientReceipts() {
        synchronized (clientReceipts) {
            return new ArrayList<>(clientReceipts);
        }
    }
}
