package ak.im.service;

import ak.event.GlobalRefreshEvent;
import ak.event.ChildChangedEvent;
import ak.event.GroupOwnerTransferredEvent;
import app.im.AppContext;
import app.im.Constants;
import app.im.module.Group;
import app.im.module.User;
import app.im.module.GroupMemberAliasExtension;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UnStableChatManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.ConnectionManager;
import app.utils.DateUtils;
import app.utils.EventBusUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.messaging.RecvCipherTextDestroyHandler;
import ak.messaging.SendUnStableChatCtrlMsgHandler;
import ak.messaging.GroupDestroyedHandler;
import ak.messaging.Executable;
import ak.codec.Base64Codec;
import app.smack.MucRoomUpdateExtension;
import app.smack.MucUserItem;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.text.TextUtils;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.jiveproperties.packet.JivePropertiesExtension;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.json.JSONException;
import org.pjsip.pjsua2.app.VoIpManager;

@SuppressLint("HandlerLeak")
public class AKCoreService extends Service {

    /**
     * The action string ends with Constants.pid, so each build with a different pid gets its own
     * broadcast action and does not receive another's intents.
     */
    public static final String imRightAction = "asimCoreService.imright.action_"
            + Constants.pid;

    /**
     * Constants.pid is appended with no separator here, unlike imRightAction, which puts "_"
     * before it.
     */
    public static final String restartLoginAction = "asimCoreService.restartlogin.action"
            + Constants.pid;

    /**
     * Set to true only by a delayed "launch_unstablechat_in" message; this listener never resets
     * it.
     */
    private boolean unstableInviteReceived = false;

    /**
     * Set to true only by a delayed "launch_unstablechat_cancle" message; this listener never
     * resets it.
     */
    private boolean cancelUnstable = false;

    /**
     * Runs on its own thread. It waits 30 s and then ends the chat as "callstate_recvring_outtime"
     * only if that same invite is still open and still unanswered.
     */
    class InviteResponseTimeoutTask implements Runnable {
        private String userJid;
        private String peerJid;
        private String chatId;
        public InviteResponseTimeoutTask(String userJid, String peerJid, String chatId) {
            this.userJid = userJid;
            this.peerJid = peerJid;
            this.chatId = chatId;
        }

        @Override
        public void run() {

            try {
                // An interrupt does not cancel the task. The exception is only printed, and the
                // checks below run at once.
                Thread.sleep(30000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            // All four conditions must hold. The peer pair must still have an active chat. The
            // active id must still be this chatId, so a newer invite is not ended by an older
            // timer. The chat must not be accepted, and the manager must report the invite as
            // timed out.
            if (UnStableChatManager.getIntance().hasActiveUnstableChat(userJid, peerJid)
                    && chatId.equals(UnStableChatManager.getIntance().getmActiveUnstableChatID())
                    && !UnStableChatManager.getIntance().isAccpeted()
                    && UnStableChatManager.getIntance().isInviteResponseOutTime(chatId)) {
                // The active id is cleared before the broadcast, so later ring, accept or cancel
                // messages for this id no longer match.
                UnStableChatManager.getIntance().setmActiveUnstableChatID(null);
                AKCoreService.this.akUnstableChatBroadcast("callstate_recvring_outtime", peerJid, chatId);
            } else {
                Logger.i("AKCoreService", "do not need check isInviteResponseOutTime or is not isInviteResponseOutTime");
            }
        }
    }

    /**
     * This one listener takes every incoming stanza. Group and ciphertext control messages take
     * the first branch. System control messages with a body take the second branch: invite, ring,
     * accept, cancel, destroy, busy, config, heartbeat, log collection and VoIP notify.
     */
    StanzaListener stanzaListener = stanza -> {
        String uid = null;
        Message message1 = (Message) stanza;
        if (stanza != null && message1.getFrom() != null) {
            try {
                // uid stays null when the stanza has no sender, and also when getJid throws below.
                // A null uid always routes the stanza to the first branch.
                uid = MessageManager.getJid(message1, true);
                Logger.i("AKCoreService", "server address :" + uid);
            } catch (StringIndexOutOfBoundsException e) {
                uid = null;
            }
        }

        // Stanzas with no body, the literal body "null", or no usable sender are treated as
        // control or group-update messages. Everything else falls through to the system-message
        // handling.
        if (stanza == null || message1.getBody() == null || message1.getBody().equals("null") || uid == null) {
            String timestamp = MessageManager.getStringProperty(message1, "message.prop.timestamp");
            String msgType = MessageManager.getStringProperty(message1, "message.prop.ctrl.msgtype");
            String msgTime = MessageManager.getStringProperty(message1, "message.prop.time");
            // For a ciphertext destroy, the millisecond timestamp property is preferred. Without
            // it, the text time "yyyy-MM-dd HH:mm:ss" is converted with DateUtils.str2Long.
            if ("ciphertext_destroy".equals(msgType)) {
                if (timestamp == null) {
                    timestamp = DateUtils.str2Long(msgTime, "yyyy-MM-dd HH:mm:ss") + "";
                }
                MessageManager.addHandlerIntoRecver(new RecvCipherTextDestroyHandler(message1.getStanzaId(), timestamp, getApplicationContext()));
            } else {
                // The muc#user extension carries room-level actions. The item's reason field holds
                // a JSON object with "reason" and "subject".
                MUCUser mucUser = (MUCUser) message1.getExtension("x", "http://jabber.org/protocol/muc#user");
                if (mucUser != null) {
                    MucUserItem m = (MucUserItem) mucUser.getItem();
                    if (m == null) {
                        Logger.w("AKCoreService", "item is null");
                        return;
                    }
                    String reason = m.getReason(); // 获取消息内容
                    try {
                        JSONObject json = JSONObject.parseObject(reason);
                        String reasonStr = json.getString("reason");
                        long localGVersionCode = GroupManager.getInstance().getGroupListVersionCode();
                        long remoteGVersionCode = Long.parseLong(m.getMucRoomListVersionCode());
                        // The group is looked up only to decide whether to log the version codes.
                        // It does not affect handling.
                        Group g = GroupManager.getInstance().getGroupbySimplename(uid.split("@")[0]);
                        if (g != null) {
                            Logger.i("AKCoreService", "remote-v-c:" + remoteGVersionCode
                                    + ",local-v-c:" + localGVersionCode);
                        }
                        // A local group-list version newer than the remote one means this notice
                        // is older than local state, so it is dropped. Equal versions still pass.
                        if (localGVersionCode > remoteGVersionCode) {
                            Logger.w("AKCoreService", "illegal version code,r-v-c:" + remoteGVersionCode
                                    + ",l-v-c:" + localGVersionCode);
                            return;
                        }
                        // The literal "destory" is matched exactly as the server sends it. If the
                        // actor jid starts with our own username, the reason becomes
                        // "owner_destroy" so the handler can tell a destroy we made ourselves
                        // apart from one made by someone else.
                        if ("destory".equals(reasonStr)) {
                            String actor = UserManager.getStrJid(m.getActor());
                            if (actor.startsWith(AppConfigManager.getInstance().getUsername())) {
                                reasonStr = "owner_destroy";
                            }
                            MessageManager.addHandlerIntoRecver(new GroupDestroyedHandler(uid, json.getString("subject"), reasonStr, remoteGVersionCode));
                        }
                    } catch (com.alibaba.fastjson.JSONException e) {
                        e.printStackTrace();
                    }
                    Logger.w("AKCoreService", "recv single unknown ctrl message");
                } else {
                    //这里检测群信息更新
                    try {
                        // A muc#roomupdate extension carries a Base64 protobuf
                        // MucRoomUpdatePresenceMessage in the room data's "protoinfo" field.
                        MucRoomUpdateExtension roomUpdate = (MucRoomUpdateExtension) message1.getExtension("x", "http://jabber.org/protocol/muc#roomupdate");
                        if (roomUpdate != null) {
                            org.json.JSONObject o = roomUpdate.getRoomInfo().getRoomData();
                            String name = o.getString("name");
                            String proto = null;
                            try {
                                proto = o.getString("protoinfo");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            final Akeychat.MucRoomUpdatePresenceMessage presence = Akeychat.MucRoomUpdatePresenceMessage.parseFrom(Base64Codec.decode(proto));
                            final Group g = GroupManager.getInstance().getGroupbySimplename(name);
                            if (g == null) {
                                Logger.w("AKCoreService", "g is null");
                                return;
                            }
                            // A jabber:x:delay extension marks an update stored while we were
                            // offline. It is never applied here. The only effect is a transfer tip
                            // when ownership moved to us.
                            JivePropertiesExtension offlineExt = (JivePropertiesExtension) message1.getExtension("x", "jabber:x:delay");
                            if (offlineExt != null) {
                                Logger.w("AKCoreService", "is off-line message,ignore.Generate tips if it's transfer-Owner-operation to myself.");
                                String myName = AppConfigManager.getInstance().getUsername();
                                // The sender's local part is taken as the old owner, because the
                                // update is sent by the member who made the change.
                                String oldOwner = g.getUserByName(MessageManager.getJid(stanza, false).split("@")[0]).getName();
                                if (presence.hasOwner()) {
                                    String newOwner = presence.getOwner();
                                    // The tip is generated only when ownership actually changed,
                                    // we are the new owner, and we were not already the owner.
                                    if (!newOwner.equals(oldOwner) && myName.equals(newOwner) && !myName.equals(oldOwner)) {
                                        GroupManager.getInstance().generateTransferGroupOnwerTipsMessage(oldOwner, g);
                                    }

                                    Logger.i("AKCoreService","transfer-owner-off-line msg：oldOwner:"+oldOwner+",newOwner:"+newOwner+",myName:"+myName);
                                }
                                return;
                            }
                            final String remoteResource = presence.getResource();
                            // The update is skipped only when we are the owner and it came from
                            // this same resource, meaning it is the echo of an edit made on this
                            // device. The owner's other devices still apply it.
                            if (!g.isOwner(AppConfigManager.getInstance().getUsername()) ||
                                    !AppConfigManager.getInstance().getResource().equals(remoteResource)) {
                                // The update is applied on the receiver queue, not on the listener
                                // thread. That is why presence and the group are captured as
                                // final.
                                MessageManager.addHandlerIntoRecver(new Executable() {
                                    @Override
                                    public void execute() {
                                        long remoteVersionCode = presence.getVersioncode();
                                        long remoteListVersionCode = presence.getListversioncode();
                                        final org.json.JSONArray jsonArray = new org.json.JSONArray();
                                        Akeychat.MucRoomSetPropertiesRequest upgradeProperties = presence.getUpdateFields();
                                        Logger.i("AKCoreService", "r-g-v-c:" + remoteVersionCode + ",list-v-c:" + remoteListVersionCode
                                                + ",l-g-v-c:" + g.getmVersionCode());
                                        // A remote group version lower than the local one is stale
                                        // and ignored. An equal version is still applied.
                                        if (remoteVersionCode < g.getmVersionCode()) {
                                            Logger.w("AKCoreService", "illegal version code ignore");
                                        } else {
                                            if (upgradeProperties.hasAkeyid()) {
                                                g.setAkeyId(upgradeProperties.getAkeyid());
                                                // A new akeyid also marks the search switch as
                                                // changed, so both fields are saved together.
                                                jsonArray.put("akeyid");
                                                jsonArray.put("akeyidsearchswitch");
                                            }

                                            if (presence.hasOwner()) {
                                                String owner = presence.getOwner();
                                                // The owner may arrive as a full jid. Only the local
                                                // part is stored, matching the keys of the manager
                                                // map.
                                                if (owner.contains("@")) {
                                                    owner = owner.split("@")[0];
                                                }
                                                // The sender is treated as the previous owner. Their
                                                // User is used in the tip and in the transferred
                                                // event.
                                                String fromName = UserManager.getStrJid(message1.getFrom()).split("@")[0];
                                                User oldOwner = g.getUserByName(fromName);
                                                jsonArray.put("owner");
                                                g.setOwner(owner);
                                                // The new owner is removed from the manager map, so
                                                // one member is never both owner and manager.
                                                g.getmGroupManagerMap().remove(owner);
                                                GroupManager.getInstance().generateTransferGroupOnwerTipsMessage(fromName, g);
                                                // After a transfer, pending join requests are
                                                // fetched again. A nonzero result is only logged and
                                                // does not stop the update.
                                                if (GroupManager.getInstance().queryJoinGroupRequestFromServer() != 0) {
                                                    Logger.w("AKCoreService", "to be GroupOwner,query JoinGroupRequest failed");
                                                }
                                                EventBusUtils.sendEvent(new GroupOwnerTransferredEvent(oldOwner.getName(), owner, g.getSimpleName(), "core-service-sys-else-br"));
                                            }
                                            if (upgradeProperties.hasSubject()) {
                                                g.setNickName(upgradeProperties.getSubject());
                                                jsonArray.put("subject");
                                            }
                                            if (upgradeProperties.hasAvatarUrl()) {
                                                g.setAvatarUrl(upgradeProperties.getAvatarUrl());
                                                jsonArray.put("avatarUrl");
                                            }
                                            if (upgradeProperties.hasSecurity()) {
                                                g.setSecurity(upgradeProperties.getSecurity());
                                                jsonArray.put("security");
                                            }
                                            if (upgradeProperties.hasNews()) {
                                                g.setNews(upgradeProperties.getNews());
                                                jsonArray.put("news");
                                            }
                                            if (upgradeProperties.hasAkeyidsearch()) {
                                                jsonArray.put("akeyidsearchswitch");
                                                g.setAllowSearchByAkeyId(upgradeProperties.getAkeyidsearch());
                                            }
                                            if (upgradeProperties.hasOnlyAudio()) {
                                                jsonArray.put("only_audio");
                                                g.setOnlyAudio(upgradeProperties.getOnlyAudio());
                                            }
                                            if (upgradeProperties.hasOnlyOwnerVoice()) {
                                                jsonArray.put("only_owner_voice");
                                                g.setOnlyOwnerVoice(upgradeProperties.getOnlyOwnerVoice());
                                            }
                                            if (upgradeProperties.hasScreenshotPunish()) {
                                                g.setScreenShotPunish(upgradeProperties.getScreenshotPunish());
                                                jsonArray.put("screenshot_punish");
                                                // A screenshot-punish change also adds a received
                                                // group tip message that looks as if the owner sent
                                                // it, stamped with the corrected clock.
                                                String content = StringUtils2.generateGroupTipsContentScreenShotPunlish(
                                                        g.getName(),
                                                        g.getOwner(), upgradeProperties.getScreenshotPunish());
                                                long timeStamp = DateUtils.getRightTime();
                                                MessageManager.getInstance().
                                                        generateOneTipsMessage(StringUtils2.getJidByName(g.getOwner()), g.getName(),
                                                                "group", "recv_message", timeStamp, content, false);
                                            }
                                            if (upgradeProperties.hasIsPublic()) {
                                                jsonArray.put("public_group");
                                                g.setPubilcGroup(upgradeProperties.getIsPublic());
                                            }
                                            if (upgradeProperties.hasMemberSendTopMessage()) {
                                                jsonArray.put("black_board");
                                                // The flag is inverted: members allowed to post top
                                                // messages means the blackboard is not forbidden.
                                                g.setForbiddenBlackBoard(!upgradeProperties.getMemberSendTopMessage());

                                            }
                                            // The manager list is replaced as a whole. The empty
                                            // flag exists because an empty repeated field cannot
                                            // be told apart from an absent one. With the flag set,
                                            // the map is only cleared.
                                            if (upgradeProperties.hasEmptyMucroomManagers() || upgradeProperties.getMucroomManagersCount() > 0) {
                                                jsonArray.put("group_manager");
                                                g.getmGroupManagerMap().clear();
                                                if (!upgradeProperties.getEmptyMucroomManagers()) {
                                                    for (String uName : upgradeProperties.getMucroomManagersList()) {
                                                        g.getmGroupManagerMap().put(uName, g.getMemberByName(uName));
                                                    }
                                                }
                                            }
                                            if (upgradeProperties.hasAutoRequestAgree()) {
                                                jsonArray.put("join_direct");
                                                g.setAllowJoinDirect(upgradeProperties.getAutoRequestAgree());
                                            }
                                            if (upgradeProperties.hasRemoteDestroyAllowed()) {
                                                jsonArray.put("remoteDestroyAllowed");
                                                g.setAllowRemoteDestroy(upgradeProperties.getRemoteDestroyAllowed());
                                            }
                                            Logger.i("AKCoreService", "local group ver code:" + g.getmVersionCode() + ",remote ver code:"
                                                    + remoteVersionCode + ",list-v-c:" + remoteListVersionCode);
                                            // The update is persisted only when it is exactly the
                                            // next version. For example, local 7 and remote 8 are
                                            // written to the database, and the list version is
                                            // stored. Local 5 and remote 8 mean updates 6 and 7
                                            // were missed, so the whole group list is synced from
                                            // remoteListVersionCode instead.
                                            if (g.getmVersionCode() == (remoteVersionCode - 1)) {
                                                g.setmVersionCode(remoteVersionCode);
                                                GroupManager.getInstance().
                                                        updateGroupBasicInfoToDB(g, jsonArray);
                                                //更新group-list-v-c
                                                GroupManager.getInstance().updateGroupsListSyncInfo(remoteListVersionCode);
                                            } else {
                                                GroupManager.getInstance().syncGroupsListInfo(remoteListVersionCode);
                                                Logger.w("AKCoreService", "illegal ver-code-update-info,ignore");
                                            }
                                            // The refresh event and the broadcast are sent in both
                                            // branches, so the UI redraws from the in-memory group
                                            // either way.
                                            EventBusUtils.sendEvent(new ChildChangedEvent(g));
                                            AppContext.sendRefreshGroupInfoBrocast(g.getName());
                                        }
                                    }
                                });
                            } else {
                                Logger.w("AKCoreService", "i'm group owner ignore this update message,my-resource:"
                                        + AppConfigManager.getInstance().getResource() + ",remote-res:" + remoteResource);
                            }
                        } else {
                            // A stanza with no room update may instead carry a member alias
                            // change. uid is checked because the alias is keyed by the group's
                            // local name.
                            GroupMemberAliasExtension groupMember = (GroupMemberAliasExtension) message1.getExtension(
                                    GroupMemberAliasExtension.ELEMENT, GroupMemberAliasExtension.NAMESPACE);
                            if (groupMember != null) {
                                if (uid != null) {
                                    String groupName = uid.split("@")[0];
                                    GroupManager.getInstance().handleGroupMemberAliasUpdate(groupMember, groupName);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while parsing or applying a room update drops only that
                        // stanza. The full XML is logged.
                        e.printStackTrace();
                        Logger.w("AKCoreService", "error group update g-message ignore," + message1.toXML());
                    }
                }
            }
        } else {
            // A jabber:x:delay extension here marks an offline-delivered system message. Such
            // messages go to the delayed branch below, except "collect_log".
            DelayInformation timestampExtension = (DelayInformation) message1.getExtension("x", "jabber:x:delay");
            String messageType = MessageManager.getStringProperty(message1, "message.prop.type");
            Logger.i("AKCoreService", "rev sys Stanza system-message-type :" + messageType + " message.getType() :" + message1.getType());
            String ctrlMsgType = MessageManager.getStringProperty(message1, "message.prop.sys.msgtype");
            // Log collection requests run even when they arrive late. The other control types run
            // immediately only when they are not delayed.
            if ("collect_log".equals(ctrlMsgType) || timestampExtension == null) {
                if ("message.prop.type.sys".equals(messageType)) {
                    if ("collect_log".equals(ctrlMsgType)) {
                        String body = message1.getBody();
                        Logger.i("AKCoreService", "rev sys Stanza body :" + body);
                        try {
                            org.json.JSONObject jsonObject = new org.json.JSONObject(body);
                            String start_time = jsonObject.getString("start_time");
                            String end_time = jsonObject.getString("end_time");
                            String collect_id = jsonObject.getString("collect_id");

                            // org.json's getString throws JSONException for a missing key, so a
                            // request missing any of the three fields ends in the catch below.
                            if (start_time != null && end_time != null && collect_id != null) {
                                Executable task = createLogUploadTask(start_time, end_time, collect_id);
                                if (task != null) {
                                    MessageManager.addHandlerIntoRecver(task);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if ("launch_unstablechat_in".equals(ctrlMsgType)) {
                        Logger.i("AKCoreService", "receive unstable invite msg");
                        String time = MessageManager.getStringProperty(message1, "message.prop.timestamp");
                        // Without a timestamp property, the invite counts as sent at local receive
                        // time, so it passes the five-minute check below.
                        long invite_time_stamp = System.currentTimeMillis();
                        if (!TextUtils.isEmpty(time)) {
                            invite_time_stamp = Long.parseLong(time);
                        }
                        // While logging out, a busy reply is built by hand and sent synchronously
                        // instead of being queued, so it goes out before the session closes.
                        if (!VoIpManager.getIsWantLogout()) {
                            ConnectionManager.getInstance().cpuLock();
                            // Invites from users who are not contacts always get a busy reply. No
                            // chat state is created.
                            if (UserManager.getInstance().getUserIncontacters(uid) == null) {
                                Logger.w("AKCoreService", "secure session user is empty");
                                MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMsgHandler(UnStableChatManager.
                                        getIntance().getUnStableChatCtrlMessage(message1.getBody(), uid,
                                        UserManager.getInstance().getUserMe().getJID(), "launch_unstablechat_busy")));
                            } else {
                                // Corrected server time is used to compare with the sender's
                                // timestamp. Local bookkeeping below uses
                                // System.currentTimeMillis.
                                long now = DateUtils.getRightTime();
                                if (UnStableChatManager.getIntance().getmActiveUnstableChatID() == null) {
                                    // invites more than five minutes apart from our clock are cancelled
                                    if (Math.abs(now - invite_time_stamp) > 5 * 60 * 1000) {
                                        Logger.w("AKCoreService", "we think unstable timeout:" + now + ",opposite:" + invite_time_stamp);
                                        MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMsgHandler(UnStableChatManager.getIntance().
                                                getUnStableChatCtrlMessage(message1.getBody(), uid,
                                                UserManager.getInstance().getUserMe().getJID(), "launch_unstablechat_cancle")));
                                        return;
                                    }
                                    Logger.i("AKCoreService", "normal handle unstable chat invite msg");
                                    // The id, peer and invite time are set before the broadcast
                                    // and the ring reply. The UI and any later ring, accept or
                                    // cancel for this id then find the session.
                                    UnStableChatManager.getIntance().setmActiveUnstableChatID(message1.getBody());
                                    UnStableChatManager.getIntance().setmActiveUnstableChatJID(uid);
                                    UnStableChatManager.getIntance().setmInviteTime(System.currentTimeMillis());
                                    akUnstableChatBroadcast("callstate_recvinvite", uid, message1.getBody());
                                    MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMsgHandler(UnStableChatManager.getIntance().
                                            getUnStableChatCtrlMessage(message1.getBody(), uid,
                                            UserManager.getInstance().getUserMe().getJID(), "launch_unstablechat_ring")));
                                } else {
                                    // A repeated invite with the current id is ignored. A
                                    // different id while a chat is active gets a busy reply.
                                    if (!UnStableChatManager.getIntance().getmActiveUnstableChatID().equals(message1.getBody())) {
                                        MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMsgHandler(UnStableChatManager.getIntance().
                                                getUnStableChatCtrlMessage(message1.getBody(), uid,
                                                UserManager.getInstance().getUserMe().getJID(), "launch_unstablechat_busy")));
                                    }
                                }
                            }
                        } else {
                            Logger.w("AKCoreService", "Hang UP an unstable call when user is going to logout");
                            Message msg = new Message(UserManager.getJid(uid));
                            msg.setBody(message1.getBody());
                            msg.setFrom(UserManager.getJid(UserManager.getInstance().getUserMe().getJID()));
                            MessageManager.addProperty(msg, "message.prop.type",
                                    "message.prop.type.sys");
                            MessageManager.addProperty(msg, "message.prop.sys.msgtype", "launch_unstablechat_busy");
                            MessageManager.addProperty(msg, "message.prop.time", DateUtils.getFullDate(DateUtils.getRightTime()));
                            new SendUnStableChatCtrlMsgHandler(msg).execute();
                        }

                    } else if ("launch_unstablechat_cancle".equals(ctrlMsgType)) {
                        String receiveId = message1.getBody();
                        // The body is trimmed before comparing with the active id. The later
                        // equality checks do not trim it.
                        if (receiveId.trim().equals(UnStableChatManager.getIntance().getmActiveUnstableChatID())) {
                            ConnectionManager.getInstance().cpuLock();
                            Logger.i("AKCoreService", "receive cancel :" + uid + "has un-stable-chat:" + UnStableChatManager.getIntance().hasActiveUnstableChat(
                                    UserManager.getInstance().getUserMe().getJID(), uid) + "id :" + message1.getBody()
                                    + "local id :" + UnStableChatManager.getIntance().getmActiveUnstableChatID());
                            if (UnStableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getJID(), uid)) {
                                if (message1.getBody() != null) {
                                    if (message1.getBody().equals(UnStableChatManager.getIntance().getmActiveUnstableChatID())) {
                                        UnStableChatManager.getIntance().stopRing();
                                        // If we own the chat, we sent the invite, so the peer's
                                        // cancel is a refusal. Otherwise the inviter withdrew, and
                                        // the chat is also torn down.
                                        if (UserManager.getInstance().getUserMe().getJID().equals(UnStableChatManager.getIntance().
                                                getUnstableChatOwner(UserManager.getInstance().getUserMe().getJID(), uid))) {
                                            akUnstableChatBroadcast("callstate_recvrefuse", uid, message1.getBody());

                                        } else {
                                            akUnstableChatBroadcast("callstate_recvcancle", uid, message1.getBody());
                                            akUnstableChatBroadcast("callstate_destroy", uid, message1.getBody());
                                        }
                                        // The id is cleared only after the broadcasts, which still
                                        // carry the body as the chat id.
                                        UnStableChatManager.getIntance().setmActiveUnstableChatID(null);
                                    }
                                }
                            }
                            ConnectionManager.getInstance().cpuUnlock();
                        } else {
                            Logger.w("AKCoreService", "cancel session is not the current session");
                            Logger.i("AKCoreService", "currentId:" + UnStableChatManager.getIntance().getmActiveUnstableChatID()
                                    + "receiveId:" + receiveId);
                        }
                    } else if ("launch_unstablechat_ring".equals(ctrlMsgType)) {
                        ConnectionManager.getInstance().cpuLock();
                        Logger.i("AKCoreService", "receive ring :" + uid + "has un-stable-caht:" + UnStableChatManager.getIntance().hasActiveUnstableChat(
                                UserManager.getInstance().getUserMe().getJID(), uid) + "id :" + message1.getBody()
                                + "local id :" + UnStableChatManager.getIntance().getmActiveUnstableChatID());
                        if (UnStableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getJID(), uid)) {
                            if (message1.getBody() != null) {
                                if (message1.getBody().equals(UnStableChatManager.getIntance().getmActiveUnstableChatID())) {
                                    // The ring time is recorded even when the invite has already
                                    // timed out and no broadcast is sent.
                                    UnStableChatManager.getIntance().setRecvRingTime(System.currentTimeMillis());
                                    if (!UnStableChatManager.getIntance().isInviteResponseOutTime(message1.getBody())) {
                                        akUnstableChatBroadcast("callstate_recvring", uid, message1.getBody());
                                    }
                                }
                            }
                        }
                        ConnectionManager.getInstance().cpuUnlock();
                    } else if ("launch_unstablechat_accept".equals(ctrlMsgType)) {
                        ConnectionManager.getInstance().cpuLock();
                        Logger.i("AKCoreService", "receive accept :" + uid + "has un-stable-caht:" + UnStableChatManager.getIntance().hasActiveUnstableChat(
                                UserManager.getInstance().getUserMe().getJID(), uid) + "id :" + message1.getBody()
                                + "local id :" + UnStableChatManager.getIntance().getmActiveUnstableChatID());
                        if (UnStableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getJID(), uid)) {
                            if (message1.getBody() != null) {
                                if (message1.getBody().equals(UnStableChatManager.getIntance().getmActiveUnstableChatID())) {
                                    // Marking the chat accepted stops the timeout task from ending
                                    // it. The heartbeat starts before the UI is told.
                                    UnStableChatManager.getIntance().setAccpeted(true);
                                    UnStableChatManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
                                    unstablechat_heart_(UserManager.getInstance().getUserMe().getJID(), uid, message1.getBody());
                                    akUnstableChatBroadcast("callstate_recvaccept", uid, message1.getBody());
                                }
                            }
                        }
                        ConnectionManager.getInstance().cpuUnlock();
                    } else if ("destroy_unstatblechat_in".equals(ctrlMsgType)) {
                        String receiveId = message1.getBody();
                        if (receiveId.trim().equals(UnStableChatManager.getIntance().getmActiveUnstableChatID())) {
                            ConnectionManager.getInstance().cpuLock();
                            Logger.i("AKCoreService", "UN-STABLE-CHAT id:" + UnStableChatManager.getIntance().getmActiveUnstableChatID());
                            if (UnStableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getJID(), uid)) {
                                if (message1.getBody() != null) {
                                    if (message1.getBody().equals(UnStableChatManager.getIntance().getmActiveUnstableChatID())) {
                                        Logger.i("AKCoreService", "destroy this :" + message1.getBody());
                                        // The teardown order is: mark the chat over, delete its
                                        // messages, clear notifications, refresh the UI, reset the
                                        // activity time, clear the id, then broadcast
                                        // "callstate_destroy".
                                        UnStableChatManager.getIntance().setIsOver(true);
                                        UnStableChatManager.getIntance().deleteAllUnstableMessage();
                                        NoticeManager.getInstance().clearUnstableMessageNotify();
                                        de.greenrobot.event.EventBus.getDefault().post(new GlobalRefreshEvent(uid, "unstable"));
                                        UnStableChatManager.getIntance().setmLastActiveMsgTime(0);
                                        UnStableChatManager.getIntance().setmActiveUnstableChatID(null);
                                        akUnstableChatBroadcast("callstate_destroy", uid, message1.getBody());
                                    }
                                }
                            }
                            ConnectionManager.getInstance().cpuUnlock();
                        } else {
                            Logger.w("AKCoreService", "destroy session is not the current session");
                            Logger.i("AKCoreService", "currentId:" + UnStableChatManager.getIntance().getmActiveUnstableChatID()
                                    + "receiveId:" + receiveId);
                        }
                    } else if ("launch_unstablechat_busy".equals(ctrlMsgType)) {
                        ConnectionManager.getInstance().cpuLock();
                        Logger.i("AKCoreService", "receive busy");
                        if (UnStableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getJID(), uid)) {
                            if (message1.getBody() != null) {
                                if (message1.getBody().equals(UnStableChatManager.getIntance().getmActiveUnstableChatID())) {
                                    UnStableChatManager.getIntance().setmActiveUnstableChatID(null);
                                    akUnstableChatBroadcast("callstate_recvbusy", uid, message1.getBody());
                                }
                            }
                        }
                        ConnectionManager.getInstance().cpuUnlock();
                    } else if ("launch_unstablechat_config".equals(ctrlMsgType)) {
                        String destroy_time = MessageManager.getStringProperty(message1, "message.unstable.destroytime");
                        Logger.i("AKCoreService", "receive timer set :" + destroy_time);
                        if (destroy_time != null) {
                            // The destroy time is reduced to its number. "30 s" becomes "30", and
                            // "30s", "30S" or "30秒" also become "30". Only the first matching form
                            // is stripped.
                            if (destroy_time.contains(" ")) {
                                String[] times = destroy_time.split(" ");
                                destroy_time = times[0];
                            } else if (destroy_time.endsWith("S") || destroy_time.endsWith("s") || destroy_time.endsWith("秒")) {
                                destroy_time = destroy_time.substring(0, destroy_time.length() - 1);
                            }
                        }

                        Logger.i("AKCoreService", "receive timer set after modified:" + destroy_time);
                        String msgTime = MessageManager.getStringProperty(message1, "message.prop.time");
                        UnStableChatManager.getIntance().setmRecvConfigTime(msgTime);
                        UnStableChatManager.getIntance().setmRecvSetTime(destroy_time);
                        // The timer broadcast waits until both the received and the sent config
                        // times are known.
                        if (UnStableChatManager.getIntance().getmRecvConfigTime() != null && UnStableChatManager.getIntance().getmSendConfigTime() != null) {
                            sendBroadcast(new Intent(Constants.newsTableChatTimerAction));
                        }
                    } else if ("unstablechat_heart".equals(ctrlMsgType)) {
                        if (UnStableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getJID(), uid)) {
                            if (message1.getBody() != null) {
                                if (message1.getBody().equals(UnStableChatManager.getIntance().getmActiveUnstableChatID())) {
                                    // Each matching heartbeat resets the missed count to 0.
                                    UnStableChatManager.getIntance().setRecvHeart(true);
                                    UnStableChatManager.getIntance().setRecvHeartCount(0);
                                }
                            }
                        }
                    } else if ("voip_notify".equals(ctrlMsgType)) {
                        VoIpManager.getInstance().handleVoIPNotifyMessage(message1);
                    } else {
                        Logger.w("AKCoreService", "recv single unknown ctrl message: " + ctrlMsgType);
                    }
                }
            } else {
                // delayed (offline) control message
                if ("launch_unstablechat_in".equals(ctrlMsgType)) {
                    unstableInviteReceived = true;
                    // The delay is measured in whole seconds. For example, corrected now 100000 ms
                    // and stamp 80000 ms give 20, which is handled. A delay of 28 s or more is
                    // dropped.
                    long offset = (DateUtils.getRightTime() - timestampExtension.getStamp().getTime()) / 1000L;
                    Logger.i("AKCoreService", "time offset :" + offset);
                    // only invites delayed by at most 27 seconds are still handled
                    if (offset <= 27L) {
                        // A late invite is handed to its own thread and does not go through the
                        // immediate invite path above.
                        new LaunchUnstableChatThread(uid, message1).start();
                    }
                } else if ("launch_unstablechat_cancle".equals(ctrlMsgType)) {
                    cancelUnstable = true;
                }
                Logger.w("AKCoreService", "not collect log return:" + ctrlMsgType);
            }
        }
    };
}
