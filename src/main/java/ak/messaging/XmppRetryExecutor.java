/*
 * Runs a RetryTask again while it returns -1, sleeping retryDelayMillis between calls. A failure
 * while the connection is null or unauthenticated stops the retries at once and calls
 * disconnectIfNeeded. execute must run before isSuccess, which is true only when the final result
 * was 0.
 */
package ak.messaging;

import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.AppConfigManager;
import app.utils.Logger;

import org.jivesoftware.smack.XMPPConnection;

public class XmppRetryExecutor {
	private String logTag = "XMPPExecutor";
	private final String description;
	private final RetryTask task;
	/**
	 * 3000 ms when the two-argument constructor is used.
	 */
	private final long retryDelayMillis;
	private  boolean success;

	public XmppRetryExecutor(RetryTask task, String description) {
		this.task = task;
		this.description = description;
		retryDelayMillis = 3000L;
	}

	public XmppRetryExecutor(RetryTask task, String description, long retryInterval) {
		this.task = task;
		this.description = description;
		retryDelayMillis = retryInterval;
	}

	// execut max time 3

	public void execute() {
		int result = 0;
		int failedTimes = 0;

		// Trace for results -1, -1, -1: the first two calls sleep while failedTimes goes 0→1→2,
		// and the third call takes the else branch, disconnects and leaves with success false.
		do {
			result = task.execut();
			XMPPConnection connection = ConnectionManager.getInstance().getConnection();
			// The task is called at most three times. A failed third pass ends here through
			// disconnectIfNeeded.
			if(failedTimes < 2){
				if (result == -1) {
					//retry
					Logger.w(logTag,description + " failed times:" + failedTimes);
					// Checked after each failed call before sleeping; when offline, no further
					// calls are made.
					boolean is_connection_unusable = (connection == null || !connection.isAuthenticated());
					if (is_connection_unusable) {
						Logger.w(logTag, "app is offline do not retry skip it");
						disconnectIfNeeded();
						return;
					}
					//sleep
					try {
						Thread.sleep(retryDelayMillis);
					} catch (InterruptedException e) {
						e.printStackTrace();
						// Restores the interrupt flag and stops retrying; result stays -1, so
						// success becomes false.
						Thread.currentThread().interrupt();
						break;
					}
					failedTimes++;
				}
			}else if (result == -1) {
				Logger.w(logTag,description + " failed times over 3,need reconnect");
				disconnectIfNeeded();
				break;
			}

		} while (result == -1);

		// A result other than -1 or 0 ends the loop but leaves success at its previous value,
		// which is false on a new instance.
		if (result == -1) {
			success = false;
		} else if (result == 0) {
			success = true;
		}

		Logger.i(logTag,"xmpp execute:" + description + " success?:" + success);
	}

	public boolean isSuccess(){
		return success;
	}

	private void disconnectIfNeeded() {
		ConnectionManager.getInstance().setIsDoLogin(false);
		String password = AppConfigManager.getInstance().getPassword();
		// isDoLogin is cleared in every case, but the disconnect happens only when the stored
		// password is longer than four characters.
		if (password != null && password.length() > 4) {
			ConnectionManager.getInstance().disconnect(null);
		} else {
			Logger.w(logTag,"password is null,give up reconnect");
		}
	}

}
