package app.im.sdk.manager;

import ak.db.DataBaseHelper;
import app.im.module.ChatHistoryBean;
import app.im.module.ChatMessage;
import app.im.module.ArticleParseResult;
import app.im.module.ClassifyItem;
import app.im.module.ThirdAppInfo;
import app.im.module.Topic;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.messaging.ConfigHolder;

import android.content.ContentValues;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

import de.greenrobot.event.EventBus;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ChatHistoryManager {

public static class FetchTask {
	public String jid;
	public long lastFetchTime = 0;
	public int fetchCount;
	public int retryCount;
	public Akeychat.ChatSessionInfo sessionInfo;
	public static String STATE_PREPARED = "prepared";
	public static String STATE_FETCHING = "fetching";
	public static String STATE_FINISHED = "finished";

	private static int DEFAULT_PRIORITY = 100;
	/**
	 * One priority counter is shared by all fetch tasks. It starts at 100 and only ever decreases.
	 */
	private static volatile int priority = DEFAULT_PRIORITY;

	public synchronized static void reducePriority() {
		priority--;
	}

	public synchronized static int getCurrentPriority() {
		return priority;
	}

}

/**
 * The instance is created on first use of getInstance, and the JVM's class initialisation makes
 * that creation happen once.
 */
private static class InstanceHolder {
	static ChatHistoryManager instance = new ChatHistoryManager();
}

public static ChatHistoryManager getInstance() {
	return InstanceHolder.instance;
}

private static ConfigHolder senderWorker = null;
private static ConfigHolder builderHolder = null;

private ConfigHolder dbWorker = null;

private ChatHistoryManager() {
	EventBus.getDefault().register(this);

	initialized = false;

	dbWorker = new ConfigHolder();
	dbWorker.initilize("MessageManager dbWork");
}

/**
 * Workers and the database are set to null so that a later init or initWorker can recreate them.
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

	if (builderHolder != null) {
		Logger.w("MessageManager", "destroy xmpp-recver");
		builderHolder.destroy();
		builderHolder = null;
	}

	if (database != null) {
		database.closeDatabase(null);
		database = null;
	}

	EventBus.getDefault().unregister(this);

	initialized = false;
}

public static void initWorker() {
	// The workers are static and are created only when absent, so repeated calls reuse them.
	if (senderWorker == null) {
		senderWorker = new ConfigHolder();
		senderWorker.initilize("XMPP-SENDER");
	}

	if (builderHolder == null) {
		builderHolder = new ConfigHolder();
		builderHolder.initilize("XMPP-RECVER");
	}
}

private DataBaseHelper database = null;
private boolean initialized2 = false;
private boolean initialized = false;

/**
 * The database is stored and marked initialised even when the friends map is missing. In that case
 * the worker and topics are not set up.
 */
public void init(DataBaseHelper database) {
	this.database = database;
	initialized = true;
	if (UserManager.getInstance().getmFriendsMap() != null) {
		if (dbWorker == null) {
			dbWorker = new ConfigHolder();
			dbWorker.initilize("MessageManager dbWork");
		}

		// Topics are loaded only once per instance, because destroy does not reset this flag.
		if (!initialized2) {
			loadTopics();
			initialized2 = true;
		}

	} else {
		Logger.w("MessageManager", "do not initialize worker");
	}

}

private List<ChatHistoryBean> chatSessionBeans = null;

public void initTempSessionData() {
	Logger.i("MessageManager", "start init chat session data");
	chatSessionBeans = getRecentContactsWithLastMsg();
	Logger.i("MessageManager", "end init chat session data,is null:"
			+ (chatSessionBeans == null));
}

/**
 * Both the flag and a database are required, since destroy clears each of them.
 */
public boolean isInit() {
	return initialized && database != null;
}

private List<String> getAllChatPeers() {
	String query = "SELECT DISTINCT with FROM im_msg_his;";

	DataBaseHelper.RowMapper<String> r = (cur, number) -> cur.getString(cur
			.getColumnIndex("with"));
	return queryForList(r, query, null);

}

private ContentValues toContentValues(ChatMessage message) {
	ContentValues values = new ContentValues();
	values.put("unique_id", message.getUniqueId());
	values.put("status", message.getStatus());
	values.put("readStatus", message.getReadStatus());

	String type = message.getType();
	if ("sip_call".equals(type)) {
		values.put("content", message.getCallLog().dumps());
	} else if ("articles".equals(type)) {
		// Articles keep their title and abstract in content, so text queries work on them, and the
		// raw content goes to attachment.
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
	// When an attachment object is present its dump replaces whatever was put in attachment above,
	// including the raw article content.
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
	// The session is updated first. If that fails the error is only printed, and the message is
	// still inserted.
	try {
		SessionManager.getInstance().updateSessionUnreadCountByDefault(message);
	} catch (Exception e) {
		e.printStackTrace();
	}

	return saveIMMessageWithoutSession(message);
}

public long saveIMMessageWithoutSession(ChatMessage message) {
	return insert("im_msg_his", toContentValues(message));
}

/**
 * 更新一个消息到数据库中
 * 
 * @param message
 */
public void updateIMMessage(ChatMessage message) {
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
	// The zero-delay timer only moves the update onto an io thread. Two async updates are not
	// ordered relative to each other.
	Observable
			.timer(0, TimeUnit.MILLISECONDS, Schedulers.io())
			.subscribe(
					b -> {
						ChatHistoryManager.getInstance().updateIMMessage(
								message);
					});
}

/**
 * 检测阅后即焚消息只有在阅读的时候可能更新阅读状态 单聊和消息channel
 */
protected boolean canUpdateReadStatus(String uniqueId, String targetStatus) {
	ChatMessage src = getOneMessageByUniqueId("" + uniqueId);
	boolean update = true;
	if (src == null)
		Logger.d("MessageManager", "before check msg read status,msg is null.");
	else {
		Logger.d("MessageManager", "before check msg read status,target:" + targetStatus
				+ ",src:" + src.getReadStatus());
		// A burn-after-read message is never marked peer_read.
		if ("burn_after_read".equals(src.getDestroy())
				&& "peer_read".equals(targetStatus)) {
			Logger.w("MessageManager",
					"forbidden should-burn message's status changed as peer read.");
			return false;
		}

		// A "read" target is always accepted, before the status ladder below is checked.
		if ("read".equals(targetStatus))
			return update;

		// The current status only moves forward along peer_received, peer_read, peer_destroyed,
		// remote_destory_status, so late receipts cannot roll it back. A missing message allows
		// the update.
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
	// Defaults to false, so a missing or hidden message is never updated.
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

public boolean checkIsUpdateMsgSendStatus4Group(ChatMessage message,
		String targetStatus) {
	// A remote-destroyed read status also forces the send status to on_destroy, unless it is
	// already on_destroy.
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
	boolean update = false;
	String readStatus = message.getReadStatus();
	// Success is written at most once and never onto a hidden message.
	if ("success".equals(targetStatus))
		update = !"success".equals(message
				.getStatus())
				&& !"hide".equals(message
						.getStatus());
	else if ("error".equals(targetStatus)) {
		// A peer receipt proves delivery, so a message already received, read or destroyed by the
		// peer is never set back to error.
		update = !"error".equals(message
				.getStatus())
				&& !"hide".equals(message
						.getStatus())
				&& !"peer_received".equals(readStatus)
				&& !"peer_read".equals(readStatus)
				&& !"peer_destroyed".equals(readStatus);

	} else if ("inprogress".equals(targetStatus)) {
		// inprogress never overwrites a final success or error, or a hidden message.
		update = !"success".equals(message
				.getStatus())
				&& !"error".equals(message
						.getStatus())
				&& !"hide".equals(message
						.getStatus());
	} else {
		// Any target status not named above is always applied.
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
	ContentValues values = new ContentValues();
	values.put("readStatus", status);
	// Only rows still unread change, so later states such as peer_read are kept.
	update("im_msg_his", values, "with=? and chatType=? and readStatus=?",
			new String[] { "" + with, mChatType, "unread" });
}

public void translateGeneralMsgAttention(String uniqueId, boolean isAtMe) {
	ContentValues values = new ContentValues();
	values.put("attention_msg", "attention");
	// Marks the message as mentioning the current user and sets it back to unread so it shows up
	// again. at_msg is stored as a JSON array holding that one username.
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

public void updateReadStatusAndFromHDByUniqueId(String uniqueId,
		String status, String readStatus, String fromHD) {
	ContentValues values = new ContentValues();
	// src_hd and the send status are always written. The read status is added only when the status
	// ladder allows it.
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
	// Besides the new read status, matching messages are hidden and their content and attachment
	// are overwritten. The return value is the number of rows changed.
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

	// If nothing passed the checks there is nothing to write, so no update is issued.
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
	// Single and channel chats use the single-chat ladder and group chats use the group rules. Any
	// other chat type changes nothing.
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
	List<ChatMessage> messageList = null;
	StringBuilder sql = new StringBuilder();
	try {
		if (StringUtils2.empty(toJid))
			return null;
		// When index is negative, the inner query takes the |index| newest messages older than
		// timestamp and the outer query flips them to ascending order; when index is zero or
		// positive, it takes the next index messages newer than timestamp. For example, index -20
		// returns the 20 messages just before timestamp, oldest first. The offset is always 0.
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
	return queryMessagesByOffset(toJid, offset, limit, type);
}

public Observable<List<ChatMessage>> querySingleMessageListWithRx(String toJid,
		int offset, int limit, String type) {
	// The query runs on subscription and emits one result, which may be null.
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
		// In SQLite a negative LIMIT means no upper bound, so clamping to 0 makes a negative limit
		// return no rows instead of the whole conversation.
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
	// For the user's own jid, a generated default message is put at the head of the list. With no
	// rows it gets a null timestamp; otherwise it is stamped 100 ms before the oldest loaded
	// message, e.g. 1000 becomes 900, so it sorts first.
	if (UserManager.getInstance().isUserMebyJID(toJid)) {
		ChatMessage cm = null;
		if (messageList.size() == 0) {
			cm = ChatHistoryManager.getInstance()
					.generateCloudDefaultMessage(null);
		} else {
			String ts = messageList.get(0).getTimestamp();
			if (TextUtils.isEmpty(ts))
				ts = System.currentTimeMillis() + "";
			cm = ChatHistoryManager.getInstance().generateCloudDefaultMessage(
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

public Observable<List<ChatMessage>> queryTopicListWithRx(String toJid, String query) {
	return Observable.create(e -> {
		e.onNext(searchTextMessages(toJid, query));
		e.onComplete();
	});
}

private static volatile Map<String, ChatMessage> messageCache;
private static PriorityBlockingQueue<FetchTask> preloadQueue;
private static Map<String, String> destroyingIds;
private static LongSparseArray<JSONArray> attachPathCache;
private static io.reactivex.disposables.Disposable disposable;

private HashMap<Long, ClassifyItem> classifyItems;
private ConcurrentMap<String, Topic> topicMap;
private ConcurrentHashMap<String, ThirdAppInfo> contactCache;
private HashMap<String, List<String>> articles;
private HashMap<String, ArticleParseResult> groupInfoMap;
private Map<String, String> collectMsg;

}
