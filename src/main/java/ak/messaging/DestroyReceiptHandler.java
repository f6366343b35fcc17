package ak.messaging;

import ak.event.BulkRemoteDestroyEvent;
import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;
import app.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;

import de.greenrobot.event.EventBus;

public class DestroyReceiptHandler implements Executable{
	
	private final JSONArray uniqueIds;
	private final String jid;
	private final String tag = this.getClass().getSimpleName();
	
	public DestroyReceiptHandler(JSONArray uniqueIds, String jid) {
		this.uniqueIds = uniqueIds;
		this.jid = jid;
	}

	@Override
	public void execute() {
		Logger.d(tag, "Handler execute");
		if (uniqueIds == null) {
			Logger.d(tag, "mJob is null ,so return");
			return;
		}
    	int length = uniqueIds.length();
		// A JSONException on one entry is printed and the rest are still processed; the event then
		// carries the full input array.
		for (int i = 0; i < length; i++) {
			try {
				String uniqueId = uniqueIds.getString(i).trim();
				ChatMessage mObject = MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);
				Logger.d(tag, "remote destroy receipt single chat message unique is:"	+ uniqueId);
				MessageManager.getInstance().delMessageByUniqueId(uniqueId.trim());
				// The session is adjusted for each id regardless of the delete's result.
				if (mObject != null) {
					SessionManager.getInstance().changeSessionWhenDelete(mObject.getWith(), uniqueId);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		EventBus.getDefault().post(new BulkRemoteDestroyEvent(uniqueIds));
	}
}
