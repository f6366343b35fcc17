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

/**
 * 聊天消息管理类，主要涉及对数据库的操作，比如对聊天消息的添加、修改、删除、查找。
 */
public class MessageManager {

    private DataBaseHelper database = null;
    private static Disposable disposable;

    /**
     * The instance is created on first access to InstanceHolder, and the JVM runs class
     * initialisation only once, even across threads.
     */
    private static class InstanceHolder {
        static MessageManager instance = new MessageManager();
    }

    private static class ColumnIndexes {
        static boolean initialized = false;//初始化数据库字段位置状态
        static short firstColumnIndex = -1;
        static short secondColumnIndex = -1;
        static short timestampIndex = -1;
        static short fourthColumnIndex = -1;
        static short attachIndex = -1;
        static short sixthColumnIndex = -1;

        /**
         * Needs at least six values in this fixed order; fewer throw
         * ArrayIndexOutOfBoundsException before initialized is set. Extra values are ignored.
         */
        static void setColumnIndexes(short... columns) {
            firstColumnIndex = columns[0];
            secondColumnIndex = columns[1];
            timestampIndex = columns[2];
            fourthColumnIndex = columns[3];
            attachIndex = columns[4];
            sixthColumnIndex = columns[5];

            // Set only after all six fields are assigned, so a true flag means every index has
            // been written.
            initialized = true;
        }
    }

    public static class FetchTask {

        public static String STATE_PREPARED = "prepared";//准备标识
        public static String STATE_FETCHING = "fetching";//正在拉取
        public static String STATE_FINISHED = "finished";//结束标识

        public String jid;
        public int fetchCount;
        public int retryCount;
        public Akeychat.ChatSessionInfo sessionInfo;//会话信息

        private static int DEFAULT_PRIORITY = 100;//默认优先级
        /**
         * Shared by every FetchTask, not kept per task. It starts at 100 and each reducePriority
         * call lowers it by one, so after three calls it reads 97.
         */
        private static volatile int priority = DEFAULT_PRIORITY;//优先级
        public long lastFetchTime = 0L;

        /**
         * Synchronized because --priority is a read-modify-write; volatile alone would not stop
         * two threads losing a decrement.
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

        StringBuilder queryStringBuilder;
        List<ChatMessage> messageList = null;

        try {
            if (!StringUtils2.empty(withJid)) {
                queryStringBuilder = new StringBuilder();
                List<String> args = new ArrayList<>();
                args.add(withJid);

                // Every optional filter below is joined with AND, so a row must match all of the
                // filters supplied.
                queryStringBuilder.append("SELECT * FROM (SELECT * FROM im_msg_his WHERE with=? ");

                // A null strMyAt, or one of four characters or fewer, adds no src filter.
                if (strMyAt != null && strMyAt.length() > 4) {
                    queryStringBuilder.append(" AND ").append("src").append("= ? ");
                    args.add(strMyAt);
                }

                if (!TextUtils.isEmpty(strMyMention)) {
                    queryStringBuilder.append(" AND attention_msg = ? ");
                    args.add(strMyMention);
                }

                // Builds "(src=? OR src=? ...)" with one placeholder per array entry, keeping the
                // SQL text and args the same length.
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

                // The inner query takes a window counted from the newest message, and the outer
                // query returns it oldest first. SQLite reads "LIMIT a , b" as offset a and count
                // b, so limitMinIdx=0 and limitMaxIdx=20 give the newest 20 messages in ascending
                // order.
                queryStringBuilder.append(" ORDER BY timestamp DESC LIMIT ? , ? ) ORDER BY timestamp ASC");
                // These two args must be added last because the LIMIT placeholders are the last
                // ones in the SQL.
                args.add(limitMinIdx + "");
                args.add(limitMaxIdx + "");

                Logger.i("MessageManager", "query message sql:" + queryStringBuilder.toString());

                long start = System.currentTimeMillis();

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
            Logger.e("MessageManager", "query message list excp");
            e.printStackTrace();
        }

        // Null when withJid is empty or the query throws.
        return messageList;
    }


    public Observable<List<ChatMessage>> queryGroupMessageListWithRx(String withJid, int limitMinIdx, int limitMaxIdx, String strMyMention, String strMyAt, JSONArray jsonMyAt) {
        // The query runs on whatever scheduler subscribes, and it emits a single list and then
        // completes.
        return Observable.create(e -> {
            Logger.i("MessageManager","check thread-load-msg-in-db:"+Thread.currentThread().getName());
            List<ChatMessage> cmList = queryGroupMessageList(withJid, limitMinIdx, limitMaxIdx, strMyMention, strMyAt, jsonMyAt);
            e.onNext(cmList);
            e.onComplete();
        });
    }

    /**
     * The sign of left picks the direction. When left <= 0 it returns the |left| messages just
     * before timeStamp, so left=-20 gives the 20 preceding messages in ascending order. When left
     * > 0 it returns the first left messages after timeStamp. When left is 0 the LIMIT is 0,0 and
     * the list is empty.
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
                    queryStringBuilder.append(" < ");
                    queryStringBuilder.append("?");
                    args.add(String.valueOf(timeStamp));
                    // As in the other overload, this takes the newest rows below timeStamp first
                    // and then flips them to ascending order.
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
                    // These rows are already ascending, so no outer query is needed.
                    queryStringBuilder.append(" ORDER BY timestamp ASC LIMIT ? , ?  ");
                }

                Logger.i("MessageManager", "query message sql:" + queryStringBuilder.toString());

                long start = System.currentTimeMillis();

                // The offset is always 0 and the count is |left|. Both are appended after
                // timeStamp to match placeholder order.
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


    public List<String> getMessageIdListByNameBeforeTime(String tojid, String with, int page, int pageSize, String chatType, String timestamp) {
        List<String> msgIdList = null;

        try {
            if (!StringUtils2.empty(with)) {
                // Check the bindings rather than the names: tojid matches the with column and with
                // matches src. Only with is checked for emptiness.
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
        if (null == uniqueId) return null;
        StringBuilder queryStringBuilder = new StringBuilder();
        queryStringBuilder.append("SELECT *  FROM ").append("im_msg_his").append(" WHERE unique_id =?");
        return queryForObject(createRowMapper(), queryStringBuilder.toString(), new String[]{uniqueId});
    }

    protected ChatHistoryBean queryValidMessageById(String unique_id) {
        if (null == unique_id) return null;
        Logger.i("MessageManager", "get one valid msg:" + unique_id);
        StringBuilder queryStringBuilder = new StringBuilder();
        // Hidden rows are excluded, unlike getOneMessageByUniqueId.
        queryStringBuilder.append("SELECT *  FROM ").append("im_msg_his").append(" WHERE unique_id =? AND status<>\"hide\"");
        return queryForObject(getMessageRecordMapper(), queryStringBuilder.toString(), new String[]{unique_id});
    }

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

    private DataBaseHelper.RowMapper<ChatMessage> createRowMapper() {
        DataBaseHelper.RowMapper<ChatMessage> messageRowMapper = (r, lineId) -> assembleChatMessage(r);
        return messageRowMapper;
    }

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
        int count = 0;
        // Returns 0, not an error, when the helper or id is missing.
        if (getDbHelper() == null || uniqueId == null) {
            Logger.w("MessageManager", "query message by id failed for null db helper,id:" + uniqueId);
            return count;
        }

        Cursor cursor = null;
        try {
            cursor = getDbHelper().getReadableDatabase().rawQuery("select *  from im_msg_his where unique_id=?", new String[]{uniqueId});
            // The number of rows sharing this unique_id, so a value above 1 means duplicates.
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


    public void delMessagesBeforeSEQ(String with, final long seq) {
        // A zero-delay timer moves the delete onto the io scheduler. The method returns before the
        // rows are gone, and failures are only logged.
        Observable.timer(0L, TimeUnit.MILLISECONDS,
                Schedulers.io()).subscribe(aLong -> {
            final SQLiteDatabase db = getDbHelper().getWritableDatabase();
            try {
                // Rows with seq_no below 1 are never removed by this, whatever seq is.
                db.execSQL("DELETE FROM im_msg_his WHERE with=? AND seq_no <? AND seq_no >= 1", new Object[]{with, String.valueOf(seq)});
                Logger.i("MessageManager", "start delete with:" + with + " seq:" + seq);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    public int delMessageByUniqueId(String uniqueId) {
        int ret = 0;
        if (!StringUtils2.empty(uniqueId)) {
            try {
                // Exceptions are logged and 0 is returned, so callers cannot tell a failure from
                // no match.
                ret = deleteByCondition("im_msg_his", "unique_id=?", new String[]{uniqueId});
            } catch (Exception e) {
                Logger.w("MessageManager", "delete by condition encounter exception:" + e.getMessage());
                e.printStackTrace();
            }
            Logger.i("MessageManager", "delete messge result:" + ret + ", by unique id:" + uniqueId);
        }
        return ret;
    }

    public int delChatHisByName(String with) {
        int ret = 0;
        if (!StringUtils2.empty(with)) {
            // Unlike delMessageByUniqueId, exceptions from deleteByCondition propagate to the
            // caller.
            ret = deleteByCondition("im_msg_his", "with=?", new String[]{with});
        }
        return ret;
    }

    public int updateMessagesBySession(String jid, String status) {
        int ret = 0;
        if (!StringUtils2.empty(jid)) {
            ContentValues cv = new ContentValues();
            cv.put("status", status);
            // Only outgoing messages (dir send_message) in the session change status.
            ret = update("im_msg_his", cv, "with=? and dir=? ", new String[]{jid, "send_message"});
        }
        return ret;
    }

    public void updateMessagesByLogin() {
        ContentValues cv = new ContentValues();
        cv.put("status", "error");
        // Any message still marked inprogress becomes error across all sessions.
        update("im_msg_his", cv, "status=?", new String[]{"inprogress"});
    }

    public int hideAllMessagesByGroup(String groupName) {
        if (StringUtils2.empty(groupName)) {
            return 0;
        }
        int ret = 0;
        try {
            ContentValues cv = new ContentValues();
            cv.put("status", "hide");
            // Rows are kept but marked hide, and the group queries above drop them through
            // status!="hide".
            ret = update("im_msg_his", cv, "with=? and chatType=?", new String[]{groupName, "group"});
            Logger.i(groupName, "hide group message by group name:" + groupName + ",ret:" + ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public List<ChatMessage> getSessionMessages(String with) {
        List<ChatMessage> messageList = null;
        try {
            messageList = queryForList(createRowMapper(), "select * from im_msg_his where with=?", new String[]{with});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return messageList;
    }

    private DataBaseHelper.RowMapper<ChatHistoryBean> getMessageRecordMapper() {
        return new DataBaseHelper.RowMapper<ChatHistoryBean>() {
            @Override
            public ChatHistoryBean mapRow(Cursor cursor, int lineId) {
                ChatHistoryBean msg = new ChatHistoryBean();

                // A row with a null _id maps to null rather than a half-filled bean.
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

                // The source name before "@" is recorded only when the row has an at, attention or
                // reply value.
                if ((!"".equals(msg.getmAtmsg()) && msg.getmAtmsg() != null) ||
                        (!"".equals(msg.getmAttention()) && msg.getmAttention() != null) ||
                        (!"".equals(msg.getmReplyInfo()) && msg.getmReplyInfo() != null)) {
                    msg.setmAtOrAttenMsgSrc(cursor.getString(cursor.getColumnIndex("src")).split("@")[0]);
                }

                return msg;
            }
        };
    }

    private void deleteMessagesBySession(String with) {
        deleteByCondition("im_msg_his", "with=?", new String[]{with});
    }

    public void deleteSessionMessage(final String jid) {
        addMessageHandler(new Executable() {
            @Override
            public void execute() {
                // Messages are read before the rows are deleted so their attachment paths are
                // still available afterwards.
                final List<ChatMessage> messages = getSessionMessages(jid);
                deleteMessagesBySession(jid);

                // The user's own session is kept and refreshed with a cloud default message
                // instead of being removed.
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
                // Files are matched against the part of the jid before "@".
                deleteMatchingFiles(jid.split("@")[0], fVideo);
                deleteMatchingFiles(jid.split("@")[0], fImg);
                deleteMatchingFiles(jid.split("@")[0], fAudio);

                if (messages != null) {
                    for (ChatMessage message : messages) {
                        // Only received messages of type file get deleteMessageAttachments here.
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


    public void deleteChatMessageAttachment(final ChatMessage msg) {
        if (msg == null) {
            Logger.w("MessageManager", "message is null delete attachment failed");
            return;
        }
        // deleteMessageAttachments throws on the main thread, so main-thread callers are queued on
        // the message handler.
        if (AppUtils.isMainThread()) {
            addMessageHandler(() -> deleteMessageAttachments(msg));
        } else {
            deleteMessageAttachments(msg);
        }
    }

    private void deleteMessageAttachments(ChatMessage msg) {
        if (AppUtils.isMainThread()) {
            // Deleting files does disk I/O, which must not run on the main thread.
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
                // With no stored source path, a video path is rebuilt from the session folder and
                // the key. When security is not plain, ".decr" is added once.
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


                absolutePath = atm.getThumbUri();
                file = new File(absolutePath);
                if (file.exists()) {//delete thumb file
                    file.delete();
                } else {
                    Logger.w("MessageManager", "2.file:" + absolutePath + ",delete failed:" + file);
                }

                if (!"plain".equals(security)) {
                    if ("video".equals(msg.getType())) {
                        //delete encr file
                        String filePath = atm.getSrcUri();
                        // Drops the last five characters, the length of ".decr", so "a.mp4.decr"
                        // becomes "a.mp4". It assumes srcUri is at least five characters long.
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
                        // Same five-character strip, applied to the thumbnail path.
                        String srcUri = absolutePath.substring(0, absolutePath.length() - 5);
                        file = new File(srcUri);
                        if (file.exists()) {
                            file.delete();
                        } else {
                            Logger.w("MessageManager", "3.3.file:" + srcUri + ",delete failed:" + file);
                        }
                    }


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
                // A file sent from outside the user's file folder is left alone, since it is not a
                // copy made by the app.
                if ("send_message".equals(msg.getDir()) && !absolutePath.contains(FileUtils.getUserFilePath())) {
                    Logger.i("MessageManager", "this msg is sended by myself and is from my other folder, do not need to delete it.");
                } else {
                    File file = new File(absolutePath);
                    if (file != null && file.exists()) {
                        file.delete();
                    } else {
                        Logger.w("MessageManager", "6.file:" + absolutePath + ",delete failed:" + file);
                    }

                    if (!"plain".equals(security)) {
                        // For files the encrypted copy has ".encr" appended, while media strips a
                        // suffix instead.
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
                String absolutePath = atm.getSrcUri();
                if (TextUtils.isEmpty(absolutePath)) {
                    // Like video, a missing audio path is rebuilt from the session folder and the
                    // key, adding ".decr" when not plain.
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
                    // Removes the five-character ".decr" suffix to reach the encrypted audio file.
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

}
