package ak.messaging;

import app.im.module.Group;
import app.im.sdk.manager.GroupManager;
import app.utils.Logger;

import java.util.ArrayList;

public class RejoinAllGroupHandler implements Executable {

	@Override
	public void execute() {
		Logger.d("ReJoinAllGroupHandler", "Handler execute");
		XmppRetryExecutor executor = new XmppRetryExecutor(new RetryTask() {
			
			@Override
			public int execut() {
				return rejoinAll();
			}
		}, "rejoin-all-group");
		executor.execute();
	}
	
	
	/**
	 * Returns 0 only when the server answers "success" for joining all rooms; otherwise -1, and no
	 * group is marked joined.
	 */
	private int rejoinAll() {
		int errorCode = -1;
		ArrayList<Group> groups = GroupManager.getInstance().getAllGroup();
		if ("success".equals(GroupManager.getInstance().joinAllMucroomToServer())) {
			for (Group g : groups) {
				g.setJoined(true);
			}
			errorCode = 0;
		}
		return errorCode;
	}

}
