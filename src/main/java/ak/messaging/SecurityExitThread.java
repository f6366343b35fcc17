/*
 * Runs the security exit off the UI thread. It disconnects XMPP and push, lets the application
 * prepare for the given destroy type, and waits for the activities to close. It then finishes the
 * calling activity and asks AppContext to stop the service. The restart and clear flags pass
 * straight through to that final call.
 */
package ak.messaging;

import ak.application.AKApplication;
import app.im.AppContext;
import ak.im.ui.activity.settings.ChatSettingActivity;
import app.utils.Logger;

import android.app.Activity;

import java.util.List;

public class SecurityExitThread extends Thread{
	private final Activity activity;

	private final int destroyType;

	private String logTag = "SecurityExitThread";

	private boolean restartOnExit = true;

	private boolean clearData = true;

	private boolean clearCache = true;

	/**
	 * clearData and clearCache keep their initial true values in this form.
	 */
	public SecurityExitThread(Activity activity, int destroyedType) {
		this.activity = activity;
		this.destroyType = destroyedType;
		// exit not restart by default
		restartOnExit = false;
	}

	public SecurityExitThread(Activity activity, int destroyedType, boolean reStart, boolean clearData, boolean clearCache) {
		this.activity = activity;
		this.destroyType = destroyedType;
		this.restartOnExit = reStart;
		this.clearData = clearData;
		this.clearCache = clearCache;
	}

	@Override
	public void run() {
		Logger.i(logTag, "start Security-Exit-Thread");

		((AKApplication)activity.getApplication()).disconnectXmppRelatedAndMiPush();

		((AKApplication)activity.getApplication()).doPreparedWorkBeforeExit(destroyType, activity);

		int interval = 1000;
		boolean allDestroyed = false;
		int i = 0;
		// wait up to five rounds for the activities to be destroyed
		while (i < 5) {

			// Only types 1 and 8 have a destroyed check. For any other type, allDestroyed stays
			// false, so the loop runs all five one-second sleeps, about five seconds.
			if (1 == destroyType) {
				allDestroyed = ((AKApplication)activity.getApplication())
						.isActivitiesDestroyedExceptForActivity(activity);
			} else if (8 == destroyType) {
				allDestroyed = ((AKApplication)activity.getApplication())
						.isActivitiesDestroyedExceptMainActivity();
			}

			if (allDestroyed)
				break;

			try {
				Thread.sleep(interval);
				// Counts only completed sleeps. An interrupt leaves the loop early with allDestroyed
				// unchanged.
				i++;
			} catch (InterruptedException ex) {
				Logger.i(logTag, "waiting ActivitysDestroyed InterruptedException");
				break;
			}
		}

		if (!allDestroyed) {
			Logger.w(logTag, "not all activities destroyed!");
		} else {
			Logger.i(logTag, "all activities destroyed!");
			try{
				AKApplication appApplication = (AKApplication) activity.getApplication();
				List<Activity> list = AKApplication.getActivityList();

				Logger.i(logTag, "list:" + list);
				Logger.i(logTag, "list:" + list.size());
				for (int k = 0; k < list.size(); k++)
				{
					Logger.i(logTag, "list:" + k + ",local name:" + list.get(k).getLocalClassName());
				}
			} catch (Exception e) {
				Logger.i(logTag, "excp:" + e.getMessage());
			}
		}

		// Runs whether or not the activities closed, adding one more second before the activity is
		// finished.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		activity.finish();

		// True when the exit started from ChatSettingActivity; sendStopService receives it as
		// fromMainSetting.
		boolean fromMainSetting = activity instanceof ChatSettingActivity;
		AppContext.sendStopService(restartOnExit, clearData, clearCache, fromMainSetting);
	}

}
