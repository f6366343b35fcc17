/*
 * Searches for an ABKey in the background behind a progress dialog that cannot be cancelled, then
 * toasts the outcome and passes it to an optional callback. lookForKey returns false when no key
 * was given; otherwise it returns the key's own search result, and any exception is printed and
 * turned into false. onLookupFinished picks the toast from that Boolean, dismisses the dialog
 * created in onPreExecute, and calls the callback last.
 */
package ak.im.task;

import app.im.R;
import app.im.module.ABKey;
import app.im.ui.view.ProgressDialog2;
import app.utils.Logger;

import ak.messaging.ResultCallback2;

import android.content.Context;
import android.widget.Toast;

public class LookForABKeyTask extends BaseTask<Void, Void, Boolean> {

    private Context context;
    private ProgressDialog2 progressDialog;
    private ResultCallback2 callback;
    private ABKey abKey = null;

    public LookForABKeyTask(Context context, ABKey abKey, ResultCallback2 callback) {
        this.context = context;
        this.abKey = abKey;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showDialog();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return lookForKey(voids);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onLookupFinished(result);
    }

    protected Boolean lookForKey(Void... voids) {
        // Stays false if lookForABKey throws, so an exception is reported as "not found".
        boolean searchResult = false;
        if (abKey == null) {
            return false;
        } else {
            try {
                searchResult = abKey.lookForABKey();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        //返回搜索结果
        return searchResult;
    }

    protected void onLookupFinished(Boolean searchResult) {
        super.onPostExecute(searchResult);
        // 无论如何都是要dismiss掉这个提示框的
        Logger.e("OpenConnectionTask", "mProgressDialog.dismiss()!");

        String message;
        // Cannot be null here, because lookForKey returns a primitive boolean that gets boxed.
        if (!searchResult) {
            message = context.getResources().getString(R.string.abkey_lookfor_failure);
        } else {
            message = context.getResources().getString(R.string.abkey_lookfor_successful);
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        // Dismissed after the toast is queued, on both the found and the not-found path.
        progressDialog.dismiss();
        if (callback != null) {
            callback.onResult(searchResult);
        }
    }

    private void showDialog() {
        progressDialog = new ProgressDialog2(context, R.style.CommonDialog);
        //两个方法设置使点窗体外部，以及back键不响应
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }
}
