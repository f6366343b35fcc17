/*
 * Handles a destroyed-group control message. If the room is not in the local group list, execute
 * only adds a destroyed notice and returns. Otherwise it quits the group, replaces the room's
 * notices with a destroyed notice, hides its messages, records syncTime and leaves the MUC room.
 * It then sends refresh broadcasts and events.
 */
package ak.messaging;

import app.im.AppContext;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.utils.Logger;
import app.utils.EventBusUtils;
import ak.event.ContactsRefreshEvent;
import ak.event.GroupsChangedEvent;

import de.greenrobot.event.EventBus;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class GroupDestroyedHandler implements Executable {
	private final String roomJid;
	private final XMPPConnection connection;
	private final String subject;
	private final String reason;
	private final long syncTime;
	private MultiUserChat mucChat;

	public GroupDestroyedHandler(String groupId, String subject, String reason,
			long syncTime) {
		this.roomJid = groupId;
		connection = ConnectionManager.getInstance().getConnection();
		this.subject = subject;
		this.reason = reason;
		this.syncTime = syncTime;
	}

	@Override
	public void execute() {
		Logger.d("GroupDestroyedHandler", "Handler execute");
		try {
			// The simple name is the part of roomJid before '@'.
			String simpleName = roomJid.split("@")[0];
			boolean contains = GroupManager.getInstance().isGroupExist(simpleName);
			if (!contains) {
				Logger.i("GroupDestroyedHandler", "recv destroy from room "
						+ roomJid + " which is not in my group list("
						+ UserManager.getInstance().getUserMe()
						+ ", ignore the destroy ctrl msg.");
				NoticeManager.getInstance().newGroupDestroyedNotice(subject, roomJid, reason);
				// Returning here also skips every refresh broadcast and event below.
				return;
			}

			GroupManager.getInstance().quitGroup(roomJid);
			// Old notices are deleted before the new one is added, so the destroyed notice is not
			// removed by delNoticeByWith.
			NoticeManager.getInstance().delNoticeByWith(roomJid);
			NoticeManager.getInstance().newGroupDestroyedNotice(subject, roomJid,
					reason);
			MessageManager.getInstance().hideAllMessagesByGroup(roomJid);
			GroupManager.getInstance().updateGroupsListSyncInfo(syncTime);
			mucChat = GroupManager.getInstance().getMUC(roomJid);
			mucChat.leave();
        } catch (Exception e) {
            e.printStackTrace();
		}

		AppContext.sendRefreshNoticeBroadcast();
		AppContext.sendRefreshGroupInfoBrocast(null);
		AppContext.sendRefreshGroupListBrocast();
		AppContext.sendRefreshMsgBroadcast();
		ContactsRefreshEvent event = new ContactsRefreshEvent(roomJid.split("@")[0], 2);
		EventBus.getDefault().post(event);
		EventBusUtils.sendEvent(new GroupsChangedEvent());
	}
}
