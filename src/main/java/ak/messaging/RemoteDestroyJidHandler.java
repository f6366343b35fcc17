package ak.messaging;

import ak.event.ChatEventLoaded;
import app.im.AppContext;
import app.im.Constants;
import app.im.module.ChatMessage;
import app.im.sdk.manager.FileDownloadManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.UserManager;
import app.utils.FileUtils;
import app.utils.Logger;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import de.greenrobot.event.EventBus;

public class RemoteDestroyJidHandler implements Executable {

	private final String tag;
	private final String jid;
	private final ArrayList<String> messageIds;
	private final int batchSize = 50;
	private String fromHd = "";
	private String time;
	private int deletedCount;
	/**
	 * updateUnreadCount reads only the first two flags; all four are set when a page comes back
	 * empty.
	 */
	private boolean[] flags = {false, false, false, false};
	
	public RemoteDestroyJidHandler(String jid, String fromHd,String time) {	
		tag = this.getClass().getName();
		this.jid = jid;
		this.messageIds = new ArrayList<String>();
		this.fromHd = fromHd;
		this.time = time;
	}

	@Override
	public void execute() {
		Logger.d(tag, "Handler execute");
		Logger.i(tag, "receive jid remote destroy");
		String from = UserManager.getInstance().getUserMe().getJID();
		ArrayList<String> msgs = new ArrayList<String>();
		// Pages are 1-based and batchSize long, and paging stops once a page returns fewer than 50
		// ids. For example, 120 messages take pages of 50, 50 and 20.
		int pageIndex = 1;
		boolean fullBatch = true;
		// keep fetching pages while a full batch comes back
		do {
			msgs.clear();
			// messageIds is rebuilt for each page with jid first, so each receipt lists the peer
			// and then that page's deleted ids.
			messageIds.clear();
			messageIds.add(jid);
			Logger.d(tag, "recv remote destroy,with:" + from + ",src:" + jid);
			msgs.addAll(MessageManager.getInstance().getMessageIdListByNameBeforeTime
					(jid, jid, pageIndex, batchSize, "single", time));
			if(msgs.size() !=0 ){
				for (String uniqueId : msgs) {
					ChatMessage chatMessage = MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);
					if("file".equals(chatMessage.getType())){
						if(FileDownloadManager.getInstance().isDownloading(uniqueId)){
							Logger.i(tag,"stopDownloadingFile");
							FileDownloadManager.getInstance().stopDownloadingFile(uniqueId);
							
						}else {
							Logger.i(tag,"deleteFile");
							String userPath = FileUtils.getUserFilePath();
							String filename = chatMessage.getAttachment().getFilename();
							if (isInUserFolder(userPath, filename)) {
								FileUtils.deleteFile(userPath + filename);
							} else {
								Logger.w(tag, "attachment path outside user folder, skip delete");
							}
						}
					}
					// Only a successful delete (return 1) enters the receipt. Only deletions at or
					// after the session's premier time count toward the unread reduction and
					// flags.
					if (1 == MessageManager.getInstance().delMessageByUniqueId(uniqueId)) {
						messageIds.add(uniqueId);
						if (Long.parseLong(chatMessage.getTimestamp()) >= SessionManager.getInstance().getPremierTime(jid)) {
							deletedCount++;
							markSecurityFlags(uniqueId);
						}
						Logger.d(tag, "message unique id:" + uniqueId + " remote destroy seuccess.");
					} else {
						Logger.d(tag, "message unique id:" + uniqueId + " remote destroy failed.");
					}
				}
			}else {
				Logger.i(tag, "destoryMsgList.size() is 0.");
				ChatMessage lastMsg = SessionManager.getInstance().getLastMessage(jid);
				// An empty page whose session's last message was received at or after the premier
				// time sets every flag.
				if("recv_message".equals(lastMsg.getDir()) && Long.parseLong(time) >=
						SessionManager.getInstance().getPremierTime(jid)){
					for(int i = 0; i<flags.length;i++){
						flags[i] = true;
					}
				}
			}
			// Size 1 means the list holds only the jid, so no receipt is broadcast for a page with
			// no successful deletes.
			if (messageIds.size() > 1) {
				Logger.d(tag, "send jid delete receipt action.");
				Intent deleteReceipt = new Intent(Constants.jidDeleteReceiptAction);
				deleteReceipt.putStringArrayListExtra("jid_delete_receipt_action_key", messageIds);
	            deleteReceipt.putExtra("jid_delete_receipt_fromhd", fromHd);
				AppContext.get().sendBroadcast(deleteReceipt);
			} else {
				Logger.d(tag, "Do not send jid delete receipt action.");
			}
			fullBatch = (msgs.size() == batchSize) ? true : false;
			// Deleted rows shift later rows forward, so the same page is read again unless nothing on it was deleted.
			if (messageIds.size() == 1) {
				pageIndex++;
			}
		}while(fullBatch);
		
		
		// The unread count is reduced once, after all pages.
		updateUnreadCount(flags, deletedCount);
		long msgTime=-1;
		try {
			// An unparseable time is posted as -1.
			msgTime = Long.parseLong(time);
		}catch (Exception e) {
			e.printStackTrace();
		}
		EventBus.getDefault().post(new ChatEventLoaded(jid,msgTime));
	}
	private void markSecurityFlags(String uniqueId){
		if(jid !=null){
			if(SessionManager.getInstance().getAKSession(jid)!=null){
				if(SessionManager.getInstance().isCurrentMsgSecurity(jid,uniqueId)){
						flags[0] = true;
				}
				if(SessionManager.getInstance().isCurrentMultiMsgSecurity(jid,uniqueId)){
						flags[1] = true;
				}
			}
		}
	}
	
	private void updateUnreadCount(boolean[] flags,int count){
		SessionManager.getInstance().updateSessionUnreadCountReduce(jid,count,flags[0],flags[1]);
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
