/*
 * Shows the app name, version string and agreement text, and sends taps to web pages or to a
 * version check. The title bar colours follow the security state through a broadcast receiver that
 * is registered in onResume and unregistered in onPause. EventBus delivers update results,
 * download progress and toast events to a single UpgradeDialogHelper that is created on first use.
 * When the launching intent's purpose is "check_app_ver", a check starts one second after
 * creation, and onDestroy cancels it if it is still pending.
 */
package ak.im.ui.activity.settings;

import ak.application.AKApplication;
import ak.event.AppUpdateEvent;
import ak.event.ToastEvents;
import ak.event.DownloadEvent;
import app.im.Constants;
import app.im.R;
import app.im.module.ServerConfig;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.SwipeBackActivity;
import ak.im.ui.activity.WebViewActivity;
import app.im.ui.view.UpgradeDialogHelper;
import app.utils.Logger;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * 关于应用的activity
 */
public class AboutAPPActivity extends SwipeBackActivity {
    private static final String TAG = "AboutAPPActivity";
    private TextView serviceTermsView;
    private TextView titleBackView = null;
    private TextView appNameView = null;
    private TextView versionView = null;
    private RefreshReceiver refreshReceiver = null;
    /**
     * Set only when the activity was opened with the "check_app_ver" purpose, and passed to
     * versionDialog.init so the dialog knows the check was not started by a tap.
     */
    private boolean autoCheckVersion = false;
    /**
     * Created lazily by checkVersion or by the first AppUpdateEvent, whichever comes first; every
     * event handler then shares this one helper.
     */
    private UpgradeDialogHelper versionDialog;
    private Disposable autoCheckDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, because window features cannot be requested once the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);
        initViews();

        // Stays registered until onDestroy, so update and download events still arrive while the
        // activity is paused.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        // The receiver was built in initViews during onCreate, so it is non-null here; this call
        // pairs with the registration in onResume.
        unregisterReceiver(refreshReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.aukeyStatusUpdateAction);
        registerReceiver(refreshReceiver, intentFilter);
        // Broadcasts sent while paused are missed, so the title bar is recomputed directly on
        // every resume.
        refreshTitleBar();

    }

    /**
     * 初始化操作
     */
    @SuppressLint("SetTextI18n")
    private void initViews() {
        //服务协议点击
        serviceTermsView = (TextView) findViewById(R.id.service_terms);
        String appName = AKApplication.getAppName();
        serviceTermsView.setText(String.format(getString(R.string.agreement_title),appName));
        titleBackView = (TextView) findViewById(R.id.title_back_btn);
        appNameView = (TextView) findViewById(R.id.asim_name_tv);
        String showAKeyName = AKApplication.getAppName();
        appNameView.setText(showAKeyName);
        // In project mode a suffix is appended to the displayed name.
        if (AppConfigManager.getInstance().isProjectMode()) {
            String projectName = appNameView.getText().toString().trim();
            appNameView.setText(projectName + context.getString(R.string.x_project_mode_x));
        }
        titleBackView.setOnClickListener(v -> finish());

        findViewById(R.id.update_ver_txt).setOnClickListener(v -> checkVersion());

        //点击查看功能简介
        findViewById(R.id.feature_introduce_txt).setOnClickListener(v -> {
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("purpose", "0a9605c6e4f5d5b4");
            startActivity(intent);
        });
        TextView tvAggreement = (TextView) findViewById(R.id.tv_agreement);

        ServerConfig serverConfig = AppConfigManager.getInstance().getServer();
        // Without a server config the agreement line keeps its layout text.
        if (serverConfig != null) {
            tvAggreement.setText(String.format(getString(R.string.agreement_bases), serverConfig.getProviderName()));
        }
        serviceTermsView.setOnClickListener(v -> {
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("purpose", "62c151646774c20e");
            startActivity(intent);


        });

        versionView = (TextView) findViewById(R.id.app_ver_txt);


        //调试模式下版本号后追加-D
        String debugSuffix = (AKApplication.isAppDebug()) ? "-D" : "";
        String appEnName = getString(R.string.app_en_name_in_version);
        String versionName = AppConfigManager.getInstance().getVersion();
        int versionCode = AKApplication.getAppVersionCode();
        // For example, a debug build with version "2.1.0" and code 310 shows "<en name>
        // 2.1.0-310-D".
        versionView.setText(appEnName + " " +  versionName + "-" + versionCode + debugSuffix);
        // Created here but only registered in onResume.
        refreshReceiver = new RefreshReceiver();

        if ("check_app_ver".equals(getIntent().getStringExtra("purpose"))) {
            autoCheckVersion = true;
            //延时1s检测版本
            autoCheckDisposable = Observable.timer(1, TimeUnit.SECONDS, io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).
                    subscribe(aLong -> checkVersion());

        }
    }

    private void refreshTitleBar() {
        applyTitleStyle();
    }



    private void applyTitleStyle() {
        View titleView = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()) {

            titleView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            titleView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void checkVersion() {
        if (versionDialog == null)
            versionDialog = new UpgradeDialogHelper(getIBaseActivity());
        // Reuses the same helper on repeated taps instead of creating new dialogs.
        versionDialog.startCheckVersion();
    }

    /**
     * 版本检测完毕反馈结果
     * @param event 检测到的版本信息
     */
    public void onEventMainThread(AppUpdateEvent event) {
        if (versionDialog == null)
            versionDialog = new UpgradeDialogHelper(getIBaseActivity());
        // The check result is stored before filtering, so non-manual events still update the
        // helper's data without showing anything.
        versionDialog.setmCheckBean(event.checkBean);
        if (!AppUpdateEvent.MANUAL_CHECK.equals(event.checkType)) {
            Logger.w(TAG, "only handle manual check event");
            return;
        }
        // Only manual checks reach this point; the progress dialog is closed before the result is
        // presented.
        getIBaseActivity().dismissPGDialog();
        versionDialog.init(autoCheckVersion);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Stops a pending automatic check so checkVersion cannot run after destroy.
        if (autoCheckDisposable != null) {
            autoCheckDisposable.dispose();
        }
        if(versionDialog != null){
            versionDialog.dismissAll();
        }
    }

    /**
     * 下载升级包进度
     * @param event 反馈对象
     */
    public void onEventMainThread(DownloadEvent event) {
        if (versionDialog != null) {
            versionDialog.handleDownloadProgressEvent(event);
        }
    }

    /**
     * 已经是最新版本
     * @param event 反馈对象
     */
    public void onEventMainThread(ToastEvents event) {
        // Matches on the exact localized text of the toast; any other toast message leaves the
        // progress dialog open.
        if (getString(R.string.is_latest_version).equals(event.message)) {
            getIBaseActivity().dismissPGDialog();
        }
    }

    /**
     * 此内嵌类的作为整个BroadcastReceiver的子类对象，监听刷新的广播，
     */
    private class RefreshReceiver extends BroadcastReceiver {
        /**
         * 接收广播刷新标题栏，
         * @param context 上下文
         * @param intent 意图
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sent with the status-update action filtered in onResume.
            refreshTitleBar();
        }
    }
}
