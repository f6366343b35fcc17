package ak.im.service;

import ak.application.AKApplication;
import ak.event.ChatMessageEvent;
import ak.event.ContacterEvent;
import ak.event.FriendEvent;
import ak.handler.AttachmentMessageHandler;
import ak.handler.BulkRemoteDestroyHandler;
import ak.handler.DestroyResultSendHandler;
import ak.messaging.Executable;
import ak.handler.MessageStore;
import ak.handler.MucInviteHandler;
import ak.handler.RoomRemoteDestroyHandler;
import ak.handler.TipsMessageHandler;
import app.im.Constants;
import app.im.R;
import app.im.module.ChatMessage;
import app.im.module.CtrlMessage;
import app.im.module.GroupChatMessage;
import app.im.module.SessionInfo;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.FileDownloadManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.SyncManager;
import app.im.sdk.manager.UnStableChatManager;
import app.im.sdk.manager.UserManager;
import app.utils.DateUtils;
import app.utils.EventUtils;
import app.utils.FileUtils;
import app.utils.LogUtils;
import app.smack.ChannelSubscribePresenceExtension;
import app.smack.SubscribedMessageExtension;
import app.smack.UnfollowChannelExtension;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import de.greenrobot.event.EventBus;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Background service that holds the XMPP stanza listeners for group messages, room invites,
 * channel follow and unfollow, and friend subscription presences. Most work is pushed onto the
 * MessageManager receive and send queues instead of running in the listener callback.
 */
@SuppressLint("HandlerLeak")
public class AKCoreService extends Service {
    private final static String TAG = "AKCoreService";
    public final static String imRightAction = "asimCoreService.imright.action_" + Constants.pid;
    public static long lastActiveTime2;
    private Context context;
    private MessageStore messageStore =null;
    public final static String restartLoginAction = "asimCoreService.restartlogin.action"+Constants.pid;
    /**
     * Passes only Message and Presence stanzas.
     */
    StanzaFilter messageAndPresenceFilter = stanza -> stanza instanceof Message || stanza instanceof Presence;
    /**
     * Passes every stanza.
     */
    StanzaFilter allStanzaFilter = stanza -> true;
    /**
     * Runs after an incoming unstable-chat ring. It blocks its thread for 30 seconds, then ends
     * the chat only if that same chat is still active and still unanswered.
     */
    class AcceptTimeoutTask implements Runnable {
        private String peerJid;
        private String fromUser;
        private String chatId;

        private AcceptTimeoutTask(String fromuser, String peerjid, String chatId) {
            this.fromUser = fromuser;
            this.peerJid = peerjid;
            this.chatId = chatId;
        }

        @Override
        public void run() {
            try {
                // If the sleep is interrupted, the stack trace is printed and the check runs at
                // once instead of after the full 30 seconds.
                Thread.sleep(30000L);
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            }
            // The chat id comparison keeps a stale task from ending a newer chat that has since
            // become active.
            if (chatId.equalsIgnoreCase(UnStableChatManager.getIntance().getmActiveUnstableChatID())&&
                    UnStableChatManager.getIntance().hasActiveUnstableChat(fromUser,peerJid)
                    && !UnStableChatManager.getIntance().isAccpeted()){
                // The active id is cleared before the broadcast, so later timeout checks for this
                // chat fail the id comparison and do nothing.
                UnStableChatManager.getIntance().setmActiveUnstableChatID(null);
                akUnstableChatBroadcast("callstate_recvring_outtime",peerJid,chatId);
                sendUnstableChatTimeout(fromUser,peerJid,chatId);
            }else {
                LogUtils.i(TAG,"do not need check CheckAcceptOutTime or is not AcceptOutTime");
            }
        }
    }
    /**
     * Same 30 second wait as AcceptTimeoutTask. It also needs isInviteResponseOutTime to agree,
     * and it only broadcasts the timeout locally without sending a timeout to the peer.
     */
    class InviteResponseTimeoutTask implements Runnable{

        private String userJid;
        private String peerJid;
        private String chatId;

        public InviteResponseTimeoutTask( String userJid,
                                          String peerJid,String chatId){
            this.userJid = userJid;
            this.peerJid = peerJid;
            this.chatId = chatId;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(30000L);
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            }
            if (UnStableChatManager.getIntance().hasActiveUnstableChat(userJid,peerJid)
                    && chatId.equals(UnStableChatManager.getIntance().getmActiveUnstableChatID())
                    && !UnStableChatManager.getIntance().isAccpeted()
                    && UnStableChatManager.getIntance().isInviteResponseOutTime(chatId)){
                UnStableChatManager.getIntance().setmActiveUnstableChatID(null);
                akUnstableChatBroadcast("callstate_recvring_outtime",peerJid,chatId);
            }else {
                LogUtils.i(TAG,"do not need check isInviteResponseOutTime or is not isInviteResponseOutTime");
            }
        }
    }
    /**
     * Handles group chat messages. Stanzas with no "with" property or an empty body are dropped.
     * Messages from unknown groups, or from senders outside the group, are also dropped. Each
     * remaining message is routed by its type and ctrl type.
     */
    StanzaListener groupMessageListener=new StanzaListener() {
        @Override
        public void processStanza(Stanza packet) {
            Message message = (Message) packet;
            String id = message.getStanzaId();
            String unique_id = MessageManager.getStringProperty(message, "message.prop.id");
            LogUtils.d(TAG,"group packet: "+packet+"with :"+MessageManager.getStringProperty(message, "message.prop.with")+"from \uff1a"+message.getFrom());
            LogUtils.d(TAG,"message type: "+MessageManager.getStringProperty(message, "message.prop.type")
                    +"type 2 :"+MessageManager.getStringProperty(message, "message.prop.ctrl.msgtype"));

            LogUtils.i(TAG, "get one group message,id:" + unique_id+",msg-id:"+id);
            LogUtils.i(TAG, "group listener" + message);

            String with = MessageManager.getStringProperty(message, "message.prop.with");
            if (with == null) {
                LogUtils.w(TAG, "with is null return");
                return;
            }
            String user=AppConfigManager.getInstance().getUsername();
            String group = with.split("@")[0];

            // Messages without a body do nothing except log.
            if (!TextUtils.isEmpty(message.getBody())) {
                String fromname;
                String fromJid;
                try {
                    fromJid=MessageManager.getJid(message,true);
                    fromname=fromJid.split("@")[0];
                } catch (ArrayIndexOutOfBoundsException e) {
                    ThrowableExtension.printStackTrace(e);
                    return;
                }
                //检查群组是否存在，
                if(!GroupManager.getInstance().isGroupExist(group)){
                    LogUtils.d(TAG, "receive message from unknown group " +with);
                    return ;
                }
                // Messages sent by our own account are stored here, and processing then continues.
                // The id becomes with + "_" + stanza id, and seqNo falls back to -1 when the
                // property is missing.
                if (user.equals(fromname)) {
                    GroupChatMessage chatMessage = new GroupChatMessage(message);
                    String id_for_server = with + "_" + id;
                    chatMessage.setMessageID(id_for_server);
                    chatMessage.setMessageType("message");
                    String time_stamp = MessageManager.getStringProperty(message, "message.prop.timestamp");
                    String seqno=MessageManager.getStringProperty(message, "message.prop.seqNo");
                    chatMessage.setTimestamp(time_stamp);
                    LogUtils.i(TAG, "receive message from me ,id:" + id_for_server+",timestamp:"+time_stamp+",seqno:"+seqno);
                    if(seqno!=null)chatMessage.setmSeqNO(Long.parseLong(seqno));
                    else chatMessage.setmSeqNO(Long.parseLong("-1"));
                    UserManager.getInstance().getUserMe();
                    messageStore.addMessage(chatMessage);
                }

                String source_device = MessageManager.getStringProperty(message, "message.prop.source_device");

                // Echoes from this device's own resource stop here, after the own-account copy
                // above has already been stored.
                if (AppConfigManager.getInstance().getResource().equals(source_device)) {
                    LogUtils.w(TAG, "this message is from this device,ignore it");
                    return;
                }
                //检查发送人是否该群成员，
                if (!GroupManager.getInstance().userIsInGroup(with, fromJid)) {
                    LogUtils.d(TAG, "recv message from user " + fromJid + " is not in a group: "+with);
                    return;
                }
                Executable tasks=null;
                final String msgType = MessageManager.getStringProperty(message, "message.prop.type");
                final String ctrlMsgType = MessageManager.getStringProperty(message,"message.prop.ctrl.msgtype");

                // The single | evaluates every equals call. Only the boolean result matters, so
                // this behaves the same as ||.
                if("message.prop.type.chat".equals(msgType) | "card".equals(ctrlMsgType) | "articles".equals(ctrlMsgType) | "webpage".equals(ctrlMsgType)){
                    LogUtils.i(TAG,"msgType in chat,:");
                    tasks=createGroupReceiveTask(fromJid,with,message);
                }else if("muc_vote".equals(ctrlMsgType) | "muc_review".equals(ctrlMsgType)){
                    GroupManager.getInstance().handleMucVoteMessage(message);
                }else if(CtrlMessage.isAttachmentMsg(ctrlMsgType)){
                    tasks=new AttachmentMessageHandler(context, message, p -> {
                        //检查群组是否存在，
                        if(!GroupManager.getInstance().groupExistsInGroupmanagerBySimplename(group)){
                            LogUtils.d(TAG, "receive message from unknown group " +p.getWith());
                            return ;
                        }
                        // The message is saved without touching the session. The returned row id
                        // is stored as a string.
                        p.setId(""+MessageManager.getInstance().saveIMMessageWithoutSession(p));
                        NoticeManager.getInstance().dispatchGroupMsg(fromJid,with,false);
                        EventUtils.sendEvent(new ChatMessageEvent(p,true,false));
                    });
                }else {
                    LogUtils.i(TAG, "msgType in not chat,:"+ctrlMsgType);
                    // Key exchange messages are ignored by this listener.
                    if("sek_exchange".equals(ctrlMsgType))
                        return;
                    if ("remote_destroy".equals(ctrlMsgType)) {
                        String messageid = null;
                        String body = message.getBody();
                        JSONObject destroyCommandObject = null;
                        try {
                            // The body may be a JSON object with a "messageid" field. If parsing
                            // fails or gives null, the whole body is taken as the unique id.
                            destroyCommandObject = JSONObject.parseObject(body);
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                        if (destroyCommandObject != null) {
                            messageid = destroyCommandObject.getString("messageid");
                        } else {
                            messageid = body;
                        }
                        LogUtils.i(TAG,"recevie remote destroy command for message unique id:"+messageid);
                        final String uniqueId = messageid;
                        // The destroy work runs on the receive queue. The return below keeps it
                        // from being queued a second time through tasks.
                        MessageManager.addHandlerIntoRecver(() -> {

                            ChatMessage message1 = MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);
                            if (message1 != null) {
                                // Already hidden messages are not broadcast again for removal from
                                // the UI.
                                if (!"hide".equals(message1.getStatus())) {
                                    Intent recvDestroyMsgIntent = new Intent(Constants.recvDestroyMsgDelMsgAction);
                                    recvDestroyMsgIntent.putExtra("message.prop.type.chat", message1);
                                    sendBroadcast(recvDestroyMsgIntent);
                                }
                                String messageType = message1.getType();
                                // File messages either stop a download in progress or delete the
                                // local copy under the user file path.
                                if ("file".equals(messageType)) {
                                    if (FileDownloadManager.getInstance().isDownloading(uniqueId)) {
                                        LogUtils.i(TAG, "stopDownloadingFile");
                                        FileDownloadManager.getInstance().stopDownloadingFile(uniqueId);
                                    } else {
                                        LogUtils.i(TAG, "deleteFile");
                                        String userFilePath = FileUtils.getUserFilePath();
                                        FileUtils.deleteFile(userFilePath + message1.getAttachment().getFilename());
                                    }
                                }
                            }
                            // wait up to 2 seconds for a running download to stop
                            long begin_time = System.currentTimeMillis();
                            // Waits until the stop-download flag is set or 2000 ms pass, whichever
                            // comes first. The flag is then reset so the next destroy waits again.
                            while (!AppConfigManager.getInstance().isIsstopdownloadover() && System.currentTimeMillis() - begin_time < 2000L) {
                            }
                            AppConfigManager.getInstance().setIsstopdownloadover(false);
                            MessageManager.getInstance().deleteChatMessageAttachment(message1);
                            MessageManager.getInstance().hideMessageByUniqueId(uniqueId);
                            // Result code 0 is sent only when a stored message with a non-empty
                            // unique id was found.
                            if(message1!=null && message1.getUniqueId() != null && message1.getUniqueId().length() > 0){
                                MessageManager.addHandlerIntoSender(new DestroyResultSendHandler(message1, 0));
                                if(SessionManager.getInstance().isAttentionMsg(message1)
                                        && SessionManager.getInstance().isCurrentMsgSecurity(message1.getWith(), uniqueId)){
                                    SessionManager.getInstance().updateSessionUnreadCountReduceOtherByDefault(message1.getWith(),message1.getTimestamp(),uniqueId);
                                }else {
                                    SessionManager.getInstance().updateSessionUnreadCountReduceByDefault(message1.getWith(),message1.getTimestamp(),uniqueId);
                                }
                                EventBus.getDefault().post(new ChatMessageEvent(message1,true));
                            }else {
                                // If no stored message was found, a placeholder carries just the
                                // unique id and "with", so result code 1 can still name the
                                // target.
                                if(message1 == null){
                                    message1 = new ChatMessage();
                                }
                                message1.setUniqueId(uniqueId);
                                message1.setWith(MessageManager.getStringProperty(message, "message.prop.with"));
                                MessageManager.addHandlerIntoSender(new DestroyResultSendHandler(message1, 1));
                            }
                        });
                        return;
                    }
                    if ("bulk_remote_destroy".equals(ctrlMsgType)) {
                        String mucRoomName;
                        LogUtils.i(TAG,"receive bulk remote destroy command for message group chat.");
                        mucRoomName = MessageManager.getStringProperty(message, "message.prop.with");
                        String messageBody;
                        messageBody = message.getBody();
                        JSONTokener nJsonTokener = new JSONTokener(messageBody);
                        org.json.JSONObject nJsonObject;
                        try {
                            // Expects a JSON object whose "destroy_msgs_id_list_key" holds the
                            // array of ids. On a parse error no task is created.
                            nJsonObject = (org.json.JSONObject) nJsonTokener.nextValue();
                            tasks = new BulkRemoteDestroyHandler(nJsonObject.getJSONArray("destroy_msgs_id_list_key"),fromJid,
                                    mucRoomName);
                        } catch (JSONException e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                    if("room_remote_destroy".equals(ctrlMsgType)){
                        LogUtils.i(TAG,"receive room remote destroy command for message group chat.");
                        String muc_room =group;
                        String timestamp =null;
                        timestamp = MessageManager.getStringProperty(message, "message.prop.timestamp");
                        try {
                            if(muc_room==null) {
                                JSONTokener nJsonTokener = new JSONTokener(message.getBody());
                                org.json.JSONObject nJsonObject = (org.json.JSONObject) nJsonTokener.nextValue();
                                muc_room = nJsonObject.getString("mucroom");
                            }
                            // If there is no numeric timestamp, the "message.prop.time" text is
                            // parsed with pattern "yyyy-MM-dd HH:mm:ss" and turned into a long.
                            if(timestamp ==null){
                                String timestr = MessageManager.getStringProperty(message, "message.prop.time");
                                timestamp = ""+DateUtils.str2Long(timestr, "yyyy-MM-dd HH:mm:ss");
                            }
                            tasks=new RoomRemoteDestroyHandler(fromJid,muc_room,timestamp,message
                                    .getStanzaId());
                        }catch (JSONException e){
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                    if("translate_atten_msg".equals(ctrlMsgType)){
                        LogUtils.i(TAG,"recv command of translating general msg to attention message .");
                        // True when another account sent the command. Only then can the session
                        // unread count change.
                        final boolean isRecvCommand = !user.equals(fromname);
                        MessageManager.addHandlerIntoRecver(() -> {
                            MessageManager.getInstance().translateGeneralMsgAttention(unique_id,isRecvCommand);
                            ChatMessage translateMsg = MessageManager.getInstance().getOneMessageByUniqueId(unique_id);
                            if(translateMsg != null) {
                                if(!"hide".equals(translateMsg.getStatus())) {
                                    if(isRecvCommand){
                                        SessionInfo s = SessionManager.getInstance().getAKSession(translateMsg.getWith());
                                        // The unread count is only adjusted when the session's
                                        // last message refers to this unique id.
                                        if(s != null && s.getLastMessage().contains(translateMsg.getUniqueId())){
                                            SessionManager.getInstance().updateSessionUnreadCountByDefaultAddCome(translateMsg,"translate_atten_msg");
                                        }
                                    }
                                    EventBus.getDefault().post(new ChatMessageEvent(translateMsg, false, false));
                                }else {
                                    LogUtils.w(TAG,"this message had delete,so don't update ui");
                                }
                            }
                        });
                    }
                    if ("screenshot".equals(ctrlMsgType) || "tips".equals(ctrlMsgType)) {
                        MessageManager.addHandlerIntoRecver(new TipsMessageHandler(message,context, chatMessage -> {
                            // A tips or screenshot message is saved and announced only if no
                            // message with its unique id exists yet, so a repeated delivery adds
                            // nothing.
                            long count = MessageManager.getInstance().getMessageNumberByUniqueId(chatMessage.getUniqueId());
                            if(count == 0){
                                chatMessage.setId("" + MessageManager.getInstance().saveIMMessage(chatMessage));
                                NoticeManager.getInstance().dispatchGroupMsg(fromJid, with, false);
                                EventBus.getDefault().post(new ChatMessageEvent(chatMessage, true, false));
                            }
                        }));
                    }
                    if("card".equals(ctrlMsgType)){
                        tasks=createGroupReceiveTask(fromJid,with,message);
                    }
                }
                // Branches that handled the message directly leave tasks null, so nothing is
                // queued.
                if(tasks != null)
                    MessageManager.addHandlerIntoRecver(tasks);
            }
            LogUtils.i(TAG, "group message listener out");
        }
    };
    /**
     * Handles room invitations carrying the muc#user extension. Invites of error type are ignored.
     */
    StanzaListener mucInviteListener = packet -> {
        if(packet instanceof Message){
            MUCUser  mucUser=(MUCUser)packet.getExtension("x","http://jabber.org/protocol/muc#user");
            final Message	message=(Message)packet;
            if(mucUser.getInvite()!=null&&message.getType()!= Message.Type.error){
                String mucRoomName=MessageManager.getJid(message,false);
                String reason = mucUser.getInvite().getReason();
                LogUtils.i(TAG, "group invite message received room : "+mucRoomName+",reason is :"+reason);
                String timestamp = MessageManager.getStringProperty(message,"message.prop.timestamp");
                long l = -1l;
                // A missing timestamp, or one of 4 characters or fewer, leaves the value at -1 for
                // the handler.
                if(timestamp != null && timestamp.length() > 4) {
                    l = Long.parseLong(timestamp);
                }
                // The handler's second argument is true only when the invite reason is
                // "forwardmsg".
                MessageManager.addHandlerIntoRecver(new MucInviteHandler(mucRoomName,"forwardmsg".equals(reason),l));
            }
        }
    };
    private StanzaFilter mucUserFilter = new StanzaExtensionFilter("x", "http://jabber.org/protocol/muc#user");
    /**
     * Passes the unfollow extension of the stanza to ChannelManager.
     */
    private StanzaListener unfollowListener = stanza -> {
        UnfollowChannelExtension ext = (UnfollowChannelExtension)stanza.getExtension(UnfollowChannelExtension.elementName,
                UnfollowChannelExtension.namespace);
        ChannelManager.getSingleton().handleUnFollowPresence(ext);
    };

    /**
     * Passes the channel subscribe extension of the stanza to ChannelManager.
     */
    private StanzaListener followListener = stanza -> {
        ChannelSubscribePresenceExtension ext = (ChannelSubscribePresenceExtension)
                stanza.getExtension(ChannelSubscribePresenceExtension.ELEMENT_NAME,
                        ChannelSubscribePresenceExtension.NAMESPACE);
        ChannelManager.getSingleton().handleFollowPresence(ext);
    };
    /**
     * A subscribe presence is a friend request. Any other type is read through its
     * SubscribedMessage extension as a subscribed or unsubscribed result.
     */
    private StanzaListener subscribeListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza stanza) {

            Presence presence = (Presence) stanza;
            String subjid = MessageManager.getJid(presence, false);
           LogUtils.i(TAG, "new subcribe," + subjid);
            if (presence.getType().equals(Presence.Type.subscribe)) {
                LogUtils.i(TAG, "receive subscribe packet from " + stanza.getFrom());
                MessageManager.addHandlerIntoRecver(new Executable() {
                    @Override
                    public void execute() {
                        // A result of -1 puts the same executable back on the receive queue. It is
                        // retried until the call returns something else.
                        if (handleAddFriendPresence(stanza) == -1) {
                            LogUtils.w(TAG, "userAddFriendRequest add handler again");
                            MessageManager.addHandlerIntoRecver(this);
                        }
                    }
                });

            } else {
                SubscribedMessageExtension ex = (SubscribedMessageExtension)
                        stanza.getExtension(SubscribedMessageExtension.elementName,
                                SubscribedMessageExtension.namespace);
                final Akeychat.SubscribedMessage subscribedMessage = ex.getSubscribedMessage();
                Akeychat.SubscribeType type = subscribedMessage.getType();
                String authizoer = subscribedMessage.getAuthorizer();
                String subscriber = subscribedMessage.getSubscriber();
                if (Akeychat.SubscribeType.Subscribed == type) {
                    LogUtils.i(TAG, "receive new-subscribed packet from " + subjid);
                    String username = AppConfigManager.getInstance().getUsername();
                    // The local part of the authorizer or subscriber decides which side this
                    // account is on. That side picks the userinfo that becomes the friend and the
                    // FriendEvent code: 2 for authorizer, 1 for subscriber.
                    if (username.equals(authizoer.split("@")[0])) {
                        LogUtils.i(TAG, "i'm authorizer:"+authizoer);
                        long friends_version_code = subscribedMessage.getFriendsVersioncode();
                        Akeychat.UserPublicSyncResponse subscriberUserinfo = subscribedMessage.getSubscriberUserinfo();
                        User friend = UserManager.getInstance().generateAFriend(subscriberUserinfo);
                        // The remark nickname is reset to an empty string on the friend built from
                        // sync data.
                        friend.setRemarkNickName("");
                        // The friends list version is recorded before the friend is added to
                        // memory and the database.
                        SyncManager.getSingleton().updateFriendsListSyncInfo(friends_version_code);
                        UserManager.getInstance().addOneUserIntoContacters(friend);
                        UserManager.getInstance().saveOrUpdateUserInfoInDBWithWorker(friend);
                        EventBus.getDefault().post(new FriendEvent(friend, 2));
                        MessageManager.addHandlerIntoRecver(new Executable() {
                            // Runs on the receive queue. It removes the new friend from the
                            // stranger lists, completes the add-request notice, and writes a local
                            // tips message.
                            @Override
                            public void execute() {
                                String friend_jid = friend.getName();
                                UserManager.getInstance().removeOneStrangerFromRam(friend_jid);
                                UserManager.getInstance().deleteOneStrangerFromDB(friend_jid);
                                NoticeManager.getInstance().updateAddFriendNotice(friend.getJID(), "add_request", "complete");
                                ContacterEvent e = new ContacterEvent();
                                e.jid = friend.getJID();//联系人的jid
                                EventUtils.sendEvent(e);
                                //添加好友成功
                                long time = DateUtils.getRightTime();
                                // The tips text is two string resources joined around the friend's
                                // display name.
                                String msgContent = AKCoreService.this.context.getString(R.string.you_had_add_x) + friend.getDisplayName() + AKCoreService.this.context.getString(R.string.x_as_your_friend);
                                MessageManager.getInstance().generateOneTipsMessage(friend.getJID(), friend.getJID(), "single", "recv_message", time, msgContent, false);
                            }
                        });
                    } else if (AppConfigManager.getInstance().getUsername().equals(subscriber.split("@")[0])) {
                        LogUtils.i(TAG, "i'm subscriber:"+subscriber);
                        long friends_version_code = subscribedMessage.getFriendsVersioncode();
                        Akeychat.UserPublicSyncResponse authorizerUserinfo = subscribedMessage.getAuthorizerUserinfo();
                        User friend = UserManager.getInstance().generateAFriend(authorizerUserinfo);
                        friend.setRemarkNickName("");
                        LogUtils.i(TAG, "add one user:"+friend+",user hash:"+friend.hashCode());
                        SyncManager.getSingleton().updateFriendsListSyncInfo(friends_version_code);
                        UserManager.getInstance().addOneUserIntoContacters(friend);
                        UserManager.getInstance().saveOrUpdateUserInfoInDBWithWorker(friend);
                        EventBus.getDefault().post(new FriendEvent(friend, 1));
                        MessageManager.addHandlerIntoRecver(new Executable() {
                            @Override
                            public void execute() {
                                String friend_jid = friend.getName();
                                UserManager.getInstance().removeOneStrangerFromRam(friend_jid);
                                UserManager.getInstance().deleteOneStrangerFromDB(friend_jid);
                                LogUtils.i(TAG, "i'm subscriber,generate tips message.");
                                // A result of -1 puts this executable back on the receive queue to
                                // run again.
                                if(handleSubscribedMessage(subscribedMessage)==-1){
                                    LogUtils.w(TAG,"userAddFriendConfirm add handler again");
                                    MessageManager.addHandlerIntoRecver(this);
                                }
                                long time = ((AKApplication) getApplication()).getRightTime();
                                String msgContent = AKCoreService.this.context.getString(R.string.you_had_add_x) + friend.getDisplayName() + AKCoreService.this.context.getString(R.string.x_as_your_friend);
                                MessageManager.getInstance().generateOneTipsMessage(friend.getJID(), friend.getJID(), "single", "recv_message", time, msgContent, false);
                            }
                        });
                    }
                } else if (Akeychat.SubscribeType.UnSubscribed == type) {
                    LogUtils.i(TAG, "receive new-unsubscribe packet from " + subjid);
                    long friends_version_code = subscribedMessage.getFriendsVersioncode();
                    Akeychat.UserPublicSyncResponse subscriberUserinfo = subscribedMessage.getSubscriberUserinfo();
                    final User friend = UserManager.getInstance().generateAFriend(subscriberUserinfo);
                    friend.setRemarkNickName("");
                    SyncManager.getSingleton().updateFriendsListSyncInfo(friends_version_code);
                    // The friend is built from the subscriber userinfo, and the delete itself is
                    // deferred onto the receive queue.
                    MessageManager.addHandlerIntoRecver(() -> UserManager.getInstance().safeDeleteAFriend(friend));
                }
            }

        }
    };

}
