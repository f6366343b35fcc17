package app.im.sdk.manager;

import util.EmptyStrings;
import ak.db.DataBaseHelper;
import ak.event.ChatMessageSavedEvent;
import ak.event.ConsumeMessageEvent;
import ak.event.MessageEvent;
import ak.event.SessionMessagesFetchedEvent;
import app.net.ContentParseApi;
import app.im.module.ArticleParseResult;
import app.im.module.Attachment;
import app.im.module.AudioMessage;
import app.im.module.BaseMessage;
import app.im.module.CardMessage;
import app.im.module.ChatHistoryBean;
import app.im.module.ChatMessage;
import app.im.module.ClassifyItem;
import app.im.module.FileMessage;
import app.im.module.PictureMessage;
import app.im.module.ServerConfig;
import app.im.module.TextMessage;
import app.im.module.ThirdAppInfo;
import app.im.module.VideoMessage;
import app.im.ui.view.AKLinkTextView;
import app.utils.EventBusUtils;
import app.utils.HttpUrlTools;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.messaging.ConfigHolder;
import ak.messaging.Executable;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import de.greenrobot.event.EventBus;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import org.jivesoftware.smack.packet.Message;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * 消息管理类
 */
public class MessageManager {

    private DataBaseHelper database = null;
    private static ConfigHolder senderWorker = null;
    private static ConfigHolder builderHolder = null;

    private HashMap<Long, ClassifyItem> classifyItems;
    private HashMap<String, List<String>> articles;
    private HashMap<String, ArticleParseResult> groupInfoMap;
    private Map<String, String> collectMsg; // 收藏消息
    private ConcurrentHashMap<String, ThirdAppInfo> contactCache;

    private static LongSparseArray<JSONArray> attachPathCache;

    private static PriorityBlockingQueue<FetchTask> preloadQueue;
    private static Disposable disposable;

    /**
     * The JVM creates the instance once, when InstanceHolder is first loaded.
     */
    private static class InstanceHolder {
        static MessageManager instance = new MessageManager();
    }

    public static JSONArray getAttachPathList(long id) {
        // Id 0 is rejected before any cache or database access.
        if (0 == id) {
            Logger.w("MessageManager", "some var is null:" + id);
            return null;
        }
        if (attachPathCache == null) {
            attachPathCache = new LongSparseArray<>(4);
        }

        // Only successful lookups are cached. A missing row or a null value is queried again on
        // every call.
        JSONArray value = attachPathCache.get(id);
        if (value == null) {
            DataBaseHelper database = getInstance().getDbHelper();
            if (database == null) {
                return null;
            }
            // The key column is matched against the id's decimal text. Example: id 42 looks up key
            // "42".
            value = database.queryForObject(
                    (cursor1, i) -> cursor1 != null ? JSONArray.parseArray(cursor1.getString(cursor1.getColumnIndex("value"))) : null,
                    "SELECT * FROM simple_data WHERE key=?", new String[]{id + EmptyStrings.EMPTY});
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
        // Nothing runs until subscription, so the caller's subscribeOn decides which thread does
        // the database work.
        return Observable.create(e -> {
            // Each message is saved and its ChatMessageSavedEvent is posted before the next one.
            // If a save throws, Observable.create sends onError and the remaining messages are not
            // saved.
            for (ChatMessage cm : messageList) {
                getInstance().saveIMMessage(cm);
                EventBus.getDefault().post(new ChatMessageSavedEvent(cm));
            }
            // 一次性发布消息列表更新的通知
            e.onNext(true);
            e.onComplete();
        });
    }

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
        // Attachments and targets are stored as JSON text. assembleBroadcastMessage hands these
        // raw strings back to the message constructors.
        value.put("broadcast_attach", message.attachToJson().toJSONString()); //将附件信息转换成JSON字符串存到数据库里
        value.put("targets", message.targetsToJsonArray().toJSONString()); //将targets 转换成JSON字符串存到数据库里
        return value;
    }

    /**
     * 保存一条广播消息
     */
    public long saveBroadcastMessage(BaseMessage message) {
        return insert("broadcast_msg", buildBroadcastValues(message));
    }

    public Observable<Long> saveBroadcastMessageWithRx(BaseMessage message) {
        return Observable.create(e -> {
            // Emits whatever row id insert returns for the broadcast_msg row.
            e.onNext(saveBroadcastMessage(message));
            e.onComplete();
        });
    }

    private BaseMessage assembleBroadcastMessage(Cursor cursor) {
        BaseMessage message = null;
        if (null == cursor) {
            Exception exception = new Exception("cursor is null assemble chat-msg failed");
            exception.printStackTrace();
            return message;
        }
        // The indexes are read from the first cursor only and reused for every later row and
        // query. Every cursor passed here must therefore have the broadcast_msg column layout.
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

        // The stored msg_content_type string picks the message class. Only these six values are
        // mapped.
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
        StringBuilder sql = new StringBuilder();
        // Stays null if the query throws or returns null, so callers must handle a null list.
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
            // RxJava 2 rejects null items, so a null list reaches the subscriber as onError with a
            // NullPointerException.
            e.onNext(getBroadcastMessageList());
            e.onComplete();
        });
    }

    /**
     * One preload job per session. fetchCount is the server's unread count and decides whether the
     * task joins the unread or the read group.
     */
    public static class FetchTask {
        public int fetchCount;

        public int retryCount;

        public Akeychat.ChatSessionInfo sessionInfo;

        public long lastFetchTime = 0;

        public String jid;

        public static String STATE_PREPARED = "prepared";

        public static String STATE_FETCHING = "fetching";

        public static String STATE_FINISHED = "finished";

        private static int DEFAULT_PRIORITY = 100;

        /**
         * A single counter shared by all tasks. Access goes through the synchronized methods
         * below.
         */
        private static volatile int priority = DEFAULT_PRIORITY;

        public static synchronized void reducePriority() {
            priority--;
        }

        public static synchronized int getCurrentPriority() {
            return priority;
        }
    }

    public static PriorityBlockingQueue<FetchTask> getPreloadQueue() {
        return preloadQueue;
    }

    public static boolean isPreloadSessionMessage(String sessionId) {
        if (null != preloadQueue) {
            for (FetchTask task : preloadQueue) {
                // Only the first task with a matching session id is checked. The result is true
                // only while that task is marked fetching.
                if (task.sessionInfo.getSessionId().equals(sessionId)) {
                    return FetchTask.STATE_FETCHING.equals(task.jid);
                }
            }
        } else {
            Logger.w("MessageManager", "preload queue is empty");
        }
        return false;
    }

    public static boolean removePreloadTask(String sessionId) {
        if (null == preloadQueue) {
            Logger.w("MessageManager", "preload queue is empty");
            return false;
        }
        if (!TextUtils.isEmpty(sessionId)) {
            for (FetchTask task : preloadQueue) {
                // 正在拉取的任务不取消
                if (task.sessionInfo.getSessionId().equals(sessionId) && !FetchTask.STATE_FETCHING.equals(task.jid)) {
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
        if (null == sync) {
            Logger.w("MessageManager", "sync response is null");
            return;
        } else {
            // Added sessions come first, then updated ones. A session present in both lists gets
            // two tasks.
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
            // Starting a new preload disposes the previous run's subscription. The shared queue is
            // then cleared below, so tasks left over from the earlier run are dropped.
            if (null != disposable) {
                if (!disposable.isDisposed()) {
                    disposable.dispose(); // 中断上一个队列
                }
            }
            // Observable.timer emits on RxJava's computation scheduler by default, so the whole
            // preload loop runs off the main thread.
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
                        String mucRoom = StringUtils2.getGroupNameBySimpleName(peername);
                        if (null != historyMap && historyMap.containsKey(mucRoom)) {
                            bean = historyMap.get(mucRoom);
                            // The newest local seq no is compared with the server's last seq no.
                            // Sessions that are already up to date get no task.
                            if (bean.rowId >= chatSessionInfo.getLastMessageSeqNo()) {
                                //本地消息已是最新，无需预加载
                                continue;
                            }
                        }
                        FetchTask task = new FetchTask();
                        // jid holds the task state and moves from prepared to fetching to
                        // finished.
                        task.jid = FetchTask.STATE_PREPARED;
                        if (null != bean) {
                            task.lastFetchTime = bean.rowId;
                        }
                        task.sessionInfo = chatSessionInfo;
                        task.fetchCount = chatSessionInfo.getUnReadCount();
                        if (task.fetchCount > 0) {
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
                                // Tasks with the larger retryCount are polled first. Example: the
                                // first unread task gets 100 and the next gets 99, then the first
                                // read task gets 98, so they come out in that order.
                                return -(o1.retryCount - o2.retryCount);
                            }
                        });
                    } else {
                        // The queue is reused across runs. Its initial capacity is only a hint and
                        // does not limit later puts.
                        preloadQueue.clear();
                    }
                    //1、先把未读的放到队列首先处理
                    if (unreadList.size() > 0) {
                        for (FetchTask t : unreadList) {
                            // retryCount holds the queue priority here, not a retry count. The
                            // shared counter only goes down, so tasks queued earlier in this run
                            // always outrank the ones queued later.
                            t.retryCount = FetchTask.getCurrentPriority(); //这里是指定任务的优先级
                            FetchTask.reducePriority();
                            preloadQueue.put(t); //把任务放到队列中
                        }
                    } else {
                        Logger.w("MessageManager", "there is nothing unread session");
                    }

                    //2、后把所有的已读的放到队列最后处理
                    if (readList.size() > 0) {
                        for (FetchTask t : readList) {
                            t.retryCount = FetchTask.getCurrentPriority(); //这里是指定任务的优先级
                            FetchTask.reducePriority();
                            preloadQueue.put(t); //把任务放到队列中
                        }
                    } else {
                        Logger.w("MessageManager", "there is nothing all read session");
                    }

                    //3、开始处理所有的任务
                    List<ChatMessage> pullList = null;
                    do {
                        FetchTask p = preloadQueue.poll();
                        if (null == p) {
                            Logger.w("MessageManager", "p b is null");
                            break;
                        }
                        Akeychat.ChatSessionInfo preloadInfo = p.sessionInfo;
                        p.jid = FetchTask.STATE_FETCHING;
                        Akeychat.ChatType type = preloadInfo.getType();
                        // lastFetchTime holds the newest local seq no, not a time. With no local
                        // history, the pull is anchored at the server's last seq no with a count
                        // of -20. Otherwise it starts one past the local seq no with a count of
                        // 20. Example: local 57 pulls from 58 with 20.
                        if (p.lastFetchTime <= 0) {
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
                            if (type == Akeychat.ChatType.GroupChat) { //预加载群组
                                pullList = pullGroupChatMessage(preloadInfo.getSessionId(), p.lastFetchTime + 1, 20L);
                            } else if (type == Akeychat.ChatType.SingleChat) { //预加载单聊
                                pullList = pullSingleChatMessage(preloadInfo.getSessionId(), p.lastFetchTime + 1, 20L, "single");
                            } else if (type == Akeychat.ChatType.ChannelChat) { //预加载公众号
                                pullList = pullSingleChatMessage(preloadInfo.getSessionId(), p.lastFetchTime + 1, 20L, "channel");
                            } else {
                                Logger.w("MessageManager", "other unknow chat type ignore:" + preloadInfo.toString());
                            }
                        }
                        p.jid = FetchTask.STATE_FINISHED;
                        if (null != pullList && pullList.size() > 0) {
                            Logger.i("MessageManager", "we preload session message count:" + pullList.size());
                            EventBusUtils.sendEvent(new SessionMessagesFetchedEvent(preloadInfo.getSessionId()));
                        } else {
                            Logger.w("MessageManager", "fetched nothing message do not send event:" + preloadInfo.getSessionId());
                        }
                        Logger.i("MessageManager", "load session message complete,state:" + p.jid + ",priority:" + p.retryCount + ",unread:" + p.fetchCount + ",un do size:" + preloadQueue.size());
                    } while (!preloadQueue.isEmpty());

                    Logger.i("MessageManager", "preload task is finished");
                }
            }, e -> {
                Logger.w("MessageManager", "preload session message encounter exception");
                if (null != e) {
                    e.printStackTrace();
                }
            });
        }
    }


    public HashMap<Long, ClassifyItem> getClassifyItems() {
        // Created on first use, so this getter never returns null.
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

        String key = mMessage.getContent();
        // Shared file links are never parsed as articles.
        if (AKLinkTextView.isFileLink(key)) {//判断链接是不是分享的文件
            Logger.w("MessageManager", "is file do not parse it");
            return;
        }
        Observable<ChatMessage> b = getArticleParseProcess(mMessage, key);
        if (null != b) {
            // The parse runs on the io scheduler and the result is delivered on the main thread.
            // Errors are only printed.
            b.observeOn(AndroidSchedulers.mainThread())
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
        final String mid = mMessage.getUniqueId();
        HashMap<String, List<String>> articles = getArticles();
        // The message id is registered under its URL before parsing. A later result can then
        // update every pending message that shares this URL.
        if (articles.get(key) == null) {
            List<String> list = new ArrayList<>();
            list.add(mid);
            articles.put(key, list);
        } else {
            articles.get(key).add(mid);
        }
        if (groupInfoMap == null) {
            groupInfoMap = new HashMap<>();
        }
        final ArticleParseResult mArticle = groupInfoMap.get(key);
        Observable<ArticleParseResult> zws;
        // A cached result is reused without a network call. A cached failure (returnCode not 0)
        // returns null, so parseArticleMsg does nothing.
        if (mArticle != null) {
            if (mArticle.returnCode != 0) { //如果解析失败直接返回
                Logger.w("MessageManager", "return code is not 0:" + mArticle);
                return null;
            }
            Logger.w("MessageManager", "do not parse this url again:" + key);

            zws = Observable.create(emitter -> {
                emitter.onNext(mArticle);
                emitter.onComplete();
            });
        } else {
            ServerConfig config = AppConfigManager.getInstance().getServer();
            // The parse request goes over https to the app server host and port, carrying the
            // current access token.
            final String baseUrl = "https://" + config.getAppSrvHost() + ":" + config.getAppSrvPort() + "/";
            final OkHttpClient.Builder builder = HttpUrlTools.getOkHttpClientBuilder(baseUrl, AppConfigManager.getInstance().getAccessToken());
            OkHttpClient client = builder.build();
            Retrofit retrofit = new Retrofit.Builder().baseUrl(baseUrl).client(client).addCallAdapterFactory(RxJava2CallAdapterFactory.create()).addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create()).build();
            Logger.i("MessageManager", "check parse url invoke");
            zws = retrofit.create(ContentParseApi.class).getParseResult(key);
        }
        return zws.map(new Function<ArticleParseResult, ChatMessage>() {

            @Override
            public ChatMessage apply(ArticleParseResult result) {
                groupInfoMap.put(key, result);
                ArticleParseResult.ArticleInfo ai = result.getArticleInfo();
                if (null != ai) {
                    Logger.w("MessageManager", ai.toString());
                    // Pending ids are looked up by the returned content URL, not by the key that
                    // was parsed.
                    List<String> mids = articles.get(ai.getContent_url());
                    List<String> tmps = new ArrayList<>();
                    tmps.addAll(mids);
                    // Only the first message that is not yet an article gets updated, and its id
                    // is removed. One emission refreshes at most one message. Ids that already
                    // hold an article stay in the list.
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
                    // With no article info, the calling message is returned unchanged.
                    ChatMessage m = getOneMessageByUniqueId(mid);
                    return m;
                }
            }
        });
    }

    public Map<String, String> getCollectMsg() {
        if (collectMsg == null) {
            collectMsg = new HashMap<>();
        }

        return collectMsg;
    }

    public Observable<Integer> deleteBroadcastMessage(long id) {
        return Observable.create(e -> {
            e.onNext(deleteByCondition("broadcast_msg", "_id=?", new String[]{"" + id}));
            e.onComplete();
        });
    }

    public Observable<Boolean> deleteAllBroadcastMessage() {
        return Observable.create(e -> {
            DataBaseHelper helper = getDbHelper();
            // Removes every row with a positive _id.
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

        return () -> {
            // The body is parsed when the handler runs, not when it is created. It is expected to
            // carry "mucroom" and a "messageidlist" array.
            JSONObject obj = JSONObject.parseObject(message.getBody());
            String mucroom = obj.getString("mucroom");
            JSONArray array = obj.getJSONArray("messageidlist");
            int size = array.size();
            for (int i = 0; i < size; i++) {
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setWith(StringUtils2.getGroupNameBySimpleName(mucroom));
                chatMessage.setUniqueId(array.getString(i));
                // Each listed id is consumed and announced separately, so one event is sent per
                // message id.
                getInstance().consumeOneTopMessage(chatMessage, true);
                EventBusUtils.sendEvent(new ConsumeMessageEvent("after-receive-consume", chatMessage.getUniqueId()));
            }
        };

    }


    /**
     * 添加请求处理器到xmpp接收调度线程
     */
    public static void addHandlerIntoRecver(Executable handler) {
        // Without a receiver holder the handler is dropped, and only a warning is logged.
        if (null == builderHolder) {
            Logger.w("MessageManager", "xmpp-recver is null add h failed:" + handler);
        } else {
            builderHolder.addHandler(handler);
        }
    }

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


    public ThirdAppInfo getThirdAppInfo(String appkey) {
        if (TextUtils.isEmpty(appkey)) {
            return null;
        }
        // Returns null for an empty key, or when the cache has not been created.
        return contactCache == null ? null : contactCache.get(appkey);
    }

}
