/*
 * Shows the user's privacy switches and sends each change to the server. Every switch starts from
 * AppConfigManager or the current user. The receipt and public switches first write through
 * PrivateInfoManager, then start a SettingSyncThread; unless the server answers "success", that
 * thread may show a toast through the event bus and then runs an ActionCallback on the UI thread
 * to flip the switch back. The phone-number and screenshot switches change the current User and
 * run UpdateSettingTask, which flips back on failure. The two search switches hand off to
 * SetSearchPhoneOrAsimIdTask. OptionChangedEvent posts re-sync the switches, and a broadcast
 * receiver recolours the title bar while the screen is visible.
 */
package ak.im.ui.activity.settings;

import ak.event.EventMessage;
import ak.event.OptionChangedEvent;
import ak.event.ToastEvents;
import app.im.Constants;
import app.im.R;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.PrivateInfoManager;
import app.im.sdk.manager.UserManager;
import ak.im.task.SetSearchPhoneOrAsimIdTask;
import ak.im.ui.activity.SwipeBackActivity;
import app.utils.EventBusUtils;
import app.utils.Logger;
import ak.view.AKSwitchBtn;
import ak.view.ConfirmDialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

/**
 * 隐私设置类
 */
public class PrivacySettingActivity extends SwipeBackActivity {
    private SharedPreferences prefs;
    private TextView titleBackButton;
    private AKSwitchBtn recvReadReceiptSwitch;
    private AKSwitchBtn destroyReceiptSwitch;
    private AKSwitchBtn showReceiptsSwitch;
    private AKSwitchBtn showPhoneSwitch;
    private AKSwitchBtn searchAsimSwitch;
    private AKSwitchBtn searchPhoneSwitch;
    private AKSwitchBtn screenShotSwitch;
    private AKSwitchBtn publicSwitch;
    private TextView exploreFindText;
    private ConfirmDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, because Android rejects window
        // features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_settings);
        // Registering here and unregistering in onDestroy limits delivery of onEventMainThread to
        // the activity's lifetime.
        EventBusUtils.register(this);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered on every resume and removed on every pause, so the two calls
        // must stay paired; unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.aukeyStatusUpdateAction);
        registerReceiver(receiver, filter);
        // Refreshing on resume picks up security-status changes that happened while paused, when
        // the receiver was not listening.
        refreshTitleStyle();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    /**
     * Chooses the secure or non-secure title palette from AKeyManager.isSecurity(); it needs
     * titleBackButton, so it only works after initViews has run.
     */
    private void refreshTitleStyle() {
        View titleView = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()) {
            titleView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            titleView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void initViews() {
        prefs = getSharedPreferences("asim_im_settings_pref", Context.MODE_PRIVATE);
        titleBackButton = findViewById(R.id.title_back_btn);
        titleBackButton.setOnClickListener(v -> finish());
        recvReadReceiptSwitch = (AKSwitchBtn) findViewById(R.id.common_msg_recepits_toggle_btn);
        recvReadReceiptSwitch.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch());
        recvReadReceiptSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // The local value is written before the server call, so the switch and the stored
                // setting change at once and are undone only if the sync fails.
                PrivateInfoManager.getInstance().setPrivacySwitch(isChecked, "sendRecvReadReceipts");
                ActionCallback callback = () -> {
                        // On revert, the switch takes the opposite of whatever the config reports
                        // at that moment, and that state is then written back so the local setting
                        // matches the switch again.
                        recvReadReceiptSwitch.setCheckedImmediatelyNoEvent(!AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch());
                        PrivateInfoManager.getInstance().setPrivacySwitch(recvReadReceiptSwitch.isChecked(), "sendRecvReadReceipts");
        };
    new SettingSyncThread(callback,"sendRecvReadReceipts").start();});

        destroyReceiptSwitch = (AKSwitchBtn) findViewById(R.id.read_burn_msg_recepits_toggle_btn);
        destroyReceiptSwitch.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().getPrivacyDestroySwitch());
        destroyReceiptSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    PrivateInfoManager.getInstance().setPrivacySwitch(isChecked, "sendDestroyReceipts");
                    ActionCallback callback = () -> {
                        destroyReceiptSwitch.setCheckedImmediatelyNoEvent(!AppConfigManager.getInstance().getPrivacyDestroySwitch());
                        PrivateInfoManager.getInstance().setPrivacySwitch(destroyReceiptSwitch.isChecked(), "sendDestroyReceipts");
                    };
                    new SettingSyncThread(callback, "sendDestroyReceipts").start();
                });

        showReceiptsSwitch = (AKSwitchBtn) findViewById(R.id.show_recepits_toggle_btn);
        showReceiptsSwitch.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().getPrivacyShowSwitch());
        showReceiptsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                PrivateInfoManager.getInstance().setPrivacySwitch(showReceiptsSwitch.isChecked(), "showReceiptsLabel");
                ActionCallback callback = () -> {
                    showReceiptsSwitch.setCheckedImmediatelyNoEvent(!AppConfigManager.getInstance().getPrivacyShowSwitch());
                    PrivateInfoManager.getInstance().setPrivacySwitch(showReceiptsSwitch.isChecked(), "showReceiptsLabel");
                };
        new SettingSyncThread(callback, "showReceiptsLabel").start(); });

        showPhoneSwitch = (AKSwitchBtn) findViewById(R.id.show_phone_switch_btn);
        // Reads the initial state from the current user rather than from AppConfigManager, unlike
        // the receipt switches above.
        showPhoneSwitch.setCheckedImmediatelyNoEvent(UserManager.getInstance().getUserMe().isShowPhoneNumber());
        showPhoneSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            User user = UserManager.getInstance().getUserMe();
            // The flag is stored as the string "true" or "false"; type 1 tells UpdateSettingTask
            // which field to send and which switch to flip back if the update fails.
            if (showPhoneSwitch.isChecked())
                user.setShowPhoneNumber("true");
            else
                user.setShowPhoneNumber("false");
            new UpdateSettingTask(user, 1).execute(new String[]{"update.info"});
        });

        searchAsimSwitch = (AKSwitchBtn) findViewById(R.id.search_asim_btn_me);
        searchAsimSwitch.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().getSearchAsimId());
        searchAsimSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Maps the switch to "on"/"off"; the boolean argument is false here and true for
                // the phone-number switch, and that is the only difference between the two tasks.
                // setCurrBtn passes the switch itself to the task.
                String searchAsimId = searchAsimSwitch.isChecked() ? "on" : "off";
                SetSearchPhoneOrAsimIdTask setSearchPhoneOrAsimIdTask =
                        new SetSearchPhoneOrAsimIdTask(UserManager.getInstance().getUserMe().getJID(), searchAsimId, false, context);
                setSearchPhoneOrAsimIdTask.setCurrBtn(searchAsimSwitch);
                setSearchPhoneOrAsimIdTask.execute();
        });

        searchPhoneSwitch = (AKSwitchBtn) findViewById(R.id.search_phone_btn_me);
        searchPhoneSwitch.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().getSearchPhoneNum());
        searchPhoneSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                String searchPhoneNumberVal = searchPhoneSwitch.isChecked() ? "on" : "off";
                SetSearchPhoneOrAsimIdTask setSearchPhoneOrAsimIdTask =
                        new SetSearchPhoneOrAsimIdTask(UserManager.getInstance().getUserMe().getJID(),
                                searchPhoneNumberVal, true, context);
                setSearchPhoneOrAsimIdTask.setCurrBtn(searchPhoneSwitch);
                setSearchPhoneOrAsimIdTask.execute();
        });

        screenShotSwitch = (AKSwitchBtn) findViewById(R.id.signalchat_screenshot_toggle_btn);
        screenShotSwitch.setCheckedImmediatelyNoEvent(UserManager.getInstance().getUserMe().isScreenShotPunish());
        screenShotSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                User me = UserManager.getInstance().getUserMe();
                if (screenShotSwitch.isChecked()) {
                    me.setScreenShotPunish(true);
                } else {
                    me.setScreenShotPunish(false);
                }
                // Type 2 selects the screenshot field in UpdateSettingTask, both for the request
                // and for the rollback.
                new UpdateSettingTask(me, 2).execute(new String[]{"update.info"});
        });

        publicSwitch = (AKSwitchBtn) findViewById(R.id.public_switch_toggle_btn);
        exploreFindText = (TextView) findViewById(R.id.explore_find_txt);
        exploreFindText.setText(getString(R.string.allow_explore_and_find));
        publicSwitch.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().getPublicSwitch());
        publicSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            PrivateInfoManager.getInstance().setPrivacySwitch(publicSwitch.isChecked(), "public_switch");
            ActionCallback callback = () -> {
                // Unlike the other callbacks, this revert inverts the switch's current state
                // instead of reading a stored config value.
                publicSwitch.setCheckedImmediatelyNoEvent(!publicSwitch.isChecked());
                PrivateInfoManager.getInstance().setPrivacySwitch(publicSwitch.isChecked(), "public_switch");
            };
            new SettingSyncThread(callback, "publicSwitch").start();
       });
    }

    /**
     * Called on the main thread for each OptionChangedEvent; options 1 to 7 map to one switch each
     * and any other number is ignored. The switch state is only set here, not sent to the server.
     */
    public void onEventMainThread(OptionChangedEvent event) {
        switch (event.getmOption()) {
            case 2://set receipt
                destroyReceiptSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;

            case 3://show phone number
                showPhoneSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;

            case 1://msg recepits
                recvReadReceiptSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;

            case 4://msg recepits
                showReceiptsSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;

            case 5://search for asim id
                searchAsimSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;

            case 6://search for phone number
                searchPhoneSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;

            case 7://screenshot punish
                screenShotSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;

            default:
                break;
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.aukeyStatusUpdateAction.equals(action)) {
                refreshTitleStyle();
            }
        }
    };

    /**
     * Undo step for one switch; SettingSyncThread runs it on the UI thread whenever the server
     * does not return "success".
     */
    public interface ActionCallback {
        void revert();
    }

    /**
     * Raw AsyncTask whose single string argument is the event name posted after a successful
     * update; type is 1 for the phone-number flag and 2 for the screenshot flag.
     */
    public class UpdateSettingTask extends AsyncTask {
        private User user;
        private int type;

        public UpdateSettingTask(User user, int type) {
            this.user = user;
            this.type = type;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Type 1 sends field code 16 and type 2 sends 19; any other type leaves response null and
         * so counts as failure. A null response returns false. Otherwise the user is stored as the
         * current user and an EventMessage named by args[0] is posted. The result is true even if
         * posting throws.
         */
        protected Boolean sendUserUpdate(String... args) {
            Akeychat.UserPublicSetResponse response = null;
            if (1 == this.type) {
                response = UserManager.getInstance().updateUserPublicInfo(this.user, 16, null);
            } else if (2 == this.type) {
                response =UserManager.getInstance().updateUserPublicInfo(this.user, 19, null);
            }
            Boolean isFinish;
            if (null == response) {
                Logger.w("SettingsActivity", "set failed return");
                isFinish = false;
            } else {
                UserManager.getInstance().setUserMe(this.user);

                Logger.i("SettingsActivity", "user me :" + this.user.toString());
                try {
                    de.greenrobot.event.EventBus.getDefault().post(new EventMessage(args[0]));
                } catch (Exception e) {
                    return true;
                }
                isFinish = true;
            }
            return isFinish;
        }

        protected Object doInBackground(Object[] params) {
            // The cast works because execute was called with a String[], which Java passes as the
            // varargs array itself rather than wrapping it.
            return sendUserUpdate((String[]) params);
        }

        /**
         * On failure, both the user field and the switch are inverted again. Example: the phone
         * switch is turned on, so the user holds "true"; the response is null, so b is true, the
         * user is set to "false" and the switch is set off.
         */
        protected void handleResult(Boolean success) {
            super.onPostExecute(success);
            if (false == success) {
                Toast.makeText(PrivacySettingActivity.this.context, getString(R.string.add_new_user_failure), Toast.LENGTH_SHORT).show();
                if (1 == type) {
                    boolean b = user.isShowPhoneNumber();
                    user.setShowPhoneNumber((!b) + "");
                    showPhoneSwitch.setCheckedImmediatelyNoEvent(b ? false : true);
                } else if (2 == type) {
                    boolean b = user.isScreenShotPunish();
                    user.setScreenShotPunish(!b);
                    screenShotSwitch.setCheckedImmediatelyNoEvent(b ? false : true);
                }
            } else {
                Logger.w("SettingsActivity", "other br,type:" + type);
            }
        }

        /**
         * onPostExecute runs on the main thread, so handleResult can update the switches directly.
         */
        protected void onPostExecute(Object o) {
            handleResult((Boolean) o);
        }
    }

    /**
     * Background thread that pushes one property key to the server and calls the callback's revert
     * if the reply is anything other than "success".
     */
    public class SettingSyncThread extends Thread {

        private ActionCallback callback;
        private String key;

        public SettingSyncThread(ActionCallback callback, String key) {
            this.callback = callback;
            this.key = key;
        }
        @Override
        public void run() {
            super.run();
            String result = null;
            // Only the exact reply "success" returns early. A null key skips the request, leaves
            // result null, and goes straight to the revert with no toast.
            if (key != null) {
                result = UserManager.getInstance().setMyPropertiesToServer(key);
                if ("success".equals(result)) {
                    return;
                }
            }
            // A non-empty reply is treated as JSON, and its "description" field, if present,
            // becomes a toast. If parsing fails, the raw reply text is shown instead. An empty
            // reply shows nothing but is still reverted.
            if (!TextUtils.isEmpty(result)) {
                JSONObject obj = null;
                try {
                    obj = JSONObject.parseObject(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (obj != null) {//parse json ok
                    String msg = obj.getString("description");
                    if (!TextUtils.isEmpty(msg)) {
                        EventBusUtils.sendEvent(new ToastEvents(msg));
                    }
                } else {
                    //send toast event
                    EventBusUtils.sendEvent(new ToastEvents(result));
                }

            }
            // the server did not confirm the change, revert the switch on the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.revert();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses the dialog before the window is torn down, so it does not outlive the
        // activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        EventBusUtils.unregister(this);
        super.onDestroy();
    }
}
