/*
 * Handles an invitation into a group room. If the room is already in the local group list, it only
 * creates an invite notice and a join tip, and does so only when the user is not the owner and no
 * such notice exists yet; no MUC join happens on this path. Otherwise it syncs the group list from
 * the server. If the group then appears, it creates the notice and the tip, broadcasts refreshes
 * and a GroupsChangedEvent, and joins the MUC using the history mode chosen by withHistory and
 * since. Exceptions are printed and swallowed.
 */
package ak.messaging;

import app.im.AppContext;
import app.im.R;
import app.im.module.Group;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.utils.DateUtils;
import app.utils.EventBusUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.event.GroupsChangedEvent;

import java.util.Date;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class JoinGroupHandler implements Executable {
	/**
	 * This is the full room JID; its local part before '@' is the simple name used for every group
	 * lookup.
	 */
	private final String roomJid;
	private final boolean withHistory;
	private final long since;
	private XMPPConnection connection;
	private MultiUserChat muc;

	/**
	 * since is used only when withHistory is false; -1 means join without history. Unless -1, it is
	 * also the time stamped on the non-owner tip.
	 */
	public JoinGroupHandler(String invitedJid, boolean withHistory, long since) {
		this.roomJid = invitedJid;
		this.withHistory = withHistory;
		this.since = since;
	}

	@Override
	public void execute() {
		Logger.d("JoinGroupHandler", "Handler execute");

		try {
			connection = ConnectionManager.getInstance().getConnection();
			// The MUC object is fetched before branching but is used only on the sync-and-join
			// path.
			muc = GroupManager.getInstance().getMUC(roomJid);
			if (GroupManager.getInstance().isGroupExist(roomJid.split("@")[0])) {
				// 在群列表中
				Logger.i("JoinGroupHandler",
						"recv invite from room " + roomJid + " which is in my group list.");
				Group g = GroupManager.getInstance().getGroupbySimplename(roomJid.split("@")[0]);
				// When the current user already owns this room, the handler only logs and creates
				// no notice.
				if (g != null && g.isOwner(AppConfigManager.getInstance().getUsername())) {
					Logger.w("JoinGroupHandler", "i'm in this room,and i'm owner");
				} else if (!NoticeManager.getInstance().isNoticeExists(roomJid,
						"group_invited_notify", null, null)) {
					// Passing null makes notifyInvite look the group up again by simple name.
					notifyInvite(roomJid, null);
					sendJoinTips(g);
				} else {
					Logger.w("JoinGroupHandler", "recv off-line-invite-msg,and notice exist");
					// An existing invited notice means the invite was already handled, so it is
					// not repeated.
					return;
				}
			} else {

				// Any non-zero result counts as a failed sync, and the handler aborts with no
				// notice and no join.
				int r = GroupManager.getInstance().startSyncGroupList();
				if (0 != r) {
					Logger.w("JoinGroupHandler", "some guy invite me into a group but some error happened");
					return;
				}

				Group g = GroupManager.getInstance().getGroupbySimplename(roomJid.split("@")[0]);

				// If the group is still missing after the sync, the handler only logs.
				if (g == null) {
					Logger.w("JoinGroupHandler", "group:" + roomJid + " not in groups");
				} else {

					notifyInvite(roomJid, g);
					sendJoinTips(g);
					AppContext.sendRefreshGroupInfoBrocast(null);
					AppContext.sendRefreshGroupListBrocast();
					EventBusUtils.sendEvent(new GroupsChangedEvent());
					// For example, withHistory false with since 1700000000000 joins with history
					// since that Date, since -1 joins with no history, and withHistory true passes
					// 60000 (1*60*1000) to joinWithHistory.
					if (!withHistory) {
						if (since != -1) {
							GroupManager.getInstance().joinWithSince(muc, new Date(since));
						} else {
							GroupManager.getInstance().joinWithoutHistory(muc);
						}
					} else {
						GroupManager.getInstance().joinWithHistory(muc, 1 * 60 * 1000);
					}
				}

			}

		} catch (XMPPException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.w("JoinGroupHandler", "encounter excp in join");
		}
	}

	/**
	 * Creates a group-created notice when the current user is the owner, and an invited notice
	 * otherwise; with a null group it looks the group up by simple name and only logs if it is
	 * still missing.
	 */
	private void notifyInvite(String roomJid, Group g) {
		String username = AppConfigManager.getInstance().getUsername();
		if (g != null) {
			if (username.equals(g.getOwner())) {// 被邀请人是群主
				NoticeManager.getInstance().newGroupCreateNotice(g);
			} else {
				NoticeManager.getInstance().newGroupInvitedNotice(g);
			}
		} else {
			Group gg = GroupManager.getInstance().getGroupbySimplename(roomJid.split("@")[0]);
			if (gg != null) {
				if (username.equals(gg.getOwner())) {
					NoticeManager.getInstance().newGroupCreateNotice(gg);
				} else {
					NoticeManager.getInstance().newGroupInvitedNotice(gg);
				}
			} else {
				Logger.w("JoinGroupHandler","group is null do not notify");
			}
		}
	}

	/**
	 * Writes a local tip message attributed to the owner's JID; a null group is logged and nothing
	 * is written.
	 */
	private void sendJoinTips(Group g) {
		if (g == null) {
			Logger.w("JoinGroupHandler", "g is null");
			return;
		}
		String username = AppConfigManager.getInstance().getUsername();
		String owner = g.getOwner();
		StringBuilder content = new StringBuilder();
		// The owner tip uses the current time and the group name. The non-owner tip uses roomJid
		// and is stamped with since, or the current time when since is -1.
		if (username.equals(owner)) {// 被邀请人是群主
			String tips = StringUtils2.generateGroupTipsContent(R.string.you_create_group, g.getName(), null, null);
			MessageManager.getInstance().generateOneTipsMessage(StringUtils2.getJidByName(g.getOwner()), g.getName(),
					"group", "recv_message", DateUtils.getRightTime(), tips, false);
		} else {// 被邀请人不是群主
			// The non-owner text joins two localized strings with the nicknames of the other room
			// members.
			content.append(AppContext.get().getString(R.string.x_invite_you_into_group))
					.append(AppContext.get().getString(R.string.x_inlcude_x))
					.append(StringUtils2.generateGroupMemberNicknameExceptForMe(roomJid));
			MessageManager.getInstance().generateOneTipsMessage(StringUtils2.getJidByName(g.getOwner()), roomJid,
					"group", "recv_message", since != -1 ? since : DateUtils.getRightTime(), content.toString(), false);
		}
	}

}
