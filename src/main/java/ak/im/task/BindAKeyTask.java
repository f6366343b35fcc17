/*
 * Binds an AKey to the current user in the background and reports the outcome as a toast and a
 * boolean callback. onPreExecute shows a blocking progress dialog. doInBackground runs
 * bindInBackground, which picks one of two binding paths by key type and returns a code from 110
 * to 114. onPostExecute passes that code to showBindResult. The key is made the working AKey in
 * AKeyManager before binding, and bindExistingKey clears it when binding fails.
 */
package ak.im.task;

import app.im.R;
import app.im.module.AKey;
import app.im.module.ASKey;
import app.im.module.ConnectionDisconnectedException;
import app.im.module.RsaKeyPair;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.UserManager;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.event.EventMessage;
import ak.messaging.ResultCallback2;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;


import de.greenrobot.event.EventBus;

public class BindAKeyTask extends BaseTask {
    private Context context;
    private AKey aKey;
    private ProgressDialog progressDialog;
    private ResultCallback2 resultCallback;
    public BindAKeyTask(Context context, AKey aKey, ResultCallback2 callback) {
        this.context = context;
        this.aKey = aKey;
        this.resultCallback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return bindInBackground(null);
    }

    /**
     *
     * @param o the result from doInBackground
     */
    @Override
    protected void onPostExecute(Object o) {
        showBindResult((Integer) o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.akey_status);
        progressDialog.setMessage(context.getText(R.string.wait_binding));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // show is guarded so a failure to display the dialog does not stop the task.
        try {
            progressDialog.show();
        }catch(Exception e) {
            // ignore
        }

    }

    protected Integer bindInBackground(Void[] params) {
        AKeyManager.getInstance().setWorkingAKey(this.aKey);
        Integer result;
        try {
            // Keys of type akey.bt use the existing-key path; any other type is bound with the
            // default passcode and the switch argument off.
            if ("akey.bt".equals(aKey.getType())) {
                result = bindExistingKey();
            } else {
                User user = UserManager.getInstance().getUserMe();

                // An ASKey with an empty serial number gets one generated from the user's name
                // before it is bound.
                if(TextUtils.isEmpty(this.aKey.getSerialNumber()) && this.aKey instanceof ASKey)
                    ((ASKey)this.aKey).generateSN(user.getName());
                boolean bindSuccess = AKeyManager.getInstance().bindAKey(aKey.getName(),
                        StringUtils2.getDefaultPasscode(),"off");
                // On failure the result is 112 and the user is left unchanged; on success the
                // binding ID becomes the key name, the passcode switch is turned off, and the user
                // is saved.
                if (!bindSuccess) {
                    result = 112;
                } else {
                    user.setBindingID(aKey.getName());
                    user.setPasscodeSwitch(false);
                    UserManager.getInstance().setUserMe(user);
                    AKeyManager.getInstance().setWorkingAKey(this.aKey);
                    result = 113;
                }
            }
        } catch (AKeyManager.NoWorkingAKey noWorkingAKey) {
            noWorkingAKey.printStackTrace();
            result = 114;
        }
        return result;
    }

    /**
     * showResult binding result accoding to error code
     */
    protected void showBindResult(Integer result) {
        super.onPostExecute(result);
        try {
            progressDialog.cancel();
        }catch (Exception e) {
            // ignore
        }
        String message ="";
        // Each code from 110 to 114 picks its own string; any other code leaves message empty, and
        // the toast is still shown.
        switch (result) {
            case 110: message = context.getResources().getString(
                    R.string.connection_exception_bind_abkey_failure);
                break;
            case 111: message = context.getResources().getString(
                    R.string.network_bind_abkey_failure);
                break;
            case 112: message = context.getResources().getString(
                    R.string.no_binding_id_but_akey_binded);
                break;
            case 113: message = context.getResources().getString(
                    R.string.akey_bind_succ);
                break;
            case 114: message = context.getResources().getString(
                    R.string.no_office_bind_abkey_failure);
                break;
        }
        Toast.makeText(context,message,Toast.LENGTH_SHORT).show();
        // The callback only learns success or failure: true for 113, false for every other code.
        if (resultCallback != null) {
            resultCallback.onResult(result == 113);
        }
    }

    /**
     * bind existing key
     * @return  error code
     * @throws AKeyManager.NoWorkingAKey
     */
    private int bindExistingKey() throws AKeyManager.NoWorkingAKey {
        // Starts at 112 so a plain false from binding returns 112, while a dropped connection
        // overrides it with 110; in both cases isSuccess is false and the else branch runs.
        int result = 112;
        boolean isSuccess = false;
        try {
            isSuccess = AKeyManager.getInstance().binding(
                    aKey.getName(),
                    StringUtils2.getDefaultPasscode());
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
            result = 110;
        }
        if (isSuccess) {
            UserManager.getInstance().getUserMe().setBindingID(aKey.getName());
            Logger.w(BindAKeyTask.class.getSimpleName(),"binding id:"+aKey.getName());
            UserManager.getInstance().getUserMe().setPasscodeSwitch(false);
            // The public key and stored private parts are updated only when initKey returns a key
            // pair; binding still counts as success otherwise.
            RsaKeyPair rsaKeyPair = AKeyManager.getInstance().initKey();
            if (rsaKeyPair != null) {
                UserManager.getInstance().getUserMe().setPublicKey(rsaKeyPair.getPublicKey());
                AKeyManager.getInstance().saveMyIdAndPrivateKey(rsaKeyPair.getN(),rsaKeyPair.getD());
            }
            // The related-info update runs on its own thread with up to three tries 100 ms apart,
            // for example stopping after the second try if that one returns true. The method does
            // not wait for it, so 113 can be returned before the update finishes or even if all
            // tries fail.
            new Thread() {
                @Override
                public void run() {
                    int SLEEP_TIME = 100;
                    int RETRY_TIMES = 3;
                    for (int i = 1; i <= RETRY_TIMES; i++) {
                        if (AKeyManager.updateUserAkeyRelatedInfo(0)) {
                            return;
                        }
                        try {
                            Thread.sleep(SLEEP_TIME);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
            // Saves the user object changed above; the event is posted and sec mode opened only
            // after that save.
            UserManager.getInstance().setUserMe(UserManager.getInstance().getUserMe());
            EventBus.getDefault().post(new EventMessage("update.info"));
            AKeyManager.getInstance().openSecMode(context);
            result = 113;
        } else{
            Logger.e(BindAKeyTask.class.getSimpleName(),"abKeyBind  setWorkingAKey(null");
            AKeyManager.getInstance().setWorkingAKey(null);
        }
        return result;
    }
}
