/*
 * Runs a two-step reset screen: the user first requests a verification code, then either resets
 * the hardware key's passcode (type 1) or unbinds the ABKey (type 2). A tap on the send button
 * starts NotifyServerThread, which sends a SecurityOperationIq, stores the returned request id in
 * reqId and posts message 119, which starts a 60-second countdown and reveals the reset buttons. A
 * reset tap validates both inputs, shows a confirmation dialog and may detour through ABKey input,
 * whose result returns through onActivityResult. SecCodeInspectionThread then sends both inputs
 * with reqId, and message 117 runs the passcode reset or the unbind. Worker threads touch the UI
 * only by posting messages to the handler field.
 */
package ak.im.ui.activity.settings;

import ak.crypto.Md5Util;
import ak.event.ToastEvents;
import app.im.Constants;
import app.im.R;
import ak.im.blue.activity.ABKeyKeyInputActivity;
import app.im.module.ABKey;
import app.im.module.AKey;
import app.im.module.SecurityOperationIq;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.UserManager;
import ak.im.task.ResetAKeyTask;
import ak.im.ui.activity.SwipeBackActivity;
import app.im.ui.view.CountryRelativeLayout;
import app.utils.AKeyChatUtils;
import app.utils.EventBusUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.messaging.ConfigHolder;
import ak.messaging.CountdownHandler;
import ak.messaging.CountdownListener;
import ak.messaging.ResultCallback2;
import ak.rx.BaseObserver;
import ak.view.ConfirmDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Observable;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;

public class ResetAKeyAndPasswordActivity extends SwipeBackActivity {
    private TextView titleBackButton;
    private EditText encryptedPhoneInput;
    private EditText regPhoneInput;
    private Button sendCodeButton;
    private Button resetAKeyButton;
    private Button resetPasswordButton;
    private CountryRelativeLayout countryLayout;
    /**
     * Request id from the last accepted code request: empty until a reply passes
     * SecurityOperationIq.checkReqid, copied into each inspection thread at construction, and
     * cleared after a successful inspection.
     */
    private String reqId = "";
    /**
     * Created in init and destroyed in onDestroy; startCountdown adds a new CountdownHandler to it
     * after each successful code request.
     */
    private ConfigHolder smsCodeSender;

    /**
     * Registered in onResume and unregistered in onPause, so the header only recolours from
     * broadcasts while the screen is in front.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Deal with akey status changing.
            String action = intent.getAction();
            if (Constants.aukeyStatusUpdateAction.equals(action)) {
                updateHeaderStyle();
            } else {
                Logger.i(TAG, "other broadcast action is " + action);
            }
        }
    };

    private static final String TAG = "ResetAKeyAndPasswordActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // setContentView in init.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_akey_and_password);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here covers status changes broadcast while the receiver was unregistered.
        updateHeaderStyle();
        //注册Akey状态监听器
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.aukeyStatusUpdateAction);
        registerReceiver(statusReceiver, intentFilter);
    }

    private void init() {
        findViews();
        setListeners();
        smsCodeSender = new ConfigHolder();
        smsCodeSender.initilize("ResetAKeyAndPasswordActivity SMS Code Sender");
    }

    private void findViews() {
        titleBackButton = findViewById(R.id.title_back_btn);
        encryptedPhoneInput = findViewById(R.id.encrypted_phone_input_et);
        regPhoneInput = findViewById(R.id.reg_phone_input_et);
        sendCodeButton = findViewById(R.id.send_verification_code);
        resetAKeyButton = findViewById(R.id.reset_akey_btn);
        resetPasswordButton = findViewById(R.id.reset_akey_password_btn);
        countryLayout = findViewById(R.id.country_relative_layout);
    }

    private void setListeners() {
        titleBackButton.setOnClickListener(new View.OnClickListener() {//返回按钮
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        sendCodeButton.setOnClickListener(new View.OnClickListener() {//发送验证码按钮
            @Override
            public void onClick(View v) {
                // Disabled before the request thread starts so repeated taps can't launch parallel
                // requests; message 121 re-enables it, either when the countdown ends or after a
                // failed request.
                disableSendCodeButton();
                requestVerificationCode();
            }
        });
        resetAKeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResetAKeyClicked();
            }
        });
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResetPasswordClicked();
            }
        });
        //添加选择国家按钮监听函数
        countryLayout.setOnClickListener(view -> {
            //选择国家功能
            AKeyChatUtils.startSelectCountry(ResetAKeyAndPasswordActivity.this);
        });

    }

    private void disableSendCodeButton() {
        setButtonEnabled(sendCodeButton, false);
    }

    private void enableSendCodeButton() {
        setButtonEnabled(sendCodeButton, true);
    }

    private void disableResetAKeyButton() {
        setRedButtonEnabled(resetAKeyButton, false);
    }

    private void disableResetPasswordButton() {
        setRedButtonEnabled(resetPasswordButton, false);
    }

    /**
     * Called before every inspection so a second reset can't start while one is pending;
     * updateButtonStates turns them back on after messages 116, 117 or 118.
     */
    private void disableResetButtons() {
        disableResetPasswordButton();
        disableResetAKeyButton();
    }

    //更新两按钮状态
    private void updateButtonStates() {
        // Each button is judged on its own binding: password reset needs a bound AKey, AKey reset
        // needs a bound ABKey.
        if (!AKeyManager.getInstance().isBindAKey()) {//未绑定akey,重置akey密码按钮将被禁用
            setRedButtonEnabled(resetPasswordButton, false);
        } else {//否则打开
            setRedButtonEnabled(resetPasswordButton, true);
        }
        if (!AKeyManager.getInstance().isBindABKey()) {//未绑定abkey,禁用重置akey按钮
            setRedButtonEnabled(resetAKeyButton, false);
        } else {//否则打开
            setRedButtonEnabled(resetAKeyButton, true);
        }
    }

    /**
     * Only reached through message 119, so the reset buttons appear only after a code request
     * returned a valid reqId.
     */
    private void showResetButtons() {
        resetPasswordButton.setVisibility(View.VISIBLE);
        resetAKeyButton.setVisibility(View.VISIBLE);
        updateButtonStates();
    }

    /**
     * Type 1 is the passcode reset and type 2 the AKey reset; any other value leaves the message
     * empty. The positive button passes three gates in order: a working key for type 1, then the
     * ABKey detour, and only then a direct inspection.
     */
    private void showResetHintDialog(final int type) {//显示重置提示对话框
        String message = "";
        switch (type) {
            case 2://重置Akey
                message = getString(R.string.reset_akey_hint);
                break;
            case 1://重置密码
                message = getString(R.string.reset_akey_password_hint);
                break;
        }
        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setTitle(context.getResources().getString(R.string.reset_operation_hint));
        dialog.setMessage(message);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setPositiveButton(context.getResources().getString(R.string.yes), view -> {
            dialog.dismiss();
            // The passcode reset needs a connected key, since resetPasscode does nothing unless
            // AKeyManager reports it working.
            if (1 == type && !checkAKeyWorking()) {//重置密码
                return;
            }
            // When the ABKey input screen is launched, the inspection starts later from
            // onActivityResult instead of here.
            if (tryStartAbKeyInput(type)) {
                return;
            }
            disableResetButtons();
            startInspection(type);
        }).setNegativeButton(context.getResources().getString(R.string.no), view -> dialog.dismiss());
        dialog.show();
    }

    private boolean isInputNotEmpty(String input) {
        // Whitespace-only text counts as empty, and both fields show the same toast.
        if (input.trim().isEmpty()) {
            showToast(getString(R.string.verification_code_err_1));
            return false;
        }
        return true;
    }

    private boolean validateInputs() {
        // The registration phone is checked first, so with both fields empty only one toast
        // appears.
        String regPhone = regPhoneInput.getText().toString();
        if (!isInputNotEmpty(regPhone)) return false;
        String encryptedPhone = encryptedPhoneInput.getText().toString();
        if (!isInputNotEmpty(encryptedPhone)) return false;
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Balances the registration made in onResume.
        unregisterReceiver(statusReceiver);
    }

    @Override
    protected void onDestroy() {
        smsCodeSender.destroy();
        super.onDestroy();
    }

    /**
     * 设置按钮是否可点击及其背景
     */
    private void setButtonEnabled(Button button, boolean isEnable) {
        if (button != null) {
            button.setClickable(isEnable);
            if (!isEnable) {
                button.setBackgroundResource(R.drawable.btn_positive_pressed);
            } else {
                button.setBackgroundResource(R.drawable.btn_positive_selector);
            }
        }
    }

    /**
     * 设置红色按钮是否可点击及其背景
     */
    private void setRedButtonEnabled(Button button, boolean isEnable) {
        if (button != null) {
            button.setClickable(isEnable);
            if (!isEnable) {
                button.setBackgroundResource(R.drawable.red_button_frame_pressed);
            } else {
                button.setBackgroundResource(R.drawable.red_button);
            }
        }
    }

    /**
     * start a 60s countdown before the verification code can be sent again
     */
    private void startCountdown() {
        // Shows 60 at once, before the first tick. Each tick posts 122 with the seconds left and
        // the end posts 121; the handler was built with the no-argument constructor on the main
        // thread, so these text changes run there.
        handler.sendMessage(handler.obtainMessage(122, 60));
        CountdownHandler countdown = new CountdownHandler(60, new CountdownListener() {
            @Override
            public void onTick(int remains) {
                handler.sendMessage(handler.obtainMessage(122, remains));
            }

            @Override
            public void onEnd() {
                handler.sendEmptyMessage(121);
            }

            @Override
            public void onCancel() {

            }
        });
        // A new countdown is added after each successful request.
        smsCodeSender.addHandler(countdown);
    }

    private void onResetPasswordClicked() {
        if (!validateInputs()) return;
        // With the passcode switch off, showNoPasscodeDialog asks first and then leads into the
        // same confirmation dialog.
        if (!AKeyManager.getInstance().isPasscodeSwitchOn()) {//没开启密码
            showNoPasscodeDialog();
            return;
        }
        showResetHintDialog(1);
    }

    private void onResetAKeyClicked() {
        if (!validateInputs()) {
            return;
        }
        showResetHintDialog(2);
    }

    /**
     * Messages from the worker threads: 117 success with the reset type, 116 no network, 118
     * inspection error, 119 code sent, 120 send failure, 121 countdown reset, 122 countdown tick.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 117://服务器返回信息
                    // obj is the reset type that SecCodeInspectionThread passed in.
                    int type = (Integer) msg.obj;
                    switch (type) {
                        case 2://重置akey
                            handleAbKeyUnbind();
                            break;
                        case 1://重置password
                            resetPasscode();
                            break;
                        default:
                            break;
                    }
                    // Sets both buttons again from the current bindings after they were disabled
                    // by disableResetButtons.
                    updateButtonStates();
                    break;
                case 120://发送验证码失败
                    String error = (String) msg.obj;
                    if (null == error) {
                        error = getString(R.string.send_verification_code_error_default);
                    }
                    showToast(error);
                // Case 120 has no break, so after the error toast it runs this branch, restoring
                // the label and re-enabling the send button.
                case 121:
                    sendCodeButton.setText(R.string.send_verification_code);
                    enableSendCodeButton();
                    break;
                case 122:
                    // For example obj 45 shows "45" followed by the x_seconds_send_again text.
                    sendCodeButton.setText(msg.obj + getResources().getString(R.string.x_seconds_send_again));
                    break;
                case 119:
                    // NotifyServerThread stores reqId before posting 119, so the id is set by the
                    // time the reset buttons appear.
                    startCountdown();
                    showResetButtons();
                    break;
                case 116:
                    // Posted when sending fails with a "Not connected to server" message or when
                    // no reply arrives in time.
                    showToast(getString(R.string.verification_code_no_network));
                    updateButtonStates();
                    break;
                case 118://服务器返回错误
                    String err = (String) msg.obj;
                    if (err == null) {
                        err = getString(R.string.verification_code_no_ok);
                    }
                    showToast(err);
                    updateButtonStates();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 验证码请求线程
     */
    private class NotifyServerThread extends Thread {

        public NotifyServerThread() {
            super("notifyServer");
        }

        @Override
        public void run() {
            // Starts as 120 with a null obj, which shows the default send error; it is replaced
            // only by a parsed server error or by 119 on success, so a timeout or a rejected reqId
            // also ends in the default error.
            Message msg = handler.obtainMessage(120);
            SecurityOperationIq op = new SecurityOperationIq("bluetooth_shield_security_operation");
            XMPPConnection conn = ConnectionManager.getInstance().getConnection();
            if (conn == null) {
                Logger.w(TAG, "connection is null send reply failed");
                handler.sendMessage(msg);
                return;
            }
            // The collector is created before sending, filtered on this stanza's id, so a reply
            // can't arrive before anything is listening.
            StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(op.getStanzaId()));
            Stanza packet = null;
            try {
                conn.sendStanza(op);
            } catch (Exception e) {
                e.printStackTrace();
                collector.cancel();
                Logger.e(TAG, "encounter excp(fail) when  reply");
                handler.sendMessage(msg);
                return;
            }
            /******************wait for the respone **************/
            SecurityOperationIq response;
            try {
                // nextResult returns null when the reply timeout elapses, which leads to the
                // null-response branch below.
                packet = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                // The cast throws when the server answers with an IQ of another class, such as an
                // error IQ; the catch reads the error from that packet.
                response = (SecurityOperationIq) packet;
                collector.cancel();
            } catch (Exception e) {
                e.printStackTrace();
                collector.cancel();
                if (e instanceof ClassCastException) {
                    IQ iq = (IQ) packet;
                    // Only internal_server_error is parsed for a JSON description; other error
                    // conditions keep the default message.
                    if (iq.getError().getCondition() == XMPPError.Condition.internal_server_error) {
                        String json = iq.getError().getConditionText();
                        SecurityOperationIq.OperationResult result = SecurityOperationIq.OperationResult.parseJson(json);
                        Logger.w(TAG, "set akeyid error text:" + json);
                        msg = handler.obtainMessage(120, result.getDescription());
                    }
                }
                handler.sendMessage(msg);
                Logger.e(TAG, "encounter excp(fail) when reply result");
                return;
            }
            if (response == null) {
                Logger.e(TAG, "response is null when  reply result");
            } else {
                // reqId is written before 119 is posted, so the UI thread sees it once the buttons
                // are shown.
                if (SecurityOperationIq.checkReqid(response.getReqId())) {
                    reqId = response.getReqId();
                    msg = handler.obtainMessage(119);
                } else {
                    Logger.e(TAG, "reqid error!");
                }
            }
            handler.sendMessage(msg);
        }
    }

    //请求验证码
    private void requestVerificationCode() {
        Thread thread = new NotifyServerThread();
        thread.start();
    }

    //验证短信码线程
    private class SecCodeInspectionThread extends Thread {
        /**
         * Snapshot of the inputs and reqId taken when the thread is built, so later edits to the
         * fields don't affect a running check.
         */
        private String secCode;
        private String regCode;
        private String reqId;
        private int type;

        public SecCodeInspectionThread(int type, String sec, String reg, String reqId) {
            super("InspectionThread");
            this.type = type;
            this.secCode = sec;
            this.regCode = reg;
            this.reqId = reqId;
            // Logs only whether each code is present, masked as "***", never its value.
            Logger.i(TAG, "seccode  " + (sec == null || sec.isEmpty() ? "" : "***"));
            Logger.i(TAG, "regcode  " + (reg == null || reg.isEmpty() ? "" : "***"));
            Logger.i(TAG, "reqId " + reqId);
        }

        @Override
        public void run() {
            // Defaults to 118 with a null obj, which shows verification_code_no_ok; an
            // unsuccessful response also ends here.
            Message msg = handler.obtainMessage(118);
            SecurityOperationIq op = new SecurityOperationIq(secCode, regCode, reqId);
            XMPPConnection conn = ConnectionManager.getInstance().getConnection();
            if (conn == null) {
                Logger.w(TAG, "connection is null send reply failed");
                handler.sendMessage(msg);
                return;
            }
            StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(op.getStanzaId()));
            Stanza packet = null;
            /******************send reply************/
            try {
                conn.sendStanza(op);
            } catch (Exception e) {
                e.printStackTrace();
                collector.cancel();
                //判断异常类型，如果是无网络
                if (e.getMessage() != null && e.getMessage().contains("Not connected to server")) {
                    msg = handler.obtainMessage(116);
                }
                Logger.e(TAG, "encounter excp(fail) when  reply");
                handler.sendMessage(msg);
                return;
            }
            /******************wait for the respone **************/
            SecurityOperationIq response;
            try {
                packet = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                response = (SecurityOperationIq) packet;
                collector.cancel();
            } catch (Exception e) {
                e.printStackTrace();
                collector.cancel();
                if (e instanceof ClassCastException) {
                    IQ iq = (IQ) packet;
                    if (iq.getError().getCondition() == XMPPError.Condition.internal_server_error) {
                        String json = iq.getError().getConditionText();
                        SecurityOperationIq.OperationResult result = SecurityOperationIq.OperationResult.parseJson(json);
                        Logger.w(TAG, "set akeyid error text:" + json);
                        msg = handler.obtainMessage(118, result.getDescription());
                    }
                }
                handler.sendMessage(msg);
                Logger.e(TAG, "encounter excp(fail) when reply result");
                return;
            }
            if (response == null) {
                // A timed-out wait is reported as a network problem rather than as a server error.
                msg = handler.obtainMessage(116);
                Logger.e(TAG, "response is null when  reply result");
            } else {
                if (response.isSuccess()) {
                    // Clearing reqId after success means a further reset needs a new code request;
                    // a failed check keeps the id.
                    ResetAKeyAndPasswordActivity.this.reqId = "";
                    msg = handler.obtainMessage(117, type);
                } else {
                    Logger.e(TAG, "reqid error!");
                }
            }
            handler.sendMessage(msg);
        }
    }

    private void startInspection(int reset_type) {
        // The encrypted phone field is sent as secCode and the registration phone as regCode, read
        // at the moment the inspection starts.
        Thread thread = new SecCodeInspectionThread(reset_type
                , encryptedPhoneInput.getText().toString()
                , regPhoneInput.getText().toString()
                , reqId);
        thread.start();
    }

    private void handleAbKeyUnbind() {

        // A working key means a forced reset; otherwise the user is warned by a toast, but the
        // task still runs with forceReset false.
        boolean forceReset = AKeyManager.getInstance().isWorking();
        if (!forceReset) {
            Toast.makeText(this, getString(R.string.reset_abkey_no_con_hint), Toast.LENGTH_SHORT).show();
        }
        startForcedUnbindABKeyTask(forceReset);
    }

    public void startForcedUnbindABKeyTask(boolean forceReset) {
        // On success the AKey button is disabled and the screen closes; on failure the screen
        // stays open.
        ResetAKeyTask mResetABKeyTask = new ResetAKeyTask(context, forceReset, new ResultCallback2() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    disableResetAKeyButton();
                    finish();
                }
            }

        });
        mResetABKeyTask.exec();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //abkey验证通过后继续重置，或处理国家选择结果
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // 82 and 83 return from ABKey verification, and the check starts with type 2 or 1
                // respectively. 25 carries the country name and number extras.
                case 82:
                    if (resultCode == Activity.RESULT_OK) {
                        disableResetButtons();
                        startInspection(2);
                    }
                    break;
                case 83:
                    if (resultCode == Activity.RESULT_OK) {
                        disableResetButtons();
                        startInspection(1);
                    }
                    break;
                case 25:
                    if (data != null) {
                        String name = data.getStringExtra("countryName");
                        String number = data.getStringExtra("countryNumber");
                        // For example name "X" and number "86" display as "X(+86)".
                        countryLayout.setmCountryCurrentText(name + "(+" + number + ")");
                    }
                    break;
            }
        }
    }

    /**
     * 重设akey密码
     */
    private void resetPasscode() {
        // Nothing happens when no key is working, without any toast; the handler still refreshes
        // the buttons afterwards.
        if (AKeyManager.getInstance().isWorking()) {
            final AKey mAKey = AKeyManager.getInstance().getWorkingAKey();
            final String akeyID = mAKey.getName();
            //更新akey表
            Observable<Boolean> observable = Observable.create(emitter -> {
                // The stored passcode becomes the MD5 of the default passcode, with the switch set
                // to "off".
                boolean result = AKeyManager.getInstance().updateAskey(akeyID
                        , Md5Util.MD5Encode(StringUtils2.getDefaultPasscode())
                        , mAKey.getType()
                        , "off");
                if (result) {
                    //更新usr表
                    User mUser = UserManager.getInstance().getUserMe();
                    if (mUser != null) {
                        mUser.setPasscodeSwitch(false);
                    }
                    UserManager.getInstance().setUserMe(mUser);
                }
                emitter.onNext(result);
                emitter.onComplete();
            });
            observable.subscribe(new BaseObserver<Boolean>() {
                @Override
                public void onNext(Boolean result) {
                    String prompt = "";
                    if (result) {
                        prompt = StringUtils2.getStrByResId(R.string.reset_akey_password_succ);
                        finish();
                    } else {
                        prompt = StringUtils2.getStrByResId(R.string.reset_akey_password_failure);
                    }
                    //请求toast
                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(prompt));
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void onComplete() {

                }
            });

        }

    }

    /**
     * Called from onResume and from statusReceiver so the header colour follows the security
     * state.
     */
    private void updateHeaderStyle() {
        View titleHeader = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()) {
            titleHeader.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            titleHeader.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private boolean checkAKeyWorking() {
        if (!AKeyManager.getInstance().isWorking()) {
            Toast.makeText(this, getString(R.string.reset_akey_password_err), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private boolean tryStartAbKeyInput(final int type) {
        // Returns true whenever an ABKey is bound and a key is working, even if the working key
        // isn't an ABKey, in which case nothing is launched. Request codes 83 and 82 are matched
        // again in onActivityResult.
        if (AKeyManager.getInstance().isBindABKey() && AKeyManager.getInstance().isWorking()) {//绑定了abkey,且已连接,重置需要先进行abkey操作
            int requestCode = -1;
            switch (type) {
                case 1://重置口令
                    requestCode = 83;
                    break;
                case 2://重置秘钥
                    requestCode = 82;
                    break;
            }
            AKey abkey = AKeyManager.getInstance().getWorkingAKey();
            if (abkey instanceof ABKey) {
                ABKeyKeyInputActivity.startABKeyKeyInputActiviy(this, requestCode, (ABKey) abkey);
            }
            return true;
        }
        return false;
    }

    private void showNoPasscodeDialog() {
        // Not cancelable, so the user must choose; "yes" continues to the same passcode reset
        // confirmation as the normal path.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(getResources().getString(R.string.reset_operation_hint));
        builder.setMessage(getResources().getString(R.string.no_akey_password_retset_hint));
        builder.setCancelable(false);
        builder.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                showResetHintDialog(1);
            }
        });

        builder.setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }
}
