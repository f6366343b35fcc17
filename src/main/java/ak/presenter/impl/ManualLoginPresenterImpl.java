/*
 * Drives the manual login form. startLogin reads the credentials from the view, saves them in
 * AppConfigManager and posts a LoginRequestEvent on the event bus. For login category 2 it first
 * asks the server for the user name that matches the key. handleLoginResult replaces the base
 * handling: it shows a toast or dialog for each code and collects flag bits that decide whether to
 * hide the animation, show the form and enable it. Codes 502 and 914 restart as an offline login.
 * The loginCategory field is shared by selectLoginCategory, startLogin and getLoginKey.
 */
package ak.presenter.impl;

import com.asim.protobuf.Akeychat;
import ak.event.LoginRequestEvent;
import app.im.R;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.UserConflictActivity;
import ak.im.ui.view.contract.LoginView;
import app.utils.EventBusUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import app.net.UserApi;
import ak.core.LoginFormView;
import ak.rx.BaseObserver;
import app.smack.LoginResult;

import android.content.Intent;
import android.text.TextUtils;

import com.tencent.bugly.crashreport.CrashReport;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

public class ManualLoginPresenterImpl extends LoginResultHandler implements LoginFormView {

    private final String tag = "IManualLoginPresenterImpl";

    // view refresh flags applied after a login result
    private final int HIDE_LOGIN_ANIMATION = 0x100;
    /**
     * Each flag sits in its own hex digit, so ORing any of them never overlaps.
     */
    private final int DISPLAY_LOGIN_VIEW = 0x10;
    private final int ENABLE_LOGIN_VIEW = 0x1;
    /**
     * 0x111 equals the OR of the three single flags.
     */
    private final int RESET_LOGIN_VIEW = 0x111;

    private LoginView view;
    private IBaseActivity activity;

    /**
     * Defaults to 1. In category 1 the login key is also saved as the username. In category 2 the
     * key is resolved to a user name by a server query.
     */
    private int loginCategory = 1;

    public ManualLoginPresenterImpl(LoginView view, IBaseActivity activity) {
        // The same LoginView becomes the base class's dialog host, so inherited calls such as
        // destroy act on this view.
        super(view);
        this.activity = activity;
        this.view = view;
    }

    @Override
    public int getLoginCategory() {
        return loginCategory;
    }

    @Override
    public void selectLoginCategory(int category) {
        this.loginCategory = category;
        view.selectLoginCategory(category);
    }

    @Override
    public void startLogin(boolean offlineLogin) {
        String pwd = null;
        String loginKey;
        int loginCategory = getLoginCategory();
        int loginType;
        // An online login saves the key, category and password, and uses type 2. An offline login
        // uses type 3 with a null key and password and leaves the config untouched.
        if (!offlineLogin) {
            //login in a normal way
            loginKey = view.getUsername();
            pwd = view.getPassword();
            AppConfigManager.getInstance().setLoginCategory(loginCategory);
            if (loginCategory == 1) {
                AppConfigManager.getInstance().setUsername(loginKey);
            }
            AppConfigManager.getInstance().setLoginKey(loginKey);
            AppConfigManager.getInstance().setPassword(pwd);

            CrashReport.setUserId(loginKey);

            loginType = 2;
        } else {
            loginType = 3;
            loginKey = null;
        }
        // The view switches into its logging-in state before any request or event goes out.
        view.refreshViewWhenStartLogin(offlineLogin);
        final LoginRequestEvent event = new LoginRequestEvent(loginType);

        /*do processing if there is need*/
        /*if exception occurs, then no request to server should be sent*/
        if (loginCategory == 2 && !offlineLogin) {
            UserManager.queryUserName(loginKey, pwd, AppConfigManager.getInstance().getServer())
                    .map(response -> {
                        // This runs on the io thread before onNext, so the resolved username and
                        // the key and category are saved before the login event is posted.
                        if (response.returnCode == 0) {
                            /*update config and login info*/
                            AppConfigManager.getInstance().setUsername(response.userName);
                            AppConfigManager.getInstance().saveLoginKeyAndCategory();
                        }
                        return response;
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<UserApi.UserResponse>() {
                        @Override
                        public void onNext(UserApi.UserResponse userResponse) {
                            // When the query fails, the saved password is cleared and the form
                            // re-enabled. The event is not posted, so no login request is sent.
                            if (userResponse.returnCode != 0) {
                                view.showToast(userResponse.description);
                                AppConfigManager.getInstance().setPassword(null);
                                view.hideLoginAnimation();
                                view.enableLoginView();
                            } else {
                                EventBusUtils.sendEvent(event);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();

                            view.hideLoginAnimation();
                            view.enableLoginView();
                            AppConfigManager.getInstance().setPassword(null);

                            // Error mapping: a timeout or a refused connection means the server is
                            // unavailable, and an unknown host asks the user to check the network.
                            // An SSL handshake whose message contains "invalid date of" reports an
                            // invalid certificate, and any other handshake failure reports a
                            // failed handshake. Everything else is an unknown error.
                            int msg = R.string.unknow_error;
                            if (e instanceof SocketTimeoutException) {
                                msg = R.string.discover_server_unavailable;
                            } else if (e instanceof ConnectException) {
                                msg = R.string.discover_server_unavailable;
                            } else if (e instanceof UnknownHostException) {
                                msg = R.string.please_check_your_network_configure;
                            } else if (e instanceof SSLHandshakeException) {
                                String message = ((SSLHandshakeException) e).getMessage();
                                if (!TextUtils.isEmpty(message) && message.contains("invalid date of")) {
                                    msg = R.string.certificate_invalid_data;
                                } else {

                                    msg = R.string.ssl_handshake_failed;
                                }
                            }
                            activity.showToast(msg);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else {
            /*send the login request off the main thread*/
            Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io())
                    .subscribe(delay -> {
                        // An offline login does not save the key and category again.
                        if (!offlineLogin) {
                            AppConfigManager.getInstance().saveLoginKeyAndCategory();
                        }
                        EventBusUtils.sendEvent(event);
                    });
        }
    }

    /**
     * 获取登录的关键字名称
     *
     * @return 登录的关键字名称
     */
    @Override
    public String getLoginKey() {
        String loginKey;

        // In category 1 the saved username goes through StringUtils2.getCellphoneByName. In other
        // categories the saved login key is returned as is.
        if (1 == getLoginCategory()) {
            loginKey = AppConfigManager.getInstance().getUsername();
            loginKey = StringUtils2.getCellphoneByName(loginKey);
        } else {
            loginKey = AppConfigManager.getInstance().getLoginKey();
        }

        return loginKey;
    }

    @Override
    public boolean handleLoginResult(LoginResult result) {
        int returnCode = result.returnCode;
        String description = result.description;

        // flag gathers bits in the branches, and each set bit triggers one view call, in the order
        // hide, display, enable. Example: 913 sets 0x100|0x1 = 0x101, so the animation hides and
        // the form is enabled, but displayLoginView is not called.
        int flag = 0;
        if (401 == returnCode) {
            if (!TextUtils.isEmpty(description)) {
                view.showToast(description);
            }
            flag |= HIDE_LOGIN_ANIMATION;
            flag |= DISPLAY_LOGIN_VIEW;
            flag |= ENABLE_LOGIN_VIEW;
        } else if (403 == returnCode) {
            if (!TextUtils.isEmpty(description)) {
                view.showLoginResultDialog(description);
            } else {
                view.showLoginResultDialog(activity.getString(R.string.account_lock));
            }
            flag |= HIDE_LOGIN_ANIMATION;
            flag |= DISPLAY_LOGIN_VIEW;
            flag |= ENABLE_LOGIN_VIEW;
        } else if (12 == returnCode) {
            if (!TextUtils.isEmpty(description)) {
                view.showUpgradeHintDialog(description);
            } else {
                view.showUpgradeHintDialog(activity.getString(R.string.app_too_old));
            }
            flag |= HIDE_LOGIN_ANIMATION;
            flag |= DISPLAY_LOGIN_VIEW;
            flag |= ENABLE_LOGIN_VIEW;
        } else if (902 == returnCode) {
            view.showLoginResultDialog(description);
            flag |= HIDE_LOGIN_ANIMATION;
            flag |= DISPLAY_LOGIN_VIEW;
            flag |= ENABLE_LOGIN_VIEW;
        } else if (900 == returnCode) {
            view.showLoginResultDialog(description);
            flag |= HIDE_LOGIN_ANIMATION;
            flag |= DISPLAY_LOGIN_VIEW;
            flag |= ENABLE_LOGIN_VIEW;
        } else if (903 == returnCode){
        view.showLoginResultDialog(description);
        flag |= HIDE_LOGIN_ANIMATION;
        flag |= DISPLAY_LOGIN_VIEW;
        flag |= ENABLE_LOGIN_VIEW;
    }else if (483 == returnCode) {
            view.showLoginResultDialog(description);
            flag |= HIDE_LOGIN_ANIMATION;
            flag |= DISPLAY_LOGIN_VIEW;
            flag |= ENABLE_LOGIN_VIEW;
        } else if (905 == returnCode) {
            view.showLoginResultDialog(description);
            flag |= HIDE_LOGIN_ANIMATION;
            flag |= DISPLAY_LOGIN_VIEW;
            flag |= ENABLE_LOGIN_VIEW;
        } else if (904 == returnCode) {
            String des = TextUtils.isEmpty(description) ? StringUtils2.getStrByResId(R.string.deleted_user) : description;
            view.showLoginResultDialog(des);
            flag |= HIDE_LOGIN_ANIMATION;
            flag |= DISPLAY_LOGIN_VIEW;
            flag |= ENABLE_LOGIN_VIEW;
        } else if (901 == returnCode) {
            // show the user conflict screen
            Intent intent = new Intent();
            // Unlike the base class, this uses the activity's context and starts the screen from
            // the activity.
            intent.setClass(activity.getContext(), UserConflictActivity.class);
            intent.putExtra("reason", Akeychat.SessionEndReason.LoginConflict);
            intent.putExtra("description", description);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.getActivity().startActivity(intent);
            flag |= HIDE_LOGIN_ANIMATION;
            flag |= DISPLAY_LOGIN_VIEW;
            flag |= ENABLE_LOGIN_VIEW;
        } else if (441 == returnCode) {
            if (!TextUtils.isEmpty(description)) {
                view.showToast(description);
            }
            flag |= HIDE_LOGIN_ANIMATION;
            flag |= DISPLAY_LOGIN_VIEW;
            flag |= ENABLE_LOGIN_VIEW;

            // Code 441 also clears the password field.
            view.clearPwd();
        } else if (502 == returnCode) {
            // 502 and 914 set no flags, so the animation keeps running while startLogin(true)
            // retries as an offline login.
            view.showToast(description);
            startLogin(true);
        } else if (914 == returnCode) {
            view.showToast(description);
            startLogin(true);
        } else if (-1 == returnCode) {
            view.showToast(description);
            flag |= HIDE_LOGIN_ANIMATION;
            flag |= DISPLAY_LOGIN_VIEW;
            flag |= ENABLE_LOGIN_VIEW;
        } else if (911 == returnCode) {
            Logger.i(tag, "discover server unavailable");
            if (!TextUtils.isEmpty(description)) {
                view.showToast(description);
            } else {
                view.showToast(StringUtils2.getStrByResId(R.string.bad_network_environment));
            }
            flag |= HIDE_LOGIN_ANIMATION;
            flag |= DISPLAY_LOGIN_VIEW;
            flag |= ENABLE_LOGIN_VIEW;
        } else if (913 == returnCode) {
            /*internet error*/
            view.showErrorInternetView();
            // 913 is the only branch that skips displayLoginView.
            flag |= HIDE_LOGIN_ANIMATION;
            flag |= ENABLE_LOGIN_VIEW;
        } else {
            if (13 == returnCode) {
                Logger.i(tag, "empty password");
                flag |= HIDE_LOGIN_ANIMATION;
                flag |= DISPLAY_LOGIN_VIEW;
                flag |= ENABLE_LOGIN_VIEW;
            } else if (301 == returnCode) {
                view.showToast(description);
                flag |= HIDE_LOGIN_ANIMATION;
                flag |= DISPLAY_LOGIN_VIEW;
                flag |= ENABLE_LOGIN_VIEW;
            } else if (405 == returnCode) {
                view.showToast(description);
                flag |= HIDE_LOGIN_ANIMATION;
                flag |= DISPLAY_LOGIN_VIEW;
                flag |= ENABLE_LOGIN_VIEW;
            } else {
                // Fallback: a non-empty description that is not a naming error goes into a dialog.
                // Otherwise it is shown as a toast, even when empty. Both paths set all three
                // flags.
                if (!TextUtils.isEmpty(description) && !LoginResult.isNamingError(returnCode)) {
                    view.showLoginResultDialog(description);
                    flag |= HIDE_LOGIN_ANIMATION;
                    flag |= DISPLAY_LOGIN_VIEW;
                    flag |= ENABLE_LOGIN_VIEW;
                } else {
                    view.showToast(description);
                    flag |= HIDE_LOGIN_ANIMATION;
                    flag |= DISPLAY_LOGIN_VIEW;
                    flag |= ENABLE_LOGIN_VIEW;
                }
            }
        }

        // Each check masks one bit, so any combination of flags is honoured independently.
        if ((flag & HIDE_LOGIN_ANIMATION) == HIDE_LOGIN_ANIMATION) {
            view.hideLoginAnimation();
        }

        if ((flag & DISPLAY_LOGIN_VIEW) == DISPLAY_LOGIN_VIEW) {
            view.displayLoginView();
        }

        if ((flag & ENABLE_LOGIN_VIEW) == ENABLE_LOGIN_VIEW) {
            view.enableLoginView();
        }

        // Always true, whatever the code.
        return true;
    }

    @Override
    public boolean checkCellPhone() {
        String cellphone = view.getUsername();
        // Only checks that the username field is non-empty; the format is not checked.
        return !TextUtils.isEmpty(cellphone);
    }

    @Override
    public boolean checkData() {
        String pwd = view.getPassword();
        return !TextUtils.isEmpty(pwd);
    }
}
