package app.im.sdk.manager;

import ak.db.DataBaseHelper;
import ak.event.MessageEvent;
import app.im.AppContext;
import app.im.R;
import app.im.module.Attachment;
import app.im.module.ChatHistoryBean;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.utils.DateUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.messaging.Executable;
import app.smack.ClearAllMsgStanza;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Stanza;

/**
 * Message history lives in im_msg_his. Hiding sets status to "hide" and keeps the row, while the
 * delete methods remove rows outright.
 */
public class MessageManager {
	private DataBaseHelper database = null;
	private static Map<String, String> destroyingIds;
	private static io.reactivex.disposables.Disposable disposable;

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
					// deleteRecursively leaves a matched folder in place, so child.delete() is
					// needed to remove the now-empty folder. For a matched file the first call has
					// already deleted it.
					deleteRecursively(child);
					child.delete();
				}
			}
		} else{
			Logger.w("MessageManager", "nothing child files ,delete nothing file");
		}
	}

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
		getDbHelper().hideMessage(toDeleteMembers);
	}

	/**
	 * hide the messages of members that no longer belong to their group
	 */
	private void hideRemovedGroupMembersMessages(HashMap<String, HashMap<String, String>>  groupsMembers
			, HashMap<String, ArrayList<String>> membersFromMsg){
		// When there are no local groups this map is empty, so nothing is hidden at all, even for
		// groups that no longer exist.
		if(groupsMembers == null || groupsMembers.size() == 0){
			Logger.w("MessageManager", "all members is empty");
			return;
		}
		if(membersFromMsg == null || membersFromMsg.size() == 0){
			return;
		}
		Iterator<String> iterator = membersFromMsg.keySet().iterator();
		HashMap<String, ArrayList<String>> toDelteMembers = null;
		long count = System.currentTimeMillis();
		while (iterator.hasNext()) {
			String key = iterator.next();
			ArrayList<String> msgMember = membersFromMsg.get(key);
			// A null here means the group is unknown locally, so every member seen in its messages
			// gets hidden.
			HashMap<String, String> existingMemebers = groupsMembers.get(key);
			if(toDelteMembers == null){
				toDelteMembers = new HashMap<>();
			}
			// Every group from the messages gets an entry, even one with an empty list. So the map
			// passed on is non-empty whenever membersFromMsg is non-empty.
			ArrayList<String> tmpDelMember = toDelteMembers.get(key);
			if(tmpDelMember == null){
				tmpDelMember = new ArrayList<String>();
				toDelteMembers.put(key, tmpDelMember);
			}
			for (int i = 0; i < msgMember.size(); i++) {
				String member = msgMember.get(i);
				// Membership is tested by member name, but hiding goes by the jid derived from
				// that name.
				final String jid = StringUtils2.getJidByName(member);
				if(existingMemebers == null || !existingMemebers.containsKey(member)){
					Logger.i("MessageManager", "will delete group:" + key + "'s member:" + member + "'s message");
					tmpDelMember.add(jid);
				}
			}
		}

		long end = System.currentTimeMillis();

		Logger.i("MessageManager", "iterate local members,consume time:" + (end - count));

		if(toDelteMembers != null && toDelteMembers.size() > 0){
			MessageManager.getInstance().hideGroupMsgAfterRefreshGroup(toDelteMembers);
		}
		long endTem = System.currentTimeMillis();
		Logger.i("MessageManager", "hide members message,consume time:" + (endTem - end));
	}


	public int hideAllCipherMessages(String allowTime){
		ContentValues values = new ContentValues();
		values.put("status", "hide");
		values.put("content", "hide");
		values.put("attachment", "hide");
		int res = -1;
		// Returns -1 without touching the database for a null value or one shorter than 5
		// characters.
		if(allowTime == null || allowTime.length() < 5){
			Logger.i("MessageManager", "hide all cipher messages time less than 5");
			return res;
		}
		// This hides every row up to and including allowTime, with no filter on chat or security.
		res = update("im_msg_his", values, "timestamp <=?", new String[]{allowTime});
		return res;
	}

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
		// Returns 1 on success. It returns -1 when the user name is empty or any step throws, and
		// rows may already be gone if a later folder deletion fails.
		int count = -1;

		try {
			String userName = AppConfigManager.getInstance().getUsername();
			if(TextUtils.isEmpty(userName)){
				Logger.w("MessageManager", "user name is empty");
			}else{
				String userJid = StringUtils2.getJidByName(userName);

				// Only the session whose with equals the user's own jid survives.
				getDbHelper().execSQL("DELETE FROM im_msg_his WHERE "
						+ "with!=" + "'" +userJid+"'");

				File videosPath = new File(FileUtils.getUserVideoPath());
				File imagePath = new File(FileUtils.getUserImagePath());
				File audioPath = new File(FileUtils.getUserAudioPath());
				File filePath = new File(FileUtils.getUserFilePath());
				File tempPath = new File(FileUtils.getUserTempPath());

				// Each media folder is emptied but not removed.
				deleteRecursively(videosPath);
				deleteRecursively(imagePath);
				deleteRecursively(audioPath);
				deleteRecursively(filePath);
				deleteRecursively(tempPath);

				count = 1;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return count;
	}

	public int clearAllMsg(){
		// Returns 0 only when a reply with the same stanza id arrives and is a ClearAllMsgStanza.
		// Returns -1 when there is no connection, on timeout (the collector yields null) and on
		// any exception.
		String myJid = AppConfigManager.getInstance().getUsername();
		ClearAllMsgStanza clearAllMsgStanza = new ClearAllMsgStanza(myJid);
		XMPPConnection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			Logger.w("MessageManager", "not connect to server in clear all msg");
			return -1;
		}
		Stanza res = null;
		try {
			conn.sendStanza(clearAllMsgStanza);
			StanzaFilter filter = new StanzaIdFilter(
					clearAllMsgStanza.getStanzaId());
			StanzaCollector collector = conn.createStanzaCollector(filter);

			res = collector.nextResult(SmackConfiguration
					.getDefaultReplyTimeout());

			if (res instanceof ClearAllMsgStanza) {
				return 0;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Logger.w("MessageManager", "other error:" + res);
		return -1;
	}

    /**
     * recursively delete all files and dirs of given Folder, but does not delete the folder itself
     * @param file : folder to delete
     */
    private void deleteRecursively(File file) {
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
		// The second listing is only used to log how many children survived.
		File[] dirles = file.listFiles();
		if(dirles != null){
			Logger.i("MessageManager", "delete " + file.getName() + " finish,child files count:" + dirles.length);
		}else{
			Logger.i("MessageManager", "delete " + file.getName() + "finish,child files is null");
		}
    }

	public int getUnreadCountBySrcAndMucRoom(String src, String mucRoom, String timeAllow) {
		// Both arguments are wrapped in %, so matching is by substring. A room whose name contains
		// another room's name matches both.
		String [] selectionArgs = new String[]{
				"%" + mucRoom + "%", "%" + src + "%",
				timeAllow, "unread", "hide"
		};

		return getCount("select _id from im_msg_his where with like ? and src like ? and timestamp<? and readStatus = ? and status != ?", selectionArgs);
	}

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
		// Uses timestamp< here, while hideAllCipherMessages uses <=, so a row exactly at timeAllow
		// stays visible.
		return update("im_msg_his", values, "with like ? and src like ? and timestamp<?", selectionArgs);
	}

	/**
	 * 阅后即焚：隐藏消息并更新会话
	 *
	 * @param chatMessage
	 */
	public void hideBurMessageById(ChatMessage chatMessage) {
		// The row is hidden before the session is updated, so the session no longer shows the
		// burned message. A null message or empty id does nothing.
		if (chatMessage != null) {
			String _id = chatMessage.getUniqueId();
			if (!StringUtils2.empty(_id)) {
				ContentValues values = new ContentValues();
				values.put("status", "hide");
				values.put("content", "hide");
				values.put("attachment", "hide");
				update("im_msg_his", values, "unique_id=?", new String[]{"" + _id});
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

	public List<ChatHistoryBean> getRecentContactsWithLastMsg() {
		return SessionManager.getInstance().getRecentSession();
	}

	public List<ChatHistoryBean> getRecentChat() {
		return SessionManager.getInstance().getRecentSession();
	}

	private DataBaseHelper getDbHelper() {
		DataBaseHelper res = null;
		// When the database field is unset, the user is checked first and the shared helper is
		// returned.
		if (database == null) {
			UserManager.getInstance().checkUserMe();
			res = DataBaseHelper.getDataBaseHelper();
		} else {
			res = database;
		}

		return res;
	}

	public void updateRecvFileSrcUriOrDownloadStatus(String uniqueId, Attachment attachment) {
		ContentValues values = new ContentValues();
		if (attachment != null) {
			values.put("attachment", attachment.dumps(true));
		}
		update("im_msg_his", values, "unique_id=?", new String[]{"" + uniqueId});
	}

	public void executeHandler(final Executable handler){
		addHandlerIntoRecver(handler);
	}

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

	public String getReadStatus(String uniqueId){
		// Looks up by the _id column, so the argument must be the row id, not a unique_id.
		String[] selectionArgs = new String[] {
				uniqueId
		};
		String readStatus = this.<String>queryForObject(
				(cursor, rowNum) -> cursor.getString(cursor.getColumnIndex("readStatus")),
				"select readStatus from im_msg_his where _id=?"
				,selectionArgs);
		Logger.i("MessageManager", "readStatus:" + readStatus + " id :" + uniqueId);
		return readStatus;
	}

	public void consumeOneTopMessage(final ChatMessage cmsg, boolean consume) {
		// cmsg must not be null. The replyMe to reply change is always applied in memory, but it
		// is written to the row only when consume is true.
		ContentValues values = new ContentValues();
		if("replyMe".equals(cmsg.getReplyInfo())){
			values.put("replyInfo", "reply");
			cmsg.setReplyInfo("reply");
		}
		if(consume){
			if (cmsg.getmBeAtJidsList() != null
					&& cmsg.getmBeAtJidsList().size() > 0) {
				// Mention targets are cleared only when the message had any.
				values.put("at_msg", "[]");
			}
			update("im_msg_his", values, "unique_id=?", new String[]{cmsg.getUniqueId()});
		}
	}

	public Observable<String> consumeOneTopMessageWithRX(final ChatMessage cmsg, boolean consume){
		// Nothing is written until subscription. The update then runs on whatever scheduler the
		// subscriber uses.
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
		// Checks the field directly rather than getDbHelper(), so this returns null whenever
		// database is unset.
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
			sql.append("SELECT * FROM im_msg_his WHERE status!= ? AND with=? ");
			if (!canEncrypted) {
				sql.append(" AND security = \"plain\" ");
			}
			// Matches received, non-hidden rows that mention the user name as a substring in
			// at_msg or reply to the user, newest first.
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
			// Attention and reply-to-me messages are returned as they are. Otherwise an image with
			// an original text length of 0 is not counted as a mention.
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

	protected ChatMessage generateCloudDefaultMessage(String timestamp){
		Logger.i("MessageManager", "generate nimbo cloud default message");
		ChatMessage mChatMessage = new ChatMessage();
		AppContext appContext = AppContext.get();
		String content = appContext.getResources().getString(R.string.cloud_default_msg);
		mChatMessage.setContent(content);
		// A fixed unique id, so every generated default message shares it.
		mChatMessage.setUniqueId("00000000000000000000000");
		mChatMessage.setDir("recv_message");
		mChatMessage.setStatus("success");
		mChatMessage.setReadStatus("unread");
		mChatMessage.setChatType("single");
		String jid = UserManager.getInstance().getUserMe().getJID();
		// Both with and from are the user's own jid, which puts this in the user's own session.
		mChatMessage.setWith(jid);
		mChatMessage.setFrom(jid);
		mChatMessage.setType("text");
		mChatMessage.setSecurity("plain");
		mChatMessage.setDestroy("never_burn");
		// A null timestamp falls back to DateUtils.getRightTime().
		if(timestamp == null){
			mChatMessage.setTimestamp(""+ DateUtils.getRightTime());
		}else{
			mChatMessage.setTimestamp(timestamp);
		}
		return mChatMessage;
	}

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
	 * The opposite of getLatestAtMessage: it skips rows that mention the user, carry attention, or
	 * have any replyInfo.
	 */
	public ChatMessage getLatestMessage(String jid, boolean canEncrypted) {
		ChatMessage message = null;
		String userName = null;
		StringBuilder sql = new StringBuilder();
		String securityKey = null;
		// With canEncrypted true, only rows whose security contains "encryption" match, and plain
		// rows are excluded.
		if(canEncrypted){
			securityKey =  "encryption";
		}else{
			securityKey = "plain";
		}
		userName = AppConfigManager.getInstance().getUsername();
		try {
			// The fragments join without spaces. SQLite accepts this only because each following
			// AND comes right after a closing parenthesis, so keep that shape when editing.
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
	 * Collects rows still in status "inprogress". On any exception it returns whatever ids were
	 * read so far, possibly none.
	 */
	public List<String> getUniqueIdForUnSendDone(String jid){
		List<String> uniqueIds = new ArrayList<>();
		try{
			Cursor cursor = getDbHelper().getReadableDatabase().rawQuery(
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
		}for(int i = 0; i < uniqueIds.size(); i++){
			Logger.i("MessageManager", "list :" + uniqueIds.get(i));
		}
		return uniqueIds;
	}

	private static class ColumnIndexes {
		static boolean initialized = false;
		/**
		 * -1 marks an index that has not been set yet.
		 */
		static short codeB = -0x0001;
		static short codeC = -0x0001;
		static short codeD = -0x0001;
		static short codeK = -0x0001;
		static short codeM = -0x0001;
		static short codeG = -1;

		/**
		 * Needs at least six values in the order B, C, D, K, M, G. Fewer values throw
		 * ArrayIndexOutOfBoundsException.
		 */
		static void setColumnIndexes(short... indexes) {
			codeB = indexes[0];
			codeC = indexes[1];
			codeD = indexes[2];
			codeK = indexes[3];
			codeM = indexes[4];
			codeG = indexes[5];
			initialized = true;
		}
	};

	/**
	 * The instance is created on first access to the holder class, and JVM class initialisation
	 * makes that thread-safe.
	 */
	private static class InstanceHolder {
		static MessageManager instance = new MessageManager();
	}

	// 组内消息嘛如果不存在，则删除
	 public void checkLocalMessage(){
		 // Every session whose group, followed channel or contact no longer exists loses all its
		 // messages, except the user's own jid. The group or channel name is the part before '@'.
		 addMessageHandler(new Executable() {
			 @Override
			 public void execute(){
				 List<String> sessionsList = MessageManager.getInstance().getAllChatPeers();
				 for(String sessionId:sessionsList){
					 if(sessionId.contains("@conference.")){
						 String groupName = sessionId.split("@")[0];
						 if(!GroupManager.getInstance().isGroupExist(groupName)){
							 Logger.w("MessageManager", sessionId + " does not exist in database's groups, so delete all messages of it.");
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
				 // Runs after session cleanup, hiding the messages of members no longer in their
				 // local group.
				 hideRemovedGroupMembersMessages(members,membersFromMsgs);
			 }
		 });
	}

	 public ChatMessage generateOneTipsMessage(String from, String to, String chatType, String dir, long timestamp,
			 String content, boolean beRead){
		 String time = DateUtils.getDate(timestamp);
		 ChatMessage chatMessage = new ChatMessage();
		 // The unique id is generated before any other field is set on the message.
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
		 // The message is saved first so the row id is on it before the event is posted.
		 long countid = saveIMMessage(chatMessage);
		 chatMessage.setId(countid+"");
		 EventBus.getDefault().post(new MessageEvent(chatMessage, true, false));
		 return chatMessage;
	 }
}
