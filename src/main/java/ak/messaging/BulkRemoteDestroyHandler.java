package ak.messaging;

import ak.event.SingleSessionRemoteDestroyEvent;
import app.im.AppContext;
import app.im.Constants;
import app.im.module.ChatMessage;
import app.im.module.User;
import app.im.sdk.manager.FileDownloadManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.UserManager;
import app.utils.FileUtils;
import app.utils.Logger;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import de.greenrobot.event.EventBus;

public class BulkRemoteDestroyHandler implements Executable {

	private final JSONArray uniqueIds;
	private final String jid;
	private final String tag;
	private final int version;
	private final String packetId;
	private boolean[] flags = { false, false};
	private int count;
	private User user;
	
	public BulkRemoteDestroyHandler(JSONArray uniqueIds, String jid, int version, String pktId) {
		tag = this.getClass().getName();
		this.uniqueIds = uniqueIds;
		this.jid = jid;
		this.version = version;
		packetId = pktId;
	}

	@Override
	public void execute() {
		Logger.d(tag, "Handler execute");
		Logger.e(tag, "receive bulk destroy values::version:" + version);
		if (uniqueIds == null) {
			Logger.d(tag, "mJob is null ,so return");
			return;
		}
		user = UserManager.getInstance().getUserIncontacters(jid);
		int length = uniqueIds.length();
		String first = null;
		ArrayList<String> msgs = new ArrayList<String>();
		Logger.d(tag, "before execute remote destroy ,with is:" + jid);
		// The receipt list starts with jid, so its size is the number of successful deletes plus
		// one.
		msgs.add(jid);
		for (int i = 0; i < length; i++) {
			try {
				String uniqueId = uniqueIds.getString(i);
				// first keeps the id at index 0 for FIRST_IN_LIST. It stays null when the array is
				// empty or index 0 fails to parse.
				first  = (i==0)?uniqueId:first;
				Logger.d(tag, "remote destroy single chat message unique is:"	+ uniqueId);
				ChatMessage mObject = MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);
				if (mObject != null && "file".equals(mObject.getType())) {
					if (FileDownloadManager.getInstance().isDownloading(uniqueId)) {
						Logger.i(tag, "stopDownloadingFile");
						FileDownloadManager.getInstance().stopDownloadingFile(uniqueId);

					} else {
						Logger.i(tag, "deleteFile");
						String userPath = FileUtils.getUserFilePath();
						String filename = mObject.getAttachment().getFilename();
						if (isInUserFolder(userPath, filename)) {
							FileUtils.deleteFile(userPath + filename);
						} else {
							Logger.w(tag, "attachment path outside user folder, skip delete");
						}
					}
				}

				// Only deletes returning 1 enter the receipt. The unread reduction counts only
				// those at or after the premier time, while flags are checked for every successful
				// delete.
				if (1 == MessageManager.getInstance().delMessageByUniqueId(uniqueId)) {
					msgs.add(uniqueId);
					if(Long.parseLong(mObject.getTimestamp())>=SessionManager.getInstance().getPremierTime(jid)){
						count++;
					}
					markSecurityFlags(uniqueId);
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The unread reduction, the notify clear and the session event require the sender to be a
		// contact; notices and the receipt go out either way.
		if(user!=null){
			updateUnreadCount(flags,count);
			NoticeManager.getInstance().clearIMMessageNotify(user);
			
			SingleSessionRemoteDestroyEvent ssrEvent = new SingleSessionRemoteDestroyEvent(user.getJID(),count,uniqueIds);
			EventBus.getDefault().post(ssrEvent);
		}
		NoticeManager.getInstance().delNoticeByWith(jid);	
		Intent receipt = new Intent(Constants.sessionDeleteReceiptAction);
		receipt.putStringArrayListExtra("session_delete_receipt_action_key", msgs);
		receipt.putExtra("FIRST_IN_LIST", first);
		receipt.putExtra("packetID", packetId);
		// msgs holds jid plus the deletes, so status 1 needs two or more failures. For example, 3
		// ids with 1 deleted gives 2 < 3; with 2 deleted, 3 < 3 is false and the status is 0.
		if(msgs.size() < length){
			receipt.putExtra("delete_receipt_statue", 1);
		}else {
			receipt.putExtra("delete_receipt_statue", 0);
		}
		receipt.putExtra("remote_destroy_version",version);
		AppContext.get().sendBroadcast(receipt);
		Logger.i(tag, "send bulk receipts");
	}
	
	private void markSecurityFlags(String uniqueId){
		if(user != null){
			if(SessionManager.getInstance().getAKSession(jid)!=null){
				if(SessionManager.getInstance().isCurrentMsgSecurity(user.getJID(),uniqueId)){
					flags[0] = true;
				}
				
				if(SessionManager.getInstance().isCurrentMultiMsgSecurity(user.getJID(),uniqueId)){
					flags[1] = true;
				}
			}	
		}
	}
	
	private void updateUnreadCount(boolean[] flags,int count){
		SessionManager.getInstance().updateSessionUnreadCountReduce(user.getJID(),count,flags[0],flags[1]);
	}

	private static boolean isInUserFolder(String base, String name) {
		try {
			File dir = new File(base.isEmpty() ? "." : base).getAbsoluteFile();
			if (!base.isEmpty() && !base.endsWith(File.separator) && dir.getParentFile() != null) {
				dir = dir.getParentFile();
			}
			String dirPath = dir.getCanonicalPath();
			String target = new File(base + name).getCanonicalPath();
			return target.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
}
