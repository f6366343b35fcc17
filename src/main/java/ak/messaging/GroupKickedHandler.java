/*
 * Handles losing membership of a group after a kick or a quit. It quits the group locally, hides
 * its messages, clears its notices, adds a notice that matches the action, records syncTime and
 * leaves the MUC room. It then sends a refresh broadcast, a ContactsRefreshEvent and a
 * GroupsChangedEvent.
 */
package ak.messaging;

import app.im.AppContext;
import app.im.module.Group;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.utils.Logger;
import app.utils.EventBusUtils;
import ak.event.ContactsRefreshEvent;
import ak.event.GroupsChangedEvent;

import org.jivesoftware.smackx.muc.MultiUserChat;

public class GroupKickedHandler implements Executable {
	private Group group;
	private final String operator;
	private final String action;
	/**
	 * Passed only to the kicked notice.
	 */
	String reason;
	private final long syncTime;
	private MultiUserChat mucChat;

	public GroupKickedHandler(Group group, String operator, String action,
			long syncTime, String reason) {
		this.group = group;
		this.operator = operator;
		this.action = action;
		this.syncTime = syncTime;
		this.reason = reason;
	}

	@Override
	public void execute() {
		Logger.d("GroupKickedHandler", "Handler execute");
		boolean refreshMessages = false;

		try {
			String groupName = group.getName();
			GroupManager.getInstance().quitGroup(groupName);
			MessageManager.getInstance().hideAllMessagesByGroup(groupName);
			NoticeManager.getInstance().delNoticeByWith(groupName);

			// Only "kick" and "quit" add a notice; any other action adds none.
			if ("kick".equals(action)) {
				//notice changed
				refreshMessages = true;
				NoticeManager.getInstance().newGroupKickedNotice(operator, group, action, reason);
			} else if ("quit".equals(action)) {
				//notice changed
				NoticeManager.getInstance().newGroupQuitNotice(group);
			}

			GroupManager.getInstance().updateGroupsListSyncInfo(syncTime);
			mucChat = group.getMuc();
			mucChat.leave();
        } catch (Exception e) {
            e.printStackTrace();
		}

		AppContext.sendRefreshMsgBroadcast();
		// The event carries 1 after a kick and 3 for any other action.
		EventBusUtils.sendEvent(new ContactsRefreshEvent(group.getSimpleName(),refreshMessages?1:3));

		EventBusUtils.sendEvent(new GroupsChangedEvent());
	}

}
