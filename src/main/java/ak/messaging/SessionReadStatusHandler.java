package ak.messaging;

import ak.event.GlobalRefreshEvent;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.SessionInfo;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.UserManager;
import app.utils.Logger;
import app.utils.StringUtils2;

import de.greenrobot.event.EventBus;

public class SessionReadStatusHandler implements Executable {
	
	String mucRoom, destroyId;
	String tag = this.getClass().getName();
	
	public SessionReadStatusHandler(String mucRoom, String destroyId) {
		this.mucRoom = mucRoom;
		this.destroyId = destroyId;
	}

	@Override
	public void execute() {
		Logger.i(tag, "mucroom:" + mucRoom);
		Group g = GroupManager.getInstance().getGroupbySimplename(
									GroupManager.getInstance().getSimpleNameByGroupname(mucRoom));
		String with = StringUtils2.getGroupNameBySimpleName(mucRoom);
		String meJID = UserManager.getInstance().getUserMe().getJID();
		SessionInfo session = SessionManager.getInstance().getAKSession(with);
		if (session == null) {
			Logger.i(tag, "session is not exit");
			// With no local session, only the read status is updated; there is no unread change
			// and no pull.
			MessageManager.getInstance().updateReadStatusByUser(mucRoom, meJID, "all_remote_destroyed", destroyId);
		} else {
			
			ChatMessage lastMessage = MessageManager.getInstance().getLatestMessageInSession(with, true);
			MessageManager.getInstance().updateReadStatusByUser(mucRoom, meJID, "all_remote_destroyed", destroyId);
			// If the local latest message matches the session's last seq number, the session is
			// reduced locally; otherwise it is pulled from the server.
			if(lastMessage != null&&lastMessage.getmSeqNO() == session.getLastMessageSeqNo()) {
				SessionManager.getInstance().updateSessionUnreadCountReduce(with, 0, true, true);
			}else {
				SessionManager.getInstance().pullOneSessionFromServerByWith(with);
			}				
		} 
        // The refresh event is posted in both branches.
        EventBus.getDefault().post(new GlobalRefreshEvent(g.getName(), "group"));
	}

}
