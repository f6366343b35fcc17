/*
 * Unbinds the ABKey through AKeyManager in the background, behind a progress dialog that cannot be
 * cancelled. It then toasts success or failure and passes the Boolean result to an optional
 * callback. The constructor's forceUnbind flag is forwarded unchanged to forceUnbindABKey, and
 * that call's return value becomes the task result.
 */
package ak.im.task;

import app.im.R;
import app.im.sdk.manager.AKeyManager;

import ak.messaging.ResultCallback2;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

public class ResetAKeyTask extends BaseTask<Void, Void, Boolean> {


    private Context context;
    private ProgressDialog progressDialog;
    private ResultCallback2 callback;
    /**
     * Passed unchanged to forceUnbindABKey in resetKey.
     */
    private boolean forceUnbind = false;

    public ResetAKeyTask(Context context, boolean forceUnbind, ResultCallback2 callback) {
        this.context = context;
        this.callback = callback;
        this.forceUnbind = forceUnbind;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.akey_status);
        progressDialog.setMessage(context.getText(R.string.reset_akeying));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return resetKey(voids);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onResetFinished(result);
    }

    protected Boolean resetKey(Void... voids) {
        return AKeyManager.getInstance().forceUnbindABKey(forceUnbind);
    }

    protected void onResetFinished(Boolean result) {
        super.onPostExecute(result);
        // Any exception from cancel is swallowed, so the toast and the callback still run.
        try {
            progressDialog.cancel();
        } catch (Exception e) {
        }
        String message;
        if (result) {
            message = context.getResources().getString(R.string.reset_akey_succ);
        } else {
            message = context.getResources().getString(R.string.reset_akey_failure);
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

        // Called after the toast, with the same result.
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
