/*
 * Shows a transparent dialog with the session-end description from the intent, then shuts the
 * app's process down. onResume builds the dialog once and starts ExitThread. That thread
 * unregisters push, prepares for exit, waits up to about 5 s for the other activities to be
 * destroyed, and then requests that the service stop. Confirming, dismissing or pausing all finish
 * the activity. onDestroy then kills the process, waiting first for ExitThread if it is still
 * running.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import app.im.AppContext;
import app.im.R;
import app.utils.Logger;
import ak.view.ConfirmDialog;

import android.os.Bundle;

import com.asim.protobuf.Akeychat;

public class UserConflictActivity extends OldActivity {
    private ExitThread exitThread;
    private ConfirmDialog		conflictDialog;
    private String				description	= null;
    private Akeychat.SessionEndReason	sessionEndReason;
    @SuppressWarnings("unused")
    private String				tempText1	= null;
    @SuppressWarnings("unused")
    private String				tempText2	= null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Transparent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sessionEndReason = (Akeychat.SessionEndReason) this.getIntent().getSerializableExtra("reason");
        description = this.getIntent().getStringExtra("description");

        // The null check stops a second resume from creating another dialog or starting another
        // exit thread.
        if (conflictDialog == null) {
            conflictDialog = new ConfirmDialog(this);
            conflictDialog.setTitle(AKApplication.getAppName());
            conflictDialog.setMessage(description);
            conflictDialog.setPositiveButton(getString(R.string.ensure), v -> finish());
            conflictDialog.setOnDismissListener(dialog -> finish());
            conflictDialog.show();
            exitThread = new ExitThread();
            exitThread.start();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause, such as leaving the screen, ends the activity and so leads to the process
        // kill in onDestroy.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.i("UserConflictActivity", "conflictActivity ondestroy");
        if (null != conflictDialog) {
            conflictDialog = null;
        }
        Logger.i("UserConflictActivity", "i'll kill my self:" + android.os.Process.myPid());
        // Once ExitThread has finished, this ends every component in the process, so code after
        // onDestroy in this process does not run.
        final Thread pending = exitThread;
        // The wait runs on its own thread, so onDestroy does not block the main thread while
        // ExitThread finishes.
        if (pending != null && pending.isAlive()) {
            new Thread(() -> {
                try {
                    pending.join();
                } catch (InterruptedException e) {
                    Logger.i("UserConflictActivity", "waiting ExitThread InterruptedException");
                }
                android.os.Process.killProcess(android.os.Process.myPid());
            }).start();
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    public void finish() {
        super.finish();
        // Passing 0, 0 removes the closing animation.
        this.overridePendingTransition(0, 0);
    }

    private class ExitThread extends Thread {
        @Override
        public void run() {
            Logger.d("UserConflictActivity", "ExitThread");
            AKApplication.unregisterPush();
            ((AKApplication) getApplication()).doPreparedWorkBeforeExit(3, null);
            int i = 0;
            boolean allDestroyed = false;
            // Checks up to 5 times, 1 s apart, and stops early once the check passes or the sleep
            // is interrupted. If all activities are gone on the third check, two sleeps have
            // passed, plus the extra second below.
            for (; i < 5; i++) {
                allDestroyed = ((AKApplication) getApplication()).isActivitiesDestroyedExceptUserConflictActivity();
                if (allDestroyed) {
                    break;
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    Logger.i("UserConflictActivity", "waiting ActivitysDestroyed InterruptedException");
                    break;//跳出循环
                }
            }
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!allDestroyed) {
                Logger.e("UserConflictActivity", "not all activities destroyed!");
            } else {
                Logger.i("UserConflictActivity", "all activities destroyed!");
            }
            //关闭服务
            AppContext.sendStopService(false, true, false);
        }

    }
}
