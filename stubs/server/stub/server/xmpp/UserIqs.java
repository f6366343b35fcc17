// Stands in for: the app's XMPP server's user and channel requests: public info set (and its
// presence to friends), friend requests by roster presence, channel unfollow and top articles.
package stub.server.xmpp;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.Descriptors;

import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.delivery.failure.DeliveryException;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.stanza.StanzaErrorCondition;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import stub.server.StandInState;

/** Handlers registered into {@link AppIqModule}, answered from the state. */
final class UserIqs {

    static final String PROPERTIES_NS = "http://www.jivesoftware.com/xmlns/xmpp/properties";

    private final AppIqModule module;
    private final StandInState state;

    UserIqs(AppIqModule module, StandInState state, ChatRelay chats) {
        this.module = module;
        this.state = state;
        // UserPublicInfoIq: a Base64 UserPublicSetRequest; every field it carries is kept (an ID
        // another user holds is refused), the user's friends are told by a presence carrying the
        // update, and the reply is a UserPublicSetResponse with the new public-info version.
        module.add("userpublicinfo", AppIqModule.AK + "userpublicinfo", (user, el, req) -> {
            StandInState.Account me = module.account(user);
            Akeychat.UserPublicSetRequest r = Akeychat.UserPublicSetRequest.parseFrom(Base64.getMimeDecoder().decode(req));
            for (StandInState.Account other : state.accounts()) {
                if (r.hasAkeyid() && other != me && r.getAkeyid().equals(other.akeyid)) {
                    throw new AppIqHandler.Refused(StanzaErrorCondition.CONFLICT,
                            "{\"return_code\":10002,\"description\":\"ID taken\"}");
                }
            }
            state.setPublicFields(user, r);
            if (r.hasNickname()) {
                me.nickname = r.getNickname();
            }
            if (r.hasSex()) {
                me.sex = r.getSex();
            }
            if (r.hasAkeyid()) {
                me.akeyid = r.getAkeyid();
            }
            if (r.hasDepartmentId()) {
                me.departmentId = r.getDepartmentId();
            }
            me.publicVersion = state.nextVersion();
            tellFriends(me, r);
            return AppIqModule.base64(Akeychat.UserPublicSetResponse.newBuilder().setResult(AppIqModule.ok())
                    .setVersioncode(me.publicVersion).build());
        });
        // UnfollowChannelIQ: a Base64 UnSubscribeChannelRequest; the user no longer follows the
        // channel, and the user's clients are told by a presence carrying the unfollow.
        module.add("unsubscribechannel", AppIqModule.AK + "unsubscribechannel", (user, el, req) -> {
            String innerId = Akeychat.UnSubscribeChannelRequest.parseFrom(Base64.getMimeDecoder().decode(req)).getInnerId();
            StandInState.Channel c = state.channel(innerId);
            if (c == null) {
                throw new AppIqHandler.Refused(StanzaErrorCondition.ITEM_NOT_FOUND, "no such channel: " + innerId);
            }
            StandInState.Account me = module.account(user);
            if (c.followers.remove(user)) {
                me.channelsVersion = state.nextVersion();
            }
            Akeychat.ChannelUnSubscribePrecense p = Akeychat.ChannelUnSubscribePrecense.newBuilder()
                    .setChannelInnerId(innerId).setSubscriberChannelsVersioncode(me.channelsVersion).build();
            relay(user, new StanzaBuilder("presence", "jabber:client")
                    .addAttribute("from", state.getDomain())
                    .addAttribute("to", user + "@" + state.getDomain())
                    .startInnerElement("x", AppIqModule.AK + "unsubscribechannel")
                    .addText(AppIqModule.base64(p)).endInnerElement().build());
            return AppIqModule.base64(Akeychat.UnSubscribeChannelResponse.newBuilder().setResult(AppIqModule.ok()).build());
        });
        // TopArticleQueryIQ: a Base64 TopArticleQueryRequest; the articles of every channel,
        // newest first, one page from the 1-based index.
        module.add("toparticle", AppIqModule.MSG + "toparticle", (user, el, req) -> {
            Akeychat.TopArticleQueryRequest r = Akeychat.TopArticleQueryRequest.parseFrom(Base64.getMimeDecoder().decode(req));
            List<Akeychat.Article> all = new ArrayList<>();
            for (StandInState.Channel c : state.channels()) {
                synchronized (c.articles) {
                    all.addAll(c.articles);
                }
            }
            all.sort(Comparator.comparingLong(Akeychat.Article::getUpdateTime).reversed());
            int from = (int) Math.min(Math.max(0, r.getIndex() - 1), all.size());
            int to = (int) Math.min(all.size(), from + Math.max(0, r.getLen()));
            return AppIqModule.base64(Akeychat.TopArticleQueryResponse.newBuilder().setResult(AppIqModule.ok())
                    .setTotalCount(all.size()).addAllArticles(all.subList(from, to)).build());
        });
        // A "subscribed" presence (the contact accepting a friend request) makes the two friends;
        // both are told by the newsubscribe presence. Vysper relays the presence itself.
        chats.subscribed = (authorizer, subscriber) -> {
            if (state.account(authorizer) != null && state.account(subscriber) != null
                    && !state.account(authorizer).friends.contains(subscriber)) {
                state.makeFriends(subscriber, authorizer);
                module.notifySubscribed(subscriber, authorizer);
            }
        };
        // A refusal reaches the requester as a newsubscribe presence of type UnSubscribed.
        chats.refused = (refuser, requester) -> module.newsubscribe(Akeychat.SubscribeType.UnSubscribed, refuser, requester, requester);
    }

    /**
     * Each friend of the user gets a new friend-list version and a presence carrying the Base64
     * UserPublicPresenceMessage in the property presence.prop.update.info.
     */
    private void tellFriends(StandInState.Account me, Akeychat.UserPublicSetRequest fields) throws DeliveryException {
        List<String> friends;
        synchronized (me.friends) {
            friends = new ArrayList<>(me.friends);
        }
        for (String f : friends) {
            StandInState.Account friend = state.account(f);
            if (friend == null) {
                continue;
            }
            friend.friendsVersion = state.nextVersion();
            Akeychat.UserPublicPresenceMessage m = Akeychat.UserPublicPresenceMessage.newBuilder()
                    .setUsername(me.username).setUserversioncode(me.publicVersion)
                    .setFriendsversioncode(friend.friendsVersion).setUpdateFields(fields).build();
            relay(f, new StanzaBuilder("presence", "jabber:client")
                    .addAttribute("from", state.getDomain())
                    .addAttribute("to", f + "@" + state.getDomain())
                    .startInnerElement("properties", PROPERTIES_NS)
                    .startInnerElement("property", PROPERTIES_NS)
                    .startInnerElement("name", PROPERTIES_NS).addText("presence.prop.update.info").endInnerElement()
                    .startInnerElement("value", PROPERTIES_NS).addAttribute("type", "string")
                    .addText(AppIqModule.base64(m)).endInnerElement()
                    .endInnerElement().endInnerElement().build());
        }
    }

    /** Sends the stanza to the user's live sessions (none when offline). */
    private void relay(String username, Stanza stanza) throws DeliveryException {
        Entity receiver = new EntityImpl(username, state.getDomain(), null);
        module.context.getStanzaRelay().relay(receiver, stanza, IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
    }

    /**
     * A sync builder holding the public fields the user's app set, each under the field of the
     * same name (the account's own fields are set over them by the caller).
     */
    static Akeychat.UserPublicSyncResponse.Builder storedPublicFields(StandInState state, StandInState.Account a) {
        Akeychat.UserPublicSyncResponse.Builder b = Akeychat.UserPublicSyncResponse.newBuilder();
        for (Map.Entry<Descriptors.FieldDescriptor, Object> e : state.publicFields(a.username).getAllFields().entrySet()) {
            b.setField(Akeychat.UserPublicSyncResponse.getDescriptor().findFieldByName(e.getKey().getName()), e.getValue());
        }
        return b;
    }
}
