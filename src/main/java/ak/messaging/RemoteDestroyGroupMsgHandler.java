package ak.messaging;

import ak.event.BulkRemoteDestroyEvent;
import ak.event.GlobalRefreshEvent;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.User;
import app.im.sdk.manager.FileDownloadManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.utils.EventBusUtils;
import app.utils.FileUtils;
import app.utils.Logger;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class RemoteDestroyGroupMsgHandler implements Executable{
	
	private final JSONArray uniqueIds;
	private final String groupName;
	private final String tag = this.getClass().getName();
	private final String fromJid;
	
	public RemoteDestroyGroupMsgHandler (JSONArray uniqueIds, String src, String mucRoom) {
		this.uniqueIds = uniqueIds;
		this.groupName = mucRoom;
		this.fromJid = src;
	}

	@Override
	public void execute() {
		Logger.d(tag, "Handler execute");
		if (uniqueIds == null) {
			Logger.d(tag, "mJob is null ,so return");
			return;
		} else {
			// A JSONException on one id is printed and the loop continues with the next.
			int length = uniqueIds.length(); 
			for (int i = 0; i < length; i++) {
				try {
					String uniqueId = uniqueIds.getString(i);
					
					ChatMessage chatMessage = MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);
					// For file messages, a running download is stopped; otherwise the stored
					// attachment file is deleted.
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
					Logger.d(tag, "remote destroy group chat message unique is:"	+ uniqueId);
					MessageManager.getInstance().hideMessageByUniqueId(uniqueId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Group g = GroupManager.getInstance().getGroupbySimplename(
					GroupManager.getInstance().getSimpleNameByGroupname(groupName));
			User user = null;
			Logger.d(tag, "g= " + g);
			// The user and the refresh event need the sender to be a group member. The bulk event
			// and notification go out regardless, with user possibly null.
			if(g !=null && g.getMemberByJID(fromJid)!=null){
				user = g.getMemberByJID(fromJid).getUser();
				EventBusUtils.sendEvent(new GlobalRefreshEvent(g.getName(), "group"));
			}
			EventBusUtils.sendEvent(new BulkRemoteDestroyEvent(uniqueIds));
			NoticeManager.getInstance().dispatchIMGroupMessageNotify(g, user,
					false, true);
			return;
		}
	}

	/**
	 * True only when base + name canonicalizes to a path under base's directory. Without a
	 * trailing separator, base's last segment is a name prefix, so "/d/files" + "a" must land
	 * under "/d/". An IOException gives false.
	 */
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
