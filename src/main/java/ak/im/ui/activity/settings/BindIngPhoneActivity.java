/*
 * Binds a security phone number in two network steps: first it requests an SMS code for the
 * entered number, then it submits that code together with the request id from the first reply.
 * Button clicks validate the input and post events on EventBus. The onEventAsync handlers do the
 * blocking XMPP round trips off the main thread and post result events, and the onEventMainThread
 * handlers turn those results into toasts, a 60-second resend countdown, or finishing with
 * RESULT_OK. The two steps share state through securityPhone, the number the code was sent to, and
 * smsSession, which holds the request id. Countdown ticks from a worker come back to the main
 * thread through timerHandler.
 */
package ak.im.ui.activity.settings;

import ak.application.AKApplication;
import ak.event.SecurityStateChangedEvent;
import app.im.AppContext;
import app.im.Constants;
import app.im.R;
import app.im.module.User;
import app.im.module.PhoneRequest;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.SyncManager;
import app.im.sdk.manager.PrivateInfoManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.ConnectionManager;
import ak.im.ui.activity.SwipeBackActivity;
import app.im.ui.view.CountryRelativeLayout;
import app.utils.Logger;
import app.utils.InputValidator;
import app.utils.AKeyChatUtils;
import ak.messaging.CountdownHandler;
import ak.messaging.ConfigHolder;
import ak.messaging.CountdownListener;
import app.smack.ErrorTextParser;
import app.smack.SetSecurityPhoneIQ;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;

import de.greenrobot.event.EventBus;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * <h2>绑定手机</h2>
 */
public class BindIngPhoneActivity extends SwipeBackActivity {
    private static final String TAG = "BindIngPhoneActivity";
    private Button getCodeButton = null;
    private Button bindButton = null;
    private EditText phoneEdit = null;
    private EditText codeEdit = null;
    private ProgressDialog progressDialog = null;
    /**
     * Set by requestSmsCode from the country and input at request time. The bind click rebuilds
     * the number the same way and refuses if it differs, so editing the number after a code was
     * sent blocks binding. It is also returned as the "SecurityPhone" result extra.
     */
    private String securityPhone = null;
    private TextView titleBackView;
    /**
     * Starts empty, so getReqId is null and binding is refused until a code request succeeds and
     * this is replaced by the server's PhoneRequest.
     */
    private PhoneRequest smsSession = new PhoneRequest();
    /**
     * Created during construction on the main thread, so its messages are handled there. what 1 is
     * a countdown tick with the seconds in arg1; what 2 means the countdown ended.
     */
    private Handler timerHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Pads single digits, so 7 seconds shows as "07" followed by the resend text,
                // while 15 shows "15".
                if (msg.arg1 <= 9) {
                    getCodeButton.setText("0" + msg.arg1 + getResources().getString(R.string.x_seconds_send_again_resetpassed));
                } else {
                    getCodeButton.setText(msg.arg1 + getResources().getString(R.string.x_seconds_send_again_resetpassed));
                }
            }
            if (msg.what == 2) {
                enableResend();
            }
        }

    };
    /**
     * Runs the countdown handlers; it is initialised in initViews and must be destroyed in
     * onDestroy.
     */
    private ConfigHolder smsSender;
    private CountryRelativeLayout countryLayout;
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.aukeyStatusUpdateAction.equals(action)) {
                refreshTitleBar();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_phone);


        // Registered before initViews so handlers exist before any button can post an event; it is
        // unregistered in onDestroy.
        EventBus.getDefault().register(this);

        initViews();

    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.aukeyStatusUpdateAction);
        registerReceiver(statusReceiver, intentFilter);
        refreshTitleBar();

    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(statusReceiver);
    }

    private void refreshTitleBar() {

        View titleView = findViewById(R.id.main_head_binding_phone);
        if (AKeyManager.isSecurity()) {

            titleView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            titleView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void initViews() {
        // Prepares the worker before any code request can add a countdown to it.
        smsSender = new ConfigHolder();
        smsSender.initilize("sms send worker for bind phone");
        titleBackView = (TextView) findViewById(R.id.title_back_btn_for_binding_phone);
        titleBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        phoneEdit = (EditText) findViewById(R.id.binding_phone_input_txt);
        codeEdit = (EditText) findViewById(R.id.binding_get_code_txt);
        countryLayout = (CountryRelativeLayout) findViewById(R.id.country_relative_layout);
        // Pre-fills the selector from the configured code, for example "<name>(+86)" for code 86;
        // if no code is configured the layout default stays.
        String currentCountry = AppConfigManager.getInstance().getCountryCode();
        if (currentCountry != null) {
            String countryName = AKApplication.getCountryName(currentCountry);
            countryLayout.setmCountryCurrentText(countryName + "(+" + currentCountry + ")");
        }
        countryLayout.setOnClickListener(v -> AKeyChatUtils.startSelectCountry(BindIngPhoneActivity.this));
        getCodeButton = (Button) findViewById(R.id.get_bind_phone_btn);
        bindButton = (Button) findViewById(R.id.set_btn);
        // Binding stays disabled, with the greyed background, until a code is sent successfully.
        bindButton.setEnabled(false);
        bindButton.setBackgroundResource(R.drawable.green_button_frame_can_not_presse);
        //获取验证码
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //隐藏键盘
                View focuedView = getCurrentFocus();
                if (focuedView != null) {
                    hideKeyboard(focuedView.getWindowToken());
                }

                if (isPhoneValid()) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog = new ProgressDialog(context);
                    String message = getString(R.string.get_smscode_for_securityPhone);
                    progressDialog.setTitle("" + message);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // Only posts the event; onEventAsync performs the network request on a
                    // background thread while the non-cancelable dialog blocks input.
                    EventBus.getDefault().post(new GetSmsCodeEvent());
                }
            }
        });
        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                View focuedView = getCurrentFocus();
                if (focuedView != null) {
                    hideKeyboard(focuedView.getWindowToken());
                }
                String smsCode = codeEdit.getText().toString().trim();
                Logger.d(TAG, "start verification Code task");
                //双重检查电话号码是不是一样
                String countryCode = countryLayout.getCountryCode();
                String userPhone;
                // Rebuilds the number exactly as requestSmsCode does: for 86 the trimmed input as
                // is, otherwise "00" + country code + input, so code 44 with input 7700 gives
                // "00447700".
                if ("86".equals(countryCode)) {
                    userPhone = phoneEdit.getText().toString().trim();

                } else {
                    userPhone = "00" + countryCode + phoneEdit.getText().toString().trim();
                }
                Logger.d(TAG, "checkPhone :" + isPhoneValid() + "checksmscode:" + isCodeEntered() + "reqId :" + smsSession.getReqId());
                // Null when no code has been requested yet in this activity.
                if (securityPhone == null) {
                    Logger.d(TAG, "phone num is null");
                    return;
                } else {
                    if (securityPhone.equals(userPhone)) {
                        Logger.d(TAG, "phone num douable check is OK");
                    } else {
                        Toast.makeText(context,
                                getString(R.string.phone_num_not_same), Toast.LENGTH_SHORT).show();

                        return;
                    }

                }
                // Even with a matching number, binding requires valid input, a non-empty code and
                // a request id from the server.
                if (!isPhoneValid()
                        || !isCodeEntered()
                        || smsSession.getReqId() == null) {
                    return;
                }
                progressDialog = new ProgressDialog(context);
                String message = getString(R.string.set_securityPhone_by_smsCode);
                progressDialog.setTitle("" + message);
                progressDialog.setCancelable(false);
                progressDialog.show();
                // Carries the trimmed code and the stored request id to the async handler.
                EventBus.getDefault().post(new SetSecurityPhoneEvent(smsCode, smsSession.getReqId()));

            }
        });
    }

    /**
     * Returns false when the field is empty, when the number fails the format check for its region
     * (the mainland check for 86, the country check otherwise), or when it equals the user's own
     * number. Outside 86 the own-number comparison uses the "00"-prefixed form.
     */
    private boolean isPhoneValid() {
        // 中国大陆和其他国家或者地区的手机号分别检查格式，且都要求不为空、不等于自己的手机号
        boolean result = true;
        if (InputValidator.isEmpty(phoneEdit, getResources().getString(R.string.modify_phonenumber_tips)))
            result = false;
        else {
            // 大陆的手机号
            if ("86".equals(countryLayout.getCountryCode())) {
                if (InputValidator.isMobileNumber(phoneEdit)) {
                    // 不为自己的　手机号码
                    if (InputValidator.isMyPhoneNumber(phoneEdit, phoneEdit.getText().toString().trim()))
                        result = false;
                } else
                    result = false;
                // 其他国家手机号
            } else {
                {
                    String phoneNumber = "00" + countryLayout.getCountryCode() + phoneEdit.getText().toString().trim();
                    if (InputValidator.isCountryMobileNumber(phoneEdit)) {
                        // 不为自己的　手机号码
                        if (InputValidator.isMyPhoneNumber(phoneEdit,
                                phoneNumber))
                            result = false;
                    } else
                        result = false;
                }
            }
        }
        return result;
    }

    /**
     * True when the code field is not empty; the tip string is handed to the validator for the
     * empty case.
     */
    private boolean isCodeEntered() {
        String error_tips = getResources().getString(R.string.input_binding_code);
        return !InputValidator.isEmpty(codeEdit, error_tips);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown worker so it does not keep ticking after the activity is gone.
        smsSender.destroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Posts through timerHandler, so the button text is changed on the handler's thread even when
     * a countdown callback calls this from elsewhere.
     */
    private void showCountdown(int seconds) {
        final Message message = timerHandler.obtainMessage();
        message.what = 1;
        message.arg1 = seconds;
        message.arg2 = 0;
        timerHandler.sendMessage(message);
    }

    /**
     * Same hand-off as showCountdown, for the end of the countdown.
     */
    private void resetGetCodeButton() {
        Message message = timerHandler.obtainMessage();
        message.what = 2;
        timerHandler.sendMessage(message);
    }

    /**
     * Restores the button and unlocks the phone field so a different number can be entered.
     */
    private void enableResend() {
        getCodeButton.setTextColor(Color.parseColor("#808080"));
        getCodeButton.setText(getResources().getString(R.string.resend_btn));
        getCodeButton.setBackgroundResource(R.drawable.button_solid_background);
        getCodeButton.setClickable(true);
        phoneEdit.setEnabled(true);
        phoneEdit.setFocusableInTouchMode(true);
        phoneEdit.setFocusable(true);
    }

    /**
     * Locks the phone field while a code is pending; the starting text of 60 matches the
     * CountdownHandler length.
     */
    private void disableResend() {
        getCodeButton.setFocusable(false);
        getCodeButton.setTextColor(Color.parseColor("#a4a4a4"));
        getCodeButton.setBackgroundResource(R.drawable.button_solid_background);
        getCodeButton.setText(60 + getResources().getString(R.string.x_seconds_send_again_resetpassed));
        getCodeButton.setClickable(false);
        phoneEdit.setEnabled(false);
        phoneEdit.setFocusable(false);
        phoneEdit.setFocusableInTouchMode(false);

    }

    /**
     * Runs on an EventBus background thread because requestSmsCode blocks on the server reply. The
     * result is null on failure, "success", or an error message to show.
     */
    public void onEventAsync(GetSmsCodeEvent event) {
        String result = requestSmsCode();
        if (result == null) {
            Logger.d(TAG, "get failed ...");
        } else if (result.equals("success")) {
            Logger.d(TAG, "success , reqId :" + smsSession.getReqId());
        } else {
            Logger.d(TAG, "error happen :" + result);
        }
        EventBus.getDefault().post(new SendCodeResultEvent(result));

    }

    /**
     * Same pattern as the code request, but for submitting the code.
     */
    public void onEventAsync(SetSecurityPhoneEvent event) {
        String result = submitSecurityPhone(event.getSmsCode(), event.getReqId());
        if (result == null) {
            Logger.d(TAG, "set failed ...");
        } else if (result.equals("success")) {
            Logger.d(TAG, "set security phone success");
        } else {
            Logger.d(TAG, "error happen :" + result);
        }
        EventBus.getDefault().post(new SetPhoneResultEvent(result));
    }

    public void onEventMainThread(SetPhoneResultEvent event) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Null means no connection, a timeout, a send error or an unsuccessful reply; a
        // non-"success" string is shown as the server's message.
        if (event.getResult() == null) {
            Toast.makeText(context,
                    getString(R.string.set_security_phone_failed), Toast.LENGTH_SHORT).show();
        } else if ("success".equals(event.getResult())) {
            Toast.makeText(context,
                    getString(R.string.set_security_phone_success), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            // securityPhone is the number the code was requested for, which the bind click has
            // confirmed still matches the input.
            intent.putExtra("SecurityPhone", securityPhone);
            setResult(RESULT_OK, intent);
            finish();

        } else {
            Toast.makeText(context,
                    event.getResult(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * On success this enables binding, locks the number and starts a 60-second countdown whose
     * ticks and end go through showCountdown and resetGetCodeButton.
     */
    public void onEventMainThread(SendCodeResultEvent event) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (event.getResult() == null) {
            Toast.makeText(context,
                    getString(R.string.server_excp_sms_send_fail_retry_later), Toast.LENGTH_SHORT).show();
        } else if ("success".equals(event.getResult())) {
            Toast.makeText(context,
                    getString(R.string.sms_verification_code_send_success), Toast.LENGTH_SHORT).show();
            disableResend();
            bindButton.setEnabled(true);
            bindButton.setBackgroundResource(R.drawable.btn_positive_selector);
            CountdownListener countdownListener = new CountdownListener() {
                @Override
                public void onTick(int seconds) {
                    showCountdown(seconds);
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onEnd() {
                    resetGetCodeButton();
                }

            };
            // onCancel is empty, so a cancelled countdown leaves the button locked.
            CountdownHandler handler = new CountdownHandler(60, countdownListener);
            smsSender.addHandler(handler);

        } else {
            Toast.makeText(context,
                    event.getResult(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns null when there is no connection, when no reply arrives, or when the reply is not
     * successful; returns "success" after storing the server's PhoneRequest; or returns an error
     * text for send failures and error replies.
     */
    private String requestSmsCode() {

        String result = null;
        String countryCode = countryLayout.getCountryCode();
        if ("86".equals(countryCode)) {
            // Updated before the connection check, so even a failed request changes the number
            // that a later bind is compared against.
            securityPhone = phoneEdit.getText().toString().trim();
        } else {
            securityPhone = "00" + countryCode + phoneEdit.getText().toString().trim();
        }
        // The request variant passes null code and request id with the final flag true, while
        // submitSecurityPhone passes a code, an id and false.
        SetSecurityPhoneIQ iq = new SetSecurityPhoneIQ(UserManager.getInstance().getUserMe().getJID(), securityPhone, null, null, true);
        XMPPConnection connection = ConnectionManager.getInstance().getConnection();
        if (connection == null) {
            Logger.w(TAG, "connection is null get sms code failed");
            return result;
        }
        // The collector is created before sending so a fast reply cannot be missed; every path
        // cancels it.
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
        try {
            // 发送请求
            connection.sendStanza(iq);
        } catch (Exception e) {
            e.printStackTrace();
            collector.cancel();
            Logger.w(TAG, "encounter excp(fail) when  get sms code");
            result = AppContext.get().getString(R.string.net_err_op_failed);
            return result;
        }

        Stanza stanza = null;
        SetSecurityPhoneIQ response;
        try {
            // nextResult returns null on timeout, which leads to the null-response branch below.
            stanza = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            response = (SetSecurityPhoneIQ) stanza;
            collector.cancel();
            // 等到服务器响应了，就取消这个等待队列
        } catch (Exception e) {
            collector.cancel();
            e.printStackTrace();
            // A reply that is not a SetSecurityPhoneIQ fails the cast and is read as a plain IQ
            // error. For internal_server_error the condition text is parsed as JSON and its
            // "description" is returned, for example {"description":"too many"} gives "too many";
            // if parsing fails, the raw text is returned.
            if (e instanceof java.lang.ClassCastException) {
                IQ iqError = ((IQ) stanza);
                if (iqError.getError().getCondition() == XMPPError.Condition.internal_server_error) {
                    String errorText = iqError.getError().getConditionText();
                    Logger.w(TAG, "get sms code error text:" + errorText);
                    try {
                        JSONObject errMsg = JSONObject.parseObject(errorText);
                        return errMsg.getString("description");
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    return errorText;
                } else {
                    return iqError.getError().getConditionText();
                }

            } else {
                Logger.w(TAG, "encounter excp(fail) when get sms code result");
                return result;
            }
        }
        if (response == null) {
            Logger.w(TAG, "response is null when  get sms code");
            return result;
        }
        if (response.isSuccess()) {
            //IQ获取成功
            smsSession = response.getSecurityPhone();
            result = "success";
        }
        return result;
    }

    /**
     * Same result contract as requestSmsCode: null, "success", or an error text to show.
     */
    private String submitSecurityPhone(String smsCode, String reqId) {

        String result = null;
        // Uses the number stored by the request step, not the current input.
        SetSecurityPhoneIQ iq = new SetSecurityPhoneIQ(UserManager.getInstance().getUserMe().getJID(), securityPhone, smsCode, reqId, false);
        XMPPConnection connection = ConnectionManager.getInstance().getConnection();
        if (connection == null) {
            Logger.w(TAG, "connection is null set security phone failed");
            return result;
        }
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
        try {
            // 发送请求
            connection.sendStanza(iq);
        } catch (Exception e) {
            e.printStackTrace();
            collector.cancel();
            Logger.w(TAG, "encounter excp(fail) when  set security phone");
            result = AppContext.get().getString(R.string.net_err_op_failed);
            return result;
        }

        Stanza stanza = null;
        SetSecurityPhoneIQ response;
        try {
            stanza = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            response = (SetSecurityPhoneIQ) stanza;
            collector.cancel();
            // 等到服务器响应了，就取消这个等待队列
        } catch (Exception e) {
            collector.cancel();
            e.printStackTrace();
            if (e instanceof java.lang.ClassCastException) {
                IQ iqError = ((IQ) stanza);
                // For an error IQ the child XML goes through ErrorTextParser and the JSON
                // "description" is returned. If either step fails, the code falls through to the
                // error's condition text.
                if (iqError.getType() == IQ.Type.error) {
                    String errorText = null;
                    try {
                        errorText = ErrorTextParser.parseErrorText(iqError.getChildElementXML().toString());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    Logger.w(TAG, "set security phone error text:" + errorText);
                    try {
                        JSONObject errMsg = JSONObject.parseObject(errorText);
                        return errMsg.getString("description");
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                result = iqError.getError().getConditionText();
                Logger.w(TAG, "set security phone error text:" + result);
                return result;
            } else {
                Logger.w(TAG, "encounter excp(fail) when set security phone result");
                return result;
            }
        }
        if (response == null) {
            Logger.w(TAG, "response is null when  set security phone");
            return result;
        }
        if (response.isSuccess()) {
            //IQ获取成功
            PrivateInfoManager.getInstance().setSecurityPhone(smsSession.getmPhoneNum());
            SyncManager.getSingleton().updateSyncInfo("my_private_info",
                    response.getVersionCode());
            result = "success";
        }
        return result;
    }

    private void hideKeyboard(IBinder token) {
        // A null token means nothing had focus, so there is no keyboard to hide.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void onEventMainThread(SecurityStateChangedEvent event) {
        User UserMe = UserManager.getInstance().getUserMe();
        // Finishes only when the current user now has a non-blank security phone; otherwise the
        // screen stays open.
        if (UserMe == null || UserMe.getSecurityPhone() == null || UserMe.getSecurityPhone().trim().isEmpty()) {
            return;
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                //如果是选择国家
                case 25:
                    // Only the displayed text is changed here, from the "countryName" and
                    // "countryNumber" extras.
                    if (data != null) {

                        String countryName = data.getStringExtra("countryName");
                        String phoneCode = data.getStringExtra("countryNumber");

                        countryLayout.setmCountryCurrentText(countryName + "(+" + phoneCode + ")");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Marker event with no data; it triggers the async code request.
     */
    public class GetSmsCodeEvent {
    }

    /**
     * Carries requestSmsCode's result (null, "success" or a message) to the main-thread handler.
     */
    public class SendCodeResultEvent {
        private String result;

        public SendCodeResultEvent(String result) {
            super();
            this.result = result;
        }


        public String getResult() {
            return result;
        }

    }

    /**
     * Carries submitSecurityPhone's result back to the main thread, with the same three cases.
     */
    public class SetPhoneResultEvent {
        private String result;

        public SetPhoneResultEvent(String result) {
            super();
            this.result = result;
        }


        public String getResult() {
            return result;
        }

    }

    /**
     * Captures the code and request id at click time so the async handler does not read the views.
     */
    public class SetSecurityPhoneEvent {
        String smsCode;
        private String reqId;

        public SetSecurityPhoneEvent(String smsCode, String reqId) {
            super();
            this.smsCode = smsCode;
            this.reqId = reqId;
        }

        public String getSmsCode() {
            return smsCode;
        }

        public String getReqId() {
            return reqId;
        }


    }
}
