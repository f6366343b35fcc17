package app.im.sdk.manager;

import ak.application.AKApplication;
import ak.codec.Base64Codec;
import ak.db.DataBaseHelper;
import ak.event.GlobalRefreshEvent;
import ak.im.ui.activity.IBaseActivity;
import app.im.module.ChannelInfo;
import app.im.module.ChatHistoryBean;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.SessionInfo;
import app.im.module.User;
import app.im.module.SessionDeleteExtension;
import app.smack.CleanUnreadExtension;
import app.smack.GetChatSessionIQ;
import app.utils.AKeyChatUtils;
import app.utils.DateUtils;
import app.utils.Logger;
import app.utils.StringUtils2;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.asim.protobuf.Akeychat;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;

/**
 * The sessions (one per chat partner, group or channel) shown in the session list, kept in RAM
 * and in the table msg_session of the user's database. Per session: the unread count, the time
 * from which received messages count as unread (premier_time, moved on when the session is read),
 * the unique id of its last message (last_uid_security) and of its last message that mentions or
 * specially marks the user (last_multi_uid_security), the server's session id and message
 * sequence numbers.
 */
public class SessionManager {

    private static final String TAG = "SessionManager";
    private static final String TABLE = "msg_session";
    private static final int COUNTED_IDS_MAX = 500;

    private DataBaseHelper dbHelper;
    private final Map<String, SessionInfo> sessions = new ConcurrentHashMap<>();
    /**
     * Timestamps of the sessions' last messages, so an older message saved later (history pulled
     * from the server) does not become the last one.
     */
    private final Map<String, Long> lastMessageTimes = new ConcurrentHashMap<>();
    /**
     * The last message as it was handed in, for a message that is not stored (the default text of
     * the user's own cloud session).
     */
    private final Map<String, ChatHistoryBean> lastMessageBeans = new ConcurrentHashMap<>();
    /**
     * Messages already counted as unread: a message is handed in when it is received and again
     * when it is saved. A removed message counts down if counted here, else the count is taken
     * from the server again (the count the server gives leaves out those taken back).
     */
    private final LinkedHashSet<String> countedIds = new LinkedHashSet<>();
    private ChatHistoryBean akAssistantBean;

    private SessionManager() {
    }

    private static class SingletonHolder {
        private static final SessionManager INSTANCE = new SessionManager();
    }

    public static SessionManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Opens the user's sessions: all rows of msg_session are read into RAM.
     */
    public synchronized void init(DataBaseHelper helper) {
        dbHelper = helper;
        sessions.clear();
        lastMessageTimes.clear();
        lastMessageBeans.clear();
        if (helper == null) {
            return;
        }
        List<SessionInfo> list = helper.queryForList(new DataBaseHelper.RowMapper<SessionInfo>() {
            @Override
            public SessionInfo mapRow(Cursor cursor, int rowNum) {
                SessionInfo info = new SessionInfo();
                info.setWith(cursor.getString(cursor.getColumnIndex("with")));
                info.setUnread(cursor.getInt(cursor.getColumnIndex("unread")));
                info.setPremierTime(cursor.getLong(cursor.getColumnIndex("premier_time")));
                info.setLastMessage(nonNull(cursor.getString(cursor.getColumnIndex("last_uid_security"))));
                info.setLastTopMessage(nonNull(cursor.getString(cursor.getColumnIndex("last_multi_uid_security"))));
                info.setSessionId(nonNull(cursor.getString(cursor.getColumnIndex("session_id"))));
                info.setChatType(nonNull(cursor.getString(cursor.getColumnIndex("chat_type"))));
                info.setFirstMessageSeqNo(cursor.getLong(cursor.getColumnIndex("first_message_seq_no")));
                info.setLastMessageSeqNo(cursor.getLong(cursor.getColumnIndex("last_message_seq_no")));
                info.setLocalLastMessageSeq(cursor.getLong(cursor.getColumnIndex("last_local_message_seq")));
                return info;
            }
        }, "SELECT * FROM " + TABLE, null);
        if (list != null) {
            for (SessionInfo info : list) {
                if (info != null && !TextUtils.isEmpty(info.getWith())) {
                    sessions.put(info.getWith(), info);
                }
            }
        }
        Logger.i(TAG, "load sessions:" + sessions.size());
    }

    /**
     * Forgets the user's sessions (logout, change of server); the rows stay in the database.
     */
    public synchronized void destroy() {
        sessions.clear();
        lastMessageTimes.clear();
        lastMessageBeans.clear();
        synchronized (countedIds) {
            countedIds.clear();
        }
        akAssistantBean = null;
        dbHelper = null;
    }

    public SessionInfo getAKSession(String with) {
        if (with == null) {
            return null;
        }
        return sessions.get(with);
    }

    public SessionInfo getAKSessionBySessionId(String sessionId) {
        if (TextUtils.isEmpty(sessionId)) {
            return null;
        }
        for (SessionInfo info : sessions.values()) {
            if (sessionId.equals(info.getSessionId())) {
                return info;
            }
        }
        return null;
    }

    /**
     * The session id the server knows a chat by: a group's own name, else both user names in
     * order, so that both sides get the same id.
     */
    public String generateSessionID(String with) {
        if (with == null) {
            return null;
        }
        String peer = with.split("@")[0];
        if (isGroup(with)) {
            return peer;
        }
        String me = AppConfigManager.getInstance().getUsername();
        if (TextUtils.isEmpty(me) || me.equals(peer)) {
            return peer;
        }
        return me.compareTo(peer) < 0 ? me + "_" + peer : peer + "_" + me;
    }

    private static boolean isGroup(String with) {
        return with.contains("@conference.");
    }

    public long getPremierTime(String with) {
        SessionInfo info = getAKSession(with);
        return info == null ? 0 : info.getPremierTime();
    }

    public int getUnread(String with) {
        SessionInfo info = getAKSession(with);
        return info == null ? 0 : info.getUnread();
    }

    /**
     * The session's last message: the stored one it names, else its newest stored message.
     */
    public ChatMessage getLastMessage(String with) {
        SessionInfo info = getAKSession(with);
        ChatMessage message = null;
        if (info != null && !TextUtils.isEmpty(info.getLastMessage())) {
            message = MessageManager.getInstance().getOneMessageByUniqueId(info.getLastMessage());
        }
        if (message == null && with != null) {
            message = MessageManager.getInstance().getLatestMessageInSession(with, true);
        }
        return message;
    }

    /**
     * A message sent with special attention ("attention") or one that mentions the user.
     */
    public boolean isAttentionMsg(ChatMessage message) {
        if (message == null) {
            return false;
        }
        if ("attention".equals(message.getmAttention())) {
            return true;
        }
        String me = AppConfigManager.getInstance().getUsername();
        return message.getmBeAtJidsList() != null && !TextUtils.isEmpty(me)
                && message.getmBeAtJidsList().toString().contains(me);
    }

    /**
     * Whether the message is the session's last message.
     */
    public boolean isCurrentMsgSecurity(String with, String uniqueId) {
        SessionInfo info = getAKSession(with);
        return info != null && uniqueId != null && uniqueId.equals(info.getLastMessage());
    }

    /**
     * Whether the message is the session's last message that marks the user (attention, mention).
     */
    public boolean isCurrentMultiMsgSecurity(String with, String uniqueId) {
        SessionInfo info = getAKSession(with);
        return info != null && uniqueId != null && uniqueId.equals(info.getLastTopMessage());
    }

    /**
     * A message was stored or received: it becomes the session's last message unless a newer one
     * is there already, and a received unread message counts once as unread, unless its chat is
     * the one on screen (which reads it as it comes).
     */
    public void updateSessionUnreadCountByDefault(ChatMessage message) {
        applyMessage(message, false);
    }

    /**
     * Like updateSessionUnreadCountByDefault, but the message is applied again even if it is the
     * last message already (it changed: now marked, or a new default text).
     */
    public void updateSessionUnreadCountByDefaultAddCome(ChatMessage message, String reason) {
        Logger.i(TAG, "update session by message,reason:" + reason);
        applyMessage(message, true);
    }

    private synchronized void applyMessage(ChatMessage message, boolean again) {
        if (message == null || TextUtils.isEmpty(message.getWith())) {
            Logger.w(TAG, "message or with is empty,do not update session");
            return;
        }
        String with = message.getWith();
        String uid = message.getUniqueId();
        SessionInfo info = getOrCreate(with, message.getChatType());
        long ts = parseLong(message.getTimestamp());
        Long lastTs = lastMessageTimes.get(with);
        if (lastTs == null && !TextUtils.isEmpty(info.getLastMessage())) {
            ChatMessage last = MessageManager.getInstance().getOneMessageByUniqueId(info.getLastMessage());
            if (last != null) {
                lastTs = parseLong(last.getTimestamp());
                lastMessageTimes.put(with, lastTs);
            }
        }
        boolean isLast = again && uid != null && uid.equals(info.getLastMessage());
        if (lastTs == null || ts >= lastTs || TextUtils.isEmpty(info.getLastMessage()) || isLast) {
            if (uid != null) {
                info.setLastMessage(uid);
            }
            lastMessageTimes.put(with, ts);
            lastMessageBeans.put(with, toBean(message));
        }
        boolean received = "recv_message".equals(message.getDir());
        if (received && isAttentionMsg(message) && uid != null) {
            info.setLastTopMessage(uid);
        }
        if (received && "unread".equals(message.getReadStatus()) && ts >= info.getPremierTime() && markCounted(uid)
                && !with.equals(AKApplication.getsCurrentChatUser())) {
            info.setUnread(info.getUnread() + 1);
        }
        if (message.getmSeqNO() > info.getLastMessageSeqNo()) {
            info.setLastMessageSeqNo(message.getmSeqNO());
        }
        if (info.getFirstMessageSeqNo() <= 0 && message.getmSeqNO() > 0) {
            info.setFirstMessageSeqNo(message.getmSeqNO());
        }
        save(info);
    }

    private boolean markCounted(String uid) {
        if (uid == null) {
            return true;
        }
        synchronized (countedIds) {
            if (!countedIds.add(uid)) {
                return false;
            }
            if (countedIds.size() > COUNTED_IDS_MAX) {
                Iterator<String> it = countedIds.iterator();
                it.next();
                it.remove();
            }
            return true;
        }
    }

    /**
     * Sets the unread count; a time moves the start of the unread messages to it (the session was
     * read then).
     */
    public synchronized void updateSessionUnreadCountByWith(String with, int unread, String time) {
        SessionInfo info = getAKSession(with);
        if (info == null) {
            return;
        }
        info.setUnread(Math.max(unread, 0));
        if (!TextUtils.isEmpty(time)) {
            info.setPremierTime(parseLong(time));
        }
        if (unread == 0) {
            info.setLastTopMessage("");
        }
        save(info);
    }

    /**
     * Like updateSessionUnreadCountByWith, and the last message is read again from the stored
     * messages.
     */
    public synchronized void updateSessionUnreadCountAndMsgByWith(String with, int unread, String time) {
        updateSessionUnreadCountByWith(with, unread, time);
        refreshLastMessage(with);
    }

    /**
     * Messages of the session were removed: count of them were unread; the two flags tell that the
     * last message and the last marking message were among them.
     */
    public synchronized void updateSessionUnreadCountReduce(String with, int count, boolean lastGone, boolean topGone) {
        SessionInfo info = getAKSession(with);
        if (info == null) {
            return;
        }
        info.setUnread(Math.max(info.getUnread() - count, 0));
        if (topGone) {
            info.setLastTopMessage("");
        }
        save(info);
        if (lastGone) {
            refreshLastMessage(with);
        }
    }

    /**
     * One message (sent at timestamp) was removed from the session.
     */
    public void updateSessionUnreadCountReduceByDefault(String with, String timestamp, String uniqueId) {
        messageRemoved(with, timestamp, uniqueId);
    }

    /**
     * One marking message (attention, mention) was removed from the session.
     */
    public void updateSessionUnreadCountReduceOtherByDefault(String with, String timestamp, String uniqueId) {
        messageRemoved(with, timestamp, uniqueId);
    }

    private void messageRemoved(String with, String timestamp, String uniqueId) {
        if (getAKSession(with) == null) {
            return;
        }
        boolean counted;
        synchronized (countedIds) {
            counted = countedIds.remove(uniqueId);
        }
        if (!counted) {
            // not counted in this login: the count is the server's, which leaves taken-back texts out
            pullOneSessionFromServerByWith(with);
        }
        messageRemoved(with, timestamp, uniqueId, counted);
    }

    private synchronized void messageRemoved(String with, String timestamp, String uniqueId, boolean counted) {
        SessionInfo info = getAKSession(with);
        if (info == null) {
            return;
        }
        if (counted && parseLong(timestamp) >= info.getPremierTime() && info.getUnread() > 0) {
            info.setUnread(info.getUnread() - 1);
        }
        if (uniqueId != null && uniqueId.equals(info.getLastTopMessage())) {
            info.setLastTopMessage("");
        }
        save(info);
        if (uniqueId != null && uniqueId.equals(info.getLastMessage())) {
            refreshLastMessage(with);
        }
    }

    public synchronized void updateSessionUnreadWhenDelUnreadMsg(String with) {
        SessionInfo info = getAKSession(with);
        if (info == null) {
            return;
        }
        info.setUnread(Math.max(info.getUnread() - 1, 0));
        save(info);
    }

    /**
     * The session's last message was deleted: the newest stored one takes its place.
     */
    public void updateSessionLastMsgWhenDelLastMsg(ChatMessage message) {
        if (message == null) {
            return;
        }
        refreshLastMessage(message.getWith());
    }

    /**
     * A message was deleted or hidden: the session forgets it where it names it.
     */
    public synchronized void changeSessionWhenDelete(String with, String uniqueId) {
        SessionInfo info = getAKSession(with);
        if (info == null || uniqueId == null) {
            return;
        }
        if (uniqueId.equals(info.getLastTopMessage())) {
            info.setLastTopMessage("");
            save(info);
        }
        if (uniqueId.equals(info.getLastMessage())) {
            refreshLastMessage(with);
        }
    }

    /**
     * The highest sequence number of the session's messages stored here.
     */
    public synchronized void updateSessionLocalLastMessageSeq(ChatMessage message) {
        if (message == null) {
            return;
        }
        SessionInfo info = getAKSession(message.getWith());
        if (info == null) {
            return;
        }
        if (message.getmSeqNO() > info.getLocalLastMessageSeq()) {
            info.setLocalLastMessageSeq(message.getmSeqNO());
            save(info);
        }
    }

    synchronized void refreshLastMessage(String with) {
        SessionInfo info = getAKSession(with);
        if (info == null) {
            return;
        }
        ChatMessage latest = MessageManager.getInstance().getLatestMessageInSession(with, true);
        lastMessageBeans.remove(with);
        if (latest == null) {
            info.setLastMessage("");
            lastMessageTimes.remove(with);
        } else {
            info.setLastMessage(nonNull(latest.getUniqueId()));
            lastMessageTimes.put(with, parseLong(latest.getTimestamp()));
        }
        save(info);
    }

    /**
     * Removes the session here only.
     */
    public synchronized void deleteLocalSession(String with) {
        if (with == null) {
            return;
        }
        sessions.remove(with);
        lastMessageTimes.remove(with);
        lastMessageBeans.remove(with);
        if (dbHelper != null) {
            dbHelper.deleteByCondition(TABLE, "with=?", new String[]{with});
        }
    }

    /**
     * Deletes the session with its messages and notifications, and tells the user's other devices.
     */
    public void deleteSession(String with, String chatType, IBaseActivity activity, boolean clearHistory) {
        if (with == null) {
            return;
        }
        Logger.i(TAG, "delete session:" + with + ",type:" + chatType + ",clear history:" + clearHistory);
        SessionInfo info = getAKSession(with);
        String sessionId = info != null && !TextUtils.isEmpty(info.getSessionId()) ? info.getSessionId() : generateSessionID(with);
        AKApplication.setsCurrentChatUser(null);
        NoticeManager.getInstance().delNoticeByWith(with);
        if ("single".equals(chatType)) {
            NoticeManager.getInstance().clearIMMessageNotify(UserManager.getInstance().getUserIncontacters(with));
        } else {
            NoticeManager.getInstance().clearIMMessageNotify(with);
        }
        MessageManager.getInstance().deleteSessionMessage(with);
        Akeychat.ChatSessionDeletePresence payload = Akeychat.ChatSessionDeletePresence.newBuilder()
                .setSessionId(sessionId).build();
        sendToMyDevices(SessionDeleteExtension.elementName, SessionDeleteExtension.namespace, payload.toByteArray());
    }

    /**
     * Removes every session but the user's own (the cloud), whose messages were all deleted.
     */
    public synchronized void clearAllSessionsExceptAkeyCloud() {
        User me = UserManager.getInstance().getUserMe();
        String myJid = me == null ? null : me.getJID();
        List<String> all = new ArrayList<>(sessions.keySet());
        for (String with : all) {
            if (with.equals(myJid)) {
                SessionInfo info = sessions.get(with);
                info.setUnread(0);
                info.setLastTopMessage("");
                save(info);
                refreshLastMessage(with);
            } else {
                deleteLocalSession(with);
            }
        }
    }

    /**
     * After the encrypted messages up to time were hidden: every session is read from then on
     * and shows its newest remaining message.
     */
    public synchronized void resetAll(String time) {
        List<String> all = new ArrayList<>(sessions.keySet());
        for (String with : all) {
            SessionInfo info = sessions.get(with);
            if (info == null) {
                continue;
            }
            info.setUnread(0);
            info.setLastTopMessage("");
            if (!TextUtils.isEmpty(time)) {
                info.setPremierTime(parseLong(time));
            }
            save(info);
            refreshLastMessage(with);
        }
    }

    /**
     * Marks the session read here and on the user's other devices.
     */
    public void cleanUnreadMsgOnRemoteAndLocalByWith(String with, int unread, String time) {
        updateSessionUnreadCountByWith(with, unread, time);
        SessionInfo info = getAKSession(with);
        if (info == null) {
            return;
        }
        String sessionId = TextUtils.isEmpty(info.getSessionId()) ? generateSessionID(with) : info.getSessionId();
        Akeychat.ChatSessionCleanUnreadPresence payload = Akeychat.ChatSessionCleanUnreadPresence.newBuilder()
                .setSessionId(sessionId).build();
        sendToMyDevices(CleanUnreadExtension.elementName, CleanUnreadExtension.namespace, payload.toByteArray());
    }

    /**
     * "Mark as read" in the session list: the session and its notifications, here and on the
     * user's other devices.
     */
    public void cleanAllUnreadMsgRemoteAndLocalByWith(ChatHistoryBean bean, String chatType) {
        if (bean == null) {
            return;
        }
        String with = bean.getWith();
        bean.setUnreadCount(0);
        if ("single".equals(chatType)) {
            NoticeManager.getInstance().clearIMMessageNotify(UserManager.getInstance().getUserIncontacters(with));
        } else {
            NoticeManager.getInstance().clearIMMessageNotify(with);
        }
        Observable.fromCallable(() -> {
            cleanUnreadMsgOnRemoteAndLocalByWith(with, 0, "" + DateUtils.getRightTime());
            return with;
        }).subscribeOn(Schedulers.io()).subscribe(w -> EventBus.getDefault().post(new GlobalRefreshEvent(w, chatType)),
                e -> Logger.w(TAG, "clean unread failed:" + e));
    }

    /**
     * A presence to the user's own bare JID, which the server hands to the user's other devices.
     */
    private void sendToMyDevices(String element, String namespace, byte[] payload) {
        if (!ConnectionManager.getInstance().isEffective()) {
            Logger.w(TAG, "offline,do not tell other devices");
            return;
        }
        try {
            Presence presence = new Presence(Presence.Type.available);
            presence.setTo(ConnectionManager.getInstance().getConnection().getUser().asBareJid());
            presence.addExtension(StandardExtensionElement.builder(element, namespace)
                    .setText(Base64Codec.encodeBytes(payload)).build());
            ConnectionManager.getInstance().sendPresence(presence);
        } catch (Exception e) {
            Logger.w(TAG, "tell other devices failed:" + e);
        }
    }

    /**
     * Takes the session's unread count and last sequence number from the server.
     */
    public void pullOneSessionFromServerByWith(String with) {
        if (with == null) {
            return;
        }
        SessionInfo info = getAKSession(with);
        String sessionId = info != null && !TextUtils.isEmpty(info.getSessionId()) ? info.getSessionId() : generateSessionID(with);
        try {
            Akeychat.ChatSessionInfo remote = querySession(sessionId);
            if (remote != null) {
                applyRemoteSession(with, remote);
            }
        } catch (Exception e) {
            Logger.w(TAG, "pull session failed:" + with + "," + e);
        }
    }

    private Akeychat.ChatSessionInfo querySession(String sessionId) throws Exception {
        Stanza reply = ConnectionManager.getInstance().syncSendIQ(new GetChatSessionIQ(sessionId));
        if (reply instanceof GetChatSessionIQ) {
            Akeychat.ChatSessionResponse response = ((GetChatSessionIQ) reply).getResponse();
            if (response != null && response.hasChatSession()) {
                return response.getChatSession();
            }
        }
        Logger.w(TAG, "no session from server:" + sessionId);
        return null;
    }

    private synchronized void applyRemoteSession(String with, Akeychat.ChatSessionInfo remote) {
        SessionInfo info = getOrCreate(with, null);
        if (remote.hasSessionId()) {
            info.setSessionId(remote.getSessionId());
        }
        if (remote.hasUnReadCount()) {
            info.setUnread(Math.max(remote.getUnReadCount(), 0));
        }
        if (remote.getLastMessageSeqNo() > info.getLastMessageSeqNo()) {
            info.setLastMessageSeqNo(remote.getLastMessageSeqNo());
        }
        save(info);
    }

    /**
     * At login: each session takes its state from the server, the server adds the user's sessions
     * new to this device, and the messages of the sessions that moved on or are new are fetched.
     * Returns 0, or -1 when the server could not be asked.
     */
    public int syncSession() {
        List<SessionInfo> list = new ArrayList<>(sessions.values());
        Akeychat.ChangedMessageSyncResponse.Builder changed = Akeychat.ChangedMessageSyncResponse.newBuilder();
        List<String> known = new ArrayList<>();
        for (SessionInfo info : list) {
            String sessionId = TextUtils.isEmpty(info.getSessionId()) ? generateSessionID(info.getWith()) : info.getSessionId();
            known.add(sessionId);
            Akeychat.ChatSessionInfo remote;
            try {
                remote = querySession(sessionId);
            } catch (Exception e) {
                Logger.w(TAG, "sync session failed:" + e);
                return -1;
            }
            if (remote == null) {
                continue;
            }
            long localSeq = info.getLocalLastMessageSeq();
            applyRemoteSession(info.getWith(), remote);
            if (remote.getLastMessageSeqNo() > localSeq) {
                changed.addUpdatedSessionList(remote);
            }
        }
        try {
            Stanza reply = ConnectionManager.getInstance().syncSendIQ(new GetChatSessionIQ(known));
            if (reply instanceof GetChatSessionIQ && ((GetChatSessionIQ) reply).getResponse() != null) {
                for (Akeychat.ChatSessionInfo added : ((GetChatSessionIQ) reply).getResponse().getChangedSessions().getAddedSessionListList()) {
                    applyRemoteSession(StringUtils2.getGroupNameBySimpleName(added.getPeername()), added);
                    changed.addAddedSessionList(added);
                }
            }
        } catch (Exception e) {
            Logger.w(TAG, "sync new sessions failed:" + e);
            return -1;
        }
        if (changed.getUpdatedSessionListCount() + changed.getAddedSessionListCount() > 0) {
            MessageManager.preloadMessage(changed.build());
        }
        return 0;
    }

    /**
     * The session list: each session with its last message, stuck ones first, then newest first.
     */
    public List<ChatHistoryBean> getRecentSession() {
        List<ChatHistoryBean> result = new ArrayList<>();
        for (SessionInfo info : new ArrayList<>(sessions.values())) {
            String with = info.getWith();
            ChatHistoryBean bean = null;
            if (!TextUtils.isEmpty(info.getLastMessage())) {
                bean = queryBean("SELECT * FROM im_msg_his WHERE unique_id=? AND status<>?",
                        new String[]{info.getLastMessage(), "hide"});
            }
            if (bean == null) {
                bean = lastMessageBeans.get(with);
            }
            if (bean == null) {
                bean = queryBean("SELECT * FROM im_msg_his WHERE with=? AND status<>? ORDER BY timestamp DESC LIMIT 1",
                        new String[]{with, "hide"});
            }
            boolean assistant = AKeyChatUtils.isAKeyAssistant(with);
            if (assistant) {
                bean = assistantBean(with, info, bean);
            }
            if (bean == null) {
                continue;
            }
            bean.setWith(with);
            if (!TextUtils.isEmpty(info.getChatType())) {
                bean.setChatType(info.getChatType());
            }
            bean.setUnreadCount(info.getUnread());
            result.add(bean);
        }
        if (akAssistantBean != null && !result.contains(akAssistantBean)) {
            result.add(akAssistantBean);
        }
        Collections.sort(result, new Comparator<ChatHistoryBean>() {
            @Override
            public int compare(ChatHistoryBean a, ChatHistoryBean b) {
                // stuck sessions first, the one stuck last on top
                int stick = Long.compare(stickTime(b), stickTime(a));
                return stick != 0 ? stick : Long.compare(parseLong(b.getTimestamp()), parseLong(a.getTimestamp()));
            }
        });
        return result;
    }

    /** When the session's friend, group or channel was stuck (as the session menu sets it), or 0 (a channel unstuck keeps -1). */
    private static long stickTime(ChatHistoryBean bean) {
        String with = bean.getWith();
        if ("group".equals(bean.getChatType())) {
            Group group = GroupManager.getInstance().getGroupbySimplename(GroupManager.getInstance().getSimpleNameByGroupname(with));
            return group == null ? 0 : group.getStick();
        }
        if ("channel".equals(bean.getChatType())) {
            ChannelInfo channel = ChannelManager.getSingleton().getChannelByName(with.split("@")[0]);
            return channel == null ? 0 : Math.max(channel.stickTime, 0);
        }
        User user = UserManager.getInstance().getUserIncontacters(with);
        return user == null ? 0 : user.getStick();
    }

    /**
     * The assistant's session stays one object, so a text set on it (after its messages were
     * deleted) shows until a message comes.
     */
    private synchronized ChatHistoryBean assistantBean(String with, SessionInfo info, ChatHistoryBean fromMessage) {
        if (akAssistantBean == null) {
            akAssistantBean = fromMessage != null ? fromMessage : new ChatHistoryBean();
            akAssistantBean.setWith(with);
            akAssistantBean.setChatType(info.getChatType());
            return akAssistantBean;
        }
        if (fromMessage != null && fromMessage != akAssistantBean) {
            akAssistantBean.setId(fromMessage.getId());
            akAssistantBean.setFrom(fromMessage.getFrom());
            akAssistantBean.setTimestamp(fromMessage.getTimestamp());
            akAssistantBean.setDir(fromMessage.getDir());
            akAssistantBean.setDestroy(fromMessage.getDestroy());
            akAssistantBean.setType(fromMessage.getType());
            akAssistantBean.setContent(fromMessage.getContent());
            akAssistantBean.setmAtmsg(fromMessage.getmAtmsg());
            akAssistantBean.setmAttention(fromMessage.getmAttention());
            akAssistantBean.setmReplyInfo(fromMessage.getmReplyInfo());
        }
        return akAssistantBean;
    }

    public ChatHistoryBean getAKAssistantChatBean() {
        return akAssistantBean;
    }

    private ChatHistoryBean queryBean(String sql, String[] args) {
        DataBaseHelper helper = dbHelper;
        if (helper == null) {
            return null;
        }
        try {
            return helper.queryForObject(new DataBaseHelper.RowMapper<ChatHistoryBean>() {
                @Override
                public ChatHistoryBean mapRow(Cursor cursor, int rowNum) {
                    ChatHistoryBean bean = new ChatHistoryBean();
                    bean.setId(cursor.getString(cursor.getColumnIndex("_id")));
                    bean.setFrom(cursor.getString(cursor.getColumnIndex("src")));
                    bean.setWith(cursor.getString(cursor.getColumnIndex("with")));
                    bean.setTimestamp(cursor.getString(cursor.getColumnIndex("timestamp")));
                    bean.setChatType(cursor.getString(cursor.getColumnIndex("chatType")));
                    bean.setDir(cursor.getString(cursor.getColumnIndex("dir")));
                    bean.setDestroy(cursor.getString(cursor.getColumnIndex("destroy")));
                    bean.setType(cursor.getString(cursor.getColumnIndex("type")));
                    bean.setContent(cursor.getString(cursor.getColumnIndex("content")));
                    bean.setmAtmsg(cursor.getString(cursor.getColumnIndex("at_msg")));
                    bean.setmAttention(cursor.getString(cursor.getColumnIndex("attention_msg")));
                    bean.setmReplyInfo(cursor.getString(cursor.getColumnIndex("replyInfo")));
                    setMarkSource(bean);
                    return bean;
                }
            }, sql, args);
        } catch (Exception e) {
            Logger.w(TAG, "query last message failed:" + e);
            return null;
        }
    }

    private static ChatHistoryBean toBean(ChatMessage message) {
        ChatHistoryBean bean = new ChatHistoryBean();
        bean.setId(message.getId());
        bean.setFrom(message.getFrom());
        bean.setWith(message.getWith());
        bean.setTimestamp(message.getTimestamp());
        bean.setChatType(message.getChatType());
        bean.setDir(message.getDir());
        bean.setDestroy(message.getDestroy());
        bean.setType(message.getType());
        bean.setContent(message.getContent());
        bean.setmAtmsg(message.getmBeAtJidsList() == null ? null : message.getmBeAtJidsList().toString());
        bean.setmAttention(message.getmAttention());
        bean.setmReplyInfo(message.getReplyInfo());
        setMarkSource(bean);
        return bean;
    }

    /**
     * A marked message names its sender (the part before "@") in the session list.
     */
    private static void setMarkSource(ChatHistoryBean bean) {
        boolean marked = !TextUtils.isEmpty(bean.getmAtmsg()) || !TextUtils.isEmpty(bean.getmAttention())
                || !TextUtils.isEmpty(bean.getmReplyInfo());
        if (marked && bean.getFrom() != null) {
            bean.setmAtOrAttenMsgSrc(bean.getFrom().split("@")[0]);
        }
    }

    private SessionInfo getOrCreate(String with, String chatType) {
        SessionInfo info = sessions.get(with);
        if (info == null) {
            info = new SessionInfo();
            info.setWith(with);
            info.setSessionId(generateSessionID(with));
            info.setChatType(chatType == null ? (isGroup(with) ? "group" : with.contains("@channel.") ? "channel" : "single") : chatType);
            sessions.put(with, info);
        } else if (TextUtils.isEmpty(info.getChatType()) && chatType != null) {
            info.setChatType(chatType);
        }
        return info;
    }

    private void save(SessionInfo info) {
        DataBaseHelper helper = dbHelper;
        if (helper == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("with", info.getWith());
        cv.put("unread", info.getUnread());
        cv.put("premier_time", info.getPremierTime());
        cv.put("last_uid_security", nonNull(info.getLastMessage()));
        cv.put("last_multi_uid_security", nonNull(info.getLastTopMessage()));
        cv.put("session_id", nonNull(info.getSessionId()));
        cv.put("chat_type", nonNull(info.getChatType()));
        cv.put("first_message_seq_no", info.getFirstMessageSeqNo());
        cv.put("last_message_seq_no", info.getLastMessageSeqNo());
        cv.put("last_local_message_seq", info.getLocalLastMessageSeq());
        if (helper.update(TABLE, cv, "with=?", new String[]{info.getWith()}) <= 0) {
            helper.insert(TABLE, cv);
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private static long parseLong(String s) {
        if (TextUtils.isEmpty(s)) {
            return 0;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
