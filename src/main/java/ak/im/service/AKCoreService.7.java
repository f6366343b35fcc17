package ak.im.service;

import ak.codec.Base64Codec;
import ak.event.DeleteChatMessageEvent;
import ak.event.DeleteSessionEvent;
import ak.event.GlobalRefreshEvent;
import ak.event.ToastEvents;
import app.net.LogResultApi;
import app.net.RetryInterceptor;
import ak.rx.BaseObserver;
import app.im.R;
import app.im.Constants;
import app.im.module.ChatMessage;
import app.im.module.LogResult;
import app.im.module.MessageStateHolder;
import app.im.module.SessionDeleteExtension;
import app.im.module.SessionInfo;
import app.im.module.SingleChatDeleteExtension;
import app.im.module.UnStableCallInfo;
import ak.im.receiver.UnStableChatStatusReceiver;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.UnStableChatManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.UserManager;
import app.utils.DateUtils;
import app.utils.EventBusUtils;
import app.utils.FileUtils;
import app.utils.HttpUrlTools;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.messaging.Executable;
import ak.messaging.SendLogFileHandler;
import app.smack.ChannelSubscribePresenceExtension;
import app.smack.CleanUnreadExtension;
import app.smack.ClearAllMessageExtension;
import app.smack.SubscribedMessageExtension;
import app.smack.UnfollowChannelExtension;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import de.greenrobot.event.EventBus;
import io.reactivex.schedulers.Schedulers;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import okhttp3.OkHttpClient;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONException;
import org.pjsip.pjsua2.app.VoIpManager;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

@SuppressLint({"HandlerLeak"})
public class AKCoreService extends Service {
    private static final String TAG = "AKCoreService";
    private String localUserId = null;

    private Context context;

    public static final String imRightAction = "asimCoreService.imright.action_" + Constants.pid;
    public static final String restartLoginAction = "asimCoreService.restartlogin.action" + Constants.pid;

    private boolean connected = false;

    private ExecutorService executor = Executors.newSingleThreadExecutor();


    private MessageStateHolder chatSessionStore = new MessageStateHolder();

    StanzaFilter messageOrPresenceFilter = stanza -> stanza instanceof Message || stanza instanceof Presence;


    StanzaFilter normalMessageFilter = stanza -> {
        if (stanza == null || !(stanza instanceof Message)) {
            return false;
        }

        Message.Type type = ((Message) stanza).getType();
        return type == null || type == Message.Type.normal;
    };

    StanzaFilter acceptAllFilter = stanza -> true;

    StanzaListener delayPingListener = stanza -> AppConfigManager.getInstance().setDelayPing(30L);

    private boolean reconnecting = false;
    private StanzaFilter mucUserFilter = new StanzaExtensionFilter("x", "http://jabber.org/protocol/muc#user");

    private StanzaListener unfollowListener = stanza -> {
        UnfollowChannelExtension presence = (UnfollowChannelExtension) stanza.getExtension(UnfollowChannelExtension.elementName,
                UnfollowChannelExtension.namespace);
        ChannelManager.getSingleton().handleUnFollowPresence(presence);
    };

    private StanzaListener followListener = stanza -> {
        ChannelSubscribePresenceExtension presence = (ChannelSubscribePresenceExtension) stanza.getExtension(
                ChannelSubscribePresenceExtension.ELEMENT_NAME, ChannelSubscribePresenceExtension.NAMESPACE);
        ChannelManager.getSingleton().handleFollowPresence(presence);
    };

    /**
     * 检查被邀请方的超时任务
     */

    class AcceptTimeoutTask implements Runnable {

        private String fromUser;
        private String peerJid;
        private String chatId;

        private AcceptTimeoutTask(String fromUser, String peerJid, String chatId) {
            this.fromUser = fromUser;
            this.peerJid = peerJid;
            this.chatId = chatId;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(30000);
            } catch (InterruptedException exp) {
                exp.printStackTrace();
            }
            if (chatId.equalsIgnoreCase(UnStableChatManager.getIntance().getmActiveUnstableChatID())
                    && UnStableChatManager.getIntance().hasActiveUnstableChat(fromUser, peerJid)
                    && !UnStableChatManager.getIntance().isAccpeted()) {
                UnStableChatManager.getIntance().setmActiveUnstableChatID(null);
                akUnstableChatBroadcast("callstate_recvring_outtime", peerJid, chatId);
                hangUpUnstableChat(fromUser, peerJid, chatId);
            } else {
                Logger.i(TAG, "do not need check CheckAcceptOutTime or is not AcceptOutTime");
            }
        }
    }

    /**
     * 检查邀请方的超时任务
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
                Thread.sleep(30000);
            } catch (InterruptedException exp) {
                exp.printStackTrace();
            }
            if (UnStableChatManager.getIntance().hasActiveUnstableChat(userJid, peerJid)
                    && chatId.equals(UnStableChatManager.getIntance().getmActiveUnstableChatID())
                    && !UnStableChatManager.getIntance().isAccpeted()
                    && UnStableChatManager.getIntance().isInviteResponseOutTime(chatId)) {
                UnStableChatManager.getIntance().setmActiveUnstableChatID(null);
                akUnstableChatBroadcast("callstate_recvring_outtime", peerJid, chatId);
            } else {
                Logger.i(TAG, "do not need check isInviteResponseOutTime or is not isInviteResponseOutTime");
            }
        }
    }

    /**
     * 处理清除会话未读数与删除会话的presence
     */
    private StanzaListener cleanUnreadPresenceListener = stanza -> {
        Presence presence = (Presence) stanza;
        String jid = stanza.getFrom().toString();
        String sessionId = null;
        Logger.i(TAG, "clean-unread-num and delete-session presence listener in,presence:" + presence.toString() +
                ",presence ID:" + presence.getStanzaId());
        CleanUnreadExtension pp = (CleanUnreadExtension) presence.getExtension(CleanUnreadExtension.elementName,
                CleanUnreadExtension.namespace);
        if (pp != null) {
            try {
                Akeychat.ChatSessionCleanUnreadPresence cspu = Akeychat.ChatSessionCleanUnreadPresence.parseFrom(Base64Codec.decode(
                        pp.getProtobuf()));
                if (cspu != null) {
                    sessionId = cspu.getSessionId();
                    Logger.i(TAG, "clean-unread-num,sessionId:" + sessionId);
                }
                if (TextUtils.isEmpty(sessionId)) {
                    Logger.i(TAG, "clean-unread-num,sessionId is null.");
                    return;
                }
                String res = AppConfigManager.getInstance().getResource();
                if (jid.contains("/") && jid.split("@")[0].equals(localUserId) && jid.split("/")[1].equals(res)) {
                    Logger.w(TAG, "clean-unread-num,it's me do nothing");
                    return;
                }
                final String tmpId = sessionId;
                MessageManager.addHandlerIntoRecver(() -> {
                    SessionInfo sionfo = SessionManager.getInstance().getAKSessionBySessionId(tmpId);
                    if (sionfo == null) {
                        Logger.w(TAG, "session is null:" + tmpId);
                    } else {
                        String with = sionfo.getWith();
                        SessionManager.getInstance().updateSessionUnreadCountByWith(with, 0,
                                "" + DateUtils.getRightTime());
                        EventBus.getDefault().post(new GlobalRefreshEvent(sionfo.getWith(), sionfo.getChatType()));
                    }

                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            //清除会话
            SessionDeleteExtension spu = (SessionDeleteExtension) presence.getExtension(SessionDeleteExtension
                    .elementName, SessionDeleteExtension.namespace);
            if (spu != null) {
                try {
                    Akeychat.ChatSessionDeletePresence cspu = Akeychat.ChatSessionDeletePresence.parseFrom(Base64Codec.decode(spu
                            .getProtobuf()));
                    if (cspu != null) {
                        sessionId = cspu.getSessionId();
                        Logger.i(TAG, "delete-session,sessionId:" + sessionId);
                    }
                    if (TextUtils.isEmpty(sessionId)) {
                        Logger.i(TAG, "delete-session,sessionId is null.");
                        return;
                    }
                    String res = AppConfigManager.getInstance().getResource();
                    if (jid.contains("/")) {
                        if (jid.split("@")[0].equals(localUserId) && jid.split("/")[1].equals(res)) {
                            Logger.w(TAG, "delete-session,it's me do nothing");
                            return;
                        }
                    }

                    final String tmpId = sessionId;
                    MessageManager.addHandlerIntoRecver(() -> {
                        SessionInfo sionfo = SessionManager.getInstance().getAKSessionBySessionId(tmpId);
                        if (sionfo == null) {
                            Logger.w(TAG, "session is null:" + tmpId);
                        } else {
                            String with = sionfo.getWith();
                            if (!TextUtils.isEmpty(with)) {
                                if ("single".equals(sionfo.getChatType())) {
                                    NoticeManager.getInstance().clearIMMessageNotify(UserManager.getInstance().getUserIncontacters(with));
                                } else {
                                    NoticeManager.getInstance().clearIMMessageNotify(with);
                                }
                                MessageManager.getInstance().deleteSessionMessage(with);
                            }
                            EventBus.getDefault().post(new DeleteSessionEvent());
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Logger.i(TAG, "clean-unread-num and delete-session presence listener out");
    };


    private StanzaListener deleteSingleChatMsgListener = stanza -> {
        Presence presence = (Presence) stanza;
        Logger.i(TAG, "delete-singleChatMsg presence listener in,presence:" + presence.toString() + ",presence ID:"
                + presence.getStanzaId());
        String sessionId = null;
        List<Long> seqNos = new ArrayList<Long>();
        SingleChatDeleteExtension pp = (SingleChatDeleteExtension) presence.getExtension(SingleChatDeleteExtension
                .elementName, SingleChatDeleteExtension.namespace);
        if (pp != null) {
            try {
                Akeychat.ChatMessageDeletePresence cspu = Akeychat.ChatMessageDeletePresence.parseFrom(Base64Codec.decode(pp
                        .getProtobuf()));
                if (cspu != null) {
                    sessionId = cspu.getSessionId();
                    seqNos = cspu.getSeqNosList();
                    Logger.i(TAG, "delete-singleChatMsg,sessionId:" + sessionId + ",seqNos sizes:" + seqNos.size());
                }
                if (TextUtils.isEmpty(sessionId) || seqNos.size() == 0) {
                    Logger.i(TAG, "delete-singleChatMsg,sessionId or seqNos is null.");
                    return;
                }
                final String tmpId = sessionId;
                final List<Long> tmpSeqNos = seqNos;
                MessageManager.addHandlerIntoRecver(new Executable() {
                    @Override
                    public void execute() {
                        SessionInfo sionfo = SessionManager.getInstance().getAKSessionBySessionId(tmpId);
                        if (sionfo == null) {
                            Logger.w(TAG, "session is null:" + tmpId);
                        } else {
                            String with = sionfo.getWith();
                            ChatMessage lastMessage = SessionManager.getInstance().getLastMessage(with);
                            List<ChatMessage> msgList = new ArrayList<ChatMessage>();
                            for (int i = 0; i < tmpSeqNos.size(); i++) {
                                long seqNo = tmpSeqNos.get(i);
                                ChatMessage tmpMsg = MessageManager.getInstance().getOneMsgByWithAndSeqNo(with,
                                        seqNo);
                                if (tmpMsg != null) {
                                    MessageManager.getInstance().delChatHisById(tmpMsg.getId());
                                    MessageManager.getInstance().deleteChatMessageAttachment(tmpMsg);
                                    if ("unread".equals(tmpMsg.getReadStatus())) {
                                        SessionManager.getInstance().updateSessionUnreadWhenDelUnreadMsg(with);
                                    }
                                    if (tmpMsg.getUniqueId().equals(lastMessage.getUniqueId())) {
                                        SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(tmpMsg);
                                    }
                                    EventBus.getDefault().post(new GlobalRefreshEvent(sionfo.getWith(), sionfo
                                            .getChatType()));
                                    msgList.add(tmpMsg);
                                }
                            }
                            EventBus.getDefault().post(new DeleteChatMessageEvent(tmpId, tmpSeqNos, msgList));
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Logger.i(TAG, "delete-singleChatMsg presence listener out");
    };

    private StanzaListener clearAllMsgListener = stanza -> {
        Presence presence = (Presence) stanza;
        String from = UserManager.getStrJid(stanza.getFrom());
        ClearAllMessageExtension pp = (ClearAllMessageExtension) presence.getExtension(ClearAllMessageExtension.elementName,
                ClearAllMessageExtension.namespace);
        if (pp != null) {
            MessageManager.addHandlerIntoRecver(() -> {
                Logger.i(TAG, "receive one delete all message presence so delete all message");
                MessageManager.getInstance().deleteAllMessage();
                SessionManager.getInstance().clearAllSessionsExceptAkeyCloud();
                if (!from.endsWith(AppConfigManager.getInstance().getResource())) {  //It's not from myself
                    EventBusUtils.sendEvent(new ToastEvents(StringUtils2.getStrByResId(R.string.do_clear_all_msg_op_in_other_device)));
                }
            });
        }
        Logger.i(TAG, "clear all msg presence listener out");
    };

    /**
     * 用户专有信息同步监听器
     */
    private StanzaListener userPrivateInfoListener = s -> {
        Presence presence = (Presence) s;
        Logger.i(TAG, "userExPrivateInfo presence listener in.");
        String info = MessageManager.getStringProperty(presence, "presence.privateprop.update.info");
        if (!TextUtils.isEmpty(info)) {
            try {
                Akeychat.UserPrivateSyncResponse response = Akeychat.UserPrivateSyncResponse.parseFrom(Base64Codec.decode(info));
                if (response != null) {
                    MessageManager.addHandlerIntoRecver(createPrivateSyncTask(response));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    private StanzaListener licenseConfigListener = stanza -> {
        String ret = MessageManager.getStringProperty(stanza, "presence.prop.update.license.config");
        Logger.i(TAG, "license info changed:" + ret);
        try {
            Akeychat.LicensePresenceInfo.parseFrom(Base64Codec.decode(ret));
        } catch (IOException e) {
            e.printStackTrace();
        }
    };

    private StanzaListener voipCtrlMsgListener = stanza -> {
        String msgType = MessageManager.getStringProperty(stanza, "message.prop.ctrl.msgtype");
        Message message = (Message) stanza;
        if ("voip_call".equals(msgType)) {
            VoIpManager.getInstance().handleVoIpInviteCallMessage(message);
        } else if ("voip_kick".equals(msgType)) {
            VoIpManager.getInstance().handleVoIPKickMessage(message);
        } else if ("voip_audio_control".equals(msgType)) {
            VoIpManager.getInstance().handleVoIPAudioCtrlMessage(message);
        } else if ("voip_video_control".equals(msgType)) {
            VoIpManager.getInstance().handleVoIPVideoCtrlMessage(message);
        } else if ("voip_audio_status".equals(msgType)) {
            VoIpManager.getInstance().handleAudioConferenceUpdateStatus(message);
        }

    };

    private Executable restorePendingLogUpload() {
        Executable task = null;
        String saved = AppConfigManager.getInstance().getCollect_log();
        if (saved != null) {
            try {
                org.json.JSONObject jObj = new org.json.JSONObject(saved);
                String startTime = jObj.getString("start_time");
                String endTime = jObj.getString("end_time");
                String collectId = jObj.getString("collect_id");
                if (startTime != null && endTime != null && collectId != null) {
                    task = createLogUploadTask(startTime, endTime, collectId);
                }
            } catch (JSONException exp) {
                exp.printStackTrace();
            }
        }
        return task;
    }

    private void registerChatListeners() {
        try {
            XMPPConnection conn = ConnectionManager.getInstance().getConnection();
            if (conn != null) {
                conn.addSyncStanzaListener(chatMessageListener, MessageTypeFilter.CHAT);
                conn.addSyncStanzaListener(groupMessageListener, MessageTypeFilter.GROUPCHAT);
                conn.addSyncStanzaListener(stanzaListener, normalMessageFilter);
                conn.addSyncStanzaListener(receiptListener, messageOrPresenceFilter);
                conn.addSyncStanzaListener(burnReceiptListener, mucStatusFilter);
                conn.addSyncStanzaListener(groupEventListener, mucRoomControlFilter);
                conn.addSyncStanzaListener(delayPingListener, acceptAllFilter);
                conn.addPacketInterceptor(chatSessionStore, notReceiptFilter);
                addMucInviteListener(conn);
                Logger.i(TAG, "add listener for chat manager");
                this.reconnecting = true;
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public void akUnstableChatBroadcast(String actionCode, String uniqueId, String fromId) {
        Intent intent = new Intent(Constants.unstableChatCallStateAction);
        intent.putExtra(UnStableChatStatusReceiver.CALL_INFO_KEY, new UnStableCallInfo(uniqueId, actionCode, fromId));
        context.sendBroadcast(intent);
    }

    private Executable createLogUploadTask(String startTime, String endTime, String collectId) {
        return new SendLogFileHandler(collectId,
                context, startTime, endTime, (success, file, url) -> {
            Map<String, String> result = new HashMap<>();
            if (success) {
                Logger.i(TAG, "upload ok resUrl success :" + url);
                AppConfigManager.getInstance().saveCollect_log(null);
                FileUtils.deleteFile(file);
                result.put("collect_id", collectId);
                result.put("status", "success");
                result.put("logurl", url);
            } else if (file != null) {
                Logger.i(TAG, "upload log to qi niu failed");
                saveCollectLog(collectId, startTime, endTime);
                FileUtils.deleteFile(file);
                return;
            } else {
                Logger.i(TAG, "no log to upload");
                result.put("collect_id", collectId);
                result.put("status", "log lost");
            }
            notifyLogUploadResult(result);
        });
    }

    private void notifyLogUploadResult(final Map<String, String> upLoadResult) {
        String requestUrl = "https://" + AppConfigManager.getInstance().getServer().getAppSrvHost() + ":"
                + AppConfigManager
                .getInstance().getServer().getAppSrvPort() + "/";
        OkHttpClient.Builder httpClient = HttpUrlTools.getOkHttpClientBuilder(requestUrl, AppConfigManager.getInstance().getAccessToken());
        httpClient.addInterceptor(new RetryInterceptor(3));

        OkHttpClient client = httpClient.build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(requestUrl)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .build();
        LogResultApi uploadApi = retrofit.create(LogResultApi.class);
        uploadApi.notifyResult(upLoadResult)
                .subscribeOn(Schedulers.io())
                .subscribe(new BaseObserver<LogResult>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(LogResult result) {
                        if (result.code != 0) {
                            JSONObject object = new JSONObject();
                            object.put("collect_id", upLoadResult.get("collect_id"));
                            object.put("status", upLoadResult.get("status"));
                            object.put("logurl", upLoadResult.get("logurl"));
                            saveResendLogNotice(object.toJSONString());

                            if (ConnectionManager.getInstance().isEffective()) {
                                Logger.i(TAG, "notify log upload, disconnection break");
                            } else {
                                try {
                                    Logger.i(TAG, "notify log upload , connection retry");
                                    Thread.sleep(3000);
                                    notifyLogUploadResult(upLoadResult);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            saveResendLogNotice(null);
                        }
                    }
                });
    }

    private void saveCollectLog(String collectId, String startTime, String endTime) {
        org.json.JSONObject jsonObj = new org.json.JSONObject();
        try {
            jsonObj.put("start_time", startTime);
            jsonObj.put("end_time", endTime);
            jsonObj.put("collect_id", collectId);
            AppConfigManager.getInstance().saveCollect_log(jsonObj.toString());
        } catch (JSONException exp) {
            exp.printStackTrace();
        }

    }

    private void saveResendLogNotice(String result) {
        AppConfigManager.getInstance().saveReSendCollectLogNotice(result);
    }


    private void addMucInviteListener(XMPPConnection conn) {
        if (conn == null || mucInviteListener == null) {
            Logger.i(TAG, "addMucInviteListener ;invitationListener is null or conn is null");
            return;
        }
        Logger.i(TAG, "add muc invite listener");
        conn.addSyncStanzaListener(mucInviteListener, mucUserFilter);
    }

    private void addPresenceInfoListener() {
        StanzaFilter updatePropFilter = stanza -> {
            if (stanza instanceof Presence) {
                String ret = MessageManager.getStringProperty((Presence) stanza,
                        "presence.prop.update.info");
                return ret != null;
            } else {
                return false;
            }
        };
        ConnectionManager.getInstance().getConnection().addSyncStanzaListener(userPublicPresenceListener,
                updatePropFilter);

    }

    private void addGlobalParamsListener() {
        StanzaFilter updatePropFilter = stanza -> {
            if (stanza instanceof Presence) {
                String ret = MessageManager.getStringProperty(stanza,
                        "presence.prop.update.global.params");
                return ret != null;
            } else {
                return false;
            }
        };
        ConnectionManager.getInstance().getConnection().addSyncStanzaListener(globalParamsListener,
                updatePropFilter);

    }

    private void addSubscribeListener() {

        StanzaFilter subscribeFilter = stanza -> {
            if (stanza instanceof Presence) {
                Presence.Type type = ((Presence) stanza).getType();
                if (Presence.Type.subscribe == type) {
                    Logger.i(TAG, "is subscribe ,type:" + type);
                    return true;
                }
                ExtensionElement extension = stanza.getExtension(SubscribedMessageExtension.elementName,
                        SubscribedMessageExtension.namespace);
                if (extension instanceof SubscribedMessageExtension) {
                    Logger.i(TAG, "is new-subscribe ,type:" + type);
                    return true;
                }
            }
            return false;
        };

        ConnectionManager.getInstance().getConnection().addSyncStanzaListener(subscribeListener,
                subscribeFilter);

    }


    private void addFollowListener() {

        StanzaFilter followFilter = stanza -> {
            ExtensionElement extension = stanza.getExtension(ChannelSubscribePresenceExtension.ELEMENT_NAME,
                    ChannelSubscribePresenceExtension.NAMESPACE);
            return extension instanceof ChannelSubscribePresenceExtension;

        };

        ConnectionManager.getInstance().getConnection().addSyncStanzaListener(followListener,
                followFilter);

    }

    private void addUnFollowListener() {

        StanzaFilter unFollowFilter = stanza -> {

            ExtensionElement extension = stanza.getExtension(UnfollowChannelExtension.elementName,
                    UnfollowChannelExtension.namespace);
            return extension instanceof UnfollowChannelExtension;

        };

        ConnectionManager.getInstance().getConnection().addSyncStanzaListener(unfollowListener,
                unFollowFilter);

    }


}
