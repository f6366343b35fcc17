/*
 * Shows and edits the user's security settings: bound AKey and ABKey device lists, switches for
 * passcode, auto-close, ABKey scanning and hiding the security-mode switch, the app lock mode, and
 * binding or unbinding a security phone. onCreate builds the views in initViews and registers with
 * EventBus. onResume registers a broadcast receiver and redraws switches, lists and phone state
 * from AKeyManager, AppConfigManager and UserManager, and onPause unregisters that receiver. Each
 * config switch writes the new value, uploads it, then saves it locally on success or reloads
 * config and reverts the switch on failure. Passcode and unbind flows go through PasscodeActivity
 * with request codes, and onActivityResult starts the matching task, whose callback redraws the
 * screen. Phone unbinding posts SmsCodeRequest, which is handled on a background thread; the
 * result is posted back and handled on the main thread.
 */
package ak.im.ui.activity.settings;

import ak.event.AbKeyDisconnectedEvent;
import ak.event.AbkeyScanEvent;
import ak.event.BindSuccessEvent;
import ak.event.SecurityConfigEvent;
import ak.event.SecurityStateChangedEvent;
import ak.event.SwitchOptionEvent;
import app.im.Constants;
import app.im.R;
import app.im.module.ABKey;
import app.im.module.AKey;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import ak.im.task.ActivateAKeyPasscodeTask;
import ak.im.task.PasscodeSwitchTask;
import ak.im.task.UnbindAKeyTask;
import ak.im.ui.activity.SwipeBackActivity;
import app.im.ui.view.AbkeyDeviceAdapter;
import app.im.ui.view.AKeyAdapter;
import app.im.ui.view.LockModeAdapter;
import app.im.ui.view.MoreOptionsDialog;
import app.utils.EventBusUtils;
import app.utils.Logger;
import app.utils.StringUtils;
import app.smack.UnbindSecurityPhoneUtils;
import ak.view.AKSwitchBtn;
import ak.view.ConfirmDialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The greenrobot EventBus finds the methods named onEventMainThread and onEventAsync after the
 * register call in onCreate, and delivers to them by the event type each one takes.
 */
@SuppressLint("ResourceAsColor")
public class SecuritySettingActivity extends SwipeBackActivity {

    /**
     * onDestroy reads this flag and skips dialog cleanup when onCreate returned early for a
     * restored instance.
     */
    private boolean mAbnormalStart = false; // set when a restored instance finishes at once
    /** 我的设备列表 */
    private AKeyAdapter akeyDeviceAdapter = null;
    private ListView akeyDeviceListView = null;
    /**
     * Replaced, not changed in place, on each refreshDeviceLists call with the manager's available
     * devices. initViews first fills it from getAllAKeyDevices.
     */
    private List<AKey> akeyDevices = new ArrayList<AKey>();

    /**
     * Row that holds the auto-close switch. refreshSwitches recomputes its visibility, and
     * hideUnsupportedViews hides it when plain mode is not supported.
     */
    private View secModeAutoCloseLine;

    private TextView akeyListTips;

    //我的abKey
    private AbkeyDeviceAdapter abkeyDeviceAdapter = null;
    private ListView abkeyDeviceListView = null;
    /**
     * Reloaded from the manager only while ABKey scanning is enabled. With scanning off it keeps
     * its last contents, but the list view is hidden and the adapter cleared.
     */
    private List<ABKey> abkeyDevices = new ArrayList<ABKey>();

    private ConfirmDialog loadingDialog = null;
    /**
     * Read from the "recraete_flag" intent extra. When true, a successful binding from the device
     * list posts BindSuccessEvent.
     */
    private boolean recreateFlag;

    /**
     * Switches are set from config through setCheckedImmediatelyNoEvent, the same call the
     * listeners use to put a rejected toggle back.
     */
    private AKSwitchBtn passcodeSwitch;
    private AKSwitchBtn autoCloseSwitch;
    private AKSwitchBtn abkeyScanSwitch;
    private AKSwitchBtn secModeHideSwitch;
    private TextView lockModeText;

    /**
     * Same object as this, assigned in initViews. It is passed to the binding dialogs and the
     * passcode and unbind tasks.
     */
    private Context              activityContext;
    /**
     * Stamped when a passcode or unbind task starts in onActivityResult. AKey list clicks within
     * 1500 ms of it are ignored: a task started at t=10000 blocks clicks until t=11500.
     */
    private long lastClickTime = 0;

    private TextView phoneNumberText;
    private ImageView bindingPhoneImage;

    /**
     * Shown while the unbind SMS code is requested. It is dismissed when UnbindSmsResult arrives
     * or in onDestroy.
     */
    private ProgressDialog progressDialog;
    protected LinearLayout bindingPhoneLayout;
    private TextView resetAkeyButton;

    private TextView titleBackButton;

    /**
     * start/stopScanAnimation cast this view's background to AnimationDrawable, so the layout must
     * give it one.
     */
    private ImageView scanProgressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Restored state means the system recreated the screen. Instead of rebuilding, the
        // activity closes and sets mAbnormalStart so onDestroy skips the dialog cleanup.
        if (savedInstanceState != null) {
            Logger.d("SecuritySettingActivity", "savedInstanceState!=null");
            mAbnormalStart = true;
            finish();
            return;
        }
        mAbnormalStart = false;

        setContentView(R.layout.security_settings);
        // Without a signed-in user the screen is closed.
        if (UserManager.getInstance().getUserMe() == null) {
            finish();
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The extra name must match the spelling the caller uses; a missing extra gives false.
            recreateFlag = intent.getBooleanExtra("recraete_flag", false);
        }
        AKeyManager.getInstance().checkDefaultASKey(true);

        initPlaceholder();
        // Registering here lets the onEvent handlers below receive switch, SMS, scan and state
        // events until onDestroy unregisters.
        EventBus.getDefault().register(this);
        // initViews must run before onResume, whose refresh methods dereference the view fields
        // set there.
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.i("SecuritySettingActivity", "check-blue-tooth-shield-on resume");
        //恢复搜索
        AKeyManager.getInstance().autoScanABKey();

        // Registered here and unregistered in onPause, so broadcasts refresh the device lists only
        // while the screen is in front.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.aukeyStatusUpdateAction);
        filter.addAction(Constants.abkeyStatusUpdateAction);
        filter.addAction(Constants.securitySettingAction);

        this.registerReceiver(stateReceiver, filter);

        // Runs on every resume, so changes made in PasscodeActivity, the binding screens or
        // ABKeySettingActivity show on return.
        refreshSwitches();

        refreshDeviceLists();

        refreshSecurityPhone();

    }

    /**
     * Both key-status actions lead to the same full list refresh, including the title colors.
     * Other actions received here are ignored.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.aukeyStatusUpdateAction.equals(action)) {
                refreshDeviceLists();
            } else if (Constants.abkeyStatusUpdateAction.equals(action)) {
                refreshDeviceLists();
            }

        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with registerReceiver in onResume. Android throws when unregistering a receiver
        // that is not registered, so the two calls must stay balanced.
        unregisterReceiver(stateReceiver);
    }

    private void refreshSwitches() {
        // Net effect: the auto-close row is hidden when no AKey is bound, and shown when an AKey
        // is bound and plain mode is supported. With AKey and ABKey both bound and plain mode on,
        // the flag becomes true at the first check, the second check hides the row, and the last
        // check shows it again.
        boolean isNeedShowAutoCloseItem = false;

        passcodeSwitch.setCheckedImmediatelyNoEvent(isPasscodeOn());
        if (AKeyManager.getInstance().isBindAKey()) {
            isNeedShowAutoCloseItem = true;
        } else {
            secModeAutoCloseLine.setVisibility(View.GONE);
        }

        if (AKeyManager.getInstance().isBindAKey() && !AKeyManager.getInstance().isBindABKey()) {
            isNeedShowAutoCloseItem = true;
        } else {
            secModeAutoCloseLine.setVisibility(View.GONE);
        }

        if (isNeedShowAutoCloseItem && AppConfigManager.getInstance().isSupportPlainMode()) {
            secModeAutoCloseLine.setVisibility(View.VISIBLE);
        }

        // Auto-close and scan switches are re-synced from config, which a failed upload may have
        // reloaded.
        autoCloseSwitch.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().isSecurityAutoClose());

        abkeyScanSwitch.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().isScanABKey());

        // The lock button and lock label are redrawn here too, so a lock mode changed on another
        // screen shows on resume.
        refreshLockButton();
        lockModeText.setText(getLockModeText());

        // Keeps the animation in line with the manager's current scanning flag instead of relying
        // only on AbkeyScanEvent.
        if (AppConfigManager.getInstance().isScanning()) {
            startScanAnimation();
        } else {
            stopScanAnimation();
        }
    }

    private void refreshLockButton() {
        int color;
        boolean isClickable;
        // The reset button is enabled only when an AKey and a security phone are both bound. Even
        // then it needs a Bluetooth key ("akey.bt") or the user's passcode switch on. The disabled
        // state is shown in light gray.
        if (AKeyManager.getInstance().isBindAKeyAndSecurityPhone()) {
            boolean passcodeState = false;
            User myself = UserManager.getInstance().getUserMe();
            if (myself != null) {
                passcodeState = myself.getPasscodeSwitch();
            }
            //如果绑定的key是蓝牙钥匙，此按钮可用
            String securityKey = AKeyManager.getInstance().getBindedAkeyType();
            if ("akey.bt".equals(securityKey)) {
                isClickable = true;
                color = getResources().getColor(R.color.gray);

            } else {
                //如果绑定的不是蓝牙钥匙，查看passcode_switch
                //如果passcode开关是打开的，可用，否则不可用
                if (passcodeState) {
                    isClickable = true;
                    color = getResources().getColor(R.color.gray);

                } else {
                    isClickable = false;
                    color = getResources().getColor(R.color.lightgray);

                    Logger.w("SecuritySettingActivity", "bind akey is not blue tooth shield and has not set passcode");
                }
            }

        } else {
            isClickable = false;
            color = getResources().getColor(R.color.lightgray);

        }
        // The click handler in initViews also checks isBindAKey before opening the reset screen.
        resetAkeyButton.setClickable(isClickable);
        resetAkeyButton.setTextColor(color);

    }

    private void refreshSecurityPhone() {
        User mySelf = UserManager.getInstance().getUserMe();
        // A null user and an empty phone number both show the unbound text and unselected icon.
        if (mySelf == null || TextUtils.isEmpty(mySelf.getSecurityPhone())) {
            phoneNumberText.setText(R.string.not_bind);
            bindingPhoneImage.setImageResource(R.drawable.ic_select_unselect);
        } else {
            phoneNumberText.setVisibility(View.VISIBLE);
            // R.string.gsm is a format string that takes the phone number.
            phoneNumberText.setText(getString(R.string.gsm,mySelf.getSecurityPhone()));
            bindingPhoneImage.setImageResource(R.drawable.ic_select_selected);
        }
    }

    private void refreshDeviceLists() {
        String secMode = AKeyManager.getInstance().getSecMode();
        View headView = findViewById(R.id.main_head);

        // Title bar and back button colors follow whether the security mode is
        // "running_switch_on".
        if ("running_switch_on".equals(secMode)) {
            headView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.sec_title_selector);

        } else {
            headView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
        // Only available devices are listed here, not all devices as in initViews. An empty result
        // hides the list and shows the offline tip instead.
        akeyDevices = AKeyManager.getInstance().getAllAvailableAKeyDevices();
        if (akeyDevices.size() == 0) {
            akeyDeviceListView.setVisibility(View.GONE);
            akeyListTips.setText(R.string.akey_offline_status);
        } else {
            akeyDeviceAdapter.refreshList(akeyDevices);
            akeyDeviceListView.setVisibility(View.VISIBLE);
            akeyListTips.setText(R.string.akey_online_status);
        }

        //未开启扫描时，列表清空
        if (AppConfigManager.getInstance().isScanABKey()) {
            abkeyDevices = AKeyManager.getInstance().getAllABKey();
        }

        // Scanning off or no ABKeys found both clear the adapter and hide the list.
        if (AppConfigManager.getInstance().isScanABKey() && abkeyDevices.size() != 0) {
            abkeyDeviceAdapter.refreshList(abkeyDevices);
            abkeyDeviceListView.setVisibility(View.VISIBLE);
        } else {
            abkeyDeviceAdapter.clear(false);
            abkeyDeviceListView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the manager's passcode flag. It sets the switch state and chooses between the close
     * (42) and open (41) passcode flows.
     */
    private boolean isPasscodeOn() {
        return AKeyManager.getInstance().isPasscodeSwitchOn();
    }

    private void initViews() {
        secModeAutoCloseLine = findViewById(R.id.sec_mode_auto_close_line);
        scanProgressView = findViewById(R.id.abkey_scan_progress);
        // Must be set before any listener below passes it to a dialog or task.
        activityContext = this;
        titleBackButton = findViewById(R.id.title_back_btn);
        titleBackButton.setOnClickListener(v -> {
            finish();
        });

        akeyListTips = (TextView) findViewById(R.id.akey_list_tips);

        passcodeSwitch = (AKSwitchBtn) findViewById(R.id.sec_mode_passcode_btn);
        abkeyScanSwitch = (AKSwitchBtn) findViewById(R.id.abkey_scan_switch);
        //ABKey自动关闭开关
        autoCloseSwitch = (AKSwitchBtn) findViewById(R.id.sec_mode_auto_close_bt);

        //安全模式是否隐藏开关
        secModeHideSwitch = (AKSwitchBtn) findViewById(R.id.sec_mode_switch_hide_tbn);

        lockModeText = (TextView)findViewById(R.id.app_lock_mode_now_text);
        View lockLine = findViewById(R.id.app_lock_line);


        //Manage onlineSessions键
        TextView manage_online_sessions = (TextView) findViewById(R.id.manage_online_sessions);
        manage_online_sessions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, ManageOnlineSessionsActivity.class);
                startActivity(intent);
            }
        });

        TextView pwdValidDateBtn = (TextView) findViewById(R.id.tv_pwd_valid_date);
        pwdValidDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, PwdValidDateActivity.class);
                startActivity(intent);
            }
        });

        resetAkeyButton = (TextView) findViewById(R.id.reset_akey_and_password);
        resetAkeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing unless an AKey is bound, even when refreshLockButton left the
                // button clickable.
                if (AKeyManager.getInstance().isBindAKey()) {
                    Intent intent = new Intent(context, ResetAKeyAndPasswordActivity.class);
                    context.startActivity(intent);
                }
            }
        });

        // Initial lock label; refreshSwitches sets it again on each resume.
        lockModeText.setText(getLockModeText());

        // Tapping the lock row opens the mode picker built in showLockModeDialog.
        lockLine.setOnClickListener(v->{
            showLockModeDialog();
        });

        TextView changePasswordButton = (TextView) findViewById(R.id.binding_txt);
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, ModifyPasswordActivity.class);
                startActivity(intent);
            }
        });

        autoCloseSwitch.setCheckedImmediatelyNoEvent(
            AppConfigManager.getInstance().isSecurityAutoClose());

        autoCloseSwitch.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {

                    // The new value is written to config first, then uploaded under
                    // "securityModeAutoClose". On success it is saved locally. On failure config
                    // is reloaded and the switch is set to the reloaded value through the no-event
                    // setter, so this listener does not fire again.
                    AppConfigManager.getInstance().setSecurityAutoClose(
                        autoCloseSwitch.isChecked());
                    AppConfigManager.getInstance().uploadSecurityConfig(
                        result -> {
                            if (result) {
                                AppConfigManager.getInstance().saveSecurityConfig();
                            } else {
                                AppConfigManager.getInstance()
                                    .loadSecurityConfig();
                                showToast(getString(R.string.server_error_try_later));
                                autoCloseSwitch
                                    .setCheckedImmediatelyNoEvent(AppConfigManager.getInstance()
                                        .isSecurityAutoClose());
                            }

                        }, "securityModeAutoClose");
                }
            });
        passcodeSwitch.setCheckedImmediatelyNoEvent(isPasscodeOn());

        passcodeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch has already moved when this runs, so each rejected case flips it back
                // with the no-event setter. Toggling on while the key is "detached" shows a toast
                // and restores off.
                String akeyStatus = AKeyManager.getInstance().getAKeyStatus();
                if ("detached".equals(akeyStatus)) {
                    showToast(getString(R.string.akey_detached));
                    passcodeSwitch.setCheckedImmediatelyNoEvent(!passcodeSwitch.isChecked());
                } else {
                    String bindingID = UserManager.getInstance().getUserMe().getBindingID();
                    // An empty binding ID, or one containing "@", is treated as having no key
                    // binding usable for a passcode.
                    if (TextUtils.isEmpty(bindingID) || bindingID.contains("@")) {
                        showToast(getString(R.string.no_binding_for_passcode));
                        passcodeSwitch.setCheckedImmediatelyNoEvent(!passcodeSwitch.isChecked());
                    } else {
                        AKey working = AKeyManager.getInstance().getWorkingAKey();
                        // The working key's name must equal the user's binding ID. No working key
                        // and a different working key each get their own toast.
                        if (working == null || !working.getName().equals(UserManager.getInstance().getUserMe().getBindingID())) {
                            if (working == null) {
                                //当前无工作akey.
                                showToast(getString(R.string.no_online_for_passcode));
                                Logger.w("SecuritySettingActivity", "working key is null");
                            } else {
                                //有，但不是绑定akey.
                                showToast(getString(R.string.none_of_your_akey_for_passcode));
                                Logger.w("SecuritySettingActivity", "key:" + working.getName() + ",binding id:" + UserManager.getInstance().getUserMe().getBindingID());
                            }
                            passcodeSwitch.setCheckedImmediatelyNoEvent(!passcodeSwitch.isChecked());
                        } else {
                            //绑定的工作akey. 开启或关闭passcode
                            if (isPasscodeOn()) {
                                startPasscodeActivity(42, 256);
                            } else {
                                startPasscodeActivity(41, 256);
                            }
                        }
                    }
                }
            }
        });

        abkeyScanSwitch.setCheckedImmediatelyNoEvent(
            AppConfigManager.getInstance().isScanABKey());
        abkeyScanSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // 不支持ABKey时，不能点开abkey按钮
            if (isChecked && !AppConfigManager.getInstance().isSupportABKey()) {
                showToast(getString(R.string.abkey_scan_switch_error));
                abkeyScanSwitch.setCheckedImmediatelyNoEvent(false);
                return;
            } else {
                AppConfigManager.getInstance().setScanABKey(isChecked);
                // Config is updated before the upload under "autoScanABKey". On success, turning
                // on prepares permissions and the ABKey thread and handler before scanning starts.
                // Turning off stops the animation, destroys the thread and handler, closes every
                // ABKey and refreshes the lists.
                AppConfigManager.getInstance().uploadSecurityConfig(
                    result -> {
                        if (result) {
                            if (isChecked) {
                                ABKey.permissionSupport();
                                AKeyManager.getInstance()
                                    .initABKeyThreadAndHandler();
                                abkeyDeviceListView
                                    .setVisibility(View.VISIBLE);
                                Logger.i("SecuritySettingActivity",
                                    "check-blue-tooth-shield-upload success");
                                AKeyManager.getInstance().autoScanABKey();

                            } else {
                            /* 停止abkey扫描动画 Hide abkey scan animation */
                                stopScanAnimation();

                            /* 关闭abkey任务池 Close abkey task pool */
                                AKeyManager.getInstance()
                                    .destroyABKeyThreadAndHandler();

                            /* 关闭所有abkey Close all abkey */
                                AKeyManager.getInstance().closeABKey();

                                abkeyDeviceListView
                                    .setVisibility(View.GONE);
                                refreshDeviceLists();
                            }
                            // Saved locally only after the server accepted the change.
                            AppConfigManager.getInstance()
                                .saveSecurityConfig();
                        } else {
                            // On failure config is reloaded, then the switches and lists are
                            // redrawn, which also puts this switch back.
                            AppConfigManager.getInstance()
                                .loadSecurityConfig();
                            showToast(getString(R.string.server_error_try_later));
                            refreshSwitches();
                            refreshDeviceLists();
                        }
                    }, "autoScanABKey");
            }
        });
         bindingPhoneLayout = (LinearLayout) findViewById(R.id.binding_phone_layout);
        bindingPhoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User useMe = UserManager.getInstance().getUserMe();
                // With a phone already bound, the tap starts unbinding: the keyboard is hidden and
                // a confirmation is shown. On confirm, a non-cancelable progress dialog appears
                // and SmsCodeRequest is posted for onEventAsync.
                if (!TextUtils.isEmpty(useMe.getSecurityPhone())) {
                    View focusView = getCurrentFocus();
                    if (focusView != null) {
                        hideKeyboard(focusView.getWindowToken());
                    }
                    getIBaseActivity().showAlertDialog((getString(R.string.set_unbind_security_phone_tips)),
                        v1 -> {
                            getIBaseActivity().dismissAlertDialog();
                            progressDialog = new ProgressDialog(context);
                            progressDialog.setMessage(getString(R.string.get_smscode_for_securityPhone));
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            // 获取解绑security短信
                            EventBus.getDefault().post(new SmsCodeRequest());
                        }, v12 -> getIBaseActivity().dismissAlertDialog());
                } else {
                    Intent intent = new Intent();
                    intent.setClass(context, BindIngPhoneActivity.class);
                    // Request 44: onActivityResult stores the returned "SecurityPhone" extra on
                    // the current user.
                    startActivityForResult(intent, 44);
                }
            }
        });
        phoneNumberText = (TextView) findViewById(R.id.phonenumber_text);
        bindingPhoneImage = (ImageView) findViewById(R.id.binding_phone_img);

        // The adapter starts with all AKey devices; refreshDeviceLists later swaps in only the
        // available ones.
        akeyDevices = AKeyManager.getInstance().getAllAKeyDevices();
        akeyDeviceListView = (ListView) findViewById(R.id.device_list);
        akeyDeviceAdapter = new AKeyAdapter(context, akeyDevices);
        akeyDeviceListView.setAdapter(akeyDeviceAdapter);
        akeyDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int index, long arg3) {

                TextView text = view.findViewById(R.id.device_name_txt);
                // The row's name view carries the AKey as its tag; the list position is not used.
                AKey key = (AKey) text.getTag();
                Logger.w("SecuritySettingActivity", "list view tag,key:" + key.getName());
                // Debounce against lastClickTime: if a passcode task started 800 ms earlier, this
                // click returns with no effect.
                if (System.currentTimeMillis() - lastClickTime < 1500) {
                    return;
                }
                // A key that is not working only gets a toast. Bluetooth keys with scanning off
                // are told to turn scanning on, and others get the not-online message.
                if (!key.isWorking()) {
                    //蓝牙钥匙但未开启扫描开关时，提示打开开关
                    if ("akey.bt".equals(key.getType()) && !AppConfigManager.getInstance().isScanABKey()) {
                        showToast(getString(R.string.abkey_hint_open_scan_switch));
                    } else {
                        showToast(getString(R.string.akey_no_office));
                    }
                    return;
                }

                // Working Bluetooth keys open ABKeySettingActivity with their path instead of
                // going through binding.
                if (key.getType() != null && key.getType().equals("akey.bt")) {
                    if (key.isWorking()) {
                        Intent intent = new Intent(SecuritySettingActivity.this, ABKeySettingActivity.class);
                        intent.putExtra("abkey_key", key.getPath());
                        context.startActivity(intent);
                    }
                    return;
                }
                // Result 3 leads to the binding dialog and 2 to an unbinding path. Any other value
                // does nothing here.
                int result = AKeyManager.getInstance().judgeAKeyBinding(key);
                if (result == 3) {
                    AKeyManager.getInstance().showBindingAlertDialog(activityContext, key, bindSuccess -> {
                        refreshSwitches();
                        refreshDeviceLists();
                        // BindSuccessEvent is posted only when binding succeeded and the screen
                        // was opened with recraete_flag set.
                        if (bindSuccess && recreateFlag) {
                            EventBus.getDefault().post(new BindSuccessEvent());
                        }
                    });
                } else if (result == 2) {
                    String sType = null;
                    AKey workingAKey = AKeyManager.getInstance().getWorkingAKey();
                    if (workingAKey != null) {
                        sType = workingAKey.getType();
                    }
                    // If the working key is a Bluetooth key or an ABKey is bound, the ABKey
                    // unbinding dialog is used instead of the AKey one.
                    if ((sType != null && sType.equals("akey.bt")) || AKeyManager.getInstance().isBindABKey()) {//解绑
                        ABKey.showUnbindingAlertDialog(activityContext, null, null);
                    } else {
                        // With passcode on, the passcode is asked for first: request 43 with
                        // verify type 1, which UnbindAKeyTask completes in onActivityResult.
                        // Otherwise the unbinding dialog gets the default passcode and type 1
                        // directly.
                        if (isPasscodeOn()) {
                            startPasscodeActivity(43, 1);
                        } else {
                            Logger.d("SecuritySettingActivity", "unbind dialog in cast bind switch off else branch.");
                            //解绑
                            AKeyManager.getInstance()
                                .showUnbindingAlertDialog(
                                    activityContext,
                                    StringUtils.getDefaultPasscode(),
                                    success -> {
                                        refreshSwitches();
                                        refreshDeviceLists();
                                    }, 1);
                        }
                    }
                }
            }
        });

        abkeyDevices = AKeyManager.getInstance().getAllABKey();
        abkeyDeviceListView = (ListView) findViewById(R.id.abkey_device_list);
        abkeyDeviceAdapter = new AbkeyDeviceAdapter(context, abkeyDevices);
        abkeyDeviceListView.setAdapter(abkeyDeviceAdapter);
        abkeyDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int index, long arg3) {
                TextView text = view.findViewById(R.id.device_name_txt);
                // As in the AKey list, the tagged key's path is handed to ABKeySettingActivity,
                // here without any working-state check.
                AKey key = (AKey) text.getTag();
                Intent intent = new Intent(SecuritySettingActivity.this, ABKeySettingActivity.class);
                intent.putExtra("abkey_key", key.getPath());
                context.startActivity(intent);
            }
        });


        secModeHideSwitch.setCheckedImmediatelyNoEvent(
            AppConfigManager.getInstance().isSecModeSwitchHide());
        secModeHideSwitch.setOnCheckedChangeListener(
            (buttonView, isChecked) -> {
                AppConfigManager.getInstance().setSecModeSwitchHide(isChecked);
                // Same upload pattern as the other switches, under "secModeSwitchHidden". On
                // failure an AbKeyDisconnectedEvent is also sent before the switch is set back to
                // the reloaded value.
                AppConfigManager.getInstance().uploadSecurityConfig(
                    result -> {
                        if (result) {
                            AppConfigManager.getInstance()
                                .saveSecurityConfig();
                        } else {
                            AppConfigManager.getInstance()
                                .loadSecurityConfig();
                            EventBusUtils.sendEvent(
                                new AbKeyDisconnectedEvent());
                            showToast(getString(
                                R.string.server_error_try_later));
                            secModeHideSwitch
                                .setCheckedImmediatelyNoEvent(
                                    AppConfigManager.getInstance()
                                        .isSecModeSwitchHide());
                        }
                    }, "secModeSwitchHidden");
            });
        // Runs after all views are wired. refreshSwitches can later show the auto-close row only
        // when plain mode is supported, the same condition checked here.
        hideUnsupportedViews();
    }

    public void onEventMainThread(final SwitchOptionEvent soe) {
        // Only option 1 is handled. It mirrors a hide-switch change made elsewhere through the
        // no-event setter, so no upload is triggered.
        switch (soe.getmOption()) {
            case 1:
               secModeHideSwitch.setCheckedImmediatelyNoEvent(soe.ismOptionState());
                break;
            default:
                break;
        }
    }

    private void hideUnsupportedViews() {
        // Without plain mode, the phone binding, auto-close, hide-switch and passcode rows are
        // removed. Without SMS service, the phone binding row and the reset button are removed.
        if (!AppConfigManager.getInstance().isSupportPlainMode()) {
            findViewById(R.id.binding_phone_layout).setVisibility(View.GONE);
            secModeAutoCloseLine.setVisibility(View.GONE);
            findViewById(R.id.sec_mode_switch_hide_line).setVisibility(View.GONE);
            findViewById(R.id.passcode_layout).setVisibility(View.GONE);
        }
        if (!AppConfigManager.isSupportSmsService()) {
            findViewById(R.id.binding_phone_layout).setVisibility(View.GONE);
            resetAkeyButton.setVisibility(View.GONE);
        }
    }

    private void startPasscodeActivity(int requestCode, int verifyType) {
        Intent intent = new Intent(SecuritySettingActivity.this, PasscodeActivity.class);
        intent.putExtra("verify_type_key", verifyType);
        // Only request 41, turning the passcode on, adds the "open_passcode" extra. The request
        // code returns in onActivityResult and picks the follow-up task.
        if (41 == requestCode) {
            intent.putExtra("open_passcode", "open");
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.i("SecuritySettingActivity", "activity result req code " + requestCode + ", result code " + resultCode);
        // Only RESULT_OK is handled, and data is read for every such code, so each caller's result
        // must carry an intent.
        if (resultCode == Activity.RESULT_OK) {
            final String passcode = data.getStringExtra("passcode");
            switch (requestCode) {
                case 41://打开passcode
                    // lastClickTime is stamped so the AKey list ignores clicks for 1500 ms while
                    // the task starts.
                    lastClickTime = System.currentTimeMillis();
                    new PasscodeSwitchTask(activityContext, requestCode, passcodeSwitchResult -> {
                        refreshSwitches();
                        refreshDeviceLists();
                    }).exec(passcode);
                    break;
                case 42://关闭passcode
                    lastClickTime = System.currentTimeMillis();
                    new PasscodeSwitchTask(activityContext, requestCode, passcodeSwitchResult -> {
                        refreshSwitches();
                        refreshDeviceLists();
                    }).exec(passcode);                    break;
                // Verifies the passcode with ActivateAKeyPasscodeTask. Result 1 shows a setup
                // failure, and 2 shows a connection failure plus a refresh. Result 3 opens the
                // unbinding dialog with the verified passcode and type 256.
                case 40:
                    new ActivateAKeyPasscodeTask(context, "akey.passcode.binding", result -> {
                        switch (result) {
                            case 1:
                                //显示failed信息
                                showToast(getString(R.string.setup_passcode_failed));
                                break;
                            case 2:
                                showToast(getString(R.string.varified_passcode_fail_failedconnection));
                                refreshSwitches();
                                refreshDeviceLists();
                                break;
                            case 3:
                                //校验成功
                                Logger.d("SecuritySettingActivity", "unbind dialog in req verify pwd branch.");
                                AKeyManager.getInstance().showUnbindingAlertDialog(activityContext, passcode,
                                    success -> {
                                        refreshSwitches();
                                        refreshDeviceLists();
                                    }, 256);
                                break;
                            default:
                                break;
                        }

                    }).exec(passcode);
                    break;

                case 43:
                    lastClickTime = System.currentTimeMillis();
                    // Both outcomes redraw the switches and lists from the manager's new state.
                    new UnbindAKeyTask(activityContext, result -> {
                        if (result) {
                            refreshSwitches();
                            refreshDeviceLists();
                        } else {
                            refreshSwitches();
                            refreshDeviceLists();

                        }
                    }).exec(passcode);
                    break;

                case 44:
                    // A missing "SecurityPhone" extra leaves the stored user and the shown number
                    // unchanged.
                    String phoneNumber = data.getStringExtra("SecurityPhone");
                    if (phoneNumber != null) {
                        User myself = UserManager.getInstance().getUserMe();
                        myself.setSecurityPhone(phoneNumber);
                        UserManager.getInstance().setUserMe(myself);
                        phoneNumberText.setVisibility(View.VISIBLE);
                        phoneNumberText.setText(getString(R.string.gsm,phoneNumber));
                        bindingPhoneImage.setImageResource(R.drawable.ic_select_selected);
                    }
                    break;
                default:
                    break;

            }
        }

    }
    @Override
    public void onDestroy() {
        // Dismissing open dialogs before the activity dies avoids leaking their windows.
        if (!mAbnormalStart) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            if(progressDialog != null){
                progressDialog.dismiss();
            }

        }
        // Unregistered before super.onDestroy, so no EventBus handler runs on a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initPlaceholder() {
    }

    /**
     * 开始扫描动画
     */
    private void startScanAnimation() {
        // The view is made visible before the frame animation starts, so the first frames are
        // seen.
        scanProgressView.setVisibility(View.VISIBLE);
        AnimationDrawable animationDrawable =
            (AnimationDrawable) scanProgressView.getBackground();
        animationDrawable.start();
        Logger.e("SecuritySettingActivity", "startScanProgressAnimation");
    }

    /**
     * 停止扫描动画
     */
    private void stopScanAnimation() {
        // The animation is stopped before hiding; ClassCastException if the background is not an
        // AnimationDrawable.
        AnimationDrawable animationDrawable =
            (AnimationDrawable) scanProgressView.getBackground();
        animationDrawable.stop();
        scanProgressView.setVisibility(View.GONE);
    }

    private void hideKeyboard(IBinder v) {
        // A null token, when no view has focus in a window, is skipped.
        if (v != null) {
            ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(v, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    //解绑获取短信
    public void onEventAsync(SmsCodeRequest request) {
        //获取短信验证码
        String unbindSmsResult = UnbindSecurityPhoneUtils.getSmsCodeForUnBindSecurityPhone();
        // Runs on an EventBus background thread, so this synchronous call stays off the main
        // thread. A null result is logged as failure, "success" as sent, and any other string as
        // the error.
        if (unbindSmsResult == null) {
            Logger.d("SecuritySettingActivity", "get unbind security phone  sms code failed ...");
        } else if (unbindSmsResult.equals("success")) {
            Logger.d("SecuritySettingActivity", "get unbind security phone  sms code success ");
        } else {
            Logger.d("SecuritySettingActivity", "error happen :" + unbindSmsResult);
        }
        // The result, possibly null, and the request ID are posted back so the main-thread handler
        // can update the UI.
        EventBusUtils.sendEvent(new UnbindSmsResult(unbindSmsResult, UnbindSecurityPhoneUtils.getResult_reqId()));

    }

    public void onEventMainThread(UnbindSmsResult unbindSmsResult) {
        // The progress dialog from the confirm step is dismissed whatever the outcome.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // A null result shows a retry toast. "success" opens UnBindIngPhoneActivity with the
        // request ID, and any other string is shown as the error text.
        if (unbindSmsResult.getResult() == null) {
            getIBaseActivity().showToast(R.string.server_excp_sms_send_fail_retry_later);

        } else if ("success".equals(unbindSmsResult.getResult())) {

            getIBaseActivity().showToast(R.string.sms_verification_code_send_success);
            //跳转到解绑绑定界面短信界面
            Intent intent = new Intent();
            intent.setClass(context, UnBindIngPhoneActivity.class);
            intent.putExtra("unbind_getsms_reqId", unbindSmsResult.getReqId());
            startActivity(intent);
        } else {
            Toast.makeText(context, unbindSmsResult.getResult(), Toast.LENGTH_SHORT).show();
        }
    }

    public void onEventMainThread(AbkeyScanEvent event) {
        // Bluetooth turning off also clears and hides the ABKey list along with stopping the
        // animation. Unknown types are ignored.
        String type = event.type;
        if ("type_abkey_scan_start".equals(type)) {
            startScanAnimation();
        } else if ("type_abkey_scan_stop".equals(type)) {
            stopScanAnimation();

        } else if ("type_abkey_bluetooth_close".equals(type)) {
            // 蓝牙关闭
            stopScanAnimation();
            abkeyDeviceListView.setVisibility(View.GONE);
            abkeyDeviceAdapter.clear(false);
        }
    }

    public void onEventMainThread(SecurityStateChangedEvent ev) {
        // A security-state change can alter both the bound phone and the reset button's enabled
        // state.
        refreshSecurityPhone();
        refreshLockButton();
    }

    //获取解绑短信验证码传递参数（result，reqId）
    public class UnbindSmsResult {
        /**
         * Null marks a failed request, "success" a sent code, and anything else an error message
         * shown to the user.
         */
        private String result;
        private String reqId;

        private UnbindSmsResult(String result, String reqId) {
            this.result = result;
            this.reqId = reqId;
        }

        public String getResult() {
            return result;
        }

        public String getReqId() {
            return reqId;
        }
    }

    /**
     * Carries no data; posting it only triggers onEventAsync to request the unbind SMS code.
     */
    public class SmsCodeRequest {
    }
    /**
     * Four options are built and the PIN item is inserted at the front. The order is PIN, pattern,
     * close, cancel, so list.get(position) matches the adapter's rows.
     */
    private void showLockModeDialog() {
        MoreOptionsDialog dialog = new MoreOptionsDialog(this);
        List<LockModeAdapter.ModeItem> list = new ArrayList<>();
        String pinText = getString(R.string.app_lock_abk);
        String patternText = getString(R.string.app_lock_pattern);
        String closeText = getString(R.string.app_lock_close);
        String noneText = getString(R.string.cancel);
        list.add(new LockModeAdapter.ModeItem(LockModeAdapter.ModeItem.MODE_PATTERN,patternText));
        list.add(new LockModeAdapter.ModeItem(LockModeAdapter.ModeItem.MODE_FINGERPRINT,closeText));
        list.add(new LockModeAdapter.ModeItem(LockModeAdapter.ModeItem.MODE_NONE,noneText));
        list.add(0,new LockModeAdapter.ModeItem(LockModeAdapter.ModeItem.MODE_PIN,pinText));
        dialog.setAdapter(new LockModeAdapter(list,this));

        dialog.setOnItemClickListener((parent, view, position, id) -> {
            LockModeAdapter.ModeItem item = list.get(position);
            // Choosing PIN needs a bound ABKey and scanning enabled. Otherwise a toast explains,
            // the dialog closes and nothing changes.
            if (item.type == LockModeAdapter.ModeItem.MODE_PIN) {
                if (!AKeyManager.getInstance().isBindABKey()) {
                    showToast(getString(R.string.abkey_lock_switch_error));
                    dialog.dismiss();
                    return;
                }

                if (!AppConfigManager.getInstance().isScanABKey()) {
                    showToast(getString(R.string.abkey_hint_open_scan_switch));
                    dialog.dismiss();
                    return;
                }
            }

            // Items map to stored lock types: PIN to 0, pattern to 1, and the item labeled close
            // (MODE_FINGERPRINT) to 3. Cancel just closes the dialog.
            int type;
            if (item.type == LockModeAdapter.ModeItem.MODE_PIN) {
                type = 0;
            } else if(item.type == LockModeAdapter.ModeItem.MODE_PATTERN){
                type = 1;
            }else{
                if(item.type == LockModeAdapter.ModeItem.MODE_NONE){
                    dialog.dismiss();
                    return;
                }else{
                    type = 3;
                }
            }
            applyLockMode(type);
            dialog.dismiss();
        });
        dialog.show();
    }

    private String getLockModeText(){
        // Any type other than 0 or 1, including 3, is labeled as closed.
        int type = AppConfigManager.getInstance().getLockMode();
        if (type == 0) {
            return getString(R.string.app_lock_abk);
        } else if (type == 1) {
            return getString(R.string.app_lock_pattern);
        } else {
            return getString(R.string.app_lock_close);
        }
    }

    private void applyLockMode(int mode){
        // startModifiedLock is tried first. Only when it returns false does this screen act
        // itself: type 0 opens the ABKey lock switch and relabels, and type 1 starts pattern
        // setup. Type 3 relies on startModifiedLock alone.
        boolean isStart = AKeyManager.getInstance().startModifiedLock(mode, this);
        Logger.i("SecuritySettingActivity","isStart "+isStart);
        switch (mode){
            case 0:
                if(!isStart){
                    AppConfigManager.getInstance().openABKeyLockSwitch();
                    lockModeText.setText(getLockModeText());
                }
                break;
            case 1:
                if(!isStart){
                    AKeyManager.startSetPatternActivity(this);
                }
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(SecurityConfigEvent event){
        // SecurityConfigEvent is treated as a failed server update: a retry toast is shown and the
        // lock label is reread from config.
        showToast(getString(R.string.server_error_try_later));
        lockModeText.setText(getLockModeText());
    }
}
