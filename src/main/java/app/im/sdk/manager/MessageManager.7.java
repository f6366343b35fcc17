package app.im.sdk.manager;
import util.EmptyStrings;
import ak.db.DataBaseHelper;
import ak.event.ToastEvents;
import app.im.AppContext;
import app.im.R;
import app.im.module.AKStrException;
import app.im.module.Attachment;
import app.im.module.ChatHistoryBean;
import app.im.module.ChatMessage;
import app.im.module.ClassifyItem;
import app.im.module.IQException;
import app.im.module.MessageBuilder;
import app.im.module.MessageQueryResult;
import app.utils.AKeyChatUtils;
import app.utils.BitmapUtils;
import app.utils.DateUtils;
import app.utils.EventBusUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.messaging.ConfigHolder;
import app.smack.CapacityManagementGetIQ;
import app.smack.MiyunDirectoryCreateIQ;
import app.smack.MiyunDirectoryDeleteIQ;
import app.smack.MiyunDirectoryModifyIQ;
import app.smack.MiyunDirectoryQueryIQ;
import app.smack.MiyunMessageDirectoryQueryIQ;
import app.smack.MiyunMessageDirectoryResetIQ;
import android.net.Uri;
import android.text.TextUtils;
import com.asim.protobuf.Akeychat;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;

/**
 * Blocking IQ requests to the server, message parsing and local message construction; the blocking
 * calls wait up to Smack's default reply timeout and should stay off the main thread.
 */
public class MessageManager {
    private static Disposable disposable;
    private static ConfigHolder configHolder = null;
    private HashMap<String, ChatHistoryBean> chatHistoryMap;
    private Map<String, String> collectMsgMap;

    public static class SessionFetchTask {
        public static String STATUS_PREPARED = "prepared";
        public static String STATUS_FETCHING = "fetching";
        public static String STATUS_FINISHED = "finished";
        private static int initialPriority = 100;
        /**
         * One counter shared by every task, starting at 100. Writes go through the synchronized
         * methods and volatile keeps reads current; after three reducePriority calls
         * getCurrentPriority returns 97. Nothing shown resets it.
         */
        private static volatile int currentPriority = initialPriority;
        public String status;
        public int priority;
        public int count;
        public Akeychat.ChatSessionInfo sessionInfo;
        public long timestamp = 0L;

        /**
         * Lowers the shared counter by one per call and has no lower bound, so enough calls take
         * it below zero.
         */
        public static synchronized void reducePriority() {
            currentPriority--;
        }

        public static synchronized int getCurrentPriority() {
            return currentPriority;
        }
    }

    // Cached cursor column indexes, filled once on first use
    private static class ColumnIndexes {
        static boolean initialized = false;
        static short firstIndex = -1;
        static short secondIndex = -1;
        static short fourthIndex = -1;
        static short thirdIndex = -1;
        static short fifthIndex = -1;
        static short sixthIndex = -1;

        /**
         * Needs at least six values, in the order first to sixth; fewer throw
         * ArrayIndexOutOfBoundsException and extra ones are ignored. Until this runs every index
         * stays -1, and initialized is set only after all six are stored.
         */
        static void init(short... indexes) {
            firstIndex = indexes[0];
            secondIndex = indexes[1];
            thirdIndex = indexes[2];
            fourthIndex = indexes[3];
            fifthIndex = indexes[4];
            sixthIndex = indexes[5];
            initialized = true;
        }
    }

    /**
     * Lazy holder: the instance is created when InstanceHolder is first touched, and the JVM runs
     * that class initialization once, even under concurrent access.
     */
    private static class InstanceHolder {
        static MessageManager instance = new MessageManager();
    }

    private DataBaseHelper database = null;

    /**
     * Returns null when there is no connection or the server's return code is nonzero. Throws
     * IQException.OFFLINE when sending fails or waiting for the reply fails.
     */
    public MessageQueryResult queryMessageForCapacityManagement(String with, String chatType, int previousSize, int currentSize, String
            fileType, Akeychat.ResultSortType sortType) {
        long beginTime = System.currentTimeMillis();
        XMPPConnection conn = ConnectionManager.getInstance().getConnection();
        if (conn == null) {
            Logger.w("MessageManager", "connection is null, query-msgManagement failed");
            return null;
        }

        CapacityManagementGetIQ queryRequest = new CapacityManagementGetIQ(with, chatType, previousSize, currentSize, fileType, sortType);

        // The collector is registered before sending so a fast reply cannot arrive before anyone
        // is listening for its stanza id.
        StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(queryRequest.getStanzaId()));
        try {
            conn.sendStanza(queryRequest);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w("MessageManager", "encounter excp(fail) when query-msgManagement to server.");
            throw new IQException(IQException.OFFLINE);
        }

        CapacityManagementGetIQ queryResponseIQ;
        try {
            queryResponseIQ = (CapacityManagementGetIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w("MessageManager", "encounter excp(fail) when parse query-msgManagement result.");
            throw new IQException(IQException.OFFLINE);
        }
        Akeychat.CapacityManagementGetResponse queryResponse = queryResponseIQ.getResponse();
        if (queryResponse == null || queryResponse.getResult().getReturnCode() != 0) {
            Logger.w("MessageManager", "query-msgManagement failed");
            return null;
        }

        long beginAttachTime = System.currentTimeMillis();
        Logger.w("MessageManager", "query attach file time:" + (beginAttachTime - beginTime));

        // totalCount is the server's figure, not the size of the returned list. Entries skipped
        // below are not subtracted from it.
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

            // Hidden messages and content that does not map to a ChatMessage are dropped from the
            // page.
            if (chatMessage == null || "hide".equals(chatMessage.getStatus())) {
                Logger.w("MessageManager", "parse msgContent,chat message is null or status is hide.");
                continue;
            }

            // An undownloaded file that already exists under the user file path is marked
            // downloaded and pointed at the local copy, so it is not fetched again.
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
     * Unlike the capacity query, every failure here returns null instead of throwing: no
     * connection, send or wait failure, no reply, an error stanza or a nonzero return code.
     * Messages with status "hide" are kept in this listing.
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
            return null;
        }

        MiyunMessageDirectoryQueryIQ queryResponse;
        try {
            queryResponse = (MiyunMessageDirectoryQueryIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w("MessageManager", "encounter excp(fail) when parse query-msgManagement result.");
            return null;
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

            if ("file".equals(chatMessage.getType()) && "undownload".equals(chatMessage.getAttachment()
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

    /**
     * Returns null for non-Message stanzas and for type combinations it does not recognise.
     * Property values are cast to String, so a non-String value throws ClassCastException.
     */
    private ChatMessage toChatMessage(Stanza packet) {

        if (!(packet instanceof Message)) {
            Logger.w("MessageManager", "packet is not message, don't parse this message.");
            return null;
        }
        Message message = (Message) packet;
        Map<String, Object> properties = JivePropertiesManager.getProperties(message);
        // A locally stored message with the same unique id is returned as-is, so local state wins
        // over the server copy.
        ChatMessage chatMessage = getOneMessageByUniqueId((String) properties.get("message.prop.id"));
        if (chatMessage != null) {
            return chatMessage;
        }
        String ctrlType = (String) properties.get("message.prop.ctrl.msgtype");
        String chatType = (String) properties.get("message.prop.chattype");
        String msgType = (String) properties.get("message.prop.type");

        // Media in single or channel chats goes through the single-file parser; media in any other
        // chat type goes through parseMessage.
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
     * is no connection or something throws, and true when the return code is 0. If the reply has
     * another type or a nonzero code, it completes without emitting anything.
     */
    public Observable<Boolean> resetMsgsDirectory(final long classifyId, final List<Long> msgIds) {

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
                    if (response instanceof MiyunMessageDirectoryResetIQ
                            && ((MiyunMessageDirectoryResetIQ) response).getResponse().getResult().getReturnCode() == 0) {
                        emitter.onNext(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    emitter.onNext(false);
                }
                emitter.onComplete();
            }
        });
    }

    /**
     * Acts only when uniqueId is pending in the collect map. msgId must parse as a long, or
     * NumberFormatException is thrown before any request is made.
     */
    public static void handleAKCloudFavoriteEvent(final String uniqueId, final String msgId) {

        String chatMessage = MessageManager.getInstance().getCollectMsg().get(uniqueId);
        if (chatMessage != null) {
            Logger.i("MessageManager", "collect msg " + uniqueId + " to collection");
            List<Long> longs = new ArrayList<>();
            longs.add(Long.parseLong(msgId));
            // The request runs on the io scheduler because it blocks on the reply. Results are
            // delivered on the main thread, where counts change and toasts are sent.
            MessageManager.getInstance().resetMsgsDirectory(1, longs).observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io()).subscribe(new Observer<Boolean>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(Boolean aBoolean) {
                    if (aBoolean) {
                        // The (long) casts make the keys autobox to Long. A plain int literal
                        // would box to Integer, which never equals a Long key.
                        ClassifyItem classifyItem = MessageManager.getInstance().getClassifyItems().get((long) 0);
                        ClassifyItem classifyCollect = MessageManager.getInstance().getClassifyItems().get((long) 1);
                        if (classifyItem != null) {
                            // A successful move takes one from directory 0 and adds one to
                            // directory 1, matching the target id passed above.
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
                    // The pending entry is removed only here, after either toast. onError and an
                    // empty completion leave it in the map.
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
     * Returns null when there is no connection, when any exception occurs or when the reply is not
     * a MiyunDirectoryQueryIQ. All exceptions are swallowed.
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
        }
        return null;
    }

    /**
     * Returns -1 when there is no connection or the reply is missing or has another type. A
     * nonzero return code throws AKStrException carrying the server's description.
     */
    public long createClassifyFromServer(String classifyName) {
        XMPPConnection conn = ConnectionManager.getInstance().getConnection();
        if (conn == null) {
            Logger.w("MessageManager", "connection is null when create classify");
            return -1;
        }
        MiyunDirectoryCreateIQ queryRequest = new MiyunDirectoryCreateIQ(classifyName, 0L);

        StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(queryRequest.getStanzaId()));
        try {
            conn.sendStanza(queryRequest);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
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
     * Returns true only for a delete reply with return code 0. A nonzero code throws
     * AKStrException; no connection or a missing reply returns false.
     */
    public boolean deleteClassifyFromServer(long classifyId) {
        XMPPConnection conn = ConnectionManager.getInstance().getConnection();
        if (conn == null) {
            Logger.w("MessageManager", "connection is null when delete classify");
            return false;
        }
        MiyunDirectoryDeleteIQ queryRequest = new MiyunDirectoryDeleteIQ(classifyId);

        StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(queryRequest.getStanzaId()));
        try {
            conn.sendStanza(queryRequest);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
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
     * Same contract as the delete: true on return code 0, AKStrException on a nonzero code, false
     * on no connection or no usable reply.
     */
    public boolean modifyClassifyFromServer(long classifyId, String classifyName) {
        XMPPConnection conn = ConnectionManager.getInstance().getConnection();
        if (conn == null) {
            Logger.w("MessageManager", "connection is null when modify classify");
            return false;
        }
        MiyunDirectoryModifyIQ queryRequest = new MiyunDirectoryModifyIQ(classifyName, classifyId);

        StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(queryRequest.getStanzaId()));

        try {
            conn.sendStanza(queryRequest);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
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
     * Builds an outgoing image message as already read, stamped with the corrected current time.
     * filePath is used as given and is not checked for existence.
     */
    public static ChatMessage generateOneImageMessage(String filePath, String with, String chatType, String
            attention, String autoDestroy, int textLen, String fontType, ChatMessage chatMessage) {
        ChatMessage chatMsg = new ChatMessage();

        long now = DateUtils.getRightTime();
        boolean isEncrypt = AKeyChatUtils.needEncryption(chatType, with);

        chatMsg.setReadStatus("read");
        chatMsg.setDir("send_message");

        // checkUserMe runs first so that getUserMe has a user to return for the sender JID.
        UserManager.getInstance().checkUserMe();
        chatMsg.setFrom(UserManager.getInstance().getUserMe().getJID());
        chatMsg.setType("image");
        chatMsg.setmAttention(attention);
        chatMsg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_picture));
        chatMsg.setTime(DateUtils.getDate(now));
        chatMsg.setTimestamp("" + now);
        chatMsg.setSecurity(isEncrypt ? "encryption" : "plain");
        // Encrypted messages carry version 1 in addition to the "encryption" security string.
        if (isEncrypt) {
            chatMsg.setEncryptVer(1L);
        }
        setSecurity(chatMsg, isEncrypt);
        chatMsg.setChatType(chatType);
        chatMsg.setWith(with);

        Attachment attachment = new Attachment();
        // The antiShot path marks the message burn-after-read and keeps the original path and text
        // length. It never inflates reply content, so a quoted chatMessage is ignored here.
        if ("antiShot".equals(autoDestroy)) {
            chatMsg.setDestroy("burn_after_read");
            attachment.setSrcUri(filePath);
            attachment.setOriginUri(filePath);
            attachment.setOriginTextLen(textLen);
            attachment.setAntiShot(1);
            // A non-zero text length means the image carries text, so the preview content switches
            // to the text string.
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

        // A thumbnail is optional and is expected at filePath plus ".thumb". Width and height come
        // from the thumbnail and are stored as strings.
        String thumbFilePath = filePath + ".thumb";
        if (FileUtils.checkPathValid(thumbFilePath)) {
            int[] bounds = BitmapUtils.readBitmapSize(thumbFilePath);
            attachment.setWidth(bounds[0] + EmptyStrings.getEmptyString());
            attachment.setHeight(bounds[1] + EmptyStrings.getEmptyString());
            attachment.setThumbUri(thumbFilePath);
        }
        chatMsg.setAttachment(attachment);
        // The unique id generator receives the fully populated message, so it is called after
        // every other field is set.
        chatMsg.setUniqueId(StringUtils2.genMessageUniqueId(chatMsg));
        return chatMsg;
    }

    /**
     * Resolves the Uri to a file path through FileUtils.getPath before building the message.
     */
    public ChatMessage generateOneImageMessage(Uri uri, String with, String chatType, String attention, String
            autoDestroy, int textLen, String fontType, ChatMessage chatMessage) {
        return generateOneImageMessage(FileUtils.getPath(AppContext.get(), uri), with, chatType, attention,
                autoDestroy, textLen, fontType, chatMessage);
    }

    /**
     * Deferred: the Uri is resolved and the message is built only on subscription, on the
     * subscriber's scheduler.
     */
    public Observable<ChatMessage> generateOneImageMessageByRx(final Uri uri, String with, final String chatType, final String
            attention, final String autoDestroy, final int textLen, final String fontType, final ChatMessage
            chatMessage) {
        return Observable.create(emitter -> {
            ChatMessage imageMessage = generateOneImageMessage(uri, with, chatType, attention, autoDestroy,
                    textLen, fontType, chatMessage);
            emitter.onNext(imageMessage);
            emitter.onComplete();
        });
    }

    /**
     * Every builder starts with "never_burn"; callers override the destroy mode if they need
     * another.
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
}
