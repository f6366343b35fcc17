// Stands in for: the app's XMPP server's group take-back service (gremotedestroy.<domain>).
package stub.server.xmpp;

import com.alibaba.fastjson.JSONObject;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xml.fragment.XMLElementBuilder;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.state.resourcebinding.ResourceRegistry;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import stub.server.StandInState;

/**
 * The service "gremotedestroy.<domain>", beside the chat relay's remotedestroy and mucmessagestatus.
 * A take-back of a member (ctrl remote_destroy, JSON body mucroom, messageid; or bulk_remote_destroy,
 * JSON body mucroom, messageidlist) is acknowledged to her, the messages it names are no longer
 * served to any member of the group's session, and each other member gets the command as a
 * groupchat message of the room from her occupant JID (properties message.prop.id, type, with the
 * room, ctrl.msgtype): remote_destroy with her body, bulk_remote_destroy with the JSON body destroy_msgs_id_list_key (a
 * list reaches her own devices too, which hide their copies only then). A member's receipt
 * (muc_remote_destroy_receipts, or muc_not_really_remote_destroy_receipts for a message she doesn't
 * hold) is told to the one who took the message back: muc_someone_destroyed_receipts, then
 * muc_all_destroyed_receipts once every other member answered (JSON body mucroom, messageid).
 */
final class GroupTakeBack {

    private final ChatRelay chats;
    private final StandInState state;
    private final ResourceRegistry registry;
    /** Who took each group message back, by its id. */
    private final Map<String, String> takers = new ConcurrentHashMap<>();
    /** The members who answered each take-back, by message id. */
    private final Map<String, Set<String>> answered = new ConcurrentHashMap<>();

    GroupTakeBack(ChatRelay chats, StandInState state, ResourceRegistry registry) {
        this.chats = chats;
        this.state = state;
        this.registry = registry;
    }

    /** Takes a message to "gremotedestroy.<domain>" in; false for any other. */
    boolean take(Entity receiver, Stanza stanza) {
        if (receiver == null || receiver.isNodeSet() || !("gremotedestroy." + state.getDomain()).equals(receiver.getDomain())) {
            return false;
        }
        chats.acknowledge(stanza.getFrom(), stanza, 0, System.currentTimeMillis());
        Entity from = stanza.getFrom();
        String type = ChatRelay.property(stanza, "message.prop.ctrl.msgtype");
        String body = ChatRelay.text(stanza, "body");
        JSONObject json = body == null ? null : JSONObject.parseObject(body);
        StandInState.Group group = json == null ? null : state.group(json.getString("mucroom"));
        if (from == null || group == null || !group.members.contains(from.getNode())) {
            return true;
        }
        List<String> members;
        synchronized (group.members) {
            members = new ArrayList<>(group.members);
        }
        String id = json.getString("messageid");
        if ("muc_remote_destroy_receipts".equals(type) || "muc_not_really_remote_destroy_receipts".equals(type)) {
            String taker = takers.get(id);
            Set<String> answers = answered.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet());
            answers.add(from.getNode());
            if (taker != null) {
                boolean all = members.stream().allMatch(m -> m.equals(taker) || answers.contains(m));
                JSONObject status = new JSONObject();
                status.put("mucroom", group.name);
                status.put("messageid", Collections.singletonList(id));
                chats.deliver(new EntityImpl(taker, state.getDomain(), null), new StanzaBuilder("message", "jabber:client")
                        .addAttribute("from", "gremotedestroy." + state.getDomain())
                        .addAttribute("to", taker + "@" + state.getDomain())
                        .startInnerElement("body", "jabber:client").addText(status.toJSONString()).endInnerElement()
                        .addPreparedElement(properties("message.prop.ctrl.msgtype",
                                all ? "muc_all_destroyed_receipts" : "muc_someone_destroyed_receipts")).build());
            }
            return true;
        }
        boolean list = "bulk_remote_destroy".equals(type);
        List<String> ids = list ? json.getJSONArray("messageidlist").toJavaList(String.class) : Collections.singletonList(id);
        List<String> xml = chats.messages(group.name);
        for (int i = 0; i < xml.size(); i++) {
            if (ids.contains(ChatRelay.property(xml.get(i), "message.prop.id"))) {
                for (String m : members) {
                    state.session(group.name).delete(m, Collections.singleton(i + 1L));
                }
            }
        }
        if (!list) {
            takers.put(id, from.getNode());
        } else {
            JSONObject command = new JSONObject();
            command.put("destroy_msgs_id_list_key", ids);
            body = command.toJSONString();
        }
        String room = group.name + "@conference." + state.getDomain();
        Stanza command = new StanzaBuilder("message", "jabber:client")
                .addAttribute("from", room + "/" + from.getNode())
                .addAttribute("type", "groupchat")
                .addAttribute("id", stanza.getAttributeValue("id"))
                .startInnerElement("body", "jabber:client").addText(body).endInnerElement()
                .addPreparedElement(properties("message.prop.id", ids.get(0), "message.prop.type", "message.prop.type.ctrl",
                        "message.prop.with", room, "message.prop.ctrl.msgtype", type)).build();
        for (String m : members) {
            if (list || !m.equals(from.getNode())) {
                toMember(m, command);
            }
        }
        return true;
    }

    /** The app's properties extension with these names and string values. */
    private static XMLElement properties(String... namesAndValues) {
        XMLElementBuilder properties = new XMLElementBuilder("properties", ChatRelay.PROPERTIES_NS);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            properties.startInnerElement("property", ChatRelay.PROPERTIES_NS)
                    .startInnerElement("name", ChatRelay.PROPERTIES_NS).addText(namesAndValues[i]).endInnerElement()
                    .startInnerElement("value", ChatRelay.PROPERTIES_NS).addAttribute("type", "string")
                    .addText(namesAndValues[i + 1]).endInnerElement().endInnerElement();
        }
        return properties.build();
    }

    /**
     * Hands the command to each device of the member (Vysper takes no groupchat message to a
     * bare JID), or to the member herself when none is online.
     */
    private void toMember(String member, Stanza command) {
        Entity user = new EntityImpl(member, state.getDomain(), null);
        List<String> resources = registry.getBoundResources(user, true);
        for (String resource : resources) {
            Entity device = new EntityImpl(user, resource);
            chats.deliver(device, StanzaBuilder.createForwardStanza(command, command.getFrom(), device));
        }
        if (resources.isEmpty()) {
            chats.deliver(user, StanzaBuilder.createForwardStanza(command, command.getFrom(), user));
        }
    }
}
