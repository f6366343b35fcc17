/*
 * Turns AKey security mode off in the background, optionally behind a progress dialog, and reports
 * to a callback. closeSecMode sends "stop" through AKeyManager only when the configuration
 * supports plain mode; otherwise it just logs a warning. Both paths return true, so the callback
 * always receives true. The dialog exists only when showDialog is set, which is why onDeactivated
 * checks the same flag before cancelling it.
 */
package ak.im.task;

import app.im.R;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.utils.Logger;

import ak.messaging.ResultCallback2;

import android.app.ProgressDialog;
import android.content.Context;

public class DeactivatePasscodeTask extends BaseTask<Void, Void, Boolean> {

    private Context context;
    /**
     * Set once in the constructor. It gates both creating and cancelling progressDialog, which
     * otherwise stays null.
     */
    private boolean showDialog;
    private ProgressDialog progressDialog;
    private ResultCallback2 callback;

    public DeactivatePasscodeTask(Context context, ResultCallback2 callback, boolean showDialog) {
        this.context = context;
        this.callback = callback;
        this.showDialog = showDialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (showDialog) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(R.string.akey_status);
            progressDialog.setMessage(context.getText(R.string.waiting_close_secmode));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return deactivate(voids);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onDeactivated(result);
    }

    protected Boolean deactivate(Void... voids) {
        return closeSecMode();
    }

    protected void onDeactivated(Boolean result) {
        super.onPostExecute(result);
        if (showDialog) {
            progressDialog.cancel();
        }
        if (callback != null) {
            callback.onResult(result);
        }
    }

    private boolean closeSecMode() {
        // Without plain-mode support, the security mode is left as it is.
        if (AppConfigManager.getInstance().isSupportPlainMode()) {
            AKeyManager.getInstance().setSecMode(context, "stop");
        } else
            Logger.w("DeactivateAKeyPasscodeTask", "gov ver do not close it");

        return true;
    }
}
