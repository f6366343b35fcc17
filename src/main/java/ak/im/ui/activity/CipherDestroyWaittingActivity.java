/*
 * Shows a non-cancelable wait screen while cipher messages are hidden and sessions are reset for
 * the time passed in the intent. onCreate reads the time and message-id extras, shows the spinner
 * and starts a worker thread. The worker stretches the work to at least 500 ms, then posts message
 * 71 to a main-thread Handler. That Handler broadcasts deleteAllCipherMsgAction with the message
 * id, posts a MessageEvent, dismisses the dialog and finishes. Back is ignored, so finishing
 * happens through that path.
 */
package ak.im.ui.activity;

import ak.event.MessageEvent;

import app.im.AppContext;
import app.im.R;
import app.im.Constants;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;
import app.utils.Logger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;


import de.greenrobot.event.EventBus;

public class CipherDestroyWaittingActivity extends Activity {

    protected ProgressDialog progressDialog = null;

    private String messageId;

    /**
     * The Handler is created while the activity is constructed, so it is bound to the main looper
     * and its work runs on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 71 is the only code sent, by the worker in hideAllCipherMessages; any other code is
            // ignored.
            if (msg.what == 71) {
                Intent it = new Intent(Constants.deleteAllCipherMsgAction);
                // The message id is forwarded as received and is null if the starting intent
                // lacked it.
                it.putExtra("delete_all_cipher_msg_action", messageId);
                AppContext.get().sendBroadcast(it);
                EventBus.getDefault().post(new MessageEvent(null,true,false));
                dismissProgressDialog();
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.e("CipherDestroyWaittingActivity","on creat a");
        String time = getIntent().getStringExtra("hideAll_CipherMessages_time");
        messageId =  getIntent().getStringExtra("message_id");
        showPleaseWaitDialog();
        hideAllCipherMessages(time);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.e("CipherDestroyWaittingActivity","on destroy a");
        dismissProgressDialog();
    }

    private ProgressDialog showProgressDialog(String title, String message, int style) {
        // The dialog is built once and reused; later calls only update its title and message and
        // show it again.
        if (progressDialog == null) {
            // A positive style picks the themed constructor; showPleaseWaitDialog passes -1, so
            // the default theme is used.
            if (style > 0)
                progressDialog = new ProgressDialog(this, style);
            else
                progressDialog = new ProgressDialog(this);
            // 设置进度条风格，风格为圆形，旋转的
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // 系统自带无标题
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // 设置ProgressDialog 的进度条是否不明确
            progressDialog.setCanceledOnTouchOutside(false);
            // Neither back nor an outside touch can cancel the dialog, which keeps the wait
            // visible until the worker completes.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
        }
        // An empty title leaves whatever title the dialog already has.
        if (!TextUtils.isEmpty(title))
            progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.show();

        return progressDialog;
    }

    private ProgressDialog showPleaseWaitDialog() {
        return showProgressDialog(getResources().getString(R.string.please_wait),
                getResources().getString(R.string.reset_cipher), -1);
    }

    /**
     * 描述: 解除progressDialog
     */
    private void dismissProgressDialog() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Left empty so back cannot leave before the reset finishes.
     */
    @Override
    public void onBackPressed() {}

    public void hideAllCipherMessages(String time){

        new Thread(){
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                MessageManager.getInstance().hideAllCipherMessages(time);
                SessionManager.getInstance().resetAll(time);
                long end = System.currentTimeMillis();
                // Short work is padded to 500 ms so the dialog does not just flash. For example,
                // 120 ms of work sleeps a further 380 ms.
                if (end - start < 500){
                    try {
                        sleep(500 - (end - start));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Completion is handed to the main-thread Handler, because dismissing the dialog
                // and finishing must run on the UI thread.
                handler.sendEmptyMessage(71);
            }
        }.start();
    }
}
