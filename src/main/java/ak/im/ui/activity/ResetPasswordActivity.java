/*
 * Runs a three-step password reset over HTTP. When the user asks for an SMS code, a background
 * task fetches a request id from the server and then posts that id with the username, which
 * triggers the SMS. The confirm button then posts the id, the typed code and the URL-encoded new
 * password. Fields carry state between the steps: the SMS task writes reqId, userPhone and
 * smsReturnCode, and the submit path reads them. Both network steps are AsyncTasks that share one
 * ConfirmDialog and swap its content between a progress layout and a result layout. After a
 * successful SMS send, an RxJava countdown keeps the resend link disabled.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import app.im.R;
import ak.im.listener.NoDoubleClickListener;
import app.im.module.ServerConfig;
import app.im.sdk.manager.AppConfigManager;
import app.im.ui.view.ClearEditText;
import app.im.ui.view.CountryRelativeLayout;
import app.utils.AKeyChatUtils;
import app.utils.HttpUrlTools;
import app.utils.InputValidator;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.rx.BaseObserver;
import ak.view.ConfirmDialog;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 用户在修改密码界面输入用户名，点击获取短信请求，服务器返回request id，然后客户端发送请求，包括两个值request id和这个用户名
 */
public class ResetPasswordActivity extends SwipeBackActivity {
    /**
     * Replaced in onCreate with the fully qualified class name, so log tags differ from this
     * initial value.
     */
    private String TAG = "ResetPasswordActivity";
    private Context context;
    private Button ensureButton = null;
    private CountryRelativeLayout countryLayout;

    private ClearEditText userNameEdit;

    private ClearEditText verifyCodeEdit; // 验证码编辑框

    private TextView getSmsCodeText;
    private ClearEditText pwdEdit;
    private ClearEditText pwdAgainEdit;

    private ConfirmDialog progressDialog;
    private View progressView;
    private TextView progressTitle;
    private View cacheDialogView;
    private ImageView dialogImage;
    private TextView dialogTotal;

    /**
     * Holds the username in the server's form, produced by getNameByCellphone. requestSmsCode sets
     * it, the SMS task sets it again on its worker thread, and after a successful reset it is
     * saved as the configured username.
     */
    private String userPhone = null;//用户名、分机号、手机号
    /**
     * Written by SmsCodeTask on a background thread. While it is null or empty, isSmsCodeValid
     * blocks submission. It is sent as the reqid parameter in both the SMS request and the final
     * submit.
     */
    private String reqId = null;
    /**
     * Start value of the resend countdown. The emitter counts from this value down to 0 inclusive,
     * so 60 gives 61 ticks about one second apart.
     */
    private int countdownSeconds = 60;
    private Disposable countdownDisposable;
    /**
     * Stays -1 until an SMS request parses a response. It is reset to -1 just before each final
     * parse, and isSmsCodeValid reads it.
     */
    private int smsReturnCode = -1;	//获取验证码返回值

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this call comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.reset_password_layout);
        TAG = this.getClass().getName();
        initViews();
    }

    protected void initViews() {
        initDialogs();
        userNameEdit = findViewById(R.id.reset_user_name);
        verifyCodeEdit = findViewById(R.id.verify_code_edit_text);
        pwdEdit = findViewById(R.id.pwd_txt);
        pwdAgainEdit = findViewById(R.id.pwd_txt_again);
        ensureButton = findViewById(R.id.ensure_reset_psd_btn);
        getSmsCodeText = findViewById(R.id.get_sms_code_txt);
        countryLayout = findViewById(R.id.country_relative_layout);
        String username = null;
        // The field is prefilled only when both a stored username and a stored country code exist.
        // For code 86 the username goes straight to getCellphoneByName. For any other code, every
        // occurrence of "00" plus the code is removed first: with code 44, "0044123" becomes
        // "123".
        if(AppConfigManager.getInstance().getUsername() != null && AppConfigManager.getInstance().getCountryCode() != null) {
            if("86".equals(AppConfigManager.getInstance().getCountryCode())){
                username = StringUtils2.getCellphoneByName(AppConfigManager.getInstance().getUsername());
            }else {
                username = StringUtils2.getCellphoneByName(AppConfigManager.getInstance().getUsername().replace("00"+AppConfigManager.getInstance().getCountryCode(),""));
            }
        }
        // The country is shown always (86 on a fresh install).
        String countryCode = AppConfigManager.getInstance().getCountryCode();
        // The label is shown as name plus "(+code)", for example "X(+44)" for code 44.
        if(countryCode != null) {
            String name = AKApplication.getCountryName(countryCode);
            countryLayout.setmCountryCurrentText(name + "(+" + countryCode + ")");
        }
        userNameEdit.setText(username);

        getSmsCodeText.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Focus moves to the code field before the request starts, so the user can type
                // the code once it arrives.
                verifyCodeEdit.requestFocus();
                requestSmsCode();
            }
        });
        ensureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The && chain short-circuits in the order phone, SMS code, password, so only the
                // first failing field shows an error.
                if (isPhoneValid() && isSmsCodeValid() && isPasswordValid()) {
                    StringBuilder paramSb = new StringBuilder();
                    // The form body is reqid=…&smscode=…&password=…. Only the password is
                    // URL-encoded; reqId and the trimmed code are appended as they are.
                    paramSb.append("reqid=").append(reqId).append("&");
                    paramSb.append("smscode=").append(verifyCodeEdit.getText().toString().trim()).append("&");
                    try {
                        paramSb.append("password=" + (URLEncoder.encode(pwdEdit.getText().toString(), "utf-8")));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Logger.i(TAG,"modify password data");
                    String ip = AppConfigManager.getInstance().getServer().getAppSrvHost();
                    int port = AppConfigManager.getInstance().getServer().getAppSrvPort();
                    // The URL is the prefix from getSvrUrltype, then host:port, then the submit
                    // path. All three values come from the current server config.
                    String url = AppConfigManager.getInstance().getServer().getSvrUrltype() + ip+":"+port + "/app/reset_pwd_submit";
                    new ResetPasswordTask().execute(new String[]{url, paramSb.toString()});
                }
            }
        });
        // The chosen country comes back through onActivityResult, which updates the label.
        countryLayout.setOnClickListener(v -> AKeyChatUtils.startSelectCountry(this));

        findViewById(R.id.title_back_btn).setOnClickListener(v -> finish());
    }

    /**
     * Builds the single ConfirmDialog and both of its content views: a horizontal progress layout
     * with a title, and a result layout with an image and a text. The tasks swap between these
     * views on the same dialog with setView.
     */
    private void initDialogs() {
        progressDialog = new ConfirmDialog(this);
        progressDialog.setCanceledOnTouchOutside(true);
        progressView = LayoutInflater.from(this).inflate(R.layout.dialog_progressbar_hor, null);
        progressTitle = progressView.findViewById(R.id.progressbar_title);
        cacheDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_clearcache, null);
        dialogImage = cacheDialogView.findViewById(R.id.dialog_img);
        dialogTotal = cacheDialogView.findViewById(R.id.dialog_total);
    }

    /**
     * Validation uses the code currently held by countryLayout, not the stored config code used
     * for prefilling. Code 86 uses the mobile-number check; every other code uses the country
     * mobile check.
     */
    private boolean isPhoneValid() {
        if("86".equals(countryLayout.getCountryCode())) {
            return InputValidator.isMobileNumber(userNameEdit);
        }else {
            return InputValidator.isCountryMobileNumber(userNameEdit);
        }
    }

    /**
     * Returns true only when the SMS service is supported and every check passes. The checks run
     * in this order: a request id exists, the last SMS return code is not 65544, the code is not
     * empty, and the code has at least 4 characters. For example, "123" fails the length check.
     * When the service is unsupported, the method returns false without setting any error.
     */
    private boolean isSmsCodeValid() {
        boolean smsSupported = AppConfigManager.isSupportSmsService();
        boolean result = false;
        if (smsSupported) {
            if (TextUtils.isEmpty(reqId)) {
                showSmsCodeError(StringUtils2.getStrByResId(R.string.pls_get_sms_ver_code));
            } else if (smsReturnCode==65544) {
                userNameEdit.setFocusable(true);
                userNameEdit.requestFocus();
                userNameEdit.setError(StringUtils2.getStrByResId(R.string.pls_check_your_username));
            } else if (TextUtils.isEmpty(verifyCodeEdit.getText().toString())) {
                showSmsCodeError(StringUtils2.getStrByResId(R.string.sms_ver_code_not_null));
            } else if (verifyCodeEdit.getText().toString().length() < 4) {
                showSmsCodeError(StringUtils2.getStrByResId(R.string.sms_ver_code_is_illegal));
            } else {
                result = true;
            }
        }
        return result;
    }
    /**
     * Takes focus before setting the error, so the error popup appears on the code field.
     */
    private void showSmsCodeError(String msg){
        verifyCodeEdit.setFocusable(true);
        verifyCodeEdit.requestFocus();
        verifyCodeEdit.setError(msg);
    }
    /**
     * When the two entries differ, the error is set on the second field. When they match,
     * checkAKPwd alone decides the result.
     */
    private boolean isPasswordValid() {
        boolean result = false;
        String psd = pwdEdit.getText().toString();
        String psdAgain = pwdAgainEdit.getText().toString();
        if (!psd.equals(psdAgain)) {
            pwdAgainEdit.setFocusable(true);
            pwdAgainEdit.requestFocus();
            pwdAgainEdit.setError(getResources().getString(R.string.twice_password_is_different));
        } else {
            result = AKeyChatUtils.checkAKPwd(psd);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Disposing the countdown stops its emitter loop, which checks isDisposed on each pass,
        // and stops UI updates after the activity is gone.
        if (countdownDisposable != null) {
            countdownDisposable.dispose();
        }
        super.onDestroy();
    }

    /**
     * The constructor runs on the UI thread at creation time, so the progress view is set on the
     * dialog before onPreExecute shows it.
     */
    private class ResetPasswordTask extends AsyncTask {
        ResetPasswordTask() {
            getProgressDialog().setView(progressView);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getProgressDialog().show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return submitReset((String[]) params);
        }

        /**
         * Returns "ok" when return_code is 0. Otherwise it returns the server's description, the
         * check_connection text for the "conn_excp" sentinel, or an empty string when the request
         * or parsing throws. return_code is read before description, so if description is missing
         * but return_code is 0, the result is still "ok".
         */
        protected String submitReset(String... params) {
            String errorMsg = "";
            int return_code = -1;//返回结果
            try {
                Logger.i(TAG,"before send modify step 3");
                String strResult = HttpUrlTools.sendHttpsPost(params[0], params[1]);
                Logger.i(TAG,"after send modify step 3,result:" + strResult);
                // "conn_excp" is the marker string sendHttpsPost returns in place of a response
                // body.
                if (strResult != null && strResult.equals("conn_excp")) {
                    errorMsg = getString(R.string.check_connection);
                } else {
                    // If the body is null or not a JSON object, the exception is caught below,
                    // return_code stays -1 and errorMsg stays empty.
                    JSONObject resultJson = (JSONObject) new JSONTokener(strResult).nextValue();
                    return_code = resultJson.getInt("return_code");
                    errorMsg = resultJson.getString("description");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (return_code == 0) {
                errorMsg = "ok";
            }
            return errorMsg;
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResetResult((String) o);
        }

        /**
         * A null or empty result is mapped to the generic server-error text. On "ok",
         * setEffective(false) marks the server config stale, so the next SmsCodeTask runs
         * discovery again before requesting an id.
         */
        protected void handleResetResult(String result) {
            super.onPostExecute(result);
            if (result == null || result.equals("")) {
                result = getString(R.string.server_error_try_later);
            }
            Logger.i(TAG,"reset password result:");
            if (result.equals("ok")) {
                getProgressDialog().setView(cacheDialogView);
                getProgressDialog().dismiss();
                showToast(getString(R.string.password_reset_success));
                AppConfigManager.getInstance().getServer().setEffective(false);
                finish();
                AppConfigManager.getInstance().setUsername(userPhone);
            } else {
                getProgressDialog().dismiss();
                showToast(result);
            }
        }
    }

    /**
     * Recreates the dialog and both content views when the dialog field is null, so the tasks
     * never get a null dialog.
     */
    private ConfirmDialog getProgressDialog() {
        if (progressDialog == null) {
            initDialogs();
        }
        return progressDialog;
    }

    private class SmsCodeTask extends AsyncTask {
        /**
         * Written on the worker thread and read in onPostExecute on the UI thread to pick the
         * toast text.
         */
        String errorDesc = null;

        private SmsCodeTask() {
            progressTitle.setText(getString(R.string.load_group_ing));
            getProgressDialog().setView(progressView);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getProgressDialog().show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchRequestIdAndSend((String[]) params);
        }

        /**
         * Return values: -1 when discovery yields no observable or the request-id fetch yields no
         * bytes; 3 when the SMS post returns an empty body; 2 when it returns "conn_excp";
         * otherwise the return_code parsed from the last response, or -1 if parsing fails.
         */
        protected Integer fetchRequestIdAndSend(String... params){
            int return_code = -1;
            ServerConfig serverConfig = AppConfigManager.getInstance().getServer();
            // Discovery runs only when there is no server config or the config is marked not
            // effective. The observer ignores values and only prints errors, and the code
            // continues without checking whether discovery succeeded.
            if(serverConfig == null || !serverConfig.isEffective()){
                Observable<ServerConfig> discoverObserver = AppConfigManager.getInstance().startDiscover(ServerConfig.getDiscoverUrl(),true,true);
                if(discoverObserver==null){//服务器无法连接
                    errorDesc = context.getString(R.string.server_cant_access);
                    return -1;
                }
                discoverObserver.subscribe(new BaseObserver<ServerConfig>() {
                    @Override
                    public void onNext(ServerConfig value) {}

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
            }
            String strResult = null;
            String strUrl = getReqIdUrl() ;

            Logger.i(TAG,"send http resqust socket:"+strUrl+",params[0]:"+params[0]);
            // getReqIdUrl always starts with "https", so this branch always runs and a null buffer
            // always ends the task with -1.
            if (strUrl.startsWith("https")) {
                byte[] buffer = HttpUrlTools.getBytesFromHttpsUrl(strUrl, 5000, AppConfigManager.getInstance().getAccessToken());
                if (buffer == null) {//服务器无法连接
                    errorDesc = context.getString(R.string.server_cant_access);
                    return return_code;
                }
                strResult = new String(buffer);
            }
            Logger.i(TAG,"get request id result:" + strResult);

            // If parsing fails here, return_code stays -1, no SMS post is made, and the second
            // parse below reads this same response again.
            JSONTokener jsonTokener = new JSONTokener(strResult);
            JSONObject jsonObj;
            try {
                jsonObj = (JSONObject) jsonTokener.nextValue();
                return_code = jsonObj.getInt("return_code");
                reqId = jsonObj.getString("reqid");
                errorDesc = jsonObj.getString("description");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The SMS post carries reqid=…&username=…, with the username taken from params[0]. The
            // URL uses the configured prefix, not the fixed https prefix used for the request id.
            if (return_code == 0) {
                StringBuilder paramSb = new StringBuilder();
                paramSb.append("reqid=").append(reqId).append("&");
                paramSb.append("username=");
                userPhone = params[0];
                paramSb.append(userPhone);
                String ip = AppConfigManager.getInstance().getServer().getAppSrvHost();
                int port = AppConfigManager.getInstance().getServer().getAppSrvPort();
                String url = AppConfigManager.getInstance().getServer().getSvrUrltype() + ip+":"+port+"/app/reset_pwd_req";
                // Preset so that if sendHttpsPost throws, the second parse fails and smsReturnCode
                // ends as -1.
                strResult = "exception";
                try {
                    Logger.i(TAG,"send request id and user name:" + paramSb.toString()+" url :"+url);
                    strResult = HttpUrlTools.sendHttpsPost(url, paramSb.toString());
                    // These early returns come before smsReturnCode is reset, so in these cases
                    // the field keeps its value from the previous request.
                    if(TextUtils.isEmpty(strResult)) {
                        return 3;
                    }else if(strResult.equals("conn_excp")){
                        return 2;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Logger.i(TAG,"send request id and user name, result:" + strResult);
            } else if (return_code == 1) {
                //服务器错误
                runOnUiThread(() -> Toast.makeText(context, getString(R.string.server_error_try_later), Toast.LENGTH_SHORT).show());
            }
            // Parses the SMS response when the post was made, and otherwise the request-id
            // response still held in strResult.
            JSONTokener jsonTokener2 = new JSONTokener(strResult);
            JSONObject jsonObj2;
            smsReturnCode = -1;
            try {
                jsonObj2 = (JSONObject) jsonTokener2.nextValue();
                smsReturnCode = jsonObj2.getInt("return_code");
                errorDesc = jsonObj2.getString("description");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return smsReturnCode;
        }

        @Override
        protected void onPostExecute(Object o) {
            handleSmsResult((Integer) o);
        }

        /**
         * A result of 0 swaps the dialog to the success view and starts the countdown; the
         * countdown dismisses the dialog later. Any other result dismisses the dialog at once and
         * picks a toast: 1 shows the description, 2 a connection message, 3 a verification
         * failure, and other codes the description or a fallback. A description containing "user
         * is not registered" is replaced by a localized text.
         */
        protected void handleSmsResult(Integer result) {
            if (result==0) {
                dialogTotal.setText(getString(R.string.sms_verification_code_send_success));
                getProgressDialog().setView(cacheDialogView);
                startCountdown();
            } else {
                getProgressDialog().dismiss();
                if(result == 1){
                    if (errorDesc == null) {
                        Logger.i(TAG,"send fail,description is null");
                        showToast(getString(R.string.server_error_try_later));
                    }else {
                        Logger.i(TAG,"send fail,description is:"+errorDesc);
                        if(errorDesc.contains("user is not registered")){
                            showToast(getString(R.string.user_do_not_register));
                        }else {
                            showToast(errorDesc);
                        }
                    }
                }else if(result == 2){
                    showToast(getString(R.string.check_connection));
                }else if(result == 3){
                    showToast(getString(R.string.varified_verf_code_fail));//验证码错误
                }else if (errorDesc != null && errorDesc.equals("")) {
                    showToast(getString(R.string.server_error_try_later));
                } else {
                    if(errorDesc != null && errorDesc.contains("user is not registered")){
                        showToast(getString(R.string.user_do_not_register));
                    }else if(TextUtils.isEmpty(errorDesc)){
                        showToast("短信验证码发送失败,请检查手机号码是否正确");
                    }else{
                        showToast(errorDesc);
                    }
                }
            }
            Logger.i(TAG,"send request id result:" + result);
            // Runs for every result and undoes the locking done in requestSmsCode, so the user can
            // edit the number and submit again.
            ensureButton.setBackgroundResource(R.drawable.btn_positive_unpress);
            ensureButton.setClickable(true);
            userNameEdit.setEnabled(true);
            super.onPostExecute(result);
        }
    }

    /**
     * 重置密码的时候发送的分机号、手机号
     */
    private void requestSmsCode() {
        // Builds the server username from the typed number. For code 86 the trimmed input is used
        // as is; otherwise "00" plus the code is prepended, so code 44 and "7700" give "00447700",
        // which then passes through getNameByCellphone.
        if(isPhoneValid()) {
            String cn_code = countryLayout.getCountryCode();
            if("86".equals(cn_code)) {
                userPhone = StringUtils2.getNameByCellphone(userNameEdit.getText().toString().trim());
            }else {
                userPhone = StringUtils2.getNameByCellphone("00" + cn_code + userNameEdit.getText().toString().trim());
            }
            // The task is constructed here on the UI thread because its constructor changes views.
            // The username field and confirm button stay locked until handleSmsResult unlocks
            // them.
            new SmsCodeTask().execute(new String[]{userPhone});
            ensureButton.setBackgroundResource(R.drawable.btn_positive_pressed);
            ensureButton.setClickable(false);
            userNameEdit.setEnabled(false);
            userNameEdit.setClearDrawableVisible(false);
        }
    }
    public String getReqIdUrl() {
        String ip = AppConfigManager.getInstance().getServer().getAppSrvHost();
        int port = AppConfigManager.getInstance().getServer().getAppSrvPort();
        // Always uses https with the current host and port, and ends in "?" with no query
        // parameters.
        return "https://" + ip+":"+port+ "/app/reset_pwd_req?";
    }

    /**
     * The emitter runs on an io thread and sleeps one second between values, and each value is
     * delivered on the main thread. doOnSubscribe stores the disposable so onDestroy can stop the
     * loop.
     */
    private void startCountdown() {
        BaseObserver o = new BaseObserver<Integer>() {
            @Override
            public void onNext(Integer value) {
                // The first value is countdownSeconds and the second is countdownSeconds - 1, so
                // the success dialog stays up for about one second before it is dismissed.
                if(value==countdownSeconds-1){
                    getProgressDialog().dismiss();
                }
                updateCountdown(value);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {

            }
        };
        Observable.create((ObservableEmitter<Integer> e) -> {
            // The loop checks isDisposed each iteration, so disposal stops emission within about
            // one sleep.
            for (int i = countdownSeconds; i >= 0 && !e.isDisposed(); i--) {
                e.onNext(i);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
            e.onComplete();
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(d -> countdownDisposable = d)
                .subscribe(o);

    }
    /**
     * seconds holds the whole seconds left; at 0 the resend link is enabled again.
     */
    private void updateCountdown(int seconds){
        // While seconds is above 0, the link shows the x_s_resend text with the count, is disabled
        // and dimmed to 0.6 alpha. At 0 the original text, the enabled state and full alpha come
        // back.
        if(seconds>0) {
            getSmsCodeText.setText(String.format(getString(R.string.x_s_resend), seconds));
            getSmsCodeText.setEnabled(false);
            getSmsCodeText.setAlpha(0.6f);
        }else {
            getSmsCodeText.setText(getString(R.string.get_verify_code));
            getSmsCodeText.setEnabled(true);
            getSmsCodeText.setAlpha(1.0f);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with request code 25 and non-null data updates the label, using the
        // countryName and countryNumber extras.
        if(resultCode==RESULT_OK){
            switch (requestCode){
                case 25:
                {
                    if(data!=null){
                        String countryName = data.getStringExtra("countryName");
                        String countryNumber = data.getStringExtra("countryNumber");
                        countryLayout.setmCountryCurrentText(countryName + "(+" + countryNumber + ")");
                    }
                }
                default:
                    break;
            }
        }
    }
}
