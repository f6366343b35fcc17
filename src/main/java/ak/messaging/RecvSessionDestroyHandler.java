package ak.messaging;

import ak.event.GlobalRefreshEvent;
import ak.event.GroupRemoteDestroyEvent;
import app.im.AppContext;
import app.im.Constants;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.User;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.UserManager;
import app.utils.Logger;
import app.utils.StringUtils2;

import android.content.Intent;

import de.greenrobot.event.EventBus;

public class RecvSessionDestroyHandler implements Executable {
	
	private final String sourceName;
	private final String jid;
	private final String mucRoom;
	private final String sessionTime;
	private final String messageId;
	
	private final String tag;
	
	/**
	 * from is split at "@". The part before it is the sender name used for lookups, and the full
	 * string is kept as jid.
	 */
	public RecvSessionDestroyHandler(String from, String mucroom, String time, String msgId) {
		String[] lists = from.split("@");
		sourceName = lists[0];
		jid = from;
		mucRoom = mucroom;
		sessionTime = time;
		messageId = msgId;
		tag = getClass().getName();
	}

	@Override
	public void execute() {
		
		if (sourceName == null || mucRoom == null) {
			Logger.d(tag, "src or mucroom is null ,so return");
		} else {
			Logger.i(tag, "src \uff1a" + sourceName);
			// A destroy sent by this user is not applied here; it only logs while waiting for
			// receipts.
			if (UserManager.getInstance().isUserMebyJID(jid)) {
				Logger.i(tag, "group session destroy from me, waiting for receipts ");
			} else {
				Group g = GroupManager.getInstance().getGroupbySimplename(
														GroupManager.getInstance().getSimpleNameByGroupname(mucRoom));
				User user = g.getMemberByJID(jid).getUser();
				int unreadCount = 0;
				// Counted before the hide below, so the session is reduced by the number of
				// messages about to be hidden.
				unreadCount = MessageManager.getInstance().getUnreadCountBySrcAndMucRoom(sourceName, mucRoom, sessionTime);
				MessageManager.getInstance().hideAllMessageByMucRoom(sourceName, mucRoom, sessionTime);
				ChatMessage lastMessage = SessionManager.getInstance().getLastMessage(StringUtils2.getGroupNameBySimpleName(mucRoom));
				// Both boolean flags are set only when the session's last message came from the
				// destroying sender.
				if(lastMessage.getFrom().contains(sourceName)){
					SessionManager.getInstance().updateSessionUnreadCountReduce(
							StringUtils2.getGroupNameBySimpleName(mucRoom), unreadCount, true, true);
				}else {
					SessionManager.getInstance().updateSessionUnreadCountReduce(
							StringUtils2.getGroupNameBySimpleName(mucRoom), unreadCount, false, false);
					
				}
				EventBus.getDefault().post(new GlobalRefreshEvent(g.getName(), "group"));
				NoticeManager.getInstance().dispatchIMGroupMessageNotify(g, user, false, true);
				
				Logger.i(tag, "session remote destroy,g:"+mucRoom+",src:"+sourceName);
				GroupRemoteDestroyEvent ev = new GroupRemoteDestroyEvent(mucRoom, StringUtils2.getJidByName(sourceName));
				EventBus.getDefault().post(ev);
	            
				// The broadcast carries mucroom, src and id so the receipt can be matched to this
				// destroy message.
				Intent recv = new Intent(Constants.roomDestroyReceiptAction);
				recv.putExtra("mucroom", mucRoom);
				recv.putExtra("src", sourceName);
				recv.putExtra("id", messageId);
				AppContext.get().sendBroadcast(recv);
				
			}
		}
	}
}
