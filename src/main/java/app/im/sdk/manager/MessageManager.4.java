package app.im.sdk.manager;

import ak.db.DataBaseHelper;
import ak.event.MessagesPulledEvent;
import app.im.module.ChatMessage;
import app.im.module.SessionInfo;
import app.utils.EventBusUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import app.smack.ChatSessionMessageGetIq;
import app.smack.ChatSessionMessageStatusGetIq;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Xml;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.xmlpull.v1.XmlPullParser;

public class MessageManager {

    private DataBaseHelper databaseHelper = null;

    /**
     * Class initialization creates INSTANCE once, on first access to the holder, under the JVM's
     * class-init locking.
     */
    private static class SingletonHolder {
        static MessageManager INSTANCE = new MessageManager();
    }

    /**
     * 拉取本地最新消息与收到的消息之间缺失的消息
     * @param lastMsg 收到的一条当前最新的消息
     * @param chatType single或channel拉单聊消息, group拉群聊消息, 其他类型不拉取
     */
    public static List<ChatMessage> pullChatMessageIfNecessary(ChatMessage lastMsg,String chatType) {
        List<ChatMessage> loadMsgs = null;
        if(lastMsg == null) {
            Logger.w("MessageManager","illegal params cancel pull,,cursor msg:" + lastMsg);
            return loadMsgs;
        }
        // 查看发送对端jid
        String jid = lastMsg.getWith();
        SessionInfo sessionInfo = SessionManager.getInstance().getAKSession(jid);
        if(sessionInfo == null) {
            Logger.w("MessageManager","session info is null,");
            return loadMsgs;
        }
        String sessionId =  sessionInfo.getSessionId();
        // 查看本地该会话最新数据,是否存在本地seqNO比当前收到的seqNO之间的差
        ChatMessage latestMsg = MessageManager.getLastSessionMessage(jid);
        long lastSno;
        long curSno = lastMsg.getmSeqNO();
        // Without a local message carrying a positive seqNO there is no baseline to measure a gap
        // from, so nothing is pulled.
        if(latestMsg == null || latestMsg.getmSeqNO()<=0) {
            Logger.w("MessageManager","do not load message：" + latestMsg);
            return loadMsgs;
        }
        // 记录最新一次的sn
        lastSno = latestMsg.getmSeqNO();
        Logger.i("MessageManager","start load more older msg because of receiving a msg:" + lastMsg);
        // 对端自己seqNO差值
        long snSubstract = curSno - lastSno - 1;
        // Count of messages missing between the local latest and the received one. With lastSno 10
        // and curSno 15 it is 4 (11 to 14). Zero or less means nothing to pull, which also covers
        // a received seqNO at or below the local one.
        if(snSubstract < 1) {
            Logger.w("MessageManager","do not need load more message,l-sno:" + lastSno + ",c-sno:" +curSno);
            return loadMsgs;
        }
        Logger.i("MessageManager","start pull b-o a msg,lastsn:" + lastSno + ",cursn:" + curSno + ",offset:" +snSubstract);
        //result得到消息集合
        loadMsgs = new ArrayList<ChatMessage>((int)(curSno - lastSno));
        List<ChatMessage> tmpChatMsgs = null;
        // start pull
        long savedSno;
        long startSno = lastSno + 1;
        // The window is computed once, from the first start, and capped at 200. With lastSno 10
        // and curSno 500, every request asks for 200 from its own start, the later ones as well.
        long offset =  Math.min(curSno - startSno,200);

        savedSno = startSno;
        // Repeats until the last returned seqNO reaches curSno - 1, so the received message itself
        // is never pulled. With lastSno 10 and curSno 15, pulling ends once 14 has come back.
        do{
            // 只针对单聊或群聊
            if("single".equals(chatType)|"channel".equals(chatType)) {
                tmpChatMsgs = pullSingleMessages(sessionId, startSno, offset,chatType);
            }else if("group".equals(chatType)) {
                tmpChatMsgs  = pullGroupMessages(sessionId,startSno,offset);
            }
            // A failed or unauthenticated request ends the loop, and so does a chatType other than
            // single, channel or group. The caller then gets what was gathered so far, which may
            // be an empty list rather than null.
            if(tmpChatMsgs == null) {
                break;
            }
            if(tmpChatMsgs.size() > 0) {
                // The next request starts one past the last seqNO actually returned. A page
                // shorter than asked is therefore continued from where it ended, not from startSno
                // + offset.
                startSno = tmpChatMsgs.get(tmpChatMsgs.size()-1).getmSeqNO() + 1;
                savedSno = tmpChatMsgs.get(tmpChatMsgs.size()-1).getmSeqNO();
                // 保存值加入其中
                loadMsgs.addAll(tmpChatMsgs);
            }else {
                Logger.w("MessageManager","should not be empty");
            }
        }while(savedSno < (curSno - 1));
        return loadMsgs;
    }

    /**
     * 拉取单人或者频道的消息
     */
    private static List<ChatMessage> pullSingleMessages(String sessionId,long startSno, long offset,String chatType) {
        Logger.i("MessageManager","start pull single message,session id:" + sessionId + ",startSeqNO:" + startSno + ",offset:" +offset);

        // IQ请求
        Akeychat.ChatSessionMessageGetResponse response  = null;
        try{
            response = getChatSessionResponse(sessionId, startSno,offset);
        }catch (Exception e){
            Logger.w("MessageManager","get response is null");
            e.printStackTrace();
            // Any exception, including the missing-connection RuntimeException, yields null, which
            // ends the caller's pull loop.
            return null;
        }
        // IQ结果的解析
        List<ChatMessage> ret = parseSessionMessages(response,chatType);
        // 保存消息
        if(ret != null){
            // 保存入数据库
            MessageManager.batchSaveMessages(ret);
            // 发送消息事件
            MessagesPulledEvent msg = new MessagesPulledEvent();
            msg.messages = ret;
            // Only single and channel pulls post MessagesPulledEvent; group pulls save without an
            // event.
            EventBusUtils.sendEvent(msg);
        }
        Logger.i("MessageManager","pull message count:" + (ret == null?0:ret.size()));
        return ret;
    }

    /**
     * 拉取群聊的历史消息
     */
    private static List<ChatMessage> pullGroupMessages(String sessionId,long startSno, long offset) {
        Logger.i("MessageManager","start pull group message,session id:" + sessionId + ",startSeqNO:" + startSno + ",offset:" +offset);
        // IQ请求
        Akeychat.ChatSessionMessageGetResponse response = null;
        try{
            response = getChatSessionResponse(sessionId, startSno,offset);
        }catch (Exception e){
            Logger.w("MessageManager","get response is null");
            e.printStackTrace();
            return null;
        }
        // IQ结果解析
        List<ChatMessage> ret = parseSessionMessages(response,"group");
        // 保存入数据库
        if(ret != null){
            MessageManager.batchSaveMessages(ret);
        }
        Logger.i("MessageManager","pull message count:" + (ret==null?0:ret.size()));
        return ret;
    }

    /**
     * 保存消息列表
     */
    public static void batchSaveMessages(List<ChatMessage> messages) {
        // Null or empty input writes nothing. Null entries inside the list are skipped.
        if(messages == null || messages.size() == 0) {
            Logger.w("MessageManager","list is empty:" + messages);
            return;
        }
        ContentValues contentValues;
        List<ContentValues> list = new ArrayList<ContentValues>(messages.size());
        // 转出插入
        long lastSno = 0;
        for(ChatMessage chatMessage:messages) {
            if(chatMessage == null) {
                Logger.w("MessageManager","chat message is null");
                continue;
            }
            contentValues = MessageManager.getInstance().toContentValues(chatMessage);
            list.add(contentValues);
            // Seqno of the last non-null message, used only in the log line below.
            lastSno = chatMessage.getmSeqNO();
        }
        long start = System.currentTimeMillis();
        MessageManager.getInstance().insert("im_msg_his",list);
        long end = System.currentTimeMillis();
        Logger.i("MessageManager","will save message:" + list.size() + ",consume time:" + (end - start) +",last seq:" + lastSno);
    }

    /**
     * Applies status changes keyed by unique_id. Only non-null status and readStatus are written.
     * A message with status "delete" is removed, together with its attachments, instead. A message
     * with neither field is skipped.
     */
    public void batchUpdateMessages(List<ChatMessage> messages) {
        if(messages == null || messages.size() == 0) {
            Logger.w("MessageManager","list is empty:" + messages);
            return;
        }
        ContentValues contentValues;
        List<ContentValues> list = new ArrayList<ContentValues>(messages.size());
        // WHERE子句
        ArrayList<String[]> args = new ArrayList<String[]>();
        // 收集要删除的列表
        List<String> delIds = new ArrayList<String>();
        // 转出插入
        for(ChatMessage chatMessage:messages) {
            if(chatMessage == null) {
                Logger.w("MessageManager","chat message is null");
                continue;
            }
            contentValues = new ContentValues();
            // 删除的List
            if(chatMessage.getStatus() != null) {
                if("delete".equals(chatMessage.getStatus())) {
                    delIds.add(chatMessage.getUniqueId());
                    continue;
                }
                contentValues.put("status",chatMessage.getStatus());
            }
            if(chatMessage.getReadStatus() != null) {
                contentValues.put("readStatus",chatMessage.getReadStatus());
            }
            if(contentValues.size() == 0){
                Logger.w("MessageManager","content values is empty:" + chatMessage.getUniqueId());
                continue;
            }
            list.add(contentValues);
            // args stays parallel to list: entry i holds the unique_id for the values at index i.
            args.add(new String[]{chatMessage.getUniqueId()});
        }

        // 更新消息
        this.update("im_msg_his",list,"unique_id=?",args);

        // 已经删除的消息
        List<ChatMessage> delMsgs = new ArrayList<ChatMessage>();
        ChatMessage msg ;
        // 查询要删除的消息,先查出附件信息
        for(String id:delIds) {
            // Rows are read before the delete below, because afterwards the lookup no longer finds
            // them and their attachment details would be lost.
            msg = this.getOneMessageByUniqueId(id);
            if(msg!= null) {
                delMsgs.add(msg);
            }
        }
        // 删除消息
        this.deleteByConditions("im_msg_his", "unique_id=?", delIds);
        // 遍历删除的消息,并删除附件
        if(delMsgs.size() > 0) {
            for(ChatMessage delMsg:delMsgs) {
                Logger.i("MessageManager","delete attachment,msg id:" + delMsg.getUniqueId());
                // Attachments are removed only after their rows are gone.
                this.deleteChatMessageAttachment(delMsg);
            }
        }
    }

    /**
     * 获取消息状态
     */
    public  static List<ChatMessage>  pullSingleChatMessageStatus(String with,long beginSeqNO, long endSeqNO) {
        // 判断数据正确性
        if(beginSeqNO < 1 ){
            // Sequence numbers start at 1, so a lower begin is raised to 1 rather than rejected.
            beginSeqNO = 1;
        }
        // Empty with or endSeqNO <= 0 returns null before any request. The begin clamp above runs
        // even then.
        List<ChatMessage> msgStatus = null;
        // 会话ID不能为空, 结束位置需大于0
        if(TextUtils.isEmpty(with) || endSeqNO <= 0) {
            Logger.w("MessageManager","illegal params cancel pull,,session id:" + with + ",last seqNO:" +endSeqNO);
            return null;
        }
        // 拉取状态的事件
        Akeychat.ChatSessionMessageStatusGetResponse response = null;
        try{
            response = getChatSessionMessageStatusResponse(with, beginSeqNO,endSeqNO);
        }catch (Exception e){
            Logger.w("MessageManager","get response is null");
            e.printStackTrace();
            return null;
        }
        // 解析返回结果
        msgStatus = parseSessionMessageStatuses(response);
        if(msgStatus != null) {
            // Parsed statuses are written to the database before they are returned.
            MessageManager.getInstance().batchUpdateMessages(msgStatus);
        }
        return msgStatus;
    }


    /**
     * 获取会话消息
     */
    public static Akeychat.ChatSessionMessageGetResponse getChatSessionResponse(String sessionId, long startSno, long offset) {
        Akeychat.ChatSessionMessageGetResponse ret = null;
        //  查询错误, 会话ID为空
        if(sessionId == null) {
            Logger.w("MessageManager","sorry your session id is null");
            return null;
        }
        ChatSessionMessageGetIq iq = new ChatSessionMessageGetIq(sessionId,startSno,offset);
        XMPPConnection conn = ConnectionManager.getInstance().getConnection();
        if(conn == null) {
            // Unlike the unauthenticated case below, a missing connection throws. The pull methods
            // catch it and return null.
            throw new RuntimeException("not connect to server");
        }
        // 判断是否正常连接着
        if(!conn.isAuthenticated()) {
            Logger.w("MessageManager","XMPP is not connected so give up pull task");
            return null;
        }
        StanzaCollector collector;
        Stanza stanza = null;
        try {
            conn.sendStanza(iq);
            collector = conn.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
            // Waits at most 30000 ms. On timeout nextResult yields null, which falls to the error
            // branch below.
            stanza = collector.nextResult(30000L);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // 返回结果
        if(stanza instanceof ChatSessionMessageGetIq) {
            ret = ((ChatSessionMessageGetIq) stanza).getmResponse();
        }else {
            // Timeouts, send failures and replies of any other type, such as an error IQ, all end
            // here and return null.
            Logger.w("MessageManager","other error:"+stanza);
        }
        return ret;
    }

    /**
     * 获取消息状态
     */
    public static Akeychat.ChatSessionMessageStatusGetResponse getChatSessionMessageStatusResponse(String sessionId, long startSno, long offset) {
        Akeychat.ChatSessionMessageStatusGetResponse ret = null;
        ChatSessionMessageStatusGetIq iq = new ChatSessionMessageStatusGetIq(sessionId,startSno,offset);
        XMPPConnection conn = ConnectionManager.getInstance().getConnection();
        if(conn == null) {
            throw new RuntimeException("not connect to server");
        }
        // 判断是否正常连接着
        if(!conn.isAuthenticated()) {
            Logger.w("MessageManager","not authenticated so do not pull status");
            return null;
        }
        StanzaCollector stanzaCollector;
        Stanza stanza = null;
        try {
            conn.sendStanza(iq);
            stanzaCollector = conn.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
            // Uses Smack's configured reply timeout, not the fixed 30 s used for message pulls.
            stanza = stanzaCollector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // 返回结果
        if(stanza instanceof ChatSessionMessageStatusGetIq) {
            ret = ((ChatSessionMessageStatusGetIq) stanza).getmResponse();
        }else {
            Logger.w("MessageManager","other error:"+stanza);
        }
        return ret;
    }

    /**
     * 解析会话消息
     * @return List<ChatMessage>
     */
    private static List<ChatMessage> parseSessionMessages(Akeychat.ChatSessionMessageGetResponse response,String chatType) {
        if(response == null) {
            Logger.w("MessageManager","response is null parse session message failed");
            return null;
        }
        List<Akeychat.IMMessage> list = response.getMsgsList();
        if(list == null) {
            Logger.w("MessageManager","we query nothing message");
            return null;
        }
        /** 解析packet的时间测量*/
        long beginTime = System.currentTimeMillis();

        List<ChatMessage> msgs = new ArrayList<ChatMessage>();
        // 最终的消息
        ChatMessage chatMessage = null;
        /** 解析packet*/
        for(Akeychat.IMMessage msg:list) {
            if(msg == null) {
                Logger.w("MessageManager","im msg is null skip it");
                continue;
            }
            // 解析xmpp packet消息
            Message message = MessageManager.parsePacket(msg.getContent().trim());
            // Content that does not parse to a message gives null above, and the chat parsers
            // return null for it, so the entry is skipped. With any other chatType chatMessage
            // stays null, every entry is skipped and an empty list is returned.
            if("single".equals(chatType)|"channel".equals(chatType)) {
                // 单聊消息类型
                chatMessage = MessageManager.parseSingleChatMessage(message,false);
            }else if("group".equals(chatType)) {
                // 群聊消息类型
                chatMessage = MessageManager.parseGroupChatMessage(message,false);
            }
            // 丢弃Error
            if(chatMessage == null) {
                Logger.w("MessageManager","after parse content ,chat message is null,seqNO:" + msg.getSeqNo()+",im msg:" +msg.toString());
                continue;
            }
            // seq 编号
            long seqNo = chatMessage.getmSeqNO();
            // message对应的状态
            chatMessage.setReadStatus(transformMessageStatus(msg.getStatus(),"send_message".equals(chatMessage.getDir())));
            // 序号为空时记录日志
            if(-1 == seqNo) {
                Logger.w("MessageManager","this message seqNO is empty,"+ message.toXML());
            }
            // A message without a seqNO (-1) is still kept; it is only logged.
            msgs.add(chatMessage);
        }
        /** 解析packet的时间测量*/
        long endTime = System.currentTimeMillis();
        Logger.i("MessageManager","check parse msg,consume time:" + (endTime - beginTime) + ",count:" +msgs.size());
        return msgs;
    }


    /**
     * 解析消息状态
     * @return List<ChatMessage>
     */
    private static List<ChatMessage> parseSessionMessageStatuses(Akeychat.ChatSessionMessageStatusGetResponse response) {
        // 返回结果
        if(response == null) {
            Logger.w("MessageManager","response is null parse session message failed");
            return null;
        }
        // get state list
        List<Akeychat.IMMessageStatus> list = response.getMsgsList();
        if(list == null) {
            Logger.w("MessageManager","we query nothing message");
            return null;
        }
        List<ChatMessage> msgs = new ArrayList<ChatMessage>();
        ChatMessage db;
        /**
         * 状态转换过程
         */
        for(Akeychat.IMMessageStatus msg:list) {
            if(msg == null) {
                Logger.w("MessageManager","im msg is null skip it");
                continue;
            }
            db = MessageManager.getInstance().getOneMessageByUniqueId(msg.getId());
            if(db != null) {
                // Only uniqueId, status and readStatus are filled. A null status or readStatus
                // means the stored column stays as it is, because batchUpdateMessages writes only
                // non-null fields. Status entries with no local row are dropped.
                ChatMessage chatMessage = new ChatMessage();
                // 发送的消息部分
                if("send_message".equals(db.getDir())) {
                    // Outgoing messages become success unless they are locally hidden or being
                    // destroyed; those keep their status.
                    if(!"hide".equals(db.getStatus()) && !"on_destroy".equals(db.getStatus())) {
                        chatMessage.setStatus("success");
                    }else {
                        chatMessage.setStatus(null);
                    }
                    // 群聊类型
                    if("group".equals(db.getChatType())) {
                        // Group read states only move forward: someone_read, all_read,
                        // someone_destroyed, all_destroyed. A server state below the local one
                        // yields null, so the stored value stays; e.g. local all_read with
                        // SomeReaded keeps all_read. A local on_destroy status blocks every read
                        // change.
                        if(msg.getStatus() == Akeychat.MessageStatus.Deleted) {
                            // Deleted outgoing group messages are hidden, not removed.
                            chatMessage.setStatus("hide");
                            chatMessage.setReadStatus(null);
                        }else if(msg.getStatus() == Akeychat.MessageStatus.SomeReaded) {
                            if("all_read".equals(db.getReadStatus()) || "someone_destroyed".equals(db.getReadStatus()) || "all_destroyed".equals(db.getReadStatus()) ||"on_destroy".equals(db.getStatus())) {
                                chatMessage.setReadStatus(null);
                            }else {
                                chatMessage.setReadStatus("someone_read");
                            }
                        }else if(msg.getStatus() == Akeychat.MessageStatus.AllReaded) {
                            if("someone_destroyed".equals(db.getReadStatus()) || "all_destroyed".equals(db.getReadStatus()) ||"on_destroy".equals(db.getStatus())) {
                                chatMessage.setReadStatus(null);
                            }else {
                                chatMessage.setReadStatus("all_read");
                            }
                        }else if(msg.getStatus() == Akeychat.MessageStatus.SomeDestroyed) {
                            if("all_destroyed".equals(db.getReadStatus()) ||"on_destroy".equals(db.getStatus())) {
                                chatMessage.setReadStatus(null);
                            }else {
                                chatMessage.setReadStatus("someone_destroyed");
                            }
                        }else if(msg.getStatus() == Akeychat.MessageStatus.AllDestroyed) {
                            if("on_destroy".equals(db.getStatus())) {
                                chatMessage.setReadStatus(null);
                            }else {
                                chatMessage.setStatus("hide");
                                chatMessage.setReadStatus("all_destroyed");
                            }
                        }else {
                            chatMessage.setReadStatus(null);
                        }
                        // 单聊或频道类型
                    }else if("single".equals(db.getChatType()) || "channel".equals(db.getChatType())) {
                        // "delete" makes batchUpdateMessages remove the row and its attachments
                        // instead of updating it.
                        if(msg.getStatus() == Akeychat.MessageStatus.Deleted) {
                            chatMessage.setStatus("delete");
                            chatMessage.setReadStatus(null);
                        }else if(msg.getStatus() == Akeychat.MessageStatus.Received) {
                            // Single and channel read states also only move forward:
                            // peer_received, peer_read, peer_destroyed. A local on_destroy status
                            // blocks the change.
                            if( "peer_read".equals(db.getReadStatus()) || "peer_destroyed".equals(db.getReadStatus()) ||"on_destroy".equals(db.getStatus())) {
                                chatMessage.setReadStatus(null);
                            }else {
                                chatMessage.setReadStatus("peer_received");
                            }
                        }else if(msg.getStatus() == Akeychat.MessageStatus.Readed) {
                            if("peer_destroyed".equals(db.getReadStatus()) ||"on_destroy".equals(db.getStatus())) {
                                chatMessage.setReadStatus(null);
                            }else {
                                chatMessage.setReadStatus("peer_read");
                            }
                        }else if(msg.getStatus() == Akeychat.MessageStatus.Destroyed) {
                            // Only burn-after-read messages are hidden on Destroyed, and
                            // readStatus is not set here. Other messages keep their read state and
                            // the success status set above.
                            if("burn_after_read".equals(db.getDestroy())) {
                                chatMessage.setStatus("hide");
                            }else {
                                chatMessage.setReadStatus(null);
                            }
                        }else {
                            chatMessage.setReadStatus(null);
                        }
                    }

                }else {
                    // 删除消息
                    if(msg.getStatus() == Akeychat.MessageStatus.Deleted) {
                        // For an incoming message that is already hidden, it stays hidden and is
                        // marked read. Otherwise Deleted removes the row.
                        if("hide".equals(db.getStatus())) {
                            chatMessage.setStatus("hide");
                            chatMessage.setReadStatus("read");
                        }else {
                            chatMessage.setStatus("delete");
                            chatMessage.setReadStatus(null);
                        }
                    }else if(msg.getStatus() == Akeychat.MessageStatus.Destroyed) {
                        chatMessage.setStatus("hide");
                        chatMessage.setReadStatus("read");
                    }else {
                        // 已隐藏的消息
                        if("hide".equals(db.getStatus())) {
                            chatMessage.setStatus("hide");
                            chatMessage.setReadStatus("read");
                        }else {
                            chatMessage.setStatus("success");
                            Akeychat.MessageStatus status = msg.getStatus();
                            if(status ==  Akeychat.MessageStatus.Readed) {
                                chatMessage.setReadStatus("read");
                            }else {
                                if(status == Akeychat.MessageStatus.Confirmed) {
                                    chatMessage.setmBeAtJidsList(new JSONArray());
                                }
                                chatMessage.setReadStatus("unread");
                            }
                        }
                    }
                }
                // 设置unique id
                chatMessage.setUniqueId(msg.getId());
                msgs.add(chatMessage);
            }
        }
        return msgs;
    }

    /**
     * 解析xmpp 包
     * @param string
     * @return Message
     */
    public static Message parsePacket(String string) {
        final XmlPullParser parser = Xml.newPullParser();
        Message packet = null;
        try {
            parser.setInput(new StringReader(string));
            // Only input whose first element is <message> is parsed. Anything else returns null.
            if (parser.next() == XmlPullParser.START_TAG) {
                final String xmlTag = parser.getName();
                if (xmlTag.equals("message")) {
                    packet = PacketParserUtils.parseMessage(parser);
                }
            }
        } catch (Exception e) {
            // fillInStackTrace prints nothing, so the warning below is the only record of the
            // failure.
            e.fillInStackTrace();
            Logger.w("MessageManager","parse packet failed");
        }
        return packet;
    }


    /**
     * 分别对单聊消息进行解析
     * @param sPacket
     * @param forceDownloadFile 是否强制下载附件
     * @return ChatMessage
     */
    public static ChatMessage parseSingleChatMessage(Stanza sPacket,boolean forceDownloadFile){
        // 不是message 包
        if(!(sPacket instanceof Message)) {
            Logger.w("MessageManager","packet is not message cancel parse single message");
            return null;
        }
        // The chat type property wins over msgtype, so a chat-typed image is parsed as text. The
        // single | operators evaluate every check but give the same result as ||.
        Message packet =(Message) sPacket;

        /** parse the message packet property */
        Map<String, Object> map = JivePropertiesManager.getProperties(packet);
        // 消息类型
        String type = (String) map.get("message.prop.type");
        // 每一条消息自身的msgtype 如image/video等
        String myMsgType = (String) map.get("message.prop.ctrl.msgtype");
        /** 以消息自身的类型为第一解析因素*/
        if(("message.prop.type.chat".equals(type) | "card".equals(myMsgType)|"articles".equals(myMsgType)|"webpage".equals(myMsgType))) {
            //　普通文本单聊消息
            return parseSingleTextMessage(packet);
        }else if("screenshot".equals(myMsgType)){
            return parseSingleScreenShotMessage(packet);
        }else if("image".equals(myMsgType)|"audio".equals(myMsgType)|"video".equals(myMsgType)|"file".equals(myMsgType)){
            // 文件类型
            ChatMessage chatMessage = parseSingleFileMessage(packet);
            // Pulled history passes false, so attachments are not fetched on that path.
            if(forceDownloadFile){
                FileUtils.downloadMessageAttachment(chatMessage);
            }
            return chatMessage;
        }else {
            // Unknown types return null, which the history parser drops.
            Logger.w("MessageManager","unknow mesage:"+ packet.toXML());
            return null;
        }
    }

}
