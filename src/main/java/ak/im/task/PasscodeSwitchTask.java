/*
 * Turns the working AKey's passcode on or off against the server and reports the result by toast
 * and callback. passcodeMode, fixed at construction, selects the dialog text, the server path in
 * updatePasscode and the message table in onPasscodeUpdated. The passcode the user typed arrives
 * as the first execute argument and is MD5-hashed before being sent. Turning on sends that hash
 * with "on". Turning off first checks the hash and, if it matches, resets the key to a default
 * passcode with "off". On server success, the local user record's passcode switch is updated to
 * match.
 */
package ak.im.task;

import app.im.R;
import ak.im.listener.ResultCallback;
import app.im.module.AKey;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.UserManager;
import app.utils.StringUtils2;

import ak.crypto.Md5Util;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

public class PasscodeSwitchTask extends BaseTask<String, Void, Integer> {

    private Context context;
    /**
     * In updatePasscode, 41 means switch on and any other value means switch off;
     * onPasscodeUpdated has message tables only for 41 and 42.
     */
    private int passcodeMode;
    private ProgressDialog progressDialog;
    private ResultCallback callback;

    public PasscodeSwitchTask(Context context, int passcodeMode, ResultCallback callback) {
        this.context = context;
        this.passcodeMode = passcodeMode;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.akey_status);
        // Any mode other than 41 shows the "closing" text.
        if (passcodeMode == 41) {
            progressDialog.setMessage(context.getText(R.string.waiting_open_passcode));
        } else {
            progressDialog.setMessage(context.getText(R.string.waiting_close_passcode));
        }
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected Integer doInBackground(String... strings) {
        return updatePasscode(strings);
    }

    @Override
    protected void onPostExecute(Integer result) {
        onPasscodeUpdated(result);
    }

    // Mode 41 turns the passcode on, any other mode turns it off.
    // Results: 110 wrong passcode, 111 network error, 112 success, 114 timeout.
    protected Integer updatePasscode(String... strings) {
        // -1 is only a starting value; every path through the switch below replaces it.
        int result = -1;
        // Dereferenced directly, so a working AKey must exist before execute is called.
        AKey mAkey = AKeyManager.getInstance().getWorkingAKey();
        String akeyName = mAkey.getName();

        User userMe = UserManager.getInstance().getUserMe();
        switch (passcodeMode) {
            case 41:
                //访问服务器操作passcode开启
                if (AKeyManager.getInstance().updateAskey(akeyName, Md5Util.MD5Encode(strings[0]), mAkey.getType(), "on")) {//makesure the passcode could be used!
                    //本地用户上passcode开启
                    if (userMe != null) {
                        userMe.setPasscodeSwitch(true);
                        UserManager.getInstance().setUserMe(userMe);
                    }
                    result = 112;
                } else {
                    result = 111;
                }
                break;
            default:
                //使用check passcode 带回网络info in checkpasscode
                int respCheckPasscode = AKeyManager.getInstance().checkPasscode(Md5Util.MD5Encode(strings[0]));
                if (respCheckPasscode == -1) {
                    //网络错误
                    result = 111;
                } else if (respCheckPasscode == 1) {
                    //密码有误
                    result = 110;
                } else if (respCheckPasscode == 0) {
                    //密码正确
                    String defaultPasscode = StringUtils2.getDefaultPasscode();
                    // Switching off stores the default passcode from StringUtils2, not the one
                    // just verified.
                    if (AKeyManager.getInstance().updateAskey(akeyName, defaultPasscode, mAkey.getType(), "off")) {
                        //本地用户上passcode开关清除
                        if (userMe != null) {
                            userMe.setPasscodeSwitch(false);//local usermodel updating
                            UserManager.getInstance().setUserMe(userMe);
                        }
                        result = 112;
                    } else {
                        //网络错误，使用check passcode 带回网络info in checkpasscode
                        result = 111;
                    }
                } else {
                    //超时
                    result = 114;
                }
                break;
        }
        return result;
    }

    protected void onPasscodeUpdated(Integer res) {
        super.onPostExecute(res);
        // The dialog is closed before the message is chosen.
        progressDialog.cancel();
        String respString = null;
        // The message depends on both the mode and the result code. Example: mode 42 with 110
        // shows close_passcode_fail, and mode 41 with 112 shows open_passcode_succ.
        switch (passcodeMode) {
            case 41:
                switch (res) {
                    case 112:
                        respString = context.getResources().getString(R.string.open_passcode_succ);
                        break;
                    case 110:
                        respString = context.getResources().getString(R.string.open_passcode_fail);
                        break;
                    case 111:
                        respString = context.getResources().getString(R.string.open_passcode_fail_failedconnection);
                        break;
                    case 113:
                        respString = context.getResources().getString(R.string.akey_no_office);
                        break;
                    default:
                        break;
                }
                break;

            case 42:
                switch (res) {
                    case 112:
                        respString = context.getResources().getString(R.string.close_passcode_succ);
                        break;
                    case 110:
                        respString = context.getResources().getString(R.string.close_passcode_fail);
                        break;
                    case 111:
                        respString = context.getResources().getString(R.string.close_passcode_network_err);
                        break;
                    case 113:
                        respString = context.getResources().getString(R.string.akey_no_office);
                        break;
                    case 114:
                        respString = context.getResources().getString(R.string.sec_mode_open_timeout);
                        break;
                    default:
                        break;
                }
                break;
        }
        Toast.makeText(context, respString, Toast.LENGTH_SHORT).show();
        if (callback != null) {
            // The callback receives the raw result code, not the message.
            callback.onResult(res);
        }
    }
}
