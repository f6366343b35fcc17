/*
 * Tracks outgoing XMPP messages and presences until a receipt arrives, resends them on timeout,
 * and holds stanzas for sending once the connection is back. addMessageForReliability and
 * addPresenceForReliability store each stanza in a pending map and register it with a five-second
 * timer map. The shared timer callback calls ifPacketIN, which resends, gives up, or moves the
 * stanza to the offline queue. ReceiptThread takes receipts queued by addMessage and clears the
 * matching pending entry. OfflineSenderThread drains the offline queue only while
 * sendOffLineMessage has set the online flag. initialize must run before the add and timeout
 * methods, because it creates the maps they use.
 */
package ak.messaging;

import app.im.module.ChatMessage;
import app.im.module.CtrlMessage;
import app.im.module.MessageMeta;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.UnStableChatManager;
import app.utils.DelayCallback;
import app.utils.DelayedItem;
import app.utils.Logger;
import app.utils.PathItem;
import app.utils.StanzaPacket;
import app.utils.CountedStanza;
import app.utils.DelayedMap;
import app.smack.ReliabilityRegisterIQ;
import ak.event.MessageEvent;
import ak.event.SendStatusEvent;

import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;

/**
 * 信息可靠性发送
 */
public class MessageReliabilityWorker {
    /**
     * Eager singleton behind a private constructor; the timer callback reaches the worker through
     * this field.
     */
    private static MessageReliabilityWorker instance = new MessageReliabilityWorker();
    /**
     * Refreshed from ConnectionManager in initialize and again before each timeout resend in
     * ifPacketIN.
     */
    private XMPPConnection connection;
    /**
     * Both worker loops check this only between iterations. A thread blocked in await or sleep
     * leaves only when destroy interrupts it.
     */
    private volatile boolean running = true;
    private Thread messageThread;
    private Thread offlineThread;
    private final String tag = "MessageReliabilityWorker";
    /**
     * Receipts and offline stanzas each have their own lock and condition, so a wait on one queue
     * never blocks the other.
     */
    private Lock messageLock = new ReentrantLock();
    private Lock offlineLock = new ReentrantLock();
    private Condition messageCondition = messageLock.newCondition();
    private Condition offlineCondition = offlineLock.newCondition();
    /**
     * Plain LinkedList, touched only while messageLock is held in addMessage and takeMessage.
     */
    private Queue<MessageMeta> messageQueue = new LinkedList<MessageMeta>();
    /**
     * Plain LinkedList guarded by offlineLock; addOFFLineMessage skips a stanza already present by
     * equals.
     */
    private Queue<Stanza> offlineQueue = new LinkedList<Stanza>();
    /**
     * Keyed by the key built in addMessageForReliability. A receipt matches only when its message
     * ID equals that key exactly, and a timeout matches through PathItem.getId.
     */
    private ConcurrentMap<String, StanzaPacket> pendingMessages;
    /**
     * Keyed by the presence's stanza ID, which is also what presence receipts and timeouts look
     * up.
     */
    private ConcurrentMap<String, CountedStanza> pendingPresences;
    /**
     * Created in initialize. Both timer maps use the same callback, so ifPacketIN tells messages
     * from presences by the stanza's class.
     */
    private DelayedMap<String, String> messageTimers;
    private DelayedMap<String, String> presenceTimers;
    /**
     * Hands the PathItem carried by a timer item to ifPacketIN on the singleton.
     */
    private DelayCallback callback = new DelayCallback() {
        @Override
        public void doCallback(DelayedItem delayedItem, DelayQueue<DelayedItem> queue) {
            PathItem p = delayedItem.getItem();
            instance.ifPacketIN(p);
        }
    };

    /**
     * Gates OfflineSenderThread. It starts false, so queued stanzas wait until sendOffLineMessage
     * runs.
     */
    private boolean online = false;

    private boolean isOnline() {
        return online;
    }

    private void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * Sends a ReliabilityRegisterIQ("add") on the current connection. Any exception, including one
     * from a null connection, is swallowed, and the online flag is still set.
     */
    public void sendOffLineMessage() {
        try {
            ReliabilityRegisterIQ riq = new ReliabilityRegisterIQ("add");
            ConnectionManager.getInstance().getConnection().sendStanza(riq);
        } catch (Exception e) {
        }
        setOnline(true);
    }

    /**
     * stop sending offline stanzas until online again
     */
    public void waitingForOnline() {
        // While the flag is false, OfflineSenderThread sleeps in one-second steps instead of
        // taking from the queue.
        setOnline(false);
    }

    /**
     * starting worker
     */
    public void initialize(String workerName) {
        // destroy cleared it: a new login in the same process runs the loops again
        running = true;
        // 开启新线程，去处理消息和离线消息，使得关联在一起
        messageThread = new Thread(new ReceiptThread());
        // Both threads start before the maps below exist. This is why every method that touches
        // the maps must wait until initialize has returned.
        messageThread.start();
        offlineThread = new Thread(new OfflineSenderThread());
        offlineThread.start();
        // Each call replaces the pending and timer maps, so entries from an earlier session are
        // dropped. The two queues are not reset.
        pendingMessages = new ConcurrentHashMap<String, StanzaPacket>();
        pendingPresences = new ConcurrentHashMap<String, CountedStanza>();
        messageTimers = new DelayedMap<String, String>(callback);
        presenceTimers = new DelayedMap<String, String>(callback);
        // A snapshot only; every send path fetches the connection again from ConnectionManager.
        connection = ConnectionManager.getInstance().getConnection();
        Logger.d(workerName, "worker start");
    }

    /**
     * Private so that getInstance is the only way to reach the worker.
     */
    private MessageReliabilityWorker() {

    }

    public static MessageReliabilityWorker getInstance() {
        return instance;
    }

    /**
     * destroying worker
     */
    public void destroy() {
        // Stops both loops. Interrupting them makes takeMessage or takeOfflineStanza return null,
        // or ends a sleep early, so the loop can see running is false. Queues and maps are left as
        // they are.
        Logger.i(tag, "worker destroy");
        running = false;
        if (messageThread != null) {
            messageThread.interrupt();
        }
        if (offlineThread != null) {
            offlineThread.interrupt();
        }
    }

    /**
     * add the packet when the Offline is coming
     *
     * @param packet
     */
    public void addOFFLineMessage(Stanza packet) {

        // Chat text and the listed media control types are never queued. Each is marked "error"
        // through updateSendStatusAndNotify, with no timestamp and seqNo -1, and the method
        // returns. This applies even when the call comes from the offline sender's own retry path.
        // Other messages and presences go on to the queue.
        if (packet instanceof Message) {
            Message msg = (Message) packet;

            String messageType = MessageManager.getStringProperty(msg, "message.prop.type");

            if (messageType != null && messageType.equals("message.prop.type.chat")) {
                Logger.i(tag, "text message resend offline");
                String id = MessageManager.getStringProperty(msg, "message.prop.id");
                updateSendStatusAndNotify(id, "error", null, -1);
                return;
            }

            String ctrlMsgType = MessageManager.getStringProperty(msg, "message.prop.ctrl.msgtype");

            //文件消息
            if ("audio".equals(ctrlMsgType) ||
                    "file".equals(ctrlMsgType) ||
                    "image".equals(ctrlMsgType) ||
                    "video".equals(ctrlMsgType) ||
                    "muc_vote".equals(ctrlMsgType) ||
                    "card".equals(ctrlMsgType) ||
                    "articles".equals(ctrlMsgType) ||
                    "webpage".equals(ctrlMsgType)) {
                Logger.i(tag, "media message resend offline");
                String id = MessageManager.getStringProperty(msg, "message.prop.id");
                updateSendStatusAndNotify(id, "error", null, -1);
                return;
            }

        }
        // The signal is sent even when nothing was added. A woken taker that finds the queue still
        // empty simply waits again.
        offlineLock.lock();
        if (packet != null) {
            if (!offlineQueue.contains(packet)) {
                Logger.i(tag, "add offline message id is " + packet.getStanzaId());
                offlineQueue.add(packet);
            }
        } else {
            Logger.w(tag, "add packet is null");
        }
        offlineCondition.signal();
        offlineLock.unlock();
    }

    /**
     * get packet when the offline is coming
     *
     * @return
     */
    private Stanza takeOfflineStanza() {
        // Blocks until a stanza is queued. An interrupt is caught here, the lock is released in
        // finally, and null is returned.
        offlineLock.lock();
        try {
            while (offlineQueue.isEmpty()) {
                offlineCondition.await();
            }
            return offlineQueue.poll();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            offlineLock.unlock();
        }
        return null;
    }

    /**
     * add message receipts to queue
     *
     * @param messageInfo
     */
    public void addMessage(MessageMeta messageInfo) {

        // Enqueues a receipt and wakes ReceiptThread. A null receipt is only logged.
        messageLock.lock();
        if (messageInfo != null) {
            messageQueue.add(messageInfo);
        } else {
            Logger.w(tag, "add message is null");
        }
        messageCondition.signal();
        messageLock.unlock();
    }

    /**
     * get message receipts
     *
     * @return
     */
    private MessageMeta takeMessage() {
        // Blocks until a receipt is queued, and returns null if interrupted during the wait.
        messageLock.lock();
        try {
            while (messageQueue.isEmpty()) {
                messageCondition.await();
            }
            return messageQueue.poll();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            messageLock.unlock();
        }
        return null;
    }

    /**
     * add message for reliability guarantee
     *
     * @param message
     */
    public void addMessageForReliability(Message message) {

        // Chat text and attachment messages to a peer not starting with "customerservice" are
        // keyed as with + "_" + stanza ID. For example, with "u1@server" and ID "abc" give
        // "u1@server_abc". All other messages use the bare stanza ID.
        String key = null;
        String type = MessageManager.getStringProperty(message, "message.prop.type");
        String ctrlMsgType = MessageManager.getStringProperty(message, "message.prop.ctrl.msgtype");
        String with = MessageManager.getStringProperty(message, "message.prop.with");
        if (with != null && !with.startsWith("customerservice") &&
                ("message.prop.type.chat".equals(type) || CtrlMessage.isAttachmentMsg(ctrlMsgType))) {

            key = with + "_" + message.getStanzaId();
        } else {
            key = message.getStanzaId();
        }

        // A message with no stanza ID falls into the else branch with a null key and is not
        // tracked at all.
        if (key != null) {
            // On the first request the message is wrapped and stored. If the type property is
            // missing, nothing is stored and no timer is set.
            if (pendingMessages.get(key) == null) {
                String messageType = MessageManager.getStringProperty(message, "message.prop.type");
                if (messageType != null) {
                    StanzaPacket p = null;
                    if (messageType.equals("message.prop.type.chat")) {
                        p = new StanzaPacket(0x06, message);
                    } else if (messageType.equals("message.prop.ctrl.msgtype")) {
                        p = new StanzaPacket(0x0a, message);
                    } else {
                        // 仍不知道的Stanza类型，抽象一下
                        p = new StanzaPacket(0x06, message);
                    }
                    pendingMessages.put(key, p);//存储发送过的消息，如果A发送一条消息给B，B没有任何反应，A将会重发
                    // Arms the first five-second timeout for this key. A repeated request for a
                    // key already pending only re-registers the timer and keeps the stored packet.
                    messageTimers.put(key, message, 5, TimeUnit.SECONDS);
                }
            } else {
                // 再次收到发送请求
                messageTimers.put(key, message, 5, TimeUnit.SECONDS);
            }

        }
    }

    /**
     * add presence for reliability guarantee
     *
     * @param presence
     */
    public void addPresenceForReliability(Presence presence) {
        // Presences without an ID, and unavailable presences, are never tracked.
        if (presence.getStanzaId() != null && Presence.Type.unavailable != presence.getType()) {
            if (pendingPresences.get(presence.getStanzaId()) == null) {
                CountedStanza p = null;
                // A status-less presence is wrapped differently from a status update. Only the
                // status-less kind leads to offline queueing and a reconnect once retries run out
                // in ifPacketIN.
                if (null == presence.getStatus()) {
                    p = new CountedStanza(0x03, presence);
                } else {
                    p = new CountedStanza(0x0A, presence);
                }
                pendingPresences.put(presence.getStanzaId(), p);
                presenceTimers.put(presence.getStanzaId(), presence, 5, TimeUnit.SECONDS);
            } else {
                // 再次收到发送请求
                presenceTimers.put(presence.getStanzaId(), presence, 5, TimeUnit.SECONDS);
            }

        }
    }

    /**
     * Runs on a timeout. Messages are looked up by the timer item's ID, which is the composed key,
     * and presences by their stanza ID. If a receipt has already removed the entry, nothing
     * happens.
     */
    public void ifPacketIN(PathItem item) {
        Stanza stanza = item.getStanza();
        if (stanza instanceof Message) {
            // 处理超时的消息
            StanzaPacket p = pendingMessages.get(item.getId());
            // 将存储的消息取出，做消息类型判断做回调处理
            if (p == null)
                return;
            // Once the packet reports enough attempts, a message is reported as "error" with
            // resend true. Before that it is resent on an authenticated connection, or otherwise
            // queued offline.
            if (p.isCountEnough()) {
                notifyPacketStatus(p, "error", true);
            } else {
                Logger.i(tag, "time out and resend id is " + item.getId());
                connection = ConnectionManager.getInstance().getConnection();
                if (connection != null && connection.isAuthenticated()) {
                    p.sendStanza(connection);
                } else {
                    addOFFLineMessage(p.getPacket());
                }
            }
        } else if (stanza instanceof Presence) {
            // 处理超时的消息
            CountedStanza p = pendingPresences.get(stanza.getStanzaId());
            if (p == null)
                return;
            if (p.isCountEnough()) {
                // A status-less presence that has run out of attempts is queued offline and a
                // reconnect is requested. A status update is only logged.
                if (null == ((Presence) p.getPacket()).getStatus()) {
                    try {
                        // 加入离线队列，会有发送离线的线程处理
                        addOFFLineMessage(p.getPacket());
                        reconnectIfConnecting();
                    } catch (Exception e) {
                        Logger.w(tag, "reconnect error" + stanza.getStanzaId());
                    }
                } else {
                    Logger.w(tag, "presence update resend failure" + stanza.getStanzaId());
                }
            } else {
                Logger.i(tag, "time out and resend id is " + stanza.getStanzaId());
                connection = ConnectionManager.getInstance().getConnection();
                if (connection != null && connection.isAuthenticated()) {
                    p.sendStanza(connection);
                } else {
                    addOFFLineMessage(p.getPacket());
                }
            }
        }
    }

    /**
     * 修改消息的发送状态
     *
     * @param p
     * @param status
     * @param resend
     */
    private void notifyPacketStatus(StanzaPacket p, String status, boolean resend) {
        // Only chat and groupchat messages reach handlePacketFailure; every other message type is
        // ignored here.
        Message message = (Message) p.getPacket();
        if (message.getType().equals(Message.Type.groupchat)) {
            handlePacketFailure(p, status, resend);

        } else if (message.getType().equals(Message.Type.chat)) {
            handlePacketFailure(p, status, resend);

        }

    }

    /**
     * 更新包中消息的发送状态
     *
     * @param packet
     * @param status
     * @param resend
     */
    private void handlePacketFailure(StanzaPacket packet, String status, boolean resend) {
        // Handles success from ReceiptThread as well as timeout failure. The timestamp property
        // becomes a String: a Long such as 1700 becomes "1700", and any other type becomes null.
        Message message = (Message) packet.getPacket();
        Object tsObj = MessageManager.getProperty(message, "message.prop.timestamp");
        String ts = null;
        if (tsObj instanceof String)
            ts = (String) tsObj;
        else if (tsObj instanceof Long)
            ts = tsObj + "";

        // Stays -1 unless the property is a Long. ReceiptThread stores a boxed long there, so that
        // case matches.
        long seqNo = -1;
        try {
            Object obj = MessageManager.getProperty(message, "message.prop.seqNo");
            if (obj instanceof Long)
                seqNo = (Long) obj;
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.i(tag, "update ui::" + message.getStanzaId() + "::type is::" +
                message.getType() + "::message types is::" +
                MessageManager.getStringProperty(message, "message.prop.type") +
                "::status is ::" + status + ",timestamp:" + ts + ",seqNO:" + seqNo);
        // Chat text goes to the unstable-chat store when the chattype property is "unstable", and
        // to the main message store otherwise.
        if (MessageManager.getStringProperty(message, "message.prop.type").equals("message.prop.type.chat")) {
            if ("unstable".equals(MessageManager.getStringProperty(message, "message.prop.chattype"))) {
                String msgid = MessageManager.getStringProperty(message, "message.prop.id");
                updateUnstableSendStatus(msgid, status);
            } else {
                String msgid = MessageManager.getStringProperty(message, "message.prop.id");
                updateSendStatusAndNotify(msgid, status, ts, seqNo);
            }

        } else {
            String ctrlMsgType = MessageManager.getStringProperty(message, "message.prop.ctrl.msgtype");

            // Media control messages follow the same store choice as chat text.
            if ("audio".equals(ctrlMsgType) ||
                    "file".equals(ctrlMsgType) ||
                    "image".equals(ctrlMsgType) ||
                    "video".equals(ctrlMsgType) ||
                    "card".equals(ctrlMsgType) ||
                    "articles".equals(ctrlMsgType) ||
                    "webpage".equals(ctrlMsgType) ||
                    "muc_vote".equals(ctrlMsgType)) {
                if ("unstable".equals(MessageManager.getStringProperty(message, "message.prop.chattype"))) {
                    String msgid = MessageManager.getStringProperty(message, "message.prop.id");
                    updateUnstableSendStatus(msgid, status);
                } else {
                    String msgid = MessageManager.getStringProperty(message, "message.prop.id");
                    updateSendStatusAndNotify(msgid, status, ts, seqNo);
                }
            } else {
                // Other control messages get no status update. Only a timeout (resend true) sends
                // them to the offline queue and asks for a reconnect; a success does nothing.
                if (resend) {  //发送超时则存离线
                    try {
                        addOFFLineMessage(packet.getPacket());
                        reconnectIfConnecting();
                    } catch (Exception e) {
                        Logger.w(tag, "reconnect error" + message.getStanzaId());
                        e.printStackTrace();
                    }
                }
            }

        }

    }

    /**
     * An event is posted only when the unstable store returns the updated message.
     */
    private void updateUnstableSendStatus(String id, String status) {
        ChatMessage oneMsg = UnStableChatManager.getIntance().updateSendStatus(id, status);
        if (oneMsg != null) {
            EventBus.getDefault().post(
                    new MessageEvent(oneMsg, false, false));
        }
    }

    /**
     * Writes the status, timestamp and seqNo, then reloads the message by its unique ID. A message
     * with no unique ID is only logged and no event is posted.
     */
    private void updateSendStatusAndNotify(String id, String status, String timestamp, long seqNo) {
        MessageManager.getInstance().updateSendStatusAndTimestamp(id, status, timestamp, seqNo);

        ChatMessage oneMsg = MessageManager.getInstance().getOneMessageByUniqueId(id);
        if (oneMsg != null && oneMsg.getUniqueId() != null && oneMsg.getUniqueId().length() > 0) {
            //考虑消息已经同步但消息的发送状态是inprogress的情况，将消息的状态设为success
            if ("inprogress".equals(oneMsg.getStatus())) {
                // Only the reloaded object is changed before it is handed to the session manager
                // and the event.
                oneMsg.setStatus("success");
            }

            oneMsg.setmSeqNO(seqNo);

            SessionManager.getInstance().updateSessionLocalLastMessageSeq(oneMsg);

            EventBus.getDefault().post(
                    new SendStatusEvent(oneMsg));
        } else {
            Logger.w(tag, "terrible msg is null or:" + oneMsg);
        }


    }

    /**
     * 连接
     */
    private void reconnectIfConnecting() {
        // Starts a reconnect unless ConnectionManager reports "xmpp.connecting", so a connection
        // attempt already underway is not started twice. Any failure is only logged.
        try {
            if (ConnectionManager.getInstance().getStatus().equals("xmpp.connecting")) {
                Logger.i(tag, "connecting... message reliability will not reconnect ");
            } else {
                ConnectionManager.getInstance().maybeStartReconnect(true);
            }
        } catch (Exception e) {
            Logger.w(tag, "reconnect error");
        }
    }

    /**
     * 去除系统消息的可靠性
     *
     * @param sessionId
     */
    public void cancelSYSReliability(String sessionId) {
        // Removal runs on a new thread, so the caller returns before any entry is gone.
        SysRemoveThread srt = new SysRemoveThread(sessionId);
        srt.start();
    }

    /**
     * 删除系统消息可靠性
     */
    private class SysRemoveThread extends Thread {

        /**
         * Compared with each pending message body after trimming, so the body " hi " matches "hi".
         * A removed entry's timer later finds nothing in ifPacketIN.
         */
        String sysText;

        public SysRemoveThread(String sysText) {
            this.sysText = sysText;
        }

        @Override
        public void run() {
            try {
                // ConcurrentHashMap iteration tolerates remove during the loop. A null body
                // is skipped and the scan goes on.
                for (ConcurrentMap.Entry<String, StanzaPacket> entry : pendingMessages.entrySet()) {
                    // Every pending value was built from a Message in addMessageForReliability, so
                    // this cast holds.
                    Message msg = (Message) entry.getValue().getPacket();
                    String text = msg.getBody();
                    if (text != null && sysText.equals(text.trim())) {
                        pendingMessages.remove(entry.getKey());
                        Logger.i(tag, "SYS remove successful session id is:" + text);
                    }
                }
            } catch (Exception e) {
                Logger.w(tag, "SYS remove failure");
            }

        }
    }

    /**
     * message receipts processing
     */
    private class ReceiptThread extends Thread {

        @Override
        public void run() {
            while (running) {
                MessageMeta meta = takeMessage();
                // Null comes from an interrupted take; continue goes back to the running check.
                if (meta == null) {
                    Logger.w(tag, "message is null");
                    continue;
                }
                try {
                    if (meta.getMessageType() != null && meta.getMessageID() != null) {
                        if (meta.getMessageType().equals("message")) {

                            // The receipt ID must equal the pending key, including any "with_"
                            // prefix.
                            StanzaPacket p = pendingMessages.get(meta.getMessageID());

                            if (p != null) {// 消息回执

                                String timestamp = meta.getTimestamp();
                                long seqNo = meta.getmSeqNO();
                                // Timestamp and seqNo are copied onto the packet only when the
                                // timestamp is non-empty. handlePacketFailure then reads both
                                // properties back.
                                if (!TextUtils.isEmpty(timestamp)) {
                                    MessageManager
                                            .addProperty(p.getPacket(), "message.prop.timestamp", timestamp);
                                    MessageManager
                                            .addProperty(p.getPacket(), "message.prop.seqNo", seqNo);
                                }
                                // Removed before reporting success, so a timer that fires later
                                // finds no entry and does nothing.
                                pendingMessages.remove(meta.getMessageID());
                                notifyPacketStatus(p, "success", false);
                            } else {
                                Logger.i(tag, "message receipts not be used:" + meta.getMessageID());
                            }
                        } else if (meta.getMessageType().equals("presence")) {
                            CountedStanza p = pendingPresences.get(meta.getMessageID());
                            if (p != null) {// presence回执
                                // A presence receipt only clears the pending entry; no status is
                                // reported.
                                pendingPresences.remove(meta.getMessageID());
                            } else {
                                Logger.i(tag, "presence receipts not be used:" + meta.getMessageID());
                            }

                        } else {
                            Logger.w(tag, "receive illegal message receipts, id is " + meta.getMessageID());
                        }
                    } else if (meta.getMessageType() == null && meta.getMessageID() != null) {
                        //可能是错误的消息回执。
                        Logger.w(tag, "message type is null:" + meta.getMessageID());
                        // A receipt with an ID but no type clears that ID from both maps.
                        pendingMessages.remove(meta.getMessageID());
                        pendingPresences.remove(meta.getMessageID());
                    } else {
                        Logger.w(tag, "message type and id both null::" + meta.toString());
                    }
                } catch (Exception e) {
                    // Catching every exception keeps the receipt loop alive for the next receipt.
                    Logger.w(tag, "is Exception");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * offline message processor
     */
    private class OfflineSenderThread extends Thread {
        @Override
        public void run() {
            Thread.currentThread().setName("offline-msg-sender");
            while (running) {
                // 关注socket是否生成
                if (isOnline()) {
                    XMPPConnection conn = ConnectionManager.getInstance().getConnection();
                    if (null != conn && conn.isAuthenticated()) {
                        // Blocks until a stanza is queued. After an interrupt it returns null, the
                        // stanza ID lookup below throws NullPointerException, and that catch logs
                        // nothing for a null packet before the loop rechecks running.
                        Stanza packet = takeOfflineStanza();
                        try {
                            Logger.i(tag, "send offline message id is " + packet.getStanzaId());
                            // The connection is fetched again, because the take above may have
                            // blocked across a reconnect.
                            XMPPConnection current = ConnectionManager.getInstance().getConnection();
                            if (current != null) {
                                conn = current;
                            }
                            if (packet instanceof Message) {
                                Message msg = (Message) packet;
                                // 发送前将from设为当前用户
                                msg.setFrom(conn.getUser());

                                conn.sendStanza(msg);
                            } else if (packet instanceof Presence) {
                                conn.sendStanza(packet);
                            } else if (packet instanceof IQ) {
                                // IQ stanzas are not resent
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            if (packet != null) {
                                Logger.w(tag, "packet is illegal:" + packet.toXML());
                            }
                        } catch (Exception e) {
                            // A failed send re-queues the stanza and pauses two seconds.
                            // Re-queueing goes through addOFFLineMessage's filter, so chat and
                            // media messages are marked "error" instead.
                            e.printStackTrace();
                            addOFFLineMessage(packet);
                            try {
                                sleep(2000);
                            } catch (InterruptedException e1) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
