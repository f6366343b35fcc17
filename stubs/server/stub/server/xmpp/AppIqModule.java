// Stands in for: the app's own IQs on its XMPP server (key bundles, sync, sessions, groups,
// users, upload tokens, push and reliability registration).
package stub.server.xmpp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.google.protobuf.MessageLite;

import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.delivery.failure.DeliveryException;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Affiliation;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Conference;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Room;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.response.ServerErrorResponses;
import org.apache.vysper.xmpp.protocol.StreamErrorCondition;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.stanza.StanzaErrorCondition;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.LongStream;

import stub.server.StandInState;

/**
 * The app's IQs, each answered from the servers' state. Namespaces and payloads are those the
 * classes in app.smack write and parse: a JSON or Base64 protobuf "req", a Base64 protobuf (or
 * JSON) "result".
 */
public class AppIqModule extends DefaultModule {

    static final String MSG = "http://messenger.example/protocol/xmpp/iq/";
    static final String AK = "http://akey.im/protocol/xmpp/iq/";

    // sync module keys, as the client numbers them
    static final int MY_PUBLIC_INFO = 1;
    static final int MY_PRIVATE_INFO = 2;
    static final int AKEY_XIAOMI = 3;
    static final int FRIENDS_LIST = 4;
    static final int GROUPS_LIST = 5;
    static final int CHANNEL_INFO = 7;
    static final int GLOBAL_CONF = 8;

    /** The assistant account every user has, under the name the app keeps and loads it by. */
    public static final String ASSISTANT = "customerservice";

    private final StandInState state;
    private final ChatRelay chats;
    private final Conference conference;
    private final List<AppIqHandler> handlers = new ArrayList<>();
    /** SMS codes the server "sent" over XMPP: request id to {phone, code}. */
    final Map<String, String[]> smsSent = new java.util.concurrent.ConcurrentHashMap<>();
    volatile ServerRuntimeContext context;
    private final SessionIqs sessions;

    public AppIqModule(StandInState state, ChatRelay chats, Conference conference) {
        this.state = state;
        this.chats = chats;
        this.conference = conference;
        new SecurityIqs(this, state);
        sessions = new SessionIqs(this, state);
        GroupInfoIqs.register(this, state);
        ChatSessionIqs.register(this, chats);
        add("keysbundlequery", MSG + "keysbundlequery", (user, el, req) -> {
            StandInState.Account me = account(user);
            return base64(Akeychat.E2EKeyBundleQueryResponse.newBuilder()
                    .setResult(ok()).setKeybundle(me.keys).build());
        });
        add("friendkeybundle", MSG + "friendkeybundle", (user, el, req) -> {
            StandInState.Account other = account(json(req).getString("username"));
            return base64(Akeychat.FriendE2EKeyBundleQueryResponse.newBuilder()
                    .setResult(ok()).setKeybundle(other.publicKeys()).build());
        });
        add("mucroomkeybundle", MSG + "mucroomkeybundle", (user, el, req) -> {
            StandInState.Group g = memberGroup(user, json(req).getString("mucroomname"));
            return base64(Akeychat.MucroomE2EKeyBundleQueryResponse.newBuilder()
                    .setResult(ok()).setKeybundle(g.keys).build());
        });
        add("syncinfo", MSG + "syncinfo", (user, el, req) -> base64(sync(account(user), json(req))));
        add("allinfocheck", AK + "allinfocheck", (user, el, req) -> {
            StandInState.Account me = account(user);
            return base64(Akeychat.AllInfoCheckResponse.newBuilder().setResult(ok())
                    .setPublicInfoMessageMd5(md5(publicInfo(me)))
                    .setPrivateInfoMessageMd5(md5(privateInfo(me)))
                    .setAkeyXiaomiInfoMessageMd5(md5(assistant()))
                    .setFriendsMessageMd5(md5(friends(me)))
                    .setMucroomsMessageMd5(md5(groups(me)))
                    .build());
        });
        add("mucroom", MSG + "mucroom#requestlist", (user, el, req) -> {
            JSONArray list = new JSONArray();
            for (StandInState.JoinRequest r : state.joinRequests()) {
                StandInState.Group g = state.group(r.group);
                boolean manages = g != null && (user.equals(g.owner) || g.managers.contains(user));
                if (!manages && !user.equals(r.requester)) {
                    continue;
                }
                StandInState.Account requester = state.account(r.requester);
                JSONObject o = new JSONObject();
                o.put("mucroom", r.group);
                o.put("direction", user.equals(r.requester) ? "to" : "from");
                o.put("requester", r.requester);
                o.put("reason", r.reason);
                o.put("nickname", requester != null ? requester.nickname : r.requester);
                o.put("avatar", "");
                list.add(o);
            }
            return list.toJSONString();
        });
        add("getchatsession", AK + "getchatsession", (user, el, req) -> {
            Akeychat.ChatSessionRequest request = Akeychat.ChatSessionRequest.parseFrom(Base64.getMimeDecoder().decode(req));
            StandInState.Session s = state.existingSession(request.getSessionId());
            Akeychat.ChatSessionResponse.Builder b = Akeychat.ChatSessionResponse.newBuilder().setResult(ok());
            if (s != null) {
                b.setChatSession(sessionInfo(user, s));
            }
            if (!request.hasSessionId()) {
                // the session sync: each kept session of the user that the device did not name
                // (and whose history the user did not clear) is added
                Akeychat.ChangedMessageSyncResponse.Builder changed = Akeychat.ChangedMessageSyncResponse.newBuilder();
                for (StandInState.Session kept : state.sessions()) {
                    if (takesPart(user, kept) && kept.lastSeqNo > kept.clearedSeqNo.getOrDefault(user, 0L)
                            && !request.getKnownSessionIdsList().contains(kept.id)) {
                        changed.addAddedSessionList(sessionInfo(user, kept));
                    }
                }
                b.setChangedSessions(changed);
            }
            return base64(b.build());
        });
        add("assurance", AK + "assurance", (user, el, req) -> {
            String op = req == null ? "add" : json(req).getString("operation");
            account(user).assurance = !"remove".equals(op) && !"delete".equals(op);
            if (account(user).assurance) {
                // the client's login flow ends with this registration: it is told the licence terms
                pushLicense(user);
            }
            return null;
        });
        add("channelquery", MSG + "channelquery", (user, el, req) -> {
            JSONObject r = json(req);
            String key = r.getString("channel");
            boolean byId = r.getString("querytype") == null
                    || Akeychat.ChannelQueryRequestType.ChannelInnerIdType.name().equals(r.getString("querytype"));
            Akeychat.ChannelQueryResponse.Builder b = Akeychat.ChannelQueryResponse.newBuilder().setResult(ok());
            for (StandInState.Channel c : state.channels()) {
                if (key != null && (key.equals(c.innerId) || !byId && c.name.contains(key))) {
                    b.addChannels(channelInfo(c));
                }
            }
            return base64(b.build());
        });
        add("subscribechannel", AK + "subscribechannel", (user, el, req) -> {
            String innerId = Akeychat.SubscribeChannelRequest.parseFrom(Base64.getMimeDecoder().decode(req)).getInnerId();
            StandInState.Channel c = state.channel(innerId);
            if (c == null) {
                throw new AppIqHandler.Refused(StanzaErrorCondition.ITEM_NOT_FOUND, "no such channel: " + innerId);
            }
            StandInState.Account me = account(user);
            if (c.followers.add(user)) {
                me.channelsVersion = state.nextVersion();
            }
            // the follower's clients learn of it by a presence from the domain carrying the channel
            Akeychat.ChannelSubscribePrecense p = Akeychat.ChannelSubscribePrecense.newBuilder()
                    .setChannelInfo(channelInfo(c)).setSubscriberChannelsVersioncode(me.channelsVersion).build();
            Entity receiver = new EntityImpl(user, state.getDomain(), null);
            Stanza presence = new StanzaBuilder("presence", "jabber:client")
                    .addAttribute("from", state.getDomain())
                    .addAttribute("to", receiver.getFullQualifiedName())
                    .startInnerElement("x", AK + "subscribechannel").addText(base64(p)).endInnerElement().build();
            context.getStanzaRelay().relay(receiver, presence, IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
            return base64(Akeychat.SubscribeChannelResponse.newBuilder().setResult(ok()).build());
        });
        add("channelarticlehistory", MSG + "channelarticlehistory", (user, el, req) -> {
            JSONObject r = json(req);
            StandInState.Channel c = state.channel(r.getString("innerid"));
            List<Akeychat.Article> all = c == null ? new ArrayList<>() : new ArrayList<>(c.articles);
            java.util.Collections.reverse(all);
            // index counts from 1 (the client asks 1, then the fetched count plus one), newest first
            int from = (int) Math.min(Math.max(0, r.getLongValue("index") - 1), all.size());
            int to = (int) Math.min(all.size(), from + Math.max(0, r.getLongValue("len")));
            return base64(Akeychat.ChannelArticleHistoryQueryResponse.newBuilder().setResult(ok())
                    .setTotalCount(all.size()).addAllArticles(all.subList(from, to)).build());
        });
        add("privateinfo", MSG + "privateinfo#pushstatus", (user, el, req) -> {
            StandInState.Account me = account(user);
            JSONObject r = json(req);
            me.privateSettings.put("pushstatus:" + r.getString("with"), r.get("pushstatus"));
            Map<String, String> out = privateChanged(me);
            // the app takes the new state from this push, also on the device that set it
            sessions.privateInfoChanged(user, true);
            return out;
        });
        add("privateinfo", MSG + "privateinfo#set", (user, el, req) -> {
            StandInState.Account me = account(user);
            JSONObject r = json(req);
            me.privateSettings.put(String.valueOf(r.getString("key")), String.valueOf(r.get("value")));
            Map<String, String> out = privateChanged(me);
            sessions.privateInfoChanged(user, false);
            return out;
        });
        // SetSecurityPhoneIQ: a get {"phonenum"} "sends" an SMS code and answers {"reqid"}; a set
        // {"smscode","reqid"} binds that phone; the reply's texts: "success", the private version.
        add("securityphone", AK + "securityphone", (user, el, req) -> {
            StandInState.Account me = account(user);
            JSONObject r = json(req);
            if (r.getString("reqid") == null) {
                return smsRequest(r.getString("phonenum"));
            }
            String[] sent = smsSent.get(r.getString("reqid"));
            if (sent == null || !sent[1].equals(r.getString("smscode"))) {
                throw new AppIqHandler.Refused(StanzaErrorCondition.NOT_ACCEPTABLE, "wrong sms code");
            }
            smsSent.remove(r.getString("reqid"));
            me.securityPhone = sent[0];
            return privateChanged(me);
        });
        // CancelSecurityPhoneIQ: a get (no req) "sends" a code to the bound phone and answers
        // {"reqid"}; a set {"smscode","reqid"} removes the phone; the reply's text: "success".
        add("cancelsecurityphone", AK + "cancelsecurityphone", (user, el, req) -> {
            StandInState.Account me = account(user);
            if (req == null) {
                return smsRequest(me.securityPhone);
            }
            JSONObject r = json(req);
            String[] sent = smsSent.get(String.valueOf(r.getString("reqid")));
            if (sent == null || !sent[0].equals(me.securityPhone) || !sent[1].equals(r.getString("smscode"))) {
                throw new AppIqHandler.Refused(StanzaErrorCondition.NOT_ACCEPTABLE, "wrong sms code");
            }
            smsSent.remove(r.getString("reqid"));
            me.securityPhone = null;
            me.privateVersion++;
            return "success";
        });
        // UserPropertiesIq: {key: "on"/"off"}; the reply's texts are read in turn: "success", then
        // the new private-info version. The user's other sessions are told.
        add("userproperties", AK + "userpropertiesset", (user, el, req) -> {
            StandInState.Account me = account(user);
            me.privateSettings.putAll(json(req));
            Map<String, String> out = privateChanged(me);
            sessions.privateInfoChanged(user, false);
            return out;
        });
        // UserExpPropertiesIq: {"name": friend, "alias": remark}; the reply's texts are read in
        // turn: "success", then the new private-info version.
        add("userexproperties", AK + "userexpropertiesset", (user, el, req) -> {
            StandInState.Account me = account(user);
            JSONObject r = json(req);
            me.privateSettings.put("alias:" + r.getString("name"), String.valueOf(r.get("alias")));
            return privateChanged(me);
        });
        // SearchSwitchIQ: "on"/"off" for phonesearch or akeyidsearch (the other key empty); the
        // reply's texts are read in turn: "success", then the new private-info version.
        add("user", AK + "user#setsearchswitch", (user, el, req) -> {
            StandInState.Account me = account(user);
            JSONObject r = json(req);
            for (String key : new String[]{"phonesearch", "akeyidsearch"}) {
                String value = r.getString(key);
                if (value != null && !value.isEmpty()) {
                    me.privateSettings.put(key, value);
                }
            }
            return privateChanged(me);
        });
        add("multiusersearch", MSG + "multiusersearch", (user, el, req) -> {
            StandInState.Account me = account(user);
            JSONArray names = json(req).getJSONArray("names");
            JSONArray found = new JSONArray();
            for (int i = 0; names != null && i < names.size(); i++) {
                String name = names.getString(i).split("@")[0];
                StandInState.Account a = state.account(name);
                if (a == null && name.startsWith("u")) {
                    a = state.accountByPhone(name.substring(1));
                }
                if (a != null) {
                    JSONObject o = new JSONObject(true);
                    o.put("name", name);
                    o.put("nick", a.nickname);
                    o.put("friend", me.friends.contains(a.username) ? "yes" : "no");
                    found.add(o);
                }
            }
            return found.toJSONString();
        });
        add("userquery", MSG + "userquery", (user, el, req) -> {
            String name = json(req).getString("username");
            return base64(publicUsers(name == null ? new ArrayList<>() : java.util.Collections.singletonList(name)));
        });
        // UserQueryResult: one page of a department's own users ("index" from 1, "len" of them)
        // and, with "ext", its child departments; totalCount counts the department's own users.
        add("departmentuser", MSG + "departmentuser", (user, el, req) -> {
            JSONObject r = json(req);
            long id = r.getLongValue("departmentid");
            Akeychat.PublicUserDepartmentResponse.Builder b = Akeychat.PublicUserDepartmentResponse.newBuilder()
                    .setResult(ok());
            if (r.getBooleanValue("ext")) {
                for (StandInState.Department d : state.departments()) {
                    if (d.parentId == id) {
                        b.addDepartment(Akeychat.Department.newBuilder().setDepartmentId(d.id)
                                .setParentDepartmentId(d.parentId).setName(d.name)
                                .setCount(state.memberCount(d.id)));
                    }
                }
            }
            List<StandInState.Account> members = new ArrayList<>();
            for (StandInState.Account a : state.accounts()) {
                if (a.departmentId == id) {
                    members.add(a);
                }
            }
            members.sort(java.util.Comparator.comparing(a -> a.username));
            int from = Math.max(0, r.getIntValue("index") - 1);
            int len = r.getIntValue("len") > 0 ? r.getIntValue("len") : members.size();
            for (int i = from; i < members.size() && i < from + len; i++) {
                b.addPublicUserList(stranger(members.get(i)));
            }
            return base64(b.setTotalCount(members.size()).build());
        });
        add("strangerquery", MSG + "strangerquery", (user, el, req) -> {
            List<String> names = new ArrayList<>();
            JSONArray arr = json(req).getJSONArray("usernames");
            if (arr != null) {
                for (int i = 0; i < arr.size(); i++) {
                    names.add(arr.getString(i));
                }
            }
            return base64(publicUsers(names));
        });
        add("sessionmessage", MSG + "sessionmessage", (user, el, req) -> {
            Akeychat.ChatSessionMessageGetRequest r = Akeychat.ChatSessionMessageGetRequest.parseFrom(
                    Base64.getMimeDecoder().decode(req));
            StandInState.Session s = chatSession(user, r.getSessionId());
            Akeychat.ChatSessionMessageGetResponse.Builder b = Akeychat.ChatSessionMessageGetResponse.newBuilder()
                    .setResult(ok());
            List<String> xml = chats.messages(s.id);
            long cleared = s.clearedSeqNo.getOrDefault(user, 0L);
            // a negative length asks for the messages before and up to the given one, a positive one
            // for the given one and the len - 1 numbers after it (deleted ones left out, not made up)
            long from = r.getLen() < 0 ? r.getMessageSeqNo() + r.getLen() : r.getMessageSeqNo() - 1;
            for (int i = (int) Math.max(cleared, Math.max(0, from)); i < xml.size(); i++) {
                if (r.getLen() > 0 && i >= from + r.getLen() || r.getLen() < 0 && i >= r.getMessageSeqNo()) {
                    break;
                }
                if (s.deletedBy(user, i + 1L)) {
                    continue;
                }
                b.addMsgs(Akeychat.IMMessage.newBuilder().setSeqNo(i + 1).setContent(xml.get(i)));
            }
            return base64(b.build());
        });
        // DeleteSingleMsgStanza (JSON sessionid, seqnos): those messages of the session are no longer
        // served to the user, whose devices are told by a presence carrying the singlechatmessage#delete
        // extension (its base64 ChatMessageDeletePresence); the reply a ChatMessageDeleteResponse.
        add("singlechatmessage", MSG + "singlechatmessage#delete", (user, el, req) -> {
            JSONObject r = json(req);
            StandInState.Session s = chatSession(user, r.getString("sessionid"));
            List<Long> seqNos = r.getJSONArray("seqnos").toJavaList(Long.class);
            s.delete(user, seqNos);
            Entity receiver = new EntityImpl(user, state.getDomain(), null);
            Stanza presence = new StanzaBuilder("presence", "jabber:client")
                    .addAttribute("from", state.getDomain())
                    .addAttribute("to", receiver.getFullQualifiedName())
                    .startInnerElement("x", "http://akey.im/protocol/xmpp/presence/singlechatmessage#delete")
                    .addText(base64(Akeychat.ChatMessageDeletePresence.newBuilder().setSessionId(s.id)
                            .addAllSeqNos(seqNos).build())).endInnerElement().build();
            context.getStanzaRelay().relay(receiver, presence, IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
            return base64(Akeychat.ChatMessageDeleteResponse.newBuilder().setResult(ok()).build());
        });
        // MsgManagementStanza (JSON sessionid, index 1-based, len, msgids = search text): the
        // session's attachment messages (file, image, audio, video), newest first, one page.
        add("messagemanagement", MSG + "messagemanagement", (user, el, req) -> {
            JSONObject r = json(req);
            StandInState.Session s = state.existingSession(r.getString("sessionid"));
            Akeychat.MessageManagementGetResponse.Builder b = Akeychat.MessageManagementGetResponse.newBuilder()
                    .setResult(ok());
            List<String> found = new ArrayList<>();
            if (s != null && takesPart(user, s)) {
                List<String> xml = chats.messages(s.id);
                long cleared = s.clearedSeqNo.getOrDefault(user, 0L);
                String search = r.getString("msgids");
                for (int i = xml.size() - 1; i >= cleared; i--) {
                    String type = ChatRelay.property(xml.get(i), "message.prop.ctrl.msgtype");
                    if (ChatRelay.FILE_TYPES.contains(type)
                            && !s.deletedBy(user, i + 1L)
                            && (search == null || search.isEmpty() || xml.get(i).contains(search))) {
                        found.add(xml.get(i));
                    }
                }
            }
            int from = Math.max(0, r.getIntValue("index") - 1);
            int len = r.getIntValue("len") > 0 ? r.getIntValue("len") : found.size();
            b.setTotalCount(found.size());
            b.addAllMsgContent(found.subList(Math.min(from, found.size()), Math.min(from + len, found.size())));
            return base64(b.build());
        });
        // ClearAllMsgStanza: the user's history in every session is no longer served; the user's
        // devices are told by a presence carrying the clearall extension, and the reply echoes.
        add("clearallmessage", MSG + "clearallmessage", (user, el, req) -> {
            account(user);
            for (StandInState.Session s : state.sessions()) {
                if (takesPart(user, s)) {
                    s.clearedSeqNo.put(user, s.lastSeqNo);
                    s.readSeqNo.put(user, s.lastSeqNo);
                }
            }
            Entity receiver = new EntityImpl(user, state.getDomain(), null);
            Stanza presence = new StanzaBuilder("presence", "jabber:client")
                    .addAttribute("from", state.getDomain())
                    .addAttribute("to", receiver.getFullQualifiedName())
                    .startInnerElement("x", "http://messenger.example/protocol/xmpp/presence/message#clearall")
                    .endInnerElement().build();
            try {
                context.getStanzaRelay().relay(receiver, presence, IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
            } catch (DeliveryException e) {
                // offline: nothing to tell
            }
            return null;
        });
        add("addfriend", AK + "addfriend", (user, el, req) -> {
            String other = Akeychat.AddFriendRequest.parseFrom(Base64.getMimeDecoder().decode(req)).getUsername();
            other = other.split("@")[0];
            account(other);
            state.makeFriends(user, other);
            notifySubscribed(user, other);
            return base64(Akeychat.AddFriendResponse.newBuilder().setResult(ok()).build());
        });
        add("mucroom", MSG + "mucroom#create", (user, el, req) -> {
            JSONObject r = json(req);
            String name = r.getString("mucroom");
            if (name == null || state.group(name) != null) {
                throw new AppIqHandler.Refused(StanzaErrorCondition.CONFLICT, "group exists: " + name);
            }
            StandInState.Group g = state.addGroup(name, r.getString("subject"), user);
            g.security = !Boolean.FALSE.equals(r.getBoolean("security"));
            JSONArray members = r.getJSONArray("members");
            for (int i = 0; members != null && i < members.size(); i++) {
                String m = members.getString(i).split("@")[0];
                if (state.account(m) != null) {
                    g.members.add(m);
                }
            }
            Room room = room(g);
            synchronized (g.members) {
                for (String m : g.members) {
                    if (!m.equals(user)) {
                        invite(room, user, m, r.getString("invitemsg"));
                    }
                }
            }
            return null;
        });
        add("mucroom", MSG + "mucroom#joinall", (user, el, req) -> {
            Entity me = new EntityImpl(user, state.getDomain(), null);
            List<String> resources = context.getResourceRegistry().getBoundResources(me, true);
            for (StandInState.Group g : state.groupsOf(user)) {
                Room room = room(g);
                for (String resource : resources) {
                    Entity full = new EntityImpl(me, resource);
                    if (!room.isInRoom(full)) {
                        room.addOccupant(full, room.isInRoom(user) ? user + "." + resource : user);
                    }
                }
            }
            return null;
        });
        add("mucroom", MSG + "mucroom#invite", (user, el, req) -> {
            JSONObject r = json(req);
            StandInState.Group g = memberGroup(user, r.getString("mucroom"));
            JSONArray members = r.getJSONArray("members");
            for (int i = 0; members != null && i < members.size(); i++) {
                String m = members.getString(i).split("@")[0];
                if (state.account(m) != null) {
                    g.members.add(m);
                }
            }
            return groupChanged(g);
        });
        add("mucroom", MSG + "mucroom#kick", (user, el, req) -> {
            JSONObject r = json(req);
            StandInState.Group g = memberGroup(user, r.getString("mucroom"));
            if (!user.equals(g.owner) && !g.managers.contains(user)) {
                throw new AppIqHandler.Refused(StanzaErrorCondition.FORBIDDEN, "not a manager");
            }
            JSONArray members = r.getJSONArray("members");
            List<String> kicked = new ArrayList<>();
            for (int i = 0; members != null && i < members.size(); i++) {
                String m = members.getString(i).split("@")[0];
                if (g.members.remove(m)) {
                    g.managers.remove(m);
                    kicked.add(m);
                }
            }
            Map<String, String> out = groupChanged(g);
            for (String m : kicked) {
                memberLeft(g, m, user, "kick");
            }
            return out;
        });
        add("mucroom", MSG + "mucroom#quit", (user, el, req) -> {
            StandInState.Group g = memberGroup(user, json(req).getString("mucroom"));
            g.members.remove(user);
            g.managers.remove(user);
            Map<String, String> out = groupChanged(g);
            memberLeft(g, user, user, "quit");
            return out;
        });
        add("mucroom", MSG + "mucroom#destroy", (user, el, req) -> {
            StandInState.Group g = memberGroup(user, json(req).getString("mucroom"));
            if (!user.equals(g.owner)) {
                throw new AppIqHandler.Refused(StanzaErrorCondition.FORBIDDEN, "not the owner");
            }
            state.removeGroup(g.name);
            return groupChanged(g);
        });
        add("mucroom", MSG + "mucroom#query", (user, el, req) -> {
            StandInState.Group g = state.group(String.valueOf(json(req).getString("mucroomname")).split("@")[0]);
            Akeychat.StrangerMucroomsResponse.Builder b = Akeychat.StrangerMucroomsResponse.newBuilder().setResult(ok());
            if (g != null) {
                Akeychat.MucroomBasicSearchInfo.Builder info = Akeychat.MucroomBasicSearchInfo.newBuilder()
                        .setMucroom(Akeychat.MucRoomInfo.newBuilder().setMucroommname(g.name)
                                .setVersioncode(g.version).setSubject(g.subject).setOwner(g.owner)
                                .setMemberCount(g.members.size()))
                        .setIsMember(g.members.contains(user));
                StandInState.Account owner = state.account(g.owner);
                if (owner != null) {
                    info.setOwner(stranger(owner));
                }
                b.addMucrooms(info);
            }
            return base64(b.build());
        });
        // PublicMucQueryIQ: a Base64 PublicMucGetRequest; the groups whose name or subject holds
        // the filter (only public ones when checkPublicSwitch), a page from the 1-based index.
        add("publicmuc", MSG + "publicmuc", (user, el, req) -> {
            Akeychat.PublicMucGetRequest r = Akeychat.PublicMucGetRequest.parseFrom(Base64.getMimeDecoder().decode(req));
            List<StandInState.Group> found = new ArrayList<>();
            for (StandInState.Group g : state.groups()) {
                if ((g.isPublic || !r.getCheckPublicSwitch())
                        && (g.name.contains(r.getFilter()) || String.valueOf(g.subject).contains(r.getFilter()))) {
                    found.add(g);
                }
            }
            found.sort((x, y) -> x.name.compareTo(y.name));
            Akeychat.PublicMucGetResponse.Builder b = Akeychat.PublicMucGetResponse.newBuilder().setResult(ok())
                    .setTotalCount(found.size());
            long from = Math.max(r.getIndex(), 1) - 1;
            for (long i = from; i < found.size() && i < from + r.getLen(); i++) {
                StandInState.Group g = found.get((int) i);
                Akeychat.MucroomBasicSearchInfo.Builder info = Akeychat.MucroomBasicSearchInfo.newBuilder()
                        .setMucroom(Akeychat.MucRoomInfo.newBuilder().setMucroommname(g.name)
                                .setVersioncode(g.version).setSubject(g.subject).setOwner(g.owner)
                                .setMemberCount(g.members.size()).setSecurity(g.security).setIsPublic(g.isPublic))
                        .setIsMember(g.members.contains(user));
                StandInState.Account owner = state.account(g.owner);
                if (owner != null) {
                    info.setOwner(stranger(owner));
                }
                b.addPublicMucList(info);
            }
            return base64(b.build());
        });
        // MucRoomSubscribeIQ: JSON mucroomname, reason; the request is kept and the group's owner
        // and managers are told by a mucroom_request control message.
        add("mucroom", AK + "mucroom#sub", (user, el, req) -> {
            JSONObject r = json(req);
            StandInState.Group g = state.group(String.valueOf(r.getString("mucroomname")).split("@")[0]);
            if (g == null) {
                throw new AppIqHandler.Refused(StanzaErrorCondition.ITEM_NOT_FOUND, "no such group");
            }
            if (g.members.contains(user)) {
                throw new AppIqHandler.Refused(StanzaErrorCondition.CONFLICT, "already a member");
            }
            state.removeJoinRequest(g.name, user);
            state.addJoinRequest(new StandInState.JoinRequest(g.name, user, r.getString("reason")));
            JSONObject body = new JSONObject(true);
            body.put("mucroomname", g.name);
            body.put("requester", user);
            body.put("reason", r.getString("reason"));
            body.put("direction", "from");
            List<String> managers = new ArrayList<>(g.managers);
            managers.add(g.owner);
            for (String m : managers) {
                controlMessage(m, "mucroom_request", body);
            }
            return "success";
        });
        // MucRoomReplyIQ: a JSON array of {mucroomname, requester, reply}; an owner or manager
        // allows (the requester becomes a member) or rejects a pending request, and the requester
        // is told by a mucroom_reply control message.
        add("mucroom", AK + "mucroom#reply", (user, el, req) -> {
            JSONArray replies = JSONArray.parseArray(req);
            JSONArray versions = new JSONArray();
            long listVersion = 0;
            for (int i = 0; i < replies.size(); i++) {
                JSONObject r = replies.getJSONObject(i);
                StandInState.Group g = memberGroup(user, r.getString("mucroomname"));
                if (!user.equals(g.owner) && !g.managers.contains(user)) {
                    throw new AppIqHandler.Refused(StanzaErrorCondition.FORBIDDEN, "not a manager");
                }
                String requester = String.valueOf(r.getString("requester")).split("@")[0];
                String reply = r.getString("reply");
                if ("ignore".equals(reply)) {
                    continue;
                }
                if (state.removeJoinRequest(g.name, requester) == null) {
                    throw new AppIqHandler.Refused(StanzaErrorCondition.JID_MALFORMED, "MucRoomRequestNotFoundException");
                }
                if ("allow".equals(reply)) {
                    g.members.add(requester);
                    room(g);
                }
                listVersion = Long.parseLong(groupChanged(g).get("versioncode"));
                JSONObject v = new JSONObject(true);
                v.put("roomname", g.name);
                v.put("versioncode", g.version);
                versions.add(v);
                StandInState.Account owner = state.account(g.owner);
                JSONObject body = new JSONObject(true);
                body.put("mucroomname", g.name);
                body.put("requester", requester);
                body.put("reply", reply);
                body.put("ownerjid", g.owner + "@" + state.getDomain());
                body.put("ownernickname", owner != null ? owner.nickname : g.owner);
                body.put("subject", g.subject);
                body.put("description", "{}");
                controlMessage(requester, "mucroom_reply", body);
            }
            Map<String, String> out = new LinkedHashMap<>();
            out.put("result", "success");
            out.put("versioncodelist", versions.toJSONString());
            out.put("mucroomlistversioncode", String.valueOf(listVersion));
            return out;
        });
        // MucVoteCreateIq: a Base64 MucVoteCreateRequest; the vote is kept in the group and
        // announced to its members as a muc_vote message from the room.
        add("mucvote", MSG + "mucvote#create", (user, el, req) -> {
            Akeychat.MucVoteCreateRequest r = Akeychat.MucVoteCreateRequest.parseFrom(Base64.getMimeDecoder().decode(req));
            StandInState.Group g = memberGroup(user, r.getMucroomname());
            if (r.getOptionListCount() < 2 || r.getMaxUserOptionCount() < 1
                    || r.getMaxUserOptionCount() > r.getOptionListCount()) {
                throw new AppIqHandler.Refused(StanzaErrorCondition.BAD_REQUEST, "bad options");
            }
            StandInState.Vote v = new StandInState.Vote(state.nextVersion(), user, r);
            g.votes.put(v.id, v);
            announceVote(g, v);
            return base64(Akeychat.MucVoteCreateResponse.newBuilder().setResult(ok()).setMucVoteId(v.id).build());
        });
        // MucVoteIq: JSON mucroomname, mucvoteid, options (indexes into the option list), feedback;
        // the member's ballot replaces any earlier one.
        add("mucvote", MSG + "mucvote#vote", (user, el, req) -> {
            JSONObject r = json(req);
            StandInState.Group g = memberGroup(user, r.getString("mucroomname"));
            StandInState.Vote v = vote(g, r.getLongValue("mucvoteid"));
            JSONArray options = r.getJSONArray("options");
            if (v.status != Akeychat.TaskStatus.Running || options == null || options.isEmpty()
                    || options.size() > v.request.getMaxUserOptionCount()) {
                throw new AppIqHandler.Refused(StanzaErrorCondition.NOT_ACCEPTABLE, "ballot refused");
            }
            Akeychat.UserMucVoteResult.Builder ballot = Akeychat.UserMucVoteResult.newBuilder().setVoter(user);
            for (int i = 0; i < options.size(); i++) {
                int index = options.getIntValue(i);
                if (index < 0 || index >= v.request.getOptionListCount() || ballot.getOptionIndexList().contains(index)) {
                    throw new AppIqHandler.Refused(StanzaErrorCondition.BAD_REQUEST, "no option " + index);
                }
                ballot.addOptionIndex(index);
            }
            String feedback = r.getString("feedback");
            if (feedback != null) {
                ballot.setFeedback(feedback);
            }
            v.ballots.put(user, ballot.build());
            return base64(Akeychat.MucVoteResponse.newBuilder().setResult(ok()).setMucVoteInfo(voteInfo(g, v, user)).build());
        });
        // MucVoteInfoQueryIq: JSON mucroomname, mucvoteid; the counts are worked out from the ballots.
        add("mucvote", MSG + "mucvote#info", (user, el, req) -> {
            JSONObject r = json(req);
            StandInState.Group g = memberGroup(user, r.getString("mucroomname"));
            StandInState.Vote v = vote(g, r.getLongValue("mucvoteid"));
            return base64(Akeychat.MucVoteInfoQueryResponse.newBuilder().setResult(ok())
                    .setMucVoteInfo(voteInfo(g, v, user)).build());
        });
        // MucReviewCreateIq: a Base64 MucReviewCreateRequest; the review is kept in the group and
        // announced to its members as a muc_review message from the room.
        add("mucreview", MSG + "mucreview#create", (user, el, req) -> {
            Akeychat.MucReviewCreateRequest r = Akeychat.MucReviewCreateRequest.parseFrom(Base64.getMimeDecoder().decode(req));
            StandInState.Group g = memberGroup(user, r.getMucroomname());
            StandInState.Review v = new StandInState.Review(state.nextVersion(), user, r);
            g.reviews.put(v.id, v);
            announceReview(g, v);
            return base64(Akeychat.MucReviewCreateResponse.newBuilder().setResult(ok()).setMucReviewId(v.id).build());
        });
        // MucReviewIq: JSON mucroomname, reviewer, mucreviewid, feedback; the member's feedback
        // replaces any earlier one.
        add("mucreview", MSG + "mucreview#review", (user, el, req) -> {
            JSONObject r = json(req);
            StandInState.Group g = memberGroup(user, r.getString("mucroomname"));
            StandInState.Review v = review(g, r.getLongValue("mucreviewid"));
            String feedback = r.getString("feedback");
            if (v.status != Akeychat.TaskStatus.Running || feedback == null) {
                throw new AppIqHandler.Refused(StanzaErrorCondition.NOT_ACCEPTABLE, "review refused");
            }
            v.feedback.put(user, Akeychat.UserMucReviewResult.newBuilder().setReviewer(user).setFeedback(feedback).build());
            return base64(Akeychat.MucReviewResponse.newBuilder().setResult(ok()).setMucReviewInfo(reviewInfo(g, v, user)).build());
        });
        // MucReviewInfoQueryIq: JSON mucroomname, mucreviewid.
        add("mucreview", MSG + "mucreview#info", (user, el, req) -> {
            JSONObject r = json(req);
            StandInState.Group g = memberGroup(user, r.getString("mucroomname"));
            StandInState.Review v = review(g, r.getLongValue("mucreviewid"));
            return base64(Akeychat.MucReviewInfoQueryResponse.newBuilder().setResult(ok())
                    .setMucReviewInfo(reviewInfo(g, v, user)).build());
        });
        // MucMessageStatusIQ: JSON mucroom, messageid, messagetype; each other member's status from
        // the group's read receipts (only "read" is kept here).
        add("mucmessagestatus", MSG + "mucmessagestatus", (user, el, req) -> {
            JSONObject r = json(req);
            StandInState.Group g = memberGroup(user, r.getString("mucroom"));
            if (!"read".equals(r.getString("messagetype"))) {
                throw new AppIqHandler.Refused(StanzaErrorCondition.FEATURE_NOT_IMPLEMENTED, "no such status type");
            }
            java.util.Set<String> read = g.readBy.getOrDefault(r.getString("messageid"), java.util.Collections.emptySet());
            JSONArray statuses = new JSONArray();
            for (String member : new ArrayList<>(g.members)) {
                if (!member.equals(user)) {
                    JSONObject m = new JSONObject();
                    m.put("username", member);
                    m.put("status", read.contains(member) ? "read" : "unread");
                    statuses.add(m);
                }
            }
            JSONObject out = new JSONObject();
            out.put("return_code", 0);
            out.put("description", "success");
            out.put("mucmemstatus", statuses);
            return out.toJSONString();
        });
        add("publicuser", MSG + "publicuser", (user, el, req) -> {
            Akeychat.PublicUserGetRequest r = Akeychat.PublicUserGetRequest.parseFrom(Base64.getMimeDecoder().decode(req));
            String filter = r.getFilter() == null ? "" : r.getFilter();
            List<StandInState.Account> found = new ArrayList<>();
            for (StandInState.Account a : state.accounts()) {
                // user names are "u" + phone: a match on either is a phone match
                boolean byPhone = a.username.contains(filter) || (a.phone != null && a.phone.contains(filter));
                if (filter.isEmpty() || a.nickname.contains(filter)
                        || (a.akeyid.contains(filter) && searchable(a, "akeyidsearch"))
                        || (byPhone && searchable(a, "phonesearch"))) {
                    found.add(a);
                }
            }
            Akeychat.PublicUserGetResponse.Builder b = Akeychat.PublicUserGetResponse.newBuilder()
                    .setResult(ok()).setTotalCount(found.size());
            // index is the 1-based position of the first user asked for (the next page asks
            // from the count it has + 1)
            long start = Math.max(0, r.getIndex() - 1);
            long end = r.getLen() > 0 ? start + r.getLen() : found.size();
            for (long i = start; i < Math.min(end, found.size()); i++) {
                b.addPublicUserList(stranger(found.get((int) i)));
            }
            return base64(b.build());
        });
        add("uploadtoken", AK + "uploadtoken", (user, el, req) -> base64(Akeychat.GetUploadToketResponse.newBuilder()
                .setResult(ok()).setUploadToken(user + ":" + UUID.randomUUID()).build()));
        add("seaweedfsuploadtoken", AK + "seaweedfsuploadtoken", (user, el, req) -> base64(
                Akeychat.GetSeaweedfsUploadTokenResponse.newBuilder()
                        .setResult(ok()).setFid(UUID.randomUUID().toString().replace("-", "")).build()));
        // OnlineSessionsQueryIQ: the user's other live sessions (not the asking one), by session
        // id and bound resource.
        add("desktopsession", MSG + "onlinedesktopsessions", (user, el, req) -> {
            Akeychat.DesktopSessionGetResponse.Builder b = Akeychat.DesktopSessionGetResponse.newBuilder()
                    .setResult(ok());
            for (SessionContext s : otherSessions(user)) {
                for (String resource : context.getResourceRegistry().getResourcesForSession(s)) {
                    b.addDesktopsessions(Akeychat.DesktopDessionInfo.newBuilder().setSessionid(s.getSessionId())
                            .setUsername(user).setResource(resource));
                }
            }
            return base64(b.build());
        });
        // DeleteSessionRequest: JSON sessionid, absent for all; the user's other session(s) of that
        // id are closed with a conflict stream error. An id of no such session is answered with return code 1.
        add("desktopsession", MSG + "desktopsession#delete", (user, el, req) -> {
            String id = json(req).getString("sessionid");
            boolean ended = false;
            for (SessionContext s : otherSessions(user)) {
                if (id == null || id.equals(s.getSessionId())) {
                    s.getResponseWriter().write(ServerErrorResponses.getStreamError(StreamErrorCondition.CONFLICT,
                            "en", "session ended by the account", null));
                    s.endSession(SessionContext.SessionTerminationCause.STREAM_ERROR);
                    ended = true;
                }
            }
            return base64(ended || id == null ? ok() : Akeychat.OpBaseResult.newBuilder().setReturnCode(1)
                    .setDescription("no such session").build());
        });
        add("licensepay", AK + "licenseorder", (user, el, req) -> {
            Akeychat.LicenseOrderCreateRequest r = Akeychat.LicenseOrderCreateRequest.parseFrom(
                    Base64.getMimeDecoder().decode(req));
            account(user);
            long count = Math.max(1, r.getCount());
            StandInState.License l = state.license();
            long price = r.getOrderType() == Akeychat.OrderType.ACTIVATION_CODE ? l.oneYearVipCodePrice : l.oneYearVipPrice;
            StandInState.Order o = new StandInState.Order(UUID.randomUUID().toString().replace("-", ""), user,
                    r.getOrderType(), r.getPayType(), count, price * count);
            state.addOrder(o);
            String orderStr = "out_trade_no=" + o.id + "&total_amount=" + String.format("%d.%02d", o.totalAmount / 100,
                    o.totalAmount % 100) + "&subject=" + o.type + "&product_code=QUICK_MSECURITY_PAY";
            return base64(Akeychat.LicenseOrderCreateResponse.newBuilder().setResult(ok())
                    .setAlipayInfo(Akeychat.AlipayInfo.newBuilder().setOrderStr(orderStr)).build());
        });
        VoteReviewIqs.register(this);
        CloudFolderIqs.register(this, state, chats);
        new UserIqs(this, state, chats);
        new VipCallIqs(this, state);
    }

    @Override
    public void initialize(ServerRuntimeContext serverRuntimeContext) {
        super.initialize(serverRuntimeContext);
        this.context = serverRuntimeContext;
    }

    /**
     * Tells both users, by a presence carrying a newsubscribe SubscribedMessage, that they are now
     * friends: the subscriber asked, the authorizer was added.
     */
    void notifySubscribed(String subscriber, String authorizer) {
        for (String to : new String[]{subscriber, authorizer}) {
            Entity receiver = new EntityImpl(to, state.getDomain(), null);
            Stanza presence = newsubscribe(Akeychat.SubscribeType.Subscribed, subscriber, authorizer, to);
            try {
                context.getStanzaRelay().relay(receiver, presence, IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
            } catch (DeliveryException e) {
                // offline: the friend list sync brings it
            }
        }
    }

    /**
     * The newsubscribe presence to the user to, carrying a SubscribedMessage of this type and to's
     * friend-list version. In a refusal (UnSubscribed, to the requester) the subscriber is the user
     * who refused: the app takes the other user from the subscriber's info.
     */
    Stanza newsubscribe(Akeychat.SubscribeType type, String subscriber, String authorizer, String to) {
        Akeychat.SubscribedMessage m = Akeychat.SubscribedMessage.newBuilder()
                .setType(type)
                .setSubscriber(subscriber + "@" + state.getDomain())
                .setAuthorizer(authorizer + "@" + state.getDomain())
                .setSubscriberUserinfo(publicInfo(state.account(subscriber))).setAuthorizerUserinfo(publicInfo(state.account(authorizer)))
                .setFriendsVersioncode(state.account(to).friendsVersion).build();
        return new StanzaBuilder("presence", "jabber:client")
                .addAttribute("from", state.getDomain())
                .addAttribute("to", to + "@" + state.getDomain())
                .startInnerElement("x", "http://jabber.org/protocol/newsubscribe")
                .addText(base64(m)).endInnerElement().build();
    }

    /** "Sends" a new SMS code to the phone; the answer carries its request id. */
    private String smsRequest(String phone) throws AppIqHandler.Refused {
        if (phone == null || phone.isEmpty()) {
            throw new AppIqHandler.Refused(StanzaErrorCondition.BAD_REQUEST, "no phone number");
        }
        String reqId = UUID.randomUUID().toString().replace("-", "");
        smsSent.put(reqId, new String[] {phone, String.format("%06d", new java.security.SecureRandom().nextInt(1000000))});
        JSONObject r = new JSONObject();
        r.put("reqid", reqId);
        return r.toJSONString();
    }

    /** The latest SMS code sent over XMPP to this phone number, or null. */
    public String lastSmsCode(String phone) {
        String code = null;
        for (String[] sent : smsSent.values()) {
            if (sent[0].equals(phone)) {
                code = sent[1];
            }
        }
        return code;
    }

    /**
     * Announces the licence terms to the user, as the server does when they change: a presence
     * carrying the Base64 LicensePresenceInfo in the property presence.prop.update.license.config.
     */
    public void pushLicense(String username) throws DeliveryException {
        StandInState.License l = state.license();
        Akeychat.LicensePresenceInfo info = Akeychat.LicensePresenceInfo.newBuilder()
                .setVersioncode(l.version).setOneYearVipPrice(l.oneYearVipPrice)
                .setOneYearVipCodePrice(l.oneYearVipCodePrice).setMaxCodeBuyCount(l.maxCodeBuyCount)
                .setCodeExpiredTime(l.codeExpiredTime).setNormalMiyunCapality(l.normalMiyunCapacity)
                .setVipMiyunCapality(l.vipMiyunCapacity).setMaxNoshotCount(l.maxNoshotCount)
                .setMaxRemoteDestroyCount(l.maxRemoteDestroyCount)
                .setMaxUnstableSessionCount(l.maxUnstableSessionCount).setMaxSipCount(l.maxSipCount).build();
        Entity receiver = new EntityImpl(username, state.getDomain(), null);
        Stanza presence = new StanzaBuilder("presence", "jabber:client")
                .addAttribute("from", state.getDomain())
                .addAttribute("to", receiver.getFullQualifiedName())
                .startInnerElement("properties", "http://www.jivesoftware.com/xmlns/xmpp/properties")
                .startInnerElement("property", "http://www.jivesoftware.com/xmlns/xmpp/properties")
                .startInnerElement("name", "http://www.jivesoftware.com/xmlns/xmpp/properties")
                .addText("presence.prop.update.license.config").endInnerElement()
                .startInnerElement("value", "http://www.jivesoftware.com/xmlns/xmpp/properties")
                .addAttribute("type", "string").addText(base64(info)).endInnerElement()
                .endInnerElement().endInnerElement().build();
        context.getStanzaRelay().relay(receiver, presence, IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
    }

    /**
     * Asks the user's client for its logs, as the server's log collection does: a normal message
     * from the domain whose body is {"start_time","end_time","collect_id"} (JSON), with the
     * properties message.prop.type = message.prop.type.sys and message.prop.sys.msgtype = collect_log.
     */
    public void collectLogs(String username, String collectId, String startTime, String endTime)
            throws DeliveryException {
        JSONObject body = new JSONObject(true);
        body.put("start_time", startTime);
        body.put("end_time", endTime);
        body.put("collect_id", collectId);
        domainMessage(username, body.toJSONString(), "message.prop.type", "message.prop.type.sys",
                "message.prop.sys.msgtype", "collect_log");
    }

    /** A normal message from the domain to the user: the body, and these property name/value pairs. */
    void domainMessage(String username, String body, String... props) throws DeliveryException {
        Entity receiver = new EntityImpl(username, state.getDomain(), null);
        StanzaBuilder b = new StanzaBuilder("message", "jabber:client")
                .addAttribute("from", state.getDomain())
                .addAttribute("to", receiver.getFullQualifiedName())
                .addAttribute("type", "normal")
                .addAttribute("id", UUID.randomUUID().toString())
                .startInnerElement("body", "jabber:client").addText(body).endInnerElement()
                .startInnerElement("properties", "http://www.jivesoftware.com/xmlns/xmpp/properties");
        for (int i = 0; i + 1 < props.length; i += 2) {
            b.startInnerElement("property", "http://www.jivesoftware.com/xmlns/xmpp/properties")
                    .startInnerElement("name", "http://www.jivesoftware.com/xmlns/xmpp/properties")
                    .addText(props[i]).endInnerElement()
                    .startInnerElement("value", "http://www.jivesoftware.com/xmlns/xmpp/properties")
                    .addAttribute("type", "string").addText(props[i + 1]).endInnerElement()
                    .endInnerElement();
        }
        context.getStanzaRelay().relay(receiver, b.endInnerElement().build(), IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
    }

    /**
     * Publishes articles in the channel in one message, each given as title, digest and cover key
     * (its cover picture the file store's file of that key, "" for none): each kept in its history
     * and the message sent to every follower as a
     * chat message from <inner id>@channel.<domain> whose body is the Base64 Akeychat.Articles
     * (message.prop.ctrl.msgtype = articles, message.prop.chattype = channel), kept first as the
     * next of the follower's session with the channel (named as the app names it: both names in
     * order), both copies carrying its sequence number.
     */
    public List<Akeychat.Article> publishArticle(String innerId, String... titleDigestCover) throws DeliveryException {
        StandInState.Channel c = state.channel(innerId);
        long time = System.currentTimeMillis();
        Akeychat.Articles.Builder articles = Akeychat.Articles.newBuilder();
        for (int i = 0; i + 2 < titleDigestCover.length; i += 3) {
            Akeychat.Article article = Akeychat.Article.newBuilder()
                    .setArticleId(UUID.randomUUID().toString().replace("-", "")).setChannelInnerId(innerId)
                    .setChannelName(c.name).setTitle(titleDigestCover[i]).setDigest(titleDigestCover[i + 1])
                    .setTitleImgKey(titleDigestCover[i + 2]).setUpdateTime(time).build();
            c.articles.add(article);
            articles.addArticles(article);
        }
        String body = base64(articles.build());
        synchronized (c.followers) {
            for (String follower : c.followers) {
                Entity receiver = new EntityImpl(follower, state.getDomain(), null);
                String id = UUID.randomUUID().toString();
                StanzaBuilder b = new StanzaBuilder("message", "jabber:client")
                        .addAttribute("from", innerId + "@channel." + state.getDomain())
                        .addAttribute("to", receiver.getFullQualifiedName())
                        .addAttribute("type", "chat")
                        .addAttribute("id", id)
                        .startInnerElement("body", "jabber:client").addText(body).endInnerElement()
                        .startInnerElement("properties", "http://www.jivesoftware.com/xmlns/xmpp/properties");
                String[][] props = {{"message.prop.ctrl.msgtype", "articles"}, {"message.prop.id", id},
                        {"message.prop.chattype", "channel"}, {"message.prop.security", "plain"},
                        {"message.prop.timestamp", String.valueOf(time)},
                        {"message.prop.with", receiver.getFullQualifiedName()}};
                for (String[] prop : props) {
                    b.startInnerElement("property", "http://www.jivesoftware.com/xmlns/xmpp/properties")
                            .startInnerElement("name", "http://www.jivesoftware.com/xmlns/xmpp/properties")
                            .addText(prop[0]).endInnerElement()
                            .startInnerElement("value", "http://www.jivesoftware.com/xmlns/xmpp/properties")
                            .addAttribute("type", "string").addText(prop[1]).endInnerElement()
                            .endInnerElement();
                }
                Stanza message = b.endInnerElement().build();
                long seq = chats.keep(ChatRelay.sessionId(follower, innerId), null, message, time);
                context.getStanzaRelay().relay(receiver, ChatRelay.withSeqNo(message, seq), IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
            }
        }
        return articles.getArticlesList();
    }

    private static Akeychat.ChannelInfo channelInfo(StandInState.Channel c) {
        return Akeychat.ChannelInfo.newBuilder().setInnerId(c.innerId).setVersioncode(c.version).setName(c.name)
                .setChannelId(c.innerId).setTitleImgKey("").setDescription(c.description)
                .setOrganization(c.organization).setOrganizationDescription("").setManager("")
                .setCreateTime(c.createTime).setUpdateTime(c.createTime).build();
    }

    /**
     * A group control message to the user, as the server sends join requests and their replies:
     * a normal message from the domain whose body is the JSON, typed in the properties
     * message.prop.ctrl.msgtype, with message.prop.timestamp.
     */
    private void controlMessage(String username, String type, JSONObject body) {
        Entity receiver = new EntityImpl(username, state.getDomain(), null);
        StanzaBuilder b = new StanzaBuilder("message", "jabber:client")
                .addAttribute("from", state.getDomain())
                .addAttribute("to", receiver.getFullQualifiedName())
                .addAttribute("type", "normal")
                .addAttribute("id", UUID.randomUUID().toString())
                .startInnerElement("body", "jabber:client").addText(body.toJSONString()).endInnerElement()
                .startInnerElement("properties", "http://www.jivesoftware.com/xmlns/xmpp/properties");
        String[][] props = {{"message.prop.ctrl.msgtype", type},
                {"message.prop.timestamp", String.valueOf(System.currentTimeMillis())}};
        for (String[] prop : props) {
            b.startInnerElement("property", "http://www.jivesoftware.com/xmlns/xmpp/properties")
                    .startInnerElement("name", "http://www.jivesoftware.com/xmlns/xmpp/properties")
                    .addText(prop[0]).endInnerElement()
                    .startInnerElement("value", "http://www.jivesoftware.com/xmlns/xmpp/properties")
                    .addAttribute("type", "string").addText(prop[1]).endInnerElement()
                    .endInnerElement();
        }
        try {
            context.getStanzaRelay().relay(receiver, b.endInnerElement().build(), IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
        } catch (DeliveryException e) {
            // offline: the request list IQ brings it
        }
    }

    /** The group's MUC room under conference.<domain>, made if absent; its members affiliated. */
    private Room room(StandInState.Group g) {
        Room room = conference.findOrCreateRoom(new EntityImpl(g.name, "conference." + state.getDomain(), null), g.subject);
        synchronized (g.members) {
            for (String m : g.members) {
                room.getAffiliations().add(new EntityImpl(m, state.getDomain(), null),
                        m.equals(g.owner) ? Affiliation.Owner : Affiliation.Member);
            }
        }
        return room;
    }

    /** A mediated invitation (XEP-0045) from the room to the member, in the owner's name. */
    private void invite(Room room, String owner, String member, String reason) {
        Entity receiver = new EntityImpl(member, state.getDomain(), null);
        StanzaBuilder b = new StanzaBuilder("message", "jabber:client")
                .addAttribute("from", room.getJID().getFullQualifiedName())
                .addAttribute("to", receiver.getFullQualifiedName())
                .startInnerElement("x", "http://jabber.org/protocol/muc#user")
                .startInnerElement("invite", "http://jabber.org/protocol/muc#user")
                .addAttribute("from", owner + "@" + state.getDomain());
        if (reason != null && !reason.isEmpty()) {
            b.startInnerElement("reason", "http://jabber.org/protocol/muc#user").addText(reason).endInnerElement();
        }
        try {
            context.getStanzaRelay().relay(receiver, b.endInnerElement().endInnerElement().build(),
                    IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
        } catch (DeliveryException e) {
            // offline: the group list sync brings it
        }
    }

    /**
     * Tells the group's members and the one who left that member left (reason "kick" or "quit"):
     * an unavailable presence from the room whose muc#user item carries the member's JID, the
     * actor's full JID, the reason and the group's and group list's new version codes.
     */
    private void memberLeft(StandInState.Group g, String member, String actor, String reason) {
        Entity actorJid = new EntityImpl(actor, state.getDomain(), null);
        List<String> actorResources = context.getResourceRegistry().getBoundResources(actorJid, true);
        String actorFull = actorJid.getFullQualifiedName() + "/"
                + (actorResources.isEmpty() ? actor : actorResources.get(0));
        List<String> receivers = new ArrayList<>(Arrays.asList(g.members.toArray(new String[0])));
        receivers.add(member);
        for (String m : receivers) {
            Entity receiver = new EntityImpl(m, state.getDomain(), null);
            Stanza presence = new StanzaBuilder("presence", "jabber:client")
                    .addAttribute("from", g.name + "@conference." + state.getDomain() + "/" + member)
                    .addAttribute("to", receiver.getFullQualifiedName())
                    .addAttribute("type", "unavailable")
                    .startInnerElement("x", "http://jabber.org/protocol/muc#user")
                    .startInnerElement("item", "http://jabber.org/protocol/muc#user")
                    .addAttribute("affiliation", "none").addAttribute("role", "none")
                    .addAttribute("jid", member + "@" + state.getDomain())
                    .addAttribute("versioncode", String.valueOf(g.version))
                    .addAttribute("mucroomlistversioncode", String.valueOf(g.version))
                    .startInnerElement("actor", "http://jabber.org/protocol/muc#user")
                    .addAttribute("jid", actorFull).endInnerElement()
                    .startInnerElement("reason", "http://jabber.org/protocol/muc#user").addText(reason).endInnerElement()
                    .endInnerElement().endInnerElement().build();
            try {
                context.getStanzaRelay().relay(receiver, presence, IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
            } catch (DeliveryException e) {
                // offline: the group list sync brings it
            }
        }
    }

    static StandInState.Vote vote(StandInState.Group g, long id) throws AppIqHandler.Refused {
        StandInState.Vote v = g.votes.get(id);
        if (v == null) {
            throw new AppIqHandler.Refused(StanzaErrorCondition.ITEM_NOT_FOUND, "no such vote: " + id);
        }
        return v;
    }

    static StandInState.Review review(StandInState.Group g, long id) throws AppIqHandler.Refused {
        StandInState.Review v = g.reviews.get(id);
        if (v == null) {
            throw new AppIqHandler.Refused(StanzaErrorCondition.ITEM_NOT_FOUND, "no such review: " + id);
        }
        return v;
    }

    /** The review as the user sees it: every member's feedback, their count, and the user's own. */
    static Akeychat.MucReviewInfo reviewInfo(StandInState.Group g, StandInState.Review v, String user) {
        Akeychat.MucReviewResult.Builder result = Akeychat.MucReviewResult.newBuilder();
        synchronized (v.feedback) {
            result.addAllUserReviewResultList(v.feedback.values()).setTotalCount(v.feedback.size());
            if (v.feedback.containsKey(user)) {
                result.setMyReviewResult(v.feedback.get(user));
            }
        }
        return Akeychat.MucReviewInfo.newBuilder().setMucReviewId(v.id).setMucroomname(g.name)
                .setSubject(v.request.getSubject()).setOriginator(v.originator).setStatus(v.status)
                .addAllAttachmentList(v.request.getAttachmentListList()).setResult(result).build();
    }

    /** The vote as the user sees it: the count of voters and of each option, and their own ballot. */
    static Akeychat.MucVoteInfo voteInfo(StandInState.Group g, StandInState.Vote v, String user) {
        Akeychat.MucVoteCreateRequest r = v.request;
        int[] counts = new int[r.getOptionListCount()];
        Akeychat.MucVoteResult.Builder result = Akeychat.MucVoteResult.newBuilder();
        synchronized (v.ballots) {
            for (Akeychat.UserMucVoteResult ballot : v.ballots.values()) {
                for (int index : ballot.getOptionIndexList()) {
                    counts[index]++;
                }
                result.addUserVoteResultList(ballot);
            }
            result.setTotalCount(v.ballots.size());
            if (v.ballots.containsKey(user)) {
                result.setMyVotedResult(v.ballots.get(user));
            }
        }
        for (int c : counts) {
            result.addOptionCount(c);
        }
        return Akeychat.MucVoteInfo.newBuilder().setMucVoteId(v.id).setMucroomname(g.name)
                .setSubject(r.getSubject()).setOriginator(v.originator).addAllOptionList(r.getOptionListList())
                .setMaxUserOptionCount(r.getMaxUserOptionCount()).setStatus(v.status)
                .addAllAttachmentList(r.getAttachmentListList()).setResult(result).build();
    }

    /**
     * Tells the group's members of a new vote: a groupchat message from the room in the
     * originator's name, its body the Base64 MucVoteMessageInfo, typed muc_vote in its properties.
     */
    private void announceVote(StandInState.Group g, StandInState.Vote v) {
        announce(g, v.originator, "muc_vote", base64(Akeychat.MucVoteMessageInfo.newBuilder().setMucVoteId(v.id)
                .setSubject(v.request.getSubject()).addAllOptionList(v.request.getOptionListList()).build()));
    }

    /** Tells the group's members of a new review, as a vote is told: typed muc_review, the body a MucReviewMessageInfo. */
    private void announceReview(StandInState.Group g, StandInState.Review v) {
        announce(g, v.originator, "muc_review", base64(Akeychat.MucReviewMessageInfo.newBuilder().setMucReviewId(v.id)
                .setSubject(v.request.getSubject()).addAllAttachmentList(v.request.getAttachmentListList()).build()));
    }

    private void announce(StandInState.Group g, String originator, String type, String body) {
        String room = g.name + "@conference." + state.getDomain();
        Map<String, String> props = new LinkedHashMap<>();
        props.put("message.prop.id", UUID.randomUUID().toString());
        props.put("message.prop.with", room);
        props.put("message.prop.chattype", "group");
        props.put("message.prop.ctrl.msgtype", type);
        props.put("message.prop.timestamp", String.valueOf(System.currentTimeMillis()));
        List<String> members;
        synchronized (g.members) {
            members = new ArrayList<>(g.members);
        }
        for (String m : members) {
            Entity member = new EntityImpl(m, state.getDomain(), null);
            // a groupchat message to a bare JID is not delivered: each of the member's resources
            for (String resource : context.getResourceRegistry().getBoundResources(member, true)) {
                Entity receiver = new EntityImpl(member, resource);
                StanzaBuilder b = new StanzaBuilder("message", "jabber:client")
                        .addAttribute("from", room + "/" + originator)
                        .addAttribute("to", receiver.getFullQualifiedName())
                        .addAttribute("type", "groupchat")
                        .addAttribute("id", props.get("message.prop.id"))
                        .startInnerElement("body", "jabber:client").addText(body).endInnerElement()
                        .startInnerElement("properties", "http://www.jivesoftware.com/xmlns/xmpp/properties");
                for (Map.Entry<String, String> p : props.entrySet()) {
                    b.startInnerElement("property", "http://www.jivesoftware.com/xmlns/xmpp/properties")
                            .startInnerElement("name", "http://www.jivesoftware.com/xmlns/xmpp/properties")
                            .addText(p.getKey()).endInnerElement()
                            .startInnerElement("value", "http://www.jivesoftware.com/xmlns/xmpp/properties")
                            .addAttribute("type", "string").addText(p.getValue()).endInnerElement()
                            .endInnerElement();
                }
                try {
                    context.getStanzaRelay().relay(receiver, b.endInnerElement().build(),
                            IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
                } catch (DeliveryException e) {
                    // gone meanwhile: the member is not told
                }
            }
        }
    }

    /** A new group version; the reply the membership IQs give. */
    Map<String, String> groupChanged(StandInState.Group g) {
        g.version = state.nextVersion();
        Map<String, String> out = new LinkedHashMap<>();
        out.put("result", "success");
        out.put("versioncode", String.valueOf(g.version));
        out.put("mucroomlistversioncode", String.valueOf(g.version));
        return out;
    }

    void add(String element, String namespace, AppIqHandler.Answer answer) {
        handlers.add(new AppIqHandler(element, namespace, answer));
    }

    @Override
    public String getName() {
        return "app IQs stand-in";
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
        for (AppIqHandler h : handlers) {
            dictionary.add(new NamespaceHandlerDictionary(h.getNamespace(), h));
        }
    }

    // ------------------------------------------------------------------ answers

    StandInState.Account account(String user) throws AppIqHandler.Refused {
        StandInState.Account a = state.account(user);
        if (a == null) {
            throw new AppIqHandler.Refused(StanzaErrorCondition.ITEM_NOT_FOUND, "no such user: " + user);
        }
        return a;
    }

    /** The kept chat session of this id that the user takes part in; refused when there is none. */
    StandInState.Session chatSession(String user, String id) throws AppIqHandler.Refused {
        StandInState.Session s = state.existingSession(id);
        if (s == null || !takesPart(user, s)) {
            throw new AppIqHandler.Refused(StanzaErrorCondition.ITEM_NOT_FOUND, "no such session");
        }
        return s;
    }

    /** Whether the user takes part in the session: a member of its group (named after it), else one of its two users. */
    private boolean takesPart(String user, StandInState.Session s) {
        StandInState.Group g = state.group(s.id);
        return g != null ? g.members.contains(user) : Arrays.asList(s.id.split("_")).contains(user);
    }

    /** The user's live sessions other than the one asking. */
    java.util.Set<SessionContext> otherSessions(String user) {
        java.util.Set<SessionContext> sessions = new java.util.LinkedHashSet<>(
                context.getResourceRegistry().getSessions(new EntityImpl(user, state.getDomain(), null)));
        sessions.remove(AppIqHandler.session());
        return sessions;
    }

    StandInState.Group memberGroup(String user, String name) throws AppIqHandler.Refused {
        StandInState.Group g = state.group(name == null ? null : name.split("@")[0]);
        if (g == null || !g.members.contains(user)) {
            throw new AppIqHandler.Refused(StanzaErrorCondition.ITEM_NOT_FOUND, "no such group: " + name);
        }
        return g;
    }

    private Akeychat.AllSyncResponse sync(StandInState.Account me, JSONObject req) {
        Akeychat.AllSyncResponse.Builder b = Akeychat.AllSyncResponse.newBuilder();
        JSONArray modules = req.getJSONArray("modules");
        for (int i = 0; modules != null && i < modules.size(); i++) {
            JSONObject m = modules.getJSONObject(i);
            int type = m.getIntValue("type");
            long version = m.getLongValue("versioncode");
            switch (type) {
                case MY_PUBLIC_INFO:
                    if (me.publicVersion > version) {
                        b.setUserPublicSyncResponse(publicInfo(me));
                    }
                    break;
                case MY_PRIVATE_INFO:
                    if (me.privateVersion > version) {
                        b.setUserPrivateSyncResponse(privateInfo(me));
                    }
                    break;
                case AKEY_XIAOMI:
                    if (version < 1) {
                        b.setAkeyXiaomiSyncResponse(assistant());
                    }
                    break;
                case FRIENDS_LIST:
                    if (me.friendsVersion > version) {
                        b.setFriendsSyncResponse(friends(me));
                    }
                    break;
                case GROUPS_LIST: {
                    Akeychat.MucRoomSyncResponse groups = groups(me);
                    if (groups.getVersioncode() > version) {
                        b.setMucRoomSyncResponse(groups);
                    }
                    break;
                }
                case CHANNEL_INFO:
                    if (me.channelsVersion > version) {
                        Akeychat.ChannelsSyncResponse.Builder channels = Akeychat.ChannelsSyncResponse.newBuilder()
                                .setVersioncode(me.channelsVersion);
                        for (StandInState.Channel c : state.channels()) {
                            if (c.followers.contains(me.username)) {
                                channels.addAddChannels(channelInfo(c));
                            }
                        }
                        b.setChannelsSyncResponse(channels);
                    }
                    break;
                case GLOBAL_CONF:
                    if (version < 1) {
                        b.setGlobalParamsSyncResponse(Akeychat.GlobalParamsSyncResponse.newBuilder()
                                .setVersioncode(1).setAutoAddFriend(state.autoAddFriend)
                                .setForbiddenEditUserBasicinfo(false).setSupportPlainMode(true));
                    }
                    break;
                default:
                    break;
            }
        }
        return b.build();
    }

    Akeychat.UserPublicSyncResponse publicInfo(StandInState.Account a) {
        Akeychat.UserPublicSyncResponse.Builder b = UserIqs.storedPublicFields(state, a)
                .setUsername(a.username).setVersioncode(a.publicVersion)
                .setNickname(a.nickname).setAkeyid(a.akeyid)
                .setSex(a.sex)
                .setDepartmentId(a.departmentId)
                .setPublicKeyBundle(a.publicKeys());
        StandInState.KeyBinding key = state.keyBindings.get(a.username);
        if (key != null) {
            b.setBindingId(key.sn).setPasscode("on".equals(key.securitySwitch));
        } else if (a.phone != null) {
            b.setBindingId(a.phone);
        }
        return b.build();
    }

    Akeychat.UserPrivateSyncResponse privateInfo(StandInState.Account a) {
        Akeychat.UserPrivateSyncResponse.Builder b = Akeychat.UserPrivateSyncResponse.newBuilder()
                .setUsername(a.username).setVersioncode(a.privateVersion)
                .setSendRecvReadReceipts(on(a, "sendRecvReadReceipts", true))
                .setSendDestroyReceipts(on(a, "sendDestroyReceipts", true))
                .setShowReceiptsLabel(on(a, "showReceiptsLabel", true))
                .setSecModeSwitchHidden(on(a, "secModeSwitchHidden", false))
                .setPublicSwitch(on(a, "publicSwitch", false))
                .setAkeyidsearch(searchable(a, "akeyidsearch")).setPhonesearch(searchable(a, "phonesearch"))
                .setPushsoundswitch(!"close".equals(a.privateSettings.get("pushsoundswitch")));
        if (a.securityPhone != null) {
            b.setSecurityphone(a.securityPhone);
        }
        if (a.privateSettings.containsKey("securityModeAutoClose")) {
            b.setSecurityModeAutoClose(on(a, "securityModeAutoClose", false));
        }
        // each contact's or group's push: true while "open" (the app keeps its negation), by id
        Akeychat.UserPrivateWithProperties.Builder with = Akeychat.UserPrivateWithProperties.newBuilder();
        for (Map.Entry<String, Object> e : new java.util.TreeMap<>(a.privateSettings).entrySet()) {
            if (e.getKey().startsWith("pushstatus:")) {
                with.addPushstatus(Akeychat.UserPrivateWithBoolean.newBuilder()
                        .setWithId(e.getKey().substring("pushstatus:".length())).setValue("open".equals(e.getValue())));
            }
        }
        return b.setWithProperties(with).build();
    }

    /** A kept switch: "on" (as UserPropertiesIq sends it) or "true" is on; the default while unset. */
    static boolean on(StandInState.Account a, String key, boolean unset) {
        Object v = a.privateSettings.get(key);
        return v == null ? unset : "on".equals(v) || "true".equals(String.valueOf(v));
    }

    /**
     * A private-info change: the user's private version steps by one (the app applies a pushed
     * change in place only as its next version); the reply's texts: "success", the new version.
     */
    static Map<String, String> privateChanged(StandInState.Account me) {
        me.privateVersion++;
        Map<String, String> out = new LinkedHashMap<>();
        out.put("result", "success");
        out.put("versioncode", String.valueOf(me.privateVersion));
        return out;
    }

    Akeychat.AkeyXiaomiSyncResponse assistant() {
        return Akeychat.AkeyXiaomiSyncResponse.newBuilder()
                .setUsername(ASSISTANT).setVersioncode(1).setNickname("Assistant").build();
    }

    Akeychat.FriendsSyncResponse friends(StandInState.Account me) {
        Akeychat.FriendsSyncResponse.Builder b = Akeychat.FriendsSyncResponse.newBuilder()
                .setVersioncode(me.friendsVersion);
        synchronized (me.friends) {
            for (String f : me.friends) {
                StandInState.Account friend = state.account(f);
                if (friend != null) {
                    b.addAddFriends(publicInfo(friend));
                }
            }
        }
        return b.build();
    }

    Akeychat.MucRoomSyncResponse groups(StandInState.Account me) {
        Akeychat.MucRoomSyncResponse.Builder b = Akeychat.MucRoomSyncResponse.newBuilder();
        long version = 1;
        for (StandInState.Group g : state.groupsOf(me.username)) {
            version = Math.max(version, g.version);
            Akeychat.MucRoomInfo.Builder room = Akeychat.MucRoomInfo.newBuilder()
                    .setMucroommname(g.name).setVersioncode(g.version).setSubject(g.subject)
                    .setOwner(g.owner).setMemberCount(g.members.size())
                    .setSecurity(g.security).setPrivateKeyBundle(g.keys);
            synchronized (g.members) {
                for (String m : g.members) {
                    StandInState.Account member = state.account(m);
                    room.addMemberinfolist(Akeychat.MucMemberInfo.newBuilder()
                            .setUsername(m).setNickname(member != null ? member.nickname : m));
                }
            }
            room.addAllMucroomManagers(new ArrayList<>(g.managers));
            room.setEmptyMucroomManagers(g.managers.isEmpty());
            GroupInfoIqs.describe(state, g, room);
            b.addAddMucRooms(room);
        }
        return b.setVersioncode(version).build();
    }

    private Akeychat.PublicUserGetResponse publicUsers(List<String> namesOrPhones) {
        Akeychat.PublicUserGetResponse.Builder b = Akeychat.PublicUserGetResponse.newBuilder().setResult(ok());
        int n = 0;
        for (String key : namesOrPhones) {
            StandInState.Account a = state.account(key);
            if (a == null) {
                a = state.accountByPhone(key);
            }
            if (a != null) {
                b.addPublicUserList(stranger(a));
                n++;
            }
        }
        return b.setTotalCount(n).build();
    }

    /** Whether others may find the user by this key (phonesearch, akeyidsearch): on until set "off". */
    static boolean searchable(StandInState.Account a, String key) {
        return !"off".equals(a.privateSettings.get(key));
    }

    static Akeychat.StrangerInfo stranger(StandInState.Account a) {
        return Akeychat.StrangerInfo.newBuilder().setUsername(a.username).setNickname(a.nickname)
                .setAkeyid(a.akeyid).setDepartmentId(a.departmentId).setSex(a.sex).build();
    }

    /**
     * A group's session (named after the group) has the group's name as its peer, which the app
     * reads as the room's JID; a 1:1 session has the other user's bare JID (one's own for the
     * chat with oneself), a follower's session with a channel the channel's JID.
     */
    private Akeychat.ChatSessionInfo sessionInfo(String user, StandInState.Session s) {
        boolean group = state.group(s.id) != null;
        String[] parts = s.id.split("_", 2);
        String other = parts.length == 2 ? (parts[0].equals(user) ? parts[1] : parts[0]) : s.id;
        boolean channel = !group && state.channel(other) != null;
        String peer = group ? s.id : other + (channel ? "@channel." : "@") + state.getDomain();
        long read = s.readSeqNo.getOrDefault(user, 0L);
        long unread = LongStream.rangeClosed(read + 1, s.lastSeqNo).filter(i -> !s.deletedBy(user, i)).count();
        return Akeychat.ChatSessionInfo.newBuilder().setSessionId(s.id)
                .setType(group ? Akeychat.ChatType.GroupChat : channel ? Akeychat.ChatType.ChannelChat : Akeychat.ChatType.SingleChat)
                .setPeername(peer)
                .setLastMessageSeqNo(s.lastSeqNo).setUnReadCount((int) unread).build();
    }

    // ------------------------------------------------------------------ helpers

    static Akeychat.OpBaseResult ok() {
        return Akeychat.OpBaseResult.newBuilder().setReturnCode(0).setDescription("success").build();
    }

    static String base64(MessageLite m) {
        return Base64.getEncoder().encodeToString(m.toByteArray());
    }

    static JSONObject json(String req) {
        JSONObject o = req == null ? null : JSONObject.parseObject(req);
        return o == null ? new JSONObject() : o;
    }

    static String md5(MessageLite m) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(m.toByteArray());
        StringBuilder sb = new StringBuilder();
        for (byte x : d) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
