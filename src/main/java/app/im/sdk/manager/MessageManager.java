package app.im.sdk.manager;

import ak.db.DataBaseHelper;
import ak.event.DeleteSessionEvent;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.ChatHistoryBean;
import app.utils.AppUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.messaging.Executable;
import android.content.Context;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;
import com.tencent.wcdb.database.SQLiteDatabase;
import de.greenrobot.event.EventBus;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import ak.event.MessageEvent;
import app.im.AppContext;
import app.im.R;
import app.im.module.Group;
import app.utils.DateUtils;
import app.smack.ClearAllMsgStanza;
import java.util.Iterator;
import java.util.Map;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Stanza;
import ak.event.MessageReadEvent;
import ak.event.ReceiptsIntentEvent;
import ak.event.UnstableReadStatusEvent;
import app.im.Constants;
import app.im.module.KeyValueEntry;
import app.utils.AKeyChatUtils;
import app.smack.MucMessageStatusIQ;
import android.content.Intent;
import com.google.protobuf.InvalidProtocolBufferException;
import org.pjsip.pjsua2.app.CallLog;
import ak.event.MessagesPulledEvent;
import app.im.module.SessionInfo;
import app.utils.EventBusUtils;
import app.smack.ChatSessionMessageGetIq;
import app.smack.ChatSessionMessageStatusGetIq;
import android.util.Xml;
import java.io.StringReader;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.xmlpull.v1.XmlPullParser;
import ak.codec.Base64Codec;
import util.EmptyStrings;
import app.im.module.User;
import app.utils.BitmapUtils;
import java.io.IOException;
import app.im.module.AKey;
import com.alibaba.fastjson.JSONException;
import org.jxmpp.jid.Jid;
import ak.event.ToastEvents;
import app.im.module.AKStrException;
import app.im.module.ClassifyItem;
import app.im.module.IQException;
import app.im.module.MessageBuilder;
import app.im.module.MessageQueryResult;
import ak.messaging.ConfigHolder;
import app.smack.CapacityManagementGetIQ;
import app.smack.MiyunDirectoryCreateIQ;
import app.smack.MiyunDirectoryDeleteIQ;
import app.smack.MiyunDirectoryModifyIQ;
import app.smack.MiyunDirectoryQueryIQ;
import app.smack.MiyunMessageDirectoryQueryIQ;
import app.smack.MiyunMessageDirectoryResetIQ;
import android.net.Uri;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import ak.event.ChatMessageSavedEvent;
import ak.event.ConsumeMessageEvent;
import ak.event.SessionMessagesFetchedEvent;
import app.net.ContentParseApi;
import app.im.module.ArticleParseResult;
import app.im.module.AudioMessage;
import app.im.module.BaseMessage;
import app.im.module.CardMessage;
import app.im.module.FileMessage;
import app.im.module.PictureMessage;
import app.im.module.ServerConfig;
import app.im.module.TextMessage;
import app.im.module.ThirdAppInfo;
import app.im.module.VideoMessage;
import app.im.ui.view.AKLinkTextView;
import app.utils.HttpUrlTools;
import android.support.v4.util.LongSparseArray;
import com.alibaba.fastjson.JSONObject;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import app.smack.DeleteSingleMsgStanza;
import app.smack.MsgManagementStanza;
import app.im.module.AttachDownloadBean;
import app.im.module.IMMessage;
import ak.crypto.Md5Util;
import app.im.module.Topic;
import app.utils.ChatUtils;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import app.net.AppInfoApi;

/**
 * 聊天消息管理类，主要涉及对数据库的操作，比如对聊天消息的添加、修改、删除、查找。
 */
public class MessageManager {

    /**
     * Helper set by init and cleared by destroy. While it is null, getDbHelper falls back to
     * DataBaseHelper.getDataBaseHelper(), but getLatestAtMessage and queryGroupsMembersFromMsgs
     * read this field directly and give up, returning null or an empty map.
     */
    private DataBaseHelper database = null;
    /**
     * Subscription of the latest preloadMessage run. A new sync disposes it, if it is still
     * active, before scheduling the next run, so only one preload run is kept at a time.
     */
    private static Disposable disposable;

    /**
     * Initialization-on-demand holder: the JVM creates the single instance the first time
     * getInstance touches this class, so creation is lazy, happens once and needs no locking. The
     * private constructor registers the instance with EventBus at that moment.
     */
    private static class InstanceHolder {
        static MessageManager instance = new MessageManager();
    }

    /**
     * One session queued for preloading by preloadMessage. queuePriority orders it in preloadQueue
     * (larger first), state moves from prepared to fetching to finished, unreadCount is copied
     * from the server session info, and lastLocalSeqNo is the newest local seq no of that session,
     * 0 when nothing is stored locally.
     */
    public static class FetchTask {

        public static String STATE_PREPARED = "prepared";//准备标识
        public static String STATE_FETCHING = "fetching";//正在拉取
        public static String STATE_FINISHED = "finished";//结束标识

        public String state;
        public int unreadCount;
        public int queuePriority;
        public Akeychat.ChatSessionInfo sessionInfo;//会话信息

        /**
         * Start value of the shared counter below. The counter is static, so it is shared by every
         * FetchTask of every preload run and is never reset in this class: after N tasks have been
         * queued in total it stands at 100 - N and can go below zero.
         */
        private static int DEFAULT_PRIORITY = 100;//默认优先级
        private static volatile int priority = DEFAULT_PRIORITY;//优先级
        public long lastLocalSeqNo = 0L;

        /**
         * Synchronized on FetchTask.class, like getCurrentPriority, so each decrement is atomic
         * and, together with the volatile field, seen by every later read.
         */
        public static synchronized void reducePriority() {//缩小优先级
            --priority;
        }

        public static synchronized int getCurrentPriority() {
            return priority;//获取当前优先级
        }
    }

    /**
     * 查询多人会话聊天列表
     *
     * @param withJid      用户name
     * @param limitMinIdx  limit左限值
     * @param limitMaxIdx  limit右限值
     * @param strMyMention my name
     * @param strMyAt      atMsg src id
     * @param jsonMyAt     atmsg src id list
     * @return 多人ChatMessage会话列表
     */
    public List<ChatMessage> queryGroupMessageList(String withJid, int limitMinIdx, int limitMaxIdx, String strMyMention, String strMyAt, JSONArray jsonMyAt) {

        // Builds a nested query: the inner SELECT takes the newest rows (timestamp DESC) inside
        // the LIMIT window, the outer SELECT re-sorts that window oldest first for display. Each
        // optional filter appends its SQL fragment and its bind argument in the same order, so the
        // placeholders and the args list stay aligned; the two LIMIT values are appended last
        // because their placeholders end the statement.
        StringBuilder queryStringBuilder;
        List<ChatMessage> messageList = null;

        try {
            // An empty withJid skips the query entirely, and the method then returns null rather
            // than an empty list.
            if (!StringUtils2.empty(withJid)) {
                queryStringBuilder = new StringBuilder();
                List<String> args = new ArrayList<>();
                args.add(withJid);

                queryStringBuilder.append("SELECT * FROM (SELECT * FROM im_msg_his WHERE with=? ");

                // A sender filter is applied only when strMyAt is longer than four characters; a
                // null or shorter value adds no condition at all.
                if (strMyAt != null && strMyAt.length() > 4) {
                    queryStringBuilder.append(" AND ").append("src").append("= ? ");
                    args.add(strMyAt);
                }

                if (!TextUtils.isEmpty(strMyMention)) {
                    queryStringBuilder.append(" AND attention_msg = ? ");
                    args.add(strMyMention);
                }

                // Every name in jsonMyAt is turned into a JID and OR-ed into one parenthesised
                // group, so rows from any listed sender match. Example: two names produce ' AND (
                // src=? OR  src=? )' and add two JIDs to args, in the same order.
                if (jsonMyAt != null && jsonMyAt.size() > 0) {
                    queryStringBuilder.append(" AND (");
                    for (int i = 0; i < jsonMyAt.size(); i++) {
                        queryStringBuilder.append("  src=? ");
                        args.add(String.valueOf(StringUtils2.getJidByName(jsonMyAt.getString(i))));
                        if (i < jsonMyAt.size() - 1) {
                            queryStringBuilder.append("OR");
                        }
                    }
                    queryStringBuilder.append(" )");
                }

                // Only group-chat rows are returned, and rows whose status is hide are left out in
                // every page.
                queryStringBuilder.append(" AND chatType=\"group\" ");
                queryStringBuilder.append(" AND status!=\"hide\" ");

                // In SQLite, LIMIT a, b means offset a and count b, so limitMinIdx is the number
                // of newest rows skipped and limitMaxIdx the number taken, not an end index.
                // Example: 20 and 20 give the 21st to 40th newest messages, returned oldest first.
                queryStringBuilder.append(" ORDER BY timestamp DESC LIMIT ? , ? ) ORDER BY timestamp ASC");
                args.add(limitMinIdx + "");
                args.add(limitMaxIdx + "");

                Logger.i("MessageManager", "query message sql:" + queryStringBuilder.toString());

                long start = System.currentTimeMillis();

                // Each row is mapped by assembleChatMessage. When there is no database helper at
                // all, queryForList returns null and that null is passed on unchanged.
                messageList = queryForList(
                        (r, lineId) -> assembleChatMessage(r),
                        queryStringBuilder.toString(),
                        args.toArray(new String[0]));


                long end = System.currentTimeMillis();
                if (messageList != null) {
                    Logger.w("MessageManager", "query time diff:" + (end - start) + ",count:" + messageList.size() + ",left limit:" + limitMinIdx + ",right limit:" + limitMaxIdx);
                }
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, so the caller receives whatever messageList
            // held at that point, normally null.
            Logger.e("MessageManager", "query message list excp");
            e.printStackTrace();
        }

        return messageList;
    }


    /**
     * Wraps the blocking query in a cold Observable: nothing runs until subscription, and the
     * query runs on the subscriber's scheduler, which the thread-name log shows. RxJava 2 does not
     * accept null items, so a null result from the query reaches the subscriber as an error
     * instead of an item.
     */
    public Observable<List<ChatMessage>> queryGroupMessageListWithRx(String withJid, int limitMinIdx, int limitMaxIdx, String strMyMention, String strMyAt, JSONArray jsonMyAt) {
        return Observable.create(e -> {
            Logger.i("MessageManager","check thread-load-msg-in-db:"+Thread.currentThread().getName());
            List<ChatMessage> cmList = queryGroupMessageList(withJid, limitMinIdx, limitMaxIdx, strMyMention, strMyAt, jsonMyAt);
            e.onNext(cmList);
            e.onComplete();
        });
    }

    /**
     * Pages around a timestamp. left <= 0 fetches |left| messages older than timeStamp (newest
     * first in the inner query, then re-sorted ascending); left > 0 fetches left messages newer
     * than timeStamp directly in ascending order. Synchronized on the instance, unlike the
     * index-based overload. Example: left -20 returns the 20 messages just before timeStamp,
     * oldest first; left 0 takes the older branch with a count of 0 and returns an empty list.
     */
    public synchronized List<ChatMessage> queryGroupMessageList(String withJid, String timeStamp, int left, String strMyMention, String strMyAt, JSONArray jsonMyAt) {
        StringBuilder queryStringBuilder = new StringBuilder();
        List<ChatMessage> messageList = null;
        try {
            if (!StringUtils2.empty(withJid)) {
                List<String> args = new ArrayList<>();
                args.add(withJid);
                if (left <= 0) {
                    queryStringBuilder.append("SELECT * FROM (SELECT * FROM im_msg_his WHERE with=? ");
                    // The sender, mention and multi-sender filters match the index-based overload
                    // and are appended before the timestamp clause, so that args follows the order
                    // of the placeholders.
                    if (strMyAt != null && strMyAt.length() > 4) {
                        queryStringBuilder.append(" AND src= ? ");
                        args.add(strMyAt);
                    }

                    if (!TextUtils.isEmpty(strMyMention)) {
                        queryStringBuilder.append(" AND attention_msg = ? ");
                        args.add(strMyMention);
                    }

                    if (jsonMyAt != null && jsonMyAt.size() > 0) {
                        queryStringBuilder.append(" AND (");
                        for (int i = 0; i < jsonMyAt.size(); i++) {
                            queryStringBuilder.append("  src=? ");
                            args.add(String.valueOf(StringUtils2.getJidByName(jsonMyAt.getString(i))));
                            if (i < jsonMyAt.size() - 1) {
                                queryStringBuilder.append("OR");
                            }
                        }
                        queryStringBuilder.append(" )");
                    }

                    queryStringBuilder.append(" AND chatType=\"group\" ");
                    queryStringBuilder.append(" AND status!=\"hide\" ");
                    // The bound is strict (< here, > in the other branch), so the message whose
                    // timestamp equals timeStamp is returned in neither direction.
                    queryStringBuilder.append(" AND timestamp");
                    queryStringBuilder.append(" < ");
                    queryStringBuilder.append("?");
                    args.add(String.valueOf(timeStamp));
                    queryStringBuilder.append(" ORDER BY timestamp DESC LIMIT ? , ? ) ORDER BY timestamp ASC");
                } else {
                    queryStringBuilder.append("SELECT * FROM im_msg_his WHERE with=? ");
                    if (strMyAt != null && strMyAt.length() > 4) {
                        queryStringBuilder.append(" AND src= ? ");
                        args.add(strMyAt);
                    }

                    if (!TextUtils.isEmpty(strMyMention)) {
                        queryStringBuilder.append(" AND attention_msg = ? ");
                        args.add(strMyMention);
                    }

                    if (jsonMyAt != null && jsonMyAt.size() > 0) {
                        queryStringBuilder.append(" AND (");
                        for (int i = 0; i < jsonMyAt.size(); i++) {
                            queryStringBuilder.append("  src=? ");
                            args.add(String.valueOf(StringUtils2.getJidByName(jsonMyAt.getString(i))));
                            if (i < jsonMyAt.size() - 1) {
                                queryStringBuilder.append("OR");
                            }
                        }
                        queryStringBuilder.append(" )");
                    }


                    queryStringBuilder.append(" AND chatType=\"group\" ");
                    queryStringBuilder.append(" AND status!=\"hide\" ");

                    queryStringBuilder.append(" AND timestamp");
                    queryStringBuilder.append(" > ");
                    queryStringBuilder.append("?");
                    args.add(String.valueOf(timeStamp));
                    queryStringBuilder.append(" ORDER BY timestamp ASC LIMIT ? , ?  ");
                }

                Logger.i("MessageManager", "query message sql:" + queryStringBuilder.toString());

                long start = System.currentTimeMillis();

                // The offset is always 0 and the count is |left|; both are added after every other
                // argument because the LIMIT placeholders come last in either statement.
                int drital = Math.abs(left);
                args.add(0 + "");
                args.add(drital + "");

                messageList = queryForList(
                        (r, lineId) -> assembleChatMessage(r),
                        queryStringBuilder.toString(),
                        args.toArray(new String[0]));

                long end = System.currentTimeMillis();
                if (messageList != null) {
                    Logger.w("MessageManager", "query time diff:" + (end - start) + ",count:" + messageList.size() + ",left limit:0,right limit:" + drital);
                }
            }
        } catch (Exception e) {
            Logger.e("MessageManager", "query message list excp");
            e.printStackTrace();
        }

        return messageList;
    }


    /**
     * Returns unique ids in session tojid sent by with, of the given chatType, not yet
     * peer_destroyed and older than timestamp, oldest first, one page at a time. Note that tojid
     * binds to the with column and with binds to src. Pages start at 1: page 3 with pageSize 20
     * gives offset 40 and count 20. Only with is checked for emptiness; exceptions leave the
     * result null.
     */
    public List<String> getMessageIdListByNameBeforeTime(String tojid, String with, int page, int pageSize, String chatType, String timestamp) {
        List<String> msgIdList = null;

        try {
            if (!StringUtils2.empty(with)) {
                msgIdList = queryForList(
                        (r, lineId) -> r.getString(r.getColumnIndex("unique_id")),
                        "select unique_id from im_msg_his where with=? and src=? and chatType=? and readStatus<>? and timestamp<? order by timestamp asc limit ? , ? ",
                        new String[]{tojid, with, chatType, "peer_destroyed", timestamp, (page - 1) * pageSize + "", pageSize + ""});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return msgIdList;
    }


    /**
     * @param uniqueId unique id
     * @return get one unique's chat message
     */
    public ChatMessage getOneMessageByUniqueId(String uniqueId) {
        // A null id returns null without touching the database. Hidden rows are returned too,
        // unlike queryValidMessageById.
        if (null == uniqueId) return null;
        StringBuilder queryStringBuilder = new StringBuilder();
        queryStringBuilder.append("SELECT *  FROM ").append("im_msg_his").append(" WHERE unique_id =?");
        return queryForObject(createRowMapper(), queryStringBuilder.toString(), new String[]{uniqueId});
    }

    /**
     * Same lookup as getOneMessageByUniqueId, but rows whose status is hide are skipped and the
     * row is mapped into the lighter ChatHistoryBean through getMessageRecordMapper.
     */
    protected ChatHistoryBean queryValidMessageById(String unique_id) {
        if (null == unique_id) return null;
        Logger.i("MessageManager", "get one valid msg:" + unique_id);
        StringBuilder queryStringBuilder = new StringBuilder();
        queryStringBuilder.append("SELECT *  FROM ").append("im_msg_his").append(" WHERE unique_id =? AND status<>\"hide\"");
        return queryForObject(getMessageRecordMapper(), queryStringBuilder.toString(), new String[]{unique_id});
    }

    /**
     * Lists every message whose security options contain raw_encryption, that is encrypted bodies
     * stored undecrypted because no working key was present, oldest first. The second condition
     * compares content, not status, with hide, so rows already blanked by the hide and burn
     * updates (content set to hide) are left out.
     */
    public List<ChatMessage> getAllRawEncrMessage() {
        List<ChatMessage> messageList = null;
        try {
            messageList = queryForList(
                    createRowMapper(),
                    "SELECT * FROM im_msg_his WHERE security LIKE ? AND content!=?  ORDER BY timestamp ASC",
                    new String[]{"%raw_encryption%",
                    "hide"});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return messageList;
    }

    /**
     * Row mapper shared by the ChatMessage queries; the row number is ignored and every row goes
     * through assembleChatMessage.
     */
    private DataBaseHelper.RowMapper<ChatMessage> createRowMapper() {
        return (r, lineId) -> assembleChatMessage(r);
    }

    /**
     * Caps each session's local history by id. For every with, the query yields max(_id) - 10000,
     * and deleteExcessMessages then deletes that session's rows with a smaller _id. Example: a
     * session whose largest _id is 25000 keeps only rows with _id 15000 or more. The cut is by id
     * range, not by a row count of the session.
     */
    public void countDataBySession() {

        try {
            HashMap<String, String> countHashMap =
                    queryCountForSession("select with, max(_id)-10000 from im_msg_his group by with", null);

            if (countHashMap != null) {
                deleteExcessMessages(countHashMap);
            } else {
                Logger.w("MessageManager", "get session count failure");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * get message list size
     *
     * @param uniqueId unique id
     * @return message list count
     */
    public int getMessageNumberByUniqueId(String uniqueId) {
        // Counts rows with this unique id by reading the cursor count of a SELECT *. Returns 0
        // when there is no helper, the id is null or the query throws; a value above 1 means the
        // id is stored more than once.
        int count = 0;
        if (getDbHelper() == null || uniqueId == null) {
            Logger.w("MessageManager", "query message by id failed for null db helper,id:" + uniqueId);
            return count;
        }

        Cursor cursor = null;
        try {
            cursor = getDbHelper().getReadableDatabase().rawQuery("select *  from im_msg_his where unique_id=?", new String[]{uniqueId});
            count = cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return count;
    }


    /**
     * Runs off the caller's thread: timer(0) on the io scheduler fires once immediately there, so
     * the method returns before the delete has run and the subscription is not kept. Only rows of
     * with whose seq_no is below seq and at least 1 are deleted, so rows with seq_no 0 or -1
     * survive.
     */
    public void delMessagesBeforeSEQ(String with, final long seq) {
        Observable.timer(0L, TimeUnit.MILLISECONDS,
                Schedulers.io()).subscribe(aLong -> {
            final SQLiteDatabase db = getDbHelper().getWritableDatabase();
            try {
                db.execSQL("DELETE FROM im_msg_his WHERE with=? AND seq_no <? AND seq_no >= 1", new Object[]{with, String.valueOf(seq)});
                Logger.i("MessageManager", "start delete with:" + with + " seq:" + seq);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * Returns the number of rows removed, 0 for an empty id or when the delete throws. Attachment
     * files stay on disk; deleteChatMessageAttachment handles those separately.
     */
    public int delMessageByUniqueId(String uniqueId) {
        int ret = 0;
        if (!StringUtils2.empty(uniqueId)) {
            try {
                ret = deleteByCondition("im_msg_his", "unique_id=?", new String[]{uniqueId});
            } catch (Exception e) {
                Logger.w("MessageManager", "delete by condition encounter exception:" + e.getMessage());
                e.printStackTrace();
            }
            Logger.i("MessageManager", "delete messge result:" + ret + ", by unique id:" + uniqueId);
        }
        return ret;
    }

    /**
     * Deletes every row of the session and returns the count; unlike delMessageByUniqueId,
     * exceptions are not caught here and reach the caller.
     */
    public int delChatHisByName(String with) {
        int ret = 0;
        if (!StringUtils2.empty(with)) {
            ret = deleteByCondition("im_msg_his", "with=?", new String[]{with});
        }
        return ret;
    }

    /**
     * Sets the send status of every outgoing row in the session; returns the affected count, or -1
     * from update when no helper is available.
     */
    public int updateMessagesBySession(String jid, String status) {
        int ret = 0;
        if (!StringUtils2.empty(jid)) {
            ContentValues cv = new ContentValues();
            cv.put("status", status);
            ret = update("im_msg_his", cv, "with=? and dir=? ", new String[]{jid, "send_message"});
        }
        return ret;
    }

    /**
     * Turns every row still inprogress, in any session, into error.
     */
    public void updateMessagesByLogin() {
        ContentValues cv = new ContentValues();
        cv.put("status", "error");
        update("im_msg_his", cv, "status=?", new String[]{"inprogress"});
    }

    /**
     * Marks every message of the group as hide; only status changes, while content and attachment
     * are kept, unlike hideAllMessageByMucRoom and hideBurMessageById. The log uses groupName as
     * its tag.
     */
    public int hideAllMessagesByGroup(String groupName) {
        if (StringUtils2.empty(groupName)) {
            return 0;
        }
        int ret = 0;
        try {
            ContentValues cv = new ContentValues();
            cv.put("status", "hide");
            ret = update("im_msg_his", cv, "with=? and chatType=?", new String[]{groupName, "group"});
            Logger.i(groupName, "hide group message by group name:" + groupName + ",ret:" + ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Loads every row of the session, hidden ones included, in no particular order;
     * deleteSessionMessage uses it before deleting the rows so their attachments are still known.
     */
    public List<ChatMessage> getSessionMessages(String with) {
        List<ChatMessage> messageList = null;
        try {
            messageList = queryForList(createRowMapper(), "select * from im_msg_his where with=?", new String[]{with});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return messageList;
    }

    /**
     * Maps a row to ChatHistoryBean, returning null for a row whose _id is NULL. When the row has
     * an at list, an attention flag or reply info, the sender's local part (text before @) is
     * stored as mAtOrAttenMsgSrc, so src must then be non-null.
     */
    private DataBaseHelper.RowMapper<ChatHistoryBean> getMessageRecordMapper() {
        return new DataBaseHelper.RowMapper<ChatHistoryBean>() {
            @Override
            public ChatHistoryBean mapRow(Cursor cursor, int lineId) {
                ChatHistoryBean msg = new ChatHistoryBean();

                if (cursor.isNull(cursor.getColumnIndex("_id"))) {
                    return null;
                }

                msg.setId(cursor.getString(cursor.getColumnIndex("_id")));

                msg.setFrom(cursor.getString(cursor.getColumnIndex("src")));
                msg.setWith(cursor.getString(cursor.getColumnIndex("with")));
                msg.setTimestamp(cursor.getString(cursor.getColumnIndex("timestamp")));
                msg.setChatType(cursor.getString(cursor.getColumnIndex("chatType")));
                msg.setDir(cursor.getString(cursor.getColumnIndex("dir")));
                msg.setDestroy(cursor.getString(cursor.getColumnIndex("destroy")));
                msg.setType(cursor.getString(cursor.getColumnIndex("type")));
                msg.setContent(cursor.getString(cursor.getColumnIndex("content")));
                msg.setmAtmsg(cursor.getString(cursor.getColumnIndex("at_msg")));
                msg.setmAttention(cursor.getString(cursor.getColumnIndex("attention_msg")));
                msg.setmReplyInfo(cursor.getString(cursor.getColumnIndex("replyInfo")));

                if ((!"".equals(msg.getmAtmsg()) && msg.getmAtmsg() != null) ||
                        (!"".equals(msg.getmAttention()) && msg.getmAttention() != null) ||
                        (!"".equals(msg.getmReplyInfo()) && msg.getmReplyInfo() != null)) {
                    msg.setmAtOrAttenMsgSrc(cursor.getString(cursor.getColumnIndex("src")).split("@")[0]);
                }

                return msg;
            }
        };
    }

    /**
     * Same delete as delChatHisByName; the count is dropped.
     */
    private void deleteMessagesBySession(String with) {
        deleteByCondition("im_msg_his", "with=?", new String[]{with});
    }

    /**
     * Queues the whole removal on the db worker. The session's messages are read first so their
     * attachments are still known, then the rows are deleted, then the session is removed, or for
     * the user's own JID reset to the cloud default message. Afterwards DeleteSessionEvent is
     * posted, the per-peer media folders are removed, and the attachments of received file
     * messages are deleted, since those three media folders do not cover them.
     */
    public void deleteSessionMessage(final String jid) {
        addMessageHandler(new Executable() {
            @Override
            public void execute() {
                final List<ChatMessage> messages = getSessionMessages(jid);
                deleteMessagesBySession(jid);

                // The user's own session is kept but emptied: a generated cloud default message
                // becomes its latest entry and its unread count is updated through SessionManager.
                if (!UserManager.getInstance().isUserMebyJID(jid)) {
                    SessionManager.getInstance().deleteLocalSession(jid);
                } else {
                    final ChatMessage msg = generateCloudDefaultMessage(null);
                    SessionManager.getInstance().updateSessionUnreadCountByDefaultAddCome(msg, "update-cloud");
                }

                DeleteSessionEvent event = new DeleteSessionEvent();
                event.jid = jid;
                EventBus.getDefault().post(event);
                File fVideo = new File(FileUtils.getUserVideoPath());
                File fImg = new File(FileUtils.getUserImagePath());
                File fAudio = new File(FileUtils.getUserAudioPath());
                // Each media root holds a child named after the peer's local part, and
                // deleteMatchingFiles removes exactly that child. Example: a JID whose local part
                // is abc clears the abc folder under the video, image and audio roots.
                deleteMatchingFiles(jid.split("@")[0], fVideo);
                deleteMatchingFiles(jid.split("@")[0], fImg);
                deleteMatchingFiles(jid.split("@")[0], fAudio);

                // Only received file messages are handled here; sent files, which may live
                // elsewhere on the device, are not touched by this loop.
                if (messages != null) {
                    for (ChatMessage message : messages) {
                        if ("recv_message".equals(message.getDir())) {
                            if ("file".equals(message.getType())) {
                                deleteMessageAttachments(message);
                            }
                        }
                    }
                } else {
                    Logger.w("MessageManager", "nothing session messages");
                }

            }
        });
    }


    /**
     * Entry point for any thread: on the main thread the deletion is queued on the db worker,
     * elsewhere it runs inline, because deleteMessageAttachments throws when called on the main
     * thread.
     */
    public void deleteChatMessageAttachment(final ChatMessage msg) {
        if (msg == null) {
            Logger.w("MessageManager", "message is null delete attachment failed");
            return;
        }
        if (AppUtils.isMainThread()) {
            addMessageHandler(() -> deleteMessageAttachments(msg));
        } else {
            deleteMessageAttachments(msg);
        }
    }

    /**
     * Removes the local files of one message by type. Image and video: the source (or a rebuilt
     * video path), the thumbnail, and for non-plain security the encrypted and preview
     * counterparts plus, for images, the full image and its .decr copy. File: the source and its
     * .encr copy, skipping files the user sent from outside the app's file folder. Audio: the
     * source and, for non-plain security, its encrypted original. Missing files are only logged.
     */
    private void deleteMessageAttachments(ChatMessage msg) {
        if (AppUtils.isMainThread()) {
            throw new RuntimeException("should not invoke this method in main thread,please invoke:deleteChatMessageAttachment");
        }
        if (null == msg) {
            Logger.w("MessageManager", "msg is null delete attachment failed");
            return;
        }
        Attachment atm = msg.getAttachment();
        String security = msg.getSecurity();
        if (atm != null) {
            Logger.i("MessageManager", "we will delete attachment:" + atm);
            if ("image".equals(msg.getType()) || "video".equals(msg.getType())) {
                String absolutePath = atm.getSrcUri();
                // Only videos get a rebuilt path when srcUri is empty: the session's video folder
                // plus the key, with .decr appended for non-plain messages when not already
                // present. An image with an empty srcUri reaches new File(""), which never exists,
                // so only a warning is logged.
                if (TextUtils.isEmpty(absolutePath) && "video".equals(msg.getType())) {
                    absolutePath = FileUtils.getVideoPathByWith(msg.getWith()) + atm.getKey();

                    if (!"plain".equals(security)) {
                        if (!absolutePath.contains(".decr")) {
                            absolutePath += ".decr";// video decoded file end with .decr
                        }
                    }

                    Logger.i("MessageManager", "absolutePath:" + absolutePath);
                }
                File file = new File(absolutePath);
                if (file.exists()) {
                    file.delete();//delete src file
                } else {
                    Logger.w("MessageManager", "1.file:" + absolutePath + ",delete failed:" + file);
                }


                // The thumbnail is removed for both images and videos, from thumbUri as stored in
                // the attachment.
                absolutePath = atm.getThumbUri();
                file = new File(absolutePath);
                if (file.exists()) {//delete thumb file
                    file.delete();
                } else {
                    Logger.w("MessageManager", "2.file:" + absolutePath + ",delete failed:" + file);
                }

                // Non-plain messages also keep an encrypted original. Cutting the last five
                // characters turns a name ending in .decr (five characters) into that original: a
                // path ending in k.decr becomes one ending in k. The same cut is applied to the
                // thumbnail path below to reach its preview file.
                if (!"plain".equals(security)) {
                    if ("video".equals(msg.getType())) {
                        //delete encr file
                        String filePath = atm.getSrcUri();
                        absolutePath = filePath.substring(0, filePath.length() - 5);
                        file = new File(absolutePath);
                        if (file.exists()) {
                            file.delete();
                        } else {
                            Logger.w("MessageManager", "3.file:" + absolutePath + ",delete failed:" + file);
                        }
                    }

                    //delete preview file
                    absolutePath = atm.getThumbUri();

                    if (!TextUtils.isEmpty(absolutePath)) {
                        String srcUri = absolutePath.substring(0, absolutePath.length() - 5);
                        file = new File(srcUri);
                        if (file.exists()) {
                            file.delete();
                        } else {
                            Logger.w("MessageManager", "3.3.file:" + srcUri + ",delete failed:" + file);
                        }
                    }


                    // For encrypted images, the full image stored under the image folder, in a
                    // subfolder named after the session's local part and named by the key, is
                    // deleted, followed by its .decr version.
                    if ("image".equals(msg.getType())) {
                        //delete big image
                        absolutePath = FileUtils.getUserImagePath() +
                                msg.getWith().split("@")[0] + File.separator + atm.getKey();
                        file = new File(absolutePath);
                        if (file != null && file.exists()) {
                            file.delete();
                        } else {
                            Logger.w("MessageManager", "4.file:" + absolutePath + ",delete failed:" + file);
                        }

                        //delete big image decr
                        absolutePath += ".decr";
                        file = new File(absolutePath);
                        if (file != null && file.exists()) {
                            file.delete();
                        } else {
                            Logger.w("MessageManager", "5.file:" + absolutePath + ",delete failed:" + file);
                        }
                    }

                }

            } else if ("file".equals(msg.getType())) {
                String absolutePath = atm.getSrcUri();
                if (TextUtils.isEmpty(absolutePath)) {
                    Logger.w("MessageManager", "file message has no local path, nothing to delete");
                } else if ("send_message".equals(msg.getDir()) && !absolutePath.contains(FileUtils.getUserFilePath())) {
                    Logger.i("MessageManager", "this msg is sended by myself and is from my other folder, do not need to delete it.");
                } else {
                    File file = new File(absolutePath);
                    if (file != null && file.exists()) {
                        file.delete();
                    } else {
                        Logger.w("MessageManager", "6.file:" + absolutePath + ",delete failed:" + file);
                    }

                    // Non-plain files also have a sibling named as the source path with .encr
                    // appended.
                    if (!"plain".equals(security)) {
                        absolutePath += ".encr";//delete encr file
                        file = new File(absolutePath);
                        if (file != null && file.exists()) {
                            file.delete();
                        } else {
                            Logger.w("MessageManager", "7.file:" + absolutePath + ",delete failed:" + file);
                        }
                    }

                }

            } else if ("audio".equals(msg.getType())) {
                // Audio follows the video pattern: rebuild from the session's audio folder and the
                // key when srcUri is empty, adding .decr for non-plain messages, then for
                // non-plain messages drop the last five characters to reach the encrypted
                // original.
                String absolutePath = atm.getSrcUri();
                if (TextUtils.isEmpty(absolutePath)) {
                    absolutePath = FileUtils.getAudioPathByWith(msg.getWith()) + atm.getKey();
                    if (!"plain".equals(security)) {
                        if (!absolutePath.contains(".decr")) {
                            absolutePath += ".decr";// audio decoded file end with .decr
                        }
                    }

                    Logger.i("MessageManager", "absolutePath:" + absolutePath);
                }

                File file = new File(absolutePath);
                if (file.exists()) {
                    file.delete();
                } else {
                    Logger.w("MessageManager", "8.file:" + absolutePath + ",delete failed:" + file);
                }

                if (!"plain".equals(security)) {
                    absolutePath = absolutePath.substring(0, absolutePath.length() - 5);
                    file = new File(absolutePath);
                    if (file != null && file.exists()) {
                        file.delete();
                    } else {
                        Logger.w("MessageManager", "9.file:" + absolutePath + ",delete failed:" + file);
                    }
                }

            }
        } else {
            Logger.w("MessageManager", "nothing attachment will be delete,delete op over-in:" + Thread.currentThread().getName());
        }

    }
	/**
	 * Session ids marked by addInDestroy and checked by isInDestroy; created lazily as a
	 * ConcurrentHashMap.
	 */
	private static Map<String, String> destroyingIds;

	/**
	 * Deletes the direct child of parent whose name equals name: deleteRecursively empties it and
	 * the following child.delete() removes the now-empty folder, or the file itself. Other
	 * children are left untouched, although every existing child is logged as a delete target.
	 */
	private void deleteMatchingFiles(String name, File parent){
		if(parent == null || name == null){
			Logger.w("MessageManager", "some var is null,delete child folder failed:" + name);
			return;
		}
		File dirFiles[] = parent.listFiles();
		if (null != dirFiles){
			for (File child : dirFiles){
				if(child == null || !child.exists()){
					Logger.w("MessageManager", "file is null or doesn't exist:" + child);
					continue;
				}
				Logger.i("MessageManager", "delete target file:" + child.getName());
				if (name.equals(child.getName())){
					deleteRecursively(child);
					child.delete();
				}
			}
		} else{
			Logger.w("MessageManager", "nothing child files ,delete nothing file");
		}
	}

	/**
	 * Hides (status only) one member's messages in one group and returns the count; an empty
	 * memJid returns 0 without querying. groupName itself is not checked here.
	 */
	public int hideAllMessagesByGroupAndMember(String groupName, String memJid){
		int result = 0;
		if(StringUtils2.empty(memJid)){
			return result;
		}
		ContentValues values = new ContentValues();
		values.put("status", "hide");
		result = update("im_msg_his", values,"with=? and src=? and chatType=?", new String[]{groupName, memJid
				, "group"});
		Logger.i(groupName, "hide group message by group name:" + groupName + ",jid:" + memJid + ",ret:" + result);
		return result;
	}

	/**
	 *
	 * @param toDeleteMembers <groupName: <jid1, jid2, ...>>
	 */
	public void hideGroupMsgAfterRefreshGroup(HashMap<String, ArrayList<String>> toDeleteMembers){
		// Delegates the batch hide to DataBaseHelper.hideMessage; keys are group names and values
		// are the JIDs whose messages in that group should be hidden.
		getDbHelper().hideMessage(toDeleteMembers);
	}

	/**
	 * hide the messages of members that no longer belong to their group
	 */
	private void hideRemovedGroupMembersMessages(HashMap<String, HashMap<String, String>>  groupsMembers
			, HashMap<String, ArrayList<String>> membersFromMsg){
		// Without any group membership data nothing can be compared, so nothing is hidden; the
		// same holds when no sender was collected from messages.
		if(groupsMembers == null || groupsMembers.size() == 0){
			Logger.w("MessageManager", "all members is empty");
			return;
		}
		if(membersFromMsg == null || membersFromMsg.size() == 0){
			return;
		}
		// For each group seen in messages, every sender name not present in that group's current
		// member map is queued as a JID. A group missing from groupsMembers counts as having no
		// members, so all of its senders are queued. Example: group g has members a and b, and
		// messages come from a and c; only c's JID is queued for g.
		Iterator<String> iterator = membersFromMsg.keySet().iterator();
		HashMap<String, ArrayList<String>> toDelteMembers = null;
		long start = System.currentTimeMillis();
		while (iterator.hasNext()) {
			String key = iterator.next();
			ArrayList<String> msgMember = membersFromMsg.get(key);
			HashMap<String, String> existingMemebers = groupsMembers.get(key);
			// Every group seen in messages gets an entry, possibly an empty list, so the map is
			// non-empty whenever membersFromMsg is and the hide call below runs even when no
			// member was removed.
			if(toDelteMembers == null){
				toDelteMembers = new HashMap<>();
			}
			ArrayList<String> tmpDelMember = toDelteMembers.get(key);
			if(tmpDelMember == null){
				tmpDelMember = new ArrayList<String>();
				toDelteMembers.put(key, tmpDelMember);
			}
			for (int i = 0; i < msgMember.size(); i++) {
				String member = msgMember.get(i);
				final String jid = StringUtils2.getJidByName(member);
				if(existingMemebers == null || !existingMemebers.containsKey(member)){
					Logger.i("MessageManager", "will delete group:" + key + "'s member:" + member + "'s message");
					tmpDelMember.add(jid);
				}
			}
		}

		long end = System.currentTimeMillis();

		Logger.i("MessageManager", "iterate local members,consume time:" + (end - start));

		if(toDelteMembers != null && toDelteMembers.size() > 0){
			// getInstance returns this same singleton, so this is a call on the current object.
			MessageManager.getInstance().hideGroupMsgAfterRefreshGroup(toDelteMembers);
		}
		long endTem = System.currentTimeMillis();
		Logger.i("MessageManager", "hide members message,consume time:" + (endTem - end));
	}


	/**
	 * Blanks status, content and attachment (all set to hide) of every message at or before
	 * allowTime in every session. The WHERE clause has no security condition, so plain messages in
	 * range are blanked too. A null allowTime, or one shorter than five characters, returns -1
	 * without any update.
	 */
	public int hideAllCipherMessages(String allowTime){
		ContentValues values = new ContentValues();
		values.put("status", "hide");
		values.put("content", "hide");
		values.put("attachment", "hide");
		int res = -1;
		if(allowTime == null || allowTime.length() < 5){
			Logger.i("MessageManager", "hide all cipher messages time less than 5");
			return res;
		}
		res = update("im_msg_his", values, "timestamp <=?", new String[]{allowTime});
		return res;
	}

	/**
	 * Deletes by local row _id rather than unique_id and returns the row count; an empty id
	 * returns 0.
	 */
	public int delChatHisById(String id) {
		int succ = 0;
		if(!StringUtils2.empty(id)){
			// TODO 如果要删除文件，需要根据数据库里的ID，找到附件路径，然后删除。
			String[] whereArgs = { id };
			succ = deleteByCondition("im_msg_his", "_id=?", whereArgs);
		}
		return succ;
	}

	/**
	 * delete the messages of all other sessions and the user's local files
	 */
	public int deleteAllMessage() {
		// Keeps only the user's own session (rows whose with equals the user's JID) and empties
		// the user's video, image, audio, file and temp folders. Returns 1 on success and -1 when
		// the username is empty or anything throws. The top folders stay, and nested folders are
		// emptied but left in place, because deleteRecursively never removes the folder it is
		// given; the files of the kept session are cleared along with the rest.
		int result = -1;

		try {
			String userName = AppConfigManager.getInstance().getUsername();
			if(TextUtils.isEmpty(userName)){
				Logger.w("MessageManager", "user name is empty");
			}else{
				String userJid = StringUtils2.getJidByName(userName);

				getDbHelper().execSQL("DELETE FROM im_msg_his WHERE "
						+ "with!=" + "'" +userJid+"'");

				File videosPath = new File(FileUtils.getUserVideoPath());
				File imagePath = new File(FileUtils.getUserImagePath());
				File audioPath = new File(FileUtils.getUserAudioPath());
				File filePath = new File(FileUtils.getUserFilePath());
				File tempPath = new File(FileUtils.getUserTempPath());

				deleteRecursively(videosPath);
				deleteRecursively(imagePath);
				deleteRecursively(audioPath);
				deleteRecursively(filePath);
				deleteRecursively(tempPath);

				result = 1;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Asks the server to clear the user's messages with a ClearAllMsgStanza and waits for the
	 * reply carrying the same stanza id, up to Smack's default reply timeout. Returns 0 only when
	 * that reply is a ClearAllMsgStanza; -1 for no connection, timeout, any exception, or another
	 * reply type. Local rows are not touched here.
	 */
	public int clearAllMsg(){
		String userName = AppConfigManager.getInstance().getUsername();
		ClearAllMsgStanza clearAllMsgStanza = new ClearAllMsgStanza(userName);
		XMPPConnection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			Logger.w("MessageManager", "not connect to server in clear all msg");
			return -1;
		}
		Stanza res = null;
		StanzaCollector collector = null;
		try {
			// The collector is created before the stanza is sent, so a fast reply cannot arrive
			// before anyone listens for it; finally cancels it on every path.
			StanzaFilter filter = new StanzaIdFilter(
					clearAllMsgStanza.getStanzaId());
			collector = conn.createStanzaCollector(filter);
			conn.sendStanza(clearAllMsgStanza);

			res = collector.nextResult(SmackConfiguration
					.getDefaultReplyTimeout());

			if (res instanceof ClearAllMsgStanza) {
				return 0;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (collector != null) collector.cancel();
		}
		Logger.w("MessageManager", "other error:" + res);
		return -1;
	}

    /**
     * recursively delete all files and dirs of given Folder, but does not delete the folder itself
     * @param file : folder to delete
     */
    private void deleteRecursively(File file) {
        // A plain file is deleted directly. For a folder, files are deleted and subfolders are
        // recursed into, and since each recursion also keeps its own top folder, emptied
        // subfolders remain. The second listFiles below only feeds the log with what is left.
        if (file == null){
        	Logger.w("MessageManager", " folder is null");
			return;
		}
        if(file.isFile()){
			file.delete();
			return;
		}
		File[] files = file.listFiles();
		if (files != null){
			for (File child : files){
				if(child == null  || !child.exists()){
					Logger.w("MessageManager", "one file is null");
					continue;
				}
				if (child.isDirectory()){
					deleteRecursively(child);
				} else{
					child.delete();
				}
			}
		}else{
			Logger.w("MessageManager", file.getName() + " folder is null");
		}
		File[] dirles = file.listFiles();
		if(dirles != null){
			Logger.i("MessageManager", "delete " + file.getName() + " finish,child files count:" + dirles.length);
		}else{
			Logger.i("MessageManager", "delete " + file.getName() + "finish,child files is null");
		}
    }

	/**
	 * Counts unread, non-hidden rows older than timeAllow whose with contains mucRoom and whose
	 * src contains src, both as LIKE substrings. Example: mucRoom g1 also matches a session named
	 * g12, and a % or _ inside the values acts as a wildcard.
	 */
	public int getUnreadCountBySrcAndMucRoom(String src, String mucRoom, String timeAllow) {
		String [] selectionArgs = new String[]{
				"%" + mucRoom + "%", "%" + src + "%",
				timeAllow, "unread", "hide"
		};

		return getCount("select _id from im_msg_his where with like ? and src like ? and timestamp<? and readStatus = ? and status != ?", selectionArgs);
	}

	/**
	 * Blanks status, content and attachment of the rows selected with the same substring matching
	 * as getUnreadCountBySrcAndMucRoom, so both see the same rows for the same arguments; returns
	 * the affected count.
	 */
	public int hideAllMessageByMucRoom(String from, String mucRoom,
			String timeAllow) {
		ContentValues values = new ContentValues();
		values.put("status", "hide");
		values.put("content", "hide");
		values.put("attachment", "hide");

		String [] selectionArgs = new String[]{
				"%" + mucRoom + "%", "%" + from + "%",
				timeAllow
		};
		return update("im_msg_his", values, "with like ? and src like ? and timestamp<?", selectionArgs);
	}

	/**
	 * 阅后即焚：隐藏消息并更新会话
	 *
	 * @param chatMessage
	 */
	public void hideBurMessageById(ChatMessage chatMessage) {
		// The row is blanked first, then SessionManager is told that the message with this unique
		// id was removed from the session, so the session can be adjusted. A null message or an
		// empty id does nothing.
		if (chatMessage != null) {
			String uniqueId = chatMessage.getUniqueId();
			if (!StringUtils2.empty(uniqueId)) {
				ContentValues values = new ContentValues();
				values.put("status", "hide");
				values.put("content", "hide");
				values.put("attachment", "hide");
				update("im_msg_his", values, "unique_id=?", new String[]{"" + uniqueId});
				SessionManager.getInstance().changeSessionWhenDelete(chatMessage.getWith(), chatMessage.getUniqueId());
			}
		}
	}

	/**
	 * 阅后即焚：按 unique_id 隐藏消息
	 *
	 * @param mUniqueId
	 */
	public void hideMessageByUniqueId(String mUniqueId) {
		// Same blanking as hideBurMessageById, but the session is left untouched and only the
		// result count is logged.
		if (StringUtils2.empty(mUniqueId)) {
			Logger.d("MessageManager", "Because of id is empty ,hide message fial");
			return;
		}
		ContentValues values = new ContentValues();
		values.put("status", "hide");
		values.put("content", "hide");
		values.put("attachment", "hide");
		int res = update("im_msg_his", values, "unique_id=?", new String[]{"" + mUniqueId});
		Logger.d("MessageManager", "update message result:" + res);
	}

	/**
	 * Both this and getRecentChat return the same recent-session list from SessionManager; no
	 * query runs here.
	 */
	public List<ChatHistoryBean> getRecentContactsWithLastMsg() {
		return SessionManager.getInstance().getRecentSession();
	}

	public List<ChatHistoryBean> getRecentChat() {
		return SessionManager.getInstance().getRecentSession();
	}

	/**
	 * Returns the helper given to init. Before that, it checks the current user and falls back to
	 * the global DataBaseHelper; the fallback is fetched again on every call and never stored in
	 * database.
	 */
	private DataBaseHelper getDbHelper() {
		DataBaseHelper res = null;
		if (database == null) {
			UserManager.getInstance().checkUserMe();
			res = DataBaseHelper.getDataBaseHelper();
		} else {
			res = database;
		}

		return res;
	}

	/**
	 * Rewrites only the attachment column, using the attachment's full dump (dumps(true)), for the
	 * row with this unique id.
	 */
	public void updateRecvFileSrcUriOrDownloadStatus(String uniqueId, Attachment attachment) {
		ContentValues values = new ContentValues();
		if (attachment != null) {
			values.put("attachment", attachment.dumps(true));
		}
		update("im_msg_his", values, "unique_id=?", new String[]{"" + uniqueId});
	}

	/**
	 * Routes the handler to the XMPP receiver worker, not to dbWorker; while initWorker has not
	 * run it is dropped with a warning.
	 */
	public void executeHandler(final Executable handler){
		addHandlerIntoRecver(handler);
	}

	/**
	 * Reads the attachment JSON of one row and returns its file status; null when no attachment
	 * object is obtained from the stored value.
	 */
	public String getFileMsgStatus(String uniqueId) {
		String statusStr = null;
		String[] selectionArgs = new String[] {
				uniqueId
		};
		Attachment attachment = Attachment.loads(this.<String>queryForObject(
				(cursor, rowNum) -> cursor.getString(cursor.getColumnIndex("attachment")),
				"select attachment from im_msg_his where unique_id=?", selectionArgs));

		if(attachment != null){
			statusStr = attachment.getFileStatus();
		}

		Logger.i("MessageManager", "status:" + statusStr + " id :" + uniqueId);
		return statusStr;
	}

	/**
	 * Looks the row up by local _id, not by unique_id, and returns its readStatus, null when there
	 * is no such row.
	 */
	public String getReadStatus(String id){
		String[] selectionArgs = new String[] {
				id
		};
		String readStatus = this.<String>queryForObject(
				(cursor, rowNum) -> cursor.getString(cursor.getColumnIndex("readStatus")),
				"select readStatus from im_msg_his where _id=?"
				,selectionArgs);
		Logger.i("MessageManager", "readStatus:" + readStatus + " id :" + id);
		return readStatus;
	}

	/**
	 * Consumes the mention/reply highlight of one message. A replyMe flag becomes reply, both in
	 * values and in cmsg itself. The row is written only when consume is true; then a non-empty at
	 * list is also stored as an empty JSON array. With consume false only the in-memory cmsg
	 * changes. cmsg must be non-null.
	 */
	public void consumeOneTopMessage(final ChatMessage cmsg, boolean consume) {
		ContentValues values = new ContentValues();
		if("replyMe".equals(cmsg.getReplyInfo())){
			values.put("replyInfo", "reply");
			cmsg.setReplyInfo("reply");
		}
		if(consume){
			if (cmsg.getmBeAtJidsList() != null
					&& cmsg.getmBeAtJidsList().size() > 0) {
				values.put("at_msg", "[]");
			}
			update("im_msg_his", values, "unique_id=?", new String[]{cmsg.getUniqueId()});
		}
	}

	/**
	 * Emits the single value finish; the map step performs the update, so the write happens only
	 * once subscribed and on whatever scheduler runs the subscription.
	 */
	public Observable<String> consumeOneTopMessageWithRX(final ChatMessage cmsg, boolean consume){
		return Observable.<String>create((t) -> {
			t.onNext("finish");
			t.onComplete();
		}).map((str) ->{
			if("finish".equals(str)){
				consumeOneTopMessage(cmsg, consume);
			}
			return str;
		});
	}

	/**
	 * latest received message of the session that mentions or replies to the user
	 */
	public ChatMessage getLatestAtMessage(String with, boolean canEncrypted) {
		// Reads the database field directly rather than getDbHelper, so this returns null until
		// init has set a helper.
		if (database == null) {
			Logger.w("MessageManager", "query at msg failed for db helper is null");
			return null;
		}
		Logger.i("MessageManager", "before queryLatestAtMessage");

		ChatMessage message = null;
		String userName = AppConfigManager.getInstance().getUsername();
		StringBuilder sql = new StringBuilder();
		Cursor cursor = null;
		try {
			// Finds the newest non-hidden received row in the session that either names the user
			// in at_msg (a LIKE substring match on the username) or is flagged replyMe. With
			// canEncrypted false, only plain rows qualify.
			sql.append("SELECT * FROM im_msg_his WHERE status!= ? AND with=? ");
			if (!canEncrypted) {
				sql.append(" AND security = \"plain\" ");
			}
			sql.append(" AND dir = ?").append(" AND ( at_msg LIKE ? OR replyInfo = \"replyMe\" ) ORDER BY timestamp desc LIMIT 1");
			if (with == null) {
				Logger.w("MessageManager", "with is null get last at message failed.");
				return null;
			}
			message = this.<ChatMessage> queryForObject(createRowMapper(),sql.toString(),
					new String[] { "hide", with, "recv_message", "%" + userName + "%" });
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (null != cursor && !cursor.isClosed()) cursor.close();
			Logger.i("MessageManager", "after queryLatestAtMessage");
		}
		if (message == null) {
			Logger.i("MessageManager", "get latest at msg,but not found");
			message = null;
		} else {
			Logger.i("MessageManager", "get latest msg id is " + message.getUniqueId());
			// Attention and reply-to-me messages are returned as found. Of the remaining
			// candidates, an image whose OriginTextLen is 0 is turned into null, so only images
			// carrying text count as mention messages.
			if("attention".equals(message.getmAttention())
					|| "replyMe".equals(message.getReplyInfo())){
				return message;
			}
			if ("image".equals(message.getType())
					&& (message.getAttachment()).getOriginTextLen() == 0) {
				message = null;
			}
		}
		return message;
	}

	/**
	 * Builds, without saving, a placeholder received text for the user's own cloud session, using
	 * a string resource as content. Its unique id is a constant, so every placeholder shares it. A
	 * null timestamp uses DateUtils.getRightTime(); otherwise the given value is used, which
	 * queryMessagesByOffset sets 100 ms before the oldest message shown so the placeholder sorts
	 * first.
	 */
	protected ChatMessage generateCloudDefaultMessage(String timestamp){
		Logger.i("MessageManager", "generate nimbo cloud default message");
		ChatMessage mChatMessage = new ChatMessage();
		Context appContext = AppContext.get();
		String content = appContext.getResources().getString(R.string.cloud_default_msg);
		mChatMessage.setContent(content);
		mChatMessage.setUniqueId("00000000000000000000000");
		mChatMessage.setDir("recv_message");
		mChatMessage.setStatus("success");
		mChatMessage.setReadStatus("unread");
		mChatMessage.setChatType("single");
		String jid = UserManager.getInstance().getUserMe().getJID();
		mChatMessage.setWith(jid);
		mChatMessage.setFrom(jid);
		mChatMessage.setType("text");
		mChatMessage.setSecurity("plain");
		mChatMessage.setDestroy("never_burn");
		if(timestamp == null){
			mChatMessage.setTimestamp(""+ DateUtils.getRightTime());
		}else{
			mChatMessage.setTimestamp(timestamp);
		}
		return mChatMessage;
	}

	/**
	 * Newest non-hidden row of the session by timestamp; with canEncrypted false only plain rows
	 * qualify. Returns null for a null jid, no match, or an exception.
	 */
	public ChatMessage getLatestMessageInSession(String jid, boolean canEncrypted) {
		Logger.i("MessageManager", "before queryLatestMessageInSession");

		ChatMessage message;
		StringBuilder sql = new StringBuilder();
		try {
			sql.append("SELECT * FROM im_msg_his WHERE status!= ? AND with=? ");
			if (!canEncrypted) {
				sql.append(" AND security = \"plain\" ");
			}
			sql.append("ORDER BY timestamp desc LIMIT 1");
			if (jid == null) {
				Logger.w("MessageManager", "with is null get last at message failed.");
				return null;
			}
			message = this.<ChatMessage> queryForObject(createRowMapper(),sql.toString(),
					new String[] { "hide", jid });
		} catch (Exception ex) {
			message = null;
			ex.printStackTrace();
		}
		if (message == null) {
			Logger.i("MessageManager", "get latest msg in session,but not found");
			message = null;
		}
		return message;
	}

	/**
	 * Newest non-hidden row that does not name the user in at_msg, is not an attention message and
	 * has no reply info. canEncrypted selects the security pattern: %encryption% (which also
	 * matches raw_encryption rows) or %plain%, so it picks one kind rather than widening the
	 * search. A row with a null unique_id counts as not found.
	 */
	public ChatMessage getLatestMessage(String jid, boolean canEncrypted) {
		ChatMessage message = null;
		String userName = null;
		StringBuilder sql = new StringBuilder();
		String securityKey = null;
		if(canEncrypted){
			securityKey =  "encryption";
		}else{
			securityKey = "plain";
		}
		userName = AppConfigManager.getInstance().getUsername();
		try {
			sql.append("SELECT * FROM im_msg_his WHERE status!= ? AND with=? ")
					.append("AND security like ? AND (at_msg NOT LIKE ? OR at_msg IS NULL)")
					.append("AND (attention_msg != \"attention\" OR attention_msg IS NULL)")
					.append("AND (replyInfo IS NULL OR replyInfo=\"\") ORDER BY timestamp desc LIMIT 1");
			if (jid == null) {
				Logger.w("MessageManager", "with is null get last at message failed.");
				return null;
			}
			message = queryForObject(createRowMapper(),sql.toString(),new String[] { "hide", jid,
					"%" + securityKey + "%", "%" + userName + "%" });
		} catch (Exception ex) {
			message = null;
			ex.printStackTrace();
		}
		if (message==null || message.getUniqueId() == null) {
			Logger.i("MessageManager", "get latest msg,but not found");
			message = null;
		}
		else {
			Logger.i("MessageManager", "get latest msg succ:" + message.getUniqueId());
			Logger.i("MessageManager", "get latest msg id is " + message.getUniqueId());
		}
		return message;
	}

	/**
	 * Lists unique ids of the session's rows still inprogress. moveToFirst on an empty cursor
	 * leaves isAfterLast true, so an empty result ends the loop at once. Each id is logged twice,
	 * once while reading and once in the loop below.
	 */
	public List<String> getUniqueIdForUnSendDone(String jid){
		List<String> uniqueIds = new ArrayList<>();
		Cursor cursor = null;
		try{
			cursor = getDbHelper().getReadableDatabase().rawQuery(
					"select unique_id from im_msg_his where with = ? and status=?",
					new String[] { jid, "inprogress" });
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String id = cursor.getString(cursor.getColumnIndex("unique_id"));
				Logger.i("MessageManager", "list item:" + id);
				uniqueIds.add(id);
				cursor.moveToNext();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}for(int i = 0; i < uniqueIds.size(); i++){
			Logger.i("MessageManager", "list :" + uniqueIds.get(i));
		}
		return uniqueIds;
	}

	// 组内消息嘛如果不存在，则删除
	 public void checkLocalMessage(){
		 // Queued on the db worker. First pass: for every distinct session, deletes its messages
		 // when the session no longer exists locally: group sessions (containing @conference.)
		 // without a local group, channel sessions (containing @channel.) no longer followed, and
		 // other peers that are neither contacts nor the user. Second pass: hides group messages
		 // from senders no longer in their group.
		 addMessageHandler(new Executable() {
			 @Override
			 public void execute(){
				 List<String> sessionsList = MessageManager.getInstance().getAllChatPeers();
				 for(String sessionId:sessionsList){
					 if(sessionId.contains("@conference.")){
						 String groupName = sessionId.split("@")[0];
						 if(!GroupManager.getInstance().isGroupExist(groupName)){
							 Logger.w("MessageManager", sessionId + " does not exist in database's groups, so delete all messages of it.");
							 // deleteSessionMessage queues its own task on the worker rather than
							 // deleting inline; this loop only decides which sessions go.
							 deleteSessionMessage(sessionId);
						 }
					 }else if (sessionId.contains("@channel.")) {
						 String channelName = sessionId.split("@")[0];
						 if (!ChannelManager.getSingleton().isFollowChannel(channelName)) {
							 Logger.w("MessageManager", sessionId + " does not exist in database's channels, so delete all messages of it.");
							 deleteSessionMessage(sessionId);
						 }
					 }
					 else{
						 if(!UserManager.getInstance().contactersContainsKey(sessionId) && !UserManager.getInstance().isUserMebyJID(sessionId)){
							 Logger.w("MessageManager", sessionId + " does not exist in contacter list, " +
									 "so delete all messages of it.");
							 deleteSessionMessage(sessionId);
						 }
					 }
				 }
				 // membersFromMsgs comes from non-hidden received group rows; members maps each
				 // local group name to its current member-name map. A group missing from members
				 // counts as having no members in hideRemovedGroupMembersMessages.
				 HashMap<String, ArrayList<String>> membersFromMsgs = queryGroupsMembersFromMsgs();
				 HashMap<String, HashMap<String, String>> members = new HashMap<>();
				 ArrayList<Group> localGroups = GroupManager.getInstance().getAllGroup();
				 if(localGroups != null){
					 for(Group g : localGroups){
						 if(g != null){
							 members.put(g.getName(), g.getMemberNamesMap());
						 }else{
							 Logger.w("MessageManager", "g is null ,some error happend in delete mem msg");
						 }
					 }
				 }else{
					 Logger.w("MessageManager", "group list is null will delete all group message");
				 }
				 hideRemovedGroupMembersMessages(members,membersFromMsgs);
			 }
		 });
	}

	 /**
	  * Creates a tips message, saves it (which also updates the session through saveIMMessage),
	  * stores the returned row id as its id, posts a MessageEvent and returns it. The unique id is
	  * generated from the still-empty message before any other field is set; time holds the
	  * formatted date and timestamp the raw milliseconds as text.
	  */
	 public ChatMessage generateOneTipsMessage(String from, String to, String chatType, String dir, long timestamp,
			 String content, boolean beRead){
		 String time = DateUtils.getDate(timestamp);
		 ChatMessage chatMessage = new ChatMessage();
		 chatMessage.setUniqueId(StringUtils2.genMessageUniqueId(chatMessage));
		 chatMessage.setDestroy("never_burn");
		 chatMessage.setDir(dir);
		 chatMessage.setFrom(from);
		 chatMessage.setWith(to);
		 chatMessage.setTime(time);
		 chatMessage.setTimestamp(timestamp+"");
		 chatMessage.setContent(content);
		 chatMessage.setStatus("success");
		 if(beRead){
			 chatMessage.setReadStatus("read");
		 }else{
			 chatMessage.setReadStatus("unread");
		 }
		 chatMessage.setSecurity("plain");
		 chatMessage.setType("tips");
		 chatMessage.setChatType(chatType);
		 long countid = saveIMMessage(chatMessage);
		 chatMessage.setId(countid+"");
		 EventBus.getDefault().post(new MessageEvent(chatMessage, true, false));
		 return chatMessage;
	 }
    /**
     * Recent-session list filled by initTempSessionData and returned by getmChatSessionBeans; null
     * until that call.
     */
    private List<ChatHistoryBean> chatSessionBeans = null;
    private boolean stateFlag = false;

    /**
     * Sends a MucMessageStatusIQ for one message and waits up to Smack's default reply timeout.
     * Returns the reply's array only when the reply has no error and isSuccess is true; null on
     * send failure, timeout, an error reply, or an unsuccessful reply.
     */
    public JSONArray queryMsgStatusFromServer(String fromJid,String msgUniqueId, String domain) {
        XMPPConnection xmppConn = ConnectionManager.getInstance().getConnection();
        MucMessageStatusIQ query = new MucMessageStatusIQ(fromJid, msgUniqueId, domain);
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
            // The cast expects the filtered reply to be a MucMessageStatusIQ; any other type
            // throws ClassCastException here, which the catch turns into null after cancelling the
            // collector.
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
    /**
     * Queues work on the db worker created in the constructor or by init; after destroy, dbWorker
     * stays null until init creates a new one.
     */
    public void addMessageHandler(Executable executable) {
        this.dbWorker.addHandler(executable);
    }

    /**
     * greenrobot EventBus calls onEventAsync methods on a background thread, and the constructor
     * registered this object. Screenshot and tips messages are kept out of the receipt id list.
     * The read status goes through UnStableChatManager for unstable chats and through
     * updateReadStatusByUniqueId otherwise, which may refuse the change. A read-receipt broadcast
     * is sent only for the assistant account or when the privacy switch allows it.
     */
    public void onEventAsync(MessageReadEvent event) {
        ChatMessage msg = event.message;
        if (msg == null) {
            Logger.w("MessageManager", "null msg");
            return;
        }
        ArrayList<String> uniqueIDS = new ArrayList();
        if (!"screenshot".equals(msg.getType()) && !"tips".equals(msg.getType())) {
            uniqueIDS.add(msg.getUniqueId());
        }
        if ("unstable".equals(msg.getChatType())) {
            UnStableChatManager.getIntance().updateReadStatusByUniqueID(msg.getUniqueId(), "read");
            de.greenrobot.event.EventBus.getDefault().post(new UnstableReadStatusEvent(msg.getFrom()));
        } else {
            updateReadStatusByUniqueId(msg.getUniqueId(), "read");
        }
        if (AKeyChatUtils.isAKeyAssistant(msg.getWith()) || AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch()) {
            Intent sendReceipts = new Intent();
            sendReceipts.setAction(Constants.receiptsReadAction);
            sendReceipts.putExtra("immessage.receipts.key.peer", msg.getWith());
            sendReceipts.putExtra("message.prop.type.chat", msg.getChatType());
            sendReceipts.putStringArrayListExtra("immessage.receipts.key.messages", uniqueIDS);
            AppContext.get().sendBroadcast(sendReceipts);
        }
    }

    public List<ChatHistoryBean> getmChatSessionBeans() {
        return this.chatSessionBeans;
    }

    /**
     * Returns the new row id from the helper, or -1 when no helper is available.
     */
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
     * Returns the affected row count from the helper, or -1 when no helper is available.
     */
    public int update(String tableName, ContentValues values, String where, String[] args) {
        if (getDbHelper() != null) {
            return getDbHelper().update(tableName, values, where, args);
        }
        Logger.w("MessageManager", "db helper is null,update failed");
        return -1;
    }

    /**
     * Batch form: each ContentValues in list is applied with the same where clause and the args
     * array at the same position in args, so both lists must have equal length and order.
     */
    public void update(String tableName, List<ContentValues> list, String where, ArrayList<String[]> args) {
        if (getDbHelper() != null) {
            getDbHelper().update(tableName, list, where, args);
        }else{
            Logger.w("MessageManager", "db helper is null,update failed");
        }
    }

    /**
     * Maps the current cursor row to a ChatMessage. Column indexes are cached in ChatColumnIndexes
     * on the first call, so every cursor passed here must have the same column layout as SELECT *
     * on im_msg_his; a cursor with other columns would, from then on, be read at the cached
     * positions.
     */
    private ChatMessage assembleChatMessage(Cursor cursor) {
        if (cursor == null) {
            new Exception("cursor is null assemble chat-msg failed").printStackTrace();
            return null;
        } else {
            // column indexes are looked up once and cached
            if (!ChatColumnIndexes.initialized) {
                ChatColumnIndexes.setColumnIndexes((short) cursor.getColumnIndex("_id"),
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
            chatMessage.setId(cursor.getString(ChatColumnIndexes.idIndex));
            chatMessage.setUniqueId(cursor.getString(ChatColumnIndexes.uniqueIdIndex));
            chatMessage.setChatType(cursor.getString(ChatColumnIndexes.chatTypeIndex));
            String messageType = cursor.getString(ChatColumnIndexes.typeIndex);
            // An articles row keeps its real body in the attachment column (toContentValues stores
            // only a title and abstract in content), so content is skipped here and filled from
            // attachment below.
            if (!"articles".equals(messageType)) {
                chatMessage.setContent(cursor.getString(ChatColumnIndexes.contentIndex));

            }

            chatMessage.setType(messageType);
            // Types whose content carries structured data are parsed into their extra fields: card
            // info, vote info, review info, the SIP call log and the webpage share info.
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
            chatMessage.setDestroy(cursor.getString(ChatColumnIndexes.destroyIndex));
            chatMessage.setmAttention(cursor.getString(ChatColumnIndexes.attentionIndex));
            chatMessage.setDir(cursor.getString(ChatColumnIndexes.dirIndex));
            chatMessage.setFrom(cursor.getString(ChatColumnIndexes.fromIndex));
            chatMessage.setFromHD(cursor.getString(ChatColumnIndexes.fromHdIndex));
            chatMessage.setReadStatus(cursor.getString(ChatColumnIndexes.readStatusIndex));
            chatMessage.setStatus(cursor.getString(ChatColumnIndexes.statusIndex));
            // The stored security options string sets both the security and the key type; an
            // encrypted row without a key type is treated as akey.sw.
            String securityOptions = cursor.getString(ChatColumnIndexes.securityIndex);
            chatMessage.setSecurityBySecurityOptions(securityOptions);
            chatMessage.setAKeyTypeBySecurityOptions(securityOptions);
            if (TextUtils.isEmpty(chatMessage.getAKeyType()) &&
                    "encryption".equals(chatMessage.getSecurity())) {//加密消息未带key类型时按sw处理
                chatMessage.setAKeyType("akey.sw");
            }
            chatMessage.setTimestamp(cursor.getString(ChatColumnIndexes.timestampColIndex));
            chatMessage.setWith(cursor.getString(ChatColumnIndexes.withIndex));
            // For non-articles rows the attachment column holds Attachment JSON; for articles rows
            // it holds the content, which replaces the skipped content column.
            String attachJSON = cursor.getString(ChatColumnIndexes.attachmentIndex);
            if (attachJSON != null) {
                if ("articles".equals(messageType)) {
                    chatMessage.setContent(attachJSON);
                } else {
                    chatMessage.setAttachment(Attachment.loads(attachJSON));
                }
            }
            chatMessage.setReplyInfo(cursor.getString(ChatColumnIndexes.replyInfoIndex));
            String groupAtedMsgJSON = cursor.getString(ChatColumnIndexes.atMsgIndex);
            long encryptionVer = cursor.getLong(ChatColumnIndexes.encVerIndex);
            chatMessage.setEncryptVer(encryptionVer);
            // Only version 1 rows parse the stored E2E head blob; a blob that does not parse is
            // logged and the head stays unset.
            if (encryptionVer == 1) {
                byte[] encryptionHeadbytes = cursor.getBlob(ChatColumnIndexes.e2eHeadIndex);
                if (encryptionHeadbytes != null) {
                    try {
                        chatMessage.setE2EHead(Akeychat.E2EMessageHead.parseFrom(encryptionHeadbytes));
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }
                }
            }
            long seqno = cursor.getLong(ChatColumnIndexes.seqNoIndex);
            chatMessage.setmSeqNO(seqno);
            // A stored at list that does not parse as JSON is logged and the at list stays unset.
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
     * Synchronized on the instance; returns 0 and logs when no helper is available.
     */
    public synchronized int getCount(String sql, String[] args) {
        if (getDbHelper() != null) {
            return getDbHelper().getCount(sql, args);
        }
        Logger.w("MessageManager", "get count failed for null db helper,sql:" + sql + ",args:" + args);
        return 0;
    }

    /**
     * Runs sql and maps column 0 to column 1 of each row as strings; a later row with the same key
     * overwrites an earlier one. Returns an empty map for no rows, null when there is no helper or
     * the query itself throws, and a partial map if reading fails midway.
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
     * Deletes, in one transaction, each session's rows whose _id is below the threshold from
     * countDataBySession. If anything throws, endTransaction runs without
     * setTransactionSuccessful, so none of the deletions is kept.
     */
    private void deleteExcessMessages(HashMap<String, String> hmp) {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        try {
            db.beginTransaction();
            Iterator it=hmp.entrySet().iterator();
            while (it.hasNext()){
                Map.Entry m=(Map.Entry) it.next();
                // A threshold of 0 or below means the session's largest _id has not passed 10000,
                // so it has nothing to trim.
                if (Integer.parseInt((String) m.getValue()) >0){
                    Logger.w("MessageManager", "start delete:" +(String) m.getKey() +","+(String) m.getValue());
                    String sql = "delete from im_msg_his where with=? and _id <?";
                    db.execSQL(sql, new Object[]{(String) m.getKey(), (String) m.getValue()});
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }


    /**
     * These wrappers forward to the helper and, when none is available, log the SQL and return
     * null, 0 or -1 instead of throwing.
     */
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
     * Unique ids of unread, non-hidden never_burn messages of one session and chat type;
     * setAllUnreadMessageToRead puts them into the read receipt.
     */
    private ArrayList<String> queryUnreadUniqueIds(String with, String chatType) {
        String sql = "select unique_id from im_msg_his where with = ? and chatType=? and readStatus=? and status!=? and destroy=?";
        ArrayList<String> uniqueIDList = new ArrayList();
        Cursor cc = null;
        try {
            cc = getDbHelper().getReadableDatabase().rawQuery(sql, new String[]{with, chatType, "unread", "hide", "never_burn"});
            cc.moveToFirst();
            while (!cc.isAfterLast()) {
                String uniqueIDStr = cc.getString(cc.getColumnIndex("unique_id"));
                Logger.i("MessageManager", "list item:" + uniqueIDStr);
                uniqueIDList.add(uniqueIDStr);
                cc.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cc != null && !cc.isClosed()) {
                cc.close();
            }
        }
        return uniqueIDList;
    }

    /**
     * Received, non-hidden messages of the session whose destroy value is anything other than
     * never_burn, that is the messages to burn after reading.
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
     * Queued on the db worker. Receipt ids are collected before the read update, since afterwards
     * no row is unread any more. Then rows are set read, notifications cleared, the session's
     * unread count set to 0, and the receipt intent posted as an event. Finally received burnable
     * messages lose their attachment files, a destroyed broadcast goes out per message, and one
     * UPDATE blanks them all.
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
                // Only rows that are currently unread change, so peer states of sent messages are
                // left alone.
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
                // With no burnable message the task ends here, after the read handling above has
                // been done.
                if (chatMessages == null || chatMessages.size() == 0) {
                    Logger.w("MessageManager", "there is nothing un burn message");
                    return;
                }
                Intent destroyIntent = new Intent();
                destroyIntent.setAction(Constants.receiptsDestroyedAction);
                // The same Intent object is reused; each broadcast carries the current message in
                // the same extra, replacing the previous value before sending.
                for (ChatMessage cm : chatMessages) {//3.
                    deleteMessageAttachments(cm);
                    destroyIntent.putExtra("immessage.receipts.key.message", cm);
                    AppContext.get().sendBroadcast(destroyIntent);
                }

                // The blanking SQL repeats the conditions of queryRecvMessages, so the rows hidden
                // are the ones whose files were just deleted.
                String sqlCondition = " where with = ?";//2.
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
     * Collects distinct (with, src) pairs of non-hidden received group messages into group -> list
     * of sender local names. Example: rows from senders a and b in group g give g -> [a, b]. It
     * reads the database field directly, so before init it returns an empty map.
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
     * Guards pullSingleMessages: an empty session id or a start seq no of 0 or less returns null
     * without any request. endSeqNO is passed on as the count and may be negative, as
     * preloadMessage's -20; lastSendSessionID is forwarded as the chat type, single or channel.
     */
    public static List<ChatMessage> pullSingleChatMessage(String sessionId, long startSeqNO, long endSeqNO, String lastSendSessionID) {
        if (!TextUtils.isEmpty(sessionId) && startSeqNO > 0) {
            return pullSingleMessages(sessionId, startSeqNO, endSeqNO, lastSendSessionID);
        }
        Logger.w("MessageManager", "illegal params cancel pull,session id:" + sessionId + ",seqNO:" + startSeqNO);
        return null;
    }

    /**
     * Same guard as pullSingleChatMessage, for group sessions; endSeqNO is passed on as the count.
     */
    public static List<ChatMessage> pullGroupChatMessage(final String sessionId, long startSeqNO, long endSeqNO) {
        if (!TextUtils.isEmpty(sessionId) && startSeqNO > 0) {
            return pullGroupMessages(sessionId, startSeqNO, endSeqNO);
        }
        Logger.w("MessageManager", "illegal params cancel pull,,session id:" + sessionId + ",seqNO:" + startSeqNO);
        return null;
    }
    /**
     * Relies on SQLite's bare-column rule: with MAX(timestamp) in the select list, the other
     * columns come from the row holding the largest timestamp. With no rows for the session the
     * aggregate still yields one row of NULLs, so a ChatMessage with empty fields can come back
     * instead of null; pullChatMessageIfNecessary then sees a seq no of 0 or less and stops.
     */
    public static ChatMessage getLastSessionMessage(String sessionId) {
        ChatMessage ret = null;
        StringBuilder sb = new StringBuilder();
        try {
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

    /**
     * 拉取本地最新消息与收到的消息之间缺失的消息
     * @param lastMsg 收到的一条当前最新的消息
     * @param chatType single或channel拉单聊消息, group拉群聊消息, 其他类型不拉取
     */
    public static List<ChatMessage> pullChatMessageIfNecessary(ChatMessage lastMsg,String chatType) {
        // Fills the gap between the newest local seq no of the session and the seq no of the
        // message just received. Nothing is pulled when there is no session info, no numbered
        // local message, or no gap. Example: local 7 and received 8 give snSubstract 0, so nothing
        // is pulled.
        List<ChatMessage> loadMsgs = null;
        if(lastMsg == null) {
            Logger.w("MessageManager","illegal params cancel pull,,cursor msg:" + lastMsg);
            return loadMsgs;
        }
        // 查看发送对端jid
        String jid = lastMsg.getWith();
        // The session id for the IQ comes from SessionManager's session info for the peer, not
        // from the message itself.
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
        if(latestMsg == null || latestMsg.getmSeqNO()<=0) {
            Logger.w("MessageManager","do not load message：" + latestMsg);
            return loadMsgs;
        }
        // 记录最新一次的sn
        lastSno = latestMsg.getmSeqNO();
        Logger.i("MessageManager","start load more older msg because of receiving a msg:" + lastMsg);
        // 对端自己seqNO差值
        long snSubstract = curSno - lastSno - 1;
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
        long offset;

        savedSno = startSno;
        // Repeats until curSno - 1 has been asked for, so the received message itself is never
        // pulled. With lastSno 10 and curSno 15, pulling ends once 11 to 14 have been asked for.
        do{
            // Each request asks from its own start up to curSno - 1, at most 200.
            offset = Math.min(curSno - startSno,200);
            // 只针对单聊或群聊
            if("single".equals(chatType)|"channel".equals(chatType)) {
                tmpChatMsgs = pullSingleMessages(sessionId, startSno, offset,chatType);
            }else if("group".equals(chatType)) {
                tmpChatMsgs  = pullGroupMessages(sessionId,startSno,offset);
            }
            // A failed request (null) stops the loop and keeps what was pulled so far; numbers not
            // yet fetched are not retried here.
            if(tmpChatMsgs == null) {
                break;
            }
            // Progress follows the last seq no returned, not the requested count, so a short reply
            // resumes right after it. Example: asking from 11 with count 4 and getting 11 and 12
            // moves the next request to 13 with count 2.
            if(tmpChatMsgs.size() > 0) {
                startSno = tmpChatMsgs.get(tmpChatMsgs.size()-1).getmSeqNO() + 1;
                savedSno = tmpChatMsgs.get(tmpChatMsgs.size()-1).getmSeqNO();
                // 保存值加入其中
                loadMsgs.addAll(tmpChatMsgs);
            }else {
                // none of the numbers asked for is left (taken back): go on past them
                startSno += offset;
                savedSno = startSno - 1;
            }
        }while(savedSno < (curSno - 1));
        // the texts filling the gap are counted and shown as received ones (as stored), before the one that came
        for (ChatMessage m : loadMsgs) {
            // Each pulled message bumps the session's unread count and is re-read from the
            // database by unique id before posting, so listeners get the stored version.
            SessionManager.getInstance().updateSessionUnreadCountByDefault(m);
            EventBusUtils.sendEvent(new MessageEvent(MessageManager.getInstance().getOneMessageByUniqueId(m.getUniqueId()), true, false));
        }
        return loadMsgs;
    }

    /**
     * 拉取单人或者频道的消息
     */
    private static List<ChatMessage> pullSingleMessages(String sessionId,long startSno, long offset,String chatType) {
        // Fetches, parses and stores one window. A connection error in the request returns null,
        // and a null response also parses to null. Parsed messages are batch-inserted and
        // announced with MessagesPulledEvent; an empty list is still announced.
        Logger.i("MessageManager","start pull single message,session id:" + sessionId + ",startSeqNO:" + startSno + ",offset:" +offset);

        // IQ请求
        Akeychat.ChatSessionMessageGetResponse response  = null;
        try{
            response = getChatSessionResponse(sessionId, startSno,offset);
        }catch (Exception e){
            Logger.w("MessageManager","get response is null");
            e.printStackTrace();
            return null;
        }
        // IQ结果的解析
        List<ChatMessage> ret = parseSessionMessages(response,chatType);
        // 保存消息
        if(ret != null){
            // 保存入数据库
            MessageManager.batchSaveMessages(ret);
            // 发送消息事件
            MessagesPulledEvent pulledEvent = new MessagesPulledEvent();
            pulledEvent.messages = ret;
            EventBusUtils.sendEvent(pulledEvent);
        }
        Logger.i("MessageManager","pull message count:" + (ret == null?0:ret.size()));
        return ret;
    }

    /**
     * 拉取群聊的历史消息
     */
    private static List<ChatMessage> pullGroupMessages(String sessionId,long startSno, long offset) {
        // Same flow as pullSingleMessages with the group parser, but no MessagesPulledEvent is
        // posted.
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
        // Converts each non-null message with toContentValues and inserts them all in one helper
        // call; lastSno only records the final message's seq no for the log. Rows are inserted as
        // new rows; nothing here checks whether a unique id is already stored.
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
            lastSno = chatMessage.getmSeqNO();
        }
        long start = System.currentTimeMillis();
        MessageManager.getInstance().insert("im_msg_his",list);
        long end = System.currentTimeMillis();
        Logger.i("MessageManager","will save message:" + list.size() + ",consume time:" + (end - start) +",last seq:" + lastSno);
    }

    /**
     * Applies server status changes: for each message, a non-null status and readStatus become one
     * update keyed by unique_id, while status delete collects the id for removal instead. Messages
     * with nothing to set are skipped. Rows to delete are loaded before deletion so their
     * attachments can still be found, then removed in one call, then their files deleted.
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
            // A message with both status and readStatus null (the parser's way of saying leave as
            // is) produces no update at all.
            if(contentValues.size() == 0){
                Logger.w("MessageManager","content values is empty:" + chatMessage.getUniqueId());
                continue;
            }
            list.add(contentValues);
            args.add(new String[]{chatMessage.getUniqueId()});
        }

        // 更新消息
        this.update("im_msg_his",list,"unique_id=?",args);

        // 已经删除的消息
        List<ChatMessage> delMsgs = new ArrayList<ChatMessage>();
        ChatMessage msg ;
        // 查询要删除的消息,先查出附件信息
        for(String id:delIds) {
            // Loaded before deleteByConditions runs, since afterwards the rows and their
            // attachment paths are gone.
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
                // deleteChatMessageAttachment queues the deletion on the db worker when this runs
                // on the main thread.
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
            // A begin seq no below 1 is raised to 1; endSeqNO is passed to the request as its
            // count argument and must be positive.
            beginSeqNO = 1;
        }
        List<ChatMessage> msgStatus = null;
        // 会话ID不能为空, 结束位置需大于0
        if(TextUtils.isEmpty(with) || endSeqNO <= 0) {
            Logger.w("MessageManager","illegal params cancel pull,,session id:" + with + ",last seqNO:" +endSeqNO);
            return null;
        }
        // 拉取状态的事件
        Akeychat.ChatSessionMessageStatusGetResponse response = null;
        try{
            // getChatSessionMessageStatusResponse throws when there is no connection; that ends
            // here and returns null.
            response = getChatSessionMessageStatusResponse(with, beginSeqNO,endSeqNO);
        }catch (Exception e){
            Logger.w("MessageManager","get response is null");
            e.printStackTrace();
            return null;
        }
        // 解析返回结果
        msgStatus = parseSessionMessageStatuses(response);
        if(msgStatus != null) {
            // Each returned partial message updates its row; status delete removes the row and its
            // files.
            MessageManager.getInstance().batchUpdateMessages(msgStatus);
        }
        return msgStatus;
    }


    /**
     * 获取会话消息
     */
    public static Akeychat.ChatSessionMessageGetResponse getChatSessionResponse(String sessionId, long startSno, long offset) {
        // Sends a ChatSessionMessageGetIq and waits up to 30 seconds for the reply with the same
        // stanza id. A null session id or an unauthenticated connection returns null; a missing
        // connection throws RuntimeException, which the pull methods catch. A reply of another
        // type, a timeout, or a failed send gives null.
        Akeychat.ChatSessionMessageGetResponse ret = null;
        //  查询错误, 会话ID为空
        if(sessionId == null) {
            Logger.w("MessageManager","sorry your session id is null");
            return null;
        }
        ChatSessionMessageGetIq iq = new ChatSessionMessageGetIq(sessionId,startSno,offset);
        XMPPConnection conn = ConnectionManager.getInstance().getConnection();
        if(conn == null) {
            throw new RuntimeException("not connect to server");
        }
        // 判断是否正常连接着
        if(!conn.isAuthenticated()) {
            Logger.w("MessageManager","XMPP is not connected so give up pull task");
            return null;
        }
        StanzaCollector collector = null;
        Stanza stanza = null;
        try {
            collector = conn.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
            conn.sendStanza(iq);
            // A fixed 30 s wait here, while the other IQ calls use Smack's default reply timeout.
            stanza = collector.nextResult(30000L);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (collector != null) collector.cancel();
        }
        // 返回结果
        if(stanza instanceof ChatSessionMessageGetIq) {
            ret = ((ChatSessionMessageGetIq) stanza).getmResponse();
        }else {
            Logger.w("MessageManager","other error:"+stanza);
        }
        return ret;
    }

    /**
     * 获取消息状态
     */
    public static Akeychat.ChatSessionMessageStatusGetResponse getChatSessionMessageStatusResponse(String sessionId, long startSno, long offset) {
        // Same request and wait pattern for message statuses, with Smack's default reply timeout
        // and no null check on sessionId.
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
        StanzaCollector stanzaCollector = null;
        Stanza stanza = null;
        try {
            stanzaCollector = conn.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
            conn.sendStanza(iq);
            stanza = stanzaCollector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (stanzaCollector != null) stanzaCollector.cancel();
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
        // Turns each server IMMessage's XML content into a ChatMessage with the single or group
        // parser chosen by chatType; items that do not parse are skipped. A null response gives
        // null; an empty message list gives an empty list.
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
            // single and channel share the single-chat parser; group uses the group parser.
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
            // The readStatus set above comes from transformMessageStatus and replaces whatever the
            // parser set; the boolean passed there is whether the message was sent by the user,
            // which matters only for Sended: sent gives read, received gives unread.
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
        // For each status item whose message is stored locally, builds a partial ChatMessage
        // carrying only the unique id and the new status and readStatus; a null field means leave
        // as is in batchUpdateMessages. Items for messages not stored locally are dropped.
        if(list == null) {
            Logger.w("MessageManager","we query nothing message");
            return null;
        }
        List<ChatMessage> msgs = new ArrayList<ChatMessage>();
        ChatMessage storedMsg;
        /**
         * 状态转换过程
         */
        for(Akeychat.IMMessageStatus msg:list) {
            if(msg == null) {
                Logger.w("MessageManager","im msg is null skip it");
                continue;
            }
            storedMsg = MessageManager.getInstance().getOneMessageByUniqueId(msg.getId());
            if(storedMsg != null) {
                ChatMessage chatMessage = new ChatMessage();
                // 发送的消息部分
                if("send_message".equals(storedMsg.getDir())) {
                    // For sent messages the baseline status is success unless the row is already
                    // hidden or being destroyed; then status stays null and is left unchanged.
                    if(!"hide".equals(storedMsg.getStatus()) && !"on_destroy".equals(storedMsg.getStatus())) {
                        chatMessage.setStatus("success");
                    }else {
                        chatMessage.setStatus(null);
                    }
                    // 群聊类型
                    if("group".equals(storedMsg.getChatType())) {
                        // Group statuses only move forward: a stored later state blocks an earlier
                        // one. Example: stored all_read with server SomeReaded leaves readStatus
                        // null (unchanged); stored someone_read with server AllReaded gives
                        // all_read. AllDestroyed also hides the row unless its status is
                        // on_destroy.
                        if(msg.getStatus() == Akeychat.MessageStatus.Deleted) {
                            chatMessage.setStatus("hide");
                            chatMessage.setReadStatus(null);
                        }else if(msg.getStatus() == Akeychat.MessageStatus.SomeReaded) {
                            if("all_read".equals(storedMsg.getReadStatus()) || "someone_destroyed".equals(storedMsg.getReadStatus()) || "all_destroyed".equals(storedMsg.getReadStatus()) ||"on_destroy".equals(storedMsg.getStatus())) {
                                chatMessage.setReadStatus(null);
                            }else {
                                chatMessage.setReadStatus("someone_read");
                            }
                        }else if(msg.getStatus() == Akeychat.MessageStatus.AllReaded) {
                            if("someone_destroyed".equals(storedMsg.getReadStatus()) || "all_destroyed".equals(storedMsg.getReadStatus()) ||"on_destroy".equals(storedMsg.getStatus())) {
                                chatMessage.setReadStatus(null);
                            }else {
                                chatMessage.setReadStatus("all_read");
                            }
                        }else if(msg.getStatus() == Akeychat.MessageStatus.SomeDestroyed) {
                            if("all_destroyed".equals(storedMsg.getReadStatus()) ||"on_destroy".equals(storedMsg.getStatus())) {
                                chatMessage.setReadStatus(null);
                            }else {
                                chatMessage.setReadStatus("someone_destroyed");
                            }
                        }else if(msg.getStatus() == Akeychat.MessageStatus.AllDestroyed) {
                            if("on_destroy".equals(storedMsg.getStatus())) {
                                chatMessage.setReadStatus(null);
                            }else {
                                chatMessage.setStatus("hide");
                                chatMessage.setReadStatus("all_destroyed");
                            }
                        }else {
                            chatMessage.setReadStatus(null);
                        }
                        // 单聊或频道类型
                    }else if("single".equals(storedMsg.getChatType()) || "channel".equals(storedMsg.getChatType())) {
                        // Single and channel: Deleted removes the row; Received and Readed never
                        // step back past peer_read or peer_destroyed; Destroyed hides only
                        // burn_after_read messages.
                        if(msg.getStatus() == Akeychat.MessageStatus.Deleted) {
                            chatMessage.setStatus("delete");
                            chatMessage.setReadStatus(null);
                        }else if(msg.getStatus() == Akeychat.MessageStatus.Received) {
                            if( "peer_read".equals(storedMsg.getReadStatus()) || "peer_destroyed".equals(storedMsg.getReadStatus()) ||"on_destroy".equals(storedMsg.getStatus())) {
                                chatMessage.setReadStatus(null);
                            }else {
                                chatMessage.setReadStatus("peer_received");
                            }
                        }else if(msg.getStatus() == Akeychat.MessageStatus.Readed) {
                            if("peer_destroyed".equals(storedMsg.getReadStatus()) ||"on_destroy".equals(storedMsg.getStatus())) {
                                chatMessage.setReadStatus(null);
                            }else {
                                chatMessage.setReadStatus("peer_read");
                            }
                        }else if(msg.getStatus() == Akeychat.MessageStatus.Destroyed) {
                            if("burn_after_read".equals(storedMsg.getDestroy())) {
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
                        // Received messages: Deleted removes the row unless it is already hidden,
                        // in which case it stays hidden and read; Destroyed hides it as read.
                        if("hide".equals(storedMsg.getStatus())) {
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
                        if("hide".equals(storedMsg.getStatus())) {
                            // A visible received row becomes success with read or unread from the
                            // server status; Confirmed also sets an empty at list on the partial
                            // message.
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
        // Parses one XML string whose first element is <message> into a Smack Message; any other
        // first element, or a parse error, gives null. fillInStackTrace only refreshes the
        // exception's trace, so only the warning is logged.
        final XmlPullParser parser = Xml.newPullParser();
        Message packet = null;
        try {
            parser.setInput(new StringReader(string));
            if (parser.next() == XmlPullParser.START_TAG) {
                final String xmlTag = parser.getName();
                if (xmlTag.equals("message")) {
                    packet = PacketParserUtils.parseMessage(parser);
                }
            }
        } catch (Exception e) {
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
        // Dispatch uses the packet's properties: a chat type property or a card, articles or
        // webpage ctrl type goes to the text parser, screenshot to the screenshot parser, image,
        // audio, video or file to the file parser (downloading at once when forceDownloadFile is
        // true). Anything else, muc_vote included, returns null here.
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
            if(forceDownloadFile){
                FileUtils.downloadMessageAttachment(chatMessage);
            }
            return chatMessage;
        }else {
            Logger.w("MessageManager","unknow mesage:"+ packet.toXML());
            return null;
        }
    }

    /**
     * 解析群聊消息
     */
    public static ChatMessage parseGroupChatMessage(Stanza packet, boolean forceDownloadFile) {


        // Same dispatch as parseSingleChatMessage but with the group parsers, and muc_vote and
        // muc_review are accepted here.
        ChatMessage chatMsg = null;
        if (!(packet instanceof Message)) {
            Logger.w("MessageManager", "packet is not message cancel parse single message");
            return null;
        }

        // 解析消息类型
        Message messagePacket = (Message) packet;
        Map<String, Object> prop = JivePropertiesManager.getProperties(messagePacket);
        String curMsgType = (String) prop.get("message.prop.type");
        String ctrlMsgType = (String) prop.get("message.prop.ctrl.msgtype");


        // '|' evaluates every comparison; with these equals calls the result is the same as with
        // ||.
        if ("message.prop.type.chat".equals(curMsgType) |
                "card".equals(ctrlMsgType) |
                "articles".equals(ctrlMsgType) |
                "webpage".equals(ctrlMsgType) // 几类 text-like 消息。
                ) {

            chatMsg = parseChatMessage(messagePacket);

        } else if ("screenshot".equals(ctrlMsgType)) {
            chatMsg = parseGroupScreenShotMessage(messagePacket);

        } else if ("image".equals(ctrlMsgType) | "audio".equals(ctrlMsgType) |
                "video".equals(ctrlMsgType) | "file".equals(ctrlMsgType)) {

            chatMsg = parseMessage(messagePacket);

            // The attachment download starts right away only when forceDownloadFile is set.
            if (forceDownloadFile) {
                FileUtils.downloadMessageAttachment(chatMsg);
            }
        } else if ("muc_vote".equals(ctrlMsgType) | "muc_review".equals(ctrlMsgType)) {
            chatMsg = parseGroupVoteReviewMessage(messagePacket);

        } else
            chatMsg = null;
        return chatMsg;

    }


    /**
     * 此方法只用于解析 单聊 消息中的 text-like 文本消息。
     *
     * @return 解析异常返回 null.
     */
    private static ChatMessage parseSingleTextMessage(Message message) {

        // Builds a single-chat text-like message: sender from the bare JID, direction from whether
        // the sender is the user, seq no from the properties, content decrypted when needed.
        // Returns null on any exception or when version 1 decryption fails.
        ChatMessage msg = null;
        try {

            // 解析消息

			/* from:  jid/resource */

            String from = null;
            String resource = null;
            if (message == null) {
                Logger.w("MessageManager", "raw message is null ,cancel parse");
                return null;
            } else {
                from = getJid(message, true);
                resource = getResource(message);

                // Any sender containing customerservice is mapped to the single customerservice
                // JID, so all such senders share one session.
                if (from.contains("customerservice")) {
                    from = StringUtils2.getJidByName("customerservice");
                }

            }

            // 获取消息类型
            Map<String, Object> prop = JivePropertiesManager.getProperties(message);
            String ctrlMsgType = (String) prop.get("message.prop.ctrl.msgtype");

            String time = (String) prop.get("message.prop.time");
            String destroy = (String) prop.get("message.prop.destroy");
            String security = (String) prop.get("message.prop.security");
            String chatType = (String) prop.get("message.prop.chattype");
            String msgId = (String) prop.get("message.prop.id");
            String timeStamp = (String) prop.get("message.prop.timestamp");
            String bodyResource = (String) prop.get("message.prop.source_device");
            String refUid = (String) prop.get("message.prop.ref_uid");
            String refSrc = (String) prop.get("message.prop.ref_src");
            String refBody = (String) prop.get("message.prop.ref_body");
            String refOriginalMsgHead = (String) prop.get("message.prop.ref_original_msg_head");
            String refOriginalMsgType = (String) prop.get("message.prop.ref_original_msg_type");

            String seqNo = (String) prop.get("message.prop.seqNo");

            // A missing seq no becomes -1, the value the rest of this class treats as unnumbered.
            if (seqNo == null) {
                seqNo = "-1";
            }

            // for src device show
            if (!TextUtils.isEmpty(resource)) {
                bodyResource = resource;
            } else {
                if (AKeyChatUtils.isAKeyAssistant(from)) {
                    bodyResource = "";
                }
            }
			/*
			 *  对于加密协议信息的版本 信息的解析 for e2e info parse.
			 */
            long encryptVer = -1L;
            // encryptVer arrives as a Long or as a numeric String depending on how the property
            // was typed; anything else leaves -1. A non-numeric string throws here and ends in the
            // outer catch, returning null.
            Object objEncryptVer = prop.get("message.prop.encryptVer");
            if (objEncryptVer instanceof Long) {
                encryptVer = (Long) objEncryptVer;
            } else if (objEncryptVer instanceof String) {
                String strEncVer = (String) objEncryptVer;
                encryptVer = Long.parseLong(strEncVer);
            }


            // 对于时间 的合法性验证，本地也做一个 时间架。 for time check
            if (time == null || time.length() == 0) {
                time = DateUtils.getCurDateStr();
                Logger.w("MessageManager", "time is error!  local time:" + time);
            }
            if (timeStamp == null || timeStamp.isEmpty()) {
                timeStamp = DateUtils.dateToStr(time);
            }

            msg = new ChatMessage();
            msg.setTime(time);
            msg.setTimestamp(timeStamp);


            // 2a. reset dir for send or receive message
            // 2b. if it is sent by myself, send to others
            String with = (String) prop.get("message.prop.with");

            String tmpFrom = from.split("@")[0];
            String username = AppConfigManager.getInstance().getUsername();
            // isMyself compares the username with the sender's local part; a message whose sender
            // is the user is stored as sent and already read.
            boolean isMyself = username.equals(tmpFrom);


            if (isMyself) {
                msg.setDir("send_message");
                msg.setReadStatus("read");
            } else {
                msg.setDir("recv_message");
            }

            // For received messages the session is the sender; for the user's own messages with
            // keeps the with property.
            if (!isMyself) {
                with = from;
            }

            msg.setUniqueId(msgId);
            msg.setFrom(from);
            msg.setFromHD(bodyResource);
            msg.setWith(with);
            msg.setDestroy(destroy);
            msg.setChatType(chatType);
            long l_seqNo = -1;
            try {
                l_seqNo = Long.parseLong(seqNo);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.w("MessageManager", "this message is:" + message.toXML());
            }
            msg.setmSeqNO(l_seqNo);

            // security must be non-null here. setSecurity sets encryption or plain plus a key
            // type, and the branches below may set security again.
            boolean isEncrypted = security.contains("encryption");
            setSecurity(msg, isEncrypted);

            String content = "";
            String ref_body = null;
            String ref_msg_head = null;
            // 3. handle entryption info
            if (isEncrypted) {

                // 3a. check the old ver or not
                String hasAKey = (String) prop.get("message.prop.akey");
                // A missing akey property, or one containing null, marks a sender without key
                // info; its body is stored as is with the received security.
                if ((hasAKey == null) || (hasAKey.contains("null"))) {
                    Logger.i("MessageManager", "recv encr message from old app ver  user");
                    content = message.getBody();
                    msg.setSecurity(security);
                    ref_body = refBody;
                } else {

                    // 3b. check the mine_AKey is online or not
                    AKeyManager akeyManager = AKeyManager.getInstance();

                    // With a working key, version 1 messages carry a Base64 E2EMessage that
                    // decryptSingle turns into the body, then optionally the reply body and the
                    // reply head; a null result drops the message. Other versions decrypt body and
                    // reply body with decryptData using the akey property.
                    if (akeyManager.getWorkingAKey() != null) {

                        User friend = null;

                        Logger.i("MessageManager", "recv encryption message and akey online, decrypt it,ver:" + encryptVer);

                        if (1L == encryptVer) {
                            String E2EString = message.getBody();
                            msg.setE2EMessage(Akeychat.E2EMessage.parseFrom(Base64Codec.decode(E2EString)));
                            msg.setEncryptVer(encryptVer);

                            // The peer for version 1 decryption is looked up from with, which for
                            // a received message is the sender.
                            friend = UserManager.getInstance().getUserInfoByName(with.split("@")[0], true, false);

                            String decryptedStrs [] = AKeyManager.getInstance().decryptSingle(friend, msg, refBody, refOriginalMsgHead);

                            if (decryptedStrs != null) {
                                content = decryptedStrs[0];
                                int dStrLen = decryptedStrs.length;

                                ref_body = dStrLen > 1 ? decryptedStrs[1] : null;
                                ref_msg_head = dStrLen > 2 ? decryptedStrs[2] : null;
                            } else {
                                Logger.w("MessageManager", "decrypt msg failed or excp");
                                return null;
                            }


                        } else {
                            if (!isMyself) {
                                friend = UserManager.getInstance().getUserInfoByName(tmpFrom);
                            } else {
                                friend = UserManager.getInstance().getUserMe();
                            }
                            String aKey = (String) prop.get("message.prop.akey");
                            content = akeyManager.decryptData(friend, message.getBody(), aKey);
                            content = content.trim();

                            if (!TextUtils.isEmpty(refBody)) {
                                ref_body = akeyManager.decryptData(friend, refBody, aKey);
                                ref_body = ref_body.trim();
                            }
                        }
                        msg.setSecurity(security); // 3c. online, keep the received security.
                    } else {
                        // Without a working key the ciphertext is kept, security becomes
                        // raw_encryption and the row is hidden; getAllRawEncrMessage finds such
                        // rows later.
                        Logger.i("MessageManager", "receive encryption message and akey offline, save the raw data.");
                        content = message.getBody();
                        msg.setSecurity("raw_encryption");
                        msg.setStatus("hide");  // 3d. offline, set to raw_encryption.

                        if (!TextUtils.isEmpty(refBody)) {
                            ref_body = refBody;
                        }
                    }
                }
            } else {
                // 4. handle plain info
                msg.setSecurity(security);
                content = message.getBody();
                if (!TextUtils.isEmpty(refBody)) {
                    ref_body = refBody;
                }
            }

            msg.setContent(content);

            // Text-like subtypes: card parses its JSON, articles keeps the content, webpage parses
            // its share info; everything else is stored as text.
            if ("card".equals(ctrlMsgType)) {
                msg.setType("card");
                msg.loadsCardInfo(content);
            } else if ("articles".equals(ctrlMsgType)) {
                msg.setType("articles");
            } else if ("webpage".equals(ctrlMsgType)) {
                msg.loadShareInfoFromContent(msg.getContent());
                msg.setType(ctrlMsgType);
            } else {
                msg.setType("text");
            }

            // Raw-encrypted messages keep their hide status; all others become success.
            if (!"raw_encryption".equals(msg.getSecurity())) {
                msg.setStatus("success");
                Logger.i("MessageManager", "get message status success");
            }

            // Reply reference data is added as an attachment only when the quoted id, source and
            // body are all present.
            attachReplyReference(msg, refUid, refSrc, ref_body, refOriginalMsgType, ref_msg_head);

            // check the content topic
            getInstance().handleTopicInText(msg.getContent(), msg.getWith(), msg.getChatType());

        } catch (Exception e) {
            Logger.e("MessageManager", "parse received txt-like message error.");
            e.printStackTrace();
            return null;
        }
        return msg;
    }

    /**
     * Builds a new Attachment describing the quoted message and sets it on msg, replacing any
     * attachment. The quoted type comes from the property, else from the local copy of the quoted
     * message, else defaults to file. A body that parses as an Attachment is stored as its compact
     * dump (dumps(false)), otherwise as raw text; the head arrives as a hex string and is stored
     * as bytes.
     */
    private static void attachReplyReference(ChatMessage msg, String ref_uid, String ref_src, String ref_body, String ref_msg_type, String ref_msg_head) {
        if (!TextUtils.isEmpty(ref_uid) &&
                !TextUtils.isEmpty(ref_src) &&
                !TextUtils.isEmpty(ref_body)) {

            Logger.i("MessageManager", "recv reply-message and package local message.");

            if (TextUtils.isEmpty(ref_msg_type)) {

                // look the referenced message up locally.
                ChatMessage referenceMessage = null;
                referenceMessage = getInstance().getOneMessageByUniqueId(ref_uid);

                if (referenceMessage != null) {
                    ref_msg_type = referenceMessage.getType();
                    Logger.i("MessageManager", "find local replyMsg, and its type is " + ref_msg_type);
                }
            }

            if (TextUtils.isEmpty(ref_msg_type)) {
                // if not found, default to file
                ref_msg_type = "file";
                Logger.i("MessageManager", "not find local replyMsg, default type is file");
            }

            Attachment att = new Attachment();
            att.setRefUid(ref_uid);
            att.setRefSrc(ref_src);
            att.setRefMsgType(ref_msg_type);

            if (!TextUtils.isEmpty(ref_msg_head)) {
                att.setRefMsgHead(EmptyStrings.hexString2Bytes(ref_msg_head));
            }

            Attachment refAttachment = Attachment.loads(ref_body);
            if (refAttachment != null) {
                String dumpsStr = refAttachment.dumps(false);
                Logger.i("MessageManager", "reference message body:" + dumpsStr);
                att.setRefBody(dumpsStr);
            } else {
                att.setRefBody(ref_body);
            }


            msg.setAttachment(att);
        }
    }

    /**
     * 此方法只用于解析 文件消息.
     *
     * @return 解析异常返回 null.
     */
    private static ChatMessage parseSingleFileMessage(Message message) {


        // Builds a single-chat media or file message. Sender, direction, seq no and decryption
        // follow parseSingleTextMessage; the decrypted content is then parsed as an Attachment and
        // local paths are computed. Every path built from a server-supplied key is checked with
        // isWithinFolder, and the message is dropped when the key would resolve outside its
        // folder.
        ChatMessage msg = null;
        // 解析消息

		/* from:  jid/resource */

        String from = null;
        String resource = null;
        if (message == null) {
            Logger.w("MessageManager", "raw message is null ,cancel parse");
            return null;
        } else {
            from = getJid(message, true);

            // customer service messages take no resource
            if (!from.contains("customerservice")) {
                resource = getResource(message);
            }

            if (from.contains("customerservice")) {
                from = StringUtils2.getJidByName("customerservice");
            }
        }


        // 1. 解析 消息 类型 .
        Map<String, Object> prop = JivePropertiesManager.getProperties(message);
        String time = (String) prop.get("message.prop.time");
        String destroy = (String) prop.get("message.prop.destroy");
        String security = (String) prop.get("message.prop.security");
        String chatType = (String) prop.get("message.prop.chattype");
        String ctrlMsgType = (String) prop.get("message.prop.ctrl.msgtype");
        String msgId = (String) prop.get("message.prop.id");
        String timeStamp = (String) prop.get("message.prop.timestamp");
        String bodyResource = (String) prop.get("message.prop.source_device");
        String refUid = (String) prop.get("message.prop.ref_uid");
        String refSrc = (String) prop.get("message.prop.ref_src");
        String refBody = (String) prop.get("message.prop.ref_body");
        String refOriginalMsgHead = (String) prop.get("message.prop.ref_original_msg_head");
        String refOriginalMsgType = (String) prop.get("message.prop.ref_original_msg_type");


        String seqNo = (String) prop.get("message.prop.seqNo");
        String with = (String) prop.get("message.prop.with");

        // for src device show
        if (TextUtils.isEmpty(resource) && !AKeyChatUtils.isAKeyAssistant(from)) {
            // When the JID has no resource, the source_device property is shown instead, except
            // for the assistant account.
            resource = bodyResource;
        }

		/*
		 *  对于加密协议信息的版本 信息的解析 for e2e info parse.
		 */
        long encryptVer = -1L;
        Object objEncryptVer = prop.get("message.prop.encryptVer");
        if (objEncryptVer instanceof Long) {
            encryptVer = (Long) objEncryptVer;
        } else if (objEncryptVer instanceof String) {
            String strEncVer = (String) objEncryptVer;
            encryptVer = Long.parseLong(strEncVer);
        }

        msg = new ChatMessage();
        String username = AppConfigManager.getInstance().getUsername();

        // 2a. reset dir for send or receive message
        //
        // 2b. if it is sent by me, send to others
        String tmpFrom = from.split("@")[0];
        // username must be non-null; the comparison is against the sender's local part.
        boolean isMyself = username.equals(tmpFrom);

        if (isMyself) {
            msg.setDir("send_message");
            msg.setReadStatus("read");
        } else {
            msg.setDir("recv_message");
        }

        if (!isMyself) {
            with = from;
        }

        msg.setUniqueId(msgId);
        msg.setFrom(from);
        msg.setFromHD(resource);
        msg.setWith(with);
        msg.setDestroy(destroy);
        msg.setChatType(chatType);
        long l_seqNo = -1;
        try {
            l_seqNo = Long.parseLong(seqNo);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Logger.w("MessageManager", "this message is:" + message.toXML());
        }

        msg.setmSeqNO(l_seqNo);

        String content = "";
        // 4. handle entryption info
        String ref_body = null;
        String ref_msg_head = null;

        // The reply body defaults to the received value and is replaced only when decryption
        // produces one.
        if (!TextUtils.isEmpty(refBody)) {
            ref_body = refBody;
        }

        if (security.contains("encryption")) {

            try {

                // 4a. check the old ver or not
                String hasAKey = (String) prop.get("message.prop.akey");
                // A missing akey property, or one containing null, keeps the body as received.
                if ((hasAKey == null) || (hasAKey.contains("null"))) {
                    Logger.i("MessageManager", "recv encr file message from old app ver user");
                    content = message.getBody();
                } else {
                    // 4b. check the mine_AKey is online or not
                    AKeyManager akeyManager = AKeyManager.getInstance();

                    if (akeyManager.getWorkingAKey() != null) {


                        Logger.i("MessageManager", "recv encryption file message and akey online, decrypt it.");
                        User friend;

                        // Version 1 messages decrypt through decryptSingle as in the text parser;
                        // a null result drops the message.
                        if (encryptVer == 1L) {
                            msg.setEncryptVer(encryptVer);
                            String E2EString = message.getBody();
                            msg.setE2EMessage(Akeychat.E2EMessage.parseFrom(Base64Codec.decode(E2EString)));

                            friend = UserManager.getInstance().getUserInfoByName(with.split("@")[0], true, false);

                            String decryptedStrs [] = AKeyManager.getInstance().decryptSingle(friend, msg, refBody, refOriginalMsgHead);

                            if (decryptedStrs != null) {
                                content = decryptedStrs[0];
                                int dStrLen = decryptedStrs.length;

                                ref_body = dStrLen > 1 ? decryptedStrs[1] : null;
                                ref_msg_head = dStrLen > 2 ? decryptedStrs[2] : null;
                            } else {
                                Logger.w("MessageManager", "we get attach single msg but decrypt failed");
                                return null;
                            }

                        } else {
                            if (!isMyself) {
                                friend = UserManager.getInstance().getUserInfoByName(tmpFrom);
                            } else {
                                friend = UserManager.getInstance().getUserMe();
                            }

                            String aKey = (String) prop.get("message.prop.akey");
                            content = akeyManager.decryptData(friend, message.getBody(), aKey);
                            if (!TextUtils.isEmpty(refBody)) {
                                ref_body = akeyManager.decryptData(friend, refBody, aKey);
                            }
                        }

                    } else {

                        // Without a working key the ciphertext is kept as content and the status
                        // set to hide.
                        Logger.i("MessageManager", "recv encryption file message and akey offline, save the raw data.");
                        content = message.getBody();
                        msg.setStatus("hide");
                    }
                }
            } catch (Exception e) {
                Logger.e("MessageManager", "decrypt the received file message error.");
                e.printStackTrace();
                return null;
            }
        } else {
            // 5. handle plain info
            content = message.getBody();
        }

        // isEncrypted is an exact match on encryption here, while the branch above used contains.
        boolean isRecvMessage = "recv_message".equals(msg.getDir());
        boolean isEncrypted = "encryption".equals(security);
        setSecurity(msg, isEncrypted);
        msg.setContent(content);
        if (time == null || time.length() == 0) {
            time = DateUtils.getCurDateStr();
            Logger.e("MessageManager", "time is error!  local time:" + time);
        }

        if (timeStamp == null || timeStamp.isEmpty()) {
            timeStamp = DateUtils.dateToStr(time);
        }

        msg.setTime(time);
        msg.setTimestamp(timeStamp);
        msg.setType(ctrlMsgType);

        if (!"raw_encryption".equals(msg.getSecurity())) {
            Logger.i("MessageManager", "recv file handler content " + content);

            // The content must parse as Attachment JSON; a null parse drops the message.
            Attachment att = Attachment.loads(content); // 辅助属性，保存文件相关信息
            Logger.i("MessageManager", "recv file handler content,att: " + att);
            if (att != null) {
                applyReplyInfo(msg, att, refUid, refSrc, ref_body, refOriginalMsgType, ref_msg_head);
                // For images and videos, antiShot 1 means the origin key names the file; otherwise
                // originUri is cleared and the regular key is used.
                if ("image".equals(ctrlMsgType) || "video".equals(ctrlMsgType)) {

                    String originKey = null;
                    if (att.getAntiShot() == 1) {
                        originKey = att.getOriginKey();
                    } else {
                        att.setOriginUri("");
                        originKey = att.getKey();
                    }

                    String filePath = null;
                    String thumbFilePath = null;

                    // Video source path: the session's video folder plus the key plus .decr;
                    // content becomes a localized placeholder chosen by direction.
                    if ("video".equals(ctrlMsgType)) {
                        filePath = FileUtils.getVideoPathByWith(with);
                        if (isRecvMessage) {
                            msg.setContent(StringUtils2.getStrByResId(R.string.get_a_video));
                        } else {
                            msg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_video));
                        }
                        if (!isWithinFolder(filePath, att.getKey())) {
                            Logger.w("MessageManager", "attachment key does not resolve inside its folder");
                            return null;
                        }
                        att.setSrcUri(filePath + att.getKey() + ".decr");

                    } else {
                        // For images, the placeholder depends on whether the image carries text
                        // (OriginTextLen not 0) and on direction.
                        filePath = FileUtils.getImagePathByWith(with);
                        if (att != null && att.getOriginTextLen() != 0) {
                            if (isRecvMessage) {
                                msg.setContent(StringUtils2.getStrByResId(R.string.get_a_text_message));
                            } else {
                                msg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_text));
                            }
                        } else {
                            if (isRecvMessage) {
                                msg.setContent(StringUtils2.getStrByResId(R.string.get_a_picture));
                            } else {
                                msg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_picture));
                            }
                        }

                        // The local file name comes from BitmapUtils.getLocalSrcImageNameByKey and
                        // is checked against the folder before use, as the video key is.
                        String srcImageName = BitmapUtils.getLocalSrcImageNameByKey(originKey);
                        if (!isWithinFolder(filePath, srcImageName)) {
                            Logger.w("MessageManager", "attachment key does not resolve inside its folder");
                            return null;
                        }
                        att.setSrcUri(filePath + srcImageName);
                    }
                    // The thumbnail name is shortened by BitmapUtils.decreaseFileNameLength and
                    // always gets .decr, for plain messages too; a thumb key resolving outside the
                    // folder drops the message.
                    String thumbName = BitmapUtils.decreaseFileNameLength(att.getThumbKey());
                    if (!isWithinFolder(filePath, thumbName)) {
                        Logger.w("MessageManager", "attachment thumb key does not resolve inside its folder");
                        return null;
                    }
                    thumbFilePath = filePath + thumbName + ".decr";
                    att.setThumbUri(thumbFilePath);
                    msg.setAttachment(att);
                    msg.setStatus("success");
                    return msg;
                }
                try {
                    // for judge the attachment
                    if (att.getThumbSize() != null && att.getThumbSize().length() != 0) {
                        Logger.i("MessageManager", "recv file from new app ver user.");


                        // In this branch audio gets its placeholder text but no srcUri.
                        if ("audio".equals(ctrlMsgType)) {
                            if (isMyself) {
                                msg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_voice));
                            } else {
                                msg.setContent(StringUtils2.getStrByResId(R.string.get_a_voice));
                            }
                        } else if ("file".equals(ctrlMsgType)) {
                            if (isRecvMessage) {
                                msg.setContent(StringUtils2.getStrByResId(R.string.get_a_file));
                            } else {
                                msg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_file));
                            }

                            // Files start as undownload; a thumbnail path is set in the user file
                            // folder only when its key stays inside that folder, with .decr for
                            // encrypted messages.
                            String thumbKey = null;
                            String fileStatus = "undownload";
                            att.setFileStatus(fileStatus);
                            thumbKey = att.getThumbKey();
                            if (!TextUtils.isEmpty(thumbKey) && isWithinFolder(FileUtils.getUserFilePath(), thumbKey)) {
                                if ("encryption".equals(security)) {
                                    String userFilePath = FileUtils.getUserFilePath();
                                    att.setThumbUri(userFilePath + att.getThumbKey() + ".decr");
                                } else if ("plain".equals(security)) {

                                    String userFilePath = FileUtils.getUserFilePath();
                                    att.setThumbUri(userFilePath + att.getThumbKey());
                                }
                            }
                        } else {
                            Logger.i("MessageManager", "RECV A UNKWON");
                            return null;
                        }
                    } else {
                        String filePath = null;
                        if ("audio".equals(ctrlMsgType)) {
                            if (isRecvMessage) {
                                msg.setContent(StringUtils2.getStrByResId(R.string.get_a_voice));
                            } else {
                                msg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_voice));
                            }
                            // Audio in this branch: srcUri in the session's audio folder, with
                            // .decr when encrypted; other security values leave srcUri unset.
                            if (isEncrypted) {
                                filePath = FileUtils.getAudioPathByWith(with);
                                if (!isWithinFolder(filePath, att.getKey())) {
                                    Logger.w("MessageManager", "attachment key does not resolve inside its folder");
                                    return null;
                                }
                                att.setSrcUri(filePath + att.getKey() + ".decr");
                            } else if ("plain".equals(security)) {
                                filePath = FileUtils.getAudioPathByWith(with);
                                if (!isWithinFolder(filePath, att.getKey())) {
                                    Logger.w("MessageManager", "attachment key does not resolve inside its folder");
                                    return null;
                                }
                                att.setSrcUri(filePath + att.getKey());
                            } else {
                                Logger.w("MessageManager", "other security type:" + security);
                            }

                        } else if ("file".equals(ctrlMsgType)) {
                            if (isRecvMessage) {
                                msg.setContent(StringUtils2.getStrByResId(R.string.get_a_file));
                            } else {
                                msg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_file));
                            }

                            String thumbKey = null;
                            String fileStatus = "undownload";
                            att.setFileStatus(fileStatus);
                            thumbKey = att.getThumbKey();
                            if (!TextUtils.isEmpty(thumbKey) && isWithinFolder(FileUtils.getUserFilePath(), thumbKey)) {
                                if ("encryption".equals(security)) {
                                    String userFilePath = FileUtils.getUserFilePath();
                                    att.setThumbUri(userFilePath + att.getThumbKey() + ".decr");
                                } else if ("plain".equals(security)) {

                                    String userFilePath = FileUtils.getUserFilePath();
                                    att.setThumbUri(userFilePath + att.getThumbKey());
                                }
                            }

                        } else {
                            Logger.i("MessageManager", "RECV A UNKWON");
                            return msg;
                        }
                    }
                } catch (Exception e) {
                    // An exception while building paths keeps the message but marks it error.
                    e.printStackTrace();
                    msg.setStatus("error");
                    return msg;
                }
                msg.setAttachment(att);
            } else {
                Logger.w("MessageManager", "att is null");
                return null;
            }
        }

        if (!"raw_encryption".equals(msg.getSecurity())) {
            msg.setStatus("success");
        }


        return msg;
    }

    /**
     * Resolves folder plus name canonically (following .. and symbolic links) and accepts the
     * result only when it lies strictly under folder. Example: folder /a/v/ with name ../x
     * resolves to /a/x and gives false; name k.mp4 gives /a/v/k.mp4 and true. name is appended
     * with no separator, so folder is expected to end with one. A null name or an I/O error gives
     * false.
     */
    private static boolean isWithinFolder(String folder, String name) {
        if (name == null) {
            return false;
        }
        try {
            File base = new File(TextUtils.isEmpty(folder) ? "." : folder).getCanonicalFile();
            File target = new File((folder == null ? "" : folder) + name).getCanonicalFile();
            String basePath = base.getPath();
            // The separator is added so that a sibling sharing a prefix, such as /a/v2 against
            // /a/v, does not pass the startsWith test.
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return target.getPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

	/**
	 * Turns a screenshot notice into a tips message. The body selects the kind: single_chat,
	 * unstable_chat (which also stores the owner property) or burn_message. Another body leaves
	 * only seq no, timestamp, status and, for the user, direction and content set. When the sender
	 * is the user the message becomes sent, with the you-sent-a-screenshot text.
	 */
	public static ChatMessage parseSingleScreenShotMessage(Message message) {
		Map<String, Object> properties = JivePropertiesManager.getProperties(message);
		String jid	 		= getJid(message, true);
		String time = (String)properties.get("message.prop.time");
		String uniqueId = (String)properties.get("message.prop.id");
        String timestamp = (String)properties.get("message.prop.timestamp");

		String body = message.getBody();

        String seqNo = (String)properties.get("message.prop.seqNo");
        long iSeqNo = -1;
        try{
            iSeqNo = Long.parseLong(seqNo);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w("MessageManager","this message is:"+message.toXML());
        }

		ChatMessage m = new ChatMessage();
        m.setmSeqNO(iSeqNo);
		String userName = AppConfigManager.getInstance().getUsername();
		String otherName = jid.split("@")[0];

		// For the user's own notice the peer comes from the with property; otherwise the sender is
		// the peer.
		boolean isMe =userName.equals(otherName);
		String with;
		if (isMe) {
			with = (String)properties.get("message.prop.with");
		}else{
			with  = jid;
		}
		if ("single_chat".equals(body)) {  // single chat screenshot msg
			m.setUniqueId(uniqueId);
			m.setDir("recv_message");
			m.setFrom(jid);
			m.setWith(with);
			Logger.i("MessageManager", "recv one screen shot,with:"+with.length());
			m.setType("tips");
			m.setDestroy("never_burn");
			m.setChatType("single");
			m.setTime(time);
			m.setSecurity("plain");
		} else if ("unstable_chat".equals(body)) {//unstable chat screenshot msg
			m.setUniqueId(uniqueId);
			m.setDir("recv_message");
			m.setFrom(jid);
			m.setWith(with);
			m.setType("tips");
			m.setDestroy("never_burn");
			m.setChatType("unstable");
			m.setSecurity("plain");
			m.setTime(time);
			String owner = (String)properties.get("message.prop.unstablechatowner");
			m.setUnStableChatOwner(owner);
		}else if ("burn_message".equals(body)) {//burn chat screenshot msg
            m.setUniqueId(uniqueId);
            m.setDir("recv_message");
            m.setFrom(jid);
            m.setWith(with);
            m.setChatType("single");
            m.setType("tips");
            m.setDestroy("never_burn");
            m.setSecurity("plain");
            m.setTime(time);
        }
        // A missing timestamp is derived from the time property; unlike the other parsers, a
        // missing time is not replaced by the local time first.
        if (timestamp == null || timestamp.isEmpty()) {
            timestamp = DateUtils.dateToStr(time);
        }
        m.setTimestamp(timestamp);

		if ("single_chat".equals(body)) {
			m.setContent(StringUtils2.getStrByResId(R.string.you_recv_a_screenshot_single));
		}else if ("unstable_chat".equals(body)) {
			m.setContent(StringUtils2.getStrByResId(R.string.you_recv_a_screenshot_unstable));
		}else if ("burn_message".equals(body)) {
            m.setContent(StringUtils2.getStrByResId(R.string.you_recv_a_screenshot_burn));
        }
		if (isMe) {
			m.setDir("send_message");
			m.setContent(StringUtils2.getStrByResId(R.string.you_send_a_screenshot));
		}
		m.setStatus("success");
		return m;
	}
	/**
	 * Group counterpart: always recorded as received from the sender JID, in the session from the
	 * with property; group_chat and burn_message bodies force chat type group and set the
	 * placeholder text, other bodies keep the chattype property.
	 */
	public static ChatMessage parseGroupScreenShotMessage(Message message){
		Map<String, Object> properties = JivePropertiesManager.getProperties(message);
		String jid	 		= getJid(message, true);
		String time = (String)properties.get("message.prop.time");
		String with = (String)properties.get("message.prop.with");
		String chatType = (String)properties.get("message.prop.chattype");
		String uniqueId = (String)properties.get("message.prop.id");
        String timestamp = (String)properties.get("message.prop.timestamp");

        String seqNo = (String)properties.get("message.prop.seqNo");

		String body = message.getBody();
        long iSeqNo = -1;
        try{
            iSeqNo = Long.parseLong(seqNo);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w("MessageManager","this message is:"+message.toXML());
        }
		ChatMessage m = new ChatMessage();
        m.setmSeqNO(iSeqNo);
		m.setUniqueId(uniqueId);
		m.setDir("recv_message");
		m.setFrom(jid);
		m.setWith(with);

		m.setType("tips");
		m.setDestroy("never_burn");
		m.setChatType(chatType);
		m.setSecurity("plain");
		if ("group_chat".equals(body)) {
			m.setChatType("group");
			m.setContent(StringUtils2.getStrByResId(R.string.you_recv_a_screenshot_group));
		}else if ("burn_message".equals(body)) {
            m.setChatType("group");
            m.setContent(StringUtils2.getStrByResId(R.string.you_recv_a_screenshot_burn));
        }
		m.setStatus("success");
		if (time ==null||time.length() == 0) {
			 time= DateUtils.getCurDateStr();
			 Logger.e("MessageManager","time is error!  local time:"+time);
		}
        if (timestamp == null || timestamp.isEmpty()) {
            timestamp = DateUtils.dateToStr(time);
        }
		m.setTime(time);
        m.setTimestamp(timestamp);
		return m;
	}

	public static String getJid(Stanza packet,boolean fainThreading) {
		return getJid(packet.getFrom(),fainThreading);
	}

	public static String getJid(Jid user, boolean fainThreading) {
		String jid = user.toString();
		if (fainThreading) {
			if (jid.contains("@conference.")&& jid.contains("/")) {
				String jname = jid.split("/")[1];
				jid = StringUtils2.getJidByName(jname);
			}else{
				jid = jid.split("/")[0];
			}
		}
		return jid;
	}
	/**
	 * The part after the first '/', or null when there is none; a resource that itself contains
	 * '/' is cut at the next one.
	 */
	public static String getResource(Stanza packet) {
		Jid from = packet.getFrom();
		String resource = null;
		if (from != null) {
			String jid = from.toString();
			if (jid.contains("/")) {
				resource = jid.split("/")[1];
			}
		}
		return resource;
	}
	public static Object getProperty(Stanza packet, String key){
		return JivePropertiesManager.getProperty(packet, key);
	}
	public static void addProperty(Stanza packet, String name, Object value){
		JivePropertiesManager.addProperty(packet, name, value);
	}
	/**
	 * The cast throws ClassCastException when the property is not a String.
	 */
	public static String getStringProperty(Stanza packet, String key){
		return  (String) MessageManager.getProperty(packet, key);
	}

    /**
     * Parses group media and file messages: sender and direction as in the single parsers, the at
     * list (forced to the user alone for attention messages), decryption through decryptGroup for
     * version 1 or decryptData otherwise, and local paths checked with isSingleSegment and
     * isWithinDir. Encrypted messages need a bound account; without one the message is ignored.
     */
    private static ChatMessage parseMessage(Message message) {
        Map<String, Object> properties = JivePropertiesManager.getProperties(message);
        String from        = MessageManager.getJid(message, true);
        String userName = AppConfigManager.getInstance().getUsername();
        String otherName = from.split("@")[0];
				
		String time     = (String)properties.get("message.prop.time");
		String with     = (String)properties.get("message.prop.with");
		String destroy	= (String)properties.get("message.prop.destroy");
        String attention = (String)properties.get("message.prop.attention");
        String security	= (String)properties.get("message.prop.security");
        String chatType	= (String)properties.get("message.prop.chattype");
        String msgType	= (String)properties.get("message.prop.ctrl.msgtype");
        String uniqueId 	= (String)properties.get("message.prop.id");
		String aKey 		= (String)properties.get("message.prop.akey");
        String timestamp = (String)properties.get("message.prop.timestamp");
        String be_at_jids= (String)properties.get("message.prop.at");
        String source_device = (String)properties.get("message.prop.source_device");
		String replyUniqueId = (String)properties.get("message.prop.ref_uid");
        String replySource = (String)properties.get("message.prop.ref_src");
        String replyBody = (String)properties.get("message.prop.ref_body");
        String replyHead = (String) properties.get("message.prop.ref_original_msg_head");
        String replyMsgType = (String)properties.get("message.prop.ref_original_msg_type");
        String seqNo    = (String)properties.get("message.prop.seqNo");

        ChatMessage msg = new ChatMessage();
        msg.setUniqueId(uniqueId);

        boolean isMe =userName.equals(otherName);
        if (isMe) {
            msg.setDir("send_message");
			msg.setReadStatus("read");
        }else {
            msg.setDir("recv_message");
        }

        long encryptVer = -1;
        Object o = properties.get("message.prop.encryptVer");
        if (o instanceof Long) {
            encryptVer = ((Long) o).longValue();
        } else if (o instanceof String) {
            encryptVer = Long.parseLong((String) o);
        }

        long iSeqNo = -1;
        try{
            iSeqNo = Long.parseLong(seqNo);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w("MessageManager","this message is:"+message.toXML());
        }
        msg.setmSeqNO(iSeqNo);
        msg.setFrom(from);
        msg.setWith(with);
        msg.setDestroy(destroy);
        msg.setmAttention(attention);
        msg.setFromHD(source_device);
        // An attention message is recorded as naming the user, replacing the at property.
        if ("attention".equals(attention)) {
             String currentUid = AppConfigManager.getInstance().getUsername();

             be_at_jids = "[\"" +  currentUid + "\"]";
        }
        try {
            msg.setmBeAtJidsList((JSONArray) JSONArray.parse(be_at_jids));
        } catch (JSONException e) {
            Logger.w("MessageManager","receive one at_message,parse be at jids failed");
        }
        msg.setChatType(chatType);
        msg.setSecurity(security);
        // setSecurity runs before decryption; the exact security string is set again in the
        // branches below.
        boolean send_encrypt = "encryption".equals(msg.getSecurity());
        MessageManager.setSecurity(msg,send_encrypt);

		String plainTextContent = "";
        msg.setContent(plainTextContent);
        if (time ==null||time.length() == 0) {
        	 time= DateUtils.getCurDateStr();
        	 Logger.e("MessageManager","time is error!  local time:"+time);
        }
        if (timestamp == null || timestamp.isEmpty()) {
            timestamp = DateUtils.dateToStr(time);
        }
        msg.setTime(time);
        msg.setTimestamp(timestamp);
        
        msg.setType(msgType);
        
        if (security == null) {
			Logger.w("MessageManager", "this illegal message" + message.toXML());
        }
        String plainContent = null;
        String replyPlainBody = null;
        String replyMsgHead = null;
        if ((send_encrypt)) {
        	User curAccount = UserManager.getInstance().getUserMe();
            // Encrypted group media are accepted only when the account has a binding id.
            if(TextUtils.isEmpty(curAccount.getBindingID())) {
                Logger.i("MessageManager", "receive encryption file message but no binding, ignore it." + message.toXML());
                return null;
            }

            AKey workingAKey = AKeyManager.getInstance().getWorkingAKey();
            if (workingAKey != null) {
                try {
                    User u;
                    // e2e_mode decides how the sender's info is fetched (the two flags passed are
                    // opposite) and which decrypt path runs.
                    boolean e2e_mode = (encryptVer == 1);
                    if (isMe) {
                        u = UserManager.getInstance().getUserMe();
                    } else {
                        u = UserManager.getInstance().getUserInfoByName(otherName,e2e_mode,!e2e_mode);
                    }
					String groupSimpleName = with.split("@", 2)[0];
					Group g = GroupManager.getInstance().getGroupbySimplename(groupSimpleName);
                    // An unknown sender or an unknown group drops the message.
                    if(u == null) {
						Logger.w("MessageManager", "this guy do not in this group,ignore this message" + message.toXML());
                        return null;
                    }
                    if (g == null) {
						Logger.w("MessageManager", "g is null so will ignore this msg");
                        return null;
                    }
                    msg.setSecurity(security);
                    //如果这条消息的加密版本号为1，则按端到端加密消息的方式解密
                    if (e2e_mode) {
                        msg.setEncryptVer(encryptVer);
                        byte[] e2eMessageInBytes = ak.codec.Base64Codec.decode(message.getBody());
                        msg.setE2EMessage(Akeychat.E2EMessage.parseFrom(e2eMessageInBytes));
                        String[] parsed_payload = AKeyManager.getInstance().decryptGroup(g,msg,replyBody, replyHead);
						if (parsed_payload == null) {
							Logger.w("MessageManager", "encrypted data is null so ignore this msg");
							return null;
						}
                        // decryptGroup returns the body, then an optional reply body and an
                        // optional reply head.
                        plainContent = parsed_payload[0];
                        int len = parsed_payload.length;
                        if (len > 1) {
                            replyPlainBody = parsed_payload[1];
                        }
                        if (len > 2) {
                            replyMsgHead = parsed_payload[2];
                        }
                    } else {
                        if (TextUtils.isEmpty(aKey)) {
                        }
                        plainContent = AKeyManager.getInstance().decryptData(u,message.getBody(),aKey).trim();
                        if (!TextUtils.isEmpty(replyBody)) {
                            replyPlainBody = AKeyManager.getInstance().decryptData(u,replyBody,aKey).trim();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
			} else {
				// Without a working key the ciphertext is stored as raw_encryption and hidden; the
				// raw reply body is kept.
				plainContent = message.getBody();
				msg.setSecurity("raw_encryption");
				msg.setStatus("hide");
				if (!TextUtils.isEmpty(replyBody)) {
					replyPlainBody = replyBody;
				}
			}
		} else {
			plainContent = message.getBody();
			Logger.i("MessageManager", "not encryption");
			msg.setSecurity(security);

            if (!TextUtils.isEmpty(replyBody)) {
                replyPlainBody = replyBody;
            }
        }

		msg.setContent(plainContent);

        // This checks the security property from the packet, not msg's security.
        if (!"raw_encryption".equals(security)) {
			Attachment att = Attachment.loads(plainContent);
			if (att == null) {
				Logger.w("MessageManager", "att is null");
				return null;
			}
			// A quoted message whose source is the user marks this one replyMe, which
			// getLatestAtMessage looks for.
			if (!TextUtils.isEmpty(replyUniqueId) && !TextUtils.isEmpty(replySource) && !TextUtils.isEmpty(replyPlainBody)) {
				String replyTargetJid = AppConfigManager.getInstance().getUsername();
				if (replyTargetJid.equals(replySource.split("@", 2)[0])) {
					msg.setReplyInfo("replyMe");
				}
				MessageManager.applyReplyInfo(msg, att, replyUniqueId, replySource, replyPlainBody, replyMsgType, replyMsgHead);
			}
			if ("image".equals(msgType) || "video".equals(msgType)) {
				// with must be a single path segment before it becomes part of a media folder
				// path.
				if (!isSingleSegment(with)) {
					Logger.w("MessageManager", "invalid with for media message, ignore it");
					return null;
				}
				if (att.getAntiShot() != 1) {
					att.setOriginUri("");
				}
				String thumbPath;
				if ("video".equals(msgType)) {
					thumbPath = FileUtils.getVideoPathByWith(with);
					if ("recv_message".equals(msg.getDir())) {
						msg.setContent(StringUtils2.getStrByResId(R.string.get_a_video));
					} else {
						msg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_video));
					}
					att.setSrcUri(FileUtils.getVideoPathByWith(with) + att.getKey() + ".decr");
				} else {
					thumbPath = FileUtils.getImagePathByWith(with);
					if (att.getOriginTextLen() != 0) {
						if ("recv_message".equals(msg.getDir())) {
							msg.setContent(StringUtils2.getStrByResId(R.string.get_a_text_message));
						} else {
							msg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_text));
						}
					} else {
						if ("recv_message".equals(msg.getDir())) {
							msg.setContent(StringUtils2.getStrByResId(R.string.get_a_picture));
						} else {
							msg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_picture));
						}
					}
					// The image file name uses the origin key for antiShot images and the regular
					// key otherwise.
					String fileName = BitmapUtils.getLocalSrcImageNameByKey(att.getAntiShot() == 1 ? att.getOriginKey() : att.getKey());
					att.setSrcUri(FileUtils.getImagePathByWith(with) + fileName);
				}
				String thumbName = BitmapUtils.getLocalSrcImageNameByKey(att.getThumbKey());
				att.setThumbUri(thumbPath + thumbName + ".decr");
				// Both the source and the thumbnail path must resolve inside thumbPath, the
				// session's media folder; otherwise the message is dropped.
				if (!isWithinDir(thumbPath, att.getSrcUri()) || !isWithinDir(thumbPath, att.getThumbUri())) {
					Logger.w("MessageManager", "invalid attachment key, ignore this msg");
					return null;
				}
				msg.setAttachment(att);
				msg.setStatus("success");
				return msg;
			} else if ("audio".equals(msgType)) {
				if ("recv_message".equals(msg.getDir())) {
					msg.setContent(StringUtils2.getStrByResId(R.string.get_a_voice));
				} else {
					msg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_voice));
				}
				// Audio source: the session's audio folder plus the name derived from the key,
				// with .decr when encrypted; the path is then checked for encryption and plain
				// messages.
				if ("encryption".equals(security)) {
					att.setSrcUri(FileUtils.getAudioPathByWith(with) + BitmapUtils.getLocalSrcImageNameByKey(att.getKey()) + ".decr");
				} else if ("plain".equals(security)) {
					att.setSrcUri(FileUtils.getAudioPathByWith(with) + BitmapUtils.getLocalSrcImageNameByKey(att.getKey()));
				} else {
					Logger.w("MessageManager", "other security type:" + security);
				}
				if (("encryption".equals(security) || "plain".equals(security))
						&& (!isSingleSegment(with) || !isWithinDir(FileUtils.getAudioPathByWith(with), att.getSrcUri()))) {
					Logger.w("MessageManager", "invalid audio attachment path, ignore this msg");
					return null;
				}
			} else if ("file".equals(msgType)) {
				if ("recv_message".equals(msg.getDir())) {
					msg.setContent(StringUtils2.getStrByResId(R.string.get_a_file));
				} else {
					msg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_file));
				}

				// Files start as undownload; a thumbnail path in the user file folder is set and
				// checked only when a thumb key exists.
				att.setFileStatus("undownload");
				if (!TextUtils.isEmpty(att.getThumbKey())) {
					if ("encryption".equals(security)) {
						att.setThumbUri(FileUtils.getUserFilePath() + BitmapUtils.getLocalSrcImageNameByKey(att.getThumbKey()) + ".decr");
					} else if ("plain".equals(security)) {
						att.setThumbUri(FileUtils.getUserFilePath() + BitmapUtils.getLocalSrcImageNameByKey(att.getThumbKey()));
					}
					if (("encryption".equals(security) || "plain".equals(security))
							&& !isWithinDir(FileUtils.getUserFilePath(), att.getThumbUri())) {
						Logger.w("MessageManager", "invalid file thumb key, ignore this msg");
						return null;
					}
				}
			}
			msg.setAttachment(att);
		}
        // Everything but raw-encrypted messages (by the packet's security) ends as success.
        if (!"raw_encryption".equals(security)) {
            msg.setStatus("success");
        } 
			
        return msg;
	}

    /**
     * True when name has no separator and is not . or ..: new File(name).getName() equals name
     * only then. Example: a/b gives name b, so false. A null name returns true.
     */
    private static boolean isSingleSegment(String name) {
        return name == null || (name.equals(new File(name).getName()) && !".".equals(name) && !"..".equals(name));
    }

    /**
     * Canonical containment check: path equals dir or lies under it. Unlike isWithinFolder it
     * takes a full path and accepts dir itself. Example: dir /m/img with path /m/img/../x resolves
     * to /m/x and gives false. A null argument or an I/O error gives false.
     */
    private static boolean isWithinDir(String dir, String path) {
        if (dir == null || path == null) {
            return false;
        }
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sets encryption with the working key's type, or akey.sw when there is no working key;
     * otherwise plain with no key type.
     */
    public static void setSecurity(ChatMessage msg, boolean encrypt) {
        if (encrypt) {
            msg.setSecurity("encryption");
            AKey workingAKey = AKeyManager.getInstance().getWorkingAKey();
            msg.setAKeyType(workingAKey != null ? workingAKey.getType() : "akey.sw");
        } else {
            msg.setSecurity("plain");
            msg.setAKeyType(null);
        }
    }

    /**
     * Like attachReplyReference, but writes into the existing attachment att, so its media fields
     * are kept, and stores a quoted body that parses as an Attachment with its full dump
     * (dumps(true)).
     */
    private static void applyReplyInfo(ChatMessage msg, Attachment att, String replyUniqueId, String replySource, String replyPlainBody, String replyMsgType, String replyMsgHead) {
        if (!TextUtils.isEmpty(replyUniqueId) && !TextUtils.isEmpty(replySource) && !TextUtils.isEmpty(replyPlainBody)) {
            Logger.i("MessageManager", "recv reply-message and package local message.");
            if (TextUtils.isEmpty(replyMsgType)) {
                ChatMessage msgQuote = MessageManager.getInstance().getOneMessageByUniqueId(replyUniqueId);
                if (null != msgQuote) {
                    replyMsgType = msgQuote.getType();
                    Logger.i("MessageManager", "find local replyMsg, and its type is " + replyMsgType);
                }
            }
            if (TextUtils.isEmpty(replyMsgType)) {
                replyMsgType = "file";
                Logger.i("MessageManager", "not find local replyMsg, default type is file");
            }
            att.setRefUid(replyUniqueId);
            att.setRefSrc(replySource);
            att.setRefMsgType(replyMsgType);
            if (!TextUtils.isEmpty(replyMsgHead)) {
                att.setRefMsgHead(util.EmptyStrings.hexString2Bytes(replyMsgHead));
            }
			Attachment replyAtt = Attachment.loads(replyPlainBody);
			if (null != replyAtt) {
				att.setRefBody(replyAtt.dumps(true));
			} else {
                att.setRefBody(replyPlainBody);
            }

			msg.setAttachment(att);
		}
	}
    private static ConfigHolder configHolder = null;
    private HashMap<String, ChatHistoryBean> chatHistoryMap;
    private Map<String, String> collectMsgMap;

    /**
     * Same shape as FetchTask under other names, with its own priority counter starting at 100.
     */
    public static class SessionFetchTask {
        public static String STATUS_PREPARED = "prepared";
        public static String STATUS_FETCHING = "fetching";
        public static String STATUS_FINISHED = "finished";
        private static int initialPriority = 100;
        private static volatile int currentPriority = initialPriority;
        public String status;
        public int priority;
        public int count;
        public Akeychat.ChatSessionInfo sessionInfo;
        public long timestamp = 0L;

        public static synchronized void reducePriority() {
            currentPriority--;
        }

        public static synchronized int getCurrentPriority() {
            return currentPriority;
        }
    }

    /**
     * Returns null when there is no connection, no reply or the server's return code is nonzero. Throws
     * IQException.OFFLINE when sending fails or waiting for the reply fails.
     */
    public MessageQueryResult queryMessageForCapacityManagement(String with, String chatType, int previousSize, int currentSize, String
            fileType, Akeychat.ResultSortType sortType) {
        // Sends CapacityManagementGetIQ with the paging and filter arguments, then parses each
        // returned message XML with toChatMessage, which prefers the stored local copy. Hidden or
        // unparsable messages are skipped. A file marked undownload whose file name already exists
        // in the user file folder is marked download with that path.
        long beginTime = System.currentTimeMillis();
        XMPPConnection conn = ConnectionManager.getInstance().getConnection();
        if (conn == null) {
            Logger.w("MessageManager", "connection is null, query-msgManagement failed");
            return null;
        }

        CapacityManagementGetIQ queryRequest = new CapacityManagementGetIQ(with, chatType, previousSize, currentSize, fileType, sortType);

        // Collector before send, as in the other IQ calls; on a failed send it is cancelled before
        // the OFFLINE exception is thrown.
        StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(queryRequest.getStanzaId()));
        try {
            conn.sendStanza(queryRequest);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w("MessageManager", "encounter excp(fail) when query-msgManagement to server.");
            collector.cancel();
            throw new IQException(IQException.OFFLINE);
        }

        CapacityManagementGetIQ queryResponseIQ;
        try {
            queryResponseIQ = (CapacityManagementGetIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w("MessageManager", "encounter excp(fail) when parse query-msgManagement result.");
            throw new IQException(IQException.OFFLINE);
        } finally {
            collector.cancel();
        }
        if (queryResponseIQ == null) {
            Logger.w("MessageManager", "encounter excp (no resp) when query-msgManagement.");
            return null;
        }
        Akeychat.CapacityManagementGetResponse queryResponse = queryResponseIQ.getResponse();
        // A missing response or a nonzero return code gives null rather than an exception.
        if (queryResponse == null || queryResponse.getResult().getReturnCode() != 0) {
            Logger.w("MessageManager", "query-msgManagement failed");
            return null;
        }

        long beginAttachTime = System.currentTimeMillis();
        Logger.w("MessageManager", "query attach file time:" + (beginAttachTime - beginTime));

        // totalCount is the server's count and can differ from the size of the returned list.
        long totalCount = queryResponse.getTotalCount();
        List<String> msgContentList = queryResponse.getMsgContentList();

        Logger.i("MessageManager", "query-msgManagement successful.total count:" + totalCount + ",list size:" + msgContentList
                .size());

        List<ChatMessage> chatMsgs = new ArrayList<>();
        for (String msgContent : msgContentList) {
            if (TextUtils.isEmpty(msgContent)) {
                continue;
            }
            Stanza packet = parsePacket(msgContent);

            long beginParseMsgTime = System.currentTimeMillis();
            ChatMessage chatMessage = toChatMessage(packet);

            long endParseMsgTime = System.currentTimeMillis();
            Logger.w("MessageManager", "parseMsg time:" + (endParseMsgTime - beginParseMsgTime));

            if (chatMessage == null || "hide".equals(chatMessage.getStatus())) {
                Logger.w("MessageManager", "parse msgContent,chat message is null or status is hide.");
                continue;
            }

            // Only the returned object changes; the database row keeps its stored file status.
            if ("file".equals(chatMessage.getType()) && chatMessage.getAttachment() != null
                    && "undownload".equals(chatMessage.getAttachment().getFileStatus())) {
                String localFileName = FileUtils
                        .getUserFilePath() + chatMessage.getAttachment().getFilename();
                if (FileUtils.checkPathValid(localFileName)) {
                    Logger.i("MessageManager", "file exists in phone files.fileName:" + chatMessage.getAttachment().getFilename());
                    chatMessage.getAttachment().setFileStatus("download");
                    chatMessage.getAttachment().setSrcUri(localFileName);
                }
            }
            chatMsgs.add(chatMessage);
        }
        long endAttachTime = System.currentTimeMillis();
        Logger.w("MessageManager", "parse attach file time:" + (endAttachTime - beginAttachTime));

        MessageQueryResult result = new MessageQueryResult();
        result.setTotalCount(totalCount);
        result.setmChatMsgs(chatMsgs);

        return result;
    }

    /**
     * Directory variant: the same parsing and local-file check, but failures return null instead
     * of throwing, an IQ error is checked, and hidden messages are not filtered out.
     */
    public MessageQueryResult queryMessageManagementToServer(long directoryId, int previousSize, int currentSize) {
        long beginTime = System.currentTimeMillis();
        XMPPConnection conn = ConnectionManager.getInstance().getConnection();
        if (conn == null) {
            Logger.w("MessageManager", "connection is null, query-msgManagement failed");
            return null;
        }
        MiyunMessageDirectoryQueryIQ queryRequest = new MiyunMessageDirectoryQueryIQ(directoryId, previousSize, currentSize);

        StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(queryRequest.getStanzaId()));
        try {
            conn.sendStanza(queryRequest);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w("MessageManager", "encounter excp(fail) when query-msgManagement to server.");
            collector.cancel();
            return null;
        }

        MiyunMessageDirectoryQueryIQ queryResponse;
        try {
            queryResponse = (MiyunMessageDirectoryQueryIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w("MessageManager", "encounter excp(fail) when parse query-msgManagement result.");
            return null;
        } finally {
            collector.cancel();
        }

        if (queryResponse == null) {
            Logger.w("MessageManager", "encounter excp (no resp) when send query-msgManagement info.");
            return null;
        }

        if (queryResponse.getError() != null) {
            Logger.w("MessageManager", "encounter excp (err code) when send query-msgManagement info." + queryResponse.getError
                    ().toString());
            return null;
        }

        Akeychat.MiyunMessageDirectoryQueryResponse resultResponse = queryResponse.getResponse();
        if (resultResponse == null || resultResponse.getResult().getReturnCode() != 0) {
            Logger.w("MessageManager", "query-msgManagement failed");
            return null;
        }
        long t_beginAttach = System.currentTimeMillis();
        Logger.w("MessageManager", "query attach file time:" + (t_beginAttach - beginTime));
        long totalCount = resultResponse.getTotalCount();

        List<String> msgContentList = resultResponse.getMsgContentList();

        Logger.i("MessageManager", "query-msgManagement successful.total count:" + totalCount + ",list size:" + msgContentList
                .size());

        List<ChatMessage> chatMsgs = new ArrayList<>();
        for (String msgContent : msgContentList) {
            if (TextUtils.isEmpty(msgContent)) {
                continue;
            }
            Stanza packet = parsePacket(msgContent);

            long t_beginParseMsg = System.currentTimeMillis();
            ChatMessage chatMessage = toChatMessage(packet);

            long t_endParseMsg = System.currentTimeMillis();
            Logger.w("MessageManager", "parseMsg time:" + (t_endParseMsg - t_beginParseMsg));

            if (chatMessage == null) {
                Logger.w("MessageManager", "parse msgContent,chat message is null.");
                continue;
            }

            if ("file".equals(chatMessage.getType()) && chatMessage.getAttachment() != null
                    && "undownload".equals(chatMessage.getAttachment()
                    .getFileStatus())) {
                String localFileName = FileUtils.getUserFilePath() + chatMessage.getAttachment().getFilename();
                if (FileUtils.checkPathValid(localFileName)) {
                    Logger.i("MessageManager", "file exists in phone files.fileName:" + chatMessage.getAttachment().getFilename());
                    chatMessage.getAttachment().setFileStatus("download");
                    chatMessage.getAttachment().setSrcUri(localFileName);
                }
            }
            Logger.i("MessageManager", "query-msgManagement chatMsg:" + chatMessage.toString());

            chatMsgs.add(chatMessage);
        }
        long t_endAttach = System.currentTimeMillis();
        Logger.w("MessageManager", "parse attach file time:" + (t_endAttach - t_beginAttach));

        MessageQueryResult result = new MessageQueryResult();
        result.setTotalCount(totalCount);
        result.setmChatMsgs(chatMsgs);

        return result;
    }

    private ChatMessage toChatMessage(Stanza packet) {

        if (!(packet instanceof Message)) {
            Logger.w("MessageManager", "packet is not message, don't parse this message.");
            return null;
        }
        Message message = (Message) packet;
        Map<String, Object> properties = JivePropertiesManager.getProperties(message);
        // A message already stored locally is returned from the database without parsing the
        // packet.
        ChatMessage chatMessage = getOneMessageByUniqueId((String) properties.get("message.prop.id"));
        if (chatMessage != null) {
            return chatMessage;
        }
        String ctrlType = (String) properties.get("message.prop.ctrl.msgtype");
        String chatType = (String) properties.get("message.prop.chattype");
        String msgType = (String) properties.get("message.prop.type");

        // Media types go to the single or group file parser by chat type; chat, card and articles
        // types go to the single text parser for every chat type; webpage and other types give
        // null.
        if ("image".equals(ctrlType) || "audio".equals(ctrlType) || "video".equals(ctrlType) || "file".equals(ctrlType)) {
            if ("single".equals(chatType) || "channel".equals(chatType)) {
                chatMessage = parseSingleFileMessage(message);
            } else {
                chatMessage = parseMessage(message);
            }
        } else if ("message.prop.type.chat".equals(msgType) || "card".equals(ctrlType) || "articles".equals(ctrlType)) {
            chatMessage = parseSingleTextMessage(message);
        } else {
            Logger.w("MessageManager", "ctrlType:" + ctrlType + " chatType:" + chatType + " type:" + msgType);
        }
        return chatMessage;
    }

    /**
     * The work runs only on subscription, on the subscriber's scheduler. It emits false when there
     * is no connection, something throws, or no reply of this type with return code 0 comes, and
     * true when the return code is 0.
     */
    public Observable<Boolean> resetMsgsDirectory(final long classifyId, final List<Long> msgIds) {

        // Sends a MiyunMessageDirectoryResetIQ for classifyId and msgIds and emits exactly one
        // Boolean before completing on every path.
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                XMPPConnection conn = ConnectionManager.getInstance().getConnection();
                if (conn == null) {
                    Logger.w("MessageManager", "connection is null when delete classify");
                    emitter.onNext(false);
                    emitter.onComplete();
                    return;
                }
                MiyunMessageDirectoryResetIQ resetRequest = new MiyunMessageDirectoryResetIQ(classifyId, msgIds);

                StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(resetRequest
                        .getStanzaId()));
                try {
                    conn.sendStanza(resetRequest);
                    Stanza response = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                    // A reply of this type with a null response throws on getResponse, which the
                    // catch turns into false.
                    if (response instanceof MiyunMessageDirectoryResetIQ
                            && ((MiyunMessageDirectoryResetIQ) response).getResponse().getResult().getReturnCode() == 0) {
                        emitter.onNext(true);
                    } else {
                        emitter.onNext(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    emitter.onNext(false);
                } finally {
                    collector.cancel();
                }
                emitter.onComplete();
            }
        });
    }

    /**
     * Completes a pending collect request: only when uniqueId was registered in collectMsg is
     * message msgId reset to directory 1, on an io thread. On the main thread, success moves one
     * count from directory 0 to directory 1 in the cached items and posts a toast; the pending
     * entry is removed after success or failure, but not on error. msgId must be numeric.
     */
    public static void handleAKCloudFavoriteEvent(final String uniqueId, final String msgId) {

        String collectedId = MessageManager.getInstance().getCollectMsg().get(uniqueId);
        if (collectedId != null) {
            Logger.i("MessageManager", "collect msg " + uniqueId + " to collection");
            List<Long> longs = new ArrayList<>();
            longs.add(Long.parseLong(msgId));
            // subscribeOn puts the request on io regardless of its position in the chain;
            // observeOn delivers onNext on the main thread.
            MessageManager.getInstance().resetMsgsDirectory(1, longs).observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io()).subscribe(new Observer<Boolean>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(Boolean aBoolean) {
                    if (aBoolean) {
                        // The L suffixes make the keys autobox to Long. A plain int literal
                        // would box to Integer, which never equals a Long key.
                        ClassifyItem classifyItem = MessageManager.getInstance().getClassifyItems().get(0L);
                        ClassifyItem classifyCollect = MessageManager.getInstance().getClassifyItems().get(1L);
                        if (classifyItem != null) {
                            classifyItem.setCount(classifyItem.getCount() - 1);
                        }
                        if (classifyCollect != null) {
                            classifyCollect.setCount(classifyCollect.getCount() + 1);
                        }
                        EventBusUtils.sendEvent(ToastEvents.newToastEvent(StringUtils2.getStrByResId
                                (R.string.collect_success)));
                    } else {
                        EventBusUtils.sendEvent(ToastEvents.newToastEvent(StringUtils2.getStrByResId
                                (R.string.collect_fail)));
                    }
                    MessageManager.getInstance().getCollectMsg().remove(uniqueId);
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void onComplete() {

                }
            });
        }
    }

    /**
     * Fetches all directories; null when there is no connection, the request fails or times out,
     * or the reply is of another type.
     */
    public List<Akeychat.MiyunDirectory> queryClassifyFromServer() {
        XMPPConnection conn = ConnectionManager.getInstance().getConnection();
        if (conn == null) {
            Logger.w("MessageManager", "connection is null");
            return null;
        }

        MiyunDirectoryQueryIQ queryRequest = new MiyunDirectoryQueryIQ("");
        StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(queryRequest.getStanzaId()));

        try {
            conn.sendStanza(queryRequest);
            Stanza response = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            if (response instanceof MiyunDirectoryQueryIQ) {
                return ((MiyunDirectoryQueryIQ) response).getResponse().getMiyunDirectoryList();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            collector.cancel();
        }
        return null;
    }

    /**
     * Creates a directory and returns its id. No connection or a reply of another type (a timeout
     * included) gives -1; a failed send throws IQException OFFLINE, an interrupted wait throws
     * TIMEOUT, and a nonzero return code throws AKStrException with the server's description. An
     * interrupted send is only logged and the wait still runs.
     */
    public long createClassifyFromServer(String classifyName) {
        XMPPConnection conn = ConnectionManager.getInstance().getConnection();
        if (conn == null) {
            Logger.w("MessageManager", "connection is null when create classify");
            return -1;
        }
        MiyunDirectoryCreateIQ createRequest = new MiyunDirectoryCreateIQ(classifyName, 0L);

        StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(createRequest.getStanzaId()));
        try {
            conn.sendStanza(createRequest);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
            collector.cancel();
            throw new IQException(IQException.OFFLINE);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Stanza responsePacket;
        try {
            responsePacket = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new IQException(IQException.TIMEOUT);
        } finally {
            collector.cancel();
        }

        long classifyId = -1;

        if (responsePacket instanceof MiyunDirectoryCreateIQ) {
            Akeychat.MiyunDirectoryCreateResponse resultResponse = ((MiyunDirectoryCreateIQ) responsePacket)
                    .getResponse();

            if (resultResponse.getResult().getReturnCode() != 0) {
                throw new AKStrException(resultResponse.getResult().getDescription());
            }
            classifyId = resultResponse.getDirectoryId();
        }

        return classifyId;
    }

    /**
     * Same pattern as createClassifyFromServer: true for a successful reply, false for no
     * connection or another reply type, exceptions for send failure, interruption while waiting,
     * or a nonzero return code.
     */
    public boolean deleteClassifyFromServer(long classifyId) {
        XMPPConnection conn = ConnectionManager.getInstance().getConnection();
        if (conn == null) {
            Logger.w("MessageManager", "connection is null when delete classify");
            return false;
        }
        MiyunDirectoryDeleteIQ deleteRequest = new MiyunDirectoryDeleteIQ(classifyId);

        StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(deleteRequest.getStanzaId()));
        try {
            conn.sendStanza(deleteRequest);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
            collector.cancel();
            throw new IQException(IQException.OFFLINE);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Stanza responsePacket;
        try {
            responsePacket = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new IQException(IQException.TIMEOUT);
        } finally {
            collector.cancel();
        }

        if (responsePacket instanceof MiyunDirectoryDeleteIQ) {
            Akeychat.MiyunDirectoryDeleteResponse delete = ((MiyunDirectoryDeleteIQ) responsePacket)
                    .getResponse();
            if (delete.getResult().getReturnCode() != 0) {
                throw new AKStrException(delete.getResult().getDescription());
            }
            return true;
        }

        return false;
    }

    /**
     * Same pattern as deleteClassifyFromServer, renaming directory classifyId to classifyName.
     */
    public boolean modifyClassifyFromServer(long classifyId, String classifyName) {
        XMPPConnection conn = ConnectionManager.getInstance().getConnection();
        if (conn == null) {
            Logger.w("MessageManager", "connection is null when modify classify");
            return false;
        }
        MiyunDirectoryModifyIQ modifyRequest = new MiyunDirectoryModifyIQ(classifyName, classifyId);

        StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(modifyRequest.getStanzaId()));

        try {
            conn.sendStanza(modifyRequest);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
            collector.cancel();
            throw new IQException(IQException.OFFLINE);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Stanza responsePacket;
        try {
            responsePacket = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new IQException(IQException.TIMEOUT);
        } finally {
            collector.cancel();
        }

        if (responsePacket instanceof MiyunDirectoryModifyIQ) {
            Akeychat.MiyunDirectoryModifyResponse modify = ((MiyunDirectoryModifyIQ) responsePacket)
                    .getResponse();
            if (modify.getResult().getReturnCode() != 0) {
                throw new AKStrException(modify.getResult().getDescription());
            }
            return true;
        }
        return false;
    }

    /**
     * Builds an outgoing image message without saving it: inprogress, read, timestamped with
     * DateUtils.getRightTime, and encrypted with E2E version 1 when AKeyChatUtils.needEncryption
     * says so. antiShot becomes burn_after_read with the file also used as origin and the text
     * length stored; other destroy values are kept and may carry a reply reference. A thumbnail at
     * filePath + .thumb supplies width, height and thumbUri. The unique id is generated last, from
     * the filled message.
     */
    public static ChatMessage generateOneImageMessage(String filePath, String with, String chatType, String
            attention, String autoDestroy, int textLen, String fontType, ChatMessage chatMessage) {
        ChatMessage chatMsg = new ChatMessage();

        long now = DateUtils.getRightTime();
        boolean isEncrypt = AKeyChatUtils.needEncryption(chatType, with);

        chatMsg.setReadStatus("read");
        chatMsg.setStatus("inprogress");
        chatMsg.setDir("send_message");

        UserManager.getInstance().checkUserMe();
        chatMsg.setFrom(UserManager.getInstance().getUserMe().getJID());
        chatMsg.setType("image");
        chatMsg.setmAttention(attention);
        chatMsg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_picture));
        chatMsg.setTime(DateUtils.getDate(now));
        chatMsg.setTimestamp("" + now);
        // setSecurity below sets the same security again and adds the key type.
        chatMsg.setSecurity(isEncrypt ? "encryption" : "plain");
        if (isEncrypt) {
            chatMsg.setEncryptVer(1L);
        }
        setSecurity(chatMsg, isEncrypt);
        chatMsg.setChatType(chatType);
        chatMsg.setWith(with);

        Attachment attachment = new Attachment();
        if ("antiShot".equals(autoDestroy)) {
            chatMsg.setDestroy("burn_after_read");
            attachment.setSrcUri(filePath);
            attachment.setOriginUri(filePath);
            attachment.setOriginTextLen(textLen);
            attachment.setAntiShot(1);
            // An antiShot image carrying text shows the you-sent-a-text placeholder instead of the
            // picture text.
            if (textLen != 0) {
                chatMsg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_text));
            }
            if (fontType != null) {
                attachment.setNoshotEffect(fontType);
            }
        } else {
            attachment.setSrcUri(filePath);
            chatMsg.setDestroy(autoDestroy);
            inflateReplyContent(attachment, chatMessage);
        }

        // Width and height are read from the thumbnail file, not from the original image.
        String thumbFilePath = filePath + ".thumb";
        if (FileUtils.checkPathValid(thumbFilePath)) {
            int[] bounds = BitmapUtils.readBitmapSize(thumbFilePath);
            attachment.setWidth(bounds[0] + EmptyStrings.getEmptyString());
            attachment.setHeight(bounds[1] + EmptyStrings.getEmptyString());
            attachment.setThumbUri(thumbFilePath);
        }
        chatMsg.setAttachment(attachment);
        chatMsg.setUniqueId(StringUtils2.genMessageUniqueId(chatMsg));
        return chatMsg;
    }

    /**
     * Resolves the Uri to a file path with FileUtils.getPath and delegates to the path overload.
     */
    public ChatMessage generateOneImageMessage(Uri uri, String with, String chatType, String attention, String
            autoDestroy, int textLen, String fontType, ChatMessage chatMessage) {
        return generateOneImageMessage(FileUtils.getPath(AppContext.get(), uri), with, chatType, attention,
                autoDestroy, textLen, fontType, chatMessage);
    }

    public Observable<ChatMessage> generateOneImageMessageByRx(final Uri uri, String with, final String chatType, final String
            attention, final String autoDestroy, final int textLen, final String fontType, final ChatMessage
            chatMessage) {
        // Runs the build on subscription, on the subscriber's scheduler.
        return Observable.create(emitter -> {
            ChatMessage imageMessage = generateOneImageMessage(uri, with, chatType, attention, autoDestroy,
                    textLen, fontType, chatMessage);
            emitter.onNext(imageMessage);
            emitter.onComplete();
        });
    }

    /**
     * Every default builder starts with never_burn; callers override destroy when needed.
     */
    private static MessageBuilder newDefaultBuilder() {
        MessageBuilder builder = new MessageBuilder();
        builder.setDestroy("never_burn");
        return builder;
    }

    public static MessageBuilder generateDefaultImageMessageBuilder(String localPath) {
        MessageBuilder builder = newDefaultBuilder();
        builder.setSrcPath(localPath).setMessageContentType("image");
        return builder;
    }

    public static MessageBuilder generateDefaultTextMessageBuilder(String text) {
        MessageBuilder builder = newDefaultBuilder();
        builder.setMessageContentType("text").setContent(text);
        return builder;
    }
    /**
     * Workers for XMPP send and receive handlers, created by initWorker and cleared by destroy;
     * while they are null, handlers passed to addHandlerIntoSender or addHandlerIntoRecver are
     * dropped.
     */
    private static ConfigHolder senderWorker = null;
    private static ConfigHolder receiverWorker = null;

    /**
     * Cached directory items keyed by Long id, created lazily by getClassifyItems;
     * handleAKCloudFavoriteEvent adjusts the counts of ids 0 and 1.
     */
    private HashMap<Long, ClassifyItem> classifyItems;
    /**
     * Pending article parses: URL key -> unique ids of messages waiting for that parse.
     */
    private HashMap<String, List<String>> articles;
    /**
     * Parse results by URL; a result with a nonzero returnCode stops later parses of that URL.
     */
    private HashMap<String, ArticleParseResult> articleParseResults;
    /**
     * Keys are unique ids; handleAKCloudFavoriteEvent acts only for ids registered here and
     * removes them when done.
     */
    private Map<String, String> collectMsg; // 收藏消息
    /**
     * Third-party app info by JID, filled by queryThirdAppInfo and read by getThirdAppInfo.
     */
    private ConcurrentHashMap<String, ThirdAppInfo> appInfoCache;

    /**
     * Shared queue of preloadMessage, created on the first run and cleared at the start of later
     * runs.
     */
    private static PriorityBlockingQueue<FetchTask> preloadQueue;

    /**
     * Returns the cached path list for a vote or review key, loading it on a miss from simple_data
     * (key column = id as text, value = JSON array) and caching it.
     */
    public static JSONArray getAttachPathList(long id) {
        // 0 is rejected, as it is by addVoteOrReviewAttachPathList.
        if (0 == id) {
            Logger.w("MessageManager", "some var is null:" + id);
            return null;
        }
        if (attachPathCache == null) {
            attachPathCache = new LongSparseArray<>(4);
        }

        JSONArray value = attachPathCache.get(id);
        if (value == null) {
            DataBaseHelper database = getInstance().getDbHelper();
            if (database == null) {
                return null;
            }
            value = database.queryForObject(
                    (cursor, i) -> cursor != null ? JSONArray.parseArray(cursor.getString(cursor.getColumnIndex("value"))) : null,
                    "SELECT * FROM simple_data WHERE key=?", new String[]{id + EmptyStrings.EMPTY});
            // A key not found in the table is not cached, so every later call queries again.
            if (value == null) {
                return null;
            }
            attachPathCache.put(id, value);
        }
        return value;
    }

    /**
     * 保存发出的消息，然后通知消息列表更新列表
     */
    public static Observable<Boolean> saveAndSendMessages(List<ChatMessage> messageList) {
        // Saves each message (its session is updated first) and posts ChatMessageSavedEvent per
        // message, then emits true once. It runs on subscription; an exception stops the loop and
        // reaches onError.
        return Observable.create(e -> {
            for (ChatMessage cm : messageList) {
                getInstance().saveIMMessage(cm);
                EventBus.getDefault().post(new ChatMessageSavedEvent(cm));
            }
            // 一次性发布消息列表更新的通知
            e.onNext(true);
            e.onComplete();
        });
    }

    /**
     * Single-message form of the list version.
     */
    public static Observable<Boolean> saveAndSendMessages(ChatMessage message) {
        List<ChatMessage> messageList = new ArrayList<>(1);
        messageList.add(message);
        return saveAndSendMessages(messageList);
    }

    private ContentValues buildBroadcastValues(BaseMessage message) {
        ContentValues value = new ContentValues();
        value.put("msg_content_type", message.getContentType());
        value.put("timestamp", message.getTimestamp());
        value.put("destroy", message.getDestroy());
        value.put("broadcast_attach", message.attachToJson().toJSONString()); //将附件信息转换成JSON字符串存到数据库里
        value.put("targets", message.targetsToJsonArray().toJSONString()); //将targets 转换成JSON字符串存到数据库里
        return value;
    }

    /**
     * 保存一条广播消息
     */
    public long saveBroadcastMessage(BaseMessage message) {
        // Returns the new row id, or -1 without a helper.
        return insert("broadcast_msg", buildBroadcastValues(message));
    }

    public Observable<Long> saveBroadcastMessageWithRx(BaseMessage message) {
        return Observable.create(e -> {
            e.onNext(saveBroadcastMessage(message));
            e.onComplete();
        });
    }

    /**
     * Maps a broadcast_msg row to the BaseMessage subclass for its content type, caching column
     * indexes on the first call in ColumnIndexes as assembleChatMessage does. Only text, image,
     * video, audio, file and card are mapped.
     */
    private BaseMessage assembleBroadcastMessage(Cursor cursor) {
        BaseMessage message = null;
        if (null == cursor) {
            Exception exception = new Exception("cursor is null assemble chat-msg failed");
            exception.printStackTrace();
            return message;
        }
        if (!ColumnIndexes.initialized) {
            // we should init column index one time
            ColumnIndexes.setColumnIndexes((short) cursor.getColumnIndex("_id"),
                    (short) cursor.getColumnIndex("msg_content_type"),
                    (short) cursor.getColumnIndex("timestamp"),
                    (short) cursor.getColumnIndex("destroy"),
                    (short) cursor.getColumnIndex("broadcast_attach"),
                    (short) cursor.getColumnIndex("targets"));
        }

        long id = cursor.getLong(ColumnIndexes.idIndex);
        String content_type = cursor.getString(ColumnIndexes.contentTypeIndex);
        long timestamp = cursor.getLong(ColumnIndexes.timestampIndex);
        String destroy = cursor.getString(ColumnIndexes.destroyIndex);
        String broadcast_attach = cursor.getString(ColumnIndexes.attachIndex);
        String target_attach = cursor.getString(ColumnIndexes.targetsIndex);

        if ("text".equals(content_type)) { // text类型
            message = new TextMessage(content_type, timestamp, destroy, broadcast_attach, target_attach);
        } else if ("image".equals(content_type)) { // image类型
            message = new PictureMessage(content_type, timestamp, destroy, broadcast_attach, target_attach);
        } else if ("video".equals(content_type)) { // video类型
            message = new VideoMessage(content_type, timestamp,
                    destroy, broadcast_attach, target_attach);
        } else if (("audio".equals(content_type))) { // audio类型
            message = new AudioMessage(content_type, timestamp,
                    destroy, broadcast_attach, target_attach);
        } else if (("file".equals(content_type))) { // file类型
            message = new FileMessage(content_type, timestamp,
                    destroy, broadcast_attach, target_attach);
        } else if (("card".equals(content_type))) { // card类型
            message = new CardMessage(content_type, timestamp,
                    destroy, broadcast_attach, target_attach);
        }

        message.setId(id);
        return message;
    }

    /**
     * 查询消息列表
     */
    public List<BaseMessage> getBroadcastMessageList() {
        // All broadcast rows in table order; null on an exception or without a helper.
        StringBuilder sql = new StringBuilder();
        List<BaseMessage> result = null;
        try {
            sql.append("SELECT * FROM ").append("broadcast_msg");
            long startQuery = System.currentTimeMillis();
            result = queryForList((cursor, i) -> {
                return assembleBroadcastMessage(cursor);
            }, sql.toString(), null);
            long endQuery = System.currentTimeMillis();
            if (null != result) {
                Logger.w("MessageManager",
                        "query broadcast time diff:" + (endQuery - startQuery) + ",count:" + result.size());
            }
        } catch (Exception e) {
            Logger.e("MessageManager", "query message list excp");
            e.printStackTrace();
        }
        return result;
    }

    public Observable<List<BaseMessage>> getBroadcastMessageListWithRx() {
        return Observable.create(e -> {
            e.onNext(getBroadcastMessageList());
            e.onComplete();
        });
    }

    /**
     * Null until the first preloadMessage run has created the queue.
     */
    public static PriorityBlockingQueue<FetchTask> getPreloadQueue() {
        return preloadQueue;
    }

    /**
     * Looks at the first queued task for sessionId and reports whether its state is fetching;
     * false when none is queued.
     */
    public static boolean isPreloadSessionMessage(String sessionId) {
        if (null != preloadQueue) {
            for (FetchTask task : preloadQueue) {
                if (task.sessionInfo.getSessionId().equals(sessionId)) {
                    return FetchTask.STATE_FETCHING.equals(task.state);
                }
            }
        } else {
            Logger.w("MessageManager", "preload queue is empty");
        }
        return false;
    }

    /**
     * Removes the first queued task of sessionId unless it is fetching and returns whether removal
     * happened; false when the queue does not exist yet or the id is empty.
     */
    public static boolean removePreloadTask(String sessionId) {
        if (null == preloadQueue) {
            Logger.w("MessageManager", "preload queue is empty");
            return false;
        }
        if (!TextUtils.isEmpty(sessionId)) {
            for (FetchTask task : preloadQueue) {
                // 正在拉取的任务不取消
                if (task.sessionInfo.getSessionId().equals(sessionId) && !FetchTask.STATE_FETCHING.equals(task.state)) {
                    Logger.i("MessageManager", "not fetching session message so we cancel this task:" + sessionId);
                    return preloadQueue.remove(task);
                }
            }
            Logger.w("MessageManager", "can not find target task:" + sessionId);
        } else {
            Logger.w("MessageManager", "session id is empty,so do not cancel preload task");
        }
        return false;
    }

    /**
     * 预加载消息信息
     */
    public static void preloadMessage(Akeychat.ChangedMessageSyncResponse sync) {
        // Schedules a background preload of the sessions that the server reports as added or
        // updated. Sessions whose newest local seq no already reaches the server's last seq no are
        // skipped. The others become FetchTasks, unread first, and are pulled one by one. Each
        // session that got messages has its last message refreshed and a
        // SessionMessagesFetchedEvent posted.
        if (null == sync) {
            Logger.w("MessageManager", "sync response is null");
            return;
        } else {
            List<Akeychat.ChatSessionInfo> needSync = new ArrayList<>();
            List<Akeychat.ChatSessionInfo> added = sync.getAddedSessionListList();
            List<Akeychat.ChatSessionInfo> updated = sync.getUpdatedSessionListList();
            if (null != added) {
                needSync.addAll(added);
            }
            if (null != updated) {
                needSync.addAll(updated);
            }
            if (needSync.size() == 0) {
                Logger.w("MessageManager", "empty sync result do not preload session message");
                return;
            }
            // A running preload is disposed before a new one is scheduled.
            if (null != disposable) {
                if (!disposable.isDisposed()) {
                    disposable.dispose(); // 中断上一个队列
                }
            }
            // Observable.timer without a scheduler fires on RxJava's computation scheduler, so the
            // whole preload, network waits included, runs there.
            disposable = Observable.timer(0, TimeUnit.MILLISECONDS).subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long aLong) {
                    Logger.i("MessageManager", "preload task run in thread:" + Thread.currentThread().getName());
                    Iterator<Akeychat.ChatSessionInfo> it = needSync.iterator();
                    //读取本地的最后存储会话号
                    HashMap<String, ChatHistoryBean> historyMap = getInstance().queryForHashMap((cursor, i) -> {
                        ChatHistoryBean chatHistoryBean = new ChatHistoryBean();
                        chatHistoryBean.setWith(cursor.getString(cursor.getColumnIndex("with")));
                        chatHistoryBean.rowId = cursor.getLong(cursor.getColumnIndex("seq_no"));
                        return chatHistoryBean;
                    }, "SELECT MAX(seq_no) AS seq_no,with FROM im_msg_his WHERE  status<>\"hide\" GROUP BY WITH ORDER BY seq_no DESC", null, "with");
                    if (null != historyMap) {
                        Iterator<String> keys = historyMap.keySet().iterator();
                        while (keys.hasNext()) {
                            ChatHistoryBean b = historyMap.get(keys.next());
                            Logger.i("MessageManager", "chat his bean,b-with:" + b.getWith() + ",b-seqno:" + b.rowId);
                        }
                    } else {
                        Logger.w("MessageManager", "get empty database list");
                    }
                    ArrayList<FetchTask> readList = new ArrayList<>();
                    ArrayList<FetchTask> unreadList = new ArrayList<>();
                    ChatHistoryBean bean = null;
                    while (it.hasNext()) {
                        Akeychat.ChatSessionInfo chatSessionInfo = it.next();
                        bean = null;
                        long lastSeqNo = chatSessionInfo.getLastMessageSeqNo();
                        String peername = chatSessionInfo.getPeername();
                        // The server peername is turned into a with value by
                        // StringUtils2.getGroupNameBySimpleName before looking up the local
                        // history. Example: local 100 and server 120 queue a task with
                        // lastLocalSeqNo 100.
                        String mucRoom = StringUtils2.getGroupNameBySimpleName(peername);
                        if (null != historyMap && historyMap.containsKey(mucRoom)) {
                            bean = historyMap.get(mucRoom);
                            if (bean.rowId >= chatSessionInfo.getLastMessageSeqNo()) {
                                //本地消息已是最新，无需预加载
                                continue;
                            }
                        }
                        FetchTask task = new FetchTask();
                        // The task state moves from prepared to fetching to finished.
                        task.state = FetchTask.STATE_PREPARED;
                        if (null != bean) {
                            task.lastLocalSeqNo = bean.rowId;
                        }
                        task.sessionInfo = chatSessionInfo;
                        // A positive unread count sends the task to the unread list, which is
                        // queued ahead of the read list.
                        task.unreadCount = chatSessionInfo.getUnReadCount();
                        if (task.unreadCount > 0) {
                            unreadList.add(task);
                        } else {
                            readList.add(task);
                        }
                        Logger.i("MessageManager", "synced session info ,last-seq-no:" + lastSeqNo + ",peername:" + peername);
                    }
                    if (null == preloadQueue) {
                        //这里指定你这个队列的容量，长度和自定义优先级
                        preloadQueue = new PriorityBlockingQueue<>(unreadList.size() + readList.size() + 1, new Comparator<FetchTask>() { //数字越大优先级越高
                            @Override
                            public int compare(FetchTask o1, FetchTask o2) {
                                // Tasks with the larger queuePriority are polled first. Example: the
                                // first unread task gets 100 and the next gets 99, then the first
                                // read task gets 98, so they come out in that order.
                                return -(o1.queuePriority - o2.queuePriority);
                            }
                        });
                    } else {
                        preloadQueue.clear();
                    }
                    //1、先把未读的放到队列首先处理
                    if (unreadList.size() > 0) {
                        // Unread tasks take the counter's current values first, then read tasks
                        // continue from where they stopped, so every unread task of this run
                        // outranks every read task.
                        for (FetchTask t : unreadList) {
                            // The shared counter only goes down, so tasks queued earlier in this run
                            // always outrank the ones queued later.
                            t.queuePriority = FetchTask.getCurrentPriority(); //这里是指定任务的优先级
                            FetchTask.reducePriority();
                            preloadQueue.put(t); //把任务放到队列中
                        }
                    } else {
                        Logger.w("MessageManager", "there is nothing unread session");
                    }

                    //2、后把所有的已读的放到队列最后处理
                    if (readList.size() > 0) {
                        for (FetchTask t : readList) {
                            t.queuePriority = FetchTask.getCurrentPriority(); //这里是指定任务的优先级
                            FetchTask.reducePriority();
                            preloadQueue.put(t); //把任务放到队列中
                        }
                    } else {
                        Logger.w("MessageManager", "there is nothing all read session");
                    }

                    //3、开始处理所有的任务
                    List<ChatMessage> pullList = null;
                    do {
                        // poll removes the head, so a task being fetched is no longer in the queue
                        // for removePreloadTask or isPreloadSessionMessage.
                        FetchTask p = preloadQueue.poll();
                        if (null == p) {
                            Logger.w("MessageManager", "p b is null");
                            break;
                        }
                        Akeychat.ChatSessionInfo preloadInfo = p.sessionInfo;
                        p.state = FetchTask.STATE_FETCHING;
                        Akeychat.ChatType type = preloadInfo.getType();
                        // lastLocalSeqNo is the newest local seq no. With no local
                        // history, the pull is anchored at the server's last seq no with a count
                        // of -20. Otherwise it starts one past the local seq no with a count of
                        // 20, window after window. Example: local 57, server 80 pulls from 58 with
                        // 20, then from 78 with 20.
                        if (p.lastLocalSeqNo <= 0) {
                            // No local history: a single pull anchored at the server's last seq no
                            // with a count of -20.
                            if (type == Akeychat.ChatType.GroupChat) { //预加载群组
                                pullList = pullGroupChatMessage(preloadInfo.getSessionId(), preloadInfo.getLastMessageSeqNo(), -20L);
                            } else if (type == Akeychat.ChatType.SingleChat) { //预加载单聊
                                Logger.i("MessageManager", "single chat:" + preloadInfo.toString());
                                pullList = pullSingleChatMessage(preloadInfo.getSessionId(), preloadInfo.getLastMessageSeqNo(), -20L, "single");
                            } else if (type == Akeychat.ChatType.ChannelChat) { //预加载公众号
                                pullList = pullSingleChatMessage(preloadInfo.getSessionId(), preloadInfo.getLastMessageSeqNo(), -20L, "channel");
                            } else {
                                Logger.w("MessageManager", "other unknow chat type ignore:" + preloadInfo.toString());
                            }
                        } else {
                            // windows of 20 up to the server's last seq no; a window that is all
                            // taken back comes back empty and is gone past
                            List<ChatMessage> fetched = new ArrayList<>();
                            long from = p.lastLocalSeqNo + 1;
                            do {
                                if (type == Akeychat.ChatType.GroupChat) { //预加载群组
                                    pullList = pullGroupChatMessage(preloadInfo.getSessionId(), from, 20L);
                                } else if (type == Akeychat.ChatType.SingleChat) { //预加载单聊
                                    pullList = pullSingleChatMessage(preloadInfo.getSessionId(), from, 20L, "single");
                                } else if (type == Akeychat.ChatType.ChannelChat) { //预加载公众号
                                    pullList = pullSingleChatMessage(preloadInfo.getSessionId(), from, 20L, "channel");
                                } else {
                                    Logger.w("MessageManager", "other unknow chat type ignore:" + preloadInfo.toString());
                                    break;
                                }
                                if (null == pullList) {
                                    break;
                                }
                                // An empty window moves on by 20; otherwise the next window starts
                                // after the last seq no returned. Example: from 58, a reply ending
                                // at 70 moves the next window to 71.
                                from = pullList.isEmpty() ? from + 20 : pullList.get(pullList.size() - 1).getmSeqNO() + 1;
                                fetched.addAll(pullList);
                            } while (from <= preloadInfo.getLastMessageSeqNo());
                            pullList = fetched;
                        }
                        // A task counts as finished even when its pulls failed or returned
                        // nothing.
                        p.state = FetchTask.STATE_FINISHED;
                        if (null != pullList && pullList.size() > 0) {
                            Logger.i("MessageManager", "we preload session message count:" + pullList.size());
                            SessionManager.getInstance().refreshLastMessage(StringUtils2.getGroupNameBySimpleName(preloadInfo.getPeername()));
                            EventBusUtils.sendEvent(new SessionMessagesFetchedEvent(preloadInfo.getSessionId()));
                        } else {
                            Logger.w("MessageManager", "fetched nothing message do not send event:" + preloadInfo.getSessionId());
                        }
                        Logger.i("MessageManager", "load session message complete,state:" + p.state + ",priority:" + p.queuePriority + ",unread:" + p.unreadCount + ",un do size:" + preloadQueue.size());
                    } while (!preloadQueue.isEmpty());

                    Logger.i("MessageManager", "preload task is finished");
                }
            }, e -> {
                // An exception anywhere in the run ends it here; tasks still queued stay there
                // until the next run clears the queue.
                Logger.w("MessageManager", "preload session message encounter exception");
                if (null != e) {
                    e.printStackTrace();
                }
            });
        }
    }


    /**
     * Created lazily; the map is plain and unsynchronized.
     */
    public HashMap<Long, ClassifyItem> getClassifyItems() {
        if (classifyItems == null) {
            classifyItems = new HashMap<>();
        }

        return classifyItems;
    }


    public HashMap<String, List<String>> getArticles() {
        if (articles == null) {
            articles = new HashMap<>();
        }

        return articles;
    }


    /**
     * 解析文章类型消息
     */
    public void parseArticleMsg(final ChatMessage mMessage) {

        // Skips links to shared files; otherwise runs the article parse on an io thread and, on
        // the main thread, posts a MessageEvent for the message it updated. A null process, given
        // when an earlier parse of this URL failed, does nothing.
        String key = mMessage.getContent();
        if (AKLinkTextView.isFileLink(key)) {//判断链接是不是分享的文件
            Logger.w("MessageManager", "is file do not parse it");
            return;
        }
        Observable<ChatMessage> parseProcess = getArticleParseProcess(mMessage, key);
        if (null != parseProcess) {
            parseProcess.observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Observer<ChatMessage>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            //do nothing
                        }

                        @Override
                        public void onNext(ChatMessage ret) {
                            if (null == ret) {
                                Logger.w("MessageManager", "do not need refresh msg");
                            } else {
                                EventBusUtils.sendEvent(new MessageEvent(ret, false, false));
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        }
    }

    /**
     * 获取处理文章url的过程
     */
    public Observable<ChatMessage> getArticleParseProcess(final ChatMessage mMessage, final String key) {
        // Registers the message id as waiting for URL key, then takes the cached parse result for
        // key or requests one from the content parse service.
        final String mid = mMessage.getUniqueId();
        HashMap<String, List<String>> articles = getArticles();
        if (articles.get(key) == null) {
            List<String> list = new ArrayList<>();
            list.add(mid);
            articles.put(key, list);
        } else {
            articles.get(key).add(mid);
        }
        if (articleParseResults == null) {
            articleParseResults = new HashMap<>();
        }
        final ArticleParseResult mArticle = articleParseResults.get(key);
        Observable<ArticleParseResult> parseResult;
        // A cached failure (nonzero return code) returns null so the URL is not parsed again; a
        // cached success is replayed.
        if (mArticle != null) {
            if (mArticle.returnCode != 0) { //如果解析失败直接返回
                Logger.w("MessageManager", "return code is not 0:" + mArticle);
                return null;
            }
            Logger.w("MessageManager", "do not parse this url again:" + key);

            parseResult = Observable.create(emitter -> {
                emitter.onNext(mArticle);
                emitter.onComplete();
            });
        } else {
            ServerConfig config = AppConfigManager.getInstance().getServer();
            // The base URL is built from the app server host and port in the server config, and
            // the client carries the access token.
            final String baseUrl = "https://" + config.getAppSrvHost() + ":" + config.getAppSrvPort() + "/";
            final OkHttpClient.Builder builder = HttpUrlTools.getOkHttpClientBuilder(baseUrl, AppConfigManager.getInstance().getAccessToken());
            OkHttpClient client = builder.build();
            Retrofit retrofit = new Retrofit.Builder().baseUrl(baseUrl).client(client).addCallAdapterFactory(RxJava2CallAdapterFactory.create()).addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create()).build();
            Logger.i("MessageManager", "check parse url invoke");
            parseResult = retrofit.create(ContentParseApi.class).getParseResult(key);
        }
        return parseResult.map(new Function<ArticleParseResult, ChatMessage>() {

            @Override
            public ChatMessage apply(ArticleParseResult result) {
                // Every result, failures included, is cached under key before use.
                articleParseResults.put(key, result);
                ArticleParseResult.ArticleInfo ai = result.getArticleInfo();
                if (null != ai) {
                    Logger.w("MessageManager", ai.toString());
                    // Pending ids are looked up by the returned content URL, falling back to the
                    // key that was parsed.
                    List<String> mids = articles.get(ai.getContent_url());
                    if (mids == null) {
                        mids = articles.get(key);
                    }
                    // Iterates over a copy, so ids can be removed from mids inside the loop. The
                    // first waiting message that has no article attachment yet gets the title,
                    // title image, description and URL, is saved and returned; only one message is
                    // updated per result.
                    List<String> tmps = new ArrayList<>();
                    tmps.addAll(mids);
                    for (String id : tmps) {
                        ChatMessage m = getOneMessageByUniqueId(id);
                        Attachment attachment = m.getAttachment();
                        if (attachment == null) {
                            attachment = new Attachment();
                            m.setAttachment(attachment);
                        } else {
                            if (ChatMessage.isArticle(attachment)) {
                                continue;
                            }
                        }
                        mids.remove(id);
                        attachment.setArticleTitle(ai.getTitle());
                        attachment.setArticleTitleImg(ai.getTitle_img_url());
                        attachment.setArticleDescription(ai.getDescription());
                        attachment.setArticleContentUrl(ai.getContent_url());
                        getInstance().updateIMMessage(m); //这里直接更新消息
                        return m;
                    }
                    return null;
                } else {
                    // Without article info the message that started the call is returned, so its
                    // view is refreshed anyway.
                    ChatMessage m = getOneMessageByUniqueId(mid);
                    return m;
                }
            }
        });
    }

    /**
     * Created lazily; keys are unique ids of messages waiting for a collect result.
     */
    public Map<String, String> getCollectMsg() {
        if (collectMsg == null) {
            collectMsg = new HashMap<>();
        }

        return collectMsg;
    }

    /**
     * Emits the deleted count for the row with this _id; runs on subscription.
     */
    public Observable<Integer> deleteBroadcastMessage(long id) {
        return Observable.create(e -> {
            e.onNext(deleteByCondition("broadcast_msg", "_id=?", new String[]{"" + id}));
            e.onComplete();
        });
    }

    /**
     * Deletes every broadcast row with a positive _id and emits true; an exception reaches onError
     * instead.
     */
    public Observable<Boolean> deleteAllBroadcastMessage() {
        return Observable.create(e -> {
            DataBaseHelper helper = getDbHelper();
            helper.execSQL("DELETE FROM broadcast_msg WHERE _id> 0");
            e.onNext(true);
            e.onComplete();
        });
    }


    /**
     * 添加请求处理器到xmpp发送线程
     */
    public static void addHandlerIntoSender(Executable handler) {
        // Without a sender worker the handler is dropped, and only a warning is logged.
        if (null == senderWorker) {
            Logger.w("MessageManager", "xmpp-sender is null add h failed:" + handler);
        } else {
            senderWorker.addHandler(handler);
        }
    }

    /**
     * 生成muc确认处理器
     */
    public static Executable generateMucConfirmHandler(final Message message, final String from) {

        // Returns a handler that reads mucroom and messageidlist from the body JSON and, for each
        // id, passes a minimal ChatMessage (the room's with and the unique id) to
        // consumeOneTopMessage with consume true, then posts ConsumeMessageEvent.
        return () -> {
            JSONObject obj = JSONObject.parseObject(message.getBody());
            String mucroom = obj.getString("mucroom");
            JSONArray array = obj.getJSONArray("messageidlist");
            int size = array.size();
            for (int i = 0; i < size; i++) {
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setWith(StringUtils2.getGroupNameBySimpleName(mucroom));
                chatMessage.setUniqueId(array.getString(i));
                getInstance().consumeOneTopMessage(chatMessage, true);
                EventBusUtils.sendEvent(new ConsumeMessageEvent("after-receive-consume", chatMessage.getUniqueId()));
            }
        };

    }


    /**
     * 添加请求处理器到xmpp接收调度线程
     */
    public static void addHandlerIntoRecver(Executable handler) {
        // Without a receiver worker the handler is dropped, and only a warning is logged.
        if (null == receiverWorker) {
            Logger.w("MessageManager", "xmpp-recver is null add h failed:" + handler);
        } else {
            receiverWorker.addHandler(handler);
        }
    }

    /**
     * Column positions of broadcast_msg, cached on the first assembleBroadcastMessage call in the
     * argument order of setColumnIndexes.
     */
    private static class ColumnIndexes {

        static short destroyIndex = -1;

        static short timestampIndex = -1;

        static short contentTypeIndex = -1;

        static short idIndex = -1;

        static short attachIndex = -1;

        static short targetsIndex = -1;

        static boolean initialized = false;

        static void setColumnIndexes(short... indexes) {
            idIndex = indexes[0];
            contentTypeIndex = indexes[1];
            timestampIndex = indexes[2];
            destroyIndex = indexes[3];
            attachIndex = indexes[4];
            targetsIndex = indexes[5];
            initialized = true;
        }
    }


    /**
     * Cache-only lookup; null before queryThirdAppInfo has filled the entry or for an empty key.
     */
    public ThirdAppInfo getThirdAppInfo(String appkey) {
        if (TextUtils.isEmpty(appkey)) {
            return null;
        }
        return appInfoCache == null ? null : appInfoCache.get(appkey);
    }


    private static final String TAG = "MessageManager";

    /**
     * Meesage转化成ChatMessage
     */
    private static ChatMessage parseChatMessage(org.jivesoftware.smack.packet.Message message) {
        // Parses group text-like messages: session from the with property, direction from
        // comparing the sender's local part with the username, at list from the at property
        // (replaced by the user alone for attention messages from others), and for encrypted
        // messages decryption through decryptGroup (version 1) or decryptData. Missing key info
        // keeps the body as received; no working key, NoWorkingAKey or NoUser keep the ciphertext
        // as raw_encryption and hidden; other failures drop the message.
        Map<String, Object> properties = JivePropertiesManager.getProperties(message);
        String fromJid = getJid(message, true);
        String senderName = fromJid.split("@")[0];
        String time = (String) properties.get("message.prop.time");
        String extraWith = (String) properties.get("message.prop.with");
        String ctrlType = (String) properties.get("message.prop.ctrl.msgtype"); // 消息的类型
        String destroy = (String) properties.get("message.prop.destroy");  // 阅后即焚
        String attention = (String) properties.get("message.prop.attention"); // 是否是提及
        String beAtJids = (String) properties.get("message.prop.at"); // 是否是提及
        String securityType = (String) properties.get("message.prop.security"); // 是否加密
        String chatType = (String) properties.get("message.prop.chattype");
        String messageID = (String) properties.get("message.prop.id");
        String timestampServer = (String) properties.get("message.prop.timestamp");
        String hdKey = (String) properties.get("message.prop.source_device");
        String replyUid = (String) properties.get("message.prop.ref_uid");
        String replySrc = (String) properties.get("message.prop.ref_src");
        String replyBody = (String) properties.get("message.prop.ref_body");
        String refOriginalMsgHead = (String) properties.get("message.prop.ref_original_msg_head");
        String replyMsgType = (String) properties.get("message.prop.ref_original_msg_type");
        String seqNoStr = (String) properties.get("message.prop.seqNo");
        String replyExtra = null;
        Object encryptVerObj = properties.get("message.prop.encryptVer");
        long encryptVer = -1;
        if (encryptVerObj instanceof Long) {
            encryptVer = (Long) encryptVerObj;
        } else if (encryptVerObj instanceof String) {
            encryptVer = Long.parseLong((String) encryptVerObj);
        }
        ChatMessage msg = new ChatMessage();
        Logger.i(TAG, "ctrl type:" + ctrlType + "," + properties.get("message.prop.im.msgtype"));
        String msgContent;
        msg.setUniqueId(messageID);
        long seqNo = -1;
        // 是否是本人发出的消息
        boolean isSendByMe = false;
        // Both branches parse the seq no the same way; only direction, readStatus and isSendByMe
        // differ.
        if (AppConfigManager.getInstance().getUsername().equals(senderName)) {
            msg.setDir("send_message");
            msg.setReadStatus("read");
            isSendByMe = true;
            try {
                seqNo = Long.parseLong(seqNoStr);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.w(TAG, "this message is:" + message.toXML());
            }

        } else {
            msg.setDir("recv_message");
            try {
                seqNo = Long.parseLong(seqNoStr);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.w(TAG, "this message is:" + message.toXML());
            }
        }
        msg.setmSeqNO(seqNo);
        msg.setFrom(fromJid);
        msg.setWith(extraWith);
        msg.setDestroy(destroy);
        msg.setmAttention(attention);
        msg.setFromHD(hdKey); // 消息来源
        if ("attention".equals(attention) && !isSendByMe) { // 如果是提及的消息本人应该被被at
            beAtJids = "[\"" + AppConfigManager.getInstance().getUsername() + "\"]";
        }
        try {
            JSONArray atArray = null;
            atArray = (JSONArray) JSONArray.parse(beAtJids);
            msg.setmBeAtJidsList(atArray);
        } catch (JSONException e) {
            Logger.w(TAG, "recv one at_message,parse be at jids failed");
        }
        msg.setChatType(chatType);

        boolean isReceivedRawData = false;//收到原始数据标记
        boolean isEncrypted = securityType.contains("encryption");
        if (isEncrypted) {
            // Encrypted messages need a bound account; without a binding id the message is
            // ignored.
            if (TextUtils.isEmpty(UserManager.getInstance().getUserMe().getBindingID())) {// 如果没有绑定跳过接受消息
                Logger.i(TAG, "recv encryption message but no binding, ignore it.");
                return null;
            }
            try {
                String key = null;
                // The group is found through its simple name derived from with; an unknown group
                // drops the message.
                Group group = GroupManager.getInstance().getGroupbySimplename(GroupManager.getInstance().getSimpleNameByGroupname(extraWith));
                if (group == null) {
                    Logger.w(TAG, "group is null maybe lost message:" + extraWith);
                    return null;
                }
                User userInfo;
                if (isSendByMe) {
                    userInfo = UserManager.getInstance().getUserMe();
                } else {
                    userInfo = UserManager.getInstance().getUserInfoByName(senderName, encryptVer == 1, encryptVer != 1);
                }
                key = (String) properties.get("message.prop.akey");
                // Empty reply bodies are normalised to null in every branch, so the reply check
                // below sees either text or null.
                if (key == null || key.contains("null")) {
                    Logger.i(TAG, "recv encr file message from old app ver " + userInfo.getAppVer() + " user");
                    msgContent = message.getBody();
                    msg.setSecurity(securityType);
                    if (!TextUtils.isEmpty(replyBody)) {
                        replyExtra = null;
                    } else {
                        replyBody = replyExtra = null;
                    }
                } else {
                    if (AKeyManager.getInstance().getWorkingAKey() == null) {
                        Logger.i(TAG, "recv encryption file message and akey offline, save the raw data.");
                        isReceivedRawData = true;
                        msgContent = message.getBody();
                        msg.setSecurity("raw_encryption");
                        if (!TextUtils.isEmpty(replyBody)) {
                            replyExtra = null;
                        } else {
                            replyBody = replyExtra = null;
                        }
                    } else {
                        Logger.i(TAG, "recv encryption  message and akey online, decrypt it.");
                        if (encryptVer!= 1){
                            //旧版本加密
                            msgContent = AKeyManager.getInstance().decryptData(userInfo, message.getBody(), key)
                                    .trim();
                            msg.setSecurity(securityType);
                            if (!TextUtils.isEmpty(replyBody)) {
                                replyBody = AKeyManager.getInstance().decryptData(userInfo, replyBody, key)
                                        .trim();
                                replyExtra = null;
                            } else {
                                replyBody = replyExtra = null;
                            }
                        }else {
                            //新版本加密
                            msg.setE2EMessage(Akeychat.E2EMessage.parseFrom(Base64Codec.decode(message.getBody())));
                            msg.setEncryptVer(encryptVer);
                            String[] decryptResultList = AKeyManager.getInstance().decryptGroup(group, msg, replyBody, refOriginalMsgHead);
                            if (decryptResultList != null) {
                                msgContent = decryptResultList[0];
                                if (decryptResultList.length > 1) {
                                    replyBody = decryptResultList[1];
                                }else {
                                    replyBody = null;
                                }
                                // replyExtra carries the decrypted reply head to
                                // attachReplyReference.
                                replyExtra = decryptResultList.length > 2 ? decryptResultList[2] : null;
                            }else {
                                Logger.w(TAG,"decrypt group text failed");
                                return null;
                            }
                        }
                    }

                }
            } catch (AKeyManager.NoWorkingAKey e) { // if no working akey, then we must save raw encryption data
                // These two failures keep the ciphertext as raw_encryption instead of dropping the
                // message, and clear the reply body.
                replyBody = null;
                e.printStackTrace();
                isReceivedRawData = true; // 一旦找不到正在工作的key就存原始数据，不去走下面了
                msgContent = message.getBody();
                msg.setSecurity("raw_encryption");

            } catch (AKeyManager.NoUser e) {
                replyBody = null;
                e.printStackTrace();
                isReceivedRawData = true;
                msgContent = message.getBody();
                msg.setSecurity("raw_encryption");

            } catch (Exception e) {
                Logger.e(TAG, "decrypt the received file message error:" + message.toXML());
                e.printStackTrace();
                return null;
            }
        } else {
            msgContent = message.getBody();
            msg.setSecurity(securityType);
            if (!TextUtils.isEmpty(replyBody)) {
                replyExtra = null;
            } else {
                replyBody = replyExtra = null;
            }
        }

        // When the user's name appears in the text of the at list, the list is reduced to the user
        // alone; the match is on the list's text, so a name containing the username also matches.
        String beAtStr = msg.getmBeAtJidsList() != null ? msg.getmBeAtJidsList().toString() : "";
        if (beAtStr.contains(AppConfigManager.getInstance().getUsername())) {// 如果消息中被被AT的人有本人应该被被at
            String atMsg = "[\"" + AppConfigManager.getInstance().getUsername() + "\"]";
            try {
                JSONArray atArray = null;
                atArray = (JSONArray) JSONArray.parse(atMsg);
                msg.setmBeAtJidsList(atArray);
            } catch (JSONException e) {
                Logger.w(TAG, "recv one at_message,parse be at jids failed");
            }
        }
        msg.setContent(msgContent);
        if ("card".equals(ctrlType)) {
            msg.setType("card");
            msg.loadsCardInfo(msgContent);
        } else if ("articles".equals(ctrlType)) {
            msg.setType("articles");
        } else if ("webpage".equals(ctrlType)) {
            msg.loadShareInfoFromContent(msg.getContent());
            msg.setType(ctrlType);
        } else {
            msg.setType("text");
        }
        String akey = (String) properties.get("message.prop.akey");
        // setSecurity sets security to encryption or plain, replacing a raw_encryption value set
        // above; isReceivedRawData still hides such rows below.
        setSecurity(msg, isEncrypted);
        if (!TextUtils.isEmpty(replyUid) && !TextUtils.isEmpty(replySrc) && !TextUtils.isEmpty(replyBody)) {
            Logger.i(TAG, "recv reply-message and package local message.");
            // A quoted message whose source is the user marks this one replyMe.
            if (AppConfigManager.getInstance().getUsername().equals(replySrc.split("@")[0])) {
                msg.setReplyInfo("replyMe");
            }
            attachReplyReference(msg, replyUid, replySrc, replyBody, replyMsgType, replyExtra);
        }
        if (isReceivedRawData) {
            msg.setStatus("hide");
        } else {
            msg.setStatus("success");
        }
        if (time == null || time.length() == 0) {
            time = DateUtils.getCurDateStr();
            Logger.e(TAG, "time is error!  local time:" + time);
        }
        if (timestampServer == null || timestampServer.isEmpty()) {
            timestampServer = DateUtils.dateToStr(time);
        }
        msg.setTime(time);
        msg.setTimestamp(timestampServer);
        getInstance().handleTopicInText(msg.getContent(), msg.getWith(), msg.getChatType());
        return msg;
    }

    /**
     * 根据with和seqNo获取本地消息
     */
    public ChatMessage getOneMsgByWithAndSeqNo(String with, long seqNo) {
        // Looks up by session and seq no; null for a null with, no match, or an exception.
        ChatMessage msg = null;
        if (with != null) {
            try {
                msg = queryForObject(createRowMapper(),
                        "select * from im_msg_his where with =? and seq_no =? ",
                        new String[]{with, seqNo + ""});
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }
        return msg;
    }


    /**
     * Maps the server status enum to local readStatus strings. Deleted maps to hide, Sended to
     * read or unread by the flag, null to an empty string, and unknown values to unread.
     */
    public static String transformMessageStatus(Akeychat.MessageStatus pSermsgStatus, boolean pIsCurrentMsgRead) {
        String messageStatus;
        if (pSermsgStatus == null) {
            messageStatus = "";
            Logger.w(TAG, "server status is empty");
        } else if (Akeychat.MessageStatus.Deleted == pSermsgStatus) {
            messageStatus = "hide";
        } else if (Akeychat.MessageStatus.Received == pSermsgStatus) {
            messageStatus = "peer_received";
        } else if (Akeychat.MessageStatus.Readed == pSermsgStatus) {
            messageStatus = "peer_read";
        } else if (Akeychat.MessageStatus.Destroyed == pSermsgStatus) {
            messageStatus = "peer_destroyed";
        } else if (Akeychat.MessageStatus.Sended == pSermsgStatus) {
            if (pIsCurrentMsgRead) {
                messageStatus = "read";
            } else {
                messageStatus = "unread";
            }
        } else if (Akeychat.MessageStatus.SomeReaded == pSermsgStatus) {
            messageStatus = "someone_read";
        } else if (Akeychat.MessageStatus.AllReaded == pSermsgStatus) {
            messageStatus = "all_read";
        } else if (Akeychat.MessageStatus.SomeDestroyed == pSermsgStatus) {
            messageStatus = "someone_destroyed";
        } else if (Akeychat.MessageStatus.AllDestroyed == pSermsgStatus) {
            messageStatus = "all_destroyed";
        } else {
            messageStatus = "unread";
            Logger.w(TAG, "other status:" + pSermsgStatus);
        }
        return messageStatus;
    }

    /**
     * Asks the server to delete seq nos of a single-chat session. Returns success, the error text
     * of an IQ error, or null for bad input, no connection, a failed send or wait, no reply, or a
     * nonzero return code. Local rows are untouched.
     */
    public String delSingleChatMsgToServer(String sessionID, List<Long> msgSeqNoList) {
        String delSingleChatMsgResult = null;
        if (sessionID == null) {
            Logger.w(TAG, "delete-singleChatMsg, sessionId is null");
            return null;
        }
        if (msgSeqNoList == null) {
            Logger.w(TAG, "delete-singleChatMsg, seqNos is null");
            return null;
        }
        XMPPConnection conn = ConnectionManager.getInstance().getConnection();
        if (conn == null) {
            Logger.w(TAG, "connection is null, delete-singleChatMsg failed");
            return null;
        }
        DeleteSingleMsgStanza deleteRequest = new DeleteSingleMsgStanza(sessionID, msgSeqNoList);
        StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(deleteRequest.getStanzaId()));
        try {
            conn.sendStanza(deleteRequest);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w(TAG, "encounter excp(fail) when delete-singleChatMsg to server.");
            collector.cancel();
            return null;
        }

        // Collect the received packet
        DeleteSingleMsgStanza result = null;
        try {
            // nextResult is generic, so the assignment casts; a reply of another class throws
            // ClassCastException here, which the catch turns into null.
            result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w(TAG, "encounter excp(fail) when parse delete-singleChatMsg result.");
            return null;
        } finally {
            collector.cancel();
        }
        if (result == null) {
            Logger.w(TAG, "encounter excp (no resp) when send delete-singleChatMsg info.");
        } else if (result.getError() != null) {
            Logger.w(TAG, "encounter excp (err code) when send delete-singleChatMsg info." + result.getError().toString());
            delSingleChatMsgResult = result.getError().toString();
        } else {// parsing successful
            Akeychat.ChatMessageDeleteResponse resp = result.getmDelSingleMsgResult();
            if (resp != null && resp.getResult().getReturnCode() == 0) {
                Logger.i(TAG, "delete-singleChatMsg successful");
                delSingleChatMsgResult = "success";

            } else {
                Logger.i(TAG, "delete-singleChatMsg failed");
            }
        }
        return delSingleChatMsgResult;
    }

    /**
     * Session message management query: the same parse and local-file check as the other variants,
     * and a message without timestamp gets 0. Failures log and return null.
     */
    public MessageQueryResult queryMessageManagementToServer(String msgType,
                                                             String sessionID,
                                                             int msgStartIndex, int msgMaxCount, int msgSortType, String msgIDList) {
        MessageQueryResult chatMsgQueryResult = null;
        long t1 = System.currentTimeMillis();
        if (sessionID == null) {
            Logger.w(TAG, "query-msgManagement, sessionId is null");
            return null;
        }
        XMPPConnection conn = ConnectionManager.getInstance().getConnection();
        if (conn == null) {
            Logger.w(TAG, "connection is null, query-msgManagement failed");
            return null;
        }
        MsgManagementStanza roam = new MsgManagementStanza(sessionID, msgStartIndex, msgMaxCount, msgSortType, msgIDList);
        StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(roam.getStanzaId()));
        try {
            conn.sendStanza(roam);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w(TAG, "encounter excp(fail) when query-msgManagement to server.");
            collector.cancel();
            return null;
        }

        // Collect the received packet
        MsgManagementStanza result = null;
        try {
            result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w(TAG, "encounter excp(fail) when parse query-msgManagement result.");
            return null;
        } finally {
            collector.cancel();
        }
        if (result == null) {
            Logger.w(TAG, "encounter excp (no resp) when send query-msgManagement info.");
        } else if (result.getError() != null) {
            Logger.w(TAG, "encounter excp (err code) when send query-msgManagement info." + result.getError().toString());
        } else {// parsing successful
            Akeychat.MessageManagementGetResponse resp = result.getmMsgMgmtResponse();
            if (resp != null && resp.getResult().getReturnCode() == 0) {
                long t2 = System.currentTimeMillis();
                Logger.w(TAG, "query attach file time:" + (t2 - t1));
                long totalCount = resp.getTotalCount();
                List<String> chatMessageList = resp.getMsgContentList();
                Logger.i(TAG, "query-msgManagement successful.total count:" + totalCount
                        + ",list size:" + chatMessageList.size());
                List<ChatMessage> chatMsgs = new ArrayList<ChatMessage>();
                long time;
                for (String chatMsgsXmlStr : chatMessageList) {
                    if (TextUtils.isEmpty(chatMsgsXmlStr)) {
                        continue;
                    }
                    Stanza packet = parsePacket(chatMsgsXmlStr);
                    time = System.currentTimeMillis();
                    ChatMessage chatMsg = toChatMessage(packet);
                    if (chatMsg == null) {
                        Logger.w(TAG, "parse msgContent,chat message is null.");
                        continue;
                    }
                    // A timestamp of 0 puts such a message first in any ordering by timestamp.
                    if (TextUtils.isEmpty(chatMsg.getTimestamp())) {
                        Logger.w(TAG, "illegal chat msg,timestamp is null" + packet.toXML());
                        chatMsg.setTimestamp("0");
                    }
                    Logger.w(TAG, "parseMsg time:" + (System.currentTimeMillis() - time));
                    if ("file".equals(chatMsg.getType()) && chatMsg.getAttachment() != null
                            && "undownload".equals(chatMsg.getAttachment().getFileStatus())) {
                        String filepath = FileUtils.getUserFilePath() + chatMsg.getAttachment().getFilename();
                        if (FileUtils.checkPathValid(filepath)) {
                            Logger.i(TAG, "file exists in phone files."
                                    + "fileName:" + chatMsg.getAttachment().getFilename());
                            chatMsg.getAttachment().setFileStatus("download");
                            chatMsg.getAttachment().setSrcUri(filepath);
                        }
                    }
                    chatMsgs.add(chatMsg);
                }
                Logger.w(TAG, "parse attach file time:" + (System.currentTimeMillis() - t2));
                chatMsgQueryResult = new MessageQueryResult();
                chatMsgQueryResult.setTotalCount(totalCount);
                chatMsgQueryResult.setmChatMsgs(chatMsgs);
            } else {
                Logger.w(TAG, "query-msgManagement failed");
            }
        }

        return chatMsgQueryResult;

    }
    /**
     * Card builder: the name and body go to the builder; destroy stays never_burn.
     */
    public static MessageBuilder generateDefaultCardMessageBuilder(String name,String body){
        MessageBuilder builder = newDefaultBuilder();
        builder.setMessageContentType("card")
                .setCardName(name)
                .setContent(body);
        return builder;
    }
    public static MessageBuilder generateDefaultVideoMessageBuilder(String srcPath,String thumbUri){
        MessageBuilder builder = newDefaultBuilder();
        builder.setMessageContentType("video")
                .setSrcPath(srcPath)
                .setThumbnailPath(thumbUri);
        return builder;
    }
    /**
     * 生成一个默认的MessageBuilder用以做一些其他类型消息的快速创建
     * */
    public static MessageBuilder generateDefaultFileMessageBuilder(String srcPath,boolean isImage){
        MessageBuilder builder = newDefaultBuilder();
        builder.setMessageContentType("file")
                .setSrcPath(srcPath)
                .setImageFile(isImage);
        return builder;
    }
    /**
     * 生成一个默认的MessageBuilder用以做一些其他类型消息的快速创建
     * */
    public static MessageBuilder generateDefaultAudioMessageBuilder(String srcPath,int voiceLength){
        MessageBuilder builder = newDefaultBuilder();
        builder.setMessageContentType("audio")
                .setSrcPath(srcPath)
                .setAudioLen(voiceLength);
        return builder;
    }

    /**
     * Unpacks the builder into the image overload; getDestroyType is passed as the font type.
     */
    public static ChatMessage generateOneImageMessage(MessageBuilder builder){
        return generateOneImageMessage(
                builder.getSrcFilePath(),
                builder.getWith(),
                builder.getChatType(),
                builder.getAttention(),
                builder.getDestroy(),
                builder.getNoshotLength(),
                builder.getDestroyType(),
                builder.getReplyedMessage());
    }
    /**
     * Outgoing video like the image builder, but its status is left unset, the thumbnail comes
     * from the builder, antiShot becomes burn_after_read, a reply reference may be added, and the
     * file status is download.
     */
    public static ChatMessage generateOneVideoMessage(MessageBuilder builder){
        ChatMessage message = new ChatMessage();
        long curTime = DateUtils.getRightTime();
        boolean ifEncryption = AKeyChatUtils.needEncryption(builder.getChatType(), builder.getWith());
        message.setReadStatus("read");
        message.setDir("send_message");
        message.setFrom(UserManager.getInstance().getUserMe().getJID());
        message.setType("video");
        String destroyType = builder.getDestroy();
        if ("antiShot".equals(destroyType)) {
            message.setDestroy("burn_after_read");
        } else {
            message.setDestroy(destroyType);
        }
        message.setmAttention(builder.getAttention());
        message.setContent(StringUtils2.getStrByResId(R.string.you_send_a_video));
        message.setTime(DateUtils.getDate(curTime));
        message.setTimestamp(String.valueOf(curTime));
        message.setSecurity(ifEncryption ? "encryption" : "plain");
        if (ifEncryption) {
            message.setEncryptVer(1l);
        }
        setSecurity(message, ifEncryption);
        message.setChatType(builder.getChatType());
        message.setWith(builder.getWith());
        Attachment videoAttachment = new Attachment();
        videoAttachment.setSrcUri(builder.getSrcFilePath());
        videoAttachment.setThumbUri(builder.getThumbnailPath());
        inflateReplyContent(videoAttachment, builder.getReplyedMessage());
        videoAttachment.setFileStatus("download");
        message.setAttachment(videoAttachment);
        message.setUniqueId(StringUtils2.genMessageUniqueId(message));
        return message;
    }

    /**
     * 构造一个文件类型的聊天消息
     *
     * @param srcUri      文件源地址
     * @param with        消息的接收方
     * @param chatType    单聊/群聊/渠道/平台
     * @param destroyType 阅后即焚的类型/保密/公开
     * @param attention   阅后不焚的标注
     * @param isImage 是否是复选图片
     */
    public ChatMessage generateOneFileMessage(Uri srcUri, String with, String chatType
            , String destroyType, String attention, ChatMessage replayedMessage,boolean isImage){
        // Uses the Uri's string form when it already names a valid path, otherwise resolves it
        // with FileUtils.getPath.
        String abSoluteP= srcUri.toString();
        if (!FileUtils.checkPathValid(abSoluteP)) {
            abSoluteP = FileUtils.getPath(AppContext.get(), srcUri);
        }
        Logger.i("MessageManager","send file uri: " + srcUri + ", destroy: " + destroyType + " to: " + with+",abp:"+abSoluteP);
        return generateOneFileMessage(abSoluteP,with,chatType,destroyType,attention,replayedMessage,isImage);
    }
    public ChatMessage generateOneFileMessage(String srcUri, String with, String chatType
            , String destroyType, String attention, ChatMessage replayedMessage,boolean isImage){
        // Outgoing file message: size is set only when the file exists, and image files get a
        // thumbnail path in the global cache made of the cache path, the file name and .thumb.
        ChatMessage message = new ChatMessage();
        long curTime = DateUtils.getRightTime();
        boolean ifEncryption = AKeyChatUtils.needEncryption(chatType, with);
        message.setReadStatus("read");
        // Stored in progress: the upload handlers report progress only while it stays so.
        message.setStatus("inprogress");
        message.setDir("send_message");
        message.setFrom(UserManager.getInstance().getUserMe().getJID());
        message.setType("file");
        if ("antiShot".equals(destroyType)) {
            message.setDestroy("burn_after_read");
        } else {
            message.setDestroy(destroyType);
        }
        if (ifEncryption) {
            message.setEncryptVer(1l);
        }
        message.setmAttention(attention);
        message.setContent(StringUtils2.getStrByResId(R.string.you_send_a_file));
        message.setTime(DateUtils.getDate(curTime));
        message.setTimestamp(String.valueOf(curTime));
        message.setSecurity(ifEncryption ? "encryption" : "plain");
        setSecurity(message, ifEncryption);
        message.setChatType(chatType);
        message.setWith(with);
        Attachment fileAttachment = new Attachment();
        fileAttachment.setSrcUri(srcUri);
        File file = new File(srcUri);
        if (file.exists()) {
            fileAttachment.setSize(String.valueOf(file.length()));
            fileAttachment.setSrcUri(srcUri);
        }
        fileAttachment.setFileStatus("download");
        inflateReplyContent(fileAttachment, replayedMessage);
        message.setAttachment(fileAttachment);
        if(isImage){
            message.setImageFile(true);
            //缩略图路径
            fileAttachment.setThumbUri(FileUtils.getGlobalCachePath()+FileUtils.getFileNameByPath(srcUri)+".thumb");
        }else{
            message.setImageFile(false);
        }
        message.setUniqueId(StringUtils2.genMessageUniqueId(message));
        return message;
    }
    public static ChatMessage generateOneCardMessage(MessageBuilder builder){
        // Builds a card message. With empty content the card JSON is built from name: a name
        // containing _ is a group, which must be a local group or a toast is posted and null
        // returned; otherwise a user (the user or a known user, else null) or, for card type
        // channel, the builder's own fields. Non-empty content is used as given. Cards are always
        // never_burn.
        String content = builder.getContent();
        String name = builder.getCardName();
        ChatMessage reply_msg = builder.getReplyedMessage();
        String ab = null;
        User cardUser = null;
        JSONObject js = new JSONObject();
        if(TextUtils.isEmpty(content)) {
            // Only the part before @ identifies the group or user.
            if (name.contains("@")) {
                String subStrs[] = name.split("@");
                ab = subStrs[0];
            } else {
                ab = name;
            }
            if (name.contains("_")) {//群
                Group gp = GroupManager.getInstance().getGroupbySimplename(ab);
                if (gp != null && ab != null) {
                    js.put("name", ab);
                    js.put("nickname", gp.getNickName());
                    js.put("akeyid", gp.getAkeyId());
                    js.put("photo_thumb_url", gp.getAvatarUrl());
                    js.put("card_type", "group");
                    builder.setCardAKeyID(gp.getAkeyId())
                            .setCardNickname(gp.getNickName())
                            .setCardType("group")
                            .setCardAvatarUrl(gp.getAvatarUrl());
                } else {//没有加入的群不能发安全卡
                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(
                            StringUtils2.getStrByResId(R.string.exclude_in_group_cannt_snd_card_msg)));
                    return null;
                }
            } else {
                if(!"channel".equals(builder.getCardType())){
                    String eqStr = AppConfigManager.getInstance().getUsername();
                    if (eqStr.equals(ab)) {
                        cardUser = UserManager.getInstance().getUserMe();
                        if (cardUser != null) {
                        } else {
                            Logger.w("MessageManager","unknow error,send card failed");
                            return null;
                        }
                    } else {
                        // getUserInfoByName with both flags false; an unknown user posts a
                        // not-friends toast and returns null.
                        cardUser = UserManager.getInstance().getUserInfoByName(ab,false,false);
                        if(cardUser != null){
                        }else{
                            Logger.w("MessageManager","unknow error:"+ab);
                            EventBusUtils.sendEvent(ToastEvents.newToastEvent(
                                    StringUtils2.getStrByResId(R.string.not_friend_ship_snd_card_msg_failed)));
                            return null;
                        }
                    }
                    js.put("name", name);
                    js.put("nickname", cardUser.getDisplayNickName());
                    js.put("akeyid", cardUser.getAkeyId());
                    js.put("photo_thumb_url", cardUser.getHeadImgThumb());
                    js.put("card_type", "single");

                    builder.setCardAKeyID(cardUser.getAkeyId())
                            .setCardNickname(cardUser.getNickName())
                            .setCardType("single")
                            .setCardAvatarUrl(cardUser.getHeadImgThumb());
                }else{
                    js.put("name", name);
                    js.put("nickname", builder.getCardNickname());
                    js.put("akeyid", builder.getCardAKeyID());
                    js.put("photo_thumb_url", builder.getCardAvatarUrl());
                    js.put("card_type", "channel");
                }
            }
            // The built JSON becomes the content that loadsCardInfo parses below.
            content = js.toString();
        }
        ChatMessage message = new ChatMessage();
        boolean isEncryption = AKeyChatUtils.needEncryption(builder.getChatType(), builder.getWith());
        message.setReadStatus("read");
        message.setDir("send_message");
        message.setFrom(UserManager.getInstance().getUserMe()
                .getJID());
        message.setType("card");
        message.setDestroy("never_burn");
        message.setmAttention(builder.getAttention());
        message.setContent(content);
        message.loadsCardInfo(content);
        message.setTime(DateUtils.getDate(DateUtils.getRightTime()));
        message.setTimestamp(DateUtils.getRightTime() + "");
        message.setSecurity(isEncryption ? "encryption" : "plain");
        if (isEncryption) {
            message.setEncryptVer(1l);
        }
        setSecurity(message, isEncryption);
        message.setChatType(builder.getChatType());
        message.setWith(builder.getWith());

        message.setUniqueId(StringUtils2.genMessageUniqueId(message));
        // A reply reference goes into a new attachment, after the unique id has been generated.
        if(reply_msg != null){
            Attachment fileAttachment = new Attachment();
            inflateReplyContent(fileAttachment,reply_msg);
            message.setAttachment(fileAttachment);
        }
        return message;
    }

    public static ChatMessage generateOneShareWebMessage(MessageBuilder builder){
        ChatMessage reply_msg = builder.getReplyedMessage();

        ChatMessage message = new ChatMessage();
        // Serialises the share fields into an AKWebShare protobuf and stores it Base64-encoded as
        // content; loadShareInfoFromContent reads it back the same way assembleChatMessage does.
        Akeychat.AKWebShare.Builder shareBuilder = Akeychat.AKWebShare.newBuilder();
        shareBuilder.setTitle(builder.getWebTitle());
        shareBuilder.setDescription(builder.getWebDes());
        shareBuilder.setWebUrl(builder.getWebUrl());
        shareBuilder.setWebLogoUrl(builder.getWebThumbUrl());
        shareBuilder.setAppId(builder.getAppId());
        shareBuilder.setAppName(builder.getAppName());
        shareBuilder.setAppSmallIcon(builder.getAppIcon());
        Akeychat.AKWebShare share = shareBuilder.build();
        String content = Base64Codec.encodeBytes(share.toByteArray());
        boolean isEncryption = AKeyChatUtils.needEncryption(builder.getChatType(), builder.getWith());
        message.setReadStatus("read");
        message.setDir("send_message");
        message.setFrom(UserManager.getInstance().getUserMe()
                .getJID());
        message.setType("webpage");
        message.setDestroy("never_burn");
        message.setmAttention(builder.getAttention());
        message.setContent(content);
        message.loadShareInfoFromContent(content);
        message.setTime(DateUtils.getDate(DateUtils.getRightTime()));
        message.setTimestamp(DateUtils.getRightTime() + "");
        message.setSecurity(isEncryption ? "encryption" : "plain");
        if (isEncryption) {
            message.setEncryptVer(1l);
        }

        setSecurity(message, isEncryption);
        message.setChatType(builder.getChatType());
        message.setWith(builder.getWith());

        message.setUniqueId(StringUtils2.genMessageUniqueId(message));
        if(reply_msg != null){
            Attachment fileAttachment = new Attachment();
            inflateReplyContent(fileAttachment,reply_msg);
            message.setAttachment(fileAttachment);
        }
        return message;
    }
    /**
     * Unpacks the builder into the path overload on the singleton.
     */
    public static ChatMessage generateOneFileMessage(MessageBuilder builder){
        return MessageManager.getInstance().
                generateOneFileMessage(
                        builder.getSrcFilePath(),
                        builder.getWith(),
                        builder.getChatType(),
                        builder.getDestroy(),
                        builder.getAttention(),
                        builder.getReplyedMessage(),builder.isImageFile());
    }
    /**
     * Unpacks the builder into the path overload on the singleton.
     */
    public static ChatMessage generateOneAudioMessage(MessageBuilder builder){
        MessageManager manager = MessageManager.getInstance();
        return manager.generateOneAudioMessage(
                builder.getSrcFilePath(),
                builder.getWith(),
                builder.getChatType(),
                builder.getDestroy(),
                builder.getAttention(),
                builder.getAudioLen(),
                builder.getReplyedMessage());
    }
    public ChatMessage generateOneAudioMessage(final Uri srcUri, String with, String chatType, String destroyType,
                                             String attention, int audioLen,ChatMessage replyedMessage) {
        // Resolves the Uri with FileUtils.getPath and delegates.
        String abSoluteP = FileUtils.getPath(AppContext.get(), srcUri);
        Logger.i("MessageManager","send audio uri: " + srcUri + ", destroy: " + destroyType + " to: " + with+",abp:"+abSoluteP);
        return generateOneAudioMessage(abSoluteP,with,chatType,destroyType,attention,audioLen,replyedMessage);
    }
    public ChatMessage generateOneAudioMessage(String srcUri, String with, String chatType, String destroyType,
                                             String attention, int audioLen,ChatMessage replyedMessage) {
        // Outgoing audio message: the source path, length in the attachment, antiShot mapped to
        // burn_after_read, an optional reply reference and file status download.
        ChatMessage message = new ChatMessage();
        long curTime = DateUtils.getRightTime();
        boolean ifEncryption = AKeyChatUtils.needEncryption(chatType, with);
        message.setReadStatus("read");
        // In progress from the start, as texts, files and images: the chat list shows it before
        // its send handler reports.
        message.setStatus("inprogress");
        message.setDir("send_message");
        message.setFrom(UserManager.getInstance().getUserMe().getJID());
        message.setType("audio");
        if ("antiShot".equals(destroyType)) {
            message.setDestroy("burn_after_read");
        } else {
            message.setDestroy(destroyType);
        }
        if (ifEncryption) {
            message.setEncryptVer(1l);
        }
        message.setmAttention(attention);
        message.setContent(StringUtils2.getStrByResId(R.string.you_send_a_voice));
        message.setTime(DateUtils.getDate(curTime));
        message.setTimestamp(String.valueOf(curTime));
        message.setSecurity(ifEncryption ? "encryption" : "plain");
        setSecurity(message, ifEncryption);
        message.setChatType(chatType);
        message.setWith(with);
        Attachment audioAttachment = new Attachment();
        audioAttachment.setSrcUri(srcUri);
        audioAttachment.setAudioLength(audioLen);
        inflateReplyContent(audioAttachment,replyedMessage);
        audioAttachment.setFileStatus("download");
        message.setAttachment(audioAttachment);
        message.setUniqueId(StringUtils2.genMessageUniqueId(message));
        return message;
    }
    /**
     * Copies the quoted message's unique id, sender, content and type into src; a null srcReplay
     * leaves src unchanged.
     */
    public static void inflateReplyContent(Attachment src,ChatMessage srcReplay){
        if(srcReplay != null){
            src.setRefUid(srcReplay.getUniqueId());
            src.setRefSrc(srcReplay.getFrom());
            src.setRefBody(srcReplay.getContent());
            src.setRefMsgType(srcReplay.getType());
            // For media quotes the reference body becomes the quoted attachment's compact dump,
            // with the quoted E2E head when one exists.
            if("image".equals(srcReplay.getType())
            | "video".equals(srcReplay.getType())
            | "audio".equals(srcReplay.getType())
            | "file".equals(srcReplay.getType())){
               Attachment attachment =  srcReplay.getAttachment();
                if(attachment != null){
                    // The attachment is dumped and parsed back as a check. Only when the dump
                    // parses does it replace the reference body and add the replied message's E2E
                    // head, when it has one; otherwise the reference body stays the replied
                    // message's content.
                    String ref_str = attachment.dumps(false);
                    attachment = Attachment.loads(ref_str);
                    if(attachment != null){
                        src.setRefBody(ref_str);
                        if (srcReplay.getE2EHead() != null) {
                            src.setRefMsgHead(srcReplay.getE2EHead().toByteArray());
                        }
                    }
                }

            }
        }
    }
    public static ChatMessage generateOneTextMessage(String content, String chatType, String with, String destroy,ChatMessage reply_msg,String attention){
        ChatMessage message = new ChatMessage();
        // needEncryption is evaluated before the chat type check, for unstable chats too.
        final boolean ifEncryption = AKeyChatUtils.needEncryption(chatType, with);
        long curTime = DateUtils.getRightTime();
        // unstable 类型只返回空消息
        if (!"unstable".equals(chatType)) {
            // A reply reference goes into a new attachment before the other fields are set.
            if (null != reply_msg) {
                Attachment fileAttachment = new Attachment();
                inflateReplyContent(fileAttachment, reply_msg);
                message.setAttachment(fileAttachment);
            }
            message.setReadStatus("read");
            // In progress from the start, as files and images: the chat list shows it before its
            // send handler reports.
            message.setStatus("inprogress");
            message.setDir("send_message");
            message.setFrom(UserManager.getInstance().getUserMe()
                    .getJID());
            message.setType("text");
            message.setDestroy(destroy);
            message.setmAttention(attention);
            message.setContent(content);

            message.setTime(DateUtils.getDate(curTime));
            message.setTimestamp(String.valueOf(curTime));

            message.setSecurity(ifEncryption ? "encryption" : "plain");
            if (ifEncryption) {
                message.setEncryptVer(1l);
            }
            setSecurity(message, ifEncryption);
            message.setChatType(chatType);
            message.setWith(with);

            message.setUniqueId(StringUtils2.genMessageUniqueId(message));
        }
        return message;
    }
    public static ChatMessage generateOneArticleMessage(IMMessage.ArticleMsgInfo info,String chatType,String with){
        // '|' evaluates all three checks; any of them true rejects the call.
        if((info == null) | (TextUtils.isEmpty(chatType) | TextUtils.isEmpty(with))){
            Logger.w("MessageManager","illegal params,info:"+info+",chatType:"+chatType+",with:"+with);
            return null;
        }
        ArrayList<IMMessage.ArticleMsgInfo> list = new ArrayList<>(1);
        list.add(info);
        return generateOneArticleMessage(list,chatType,with);
    }
    /**
     * Builds an Articles protobuf from the infos and stores it Base64-encoded as content. The
     * message starts as success, unlike the other builders, and its unique id is generated before
     * content is set.
     */
    public static ChatMessage generateOneArticleMessage(ArrayList<IMMessage.ArticleMsgInfo> list,String chatType,String with){
        if(list == null || list.size() == 0){
            Logger.w("MessageManager","illegal infos:"+list);
            return null;
        }
        final boolean ifEncryption = AKeyChatUtils.needEncryption(chatType, with);
        ChatMessage current_msg = new ChatMessage();
        current_msg.setType("articles");
        Akeychat.Articles.Builder articles_builder = Akeychat.Articles.newBuilder();
        List<Akeychat.Article> article_list = new ArrayList<>();
        for (IMMessage.ArticleMsgInfo articleMsgInfo : list) {
            Akeychat.Article.Builder article = Akeychat.Article.newBuilder();
            article.setArticleId(articleMsgInfo.articleId);
            article.setChannelInnerId(articleMsgInfo.channelInnerId);
            article.setTitle(articleMsgInfo.title);
            article.setDigest(articleMsgInfo.digest);
            article.setTitleImgKey(articleMsgInfo.titleImgKey);
            article_list.add(article.build());
        }
        articles_builder.addAllArticles(article_list);

        current_msg.setWith(with);
        current_msg.setDir("send_message");
        current_msg.setReadStatus("read");
        current_msg.setStatus("success");
        current_msg.setSecurity(ifEncryption ? "encryption" : "plain");
        setSecurity(current_msg, ifEncryption);
        current_msg.setDestroy("never_burn");
        current_msg.setChatType(chatType);
        current_msg.setTimestamp(DateUtils.getRightTime()+"");
        current_msg.setTime(DateUtils.getCurDateStr());
        current_msg.setFrom(StringUtils2.getJidByName(AppConfigManager.getInstance().getUsername()));
        current_msg.setUniqueId(StringUtils2.genMessageUniqueId(current_msg));

        current_msg.setContent(Base64Codec.encodeBytes(articles_builder.build().toByteArray()));
        return current_msg;
    }

    public static ChatMessage generateOneTextMessage(MessageBuilder builder){
        return generateOneTextMessage(builder.getContent(),
                builder.getChatType(),
                builder.getWith(),
                builder.getDestroy(),builder.getReplyedMessage(),builder.getAttention());
    }
    /**
     * Group vote and review messages: security is not read from the packet but recomputed with
     * needEncryption, the timestamp property must be numeric (otherwise the whole parse returns
     * null), and received ones start unread. Content is the body, parsed into vote or review info.
     */
    public static  ChatMessage parseGroupVoteReviewMessage(Message packet) {
        String body = packet.getBody();
        ChatMessage message = new ChatMessage();
        try {
            Map<String, Object> properties = JivePropertiesManager.getProperties(packet);

            String fromJid = getJid(packet, true);
            String[] from =fromJid.split("@");
            String from_nushu = from[0];
            Object messageWithObj = properties.get("message.prop.with");

            String msgType = (String) properties.get("message.prop.ctrl.msgtype");
            String chatType = (String) properties.get("message.prop.chattype");
            String id = (String) properties.get("message.prop.id");
            String ts = (String) properties.get("message.prop.timestamp");
            String seqNo = (String)properties.get("message.prop.seqNo");
            // Long.parseLong throws for a null or non-numeric timestamp, and the catch below turns
            // that into null.
            long time = Long.parseLong(ts);
            final boolean ifEncryption = AKeyChatUtils.needEncryption(chatType, (String)messageWithObj);
            if (AppConfigManager.getInstance().getUsername().equals(from_nushu)) {
                message.setDir("send_message");
            }else {
                message.setDir("recv_message");
                message.setReadStatus("unread");
            }
            long seq_no = -1;
            try {
                seq_no = Long.parseLong(seqNo);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.w("MessageManager","this message is:"+packet.toXML());
            }

            message.setmSeqNO(seq_no);
            message.setFrom(fromJid);
            message.setType(msgType);
            message.setDestroy("never_burn");
            message.setmAttention(EmptyStrings.getEmptyString());
            if ("muc_vote".equals(msgType)) {
                message.setContent(body);
                message.loadVoteInfoFromContent(message.getContent());
            } else if ("muc_review".equals(msgType)) {
                message.setContent(body);
                message.loadReviewInfoFromContent(message.getContent());
            }
            message.setTime(DateUtils.getDate(time));
            message.setTimestamp(time + EmptyStrings.getEmptyString());
            message.setSecurity(ifEncryption ? "encryption" : "plain");
            setSecurity(message, ifEncryption);
            message.setChatType(chatType);
            message.setWith((String)messageWithObj);
            message.setUniqueId(id);
            return message;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Caches the paths as a JSON array under key and also inserts a simple_data row, so
     * getAttachPathList can reload them once the cache is gone. Each call inserts a row.
     */
    public static void addVoteOrReviewAttachPathList(long key, List<AttachDownloadBean> list) {
        if (key != 0L && list != null) {
            if (attachPathCache == null) {
                attachPathCache = new LongSparseArray<>(16);
            }
            int size = list.size();
            JSONArray pathArray = new JSONArray(size);
            for (AttachDownloadBean bean : list) {
                pathArray.add(bean.path);
            }
            attachPathCache.put(key, pathArray);
            // 同时持久化到 simple_data 表
            DataBaseHelper helper = getInstance().getDbHelper();
            ContentValues values = new ContentValues();
            values.put("key", Long.valueOf(key));
            values.put("value", pathArray.toJSONString());
            helper.insert("simple_data", values);
        } else {
            Logger.w("MessageManager", "illegal params:" + key);
        }
    }

    private static LongSparseArray<JSONArray> attachPathCache;
    /**
     * A cache hit gives a one-item Observable. Otherwise a local read from simple data is merged
     * with a network request; mergeDelayError can emit twice, local then remote, and reports a
     * network error only after the local part ends. The remote result is cached and persisted.
     */
    public Observable<ThirdAppInfo> queryThirdAppInfo(String jid) {
        if(null == appInfoCache) {
            appInfoCache = new ConcurrentHashMap<String, ThirdAppInfo>();
        }

        ThirdAppInfo cache = appInfoCache.get(jid);
        if(null != cache) {
            return Observable.create(new ObservableOnSubscribe<ThirdAppInfo>() {
                @Override
                public void subscribe(ObservableEmitter<ThirdAppInfo> e) throws Exception {
                    e.onNext(cache);
                    e.onComplete();
                }
            });
        }

        // get data from local database
        Observable<ThirdAppInfo> localWorker = Observable.create(new ObservableOnSubscribe<ThirdAppInfo>() {
            @Override
            public void subscribe(ObservableEmitter<ThirdAppInfo> e) throws Exception {
                // Results line up with jids by index.
                ArrayList<String> jids = new ArrayList<String>();
                jids.add(jid);
                ArrayList<String> results = AppConfigManager.getInstance().getSimpleData(jids);
                ThirdAppInfo dbData = null;
                if(null != results) {
                    for (int i=0; i<results.size(); i++) {
                        String objjid = jids.get(i);
                        dbData = ThirdAppInfo.parseData(results.get(i));
                        if(null != dbData) {
                            appInfoCache.put(objjid, dbData);
                        }
                    }
                    // Nothing is emitted when the stored value does not parse; only onComplete.
                    if(null != dbData) {
                        e.onNext(dbData);
                    }
                }
                e.onComplete();
            }
        });

        ServerConfig serverConfig = AppConfigManager.getInstance().getServer();
        StringBuilder url = new StringBuilder();
        url.append("https://").append(serverConfig.getAppSrvHost()).append(":").append(serverConfig.getAppSrvPort());
        OkHttpClient.Builder okb = HttpUrlTools.getOkHttpClientBuilder(url.toString(), AppConfigManager.getInstance().getAccessToken());
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url.toString())
                .client(okb.build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .build();

        AppInfoApi service = retrofit.create(AppInfoApi.class);
        Observable<ThirdAppInfo> remoterWorker = service.queryInfo(jid).map(new Function<ThirdAppInfo, ThirdAppInfo>() {
            @Override
            public ThirdAppInfo apply(ThirdAppInfo appInfo) throws Exception {
                appInfoCache.put(jid, appInfo);
                AppConfigManager.getInstance().updateSimpleData(jid, appInfo.getJsonData());
                return appInfo;
            }
        });

        // Only the remote part is moved to io and delivered on the main thread; the local part
        // runs on the subscriber's thread.
        remoterWorker = remoterWorker.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

        Observable<ThirdAppInfo> result =
                Observable.mergeDelayError(localWorker,
                        remoterWorker);
        return result;
    }

    /**
     * False for an empty id or before any id was added.
     */
    public static boolean isInDestroy(String sessionId) {
        if(destroyingIds == null || TextUtils.isEmpty(sessionId)) {
            return false;
        } else {
            return destroyingIds.containsKey(sessionId);
        }
    }

    /**
     * ConcurrentHashMap rejects null keys, so a null sessionId throws NullPointerException here.
     */
    public static void addInDestroy(String sessionId) {
        if(destroyingIds == null) {
            destroyingIds = new ConcurrentHashMap<String, String>();
        }

        destroyingIds.put(sessionId, sessionId);
    }

    /**
     * Temporary message store by unique id; the volatile reference points to a plain HashMap
     * created on the first add.
     */
    private static volatile Map<String, ChatMessage> messageCache;
    public static void addOneMsgIntoTmp(ChatMessage one) {
        if(one == null) {
            Logger.w("MessageManager", "message is null");
        }
        else {
            if(messageCache == null) {
                messageCache = new HashMap<>();
            }
            messageCache.put(one.getUniqueId(), one);
        }
    }

    public static ChatMessage getTmpMsg(String uniqueId) {
        if(messageCache == null || uniqueId == null) {
            return null;
        }
        else {
            return messageCache.get(uniqueId);
        }
    }

    /**
     * Fetches one message by seq no (count 1) from the server session of sessionId, parses it with
     * jid as the chat type argument, and optionally writes it over the local row by id. A missing
     * session throws inside the try and returns null.
     */
    public static ChatMessage queryChatMessageFromServer(String sessionId, long targetSeqNo,
                                                         String jid, boolean saveToDb) {
        Logger.w("MessageManager", "one message's e2e-head is null we need get it from server:"+targetSeqNo);
        Akeychat.ChatSessionMessageGetResponse response = null;
        try {
            response = MessageManager.getChatSessionResponse(
                    SessionManager.getInstance().getAKSession(sessionId).getSessionId(), targetSeqNo, 1L);
        } catch (Exception e) {
            Logger.w("MessageManager", "get response is null");
            e.printStackTrace();
            return null;
        }

        List<ChatMessage> list = MessageManager.parseSessionMessages(response, jid);
        if(list == null) {
            return null;
        }

        ChatMessage result = list.get(0);
        if(saveToDb) {
            getInstance().updateIMMessage(result);
        }
        return result;
    }

    /**
     * Topics keyed by the MD5 of name plus with, loaded by loadTopics and extended by
     * handleTopicInText.
     */
    private ConcurrentMap<String, Topic> topicMap;
    /**
     * Topics whose name starts with startKey but is not equal to it, one per name across all
     * sessions, in map order; empty for an empty key or before topics exist.
     */
    public ArrayList<Topic> getTopicList(String startKey) {
        ArrayList<Topic> result = new ArrayList<Topic>();
        if (topicMap == null || TextUtils.isEmpty(startKey)) return result;

        Set<Map.Entry<String, Topic>> entries = topicMap.entrySet();
        Topic val = null;
        for (Map.Entry<String, Topic> entry : entries){
            val = entry.getValue();
            if (val.name.startsWith(startKey) && !val.name.equals(startKey) && !containsTopic(result, val.name)){
                result.add(val);
            }
        }

        return result;
    }

    private boolean containsTopic(ArrayList<Topic> container, String tp){
        if (container == null || container.size() == 0 || TextUtils.isEmpty(tp)) return false;

        for (Topic t : container){
            if (tp.equals(t.name)) return true;
        }
        return false;
    }

    /**
     * Ignores empty text, channels and the single chat with the assistant. For a topic found in
     * text it bumps the count of the cached (topic, with) pair or caches a new one with count 1,
     * stamps the time, then updates or inserts the topics row on an io thread.
     */
    public void handleTopicInText(String text, String withId, String chatType){
        if (TextUtils.isEmpty(text)) return;

        if ("channel".equals(chatType)){
            return; // topics are not tracked in channels
        }

        if ("single".equals(chatType)
                && ChatUtils.isAKeyAssistant(withId)){  // nor in the chat with the assistant account
            return;
        }

        final String topicTp = Topic.findTopic(text);
        if (topicTp == null){
            return;
        } else {
            Topic topic = getTopic(topicTp, withId);
            if (topic == null){
                topic = new Topic();
                topic.name = topicTp;
                topic.count = 1;
                topic.with = withId;
                cacheTopic(topic);
            } else {
                topic.count++;
            }
            topic.time = System.currentTimeMillis();

            final Topic savedTopic = topic;
            Observable<Long> work = Observable.timer(0L, TimeUnit.MILLISECONDS, Schedulers.io());
            work.subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long aLong) throws Exception {
                    // The existence check picks update or insert, so each (tp, with) pair keeps a
                    // single row.
                    boolean exist = getDbHelper().isExistsByFields("topics",
                            new String[]{"tp", "with"},
                            new String[]{savedTopic.name, savedTopic.with});
                    if (exist){
                        updateTopic(savedTopic);
                    } else {
                        insertTopic(savedTopic);
                    }
                }
            });
        }
    }

    /**
     * Returns the affected count, or -1 for a topic without a name.
     */
    private int updateTopic(Topic topic){
        ContentValues cv = topicToValues(topic);
        if (cv == null) return -1;

        return update("topics", cv, "tp=? AND with=?", new String[]{topic.name, topic.with});
    }

    private ContentValues topicToValues(Topic topic){
        if (topic == null || TextUtils.isEmpty(topic.name)){
            return null;
        }

        ContentValues cv = new ContentValues();
        cv.put("tp", topic.name);
        cv.put("with", topic.with);
        cv.put("count", topic.count);
        cv.put("ts", topic.time);

        return cv;
    }

    /**
     * Returns the new row id, or -1 for a topic without a name.
     */
    private long insertTopic(Topic topic){
        ContentValues cv = topicToValues(topic);
        if (cv == null){
            return -1;
        }

        return insert("topics", cv);
    }

    /**
     * Null for an empty name or with, or before any topic is cached.
     */
    public Topic getTopic(String tp, String with){
        if (TextUtils.isEmpty(tp) || TextUtils.isEmpty(with)) return null;

        if (topicMap == null) return null;

        String key = hashTopicKey(tp, with);
        return topicMap.get(key);
    }

    private String topicKeyOf(Topic t){
        if (t == null) return null;

        return hashTopicKey(t.name, t.with);
    }

    /**
     * Null when either part is empty; otherwise the MD5 of name and with joined directly.
     */
    private String hashTopicKey(String tp, String with){
        if (TextUtils.isEmpty(tp) || TextUtils.isEmpty(with)){
            return null;
        }

        return Md5Util.MD5Encode(tp + with);
    }

    private void cacheTopic(Topic t){
        if (t == null) return;

        if (topicMap == null) topicMap = new ConcurrentHashMap<>();
        topicMap.put(topicKeyOf(t), t);
    }

    /**
     * Reads every topics row into topicMap, skipping rows with an empty name; the map is created
     * on the first named row, sized for the rows read.
     */
    public void loadTopics(){
        List<Topic> topics = null;
        try {
            topics = queryForList((rs, rowNum) -> {
                String topicTp = rs.getString(rs.getColumnIndex("tp"));
                int count = rs.getInt(rs.getColumnIndex("count"));
                long ts = rs.getLong(rs.getColumnIndex("ts"));
                String with = rs.getString(rs.getColumnIndex("with"));

                Topic topic = new Topic();
                topic.name = topicTp;
                topic.count = count;
                topic.with = with;
                topic.time = ts;
                return topic;
            }, "SELECT * FROM topics", null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (topics != null){
            for (Topic topic : topics){
                if (!TextUtils.isEmpty(topic.name)){
                    if (topicMap == null) {
                        topicMap = new ConcurrentHashMap<>(topics.size() << 1);
                    }
                    cacheTopic(topic);
                }
            }
        }
    }

    // parses a fixed encrypted sample message and hands it on, to check decryption
    public void testDec() {
        try {
            Logger.i("MessageManager", "start test dec");
            Message message = parsePacket("<message id=\"4fd77f2b-62cd-4248-bb8d-20b90157de30\" to=\"u10000000001@chat.example\" type=\"chat\" from=\"u10000000002@chat.example/desktop.win.00000000000000000000000000000000\"><body>CAAS0AGS92C95O10ZTt0k8O86bIcEr6Y3HGBJFF+JD74CYzLBFKvfXSm3NK7GJaH3hmxVkSWXI29XX2A/6oOVPdI6JYjg8+TZb7MKqi1u2ilKoX18r3HHJn7tCEjuCEuBoqT5KZBoYuFZ6Yw1n2pDz5zfP6Jyy6SgOWGYwOAr9CDFjhruMjnx3qYQXqpurvWWQywj+CDBXwcp4AcfGe1xYZUZK0np2tlkWFH7mtncBFPqE6aoJSZaPByqKMiQpyKfZH2GpnzEVLMj17GUXTZBaH8dMIlGjB5PZkzyeSMglEMQpU7CBTe0NM3WwR3ExLQDbjM4G8VfkDM0Bh2fO9MOFXvOzu8HoU=</body><properties xmlns=\"http://www.jivesoftware.com/xmlns/xmpp/properties\"><property><name>message.prop.type</name><value type=\"string\">message.prop.type.chat</value></property><property><name>message.prop.time</name><value type=\"string\">2017-12-19 16:34:38 150</value></property><property><name>message.prop.chattype</name><value type=\"string\">single</value></property><property><name>message.prop.id</name><value type=\"string\">4fd77f2b-62cd-4248-bb8d-20b90157de30</value></property><property><name>message.prop.security</name><value type=\"string\">encryption</value></property><property><name>message.prop.destroy</name><value type=\"string\">never_burn</value></property><property><name>message.prop.with</name><value type=\"string\">u10000000001@chat.example</value></property><property><name>message.prop.akey</name><value type=\"string\">akey.sw</value></property><property><name>message.prop.im.msgtype</name><value type=\"string\">text</value></property><property><name>message.prop.source_device</name><value type=\"string\">desktop.win.00000000000000000000000000000000</value></property><property><name>message.prop.encryptVer</name><value type=\"string\">1</value></property><property><name>message.prop.timestamp</name><value type=\"string\">1513672481229</value></property><property><name>message.prop.seqNo</name><value type=\"string\">1506</value></property></properties></message>");
            // forceDownloadFile is true; the parsed result is discarded.
            parseSingleChatMessage(message, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds 21 column positions set by setValues in argument order; INITIALIZED becomes true
     * afterwards.
     */
    private static class TwentyOneShortHolder {
        static void setValues(short... indexes) {
            mSeqNoIndex = indexes[0];
            mSessionIndex = indexes[1];
            mTimestampIndex = indexes[2];
            mIdIndex = indexes[3];
            mQueryTypeIndex = indexes[4];
            mTypeIndex = indexes[5];
            mSendStatusIndex = indexes[6];
            mContentIndex = indexes[7];
            mDestroyIndex = indexes[8];
            mUniqueIdIndex = indexes[9];
            mSecUniqueIdIndex = indexes[10];
            mAtIndex = indexes[11];
            mDestroyStateIndex = indexes[12];
            mIsReadIndex = indexes[13];
            mEncryptedIndex = indexes[14];
            mLocalContentIndex = indexes[15];
            mExtraColumnIndex = indexes[16];
            mReplyIdColumnIndex = indexes[17];
            mThumbIndex = indexes[18];
            mNoticeTypeIndex = indexes[19];
            mTemplateIndex = indexes[20];
            INITIALIZED = true;
        }

        static boolean INITIALIZED = false;
        static short mSeqNoIndex = -1;
        static short mSessionIndex = -1;
        static short mTimestampIndex = -1;
        static short mIdIndex = -1;
        static short mQueryTypeIndex = -1;
        static short mTypeIndex = -1;
        static short mSendStatusIndex = -1;
        static short mContentIndex = -1;
        static short mDestroyIndex = -1;
        static short mUniqueIdIndex = -1;
        static short mSecUniqueIdIndex = -1;
        static short mAtIndex = -1;
        static short mDestroyStateIndex = -1;
        static short mIsReadIndex = -1;
        static short mEncryptedIndex = -1;
        static short mLocalContentIndex = -1;
        static short mExtraColumnIndex = -1;
        static short mReplyIdColumnIndex = -1;
        static short mThumbIndex = -1;
        static short mNoticeTypeIndex = -1;
        static short mTemplateIndex = -1;
    }

/**
 * Returns the one instance created by InstanceHolder.
 */
public static MessageManager getInstance() {
	return InstanceHolder.instance;
}

/**
 * Worker for database tasks queued by addMessageHandler and setAllUnreadMessageToRead.
 */
private ConfigHolder dbWorker = null;

/**
 * Registers for EventBus, which routes MessageReadEvent to onEventAsync, and starts the db worker.
 */
private MessageManager() {
	EventBus.getDefault().register(this);

	initialized = false;

	dbWorker = new ConfigHolder();
	dbWorker.initilize("MessageManager dbWork");
}

/**
 * Stops all three workers, closes and forgets the helper, and unregisters from EventBus. The
 * singleton itself stays, so init must run again before database work; init does not repeat the
 * EventBus registration.
 */
public void destroy() {
	if (dbWorker != null) {
		Logger.d("MessageManager", "dbWork destroy");
		dbWorker.destroy();
		dbWorker = null;
	}

	if (senderWorker != null) {
		Logger.w("MessageManager", "destroy xmpp-sender");
		senderWorker.destroy();
		senderWorker = null;
	}

	if (receiverWorker != null) {
		Logger.w("MessageManager", "destroy xmpp-recver");
		receiverWorker.destroy();
		receiverWorker = null;
	}

	if (database != null) {
		database.closeDatabase(null);
		database = null;
	}

	EventBus.getDefault().unregister(this);

	initialized = false;
}

/**
 * Creates the sender and receiver workers when missing; addHandlerIntoSender, addHandlerIntoRecver
 * and executeHandler do nothing useful before this.
 */
public static void initWorker() {
	if (senderWorker == null) {
		senderWorker = new ConfigHolder();
		senderWorker.initilize("XMPP-SENDER");
	}

	if (receiverWorker == null) {
		receiverWorker = new ConfigHolder();
		receiverWorker.initilize("XMPP-RECVER");
	}
}
/**
 * Topics are loaded once per instance, across destroy and later init calls.
 */
private boolean topicsLoaded = false;
private boolean initialized = false;

/**
 * Stores the helper and marks the manager initialized. The worker and topic loading run only when
 * the friends map exists, so an early init leaves them for a later call; the helper is set either
 * way.
 */
public void init(DataBaseHelper database) {
	this.database = database;
	initialized = true;
	if (UserManager.getInstance().getmFriendsMap() != null) {
		if (dbWorker == null) {
			dbWorker = new ConfigHolder();
			dbWorker.initilize("MessageManager dbWork");
		}

		if (!topicsLoaded) {
			loadTopics();
			topicsLoaded = true;
		}

	} else {
		Logger.w("MessageManager", "do not initialize worker");
	}

}

public void initTempSessionData() {
	Logger.i("MessageManager", "start init chat session data");
	chatSessionBeans = getRecentContactsWithLastMsg();
	Logger.i("MessageManager", "end init chat session data,is null:"
			+ (chatSessionBeans == null));
}

/**
 * True only after init and while a helper is set; destroy makes it false.
 */
public boolean isInit() {
	return initialized && database != null;
}

/**
 * Every distinct session in the table; null without a helper.
 */
private List<String> getAllChatPeers() {
	String query = "SELECT DISTINCT with FROM im_msg_his;";

	DataBaseHelper.RowMapper<String> r = (cur, number) -> cur.getString(cur
			.getColumnIndex("with"));
	return queryForList(r, query, null);

}

/**
 * Full row for insertion: every column of the message, including seq_no and the at list as JSON
 * text.
 */
private ContentValues toContentValues(ChatMessage message) {
	ContentValues values = new ContentValues();
	values.put("unique_id", message.getUniqueId());
	values.put("status", message.getStatus());
	values.put("readStatus", message.getReadStatus());

	String type = message.getType();
	// sip_call content is the call log's dump; articles store a title and abstract summary in
	// content and the raw content in attachment, which assembleChatMessage reverses.
	if ("sip_call".equals(type)) {
		values.put("content", message.getCallLog().dumps());
	} else if ("articles".equals(type)) {
		values.put("content", message.articleTitleAndAbstract());
		values.put("attachment", message.getContent());
	} else {
		values.put("content", message.getContent());
	}

	values.put("with", message.getWith());
	values.put("src", message.getFrom());
	values.put("src_hd", message.getFromHD());
	values.put("type", message.getType());
	values.put("dir", message.getDir());
	values.put("chatType", message.getChatType());
	values.put("security", message.getSecurityOptions());
	values.put("destroy", message.getDestroy());
	values.put("attention_msg", message.getmAttention());
	// When the message also has an Attachment, its dump replaces the attachment column set above.
	if (message.getAttachment() != null) {
		values.put("attachment", message.getAttachment().dumps(
				true));
	}
	values.put("replyInfo", message.getReplyInfo());

	if (message.getmBeAtJidsList() != null) {
		values.put("at_msg", message.getmBeAtJidsList()
				.toString());
	}
	values.put("timestamp", message.getTimestamp());
	values.put("enc_ver", Long.valueOf(message.getEncryptVer()));

	// The E2E head is stored only for image, video, audio and file messages.
	Akeychat.E2EMessageHead e2eMsgHead = message.getE2EHead();
	// 只有图片、视频、语音和文件消息保存端到端消息头
	boolean isMedia = "image".equals(type)
			| "video".equals(type)
			| "audio".equals(type);
	isMedia |= "file".equals(type);
	if (e2eMsgHead != null && isMedia) {
		values.put("e2e_head", e2eMsgHead.toByteArray());
	}
	values.put("seq_no", Long.valueOf(message.getmSeqNO()));
	return values;
}

/**
 * 保存一个消息到数据库里面
 * 
 * 先更新对话,再插入消息
 */
public long saveIMMessage(ChatMessage message) {
	// A failing session update is logged and the message is still inserted.
	try {
		SessionManager.getInstance().updateSessionUnreadCountByDefault(message);
	} catch (Exception e) {
		e.printStackTrace();
	}

	return saveIMMessageWithoutSession(message);
}

/**
 * Inserts the row without touching the session; returns the row id or -1.
 */
public long saveIMMessageWithoutSession(ChatMessage message) {
	return insert("im_msg_his", toContentValues(message));
}

/**
 * 更新一个消息到数据库中
 * 
 * @param message
 */
public void updateIMMessage(ChatMessage message) {
	// Rewrites the row by its local id, which must be set, from a stored copy or from the insert
	// id. readStatus, src_hd, reply info, the at list and seq no are not written, so they keep
	// their stored values; the E2E head is written for every type, unlike toContentValues.
	ContentValues values = new ContentValues();
	values.put("unique_id", message.getUniqueId());
	values.put("status", message.getStatus());
	values.put("content", message.getContent());
	values.put("with", message.getWith());
	values.put("src", message.getFrom());
	values.put("type", message.getType());
	values.put("dir", message.getDir());
	values.put("chatType", message.getChatType());
	values.put("security", message.getSecurityOptions());
	values.put("destroy", message.getDestroy());
	values.put("attention_msg", message.getmAttention());
	if (message.getAttachment() != null) {
		values.put("attachment", message.getAttachment().dumps(
				true));
	}
	values.put("timestamp", message.getTimestamp());
	values.put("enc_ver", Long.valueOf(message.getEncryptVer()));

	Akeychat.E2EMessageHead e2eMsgHead = message.getE2EHead();
	if (e2eMsgHead != null) {
		values.put("e2e_head", e2eMsgHead.toByteArray());
	}

	updateById("im_msg_his", message.getId(), values);
}

/**
 * 在io线程中异步更新一个消息到数据库中
 * 
 * @param message
 */
public void updateIMMessageAsync(final ChatMessage message) {
	// Same update on the io scheduler; the call returns before it runs.
	Observable
			.timer(0, TimeUnit.MILLISECONDS, Schedulers.io())
			.subscribe(
					b -> {
						MessageManager.getInstance().updateIMMessage(
								message);
					});
}

/**
 * 检测阅后即焚消息只有在阅读的时候可能更新阅读状态 单聊和消息channel
 */
protected boolean canUpdateReadStatus(String uniqueId, String targetStatus) {
	// Guards readStatus changes so they only move forward. A burn_after_read message never becomes
	// peer_read; read as a target is always allowed; a message not found allows the update.
	// Otherwise the stored state blocks earlier targets. Example: stored peer_read with target
	// peer_received is refused.
	ChatMessage src = getOneMessageByUniqueId("" + uniqueId);
	boolean update = true;
	if (src == null)
		Logger.d("MessageManager", "before check msg read status,msg is null.");
	else {
		Logger.d("MessageManager", "before check msg read status,target:" + targetStatus
				+ ",src:" + src.getReadStatus());
		if ("burn_after_read".equals(src.getDestroy())
				&& "peer_read".equals(targetStatus)) {
			Logger.w("MessageManager",
					"forbidden should-burn message's status changed as peer read.");
			return false;
		}

		if ("read".equals(targetStatus))
			return update;

		if ("peer_received".equals(src.getReadStatus())) {
			if ("read".equals(targetStatus)) {
				update = false;
			}
		} else if ("peer_read".equals(src.getReadStatus())) {
			if ("read".equals(targetStatus)
					|| "peer_received".equals(targetStatus))
				update = false;
		} else if ("peer_destroyed".equals(src.getReadStatus())) {
			if ("read".equals(targetStatus)
					|| "peer_received".equals(targetStatus)
					|| "peer_read".equals(targetStatus))
				update = false;
		} else if ("remote_destory_status".equals(src.getReadStatus())) {
			if ("read".equals(targetStatus)
					|| "peer_received".equals(targetStatus)
					|| "peer_read".equals(targetStatus)
					|| "peer_destroyed".equals(targetStatus))
				update = false;
		} else if ("someone_read".equals(src.getReadStatus())
				&& ("read".equals(targetStatus)
						|| "peer_received".equals(targetStatus) || "peer_read"
							.equals(targetStatus)))
			update = false;
	}
	return update;
}

/**
 * 检测如果更新群消息 读取状态受 阅读未焚毁回执、已焚毁回执和远端已焚毁影响
 * 
 * @param message
 * @param targetStatus
 * @return
 */
public boolean checkIsUpdateMsgReadStatus4Group(ChatMessage message,
		String targetStatus) {
	// A null or hidden message is never updated, and burn_after_read messages never take
	// someone_read. Then the stored state decides: all_remote_destroyed accepts nothing,
	// someone_remote_destroyed only all_remote_destroyed, all_destroyed and someone_destroyed only
	// the destroyed targets listed, any other stored state accepts any target. The stored
	// readStatus must be non-null.
	boolean update = false;
	if (message == null)
		Logger.d("MessageManager", "before check msg read status,msg is null.");
	else if ("hide".equals(message.getStatus()))
		update = false;
	else {
		Logger.d("MessageManager", "before check msg read status,target:" + targetStatus
				+ ",src:" + message.getReadStatus());
		if ("someone_read".equals(targetStatus)
				&& "burn_after_read".equals(message
						.getDestroy())) {
			// 阅后即焚消息不更新为someone_read
			update = false;
			Logger.w("MessageManager", "someone read receipt to a burn after message");
		} else if (message.getReadStatus().equals(
				"all_remote_destroyed"))
			update = false;
		else if (message.getReadStatus().equals(
				"someone_remote_destroyed")) {
			if ("all_remote_destroyed".equals(targetStatus))
				update = true;
			else
				update = false;
		} else if (message.getReadStatus().equals("all_destroyed")) {
			if ("all_remote_destroyed".equals(targetStatus)
					|| "someone_destroyed".equals(targetStatus))
				update = true;
			else
				update = false;
		} else if (message.getReadStatus().equals(
				"someone_destroyed")) {
			if ("all_remote_destroyed".equals(targetStatus)
					|| "someone_destroyed".equals(targetStatus)
					|| "all_destroyed".equals(targetStatus))
				update = true;
			else
				update = false;
		} else {
			update = true;
		}
	}
	return update;
}

/**
 * True for a remote-destroyed target when the row is not already on_destroy; the caller then sets
 * status on_destroy.
 */
public boolean checkIsUpdateMsgSendStatus4Group(ChatMessage message,
		String targetStatus) {
	return ("someone_remote_destroyed".equals(targetStatus) || "all_remote_destroyed"
			.equals(targetStatus))
			&& !"on_destroy".equals(message.getStatus());

}

/**
 * 判断单聊(包括消息channel)消息的发送状态是否可以更新
 * 
 * @param message
 * @param targetStatus
 * @return
 */
public boolean checkIsUpdateMsgSendStatus(ChatMessage message,
		String targetStatus) {
	// success: unless already success or hidden. error: unless already error or hidden, or the
	// peer already received, read or destroyed it. inprogress: only from states other than
	// success, error and hide. Any other target: always. Example: stored success with target
	// inprogress is refused.
	boolean update = false;
	String readStatus = message.getReadStatus();
	if ("success".equals(targetStatus))
		update = !"success".equals(message
				.getStatus())
				&& !"hide".equals(message
						.getStatus());
	else if ("error".equals(targetStatus)) {
		update = !"error".equals(message
				.getStatus())
				&& !"hide".equals(message
						.getStatus())
				&& !"peer_received".equals(readStatus)
				&& !"peer_read".equals(readStatus)
				&& !"peer_destroyed".equals(readStatus);

	} else if ("inprogress".equals(targetStatus)) {
		update = !"success".equals(message
				.getStatus())
				&& !"error".equals(message
						.getStatus())
				&& !"hide".equals(message
						.getStatus());
	} else {
		update = true;
	}
	return update;
}

/**
 * 通过ID更新阅读状态，单聊和群聊的更新都通用 为了不影响其他接口，故写此接口
 * 
 * @param id
 * @param status
 */
public void updateReadStatus(final String id, final String status) {
	// Asynchronous, by local _id, without the forward-only checks of canUpdateReadStatus.
	Observable
			.timer(0, TimeUnit.MILLISECONDS, Schedulers.io())
			.subscribe(
					b -> {
						ContentValues values = new ContentValues();
						values.put("readStatus", status);
						update("im_msg_his", values, "_id=?",
								new String[] { id });
					});
}

/**
 * 根据jid和会话类型更新未读消息的阅读状态
 * 
 * @param with
 * @param status
 * @param mChatType
 */
public void updateReadStatus(String with, String status, String mChatType) {
	// Only rows currently unread change, so read and peer states are not overwritten.
	ContentValues values = new ContentValues();
	values.put("readStatus", status);
	update("im_msg_his", values, "with=? and chatType=? and readStatus=?",
			new String[] { "" + with, mChatType, "unread" });
}

/**
 * Turns an existing message into an attention message; when it names the user, at_msg becomes a
 * list of just the user and the row is made unread again.
 */
public void translateGeneralMsgAttention(String uniqueId, boolean isAtMe) {
	ContentValues values = new ContentValues();
	values.put("attention_msg", "attention");
	if (isAtMe) {
		values.put(
				"at_msg",
				"[\"" + AppConfigManager.getInstance().getUsername() + "\"]");
		values.put("readStatus", "unread");
	}
	update("im_msg_his", values,
			"unique_id=?",
			new String[] { uniqueId });
}

/**
 * Writes readStatus only when canUpdateReadStatus allows the change.
 */
public void updateReadStatusByUniqueId(String uniqueId, String status) {
	if (!canUpdateReadStatus(uniqueId, status)) {
		Logger.d("MessageManager", "check message read status failed");
		return;
	}

	ContentValues values = new ContentValues();
	values.put("readStatus", status);
	Logger.i("MessageManager", "update statue::" + status);
	update("im_msg_his", values, "unique_id=?",
			new String[] { "" + uniqueId });
}

/**
 * status and src_hd are written in every case; readStatus only when canUpdateReadStatus allows it.
 */
public void updateReadStatusAndFromHDByUniqueId(String uniqueId,
		String status, String readStatus, String fromHD) {
	ContentValues values = new ContentValues();
	values.put("src_hd", fromHD);
	values.put("status", status);
	if ((canUpdateReadStatus(uniqueId, readStatus))) {
		values.put("readStatus", readStatus);
	}
	update("im_msg_his", values, "unique_id=?",
			new String[] { "" + uniqueId });
}

/**
 * 批量更改某个会话中某个发送者早于指定时间戳的消息的阅读状态，并隐藏这些消息
 * 
 * @param jid
 *            聊天对方/群
 * @param myjid
 *            消息发送者
 * @param status
 *            目标阅读状态
 * @param timestamp
 *            只更新timestamp小于此值的消息
 * @return 更新的条数
 */
public int updateReadStatusByUser(String jid, String myjid, String status,
		String timestamp) {
	// src is an exact match here, unlike the LIKE matching of hideAllMessageByMucRoom; content and
	// attachment are blanked along with the read status.
	ContentValues values = new ContentValues();
	values.put("readStatus", status);
	values.put("status", "hide");
	values.put("content", "hide");
	values.put("attachment", "hide");
	return update("im_msg_his", values,
			"with = ? and src = ? and timestamp<?", new String[] { jid, myjid,
					timestamp });
}

/**
 * 更新消息的发送状态,发送成功时同时更新时间戳和序号,关键函数
 */
synchronized public void updateSendStatusAndTimestamp(final String uniqueId,
		final String status, final String timestamp, long seqNo) {
	// Synchronized, so the read, check and write steps of two calls on this instance do not
	// interleave. On success the timestamp and seq no are written even when the status itself may
	// not change, as for a row that is already success.
	ChatMessage mMessage = getOneMessageByUniqueId(uniqueId);
	if (mMessage == null) {
		Logger.w("MessageManager", "msg is null,do not update:" + uniqueId);
		return;
	}
	ContentValues values = new ContentValues();
	if ("success".equals(status)) {
		values.put("timestamp", timestamp);
		values.put("seq_no", Long.valueOf(seqNo));
	}
	if (!checkIsUpdateMsgSendStatus(mMessage, status))
		Logger.i("MessageManager", "msg send status is " + mMessage.getStatus()
				+ ", target send status is " + status
				+ ", so do not need to update");
	else
		values.put("status", status);

	if (values.size() > 0) {
		update("im_msg_his", values,
				"unique_id=?",
				new String[] { uniqueId });
	}
}

/**
 * 修改阅读状态
 * 
 * @param uniqueId
 * @param status
 * @param chatType
 */
public void updateReadStatusByUniqueId(String uniqueId, String status,
		String chatType) {
	// single and channel use canUpdateReadStatus; group uses checkIsUpdateMsgReadStatus4Group and
	// also sets status on_destroy for remote-destroyed targets; other chat types are ignored.
	if ("single".equals(chatType) || "channel".equals(chatType)) {// 单聊，消息通道
		if (!canUpdateReadStatus(uniqueId, status)) {
			Logger.d("MessageManager", "check message read status failed");
			return;
		}

		ContentValues values = new ContentValues();
		values.put("readStatus", status);
		update("im_msg_his", values, "unique_id=?",
				new String[] { "" + uniqueId });
	} else if ("group".equals(chatType)) {// 群聊
		ChatMessage mMessage = getOneMessageByUniqueId("" + uniqueId);
		if (!checkIsUpdateMsgReadStatus4Group(mMessage, status)) {
			Logger.d("MessageManager", "no need to update read status for group");
			return;
		}
		ContentValues values = new ContentValues();
		values.put("readStatus", status);
		if (checkIsUpdateMsgSendStatus4Group(mMessage, status)) {
			values.put("status", "on_destroy");
			Logger.i("MessageManager",
					"readStatus is all/someone remote destroy but send status isn't on destroy");
		}
		update("im_msg_his", values, "unique_id=?",
				new String[] { "" + uniqueId });
	} else
		Logger.d("MessageManager", "unknow messge type do nothing.");
}

/**
 * 修改发送状态
 * 
 * @param uniqueId
 * @param status
 */
public void updateStatusByUniqueId(String uniqueId, String status) {
	// Unchecked status write, unlike updateSendStatusAndTimestamp.
	ContentValues values = new ContentValues();
	values.put("status", status);
	update("im_msg_his", values, "unique_id=?",
			new String[] { uniqueId });
}

/**
 * 查询消息列表
 * 
 * @param chatId
 * @param timestamp
 * @param index
 * @return
 */
public List<ChatMessage> querySingleMessageList(String chatId,
		String timestamp, int index, String type) {
	// Delegates to queryMessagesByTimestamp.
	return queryMessagesByTimestamp(chatId, timestamp, index, type);
}

/**
 * 根据时间戳进行分页查询
 * 
 * @param toJid
 * @param timestamp
 *            时间戳大小 (index小于0时查询早于此时间戳的消息，否则查询晚于此时间戳的消息)
 * @param index
 *            查询条数，取绝对值
 * @param type
 *            会话类型
 * @return
 */
private List<ChatMessage> queryMessagesByTimestamp(String toJid,
		String timestamp, int index, String type) {
	// Same pagination as the timestamp overload of queryGroupMessageList, filtered by chat type
	// instead of mentions. Example: index -15 returns the 15 messages just before timestamp,
	// oldest first; index 0 takes the newer branch with LIMIT 0, 0 and returns nothing.
	List<ChatMessage> messageList = null;
	StringBuilder sql = new StringBuilder();
	try {
		if (StringUtils2.empty(toJid))
			return null;
		if (index < 0) {
			sql.append(" SELECT * FROM (SELECT * FROM im_msg_his WHERE with=? ")
					.append(" and chatType=? ")
					.append(" and status!=\"hide\" ")
					.append(" and timestamp ")
					.append(" < ").append("?")
					.append(" ORDER BY timestamp DESC LIMIT ? , ? )")
					.append(" ORDER BY timestamp ASC");
		} else {
			sql.append(" SELECT * FROM im_msg_his WHERE with=? ")
					.append(" AND chatType=? ")
					.append(" AND status!='hide' ")
					.append(" AND timestamp ")
					.append(" > ").append(" ? ")
					.append(" ORDER BY timestamp ASC LIMIT ? , ? ");
		}
		String query = sql.toString();
		Logger.i("MessageManager", "query message sql:" + sql.toString() + ",offset:"
				+ index);

		long st = System.currentTimeMillis();
		{
			index = Math.abs(index);
			messageList = queryForList(createRowMapper(), query,
					new String[] { toJid, "" + type, "" + timestamp, "" + 0, "" + index });
		}
		long et = System.currentTimeMillis();
		if (messageList != null) {
			Logger.w("MessageManager", "query time diff:" + (et - st) + ",count:"
					+ messageList.size() + ",left limit:" + 0
					+ ",right limit:" + index);
		}
	} catch (Exception e) {
		Logger.e("MessageManager", "query message list excp");
		e.printStackTrace();
	}
	return messageList;
}

/**
 * 加载用户聊天记录
 * 
 * @param toJid
 *            目标节点名称
 * @param offset
 *            结果集中的起始下标
 * @param limit
 *            条数
 * @param type
 *            会话类型
 * @return
 */
public List<ChatMessage> querySingleMessageList(String toJid, int offset,
		int limit, String type) {
	// Delegates to queryMessagesByOffset.
	return queryMessagesByOffset(toJid, offset, limit, type);
}

/**
 * Runs the query on subscription, on the subscriber's scheduler.
 */
public Observable<List<ChatMessage>> querySingleMessageListWithRx(String toJid,
		int offset, int limit, String type) {
	return Observable.create(e -> {
		e.onNext(querySingleMessageList(toJid, offset, limit, type));
		e.onComplete();
	});
}

/**
 * @param toJid
 * @param offset
 * @param limit
 *            偏移量和限量，偏移量就是结果集中下标，限量是条目
 * @return
 */
private List<ChatMessage> queryMessagesByOffset(String toJid, int offset,
		int limit, String type) {
	// Newest limit rows after skipping offset, re-sorted oldest first; a negative limit becomes 0,
	// which returns none.
	List<ChatMessage> messageList = null;
	StringBuilder sql = new StringBuilder();
	try {
		if (StringUtils2.empty(toJid))
			return null;
		// 取最新的若干条，再按时间升序排列
		sql.append("SELECT * from(");
		sql.append("SELECT * FROM ").append("im_msg_his")
				.append(" WHERE ").append("with")
				.append(" =? ").append(" AND chatType=? ")
				.append(" AND status!=\"hide\" ")
				.append(" ORDER BY timestamp DESC  LIMIT ? , ? )")
				.append(" ORDER BY timestamp ASC");
		String query = sql.toString();
		Logger.i("MessageManager", "query message sql:" + sql.toString());
		long st = System.currentTimeMillis();
		if (limit < 0)
			limit = 0;
		messageList = queryForList(createRowMapper(), query, new String[] {
				toJid, "" + type, "" + offset, "" + limit });
		long et = System.currentTimeMillis();
		if (messageList != null) {
			Logger.w("MessageManager", "query time diff:" + (et - st) + ",count:"
					+ messageList.size() + ",left limit:" + offset
					+ ",right limit:" + limit);
		}
	} catch (Exception e) {
		Logger.e("MessageManager", "query message list excp");
		e.printStackTrace();
	}
	// For the user's own session a cloud default message is put first, timestamped 100 ms before
	// the oldest message shown, or now when the page is empty.
	if (UserManager.getInstance().isUserMebyJID(toJid)) {
		ChatMessage cm = null;
		if (messageList.size() == 0) {
			cm = MessageManager.getInstance()
					.generateCloudDefaultMessage(null);
		} else {
			// The timestamp must be numeric here; Long.parseLong throws otherwise.
			String ts = messageList.get(0).getTimestamp();
			if (TextUtils.isEmpty(ts))
				ts = System.currentTimeMillis() + "";
			cm = MessageManager.getInstance().generateCloudDefaultMessage(
					(Long.parseLong(ts) - 100) + "");
		}
		messageList.add(0, cm);
	}
	return messageList;
}

/**
 * 搜索带 #话题# 的文本消息
 * 
 * @return
 */
private List<ChatMessage> searchTextMessages(String toJid, String query) {
	// Narrows with LIKE on query, then drops results whose content has no topic per
	// Topic.findTopic; hidden and non-text rows are excluded.
	List<ChatMessage> messageList = null;
	StringBuilder sql = new StringBuilder();
	try {
		if (StringUtils2.empty(toJid))
			return null;
		sql.append("SELECT * FROM ").append("im_msg_his")
				.append(" WHERE ").append("with")
				.append(" =? ")
				.append(" AND status!=\"hide\" ")
				.append(" AND type=\"text\" ")
				.append(" AND content LIKE ?")
				.append(" ORDER BY timestamp ASC");
		String sqlStr = sql.toString();
		Logger.i("MessageManager", "query message sql:" + sqlStr);
		messageList = queryForList(createRowMapper(), sqlStr, new String[] {
				toJid, "%" + query + "%" });
		if (messageList != null) {
			for (Iterator<ChatMessage> iterator = messageList.iterator(); iterator
					.hasNext();) {
				ChatMessage chatMessage = iterator.next();
				if (Topic.findTopic(chatMessage.getContent()) == null)
					iterator.remove();
			}
		}
	} catch (Exception e) {
		Logger.e("MessageManager", "query message list excp");
		e.printStackTrace();
	}
	return messageList;
}

/**
 * Runs the search on subscription, on the subscriber's scheduler.
 */
public Observable<List<ChatMessage>> queryTopicListWithRx(String toJid, String query) {
	return Observable.create(e -> {
		e.onNext(searchTextMessages(toJid, query));
		e.onComplete();
	});
}

    /**
     * Column positions of the message table, looked up once by assembleChatMessage. The values
     * follow the order of setColumnIndexes; initialized is set after all 21 are stored.
     */
    private static class ChatColumnIndexes {
        static boolean initialized = false;
        static short idIndex = -1;
        static short uniqueIdIndex = -1;
        static short chatTypeIndex = -1;
        static short contentIndex = -1;
        static short typeIndex = -1;
        static short destroyIndex = -1;
        static short attentionIndex = -1;
        static short dirIndex = -1;
        static short fromIndex = -1;
        static short fromHdIndex = -1;
        static short readStatusIndex = -1;
        static short statusIndex = -1;
        static short securityIndex = -1;
        static short timestampColIndex = -1;
        static short withIndex = -1;
        static short attachmentIndex = -1;
        static short replyInfoIndex = -1;
        static short atMsgIndex = -1;
        static short encVerIndex = -1;
        static short e2eHeadIndex = -1;
        static short seqNoIndex = -1;

        /**
         * The argument order must match the call in assembleChatMessage exactly, since each
         * position is stored into the field of that rank.
         */
        static void setColumnIndexes(short... indexes) {
            idIndex = indexes[0];
            uniqueIdIndex = indexes[1];
            chatTypeIndex = indexes[2];
            contentIndex = indexes[3];
            typeIndex = indexes[4];
            destroyIndex = indexes[5];
            attentionIndex = indexes[6];
            dirIndex = indexes[7];
            fromIndex = indexes[8];
            fromHdIndex = indexes[9];
            readStatusIndex = indexes[10];
            statusIndex = indexes[11];
            securityIndex = indexes[12];
            timestampColIndex = indexes[13];
            withIndex = indexes[14];
            attachmentIndex = indexes[15];
            replyInfoIndex = indexes[16];
            atMsgIndex = indexes[17];
            encVerIndex = indexes[18];
            e2eHeadIndex = indexes[19];
            seqNoIndex = indexes[20];
            initialized = true;
        }
    }
}
