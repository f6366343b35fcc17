/*
 * Deletes selected messages of a one-to-one conversation on the server in the background, then
 * toasts on failure. deleteMessages passes the peer and the message ids to MessageManager and
 * returns its status string unchanged. onDeleteFinished treats exactly "success" as success and
 * shows the failure toast for anything else. No progress dialog is shown, and success is silent.
 */
package ak.im.task;

import app.im.AppContext;
import app.im.R;
import app.im.sdk.manager.MessageManager;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.List;

public class DeleteMessagesTask extends AsyncTask<String, Integer, String> {

    private Activity activity;
    private String peer;
    private List<Long> messageIds;

    public DeleteMessagesTask(Activity activity, String peer, List<Long> messageIds) {
        this.activity = activity;
        this.peer = peer;
        this.messageIds = messageIds;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        return deleteMessages(params);
    }

    @Override
    protected void onPostExecute(String result) {
        onDeleteFinished(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        reportProgress(values);
    }

    protected String deleteMessages(String... params) {

        // The returned string is both the task result and the only success signal.
        String resultDelete = MessageManager.getInstance().delSingleChatMsgToServer(peer, messageIds);
        if ("success".equals(resultDelete)) {

        }
        return resultDelete;
    }

    protected void reportProgress(Integer... values) {

    }

    protected void onDeleteFinished(String result) {
        super.onPostExecute(result);
        // Constant-first equals, so a null status counts as failure without throwing.
        if (!"success".equals(result)) {
            Toast.makeText(activity, AppContext.get().getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
        }
    }
}
