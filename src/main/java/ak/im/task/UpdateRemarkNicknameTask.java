/*
 * Updates a contact's remark nickname in the background while a progress dialog is shown, then
 * passes the success flag to the subclass through onRemarkUpdated.
 */
package ak.im.task;

import app.im.R;
import app.im.sdk.manager.UserManager;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public abstract class UpdateRemarkNicknameTask extends AsyncTask<Void,Boolean,Boolean> {
    private Context context;
    private String nickname;
    private String contactId;
    private ProgressDialog progressDialog;
    @Override
    protected Boolean doInBackground(Void[] params) {
        return updateRemarkInBackground(params);
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        onRemarkUpdated(aBoolean);
    }

    @Override
    protected void onProgressUpdate(Boolean[] values) {
        dismissProgress(values);
    }

    public UpdateRemarkNicknameTask(Context context, String contactId, String nickname) {
        this.context = context;
        this.contactId = contactId;
        this.nickname = nickname;
        // The dialog is created along with the task, then titled and shown in onPreExecute.
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setTitle(context.getResources().getString(R.string.please_wait));
        progressDialog.setMessage(context.getResources().getString(R.string.nickname_remark_update));
        progressDialog.show();
        super.onPreExecute();
    }

    protected Boolean updateRemarkInBackground(Void[] params) {
       boolean isSet =  UserManager.getInstance().setUserRemarkNickName(contactId, nickname);
        // Publishing progress after the update makes onProgressUpdate dismiss the dialog on the UI
        // thread; since it is posted before the result, the dialog closes before onRemarkUpdated
        // runs.
        this.publishProgress(true);
        return isSet;
    }

    protected void dismissProgress(Boolean[] values) {
        progressDialog.dismiss();
        super.onProgressUpdate(values);
    }
    /**
     * Subclasses receive true when the remark was set and false otherwise.
     */
    protected abstract void onRemarkUpdated(Boolean isSet);

}
