package app.im.sdk.manager;

import ak.db.DataBaseHelper;
import ak.event.MessageReadEvent;
import ak.event.ReceiptsIntentEvent;
import ak.event.UnstableReadStatusEvent;
import app.im.AppContext;
import app.im.Constants;
import app.im.module.Attachment;
import app.im.module.ChatHistoryBean;
import app.im.module.ChatMessage;
import app.im.module.KeyValueEntry;
import app.utils.AKeyChatUtils;
import app.utils.DateUtils;
import app.utils.Logger;
import app.smack.MucMessageStatusIQ;
import ak.worker.DbWorker;
import ak.messaging.Executable;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;
import com.google.protobuf.InvalidProtocolBufferException;
import com.tencent.wcdb.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.pjsip.pjsua2.app.CallLog;

/**
 * Front for the message table and message state. Helper-backed reads and writes log and return a
 * fallback value when no helper is available. Read and burn handling is queued on the db worker,
 * and message status can be queried from the server.
 */
public class MessageManager {

    private DataBaseHelper database = null;
    private List<ChatHistoryBean> chatSessionBeans = null;
    private DbWorker dbWorker = null;
    private boolean stateFlag = false;

    public static class FetchTask {
        public static String STATE_PREPARED = "prepared";
        public static String STATE_FETCHING = "fetching";
        public static String STATE_FINISHED = "finished";
        public Akeychat.ChatSessionInfo sessionInfo;
        public String jid;
        public int fetchCount;
        public int retryCount;
        public long lastFetchTime = 0;

        private static int DEFAULT_PRIORITY = 100;
        /**
         * This field is static, so all tasks share one value. The synchronized static methods lock
         * on FetchTask.class.
         */
        private static volatile int priority = DEFAULT_PRIORITY;

        /**
         * Each call lowers the priority shared by every FetchTask by one. Nothing here bounds it,
         * so 101 calls from the default of 100 leave it at -1.
         */
        public static synchronized void reducePriority() {
            priority --;
        }

        public static synchronized int getCurrentPriority() {
            return priority;
        }
    }

    private static class PresetIndexes {
        static boolean ready = false;
        static short first = -1;
        static short second = -1;
        static short fourth = -1;
        static short third = -1;
        static short fifth = -1;
        static short sixth = -1;

        /**
         * Values are positional. At least six are required, or an ArrayIndexOutOfBoundsException
         * is thrown before ready is set; extra values are ignored. ready is set only after all six
         * fields.
         */
        static void preset(short... indexes) {
            first = indexes[0];
            second = indexes[1];
            third = indexes[2];
            fourth = indexes[3];
            fifth = indexes[4];
            sixth = indexes[5];
            ready = true;
        }
    }

    /**
     * Returns the result array only for a successful reply. Send failure, timeout, an error reply
     * and an unsuccessful result all give null, so callers cannot tell them apart.
     */
    public JSONArray queryMsgStatusFromServer(String fromJid,String msgUniqueId, String domain) {
        XMPPConnection xmppConn = ConnectionManager.getInstance().getConnection();
        MucMessageStatusIQ query = new MucMessageStatusIQ(fromJid, msgUniqueId, domain);
        // The collector is registered before the stanza is sent, so a fast reply cannot arrive
        // unobserved. It is cancelled on every exit path to unregister it from the connection.
        StanzaCollector mCollector = xmppConn.createStanzaCollector(new StanzaIdFilter(query.getStanzaId()));
        MucMessageStatusIQ result;
        try {
            xmppConn.sendStanza(query);
        } catch (Exception e) {
            e.printStackTrace();
            mCollector.cancel();
            Logger.w("MessageManager", "encounter excp(fail) when send query group ids");
            return null;
        }
        try {
            // Blocks for up to the default reply timeout. Returns null if no stanza with this id
            // arrives; that case is handled below.
            result = (MucMessageStatusIQ) mCollector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            mCollector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            mCollector.cancel();
            Logger.w("MessageManager", "encounter excp(fail) when parse query group-id message result");
            return null;
        }
        if (result == null) {
            Logger.w("MessageManager", "response is null when parse query group-id message result");
            return null;
        } else if (result.getError() != null) {
            Logger.w("MessageManager", "encounter excp (err code) when send query group ids:" + result.getError().toString());
            // This branch only adds a log line. A 501 error still returns null like any other
            // error.
            if ("feature-not-implemented(501)".equals(result.getError().toString())) {
                Logger.w("MessageManager", "feature-not-implemented(501)");
            }
            return null;
        } else if (!result.isSuccess()) {
            return null;
        } else {
            return result.getmArray();
        }
    }
    public void addMessageHandler(Executable executable) {
        this.dbWorker.addHandler(executable);
    }

    public void onEventAsync(MessageReadEvent event) {
        ChatMessage msg = event.message;
        if (msg == null) {
            Logger.w("MessageManager", "null msg");
            return;
        }
        ArrayList<String> uniqueIDS = new ArrayList();
        // Screenshot and tips messages are still marked read locally but are left out of the
        // receipt list, so a receipt can be sent with an empty list.
        if (!"screenshot".equals(msg.getType()) && !"tips".equals(msg.getType())) {
            uniqueIDS.add(msg.getUniqueId());
        }
        // Unstable-chat messages are tracked by UnStableChatManager. Their status is updated
        // there, and listeners are told the sender jid.
        if ("unstable".equals(msg.getChatType())) {
            UnStableChatManager.getIntance().updateReadStatusByUniqueID(msg.getUniqueId(), "read");
            de.greenrobot.event.EventBus.getDefault().post(new UnstableReadStatusEvent(msg.getFrom()));
        } else {
            updateReadStatusByUniqueId(msg.getUniqueId(), "read");
        }
        // A read receipt is broadcast only for the assistant peer or when the privacy
        // receive-and-read switch is on. Otherwise the message is marked read without notifying
        // the peer.
        if (AKeyChatUtils.isAKeyAssistant(msg.getWith()) || AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch()) {
            Intent sendReceipts = new Intent();
            sendReceipts.setAction(Constants.receiptsReadAction);
            sendReceipts.putExtra("immessage.receipts.key.peer", msg.getWith());
            sendReceipts.putExtra("message.prop.type.chat", msg.getChatType());
            sendReceipts.putStringArrayListExtra("immessage.receipts.key.messages", uniqueIDS);
            AppContext.get().sendBroadcast(sendReceipts);
        }
    }

    /**
     * Returns the held list itself, so any change the caller makes to it changes this manager's
     * list.
     */
    public List<ChatHistoryBean> getmChatSessionBeans() {
        return this.chatSessionBeans;
    }

    public long insert(String tableName, ContentValues values) {
        if (getDbHelper() != null) {
            return getDbHelper().insert(tableName, values);
        }
        Logger.w("MessageManager", "db helper is null,insert failed");
        return -1;
    }

    public void insert(String tableName, List<ContentValues> list) {
        if (getDbHelper() != null) {
            getDbHelper().insert(tableName, list);
        } else {
            Logger.w("MessageManager", "db helper is null,insert failed");
        }
    }

    /**
     * Returns -1 without a helper; updateById returns 0 in the same case.
     */
    public int update(String tableName, ContentValues values, String where, String[] args) {
        if (getDbHelper() != null) {
            return getDbHelper().update(tableName, values, where, args);
        }
        Logger.w("MessageManager", "db helper is null,update failed");
        return -1;
    }

    public void update(String tableName, List<ContentValues> list, String where, ArrayList<String[]> args) {
        if (getDbHelper() != null) {
            getDbHelper().update(tableName, list, where, args);
        }else{
            Logger.w("MessageManager", "db helper is null,update failed");
        }
    }

    /**
     * Returns null for a null cursor. Reads the current row only and never moves the cursor.
     */
    private ChatMessage assembleChatMessage(Cursor cursor) {
        if (cursor == null) {
            new Exception("cursor is null assemble chat-msg failed").printStackTrace();
            return null;
        } else {
            // column indexes are looked up once and cached
            if (!ColumnIndexes.initialized) {
                // The cache assumes every cursor passed here has the same column layout as the
                // first one seen. A cursor from another projection would be read with the wrong
                // indexes, and getColumnIndex yields -1 for any column absent from that first
                // cursor.
                ColumnIndexes.setColumnIndexes((short) cursor.getColumnIndex("_id"),
                        (short) cursor.getColumnIndex("unique_id"),
                        (short) cursor.getColumnIndex("chatType"),
                        (short) cursor.getColumnIndex("content"),
                        (short) cursor.getColumnIndex("type"),
                        (short) cursor.getColumnIndex("destroy"),
                        (short) cursor.getColumnIndex("attention_msg"),
                        (short) cursor.getColumnIndex("dir"),
                        (short) cursor.getColumnIndex("src"),
                        (short) cursor.getColumnIndex("src_hd"),
                        (short) cursor.getColumnIndex("readStatus"),
                        (short) cursor.getColumnIndex("status"),
                        (short) cursor.getColumnIndex("security"),
                        (short) cursor.getColumnIndex("timestamp"),
                        (short) cursor.getColumnIndex("with"),
                        (short) cursor.getColumnIndex("attachment"),
                        (short) cursor.getColumnIndex("replyInfo"),
                        (short) cursor.getColumnIndex("at_msg"),
                        (short) cursor.getColumnIndex("enc_ver"),
                        (short) cursor.getColumnIndex("e2e_head"),
                        (short) cursor.getColumnIndex("seq_no")
                );
            }

            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setId(cursor.getString(ColumnIndexes.idIndex));
            chatMessage.setUniqueId(cursor.getString(ColumnIndexes.uniqueIdIndex));
            chatMessage.setChatType(cursor.getString(ColumnIndexes.chatTypeIndex));
            String messageType = cursor.getString(ColumnIndexes.typeIndex);
            // Article messages keep their body in the attachment column. Content is left unset
            // here and filled from attachJSON below, so an article row with a null attachment ends
            // up with no content.
            if (!"articles".equals(messageType)) {
                chatMessage.setContent(cursor.getString(ColumnIndexes.contentIndex));

            }

            chatMessage.setType(messageType);
            // These parsers read the content set just above. For articles it is still unset at
            // this point.
            if ("card".equals(messageType)) {
                chatMessage.loadsCardInfo(chatMessage.getContent());
            } else if ("muc_vote".equals(messageType)) {
                chatMessage.loadVoteInfoFromContent(chatMessage.getContent());
            } else if ("muc_review".equals(messageType)) {
                chatMessage.loadReviewInfoFromContent(chatMessage.getContent());
            } else if ("sip_call".equals(messageType)) {
                chatMessage.setCallLog(CallLog.loads(chatMessage.getContent()));
            } else if ("webpage".equals(messageType)) {
                chatMessage.loadShareInfoFromContent(chatMessage.getContent());
            }
            chatMessage.setDestroy(cursor.getString(ColumnIndexes.destroyIndex));
            chatMessage.setmAttention(cursor.getString(ColumnIndexes.attentionIndex));
            chatMessage.setDir(cursor.getString(ColumnIndexes.dirIndex));
            chatMessage.setFrom(cursor.getString(ColumnIndexes.fromIndex));
            chatMessage.setFromHD(cursor.getString(ColumnIndexes.fromHdIndex));
            chatMessage.setReadStatus(cursor.getString(ColumnIndexes.readStatusIndex));
            chatMessage.setStatus(cursor.getString(ColumnIndexes.statusIndex));
            String securityOptions = cursor.getString(ColumnIndexes.securityIndex);
            chatMessage.setSecurityBySecurityOptions(securityOptions);
            chatMessage.setAKeyTypeBySecurityOptions(securityOptions);
            if (TextUtils.isEmpty(chatMessage.getAKeyType()) &&
                    "encryption".equals(chatMessage.getSecurity())) {//加密消息未带key类型时按sw处理
                chatMessage.setAKeyType("akey.sw");
            }
            chatMessage.setTimestamp(cursor.getString(ColumnIndexes.timestampColIndex));
            chatMessage.setWith(cursor.getString(ColumnIndexes.withIndex));
            String attachJSON = cursor.getString(ColumnIndexes.attachmentIndex);
            if (attachJSON != null) {
                if ("articles".equals(messageType)) {
                    chatMessage.setContent(attachJSON);
                } else {
                    chatMessage.setAttachment(Attachment.loads(attachJSON));
                }
            }
            chatMessage.setReplyInfo(cursor.getString(ColumnIndexes.replyInfoIndex));
            String groupAtedMsgJSON = cursor.getString(ColumnIndexes.atMsgIndex);
            // Only version 1 carries an E2E head. A blob that fails to parse is logged, and the
            // message is still returned without a head.
            long encryptionVer = cursor.getLong(ColumnIndexes.encVerIndex);
            chatMessage.setEncryptVer(encryptionVer);
            if (encryptionVer == 1) {
                byte[] encryptionHeadbytes = cursor.getBlob(ColumnIndexes.e2eHeadIndex);
                if (encryptionHeadbytes != null) {
                    try {
                        chatMessage.setE2EHead(Akeychat.E2EMessageHead.parseFrom(encryptionHeadbytes));
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }
                }
            }
            long seqno = cursor.getLong(ColumnIndexes.seqNoIndex);
            chatMessage.setmSeqNO(seqno);
            // A malformed at-list is logged and ignored; the message is still returned.
            if (!TextUtils.isEmpty(groupAtedMsgJSON)) {
                try {
                    chatMessage.setmBeAtJidsList((JSONArray) JSONArray.parse(groupAtedMsgJSON));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return chatMessage;
        }
    }

    /**
     * Returns 0 without a helper, which callers cannot tell from an empty count.
     */
    public synchronized int getCount(String sql, String[] args) {
        if (getDbHelper() != null) {
            return getDbHelper().getCount(sql, args);
        }
        Logger.w("MessageManager", "get count failed for null db helper,sql:" + sql + ",args:" + args);
        return 0;
    }

    /**
     * The query's first two columns are read as the key and the value, both as strings. A later
     * row with the same key overwrites an earlier one. Returns null when the helper is missing or
     * rawQuery throws, and a partly filled map if reading fails midway.
     */
    public HashMap<String, String> queryCountForSession(String sql, String[] args) {
        if (getDbHelper() != null) {
            Cursor c = null;
            HashMap<String, String> hmp = null;
            try {
                c = getDbHelper().getReadableDatabase().rawQuery(sql, args);
                hmp = new HashMap<>();
                while (c.moveToNext()) {
                    hmp.put(c.getString(0), c.getString(1));
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
            return hmp;
        }
        Logger.w("MessageManager", "query count for session failed for null db helper,sql:" + sql + ",args:" + args);
        return null;
    }

    /**
     * Each map entry is a session jid mapped to an _id cutoff held as a string. For the entry
     * ("g1", "500"), rows of g1 with _id below 500 are deleted. A cutoff of zero or less leaves
     * that session untouched.
     */
    private void deleteExcessMessages(HashMap<String, String> hmp) {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        try {
            db.beginTransaction();
            Iterator it=hmp.entrySet().iterator();
            while (it.hasNext()){
                Map.Entry m=(Map.Entry) it.next();
                if (Integer.parseInt((String) m.getValue()) >0){
                    Logger.w("MessageManager", "start delete:" +(String) m.getKey() +","+(String) m.getValue());
                    String sql = "delete from im_msg_his where with=? and _id <?";
                    db.execSQL(sql, new Object[]{(String) m.getKey(), (String) m.getValue()});
                }
            }
            // All cutoffs are applied in one transaction. A value that does not parse as an
            // integer throws, this line is skipped, and endTransaction rolls back the deletes
            // already made for other sessions.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }


    public <T> List<T> queryForList(DataBaseHelper.RowMapper<T> rw, String sql, String[] args) {
        if (getDbHelper() != null) {
            return getDbHelper().queryForList(rw, sql, args);
        }
        Logger.w("MessageManager", "query for list failed for null db helper,sql:" + sql + ",args:" + args);
        return null;
    }

    public <T> HashMap<String, T> queryForHashMap(DataBaseHelper.RowMapper<T> rw, String sql, String[] args, String id) {
        if (getDbHelper() != null) {
            return getDbHelper().queryForHashMap(rw, sql, args, id);
        }
        Logger.w("MessageManager", "query for list failed for null db helper,sql:" + sql + ",args:" + args);
        return null;
    }

    public <T> T queryForObject(DataBaseHelper.RowMapper<T> rw, String sql, String[] args) {
        if (getDbHelper() != null) {
            return getDbHelper().queryForObject(rw, sql, args);
        }
        Logger.w("MessageManager", "query for obj failed for null db helper,sql:" + sql + ",args:" + args);
        return null;
    }

    public int updateById(String tableName, String id, ContentValues values) {
        if (getDbHelper() != null) {
            return getDbHelper().updateById(tableName, id, values);
        }
        Logger.w("MessageManager", "update by id failed for null db helper,table:" + tableName + ",id:" + id + ",values:" + values);
        return 0;
    }

    public int deleteByCondition(String tableName, String where, String[] args) {
        if (getDbHelper() != null) {
            return getDbHelper().deleteByCondition(tableName, where, args);
        }
        Logger.w("MessageManager", "delete by condition is failed for null db helper");
        return 0;
    }

    public void deleteByConditions(String tableName, String where, List<String> args) {
        if (getDbHelper() != null) {
            getDbHelper().deleteByConditions(tableName, where, args);
        }else{
            Logger.w("MessageManager", "delete by condition is failed for null db helper");
        }
    }

    /**
     * Only unread messages marked never_burn are selected, so burn-after-read messages never
     * appear in the read receipt. Returns an empty list if the query throws.
     */
    private ArrayList<String> queryUnreadUniqueIds(String with, String chatType) {
        String sql = "select unique_id from im_msg_his where with = ? and chatType=? and readStatus=? and status!=? and destroy=?";
        ArrayList<String> uniqueIDList = new ArrayList();
        try {
            Cursor cc = getDbHelper().getReadableDatabase().rawQuery(sql, new String[]{with, chatType, "unread", "hide", "never_burn"});
            cc.moveToFirst();
            while (!cc.isAfterLast()) {
                String uniqueIDStr = cc.getString(cc.getColumnIndex("unique_id"));
                Logger.i("MessageManager", "list item:" + uniqueIDStr);
                uniqueIDList.add(uniqueIDStr);
                cc.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uniqueIDList;
    }

    /**
     * Selects received, not yet hidden messages whose destroy is not never_burn; these are the
     * burn candidates. Returns null when the helper is missing or the query throws.
     */
    private List<ChatMessage> queryRecvMessages(String with, String chatType) {
        String sql = "select *  from im_msg_his where with = ? and chatType=? and dir=? and status!=? and destroy !=?";
        List<ChatMessage> chatMessages = null;
        try {
            chatMessages = queryForList(createRowMapper(), sql, new String[]{with, chatType, "recv_message", "hide", "never_burn"});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chatMessages;
    }

    /**
     * The work is queued on the db worker and runs there, not on the calling thread.
     */
    public void setAllUnreadMessageToRead(final ChatHistoryBean bean, final String chatType) {
        Executable task = new Executable() {
            public void execute() {
                String with = bean.getWith();
                /********更新消息的read状态***********/
                /*
                 * 1. 更新read状态
                 * 2. 清除通知
                 * 3. 更新session未读总数
                 */
                ArrayList<String> uniqueIds = queryUnreadUniqueIds(with, chatType);

                /*
                 * 4. 发送已读回执
                 */
                Intent sendReceipts = new Intent();
                sendReceipts.setAction(Constants.receiptsReadAction);
                sendReceipts.putExtra("immessage.receipts.key.peer", bean.getWith());
                sendReceipts.putExtra("message.prop.type.chat", chatType);
                // This runs only after the unread ids were collected above. Read afterwards, no
                // rows would still have readStatus 'unread', and the receipt would carry an empty
                // list.
                MessageManager.getInstance().updateReadStatus(with, "read", chatType);//1.
                NoticeManager.getInstance().clearMessageNotify();//2.
                SessionManager.getInstance().updateSessionUnreadCountByWith(bean.getWith(), 0, "" + DateUtils.getRightTime());//3.
                sendReceipts.putStringArrayListExtra("immessage.receipts.key.messages", uniqueIds);
                de.greenrobot.event.EventBus.getDefault().post(new ReceiptsIntentEvent(sendReceipts));//4.
                /*******焚烧机制********/
                /*
                 * 1. 查询将阅后即焚的消息
                 * 2. 更新所有相关消息到hide
                 * 3. 清除所有的附件文件。
                 */
                List<ChatMessage> chatMessages = queryRecvMessages(with, chatType);//1.
                // With no burn candidates the method stops here, and the hide update below is
                // skipped.
                if (chatMessages == null || chatMessages.size() == 0) {
                    Logger.w("MessageManager", "there is nothing un burn message");
                    return;
                }
                Intent destroyIntent = new Intent();
                destroyIntent.setAction(Constants.receiptsDestroyedAction);
                // The same Intent is reused. Each broadcast carries only the message put into it
                // just before, so one broadcast goes out per burned message.
                for (ChatMessage cm : chatMessages) {//3.
                    deleteMessageAttachments(cm);
                    destroyIntent.putExtra("immessage.receipts.key.message", cm);
                    AppContext.get().sendBroadcast(destroyIntent);
                }

                String sqlCondition = " where with = ?";//2.
                // The condition mirrors queryRecvMessages, so the rows hidden here are the ones
                // whose attachments were deleted in the loop above.
                String burn = "update im_msg_his set content = 'hide'"
                        + ", status= 'hide'"
                        + ", attachment= 'hide' "
                        + sqlCondition
                        + " and chatType=?"
                        + " and dir='recv_message' "
                        + " and status!='hide' "
                        + " and  destroy !='never_burn'";
                Logger.w("MessageManager", "update should burn message to hide:" + burn);
                MessageManager.this.getDbHelper().getWritableDatabase().execSQL(burn, new Object[]{with, chatType});

            }
        };
        this.dbWorker.addHandler(task);
    }

    /**
     * Maps each group jid to the local parts of the senders of its received, non-hidden messages.
     * Senders on different domains with the same local part are listed twice. The map is never
     * null; it is empty when the helper is missing.
     */
    public HashMap<String, ArrayList<String>> queryGroupsMembersFromMsgs() {
        HashMap<String, ArrayList<String>> membersMap = new HashMap<>();
        if (this.database == null) {
            Logger.w("MessageManager", "query for list failed for null db helper");
        } else {
            List<KeyValueEntry<String, String>> list = this.database.queryForList(new DataBaseHelper.RowMapper<KeyValueEntry<String, String>>() {
                public KeyValueEntry<String, String> mapRow(Cursor cursor, int rowNum) {
                    String chatPeer = cursor.getString(cursor.getColumnIndex("with"));
                    String member = cursor.getString(cursor.getColumnIndex("src"));
                    KeyValueEntry<String, String> e;
                    if (member == null) {
                        Logger.w("MessageManager", "src is null query from msg excp");
                        e = null;
                    } else {
                        e = new KeyValueEntry();
                        e.setKey(chatPeer);
                        // Keeps the text before the first @, so "u1@h/r" becomes "u1".
                        e.setValue(member.split("@")[0]);
                    }
                    return e;
                }
            }, "select with,src from im_msg_his where chatType='group' and status !='hide' and dir='recv_message' group by with,src", null);//所有群聊消息的发信人，过滤掉status==hide的群消息
            if (list != null && list.size() != 0) {
                for (KeyValueEntry<String, String> keyValueEntry : list) {
                    String chatPeer = keyValueEntry.getKey();
                    ArrayList<String> members = membersMap.get(chatPeer);
                    if (members == null) {
                        members = new ArrayList();
                        membersMap.put(chatPeer, members);
                    }
                    members.add(keyValueEntry.getValue());
                }
            }
        }
        return membersMap;
    }

    /**
     * Returns null, without pulling, when sessionId is empty or startSeqNO is not positive.
     * endSeqNO is passed on unchecked.
     */
    public static List<ChatMessage> pullSingleChatMessage(String sessionId, long startSeqNO, long endSeqNO, String lastSendSessionID) {
        if (!TextUtils.isEmpty(sessionId) && startSeqNO > 0) {
            return pullSingleMessages(sessionId, startSeqNO, endSeqNO, lastSendSessionID);
        }
        Logger.w("MessageManager", "illegal params cancel pull,session id:" + sessionId + ",seqNO:" + startSeqNO);
        return null;
    }

    public static List<ChatMessage> pullGroupChatMessage(final String sessionId, long startSeqNO, long endSeqNO) {
        if (!TextUtils.isEmpty(sessionId) && startSeqNO > 0) {
            return pullGroupMessages(sessionId, startSeqNO, endSeqNO);
        }
        Logger.w("MessageManager", "illegal params cancel pull,,session id:" + sessionId + ",seqNO:" + startSeqNO);
        return null;
    }
    /**
     * Returns null for a null sessionId or when the query throws.
     */
    public static ChatMessage getLastSessionMessage(String sessionId) {
        ChatMessage ret = null;
        StringBuilder sb = new StringBuilder();
        try {
            // In SQLite, the bare columns selected alongside MAX come from the row holding the
            // largest timestamp, so this yields the newest message of the session rather than an
            // arbitrary row.
            sb.append("SELECT *, MAX(").append("timestamp").append(") FROM ").append("im_msg_his").append(" where ").append(" with").append("=? ");
            if (sessionId != null) {
                ret = MessageManager.getInstance().queryForObject(MessageManager.getInstance().createRowMapper(), sb.toString(), new String[]{sessionId});
            } else {
                Logger.w("MessageManager", "with is null get last at message failed.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
