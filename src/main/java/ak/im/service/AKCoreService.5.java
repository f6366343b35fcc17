package ak.im.service;

import ak.application.AKApplication;
import ak.codec.Base64Codec;
import ak.event.GroupMemberLeftEvent;
import ak.event.GroupsChangedEvent;
import ak.event.OptionChangedEvent;
import ak.event.PublicInfoUpdatedEvent;
import ak.event.SessionChangedEvent;
import ak.event.UserChangedEvent;
import ak.messaging.Executable;
import ak.messaging.GroupKickedHandler;
import app.im.AppContext;
import app.im.BroadcastActions;
import app.im.R;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.SyncManager;
import app.im.sdk.manager.UnStableChatManager;
import app.im.sdk.manager.UserManager;
import app.utils.DateUtils;
import app.utils.EventBusUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import app.smack.MucUserItem;

import android.annotation.SuppressLint;
import android.app.Service;
import android.text.TextUtils;
import com.asim.protobuf.Akeychat;
import com.google.protobuf.InvalidProtocolBufferException;

import de.greenrobot.event.EventBus;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jxmpp.jid.Jid;

@SuppressLint("HandlerLeak")
public class AKCoreService extends Service {
    public static final String ACTION_IM_RIGHT = "asimCoreService.imright.action_" + BroadcastActions.pid;
    public static final String ACTION_RESTART_LOGIN = "asimCoreService.restartlogin.action" + BroadcastActions.pid;

    /**
     * This accepts message and presence stanzas and rejects every other stanza type.
     */
    StanzaFilter messageOrPresenceFilter = stanza -> {
        if (stanza instanceof Message || stanza instanceof Presence) {
            return true;
        }
        return false;
    };
    StanzaFilter allStanzaFilter = stanza -> true;

    // Ends the unstable chat if it is still not accepted 30 seconds later.
    class AcceptTimeoutTask implements Runnable {

        private String chatId;
        private String fromUser;
        private String peerJid;

        /**
         * The fields are captured at scheduling time so the check later runs against this exact
         * chat.
         */
        private AcceptTimeoutTask(String fromUser, String peerJid, String chatId) {
            this.fromUser = fromUser;
            this.peerJid = peerJid;
            this.chatId = chatId;
        }

        public void run() {
            try {
                // This blocks the running thread for 30 seconds. An interrupt only logs and falls
                // through to the check early.
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The chat must still be the active one, compared ignoring case. It must also still be
            // between these two users and not yet accepted. Otherwise the timeout is ignored.
            if (chatId.equalsIgnoreCase(UnStableChatManager.getIntance().getmActiveUnstableChatID())
                    && UnStableChatManager.getIntance().hasActiveUnstableChat(fromUser, peerJid)
                    && !UnStableChatManager.getIntance().isAccpeted()) {
                // The active chat id is cleared before the broadcast and hang-up. A later check
                // for this chat then finds it no longer active and does nothing.
                UnStableChatManager.getIntance().setmActiveUnstableChatID(null);
                akUnstableChatBroadcast("callstate_recvring_outtime", peerJid, chatId);
                hangUpUnstableChat(fromUser, peerJid, chatId);
                return;
            }
            Logger.i("AKCoreService", "do not need check CheckAcceptOutTime or is not AcceptOutTime");
        }
    }

    // Reports a timeout if the invite got no response within 30 seconds.
    class InviteResponseTimeoutTask implements Runnable {

        private String chatId;
        private String peerJid;
        private String userJid;

        /**
         * The fields are captured at scheduling time so the check later runs against this exact
         * chat.
         */
        public InviteResponseTimeoutTask(String userJid, String peerJid, String chatId) {
            this.userJid = userJid;
            this.peerJid = peerJid;
            this.chatId = chatId;
        }

        public void run() {
            try {
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // This requires the same active chat, compared case-sensitively, and the manager's own
            // invite-timeout check. Unlike the accept timeout, it only broadcasts and does not
            // hang up.
            if (UnStableChatManager.getIntance().hasActiveUnstableChat(userJid, peerJid)
                    && chatId.equals(UnStableChatManager.getIntance().getmActiveUnstableChatID())
                    && !UnStableChatManager.getIntance().isAccpeted()
                    && UnStableChatManager.getIntance().isInviteResponseOutTime(chatId)) {
                UnStableChatManager.getIntance().setmActiveUnstableChatID(null);
                akUnstableChatBroadcast("callstate_recvring_outtime", peerJid, chatId);
                return;
            }
            Logger.i("AKCoreService", "do not need check isInviteResponseOutTime or is not isInviteResponseOutTime");
        }
    }

    @SuppressWarnings("unused")
    private StanzaListener userPublicPresenceListener = new StanzaListener() {

        @Override
        public void processStanza(Stanza stanza) {
            // Cleared when the update carries no nickname. It reaches listeners only through
            // UserChangedEvent.needNotify, which is sent for contacts, not for the local user.
            boolean need_notify = true;
            try {
                String str = MessageManager.getStringProperty(stanza, "presence.prop.update.info");
                if (str != null) {
                    // The property value is Base64-encoded protobuf bytes.
                    Akeychat.UserPublicPresenceMessage message = Akeychat.UserPublicPresenceMessage.parseFrom(Base64Codec.decode(str));
                    Logger.i("AKCoreService", "username :" + message.getUsername() + ",uservercode:" + message.getUserversioncode()
                            + ",friendvercode:" + message.getFriendsversioncode() + ",update_frield:" + message.getUpdateFields());
                    boolean isLocalId = false;
                    User u;
                    // The local user is matched by plain username. A match updates the in-memory
                    // "me" record instead of a contact.
                    if (localUserId.equals(message.getUsername())) {
                        u = UserManager.getInstance().getUserMe();
                        isLocalId = true;
                    }
                    else{
                        u = UserManager.getInstance().getContacterByUserName(message.getUsername());
                    }
                    Logger.i("AKCoreService", "old user version :" + u.getVersionCode());
                    // Updates whose version is not newer than the stored one are dropped, so a
                    // stale or repeated presence changes nothing.
                    if (u.getVersionCode() < message.getUserversioncode()) {
                        Akeychat.UserPublicSetRequest userPublicRequest = message.getUpdateFields();
                        if (userPublicRequest.hasNickname()) {
                            u.setNickName(userPublicRequest.getNickname());
                        } else {
                            need_notify = false;
                        }
                        if (userPublicRequest.hasSex()) {
                            Logger.d("AKCoreService", "new gender :" + userPublicRequest.getSex().name());
                            u.setGender(userPublicRequest.getSex().toString());
                        }
                        if (userPublicRequest.hasRemark()) {
                            u.setRemark(userPublicRequest.getRemark());
                        }
                        if (userPublicRequest.hasRegion()) {
                            u.setRegion(userPublicRequest.getRegion());
                        }
                        if (userPublicRequest.hasPhotoThumbUrl()) {
                            u.setHeadImgThumb(userPublicRequest.getPhotoThumbUrl());
                        }
                        if (userPublicRequest.hasPhotoOriginalUrl()) {
                            u.setHeadImgOrignal(userPublicRequest.getPhotoOriginalUrl());
                        }
                        if (userPublicRequest.hasBindingId()) {
                            u.setBindingID(userPublicRequest.getBindingId());
                        }
                        if (userPublicRequest.hasPublicKey()) {
                            u.setPublicKey(userPublicRequest.getPublicKey());
                        }
                        if (userPublicRequest.hasAppPlt()) {
                            u.setmPlatform(userPublicRequest.getAppPlt().name());
                        }
                        if (userPublicRequest.hasAppVer()) {
                            u.setAppVer(userPublicRequest.getAppVer());
                        }
                        if (userPublicRequest.hasShowPhoneSwitch()) {
                            u.setShowPhoneNumber("" + userPublicRequest.getShowPhoneSwitch());
                        }
                        if (userPublicRequest.hasAkeyid()) {
                            u.setAkeyId(userPublicRequest.getAkeyid());
                        }
                        if (userPublicRequest.hasPasscode()) {
                            u.setPasscodeSwitch(userPublicRequest.getPasscode());
                        }
                        if (userPublicRequest.hasScreenshotPunish()) {
                            u.setScreenShotPunish(userPublicRequest.getScreenshotPunish());
                        }
                        if (userPublicRequest.hasDepartmentId()) {
                            u.setmDepartment(userPublicRequest.getDepartmentId());
                            // The department info is refilled right after the id changes, so the
                            // derived fields match the new id.
                            UserManager.getInstance().inflateUserDepartmentInfoAfterSetDepartmentId(u,true);
                        }
                        if (userPublicRequest.hasGroup()) {
                            u.setmGroup(userPublicRequest.getGroup());
                        }
                        if (userPublicRequest.hasSortNumber()) {
                            u.setmSortNumber(userPublicRequest.getSortNumber());
                        }
                        if (userPublicRequest.hasDuty()) {
                            u.setDuty(userPublicRequest.getDuty());
                        }
                        if (userPublicRequest.hasLabel()) {
                            u.setLabel(userPublicRequest.getLabel());
                            // The label string is reparsed after it is set.
                            u.formatLabels();
                        }
                        long friend_vercode = message.getFriendsversioncode();
                        // Fields are applied only when the remote version is exactly one ahead.
                        // For example, local 5 and remote 6 saves the change. Local 5 and remote 8
                        // means updates were missed, so the version is left as is and the whole
                        // friends list is synced instead.
                        if (message.getUserversioncode() - 1 == u.getVersionCode()) {
                            u.setVersionCode(message.getUserversioncode());
                            // The local user's own profile goes back into UserManager and bumps
                            // the "my_public_info" sync entry. It returns before the contact
                            // database save and the friends-list version update below.
                            if (isLocalId) {
                                UserManager.getInstance().setUserMe(u);
                                EventBusUtils.sendEvent(new PublicInfoUpdatedEvent(u));
                                SyncManager.getSingleton().updateSyncInfo("my_public_info", u.getVersionCode());
                                // Option events are sent only for fields present in this update.
                                if (userPublicRequest.hasShowPhoneSwitch()) {
                                    EventBusUtils.sendEvent(new OptionChangedEvent(3, userPublicRequest.getShowPhoneSwitch()));
                                }
                                if (userPublicRequest.hasScreenshotPunish()) {
                                    EventBusUtils.sendEvent(new OptionChangedEvent(7, userPublicRequest.getScreenshotPunish()));
                                }
                                return;
                            }
                            // Contacts are persisted through the worker before listeners are told.
                            UserManager.getInstance().saveOrUpdateUserInfoInDBWithWorker(u);
                            UserChangedEvent userEvent = new UserChangedEvent(true, u);
                            // The friends list version from the same presence is recorded, so the
                            // next sync starts after it.
                            SyncManager.getSingleton().updateFriendsListSyncInfo(friend_vercode);
                            userEvent.needNotify = need_notify;
                            EventBus.getDefault().post(userEvent);
                            return;
                        }
                        Logger.i("AKCoreService", "will sync all");
                        SyncManager.getSingleton().syncFriendsListInfo(friend_vercode);
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    private StanzaListener globalParamsListener = stanza -> {
        // The property holds Base64 text. Its UTF-8 bytes are decoded and then parsed as the
        // global params response.
        String str = MessageManager.getStringProperty(stanza, "presence.prop.update.global.params");
        try {
            Akeychat.GlobalParamsSyncResponse
                    response = Akeychat.GlobalParamsSyncResponse.parseFrom(Base64Codec.decode(str.getBytes("utf-8")));
            AppConfigManager.getInstance().handleSyncGlobalConfigureResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
        }
    };


    private StanzaListener presenceListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza packet) {
            Presence presence = (Presence) packet;
            String jid = MessageManager.getJid(packet, false);
            AppConfigManager.getInstance().getResource();
            Jid from = presence.getFrom();
            Jid to = presence.getTo();

            /*
                multiple logins detection
             */
            if (from != null && to != null && MessageManager.getJid(from, true).equals(MessageManager.getJid(to, true))
                    && AppConfigManager.getInstance().getUsername().equals(from.getLocalpartOrNull().toString())
                    && !from.getResourceOrEmpty().equals(to.getResourceOrEmpty())) {
                /*Logged in elsewhere*/
                EventBusUtils.sendEvent(new SessionChangedEvent());
            }
            //log ak presence message
            Logger.i("AKCoreService", "presence message listener in,presence:" + presence.toString() + ",presence ID:" + presence.getStanzaId() + ",tips:" + presence.getStatus());

            // An unavailable presence carrying a MUC user extension means someone left a group.
            if (presence.getType().equals(Presence.Type.unavailable)) {

                try {
                    // The MUC user extension is looked up by element name and namespace.
                    MUCUser user = (MUCUser) presence.getExtension("x", "http://jabber.org/protocol/muc#user");
                    if (user != null) {
                        // The item is cast to MucUserItem. A different item type throws, which the catch
                        // below logs before leaving the listener.
                        MucUserItem job = (MucUserItem) user.getItem();
                        final String reason = job.getReason();
                        final String jid_user = job.getJid().toString();
                        // The group bare JID is the presence sender without resource, and the
                        // simple name is its part before "@".
                        final String jid_proup = jid.split("/")[0];
                        final String simple_name_group = jid_proup.split("@")[0];
                        final String jid_kick_user = jid_user.split("/")[0];

                        // Only these three reasons are acted on. The work is queued through
                        // addHandlerIntoRecver rather than done on this listener call.
                        if ("kick".equals(reason) || "quit".equals(reason) || "removefriends".equals(reason)) {
                            MessageManager.addHandlerIntoRecver(new Executable() {
                                public void execute() {
                                    long vercode = Long.parseLong(job.getVersionCode());
                                    long list_vercode = Long.parseLong(job.getMucRoomListVersionCode());
                                    Group group = GroupManager.getInstance().getGroupbySimplename(simple_name_group);
                                    Logger.i("AKCoreService", "ak-kick-or-quit-remote ver-code:" + vercode + ",list-ver-code:" + list_vercode
                                            + ",local-ver-code:" + group.getmVersionCode() + ",g-onwer:" + group.getOwner());
                                    String operator = null;
                                    // The operator is the actor's bare JID when the actor carries
                                    // a resource. Otherwise it stays null and is passed on as
                                    // null.
                                    if (job.getActor().toString().contains("/")) {
                                        String[] operator_array = job.getActor().toString().split("/");
                                        operator = operator_array[0];
                                        String operator_name = operator_array[1];
                                    }
                                    // Only a kick or quit of the local user goes to
                                    // GroupKickedHandler. Every other case, including
                                    // removefriends, is handled as some other member leaving this
                                    // group.
                                    if ("kick".equals(reason) && localUserId.equals(jid_kick_user.split("@")[0])
                                            || ("quit".equals(reason) && localUserId.equals(jid_kick_user.split("@")[0]))) {
                                        Logger.w("AKCoreService", "owner kick me or I quit this group ");
                                        MessageManager.addHandlerIntoRecver(new GroupKickedHandler(group, group.getNickName(), reason, list_vercode, operator));
                                        return;
                                    } else {
                                        // The tip message is written and the member's messages
                                        // hidden before the member is dropped from the member and
                                        // manager maps.
                                        ConcurrentMap<String, GroupUser> member_map = group.getMemberMap();
                                        GroupUser groupUser = group.getMemberByJID(jid_kick_user);
                                        long time = DateUtils.getRightTime();
                                        String tips_content = null;
                                        if ("kick".equals(reason) || "removefriends".equals(reason)) {
                                            tips_content = StringUtils2.generateGroupTipsContent(R.string.x_removed_group, jid_proup, jid_kick_user, operator);
                                        } else if ("quit".equals(reason)) {
                                            tips_content = StringUtils2.generateGroupTipsContent(R.string.x_quit_group, jid_proup, jid_kick_user, operator);
                                        }
                                        EventBusUtils.sendEvent(new GroupsChangedEvent());
                                        MessageManager.getInstance().generateOneTipsMessage(StringUtils2.getJidByName(group.getOwner()), jid_proup, "group", "recv_message", time, tips_content, false);
                                        MessageManager.getInstance().hideAllMessagesByGroupAndMember(jid_proup, jid_kick_user);
                                        member_map.remove(groupUser.getName());
                                        ConcurrentMap<String, GroupUser> mGroupManagerMap = group.getmGroupManagerMap();
                                        if (mGroupManagerMap.get(groupUser.getName()) != null) {
                                            mGroupManagerMap.remove(groupUser.getName());
                                        }
                                        // Same versioning rule as for users. Local 10 and remote
                                        // 11 persists the members and records the list version.
                                        // Any other gap triggers a full sync of the groups list.
                                        if (vercode - 1 == group.getmVersionCode()) {
                                            group.setmVersionCode(vercode);
                                            GroupManager.getInstance().updateGroupMembersInfoInDB(group);
                                            GroupManager.getInstance().updateGroupsListSyncInfo(list_vercode);
                                        } else {
                                            GroupManager.getInstance().syncGroupsListInfo(list_vercode);
                                        }
                                        Logger.i("AKCoreService", "user: " + jid_kick_user + " quit or be kicked from group:" + jid + ",operator:" + operator);
                                        // Pending @-mention notifications from the departed member
                                        // in this group are cleared. The user part before "@" is
                                        // used as the key.
                                        NoticeManager.getInstance().clearGroupAtMessageNotify(jid_proup, jid_kick_user.split("@")[0]);
                                        EventBus.getDefault().post(new GroupMemberLeftEvent(jid_kick_user.split("@")[0], jid_proup.split("@")[0]));
                                        AppContext.sendRefreshGroupInfoBrocast(null);
                                        AppContext.sendRefreshGroupListBrocast();
                                        AppContext.sendRefreshMsgBroadcast();
                                        return;
                                    }
                                }
                            });
                        }
                        Logger.w("AKCoreService", "recv single unknown in presence");
                    } else {
                        Logger.w("AKCoreService", "recv single unknown in presence,item is null.");
                    }

                } catch (Exception e2) {
                    e2.printStackTrace();
                    return;
                }


            } else {
                try {
                    // Presences without the MUC user extension are not group membership changes
                    // and are skipped.
                    MUCUser user = (MUCUser) presence.getExtension("x", "http://jabber.org/protocol/muc#user");
                    if (user == null) {
                        Logger.w("AKCoreService", "some presence ignore");
                        return;
                    }
                    MucUserItem job = (MucUserItem) user.getItem();
                    String jid_user = job.getJid().toString();
                    String role = job.getRole().toString();
                    final String jid_proup = jid.split("/")[0];
                    final String simple_name_group = jid_proup.split("@")[0];
                    final String jid_kick_user = jid_user.split("/")[0];
                    // An available presence with the moderator role is treated as a member being
                    // added to the group. Other roles are ignored.
                    if ("moderator".equals(role)) {
                        MessageManager.addHandlerIntoRecver(new Executable() {

                            public void execute() {
                                Group group = GroupManager.getInstance().getGroupbySimplename(simple_name_group);
                                String strVer = job.getVersionCode();
                                // Without a group version the change cannot be ordered against
                                // local state, so the presence is dropped.
                                if (TextUtils.isEmpty(strVer)) {
                                    Logger.w("AKCoreService", "group version code is null,can't recognize ignore this presence");
                                    return;
                                }
                                long vercode = Long.parseLong(strVer);
                                long list_vercode = Long.parseLong(job.getMucRoomListVersionCode());
                                Logger.i("AKCoreService", "local group ver-code:" + group.getmVersionCode() + ",remote-ver-code:" + vercode + ",list-ver:" + list_vercode);
                                ConcurrentHashMap<String, GroupUser> member_map = group.getMemberMap();
                                User user = UserManager.getInstance().getUserInfoByName(jid_kick_user.split("@")[0], true, false);
                                // The actor's bare JID names who added the member. If that user is
                                // unknown, the group owner is used for the tip.
                                User user_owner = UserManager.getInstance().getUserInfoByJid(job.getActor().toString().split("/")[0]);
                                if (user == null) {
                                    Logger.w("AKCoreService", "get user is null update group memnber failed after owner invite one memebr");
                                    return;
                                }
                                GroupUser groupUser = new GroupUser(user);
                                groupUser.refreshPY();
                                // The tip timestamp comes from the application's corrected clock.
                                long time = ((AKApplication) getApplication()).getRightTime();
                                String user_name = user.getName();
                                member_map.put(user_name, groupUser);
                                String owner_name = user_owner != null ? user_owner.getName() : group.getOwner();
                                String tips_content;
                                // A pending join request from this user turns the tip into an
                                // approval message rather than an invitation.
                                if (NoticeManager.getInstance().isSomebodyRequestJoinTheGroup(jid_proup, user_name)) {
                                    tips_content = StringUtils2.generateGroupTipsContent(R.string.x_agree_x_join_group, jid_proup, jid_kick_user, owner_name);
                                } else {
                                    tips_content = StringUtils2.generateGroupTipsContent(R.string.x_enjoin_group, jid_proup, jid_kick_user, owner_name);
                                }
                                MessageManager.getInstance().generateOneTipsMessage(StringUtils2.getJidByName(owner_name), jid_proup, "group", "recv_message", time, tips_content, false);
                                // Unlike the leave branch, the member map is written to the
                                // database in both cases, before a list sync is started on a
                                // version gap.
                                if (vercode - 1 == group.getmVersionCode()) {
                                    group.setmVersionCode(vercode);
                                    GroupManager.getInstance().updateGroupMembersInfoInDB(group);
                                    GroupManager.getInstance().updateGroupsListSyncInfo(list_vercode);
                                } else {
                                    GroupManager.getInstance().updateGroupMembersInfoInDB(group);
                                    GroupManager.getInstance().syncGroupsListInfo(list_vercode);
                                }
                                Logger.i("AKCoreService", "user: " + jid_kick_user + " recv invition from gorup:" + jid);
                                AppContext.sendRefreshGroupInfoBrocast(null);
                                AppContext.sendRefreshGroupListBrocast();
                                EventBusUtils.sendEvent(new GroupsChangedEvent());
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e("AKCoreService", "presence type is available ,err happen");
                }
            }
            Logger.i("AKCoreService", "presence message listener out");
        }
    };


    /**
     * Compared against plain usernames in presence updates and group leave events.
     */
    private String localUserId = null;
}
