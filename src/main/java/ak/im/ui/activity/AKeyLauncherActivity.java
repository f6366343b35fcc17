/*
 * Runs the launcher screen: a splash background, an optional first-run guide pager, and a login
 * form that ManualLoginPresenterImpl drives through the LoginView callbacks. onCreate registers
 * the broadcast receivers and the EventBus subscriber, builds the views, and then calls
 * normalOperation. normalOperation either shows the form, starts an automatic login from the
 * stored credentials, or does nothing when the app is already logged in. When the presenter
 * reports a result, or local data is loaded, prepareMainEntry replaces this task with MainActivity
 * and carries purposeIntent along. guideShowing is shared state: while the guide is visible, the
 * login and main-screen entry are held back until its start button runs the same entry points
 * again.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.core.LoginFormView;
import ak.event.ActivityRedirectEvent;
import ak.event.AppUpdateEvent;
import ak.event.DownloadEvent;
import ak.event.EnterpriseChangedEvent;
import ak.event.LocalDataLoadedEvent;
import ak.event.LoginRequestEvent;
import ak.event.ToastEvents;
import app.im.AppContext;
import app.im.Constants;
import app.im.R;
import app.im.module.EnterpriseInfo;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.IntentManager;
import app.im.sdk.manager.UserManager;
import ak.im.service.AKCoreService;
import ak.im.ui.activity.settings.AboutAPPActivity;
import app.im.ui.view.AkeyRelativeRootLayout;
import app.im.ui.view.AppGuideViewPagerAdapter;
import app.im.ui.view.UpgradeDialogHelper;
import ak.im.ui.view.contract.LoginView;
import app.utils.AKeyChatUtils;
import app.utils.EventBusUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.ScreenUtils;
import app.utils.StringUtils2;
import ak.messaging.SecurityExitThread;
import ak.presenter.impl.ManualLoginPresenterImpl;
import app.smack.LoginResult;
import ak.view.ConfirmDialog;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The presenter calls back the LoginView methods below (refreshViewWhenStartLogin,
 * refreshViewWhenLoginFailed, refreshViewWhenLoginSuccess and the dialog methods) to switch
 * between the form, the spinner and the hidden state, so those methods must stay cheap and
 * main-thread only.
 */
@SuppressLint("HandlerLeak")
public class AKeyLauncherActivity extends OldActivity implements LoginView {
    private static final String TAG = "AKeyLauncherActivity";

    /**
     * Static so it survives between instances; it is reset at the start of every onCreate and
     * serves as the reference point for launch timing.
     */
    public static long startTime;

    private EditText accountInput;
    private EditText passwordInput;
    private ImageView passwordToggle;
    private ImageView chooseAccountButton;
    private View forgetPasswordView;
    private TextView countryCodeView;
    private TextView loginCategoryView;

    private View mainLayout;
    private ViewStub guideStub;
    private AkeyRelativeRootLayout guideRootLayout;
    private ViewPager guidePager;
    private AppGuideViewPagerAdapter guideAdapter;
    private TextView guideIndicator;
    /**
     * The guide pager has one page per entry, in this order. setupGuideViews and normalOperation
     * both treat a null or empty array as "no guide", so emptying it disables the guide entirely.
     */
    private int[] guideImages = {R.drawable.guide_page_1, R.drawable.guide_page_2, R.drawable.guide_page_3};

    /**
     * The Parcelable intent passed under "enter_main_activity_purpose_key", or the intent from a
     * matching ActivityRedirectEvent. startMainActivity forwards its action and the intent itself
     * to MainActivity.
     */
    private Intent purposeIntent;
    private LoginFormView loginController;
    private UpgradeDialogHelper updateDialogManager;

    private ConfirmDialog resultDialog;
    private ImageView splashBg;
    private View appLogo;

    private TextView signUpView;

    private Button leftButton = null;
    private Button rightButton = null;
    private View errorLayout = null;
    private SpinKitView loginProgress = null;
    private TextView errorMsgView = null;
    private boolean stopServiceOnExit = false;

    private TextView enterpriseNameView = null;

    private User currentUser = null;
    /**
     * True while the guide overlay is meant to be on screen. normalOperation reads it to defer the
     * login, and it is cleared when the guide slide-out animation ends or when there are no guide
     * images.
     */
    private boolean guideShowing = false;


    /**
     * 登录广播接收器
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // All three login error actions reset the form through refreshViewWhenLoginFailed with
            // the same code, -1. The duplicate-with-local-data case then also exits the app.
            String action = null;
            if (i != null) {
                action = i.getAction();
            }
            Logger.i(TAG, "rcv :" + action);
            if (Constants.loginErrAccountOrPassAction.equals(action)) {
                refreshViewWhenLoginFailed(-1);
            } else if (Constants.loginErrDuplicatedAction.equals(action)) {
                refreshViewWhenLoginFailed(-1);
            } else if (AKCoreService.imRightAction.equals(action)) {
                // When the service reports imRightAction, storage is checked first. isSdcardReady
                // may itself show an error or exit, so normalOperation runs only on a true result.
                if (isSdcardReady()) {
                    normalOperation();
                } else {
                    showSdcardError();
                }
            } else if (Constants.loginErrDuplicatedWithLocalDataAction.equals(action)) {
                refreshViewWhenLoginFailed(-1);
                // The receiver runs on the main thread, so this sleep blocks the UI for one second
                // between resetting the form and exitApp.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                exitApp();
            }
        }
    };


    /**
     * Registered in onStart and unregistered in onStop, so the "useing_not_true_app" broadcast
     * hides the spinner only while the activity is visible.
     */
    private BroadcastReceiver hideAnimReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = null;
            if (i != null) {
                action = i.getAction();
            }
            Logger.i(TAG, "other rcv :" + action);
            if ("useing_not_true_app".equals(action)) {
                hideLoginAnimation();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to be called before any content is set, which is why it comes
        // ahead of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getIBaseActivity().translucentStatusBar();
        Intent i = new Intent(this, AKeyLauncherActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        Logger.i(TAG, "check time diff,between:" + i.toUri(Intent.URI_INTENT_SCHEME));
        // The first call measures the gap from application init to here. startTime is then set,
        // and the second call near the end of onCreate measures the gap to the end of creation.
        AKeyChatUtils.checkTimeDiff(System.currentTimeMillis() - AKApplication.startTime, "from application init and launcher create start");
        startTime = System.currentTimeMillis();
        // Login receivers are registered before the views exist, so a broadcast that arrives early
        // could reach handlers that use fields still null until initViews runs.
        registerLoginReceivers();
        setContentView(R.layout.activity_akey_launcher);
        splashBg = findViewById(R.id.splashup_bitmap_bg);
        i = getIntent();
        purposeIntent = i.getParcelableExtra("enter_main_activity_purpose_key");
        //处理华为推送事件
        IntentManager.getSingleton().handleHuaWeiPushEvent(this, i.getStringExtra("pushdata"));
        Logger.i(TAG, "intent_main :" + i + ",purpose:" + purposeIntent + ",this:" + hashCode() + ",getintent:" + getIntent().toUri(Intent.URI_INTENT_SCHEME));
        initViews();
        // The guide is decided after initViews because setupGuideViews inflates into the same
        // layout. setupGuideViews may set guideShowing back to false when there are no images.
        guideShowing = AKApplication.isNeedShowGuideView();
        if (guideShowing) {
            setupGuideViews();
        }
        // already logged in: go straight to the main screen
        if (AKApplication.isAppHadLogin()) {
            // prepareMainEntry does nothing while the guide layout is visible. In that case the
            // guide's start button triggers it again after the slide-out.
            prepareMainEntry();
        }
        MobclickAgent.updateOnlineConfig(this);
        AnalyticsConfig.setChannel(AKApplication.getChannel());
        AnalyticsConfig.enableEncrypt(true);
        MobclickAgent.setCatchUncaughtExceptions(false);
        // Registration has to come before normalOperation, because an automatic login started
        // there posts LoginResult and LocalDataLoadedEvent events that only reach this activity
        // once it is subscribed.
        EventBus.getDefault().register(this);
        AKeyChatUtils.checkTimeDiff(System.currentTimeMillis() - AKApplication.startTime, "from application init and launcher create over");
        normalOperation();
        // Permissions are requested one after another: storage, then audio, then camera. A denial
        // only shows a toast and the chain moves on, so a user who denies everything gets three
        // toasts and the launcher keeps working.
        getIBaseActivity().getRxPermissions()
                .request(Manifest.permission.READ_EXTERNAL_STORAGE)
                .flatMap(granted -> {
                    if (!granted) {
                        getIBaseActivity().showToast(R.string.no_storage_access_permission_feature_limit);
                    }
                    return getIBaseActivity().getRxPermissions().request(Manifest.permission.RECORD_AUDIO);
                })
                .flatMap(granted -> {
                    if (!granted) {
                        getIBaseActivity().showToast(R.string.no_mediao_record_access_permission_feature_limit);
                    }
                    return getIBaseActivity().getRxPermissions().request(Manifest.permission.CAMERA);
                })
                .subscribe(granted -> {
                    if (!granted) {
                        getIBaseActivity().showToast(R.string.no_camera_access_permission_feature_limit);
                    }
                });
    }

    /**
     * 隐藏登陆动画
     */
    @Override
    public void hideLoginAnimation() {
        // clearAnimation stops any running view animation before the spinner is removed from the
        // layout.
        loginProgress.clearAnimation();
        loginProgress.setVisibility(View.GONE);
    }

    /**
     * 显示登陆动画
     */
    @Override
    public void displayLoginAnimation() {
        loginProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Duration, in milliseconds, for the logo scale-in and scale-out used by the keyboard
     * listener.
     */
    private long animationDuration = 50L;

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentToReceiveFilter = new IntentFilter();
        intentToReceiveFilter.addAction("useing_not_true_app");
        registerReceiver(hideAnimReceiver, intentToReceiveFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Posted by EventBus on the main thread once local data has loaded. It leads into
     * prepareMainEntry, the same path used at startup when the app is already logged in.
     */
    public void onEventMainThread(LocalDataLoadedEvent e) {
        handleLocalDataLoaded(e);
    }

    private void handleLocalDataLoaded(LocalDataLoadedEvent e) {
        Logger.i(TAG, "handle load local data success");
        prepareMainEntry();
    }


    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Guarded because unregisterReceiver throws IllegalArgumentException when the receiver
            // is not registered. The failure is only logged.
            unregisterReceiver(hideAnimReceiver);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w(TAG, "unregister receiver excp");
        }
    }

    private boolean receiversRegistered = false;


    private void registerLoginReceivers() {
        // The flag prevents a second registration of the same receiver. unregisterLoginReceivers
        // checks the same flag, so onDestroy never unregisters a receiver that was never
        // registered.
        if (!receiversRegistered) {
            IntentFilter filter1 = new IntentFilter();
            filter1.addAction(Constants.loginErrAccountOrPassAction);
            filter1.addAction(Constants.loginErrDuplicatedAction);
            filter1.addAction(Constants.loginErrDuplicatedWithLocalDataAction);
            filter1.addAction(AKCoreService.imRightAction);
            filter1.addAction(Constants.stopServiceDoneAction);
            registerReceiver(loginReceiver, filter1);
            receiversRegistered = true;
        }
    }

    private void unregisterLoginReceivers() {
        if (receiversRegistered) {
            unregisterReceiver(loginReceiver);
            receiversRegistered = false;
        }
    }

    private void showAppLogo() {
        long duration = animationDuration;
        // The keyboard listener fires on every layout pass, so the visibility check stops the
        // animation from restarting when the logo is already in the target state.
        if (appLogo.getVisibility() == View.GONE) {
            ObjectAnimator animatorX = ObjectAnimator.ofFloat(appLogo, "scaleX", 0f, 1.0f);
            ObjectAnimator animatorY = ObjectAnimator.ofFloat(appLogo, "scaleY", 0f, 1.0f);
            List<Animator> animatorList = new ArrayList<>(4);
            animatorList.add(animatorX);
            animatorList.add(animatorY);
            animatorX.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    appLogo.setVisibility(View.VISIBLE);
                }
            });
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(duration).playTogether(animatorList);
            animatorSet.setInterpolator(new LinearOutSlowInInterpolator());
            animatorSet.start();
        }
    }

    private void hideAppLogo() {
        long duration = animationDuration;
        if (appLogo.getVisibility() == View.VISIBLE) {
            ObjectAnimator animatorX = ObjectAnimator.ofFloat(appLogo, "scaleX", 1f, 0.0f);
            ObjectAnimator animatorY = ObjectAnimator.ofFloat(appLogo, "scaleY", 1f, 0.0f);
            List<Animator> animatorList = new ArrayList<>(4);
            animatorList.add(animatorX);
            animatorList.add(animatorY);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(duration).playTogether(animatorList);
            animatorSet.setInterpolator(new FastOutLinearInInterpolator());
            animatorSet.start();
            animatorX.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    appLogo.setVisibility(View.GONE);
                }
            });
        }
    }

    private void setupGuideViews() {
        // The current version code is stored through setmOldAppVersion before the image check, so
        // it is recorded even when the guide is skipped for lack of images.
        int length = guideImages == null ? 0 : guideImages.length;
        AppConfigManager.getInstance().setmOldAppVersion(AKApplication.getAppVersionCode());
        if (length < 1) {
            guideShowing = false;
            Logger.w(TAG, "there is nothing guide image do not show image");
            return;
        }
        guideStub = findViewById(R.id.app_guide);
        // A ViewStub can be inflated only once. This method is called from onCreate only, so each
        // instance inflates the guide a single time.
        guideRootLayout = (AkeyRelativeRootLayout) guideStub.inflate();
        // While consumeTouchEvent is true, the guide root takes touches and keeps them from
        // reaching the login form underneath.
        guideRootLayout.consumeTouchEvent(true);
        guideIndicator = findViewById(R.id.app_bottom_indicator);
        guidePager = findViewById(R.id.guide_pager);
        Logger.i(TAG, "we get installed apk path:" + getApplication().getPackageResourcePath());
        List<ImageView> guideViews = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageResource(guideImages[i]);
            guideViews.add(imageView);
        }
        guideAdapter = new AppGuideViewPagerAdapter(guideViews);
        guidePager.setAdapter(guideAdapter);
        guidePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Logger.i(TAG, "position:" + position + ",p-offset:" + positionOffset + ",offset-pixels:" + positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                // Positions are zero-based. For example, position 2 of 3 pages shows "3" of 3 in
                // the indicator, matches len - 1, and reveals the start button. Moving to any
                // other page hides the button again.
                int len = guideImages.length;
                guideIndicator.setText(getString(R.string.image_select_cursor, position + 1, len));
                if (position == len - 1) {
                    Button finishGuide = findViewById(R.id.start_use_btn);
                    finishGuide.setVisibility(View.VISIBLE);
                    finishGuide.setOnClickListener(v -> {
                        // Touch consumption is released before the guide slides up by its own
                        // height over 500 ms. Visibility and guideShowing change only when the
                        // animation ends, so the login flow waits until the overlay is gone.
                        guideRootLayout.consumeTouchEvent(false);
                        Animator animator = ObjectAnimator.ofFloat(guideRootLayout, "translationY", 0f, -guideRootLayout.getHeight());
                        animator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                guideRootLayout.setVisibility(View.GONE);
                                guideShowing = false;
                                // The same split as onCreate: a logged-in app goes to the main
                                // screen, and otherwise normalOperation runs now that guideShowing
                                // is false.
                                if (AKApplication.isAppHadLogin()) {
                                    prepareMainEntry();
                                } else {
                                    normalOperation();
                                }
                            }
                        });
                        animator.setDuration(500).start();
                    });
                } else {
                    findViewById(R.id.start_use_btn).setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private TextView loginButton = null;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // The keyboard height is estimated as the root height minus the visible frame minus
            // the status bar. For example, with a root of 1920, a visible frame of 1000 and a
            // status bar of 60, the estimate is 860. That is more than a quarter of 1920 (480), so
            // the keyboard counts as open and the logo shrinks away.
            Rect r = new Rect();
            mainLayout.getWindowVisibleDisplayFrame(r);
            int screenHeight = mainLayout.getRootView().getHeight();
            int statusHeight = ScreenUtils.getStatusBarHeight();
            int keypadHeight = screenHeight - r.height() - statusHeight;
            if (keypadHeight > screenHeight >> 2) {
                // keyboard is opened
                Logger.i(TAG, "we think soft keyboard is opened");
                hideAppLogo();
            } else {
                Logger.i(TAG, "we think soft keyboard is closed");
                // keyboard is closed
                showAppLogo();
            }
        }
    };

    private void initViews() {
        // The presenter is created only once and is shared by every click handler below. onDestroy
        // calls destroy on it.
        if (loginController == null) {
            loginController = new ManualLoginPresenterImpl(this, getIBaseActivity());
        }
        appLogo = findViewById(R.id.i_app_logo);
        mainLayout = findViewById(R.id.main_layout);
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
        errorLayout = findViewById(R.id.error_oper_layout);
        chooseAccountButton = findViewById(R.id.choose_account);
        errorMsgView = findViewById(R.id.error_msg_txt);
        leftButton = findViewById(R.id.left_btn);
        rightButton = findViewById(R.id.right_btn);

        signUpView = findViewById(R.id.sign_up_txt);
        signUpView.setOnClickListener(v -> {
            Intent i = new Intent();
            i.setClass(context, SignUpActivity.class);
            startActivity(i);
        });

        accountInput = findViewById(R.id.account_txt);
        loginCategoryView = findViewById(R.id.tv_login_category);
        loginCategoryView.setOnClickListener(v -> {
            // 1: cellphone login, 2: id login
            int category = loginController.getLoginCategory() == 1 ? 2 : 1;
            // Switching to ID login pre-fills the stored login key only when it differs from the
            // stored username, or when either value is empty. If they are equal, the field is
            // cleared instead.
            if (category == 2) {
                String loginKey = AppConfigManager.getInstance().getLoginKey();
                String username = AppConfigManager.getInstance().getUsername();
                if (TextUtils.isEmpty(loginKey) || TextUtils.isEmpty(username) || !username.equals(loginKey)) {
                    accountInput.setText(loginKey);
                } else {
                    accountInput.setText(null);
                }
            } else {
                // Switching back to cellphone login converts the stored username with
                // getCellphoneByName. The presenter and the view are both updated so that their
                // categories stay in step.
                accountInput.setText(StringUtils2.getCellphoneByName(AppConfigManager.getInstance().getUsername()));
            }
            loginController.selectLoginCategory(category);
            selectLoginCategory(category);
        });
        passwordInput = findViewById(R.id.pwd_txt);
        passwordToggle = findViewById(R.id.display_hide_switch);
        passwordToggle.setOnClickListener(v -> {
            String pwd = getPassword();
            // The current input type is compared as a whole value, so a field with any extra flag
            // counts as visible and the next tap switches it to hidden.
            if (passwordInput.getInputType() == (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT)) {
                passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                passwordToggle.setImageResource(R.drawable.pwd_display);
            } else {
                passwordToggle.setImageResource(R.drawable.pwd_hide);
                passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            }
            // Changing the input type can move the cursor, so the selection is put back at the end
            // of the text that was read before the switch.
            if (!TextUtils.isEmpty(pwd)) {
                passwordInput.setSelection(pwd.length(), pwd.length());
            }
        });
        loginButton = findViewById(R.id.login_btn);

        loginProgress = findViewById(R.id.login_progress_img);

        forgetPasswordView = findViewById(R.id.forget_password_txt);
        countryCodeView = findViewById(R.id.country_code_txt);
        enterpriseNameView = findViewById(R.id.enterprise_name_tv);
        countryCodeView.setOnClickListener(v -> AKeyChatUtils.startSelectCountry(AKeyLauncherActivity.this));


        loginButton.setOnClickListener((View v) -> {
            /** 先验证输入是否合法 */
            if (!loginController.checkCellPhone()) {
                if (loginController.getLoginCategory() == 1) {
                    getIBaseActivity().showToast(R.string.phone_should_not_be_null);
                } else {
                    getIBaseActivity().showToast(R.string.account_name_should_not_be_null);
                }
                return;
            }
            if (!loginController.checkData()) {
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(StringUtils2.getStrByResId(R.string.passwd_not_null)));
                return;
            }
            // false marks this as a manual login started by the user. normalOperation passes true
            // for automatic logins.
            loginController.startLogin(false);
        });

        forgetPasswordView.setOnClickListener((View v) -> {
            Intent pswd = new Intent(AKeyLauncherActivity.this, ResetPasswordActivity.class);
            startActivity(pswd);
        });

        hideEnterpriseViews();

        // The presenter's category is set from the stored one before prefilling, because the
        // branches below and the key lookup depend on it.
        loginController.selectLoginCategory(AppConfigManager.getInstance().getLoginCategory());
        String cellphone = null;
        // Fields are prefilled only when both a username and a country code are stored; the
        // country is shown always (86 on a fresh install).
        String countryCode = AppConfigManager.getInstance().getCountryCode();
        String username = AppConfigManager.getInstance().getUsername();
        setCountryCode(countryCode);
        if (username != null && countryCode != null) {
            if (loginController.getLoginCategory() == 1) {
                if ("86".equals(AppConfigManager.getInstance().getCountryCode())) {
                    cellphone = StringUtils2.getCellphoneByName(AppConfigManager.getInstance().getUsername());
                } else {
                    username = AppConfigManager.getInstance().getUsername();
                    // For a country other than 86, every occurrence of "00" plus the code is
                    // removed from the stored username. For example, code "44" and username
                    // "0044123" become "123", which is then passed to getCellphoneByName.
                    cellphone = StringUtils2.getCellphoneByName(username.replace("00" + countryCode, ""));
                }
            } else {
                cellphone = loginController.getLoginKey();
            }
        }


        String password = AppConfigManager.getInstance().getPassword();

        // The cursor is moved to the end of each prefilled value. Empty values skip this, since
        // there is nothing to select.
        accountInput.setText(cellphone);
        if (!TextUtils.isEmpty(cellphone)) {
            accountInput.setSelection(cellphone.length(), cellphone.length());
        }
        passwordInput.setText(password);
        if (!TextUtils.isEmpty(password)) {
            passwordInput.setSelection(password.length(), password.length());
        }

        // The stored image number is added to the resource id of img_bg_01, which relies on the
        // background drawables having consecutive ids. For example, a number of 2 selects the id
        // two past img_bg_01.
        splashBg.setBackgroundResource(R.drawable.img_bg_01 + AppConfigManager.getInstance().getImgNumber());
        // The splash slowly zooms from 1x to 1.4x over 15 seconds after an 800 ms delay.
        // prepareMainEntry calls clearAnimation on the view afterwards.
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(splashBg, "scaleX", 1f, 1.4f);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(splashBg, "scaleY", 1f, 1.4f);
        List<Animator> animatorList = new ArrayList<>(2);
        animatorList.add(animatorX);
        animatorList.add(animatorY);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(15 * 1000).playTogether(animatorList);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.setStartDelay(800L);
        animatorSet.start();
    }

    /**
     * 隐藏登陆视图
     */
    @Override
    public void hideLoginView() {
        // Every form control and divider is hidden, and the enterprise views are set to INVISIBLE
        // so they keep their space. The error layout is left as it is.
        findViewById(R.id.divider2).setVisibility(View.GONE);
        findViewById(R.id.divider3).setVisibility(View.GONE);
        findViewById(R.id.divider4).setVisibility(View.GONE);
        enterpriseNameView.setVisibility(View.INVISIBLE);
        hideEnterpriseViews();
        countryCodeView.setVisibility(View.GONE);
        chooseAccountButton.setVisibility(View.GONE);
        accountInput.setVisibility(View.GONE);
        passwordInput.setVisibility(View.GONE);
        passwordToggle.setVisibility(View.GONE);
        loginButton.setVisibility(View.GONE);
        forgetPasswordView.setVisibility(View.GONE);
        signUpView.setVisibility(View.GONE);
        loginCategoryView.setVisibility(View.GONE);
    }

    /**
     * 显示登陆视图
     */
    @Override
    public void displayLoginView() {
        // With no physical network, the error panel is shown instead of the form. The form stays
        // hidden because showErrorInternetView calls hideLoginView.
        if (!AKeyChatUtils.isNetWorkAvailableInPhysical()) {
            showErrorInternetView();
        } else {
            selectLoginCategory(loginController.getLoginCategory());
            findViewById(R.id.divider3).setVisibility(View.VISIBLE);
            findViewById(R.id.divider4).setVisibility(View.VISIBLE);
            accountInput.setVisibility(View.VISIBLE);
            chooseAccountButton.setVisibility(View.GONE);
            passwordInput.setVisibility(View.VISIBLE);
            passwordToggle.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.VISIBLE);
            // The forgot-password link is only ever turned on here, never off. If a login is
            // already in progress, it keeps its previous visibility.
            if (AppConfigManager.isSupportSmsService() && !ConnectionManager.getInstance().isDoLogin()) {
                forgetPasswordView.setVisibility(View.VISIBLE);
            }
            signUpView.setVisibility(AppConfigManager.isSupportRegisterUser() ? View.VISIBLE : View.GONE);
            Logger.i(TAG, "server isSupportRegisterUser:" + AppConfigManager.isSupportRegisterUser());

            loginCategoryView.setVisibility(View.VISIBLE);
            hideLoginAnimation();
        }
    }

    private boolean isSdcardReady() {
        // Constants.storageRootPath is used here as the storage path. When it is null the check
        // always fails. The first path seen is saved. A different path is still accepted if the
        // saved one is valid; otherwise the user is asked whether to switch.
        if (Constants.storageRootPath != null) {
            // Not enough free space shows a toast and exits the app, and false is returned so the
            // caller shows no further error.
            if (!FileUtils.checkSdcardCapability()) {
                getIBaseActivity().showToast(getString(R.string.sdcard_no_enough_space));
                exitApp();
                return false;
            }
            String rootPath = AppConfigManager.getInstance().getRootPath();
            // The first valid path is saved. Later launches compare against the saved path.
            if (rootPath == null) {
                Logger.d(TAG, "save sdcard path: " + Constants.storageRootPath);
                AppConfigManager.getInstance().setRootPath(Constants.storageRootPath);
                return true;
            } else if (rootPath.equals(Constants.storageRootPath)) {
                Logger.d(TAG, "sdcard path " + Constants.storageRootPath + " has been saved.");
                return true;
            } else {
                Logger.d(TAG, "sdcard path " + Constants.storageRootPath + " has changed, the saved path is " + rootPath);
                // A changed path is accepted silently when the saved path is still valid.
                // Otherwise the user gets the choice between exiting and switching to the new
                // path.
                if (FileUtils.checkPathValid(rootPath)) {
                    return true;
                }
                showSdcardReplaceError(Constants.storageRootPath);
                return false;
            }
        }
        return false;
    }

    @Override
    public void showErrorInternetView() {
        hideLoginView();
        errorMsgView.setText(getResources().getString(R.string.have_not_accessiable_network));
        leftButton.setText(getResources().getString(R.string.exit));
        // The exit and settings handlers are reassigned on each call, because the same two buttons
        // are shared by the storage error panels with different actions.
        leftButton.setOnClickListener(v -> exitApp());
        rightButton.setText(getResources().getString(R.string.settings));
        rightButton.setOnClickListener(v -> {
            Intent in = new Intent(Settings.ACTION_SETTINGS);
            startActivity(in);
        });
        errorLayout.setVisibility(View.VISIBLE);
    }

    private void showSdcardError() {
        errorMsgView.setText(getResources().getString(R.string.have_not_accessiable_sdcard));
        leftButton.setText(getResources().getString(R.string.exit));
        leftButton.setOnClickListener(v -> exitApp());
        rightButton.setText(getResources().getString(R.string.settings));
        rightButton.setOnClickListener(v -> {
            Intent in = new Intent(Settings.ACTION_MEMORY_CARD_SETTINGS);
            startActivity(in);
        });
        errorLayout.setVisibility(View.VISIBLE);
    }

    private void showSdcardReplaceError(final String sdcardPath) {
        errorMsgView.setText(getResources().getString(R.string.original_sdcard_not_found_and_find_other));
        leftButton.setText(getResources().getString(R.string.exit));
        leftButton.setOnClickListener(v -> exitApp());
        rightButton.setText(getResources().getString(R.string.use_new_sdcard));
        rightButton.setOnClickListener(v -> {
            AppConfigManager.getInstance().setRootPath(sdcardPath);
            // Both the stored root path and the global Constants value are updated, then
            // normalOperation runs again. The isSdcardReady check then finds matching paths.
            Constants.storageRootPath = sdcardPath;
            normalOperation();
        });
        errorLayout.setVisibility(View.VISIBLE);
    }

    public void normalOperation() {
        // Already logged in: nothing below runs, so the live connection is kept (no second login).
        if (AKApplication.isAppHadLogin()) {
            Logger.w(TAG, "is complete do not continue ");
            return;
        }
        // While the guide is showing, nothing happens here. The guide's start button calls
        // normalOperation again once guideShowing is false.
        if (guideShowing && guideImages != null && guideImages.length > 0) {
            Logger.w(TAG, "show guide view");
        } else {
            // Saving the login configuration and hiding the error panel happen before the
            // credentials are read, so a retry from an error panel starts from a clean screen.
            AppConfigManager.getInstance().saveLoginConfig();
            errorLayout.setVisibility(View.GONE);

            String username = AppConfigManager.getInstance().getUsername();
            String password = AppConfigManager.getInstance().getPassword();

            boolean isUsernameNull = TextUtils.isEmpty(username);
            boolean isPasswordNull = TextUtils.isEmpty(password);
            // Missing stored credentials show the form for manual entry. Otherwise the form stays
            // hidden while an automatic login is tried.
            if (isUsernameNull || isPasswordNull) {
                Logger.i(TAG, "start splash, no user");
                displayLoginView();
            } else {
                hideLoginView();
                Logger.i(TAG, "start login automatically,userName is :" + username);
                // If a login is already under way, only the spinner is shown. This avoids a second
                // concurrent login when this runs again, for example from the imRightAction
                // broadcast.
                if (ConnectionManager.getInstance().isDoLogin()) {
                    Logger.w(TAG, "is login do not login again");
                    displayLoginAnimation();
                    return;
                }
                // A stored password that is marked invalid is cleared from the field, and the user
                // has to type it again.
                if (AppConfigManager.getInstance().isPwdInvalid()) {
                    displayLoginView();
                    clearPwd();
                    return;
                }
                AppConfigManager.getInstance().getLoginCategory();
                // The fields are filled from the presenter's key and the stored password before
                // startLogin(true). The presenter may read the credentials back through
                // getUsername and getPassword.
                accountInput.setText(loginController.getLoginKey());
                passwordInput.setText(password);
                loginController.startLogin(true);
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterLoginReceivers();
        // removeOnGlobalLayoutListener exists only from API 16 onwards. Older devices use the
        // deprecated method with the same effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
        } else {
            mainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardListener);
        }
        // The presenter is destroyed before EventBus unregistration, so a LoginResult delivered in
        // between still reaches handleLoginResult on an already destroyed presenter.
        loginController.destroy();
        if (stopServiceOnExit) {
            AppContext.sendStopService(false, false, true);
        }
        if (updateDialogManager != null) {
            updateDialogManager.dismissAll();
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back runs the full app exit, including stopping the service, rather than just finishing
        // this activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Logger.i("TAG", "key code back");
            exitApp();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is processed only when a user copy can be made, either from currentUser or
        // from UserManager's current user. Without one, even a country selection result is
        // ignored.
        if (resultCode == RESULT_OK) {
            User user = null;
            if (currentUser != null) {
                user = currentUser.clone();
            } else if (UserManager.getInstance().getUserMe() != null) {
                user = UserManager.getInstance().getUserMe().clone();
            }
            if (user == null) {
                return;
            }

            // Request code 25 returns a "countryNumber" extra. It is stored in the configuration
            // and then shown in the country code label.
            switch (requestCode) {
                case 25:
                    if (data != null) {
                        String number = data.getStringExtra("countryNumber");
                        AppConfigManager.getInstance().setCountryCode(number);
                        setCountryCode(number);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void prepareMainEntry() {
        // Main-screen entry is skipped while the guide overlay is visible. The guide's finish
        // handler calls this again after hiding the overlay.
        if (guideRootLayout == null || guideRootLayout.getVisibility() != View.VISIBLE) {
            hideLoginView();
            hideLoginAnimation();
            startMainActivity();
            splashBg.clearAnimation();
        }
    }

    private void exitApp() {
        ((AKApplication) getApplication()).doPreparedWorkBeforeExit(2, null);
        finish();
        AppContext.sendStopService(false, false, true);
    }

    private void hideEnterpriseViews() {
        findViewById(R.id.choose_enterprise_txt).setVisibility(View.INVISIBLE);
        enterpriseNameView.setVisibility(View.INVISIBLE);
        findViewById(R.id.divider1).setVisibility(View.INVISIBLE);
    }

    @Override
    public void refreshViewWhenStartLogin(boolean displayLoginAnimation) {
        if (displayLoginAnimation) {
            hideLoginView();
        }
        disableLoginView();
        // The keyboard is closed so the spinner is visible. The form is always disabled, and the
        // controls are hidden too only when the caller asks for it.
        getIBaseActivity().closeInput();
        displayLoginAnimation();
    }

    @Override
    public void refreshViewWhenLoginFailed(int code) {
        // Resets the form after any failure. displayLoginView may show the network error panel
        // instead when there is no connection.
        hideLoginAnimation();
        displayLoginView();
        enableLoginView();
        getIBaseActivity().closeInput();
    }

    @Override
    public void refreshViewWhenLoginSuccess() {
        hideLoginView();
        hideAppLogo();
        hideLoginAnimation();
        splashBg.setVisibility(View.GONE);
    }

    @Override
    public String getCountryCode() {
        return AppConfigManager.getInstance().getCountryCode();
    }

    @Override
    public void setCountryCode(String countryCode) {
        // The label is built as the country name followed by "(+code)", so code "86" shows as the
        // name followed by "(+86)".
        String name = AKApplication.getCountryName(countryCode);
        countryCodeView.setText(name + "(+" + countryCode + ")");
    }

    @Override
    public String getUsername() {
        int loginCategory = loginController.getLoginCategory();
        String username = null;
        // Category 2 uses the trimmed field text as-is. Category 1 converts a cellphone, adding
        // "00" + country code outside 86 to a typed number (an empty one stays empty). Any other
        // category returns null.
        if (loginCategory == 2) {
            username = accountInput.getText().toString().trim();
        } else if (loginCategory == 1) {
            String countryCode = AppConfigManager.getInstance().getCountryCode();
            if ("86".equals(countryCode) || accountInput.getText().toString().trim().isEmpty()) {
                username = StringUtils2.getNameByCellphone(accountInput.getText().toString().trim());
            } else {
                username = StringUtils2.getNameByCellphone("00" + countryCode + accountInput.getText().toString().trim());
            }
        } else {
            Logger.w(TAG, "unsupported  login type");
        }
        return username;
    }

    @Override
    public String getPassword() {
        return passwordInput.getText().toString().trim();
    }

    @Override
    public String getCountryName() {
        return AKApplication.getCountryName(AppConfigManager.getInstance().getCountryCode());
    }

    @Override
    public void disableLoginView() {
        enterpriseNameView.setEnabled(false);
        accountInput.setEnabled(false);
        passwordInput.setEnabled(false);
        chooseAccountButton.setEnabled(false);
        loginButton.setEnabled(false);
        // The pressed-frame background is used as the disabled look. enableLoginView restores
        // login_button.
        loginButton.setBackgroundResource(R.drawable.login_button_frame_pressed);
        forgetPasswordView.setEnabled(false);
        signUpView.setEnabled(false);
        passwordToggle.setEnabled(false);
        loginCategoryView.setEnabled(false);
    }

    @Override
    public void enableLoginView() {
        enterpriseNameView.setEnabled(true);
        accountInput.setEnabled(true);
        passwordInput.setEnabled(true);
        chooseAccountButton.setEnabled(true);
        loginButton.setEnabled(true);
        loginButton.setBackgroundResource(R.drawable.login_button);
        forgetPasswordView.setEnabled(true);
        signUpView.setEnabled(true);
        passwordToggle.setEnabled(true);
        loginCategoryView.setEnabled(true);
    }

    @Override
    public boolean isLoginSuccessViewVisible() {
        return false;
    }

    public void onEventMainThread(EnterpriseChangedEvent e) {
        EnterpriseInfo enterpriseInfo = e.enterpriseInfo;
        // Visibility changes only when the capability check is decisive. If SMS or registration is
        // supported but a login is in progress, the current visibility is left unchanged.
        if (enterpriseInfo != null) {
            enterpriseNameView.setText(enterpriseInfo.enterpriseName);
            boolean isSupportSms = AppConfigManager.isSupportSmsService();
            if (isSupportSms && !ConnectionManager.getInstance().isDoLogin()) {
                forgetPasswordView.setVisibility(View.VISIBLE);
            } else if (!isSupportSms) {
                forgetPasswordView.setVisibility(View.GONE);
            }
            boolean isRegisterNewUser = AppConfigManager.isSupportRegisterUser();
            if (isRegisterNewUser && !ConnectionManager.getInstance().isDoLogin()) {
                signUpView.setVisibility(View.VISIBLE);
            } else if (!isRegisterNewUser) {
                signUpView.setVisibility(View.GONE);
            }
        }
    }

    public void onEventMainThread(AppUpdateEvent event) {
        Logger.i(TAG, "recv new app envent:");
        String action = event.action;

        if (AppUpdateEvent.ACTION_HANDLED_ELSEWHERE.equals(action)) {
            Logger.w(TAG, "do not handle this event in here");
            return;
        }
        // The helper is created lazily and reused, so download events go to the same dialog
        // instance. onDestroy dismisses all of its dialogs.
        if (updateDialogManager == null) {
            updateDialogManager = new UpgradeDialogHelper(getIBaseActivity());
        }
        // The check bean is stored for every event that is not handled elsewhere, but only
        // auto-check events close the progress dialog and open the upgrade prompt.
        updateDialogManager.setmCheckBean(event.checkBean);
        if (AppUpdateEvent.ACTION_AUTO_CHECK.equals(event.action)) {
            getIBaseActivity().dismissPGDialog();
            updateDialogManager.init(false);
        } else {
            Logger.w(TAG, "only handle auto check event");
        }
    }

    public void onEventMainThread(DownloadEvent event) {
        // Download progress is dropped until an update event has created the helper.
        if (updateDialogManager != null) {
            updateDialogManager.handleDownloadProgressEvent(event);
        }
    }

    @Override
    public void showLoginResultDialog(String message) {
        // Both dialog methods share resultDialog, and its listeners are set only when it is
        // created. Whichever method runs first decides the buttons and actions, and later calls
        // only change the title and message.
        if (resultDialog == null) {
            resultDialog = new ConfirmDialog(this);
            resultDialog.setCanceledOnTouchOutside(false);
            // Dismissing the dialog in any way, as well as tapping the button, starts a
            // SecurityExitThread with the same arguments.
            resultDialog.setOnDismissListener(dialog -> new SecurityExitThread(AKeyLauncherActivity.this,
                    8, false, true, true).start());
            resultDialog.setPositiveButton(getString(R.string.ensure), v -> new SecurityExitThread(AKeyLauncherActivity.this,
                    8, false, true, true).start());
        }
        resultDialog.setTitle(AKApplication.getAppName());
        resultDialog.setMessage(message);
        resultDialog.show();
    }

    @Override
    public void showUpgradeHintDialog(String message) {
        if (resultDialog == null) {
            resultDialog = new ConfirmDialog(this);
            resultDialog.setCanceledOnTouchOutside(false);
            resultDialog.setOnDismissListener(dialog -> new SecurityExitThread(AKeyLauncherActivity.this,
                    8, false, true, true).start());
            resultDialog.setPositiveButton(getString(R.string.ensure), v -> {
                Intent i = new Intent(AKeyLauncherActivity.this, AboutAPPActivity.class);
                i.putExtra("purpose", "check_app_ver");
                startActivity(i);
            });
            resultDialog.setNegativeButton(getString(R.string.exit), v -> new SecurityExitThread(AKeyLauncherActivity.this,
                    8, false, true, true).start());
        }
        resultDialog.setTitle(AKApplication.getAppName());
        resultDialog.setMessage(message);
        resultDialog.show();
    }

    @Override
    public void dismissLoginResultDialog() {
        if (resultDialog != null) {
            resultDialog.dismiss();
        }
    }

    public void onEventMainThread(LoginRequestEvent event) {
        // Only purpose 1 starts an automatic login, and other purposes are ignored. This start
        // does not go through the isDoLogin check in normalOperation.
        if (event.purpose == 1) {
            loginController.startLogin(true);
        }
    }


    public void onEventMainThread(LoginResult result) {
        // Login results are sent straight to the presenter, which responds through the
        // refreshViewWhen methods and the dialog methods.
        loginController.handleLoginResult(result);
    }

    private void startMainActivity() {
        Intent main = new Intent(this, MainActivity.class);
        Logger.w(TAG, "check our purpose:" + purposeIntent);
        // MainActivity gets the purpose intent's action as well as the whole intent as an extra.
        // If purposeIntent is null, neither is set, but the null extra is still put.
        if (purposeIntent != null) {
            main.setAction(purposeIntent.getAction());
        }
        // NEW_TASK together with CLEAR_TASK removes this launcher from the task, so back from the
        // main screen does not return here.
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        main.putExtra("enter_main_activity_purpose_key", purposeIntent);
        startActivity(main);
        overridePendingTransition(0, 0);
    }

    public void onEventMainThread(ActivityRedirectEvent event) {
        // Only redirects aimed at this class replace purposeIntent. The new target takes effect at
        // the next startMainActivity.
        if (event.targetActivity == getClass()) {
            purposeIntent = event.intent;
        }
    }

    @Override
    public void clearPwd() {
        if (passwordInput != null) {
            passwordInput.setText(null);
        }
    }

    @Override
    public void selectLoginCategory(int loginCategory) {
        // Category 1 uses a phone keypad, an 11-em width and the country code selector. Any other
        // value, not only 2, switches to text input with a 20-em width and hides the selector and
        // its divider.
        if (1 == loginCategory) {
            loginCategoryView.setText(R.string.login_with_id);
            accountInput.setHint(R.string.input_username);
            accountInput.setEms(11);
            accountInput.setInputType(InputType.TYPE_CLASS_PHONE);
            countryCodeView.setVisibility(View.VISIBLE);
            findViewById(R.id.divider2).setVisibility(View.VISIBLE);
        } else {
            loginCategoryView.setText(R.string.login_with_phone);
            accountInput.setInputType(InputType.TYPE_CLASS_TEXT);
            accountInput.setEms(20);
            accountInput.setHint(R.string.pls_input_id);
            countryCodeView.setVisibility(View.GONE);
            View countryCodeDivier = findViewById(R.id.divider2);
            countryCodeDivier.setVisibility(View.GONE);
        }
    }

    @Override
    public void showNetworkUnavailable() {
        // A lost network shows the same error panel as the startup check, with its exit and
        // settings buttons.
        showErrorInternetView();
    }

    @Override
    public void showToast(String message) {
        getIBaseActivity().showToast(message);
    }
}
