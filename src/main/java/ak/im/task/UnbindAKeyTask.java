/*
 * Unbinds the A-key from the current user behind a progress dialog that cannot be dismissed. The
 * background step makes sure a working key exists, checks the passcode with active(params[0]), and
 * saves the user's binding id and passcode switch. It then takes one of two paths by key type. A
 * key of type "akey.bt" is unbound first, and the user info is updated afterwards on a retry
 * thread. Any other key has its user info updated first and is unbound second, and the saved
 * values are put back if either step fails. onPostExecute turns codes 1 to 5 into a toast, and the
 * callback gets true only for 3.
 */
package ak.im.task;

import ak.event.EventMessage;
import app.im.R;
import app.im.module.ABKey;
import app.im.module.AKey;
import app.im.module.ConnectionDisconnectedException;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.utils.Logger;
import ak.messaging.ResultCallback2;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

/**
 * 解绑A-key
 */
public class UnbindAKeyTask extends BaseTask<String, Void, Integer> {

    private Context context;
    private ResultCallback2 unbindCallback;
    private ProgressDialog progressDialog;

    /**
     * Saved in the background before either unbind path runs, so updateAndUnbindAKey can restore
     * them after a failure.
     */
    private String userBindingId;
    private boolean passcodeSwitchOn;

    public UnbindAKeyTask(Context context, ResultCallback2 unbindCallback) {
        this.context = context;
        this.unbindCallback = unbindCallback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.akey_status);
        progressDialog.setMessage(context.getText(R.string.wait_unbinding));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected Integer doInBackground(String... params) {
        return unbindInBackground(params);
    }

    protected Integer unbindInBackground(String... params) {
        //activate akey
        if(AKeyManager.getInstance().getWorkingAKey()==null){
            AKeyManager.getInstance().checkDefaultASKey(true);
            AKey key = AKeyManager.getInstance().getAKey("askey_dafault_path");
            AKeyManager.getInstance().setWorkingAKey(key);
        }
        try {
            // A wrong passcode gives 1; an exception during verification gives 4, and neither
            // touches the user's data.
            if (!AKeyManager.getInstance().active(params[0])) {
                Logger.w("UnbinAKeydTask", "verify pwd failed.");
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 4;
        }

        // 备份 userme 的variable
        userBindingId = UserManager.getInstance().getUserMe().getBindingID();
        passcodeSwitchOn = UserManager.getInstance().getUserMe().getPasscodeSwitch();

        // params[0] is the passcode, so exec must be given at least one argument.
        return "akey.bt".equals(AKeyManager.getInstance().getWorkingAKey().getType()) ? unbindABKeyAndUpdate(params[0])
                : updateAndUnbindAKey(params[0]);
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        try {
            // Errors from cancelling the dialog are swallowed, so the toast and the callback still
            // run.
            progressDialog.cancel();
        } catch (Exception e) {
        }

        String msgUserNotice = null;
        boolean isSuccess = false;
        // Only code 3 counts as success; 1, 2, 4 and 5 each pick their own failure message.
        switch (result) {
            case 1:
                msgUserNotice = context.getResources().getString(R.string.unbinding_passcode_fail);
                break;
            case 2:
                msgUserNotice = context.getResources().getString(
                        R.string.akey_binding_on_binded_akey_failed);
                break;
            case 3:
                msgUserNotice = context.getResources().getString(R.string.akey_unbind_succ);
                isSuccess = true;
                break;
            case 4:
                msgUserNotice = context.getResources().getString(R.string.akey_unbind_error);
                break;
            case 5:
                msgUserNotice = context.getResources().getString(R.string.abkey_unbind_error);
                break;
        }
        Toast.makeText(context, msgUserNotice, Toast.LENGTH_SHORT).show();
        if (unbindCallback != null)
            unbindCallback.onResult(isSuccess);
    }

    private int unbindABKeyAndUpdate(String passcode) {
        boolean unbound = false;
        try {
            // A ConnectionDisconnectedException leaves unbound false, which gives result 5.
            unbound = AKeyManager.getInstance().unbinding(passcode);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }
        if (unbound) {
            // The local fields are cleared only after the unbinding succeeds, so this path needs
            // no restore.
            UserManager.getInstance().getUserMe().setBindingID("");
            UserManager.getInstance().getUserMe().setPasscodeSwitch(false);
            // retry the info update up to three times
            new Thread() {
                public void run() {
                    int count = 1;
                    while (count <= 3) {
                        if (AKeyManager.updateUserAkeyRelatedInfo(1))
                            break;
                        count++;
                        try {
                            sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
            AppConfigManager.getInstance().closeABKeyLockSwitch();

            AKeyManager.getInstance().setSecMode(context, "stop");
            // The cast holds because this path is chosen only when the working key's type is
            // "akey.bt".
            ABKey key = (ABKey) AKeyManager.getInstance().getWorkingAKey();
            if (key != null) {
                key.disconnectABKey(false);
            }
            AKeyManager.getInstance().setWorkingAKey(null);
            // Passes the user, changed in place above, back through setUserMe.
            UserManager.getInstance().setUserMe(UserManager.getInstance().getUserMe());

            // send update.info event
            EventBus.getDefault().post(new EventMessage("update.info"));

            return 3;
        }
        return 5;
    }

    private int updateAndUnbindAKey(String passcode) {
        boolean result = false;
        // The fields are cleared before the info update, which sends them; each failure below puts
        // the saved values back.
        UserManager.getInstance().getUserMe().setBindingID("");
        UserManager.getInstance().getUserMe().setPasscodeSwitch(false);
        result = AKeyManager.updateUserAkeyRelatedInfo(1);
        if (!result) {
            Logger.w("UnbinAKeydTask", "update vcard failed");
            UserManager.getInstance().getUserMe().setBindingID(userBindingId);
            UserManager.getInstance().getUserMe().setPasscodeSwitch(passcodeSwitchOn);
            // An info update failure gives 4, and no unbinding is attempted.
            return 4;
        } else {
            try {
                result = AKeyManager.getInstance().unbinding(passcode);
            } catch (ConnectionDisconnectedException e) {
                e.printStackTrace();
                result = false;
            }

            if (!result) {
                Logger.w("UnbinAKeydTask", "unbinding failed");
                // recover
                UserManager.getInstance().getUserMe().setBindingID(userBindingId);
                UserManager.getInstance().getUserMe().setPasscodeSwitch(passcodeSwitchOn);
                // An unbinding failure after a successful info update gives 2; only the local
                // fields are restored here.
                return 2;
            } else {
                AKeyManager.getInstance().setSecMode(context, "stop");
                AKeyManager.getInstance().setWorkingAKey(null);
                UserManager.getInstance().setUserMe(UserManager.getInstance().getUserMe());
                // send update.info event
                EventBus.getDefault().post(new EventMessage("update.info"));

                return 3;
            }
        }
    }

}
