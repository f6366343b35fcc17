/*
 * Drives a phone-number sign-up screen. It validates the fields of an ISignUpView, fetches an SMS
 * request id from an app server found through AppConfigManager discovery, runs a per-second
 * countdown, then checks the SMS code and posts the registration form. getSmsVerifyCode goes
 * through getSmsVerifyCodeObservable and getRequestId and stores the returned id in smsReqId.
 * startSignUp validates the fields and calls submitSignUp, which runs verifySmsCodeValidity and
 * doSignUp on an io thread and passes the resulting string to handleSignUpResult on the main
 * thread. The smsWaiting flag, smsReqId and countDownObserver are shared across these calls, and
 * cancelCountDownTimer or destroy disposes the countdown.
 */
package ak.presenter.impl;

import ak.crypto.Md5Util;
import ak.core.IdNoChecker;
import ak.core.SignUpView;
import ak.event.LoginRequestEvent;
import ak.rx.BaseObserver;

import app.im.R;
import app.im.module.AKHttpException;
import app.im.module.Organization;
import app.im.module.ServerConfig;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.UserManager;
import ak.im.ui.view.contract.ISignUpView;
import app.utils.AKeyChatUtils;
import app.utils.EventBusUtils;
import app.utils.HttpUrlTools;
import app.utils.Logger;
import app.utils.StringUtils2;

import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Keeps the view for its whole life. The success, error and countdown callbacks are moved to the
 * Android main thread with observeOn before they update widgets.
 */
public class SignUpPresenterImpl implements SignUpView {

    /**
     * Log tag passed to every Logger call in this class.
     */
    private String tag = "ISignUpPresenterImpl";

    private ISignUpView view;

    /**
     * Starting value of the countdown, which emits from this value down to 0 inclusive. With 60
     * that is 61 values, one per second.
     */
    private int countDownSeconds = 60;

    /**
     * True while a countdown runs, and getSmsVerifyCode refuses new requests while it is set. It
     * is written from an io thread when the countdown ends and read on the caller's thread, hence
     * volatile plus synchronized accessors.
     */
    private volatile boolean smsWaiting;

    /**
     * Request id from the server's last successful SMS send, null until then. startSignUp requires
     * it to be non-empty when the SMS service is supported, and submitSignUp overwrites it with
     * the id its chain produces.
     */
    private String smsReqId = null;

    /**
     * Sentinel results returned by doSignUp and matched in handleSignUpResult. Any other string is
     * treated as a server description and shown as a toast.
     */
    private final String signUpSuccessResult = "sign_up_success";

    /**
     * Observer of the running countdown, kept so cancelCountDownTimer can dispose it. Each
     * successful SMS request with SMS service support replaces it.
     */
    private BaseObserver<Integer> countDownObserver;

    private final String serverUnavailableResult = "server_unavailable";

    private final String signUpUnknownResult = "sign_up_unknow";

    private final String userExistResult = "sign_up_user_exist";

    /**
     * Organization set through setmOrgBean. When it is non-null, its id and department are copied
     * into both the local user and the sign-up builder.
     */
    private Organization orgBean;

    /**
     * id no check
     */
    private IdNoChecker idnoChecker;

    public SignUpPresenterImpl(ISignUpView view) {
        this.view = view;
        // The ID-number checker works on the same view, and checkIDNO delegates to it.
        this.idnoChecker = new IdNoCheckerImpl(view);
    }

    @Override
    public void setmOrgBean(Organization mOrgBean){
        this.orgBean = mOrgBean;
    }

    private synchronized void setSmsWaiting(boolean smsWaiting) {
        this.smsWaiting = smsWaiting;
    }

    private synchronized boolean isSmsWaiting() {
        return smsWaiting;
    }

    /**
     * Rejects only a null or empty phone number. The 11-character rule for mainland numbers is
     * applied separately in getSmsVerifyCode.
     */
    @Override
    public boolean checkAccount(){
        String account = this.view.getPhoneNumber();
        if (TextUtils.isEmpty(account)) {
            return false;
        }
        return true;
    }

    /**
     * Password rules live in AKeyChatUtils.checkAKPwd. When it returns false, startSignUp stops
     * with only a log line and shows no toast.
     */
    @Override
    public boolean checkPassword() {
        String password = this.view.getPassword();
        if (AKeyChatUtils.checkAKPwd(password)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean checkSmsVerifyCode() {
        String verifyCode = this.view.getSmsVerifyCode();
        if (TextUtils.isEmpty(verifyCode)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean checkNickname() {
        return !TextUtils.isEmpty(this.view.getNickname());
    }

    /**
     * Stores the dialing code globally, then shows the country name followed by the code wrapped
     * in bracket string resources. For example, name X and code 44 display as X, left bracket, 44,
     * right bracket.
     */
    @Override
    public void handleSelectCountry(String country, String code) {
        AppConfigManager.getInstance().setCountryCode(code);
        this.view.setCountry(country + StringUtils2.getStrByResId(R.string.left_bracket) +
                code + StringUtils2.getStrByResId(R.string.right_bracket));
    }

    /**
     * Always returns true, so the server guards in getSmsVerifyCode and startSignUp never stop the
     * flow.
     */
    @Override
    public boolean checkServer() {
        return true;
    }


    /**
     * Guards run in this order: server, pending countdown, empty phone, mainland length. A pending
     * countdown only logs, while a bad phone number shows a toast. The length check reads the
     * view's phone number, but the request is sent with the phoneNumber argument.
     */
    @Override
    public void getSmsVerifyCode(final String phoneNumber) {
        if (!checkServer()) {
            Logger.w(tag, "check server failed");
            return;
        }

        if (isSmsWaiting()) {
            Logger.w(tag, "is waiting sms code pls wait");
            return;
        }


        if (!checkAccount()) {
            this.view.showToastView(StringUtils2.getStrByResId(R.string.phone_should_not_be_null));
            return;
        }
        // The country code read here gates only the length check below. For 86 or +86 the phone
        // must be exactly 11 characters, so a 10-digit entry is rejected with the illegal-number
        // toast. Other codes get no length check.
        String countryCode = this.view.getCountryCode();

        /*验证手机号码*/
        if (("86".equals(countryCode) || "+86".equals(countryCode)) && this.view.getPhoneNumber().length() != 11) {
            this.view.showToastView(StringUtils2.getStrByResId(R.string.illegal_phone_number));
            return;
        }

        Logger.i(tag, "will send sms to this phone:" + phoneNumber);
        // The button is disabled before the network call, and both onNext and onError enable it
        // again.
        this.view.disableGetSMSCodeView();

        // The blocking request in getRequestId runs on an io thread, and its result or error is
        // delivered on the main thread.
        this.getSmsVerifyCodeObservable(phoneNumber).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<String>() {
            @Override
            public void onError(Throwable e) {
                view.enableGetSMSCodeView();
                // AKHttpException messages come from string resources or the server description in
                // getRequestId, so they are shown as they are. Any other error gets the generic
                // network-failure text.
                if (e instanceof AKHttpException) {
                    view.showToastView(e.getMessage());
                } else {
                    view.showToastView(StringUtils2.getStrByResId(R.string.net_err_op_failed));
                }
                if (e != null) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onComplete() {
            }

            @Override
            public void onNext(String smsReqId) {
                view.enableGetSMSCodeView();
                if (!TextUtils.isEmpty(smsReqId)) {
                    // Stored for the non-empty check in startSignUp and as the starting value of
                    // the submitSignUp chain.
                    SignUpPresenterImpl.this.smsReqId = smsReqId;
                    // Without SMS service support, the id is kept but no countdown starts, so
                    // smsWaiting stays false and another request is allowed at once.
                    if (!AppConfigManager.isSupportSmsService()) {
                        Logger.w(tag, "internal version return");
                        return;
                    }
                    // Set before the countdown starts so repeated taps are rejected during it. The
                    // emitter clears it after its loop ends.
                    setSmsWaiting(true);
                    countDownObserver = new BaseObserver<Integer>() {
                        @Override
                        public void onError(Throwable e) {
                            if (e != null) {
                                e.printStackTrace();
                            }
                            Logger.w(tag, "count down exception");
                        }


                        @Override
                        public void onComplete() {
                            Logger.i(tag, "on complete");
                        }

                        @Override
                        public void onNext(Integer integer) {
                            view.updateGetSmsCodeText(integer);
                        }
                    };

                    Observable.create(new ObservableOnSubscribe<Integer>(){
                        @Override
                        public void subscribe(ObservableEmitter<Integer> emitter) {
                            // Emits 60, 59, down to 0, sleeping one second after each value
                            // including 0, so completion comes about 61 seconds later. An
                            // interrupt breaks out early, and the code after the loop still
                            // completes the emitter and clears smsWaiting.
                            for (int i = countDownSeconds; i >= 0; i--) {
                                emitter.onNext(i);
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    break;
                                }
                            }
                            emitter.onComplete();
                            // Runs on the io thread after onComplete, so the flag is cleared only
                            // once the countdown loop has ended.
                            setSmsWaiting(false);
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(countDownObserver);
                } else {
                    /**
                     * the sms req id is null,means, it is something wrong, eg. let us say,the sms service is malfunction ,etc.
                     */
                    Logger.w(tag, "some unknow exception happen");
                    // An empty id with no error leaves smsReqId unchanged and starts no countdown.
                    view.showToastView(StringUtils2.getStrByResId(R.string.unkown_excp));
                }
            }
        });
    }

    @Override
    public Observable<String> getSmsVerifyCodeObservable(String phoneNumber) {
        return getRequestId(phoneNumber);
    }

    /**
     * A null discovery observable becomes an immediate error. Otherwise the map performs a
     * blocking HTTPS GET on whatever scheduler the subscriber chose, which is why both callers
     * subscribe on io.
     */
    @Override
    public Observable<String> getRequestId(final String phoneNumber) {
        Observable<ServerConfig> discoverServer = AppConfigManager.getInstance().startDiscover(ServerConfig.getDiscoverUrl(), true, true);
        if (discoverServer == null) {
            return Observable.error(new AKHttpException(StringUtils2.getStrByResId(R.string.net_err_op_failed)));
        }
        return discoverServer.map(new Function<ServerConfig, String>() {
            /**
             * https://ip:port/app/register_user
             */
            @Override
            public String apply(ServerConfig server) {
                StringBuilder httpsUrlBuilder = new StringBuilder();
                httpsUrlBuilder.append("https://");
                httpsUrlBuilder.append(server.getAppSrvHost());
                httpsUrlBuilder.append(":");
                httpsUrlBuilder.append(server.getAppSrvPort());
                httpsUrlBuilder.append("/app/register_user");
                httpsUrlBuilder.append("?");
                httpsUrlBuilder.append("username=");
                httpsUrlBuilder.append("u");
                httpsUrlBuilder.append(phoneNumber);
                Logger.d(tag, "get sms verf reqid url:" + httpsUrlBuilder.toString());
                byte[] bytes = HttpUrlTools.getBytesFromHttpsUrl(httpsUrlBuilder.toString(), 10000, null);
                int resultCode = -1;
                String description = null;
                String reqId = null;
                // No bytes means no usable reply, so the error carries a retry-later message for
                // the observer to show as a toast.
                if (bytes == null) {
                    Logger.d(tag, "get user:" + "u" + phoneNumber + " 's sms verf reqid failed,bytes is null");
                    throw new AKHttpException(StringUtils2.getStrByResId(R.string.server_excp_sms_send_fail_retry_later));
                } else {
                    String jsonString = new String(bytes);

                    JSONTokener jsonTokener = new JSONTokener(jsonString);

                    /*
                     * we parse the json data,which should like this:
                     * {"return_code":0,"description":"验证码发送成功","reqid":"f4e4822150734c5c9ff38ea7ba12990a"}
                     */
                    JSONObject jsonObj = null;
                    // Reads return_code, then description, then reqid. If only reqid is missing,
                    // description is already set and the catch does not throw. For example, with
                    // return_code 3 and description x, the code falls through to the non-zero
                    // branch and throws an AKHttpException with message x.
                    try {
                        jsonObj = (JSONObject) jsonTokener.nextValue();
                        resultCode = jsonObj.getInt("return_code");
                        description = jsonObj.getString("description");
                        reqId = jsonObj.getString("reqid");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (description == null) {
                            throw new AKHttpException(StringUtils2.getStrByResId(R.string.server_excp_sms_send_fail_retry_later));
                        }
                    }

                    // A non-zero code rethrows with the server's description as the message, which
                    // getSmsVerifyCode shows as a toast.
                    if (0 != resultCode) {
                        //a non-zero result code means the request failed on the server side.
                        Logger.i(tag, "we get return code not 0 in getting sms verification code,return code:" + resultCode
                                + ",des:" + description + ",reqid:" + reqId);
                        throw new AKHttpException(description);
                    } else {
                        Logger.i(tag, "we get return code " + " 0 in getting sms verification code,return code:" + resultCode
                                + ",des:" + description + ",reqid:" + reqId);
                        return reqId;
                    }
                }
            }
        });
    }

    /**
     * Synchronous HTTPS POST of reqid and smscode to the currently configured server, with no new
     * discovery. It returns success for return_code 0, the server description for other codes,
     * failure_server_excp for an empty response, and failure for parse errors. submitSignUp goes
     * on only when the result is exactly success. Any other value reaches handleSignUpResult,
     * matches no sentinel, and is shown as a toast.
     */
    @Override
    public String verifySmsCodeValidity(String reqId, String code) {
        StringBuilder httpsUrlBuilder = new StringBuilder();
        // https://ip:port/app/register_verify_smscode
        httpsUrlBuilder.append("https://");
        httpsUrlBuilder.append(AppConfigManager.getInstance().getServer().getAppSrvHost());
        httpsUrlBuilder.append(":");
        httpsUrlBuilder.append(AppConfigManager.getInstance().getServer().getAppSrvPort());
        httpsUrlBuilder.append("/app/register_verify_smscode");
        Logger.d(tag, "get sms verification code verifying result url:" + httpsUrlBuilder.toString());
        String postData = "reqid=" + reqId + "&smscode=" + code;
        Logger.i(tag, "before http post,its reqid is :" + reqId);
        String response = HttpUrlTools.sendHttpsPost(httpsUrlBuilder.toString(), postData);

        int resultCode = -1;
        String description = null;

        if (response == null || response.isEmpty()) {
            Logger.d(tag, "get verify result failed,bytes is null");
            return "failure_server_excp";
        } else {
            JSONTokener jsonTokener = new JSONTokener(response);

            /*
             * we parse the json data,which should like this:
             * {"return_code":0,"description":"验证码发送成功","reqid":"f4e4822150734c5c9ff38ea7ba12990a"}
             */
            JSONObject jsonObj = null;
            // A top-level JSON value that is not an object fails the cast with ClassCastException,
            // which the general Exception branch turns into failure.
            try {
                jsonObj = (JSONObject) jsonTokener.nextValue();
                resultCode = jsonObj.getInt("return_code");
                description = jsonObj.getString("description");
            } catch (JSONException e) {
                e.printStackTrace();
                return "failure";
            } catch (Exception e) {
                e.printStackTrace();
                return "failure";
            }
            if (0 != resultCode) {
                Logger.d(tag, "we get return code not 0 in getting sms verification code,return code:" + resultCode + ",des:" + description);
                return description;
            } else {
                Logger.d(tag, "we get return code " + " 0 in getting sms verification code,return code:" + resultCode + ",des:" + description);
                //good, the reqid and code is matched.
                return "success";
            }
        }
    }

    /**
     * Validation order: server, nickname, phone, SMS fields when supported, password, then
     * physical network. Only after every check passes is the view disabled and the animation
     * started, before submitSignUp runs.
     */
    @Override
    public void startSignUp() {
        if (!checkServer()) {
            Logger.w(tag, "check server failed-start-sign-up");
            return;
        }

        if (!checkNickname()) {
            this.view.showToastView(StringUtils2.getStrByResId(R.string.nickname_not_null));
            return;
        }

        if (!checkAccount()) {
            this.view.showToastView(StringUtils2.getStrByResId(R.string.phone_should_not_be_null));
            return;
        }

        /**
         *  the sms verify-code is only checked when the sms service is supported.
         */
        if (AppConfigManager.isSupportSmsService()) {
            // With the SMS service, an earlier successful getSmsVerifyCode is required. The code
            // must then be non-empty and at least 4 characters, so 123 is rejected as illegal.
            if (TextUtils.isEmpty(this.smsReqId)) {
                this.view.showToastView(StringUtils2.getStrByResId(R.string.pls_get_sms_ver_code));
                return;
            } else if (!checkSmsVerifyCode()) {
                this.view.showToastView(StringUtils2.getStrByResId(R.string.sms_ver_code_not_null));
                return;
            } else if (this.view.getSmsVerifyCode().length() < 4) {
                this.view.showToastView(StringUtils2.getStrByResId(R.string.sms_ver_code_is_illegal));
                return;
            }
        }

        if (!checkPassword()) {
            Logger.w(tag, "password check failed");
            return;
        }

        if (!AKeyChatUtils.isNetWorkAvailableInPhysical()) {
            this.view.showToastView(StringUtils2.getStrByResId(R.string.have_not_accessiable_network));
            return;
        }
        view.disableSignUpView();
        view.startSignUpAnimation();
        ConnectionManager.setmLoginCode(200);
        submitSignUp();
    }

    private void submitSignUp() {
        // View values are read on the calling thread before the chain is built. The username is u
        // plus the phone number, and the jid is derived from that username.
        final String nickname = this.view.getNickname();
        final String password = this.view.getPassword();
        final String username = "u" + this.view.getPhoneNumber();
        final String jid = StringUtils2.getJidByCellphone(username);
        Observable<String> smsCodeObservable = null;
        // With the SMS service, the chain starts from the stored smsReqId. Without it, a fresh
        // request id is fetched here after stripping the prefix: splitting u13800138000 on u
        // yields 13800138000 at index 1.
        if (AppConfigManager.isSupportSmsService()) {
            smsCodeObservable = Observable.create(new ObservableOnSubscribe<String>() {
                @Override
                public void subscribe(ObservableEmitter<String> emitter){
                    emitter.onNext(smsReqId);
                    emitter.onComplete();
                }
            });
        } else {

            smsCodeObservable = this.getSmsVerifyCodeObservable(username.split("u")[1]);
        }
        smsCodeObservable.flatMap(new Function<String, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(final String reqId) {

                // Writes the chain's id back to the field, so the verification below always uses
                // the id this chain produced.
                smsReqId = reqId;
                // Credentials and the local user profile are set before the SMS code is verified,
                // so they are already changed when verification fails.
                AppConfigManager.getInstance().setUsername(username);
                AppConfigManager.getInstance().setPassword(password);
                User user = UserManager.getInstance().getUserMe();
                user.setName(username);
                user.setJID(jid);
                user.setGender(view.getGender());
                user.setNickName(nickname);
                if (null != orgBean) {
                    if (!StringUtils2.isEmptyString(orgBean.getmId())) {
                        // The department id is parsed as a long from orgBean.id whenever getmId is
                        // non-empty. A non-numeric id throws NumberFormatException inside flatMap,
                        // which reaches onError.
                        user.setmDepartment(Long.parseLong(orgBean.id));
                    }
                    user.setmGroup(orgBean.department);
                }
                return Observable.create(new ObservableOnSubscribe<String>() {
                    @Override
                    public void subscribe(ObservableEmitter<String> emitter){
                        // Runs on the io thread. A result other than success is emitted as the
                        // sign-up result, so handleSignUpResult shows it verbatim.
                        String smsCodeVerifyResult = verifySmsCodeValidity(smsReqId, view.getSmsVerifyCode());
                        if (!"success".equals(smsCodeVerifyResult)) {
                            Logger.w(tag, "sms code verify failed:" + smsCodeVerifyResult);
                            emitter.onNext(smsCodeVerifyResult);
                            emitter.onComplete();
                        } else {
                            // The binding call runs before the builder reads the user's public key
                            // and binding id into keydata and sn.
                            AKeyManager.getInstance().bingdingAkeyWhenSignUp();
                            // Gender is lowercased for the form, and the passcode from
                            // AppConfigManager is MD5-hashed later in doSignUp.
                            SignUpBuilder signUpBuilder = SignUpBuilder.newBuilder().setReqid(smsReqId).setNickname(nickname).setSex(user.getGender().toLowerCase()).setPasscode(AppConfigManager.getInstance().getPasscode()).setKeydata(user.getPublicKey()).setIDNO(view.getIDNO()).setSN(user.getBindingID());
                            if (null != orgBean) {
                                if (!StringUtils2.isEmptyString(orgBean.getmId())) {
                                    signUpBuilder.setOrgId(orgBean.getmId());
                                }
                                signUpBuilder.setGroup(orgBean.department);
                            }
                            Logger.i(tag, "start sign-up task,sign up builder:" + signUpBuilder.toString());
                            String signUpResult = doSignUp(signUpBuilder);
                            emitter.onNext(signUpResult);
                            emitter.onComplete();
                        }
                    }
                });
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new BaseObserver<String>() {
            // Work is subscribed on io and delivered on main. An error refreshes the view and
            // toasts the message, while onComplete enables the sign-up view again after any
            // emitted result.
            @Override
            public void onError(Throwable e) {
                view.refreshLoginViewAfterSignUpFailed();
                if (e != null) {
                    e.printStackTrace();
                    view.showToastView(e.getMessage());
                }
            }

            @Override
            public void onComplete() {
                view.enableSignUpView();
            }

            @Override
            public void onNext(String result) {
                handleSignUpResult(result);
            }
        });
    }

    /**
     * Takes username and password from AppConfigManager, set earlier in submitSignUp, and takes
     * the remaining fields from the builder. Password and nickname are URL-encoded, passcode is
     * MD5-hashed, and other values are appended as they are. An empty response maps to
     * serverUnavailableResult, a parse failure to signUpUnknownResult, a non-zero code to the
     * server description, and zero to signUpSuccessResult.
     */
    @Override
    public String doSignUp(SignUpBuilder signUpBuilder) {

        String username = AppConfigManager.getInstance().getUsername();
        String password = AppConfigManager.getInstance().getPassword();
        String version = AppConfigManager.getInstance().getVersion();

        String appSrvHost = AppConfigManager.getInstance().getServer().getAppSrvHost();
        int appSrvPort = AppConfigManager.getInstance().getServer().getAppSrvPort();
        // https://ip:port/app/register_user

        StringBuilder bodyBuilder = new StringBuilder();
        bodyBuilder.append("reqid=").append(signUpBuilder.getReqId()).append("&");
        bodyBuilder.append("password=").append(encodeFormValue(password)).append("&");
        bodyBuilder.append("name=").append(username).append("&");
        bodyBuilder.append("app_plt=").append("Android").append("&");
        bodyBuilder.append("app_ver=").append(version).append("&");
        bodyBuilder.append("ver=").append("2").append("&");
        bodyBuilder.append("nickname=").append(encodeFormValue(signUpBuilder.getNickname())).append("&");
        bodyBuilder.append("sex=").append(signUpBuilder.getSex()).append("&");
        bodyBuilder.append("sn=").append(signUpBuilder.getSn()).append("&");
        bodyBuilder.append("passcode=").append(Md5Util.MD5Encode(signUpBuilder.getPasscode())).append("&");
        bodyBuilder.append("keydata=").append(signUpBuilder.getKeydata());
        StringBuilder httpsUrlBuilder = new StringBuilder();
        httpsUrlBuilder.append("https://").append(appSrvHost).append(":").append(appSrvPort).append("/app/register_user");
        String response = HttpUrlTools.sendHttpsPost(httpsUrlBuilder.toString(), bodyBuilder.toString());
        int resultCode = -1;
        String description = null;

        if (TextUtils.isEmpty(response)) {
            Logger.i(tag, "get verify result failed,bytes is null");
            return serverUnavailableResult;
        } else {
            Logger.i(tag, "get verify result success:" + response);
            /*
             * we parse the json data,which should like this:
             * {"return_code":0,"description":"fail"}
             */
            JSONTokener jsonTokener = new JSONTokener(response);
            JSONObject jsonObj = null;
            try {
                jsonObj = (JSONObject) jsonTokener.nextValue();
                resultCode = jsonObj.getInt("return_code");
                description = jsonObj.getString("description");
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.w(tag, "encounter excp," + e.getMessage());
                return signUpUnknownResult;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.w(tag, "unknow error," + e.getMessage());
                return signUpUnknownResult;
            }

            if (0 != resultCode) {
                Logger.w(tag, "signup excp,description:" + description);
                return description;
            } else {
                // The signed-up flag and login config are persisted only when return_code is 0.
                AppConfigManager.getInstance().setSignUp(true);
                AppConfigManager.getInstance().saveLoginConfig();
                return signUpSuccessResult;
            }
        }
    }

    /**
     * Null returns null, which StringBuilder.append then writes as the text null. UTF-8 is a
     * charset every Java platform must support, so the catch does not run in practice. For
     * example, a b&c encodes to a+b%26c.
     */
    private static String encodeFormValue(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    @Override
    public void handleSignUpResult(String result) {
        Logger.i(tag, "sign up result:" + result);
        if (signUpSuccessResult.equals(result)) {
            //success
            cancelCountDownTimer();
            view.refreshLoginViewAfterSignUpSuccess();

            EventBusUtils.sendEvent(new LoginRequestEvent(1));

        } else if (serverUnavailableResult.equals(result)) {
            //server unavailable
            view.showToastView(StringUtils2.getStrByResId(R.string.message_server_unavailable));
            view.refreshLoginViewAfterSignUpFailed();

        } else if (signUpUnknownResult.equals(result)) {
            //unkown error
            view.showToastView(StringUtils2.getStrByResId(R.string.unrecoverable_error));

        } else if (userExistResult.equals(result)) {
            //user existed

            view.refreshLoginViewAfterSignUpFailed();
            view.showToastView(StringUtils2.getStrByResId(R.string.message_existed_username));

        } else {
            //description
            view.refreshLoginViewAfterSignUpFailed();
            view.showToastView(result);
        }
    }

    @Override
    public void cancelCountDownTimer() {
        // Disposing stops countdown values from reaching updateGetSmsCodeText. The null and
        // isDisposed checks make repeated calls, and calls before any countdown, do nothing.
        if (null != countDownObserver && !countDownObserver.isDisposed()) {
            countDownObserver.dispose();
        }
    }

    @Override
    public short checkIDNO() {
        // Returns whatever short code the checker built from the same view produces.
        return this.idnoChecker.checkIDNO();
    }

    @Override
    public void destroy() {
        // Only the countdown is released here. The view reference and smsReqId stay as they are.
        cancelCountDownTimer();
    }
}
