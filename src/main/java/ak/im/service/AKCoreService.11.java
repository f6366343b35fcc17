package ak.im.service;

import ak.event.BackgroundSwitchEvent;
import ak.event.ChildChangedEvent;
import ak.event.EventFactory;
import ak.event.LoginRequestEvent;
import ak.event.OptionChangedEvent;
import ak.event.SwitchOptionEvent;
import ak.event.UserAliasChangedEvent;
import ak.event.UserChangedEvent;
import app.im.BroadcastActions;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.MessageStateHolder;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SyncManager;
import app.im.sdk.manager.UnStableChatManager;
import app.im.sdk.manager.UserManager;
import app.utils.AKeyChatUtils;
import app.utils.DateUtils;
import app.utils.EventBusUtils;
import app.utils.Logger;
import ak.messaging.Executable;
import ak.messaging.MessageRecvReceiptsHandler;
import ak.messaging.SendUnStableChatCtrlMsgHandler;
import app.smack.LoginResult;
import app.smack.UnfollowChannelExtension;

import android.annotation.SuppressLint;
import android.app.Service;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.List;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.pjsip.pjsua2.app.VoIpManager;

@SuppressLint("HandlerLeak")
public class AKCoreService extends Service {
    private final static String clsName = "AKCoreService";
    public static final String imRightAction = "asimCoreService.imright.action_"+ BroadcastActions.pid;
    public static final String restartLoginAction = "asimCoreService.restartlogin.action"+ BroadcastActions.pid;

    private boolean connected = false;
    private boolean cancelUnstable = false;

    private MessageStateHolder chatSessionStore=new MessageStateHolder();
    //拦截所有Message或Presence类型对象
    StanzaFilter messageOrPresenceFilter = (stanza)-> {
        return stanza instanceof Message || stanza instanceof Presence;
    };

    StanzaFilter acceptAllFilter = (stanza)-> {return true;};
    private StanzaFilter mucUserFilter = new StanzaExtensionFilter("x", "http://jabber.org/protocol/muc#user");
    private StanzaListener unfollowListener = new StanzaListener(){
        @Override
        public void processStanza(Stanza stanza){
            //转交ChannelManager处理
            UnfollowChannelExtension unfollowChannelExtension = (UnfollowChannelExtension) stanza.getExtension(UnfollowChannelExtension.elementName, UnfollowChannelExtension.namespace);
            ChannelManager.getSingleton().handleUnFollowPresence(unfollowChannelExtension);
        }
    };

    /**
     * 生成处理私人信息同步消息的任务
     * @param userPrivateSyncResponse 私人信息同步响应
     * @return 返回生成的任务
     */
    private Executable createPrivateSyncTask(final Akeychat.UserPrivateSyncResponse userPrivateSyncResponse){
        Executable task = new Executable() {
            @Override
            public void execute() {
                ArrayList<String> dataType = new ArrayList();
                dataType.add("my_private_info");
                SparseArray<Long> resultArray = SyncManager.getSingleton().getSyncInfoVersionCode(dataType);
                  //获取本地当前的type的版本号
                long local_versioncode = resultArray.get(resultArray.keyAt(0));
                Logger.i(clsName, "userExPrivateInfo.local ver code:" + local_versioncode + "," +
                        "remote ver code:" + userPrivateSyncResponse.getVersioncode());
                // Versions must advance by exactly one to be applied in place. For example, with
                // local 7: remote 8 applies the delta here, remote 7 or lower is ignored, and
                // remote 10 falls to the full sync below.
                if (local_versioncode >= userPrivateSyncResponse.getVersioncode()) {
                    Logger.w(clsName, "userExPrivateInfo.versioncode error,ignore.");
                } else if (local_versioncode == userPrivateSyncResponse.getVersioncode() - 1) {//增量更新本地的
                    if (userPrivateSyncResponse.hasWithProperties()) {
                        Logger.w(clsName, "presence modify："+userPrivateSyncResponse.getWithProperties().toString());
                        if (userPrivateSyncResponse.getWithProperties().getPushstatusCount()>0) {
                            for (int i = 0; i<userPrivateSyncResponse.getWithProperties().getPushstatusCount(); i++) {
                                Akeychat.UserPrivateWithBoolean  eachpushstatus = userPrivateSyncResponse.getWithProperties().getPushstatus(i);
                                 String withid = eachpushstatus.getWithId();
                                Boolean value = eachpushstatus.getValue();
                                // A with-id containing "_" is treated as a group and any other id
                                // as a user. Either kind is looked up by the part before "@".
                                if (!withid.contains("_")){ //user
                                     if (UserManager.getInstance().contactersContainsKey(withid)){
                                        User web_updataUser = UserManager.getInstance().getContacterByUserName(withid.split("@")[0]);
                                        if (web_updataUser != null){
                                            Logger.i(clsName,"modify.user:"+web_updataUser.getName()+",pushStatus:"+!value);
                                            // The stored push status is the inverse of the
                                            // received value: a value of true sets pushStatus
                                            // false. The contact is then persisted and a
                                            // UserChangedEvent is posted so views refresh.
                                            web_updataUser.setPushStatus(!value);
                                            UserManager.getInstance().updateContactPushStatus(web_updataUser);
                                            EventBusUtils.sendEvent(new UserChangedEvent(true, web_updataUser));
                                        }
                                    }
                                }else { //group
                                    Group web_updateGroup = GroupManager.getInstance().getGroupbySimplename(withid.split("@")[0]);
                                    if (web_updateGroup != null){
                                        Logger.i(clsName,"modify.group:"+web_updateGroup.getSimpleName()+",pushStatus:"+!value);
                                        // The group is inverted the same way, and the group's own
                                        // field is read back for the DB update.
                                        web_updateGroup.setPushStatus(!value);
                                        GroupManager.getInstance().updateGroupPushStatus(web_updateGroup.getPushStatus(), web_updateGroup);
                                        EventBusUtils.sendEvent(new ChildChangedEvent(web_updateGroup));
                                    }
                                }

                                }
                            }

                        if (userPrivateSyncResponse.getWithProperties().getAliasCount()>0) { //user alias
                            for (int i = 0; i<userPrivateSyncResponse.getWithProperties().getAliasCount(); i++) {
                                Akeychat.UserPrivateWithString pushstatus = userPrivateSyncResponse.getWithProperties().getAlias(i);
                                String withid = pushstatus.getWithId();
                                String value = pushstatus.getValue();
                                if (UserManager.getInstance().contactersContainsKey(withid)){
                                    User web_updataUser = UserManager.getInstance().getContacterByUserName(withid.split("@")[0]);
                                    if (web_updataUser != null){
                                        Logger.i(clsName,"modify.user:"+web_updataUser.getName()+",alias:"+value);
                                        web_updataUser.setRemarkNickName(value);
                                        UserManager.getInstance().updateContactAlias(web_updataUser);
                                        de.greenrobot.event.EventBus.getDefault().post(new UserAliasChangedEvent(web_updataUser.getName(), web_updataUser));
                                    }
                                }
                            }
                        }
                        if (userPrivateSyncResponse.getWithProperties().getFocusListCount()>0) { //group focuslist
                            for (int i = 0; i<userPrivateSyncResponse.getWithProperties().getFocusListCount(); i++) {
                                Akeychat.UserPrivateWithString pushstatus = userPrivateSyncResponse.getWithProperties().getFocusList(i);
                                String withid = pushstatus.getWithId();
                                String value = pushstatus.getValue();
                                Group web_updateGroup = GroupManager.getInstance().getGroupbySimplename(withid.split("@")[0]);
                                if (web_updateGroup != null){
                                    Logger.i(clsName,"modify.group:"+web_updateGroup.getSimpleName()+",focuslist:"+value);
                                    // The value is JSON array text. It replaces the whole
                                    // attention list rather than merging into it.
                                    web_updateGroup.setmAttentionList(JSON.parseArray(value));//value String to List<String>
                                    GroupManager.getInstance().updateGroupAttentionListInDB(web_updateGroup);
                                }
                            }
                        }


                    }
                    // Deletions run after modifications in the same response, so an id listed in
                    // both ends up in its deleted state.
                    if (userPrivateSyncResponse.hasDelwithproperties()) {
                        Logger.w(clsName, "presence delete："+userPrivateSyncResponse.getDelwithproperties().toString());
                        if (userPrivateSyncResponse.getDelwithproperties().getDelpushstatuswithCount()>0) {
                            for (int i = 0; i<userPrivateSyncResponse.getDelwithproperties().getDelpushstatuswithCount(); i++) {
                                String  delthiswith = userPrivateSyncResponse.getDelwithproperties().getDelpushstatuswith(i);
                                if (!delthiswith.contains("_")){ //user
                                    User  web_updataUser = UserManager.getInstance().getUserInfoByName(delthiswith.split("@")[0],false,false);
                                    if (web_updataUser != null) {
                                        web_updataUser.setPushStatus(false);
                                        Logger.i(clsName,"delete.user:"+web_updataUser.getName()+",pushStatus:"+web_updataUser.getPushStatus());
                                    }
                                }else {
                                    Group web_updateGroup = GroupManager.getInstance().getGroupbySimplename(delthiswith.split("@")[0]);
                                    if (web_updateGroup != null){
                                        // Deletion only resets fields on the looked-up objects. No
                                        // update call or event follows here, unlike the modify
                                        // branch.
                                        web_updateGroup.setPushStatus(false);//groupInfo db not save
                                        Logger.i(clsName,"delete.group:"+web_updateGroup.getSimpleName()+",pushStatus:"+web_updateGroup.getPushStatus());
                                    }
                                }

                            }
                            }
                        if (userPrivateSyncResponse.getDelwithproperties().getDelaliaswithCount()>0) {
                            for (int i = 0; i<userPrivateSyncResponse.getDelwithproperties().getDelaliaswithCount(); i++) {
                                String  delthiswith = userPrivateSyncResponse.getDelwithproperties().getDelaliaswith(i);
                                    User  web_updataUser = UserManager.getInstance().getUserInfoByName(delthiswith);
                                    if (web_updataUser !=null) {
                                        web_updataUser.setRemarkNickName("");
                                        Logger.i(clsName,"delete.user:"+web_updataUser.getName()+",alias:"+web_updataUser.getRemarkNickName());
                                    }

                            }
                        }
                        if (userPrivateSyncResponse.getDelwithproperties().getDelfocusListwithCount()>0) {
                            for (int i = 0; i<userPrivateSyncResponse.getDelwithproperties().getDelfocusListwithCount(); i++) {
                                String  delthiswith = userPrivateSyncResponse.getDelwithproperties().getDelfocusListwith(i);
                                Group web_updateGroup = GroupManager.getInstance().getGroupbySimplename(delthiswith);
                                if (web_updateGroup != null){
                                    web_updateGroup.setmAttentionList(JSON.parseArray(""));//value String to List<String>
                                    Logger.i(clsName,"delete.group:"+web_updateGroup.getSimpleName()+",focuslist:"+web_updateGroup.getmAttentionList());
                                }
                            }
                        }
                    }
                    // The local version is recorded only after the delta and option events are
                    // handled. If anything above throws, the stored version stays behind and the
                    // next response is compared against the old one.
                    SyncManager.getSingleton().generateUserMePrivateInfoSyncResponse(userPrivateSyncResponse);
                    // An event is raised only for options present in the response. Absent fields
                    // leave the current setting as it is.
                    if (userPrivateSyncResponse.hasSecModeSwitchHidden()){
                        EventBusUtils.sendEvent(new SwitchOptionEvent(1,userPrivateSyncResponse.getSecModeSwitchHidden()));
                    }
                    if (userPrivateSyncResponse.hasSendRecvReadReceipts()){
                        EventBusUtils.sendEvent(new OptionChangedEvent(1,userPrivateSyncResponse.getSendRecvReadReceipts()));
                    }
                    if (userPrivateSyncResponse.hasSendDestroyReceipts()){
                        EventBusUtils.sendEvent(new OptionChangedEvent(2,userPrivateSyncResponse.getSendDestroyReceipts()));
                    }
                    if (userPrivateSyncResponse.hasShowReceiptsLabel()){
                        EventBusUtils.sendEvent(new OptionChangedEvent(4,userPrivateSyncResponse.getShowReceiptsLabel()));
                    }
                    if (userPrivateSyncResponse.hasAkeyidsearch()){
                        EventBusUtils.sendEvent(new OptionChangedEvent(5,userPrivateSyncResponse.getAkeyidsearch()));
                    }
                    if (userPrivateSyncResponse.hasPhonesearch()){
                        EventBusUtils.sendEvent(new OptionChangedEvent(6,userPrivateSyncResponse.getPhonesearch()));
                    }
                    // This becomes the local version that the next response is compared against.
                    SyncManager.getSingleton().updateSyncInfo("my_private_info", userPrivateSyncResponse.getVersioncode());

                }else {
                    Logger.i(clsName, "userExPrivateInfo sync all");
                    // A gap larger than one cannot be bridged by a single delta, so everything is
                    // fetched again at the remote version.
                    SyncManager.getSingleton().syncMyPrivateInfo(userPrivateSyncResponse.getVersioncode());
                }
            }
        };
        return task;
    }

    private void registerLicenseConfigListener(){
        StanzaFilter licenseConfigFilter = (s) -> {
            String licenseconfig = MessageManager.getStringProperty(s,"presence.prop.update.license.config");
            return licenseconfig != null;
        };
        ConnectionManager.getInstance().getConnection().addSyncStanzaListener(licenseConfigListener, licenseConfigFilter);

    }
    private void registerVoipCtrlListener() {
        StanzaFilter voipControlFilter = (s)->{
            String voip_control = MessageManager.getStringProperty(s,"message.prop.ctrl.msgtype");
            // Only these five control message types reach voipCtrlMsgListener. Any other value, or
            // a missing property, is rejected.
            if ("voip_call".equals(voip_control) || "voip_kick".equals(voip_control)|| "voip_audio_status".equals(voip_control)
                    || "voip_video_control".equals(voip_control) || "voip_audio_control".equals(voip_control)) {
                return true;
            }
            return false;
        };
        ConnectionManager.getInstance().getConnection().addSyncStanzaListener(voipCtrlMsgListener, voipControlFilter);
    }


    //对同步收到的消息发送接收回执
    public void onEventBackgroundThread(EventFactory event){
      List<ChatMessage> chatMessageList =  event.messages;
      // Nothing is done when the event carries no list.
      if(chatMessageList==null){
          Logger.w(clsName,"empty message list do not need send recv receipts ");
          return;
      }
      // No receipts are sent while the privacy receive/read switch is off.
      if(!AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch()){
          Logger.w(clsName,"sorry switch is off so can not send receive receipts");
          return;
      }
      // emit recv receipts when we receive messages with sync
      for (ChatMessage tmpMessage: chatMessageList) {
          // Receipts are queued only for messages in the "recv_message" direction. Messages we
          // sent are skipped.
          if("recv_message".equals(tmpMessage.getDir())){
              Executable recvReceiptsHandler = new MessageRecvReceiptsHandler(tmpMessage);
              MessageManager.addHandlerIntoRecver(recvReceiptsHandler);
          }
      }
    }

    public void onEventBackgroundThread(BackgroundSwitchEvent backgroundSwitchEvent) {
        // A reconnect is attempted only when the connection is not effective.
        if (ConnectionManager.getInstance().isEffective())
            Logger.w(clsName, "xmpp is effective do not need re-connect:" + backgroundSwitchEvent.reason);
        else
            tryReconnect("check_login");
    }

    public void onEventMainThread(LoginRequestEvent loginRequestEvent) {
        int activityType = loginRequestEvent.loginType;
        // Only login types 3 and 2 start a login. Other types are ignored.
        if (3 == activityType ||  2 == activityType) {
            if(AKeyChatUtils.isNetWorkAvailableInPhysical()) {
                Logger.i(clsName, "auto login or manual login");
                executeLoginTask(activityType);
            } else {
                Logger.w(clsName, "network unavailable do not login");
                // Without a physical network no attempt is made, and failure is reported at once
                // as a LoginResult with code 913.
                LoginResult errLoginResult = new LoginResult(913, null);
                EventBusUtils.sendEvent(errLoginResult);
            }
        }

    }


    /**
     * This handles an incoming unstable chat invite, where the message body carries the chat id.
     */
    public class LaunchUnstableChatThread extends Thread {
        private String jid;
        private Message message;
        public LaunchUnstableChatThread(String jid, Message message) {
            this.jid = jid;
            this.message = message;
        }

        @Override
        public void run() {
            // The 2 s wait lets a cancel arriving right after the invite set cancelUnstable first,
            // in which case nothing below runs. An interrupt cuts the wait short and processing
            // continues.
            try {
                sleep(2000);
            } catch (InterruptedException e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
            if (!cancelUnstable) {
                Logger.i(clsName, "isCancle_unstable " + cancelUnstable);
                Logger.i(clsName, "isLaunch_unstable_in " + connected);
                // Both flags are reset so the next invite starts clean.
                cancelUnstable = false;
                connected = false;
                // A pending logout turns the invite path into a hang-up of whatever chat is
                // active.
                if (!VoIpManager.getIsWantLogout()) {
                    Logger.i(clsName, "LAUNCH_UNSTABLECHAT_IN le............");
                    ConnectionManager.getInstance().cpuLock();
                    // A null active id means no chat is in progress. The invite claims the slot by
                    // storing its id and peer, and answers with a ring. Otherwise it answers busy
                    // and the active chat is untouched.
                    if (UnStableChatManager.getIntance().getmActiveUnstableChatID() == null) //not busy
                    {
                        UnStableChatManager.getIntance().setmActiveUnstableChatID(message.getBody());
                        UnStableChatManager.getIntance().setmActiveUnstableChatJID(jid);
                        akUnstableChatBroadcast("callstate_recvinvite", jid, message.getBody());
                        MessageManager.addHandlerIntoSender(
                                new SendUnStableChatCtrlMsgHandler(UnStableChatManager.getIntance().getUnStableChatCtrlMessage(message.getBody(), jid,
                                                UserManager.getInstance().getUserMe().getJID(),
                                                "launch_unstablechat_ring")));
                    } else {
                        MessageManager.addHandlerIntoSender(
                                new SendUnStableChatCtrlMsgHandler(UnStableChatManager.getIntance().getUnStableChatCtrlMessage(message.getBody(), jid,
                                        UserManager.getInstance().getUserMe().getJID(),
                                        "launch_unstablechat_busy")));
                    }
                } else {
                    Logger.i(clsName, "Hang UP an unstable call when user is going to logout");
                    String activeUnstableChatJID= UnStableChatManager.getIntance().getmActiveUnstableChatJID();
                    // A cancel is sent only when both the active id and peer are known.
                    if(UnStableChatManager.getIntance().getmActiveUnstableChatID() != null && activeUnstableChatJID!= null){
                        Message stanza =  new Message(UserManager.getJid(activeUnstableChatJID));
                        stanza.setBody(UnStableChatManager.getIntance().getmActiveUnstableChatID());
                        stanza.setFrom(UserManager.getJid(UserManager.getInstance().getUserMe().getJID()));
                        MessageManager.addProperty(stanza,"message.prop.type","message.prop.type.sys");
                        MessageManager.addProperty(stanza,"message.prop.sys.msgtype","launch_unstablechat_cancle");
                        MessageManager.addProperty(stanza,"message.prop.time", DateUtils.getFullDate(DateUtils.getCurDateLong()));
                        SendUnStableChatCtrlMsgHandler sendUnStableChatCtrlMsgHandler = new SendUnStableChatCtrlMsgHandler(stanza);
                        // The handler runs directly on this thread instead of being queued, so the
                        // cancel goes out before logout proceeds.
                        sendUnStableChatCtrlMsgHandler.execute();
                    }
                }
                ConnectionManager.getInstance().cpuUnlock();
            }
        }
    }

    /**
     * This times out an invite that was not accepted.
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
                // The wait is 1 * 30 * 1000 = 30000 ms.
                Thread.sleep(1 * 30 * 1000);
            } catch (InterruptedException e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
            // It times out only if this same chat is still active with the same parties and was
            // not accepted. A newer chat or an accepted one is left alone. chatId must not be
            // null. The id comparison ignores case.
            if (chatId.equalsIgnoreCase(UnStableChatManager.getIntance().getmActiveUnstableChatID()) && UnStableChatManager.getIntance().hasActiveUnstableChat(fromUser, peerJid)
                    && !UnStableChatManager.getIntance().isAccpeted()) {
                // The slot is cleared before broadcasting and hanging up, so a new invite can be
                // taken as not busy.
                UnStableChatManager.getIntance().setmActiveUnstableChatID(null);
                akUnstableChatBroadcast("callstate_recvring_outtime", peerJid, chatId);
                hangUpUnstableChat(fromUser, peerJid, chatId);
            } else {
                Logger.i(clsName, "do not need check CheckAcceptOutTime or is not AcceptOutTime");
            }

        }
    }

    /**
     * This times out our own invite when the peer never responds.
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
                Thread.sleep(1 * 30 * 1000);
            } catch (InterruptedException e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
            // Unlike the accept timeout, this also requires isInviteResponseOutTime, and the id
            // must match exactly.
            if (UnStableChatManager.getIntance().hasActiveUnstableChat(userJid, peerJid) && chatId.equals(UnStableChatManager.getIntance().getmActiveUnstableChatID())
                    && !UnStableChatManager.getIntance().isAccpeted() && UnStableChatManager.getIntance().isInviteResponseOutTime(chatId)) {
                // Only the slot is cleared and the timeout broadcast sent. No hang-up message is
                // sent here.
                UnStableChatManager.getIntance().setmActiveUnstableChatID(null);
                akUnstableChatBroadcast("callstate_recvring_outtime", peerJid, chatId);
            } else {
                Logger.i(clsName, "do not need check isInviteResponseOutTime or is not isInviteResponseOutTime");
            }
        }
    }


}
