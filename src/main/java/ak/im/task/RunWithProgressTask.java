/*
 * Runs an Executable on a background thread while the host screen shows a "please wait" progress
 * dialog with a message chosen by the caller. runTask calls the Executable and always returns
 * null. onTaskDone dismisses the dialog, ignoring any exception from doing so. It then finishes
 * the host activity when finishOnDone is set, unless that activity is a MainActivity.
 */
package ak.im.task;

import app.im.R;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.MainActivity;

import ak.messaging.Executable;

import android.os.AsyncTask;

public class RunWithProgressTask extends AsyncTask<String, Integer, Void> {

    private Executable task;
    private boolean finishOnDone;
    private IBaseActivity fragment;
    private int messageResId;

    public RunWithProgressTask(Executable task, int messageResId, boolean finishOnDone, IBaseActivity fragment) {
        this.task = task;
        // String resource id, resolved in onPreExecute through fragment.getString.
        this.messageResId = messageResId;
        this.finishOnDone = finishOnDone;
        this.fragment = fragment;
    }

    @Override
    protected void onPreExecute() {
        fragment.showPGDialog(
            fragment.getString(R.string.please_wait),
            fragment.getString(messageResId));
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(String... params) {
        return runTask(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        onTaskDone(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        reportProgress(values);
    }

    protected Void runTask(String... params) {
        // Runs on the AsyncTask worker thread, so the Executable must not touch views.
        task.execute();
        return null;
    }

    protected void reportProgress(Integer... values) {

    }

    protected void onTaskDone(Void result) {
        super.onPostExecute(result);
        try {
            fragment.dismissPGDialog();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A MainActivity host is never finished here, even when finishOnDone is true.
        if (!(fragment.getActivity() instanceof MainActivity)) {
            if (finishOnDone) {
                fragment.getActivity().finish();
            }
        }
    }
}
