/*
 * Runs a passcode activation off the UI thread and reports a numeric result to a ResultCallback.
 * onPreExecute builds a blocking progress dialog whose message depends on passcodeMode.
 * doInBackground passes the passcode to activate, and onPostExecute hands the code to showResult,
 * which closes the dialog and notifies the listener. The result is 1, 2 or 3.
 */
package ak.im.task;

import app.im.R;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.utils.Logger;
import ak.im.listener.ResultCallback;

import android.app.ProgressDialog;
import android.content.Context;


public class ActivateAKeyPasscodeTask extends BaseTask<String, Void, Integer> {
    private  Context context;
    private ProgressDialog progressDialog;
    private ResultCallback resultListener;
    private String passcodeMode;
    @Override
    protected Integer doInBackground(String... params) {
        return activate(params);
    }

    @Override
    protected void onPostExecute(Integer o) {
        showResult(o);
    }

    public ActivateAKeyPasscodeTask(Context context, String passcodeMode, ResultCallback resultListener ) {
        this.context = context;
        this.resultListener = resultListener;
        this.passcodeMode = passcodeMode;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.akey_status);
        // passcodeMode must be non-null, since equals is called on it; a mode other than the three
        // listed leaves the dialog without a message.
        if (passcodeMode.equals("akey.passcode.secmode_2")) {
            progressDialog.setMessage(context.getText(R.string.waiting_open_secmode));
        } else if (passcodeMode.equals("akey.passcode.secmode") ||
                   passcodeMode.equals("akey.passcode.binding")) {
            progressDialog.setMessage(context.getText(R.string.waiting_verify_passcode));
        };
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // The dialog is built in every case but shown only when plain mode is supported.
        if(AppConfigManager.getInstance().isSupportPlainMode()) {
            progressDialog.show();
        }
    }

    /**
     * activate
     * @param strings the first argument is passcode
     */
    protected Integer activate(String... strings) {
        boolean isSuccess = true;
        // In secmode_2 no passcode is checked: isSuccess stays true, so the task goes straight to
        // enableSecMode and returns 3.
        if (!passcodeMode.equals("akey.passcode.secmode_2")) {
           try {
               isSuccess = AKeyManager.getInstance().active(strings[0]);
           } catch (Exception e) {
               e.printStackTrace();
               // An exception from the activation call yields 2, the same code as a lost
               // connection below.
               return 2;
           }
        }
        Integer result;
        if (!isSuccess) {
            // A failed activation is split by connection state: 2 when the connection is not
            // effective, otherwise 1, logged as a wrong passcode.
            if (!ConnectionManager.getInstance().isEffective()) {
                Logger.w(ActivateAKeyPasscodeTask.class.getSimpleName(),
                        "activate passcodeSwitch failed for newwork failed");
                result = 2;
            } else {
                Logger.w(ActivateAKeyPasscodeTask.class.getSimpleName(),
                        "activate passcodeSwitch failed for error passcode ");
                result = 1;
            }
        } else {
            result = enableSecMode();
        }
        return result;
    }
    protected void showResult(Integer result) {
        super.onPostExecute(result);
        // Any failure to cancel the dialog is ignored so the listener is still notified.
        try {
            progressDialog.cancel();
        }catch (Exception e) {
            // ignore
        }
        if (resultListener != null) {
            resultListener.onResult(result);
        }
    }

    /**
     * enable secmode
     * @return error code
     */
    private Integer enableSecMode() {
        // Always returns 3 after turning the mode on, so every successful path through activate
        // ends with 3.
        AKeyManager.getInstance().setSecMode(context, "running_switch_on");
        return 3;
    }
}
