/*
 * Binds an ABKey in the background while the UI thread shows a modal progress dialog and a
 * "connecting" toast. doInBackground hands off to bindAbKey, which gives false when no key was
 * supplied and otherwise returns the key's own binding result. onPostExecute passes that Boolean
 * to onBindFinished, which closes the dialog, toasts success or failure and forwards the result to
 * the optional callback. The dialog field is assigned only in onPreExecute, so onBindFinished
 * relies on that step having run first.
 */
package ak.im.task;

import app.im.R;
import app.im.module.ABKey;
import app.im.ui.view.ProgressDialog2;

import ak.messaging.ResultCallback2;

import android.content.Context;
import android.widget.Toast;

public class BindABKeyTask extends BaseTask<Void, Void, Boolean> {

    private Context context;
    private ProgressDialog2 progressDialog;
    private ABKey abKey = null;
    private ResultCallback2 callback;

    public BindABKeyTask(Context context, ABKey abKey, ResultCallback2 callback) {
        this.context = context;
        this.abKey = abKey;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog2(context, R.style.CommonDialog);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        Toast.makeText(context, context.getResources().getString(R.string.abkey_connectioning), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return bindAbKey(voids);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onBindFinished(result);
    }

    protected Boolean bindAbKey(Void... voids) {
        // Short-circuit: a null key yields false without calling bindingBeforeInit.
        return abKey != null && abKey.bindingBeforeInit();
    }

    protected void onBindFinished(Boolean result) {
        super.onPostExecute(result);
        // Cancelled before the toast, on both the success and the failure path.
        progressDialog.cancel();
        String message;
        if (result) {
            message = context.getResources().getString(R.string.abkey_connection_successful);
        } else {
            message = context.getResources().getString(R.string.abkey_connection_failure);
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        // The callback is optional; the toast is shown whether or not one was given.
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
