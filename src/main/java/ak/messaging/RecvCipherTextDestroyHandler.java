package ak.messaging;

import app.im.AppContext;
import ak.im.ui.activity.CipherDestroyWaittingActivity;
import app.utils.Logger;

import android.content.Context;
import android.content.Intent;

public class RecvCipherTextDestroyHandler implements Executable {
	
	private String destroyTime;
	private Context context;
	private String messageId;
	private final String tag;
	
	public RecvCipherTextDestroyHandler(String messageId, String destroyTime, Context context) {
		this.messageId = messageId;
		this.destroyTime = destroyTime;
		this.context = context;
		tag = this.getClass().getName();
	}

	@Override
	public void execute() {
		Logger.i(tag, "RecvCipherTextDestroyHandler::" + destroyTime);
		// Any failure to start the activity is logged and swallowed, so execute never throws from
		// here.
		try {
			Intent cipherIntent = new Intent();
			cipherIntent.setClass(context, CipherDestroyWaittingActivity.class);
			// NEW_TASK is needed because the activity is started from the application context, not
			// from an Activity.
			cipherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			cipherIntent.putExtra("hideAll_CipherMessages_time", destroyTime);
			cipherIntent.putExtra("message_id", messageId);
			AppContext.get().startActivity(cipherIntent);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(tag, "recv cipher error");
		}
	}
	

}
