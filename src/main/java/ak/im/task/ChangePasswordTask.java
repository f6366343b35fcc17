/*
 * Changes the account's XMPP password in the background and reports the outcome on the UI thread.
 * The view shows a progress dialog before the work and dismisses it afterwards. In between,
 * doChangePassword asks Smack's AccountManager on the current connection to change the password
 * and stores the new password in the app configuration only if that call returns normally. Its
 * integer result (0 for success, 6 for an XMPPException, 7 for any other exception) decides which
 * toast onPasswordChanged shows, and success also finishes the activity.
 */
package ak.im.task;

import app.im.AppContext;
import app.im.R;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import ak.im.ui.activity.OldActivity;
import ak.im.ui.activity.IBaseActivity;
import app.utils.Logger;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.iqregister.AccountManager;

public class ChangePasswordTask extends AsyncTask<String, Integer, Integer> {

    private OldActivity activity;
    private IBaseActivity view;
    private Context context;
    private String newPassword;

    public ChangePasswordTask(OldActivity activity, String newPassword, IBaseActivity view) {
        this.view = view;
        this.activity = activity;
        // String lookups in onPreExecute use the application-wide context; the activity passed in
        // is used only for toasts, resources and finish.
        this.context = AppContext.get();
        this.newPassword = newPassword;
    }

    @Override
    protected void onPreExecute() {
        String title = context.getResources().getString(R.string.please_wait);
        view.showPGDialog(title, context.getResources().getString(R.string.in_modify_pwd));
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(String... params) {
        return changePasswordInBackground(params);
    }

    @Override
    protected void onPostExecute(Integer result) {
        onPasswordChanged(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        reportProgress(values);
    }

    protected Integer changePasswordInBackground(String... params) {
        return doChangePassword();
    }

    protected void reportProgress(Integer... values) {

    }

    protected void onPasswordChanged(Integer result) {
        view.dismissPGDialog();
        Logger.i("PasswordModifyTask", "modify pwd result:" + result);
        // Codes 5 and 6 share the server-unavailable message.
        switch (result) {
            case 0:
                Toast.makeText(activity, activity.getResources().getString(R.string.password_alter_success), Toast.LENGTH_SHORT).show();
                if (this.activity != null) {
                    activity.finish();
                }
                break;
            case 5:
            case 6:
                Toast.makeText(activity, activity.getResources().getString(R.string.message_server_unavailable), Toast.LENGTH_SHORT).show();
                break;
            case 7:
                Toast.makeText(activity, activity.getResources().getString(R.string.unrecoverable_error), Toast.LENGTH_SHORT).show();
                break;
            // Any other code shows no toast and leaves the activity open.
            default:
                break;
        }

        super.onPostExecute(result);
    }

    private Integer doChangePassword() {
        Integer result;
        try {
            AccountManager.getInstance(ConnectionManager.getInstance().getConnection()).changePassword(newPassword);
            // Saved only after the server accepted the change, so a failed change leaves the
            // stored password as it was.
            AppConfigManager.getInstance().savePassword(newPassword);
            result = 0;
        } catch (Exception ex) {
            // Because the catch is on Exception, an XMPPException maps to 6 (server-unavailable
            // toast) and every other failure, checked or unchecked, maps to 7 (unrecoverable-error
            // toast).
            if (ex instanceof XMPPException) {
                result = 6;
            } else {
                result = 7;
            }
        }
        return result;
    }
}
