package ak.im.sdk.manager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.AppConfigManager;
import ak.db.DataBaseHelper;
import ak.crypto.Md5Util;
import ak.http.ThirdAppService;
import app.im.module.ChatMessage;
import app.im.module.ServerConfig;
import app.im.module.ThirdAppInfo;
import app.im.module.Topic;
import app.utils.ChatUtils;
import app.utils.HttpUrlTools;
import app.utils.Logger;

import android.content.ContentValues;
import android.text.TextUtils;
import com.asim.protobuf.Akeychat;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import org.jivesoftware.smack.packet.Message;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class ChatHistoryManager {
    private static io.reactivex.disposables.Disposable disposable;

    private DataBaseHelper dbHelper = null;

    private ConcurrentHashMap<String, ThirdAppInfo> contactCache;
    public Observable<ThirdAppInfo> queryThirdAppInfo(String jid) {
        if(null == contactCache) {
            contactCache = new ConcurrentHashMap<String, ThirdAppInfo>();
        }

        // On a cache hit only that value is emitted, with no local read and no request.
        ThirdAppInfo cache = contactCache.get(jid);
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
                ArrayList<String> jids = new ArrayList<String>();
                jids.add(jid);
                // Results are matched to jids by position; with one jid, index 0 belongs to this
                // jid.
                ArrayList<String> results = AppConfigManager.getInstance().getSimpleData(jids);
                ThirdAppInfo dbData = null;
                if(null != results) {
                    for (int i=0; i<results.size(); i++) {
                        String objjid = jids.get(i);
                        dbData = ThirdAppInfo.parseData(results.get(i));
                        if(null != dbData) {
                            contactCache.put(objjid, dbData);
                        }
                    }
                    // Only the last parsed entry is emitted; if nothing parses, the stream just
                    // completes with no value.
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

        ThirdAppService service = retrofit.create(ThirdAppService.class);
        // Each remote result is cached in memory and its JSON is stored locally, so the next cache
        // or local lookup finds it without a request.
        Observable<ThirdAppInfo> remoterWorker = service.queryInfo(jid).map(new Function<ThirdAppInfo, ThirdAppInfo>() {
            @Override
            public ThirdAppInfo apply(ThirdAppInfo threadInfo) throws Exception {
                contactCache.put(jid, threadInfo);
                AppConfigManager.getInstance().updateSimpleData(jid, threadInfo.getJsonData());
                return threadInfo;
            }
        });

        // The request runs on the io scheduler and results come back on the main thread;
        // localWorker has no scheduler, so it runs on the subscribing thread.
        remoterWorker = remoterWorker.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

        // mergeDelayError lets a failed remote request still deliver the local value; the error
        // arrives only after both sources finish, so a subscriber can get up to two values.
        Observable<ThirdAppInfo> result =
                Observable.mergeDelayError(localWorker,
                        remoterWorker);
        return result;
    }

    private static Map<String, String> destroyingIds;

    public static boolean isInDestroy(String sessionId) {
        // A null or empty id is never reported as being destroyed.
        if(destroyingIds == null || TextUtils.isEmpty(sessionId)) {
            return false;
        } else {
            return destroyingIds.containsKey(sessionId);
        }
    }

    public static void addInDestroy(String sessionId) {
        if(destroyingIds == null) {
            destroyingIds = new ConcurrentHashMap<String, String>();
        }

        // The map serves as a set; ConcurrentHashMap rejects null keys, so sessionId must not be
        // null.
        destroyingIds.put(sessionId, sessionId);
    }

    private static volatile Map<String, ChatMessage> messageCache;
    public static void addOneMsgIntoTmp(ChatMessage one) {
        if(one == null) {
            // A null message is only logged and not stored.
            Logger.w("MessageManager", "message is null");
        }
        else {
            if(messageCache == null) {
                messageCache = new HashMap<>();
            }
            // A later message with the same unique id replaces the earlier one.
            messageCache.put(one.getUniqueId(), one);
        }
    }

    public static ChatMessage getTmpMsg(String uniqueId) {
        // Null when nothing has been stored yet or the id is null.
        if(messageCache == null || uniqueId == null) {
            return null;
        }
        else {
            return messageCache.get(uniqueId);
        }
    }

    public static ChatMessage queryChatMessageFromServer(String sessionId, long targetSeqNo,
                                                         String jid, boolean saveToDb) {
        Logger.w("MessageManager", "one message's e2e-head is null we need get it from server:"+targetSeqNo);
        Akeychat.ChatSessionMessageGetResponse response = null;
        try {
            // Asks for exactly one message, starting at targetSeqNo; any failure here, including a
            // session lookup failure, returns null.
            response = ChatHistoryManager.getChatSessionResponse(
                    SessionManager.getInstance().getAKSession(sessionId).getSessionId(), targetSeqNo, 1L);
        } catch (Exception e) {
            Logger.w("MessageManager", "get response is null");
            e.printStackTrace();
            return null;
        }

        List<ChatMessage> list = ChatHistoryManager.parseSessionMessages(response, jid);
        if(list == null) {
            return null;
        }

        // The first parsed message is the one requested; saveToDb writes it to the local store as
        // well.
        ChatMessage result = list.get(0);
        if(saveToDb) {
            getInstance().updateIMMessage(result);
        }
        return result;
    }

    private ConcurrentMap<String, Topic> topicMap;
    public ArrayList<Topic> getTopicList(String startKey) {
        ArrayList<Topic> result = new ArrayList<Topic>();
        // A missing cache or empty prefix gives an empty list, never null.
        if (topicMap == null || TextUtils.isEmpty(startKey)) return result;

        Set<Map.Entry<String, Topic>> entries = topicMap.entrySet();
        Topic val = null;
        for (Map.Entry<String, Topic> entry : entries){
            val = entry.getValue();
            // Keeps names that extend startKey but not the exact match, and lists each name once
            // even when several chats share it; order follows map iteration.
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

    public void handleTopicInText(String text, String withId, String chatType){
        if (TextUtils.isEmpty(text)) return;

        // Topics are not counted for channels or for the assistant chat.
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
            // Count and time change in memory at once; the database catches up later on the io
            // thread.
            topic.time = System.currentTimeMillis();

            final Topic savedTopic = topic;
            // A zero-delay timer on Schedulers.io() moves the database write off the calling
            // thread.
            Observable<Long> work = Observable.timer(0L, TimeUnit.MILLISECONDS, Schedulers.io());
            work.subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long aLong) throws Exception {
                    // A row is identified by the pair (tp, with), the same pair the update uses.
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

    private int updateTopic(Topic topic){
        ContentValues cv = topicToValues(topic);
        // Returns -1 when the topic has no name; otherwise the row count from update.
        if (cv == null) return -1;

        return update("topics", cv, "tp=? AND with=?", new String[]{topic.name, topic.with});
    }

    private ContentValues topicToValues(Topic topic){
        // Null or unnamed topics give no values, so insert and update both return -1 for them.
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

    private long insertTopic(Topic topic){
        ContentValues cv = topicToValues(topic);
        // Returns -1 for an unnamed topic; otherwise insert's result.
        if (cv == null){
            return -1;
        }

        return insert("topics", cv);
    }

    public Topic getTopic(String tp, String with){
        // Either empty argument, or no topics loaded yet, gives null.
        if (TextUtils.isEmpty(tp) || TextUtils.isEmpty(with)) return null;

        if (topicMap == null) return null;

        String key = hashTopicKey(tp, with);
        return topicMap.get(key);
    }

    private String topicKeyOf(Topic t){
        if (t == null) return null;

        return hashTopicKey(t.name, t.with);
    }

    private String hashTopicKey(String tp, String with){
        if (TextUtils.isEmpty(tp) || TextUtils.isEmpty(with)){
            return null;
        }

        // The key is the MD5 of the topic name followed directly by the chat id, so getTopic and
        // cacheTopic must both build it here.
        return Md5Util.MD5Encode(tp + with);
    }

    private void cacheTopic(Topic t){
        if (t == null) return;

        if (topicMap == null) topicMap = new ConcurrentHashMap<>();
        // topicKeyOf gives null when name or with is empty, and ConcurrentHashMap rejects null
        // keys, so both fields must be set before caching.
        topicMap.put(topicKeyOf(t), t);
    }

    public void loadTopics(){
        List<Topic> topics = null;
        try {
            // Columns are looked up by name, so column order in the table does not matter.
            topics = queryForList((rs, rowNum) -> {
                String topicTp = rs.getString(rs.getColumnIndex("tp"));
                int count = rs.getInt(rs.getColumnIndex("count"));
                long hackTs = rs.getLong(rs.getColumnIndex("ts"));
                String with = rs.getString(rs.getColumnIndex("with"));

                Topic topic = new Topic();
                topic.name = topicTp;
                topic.count = count;
                topic.with = with;
                topic.time = hackTs;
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
                        // Sized to twice the row count, e.g. 50 rows give an initial capacity of
                        // 100.
                        topicMap = new ConcurrentHashMap<>(topics.size() << 1);
                    }
                    // A loaded row replaces any in-memory topic with the same key.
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
            // The parsed sample goes through the normal receive path, so decryption runs as it
            // would for a live message.
            getInstance().handleReceivedMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class SessionFetchTask {
        public static String statusPrepared = "prepared";
        public static String statusFetching = "fetching";
        public static String statusFinished = "finished";
        private static int initialPriority = 100;
        private static volatile int currentPriority = SessionFetchTask.initialPriority;
        public String status;
        public int fetchedCount;
        public int totalCount;
        public Akeychat.ChatSessionInfo sessionInfo;
        public long lastSeqNo = 0L;

        /**
         * The priority is shared by all tasks and has no floor: from 100, a hundred calls reach 0
         * and the next goes negative.
         */
        public static synchronized void reducePriority() {
            currentPriority--;
        }

        /**
         * Synchronized like reducePriority, so readers see every decrement.
         */
        public static synchronized int getCurrentPriority() {
            return currentPriority;
        }
    }

    private static class ColumnIndexes {
        /**
         * At least six values are needed, in the order assigned below; fewer throw
         * ArrayIndexOutOfBoundsException. Until then every index stays -1.
         */
        static void setColumnIndexes(short... indexes) {
            mOriginIdIndex = indexes[0];
            mReplyContentIndex = indexes[1];
            mTimestampIndex = indexes[2];
            mMessageIdIndex = indexes[3];
            mAtIndex = indexes[4];
            mNotificationTypeIndex = indexes[5];
            // The flag is set last, after every index has been assigned.
            COLUMN_INDEXES_INITIALIZED = true;
        }

        static boolean COLUMN_INDEXES_INITIALIZED = false;
        static short mOriginIdIndex = -1;
        static short mReplyContentIndex = -1;
        static short mTimestampIndex = -1;
        static short mMessageIdIndex = -1;
        static short mAtIndex = -1;
        static short mNotificationTypeIndex = -1;
    }

    private static class TwentyOneShortHolder {
        /**
         * Needs at least 21 values, read at positions 0 to 20 in the order below; fewer throw
         * ArrayIndexOutOfBoundsException.
         */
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
            // The flag is set last, after every index has been assigned.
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

    private static class InstanceHolder {
        /**
         * Built when InstanceHolder is first used; JVM class initialization creates it only once,
         * even with several threads.
         */
        static ChatHistoryManager instance = new ChatHistoryManager();
    }

}
