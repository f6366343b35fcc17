/*
 * Shows system settings with one switch that mirrors whether the app is exempt from battery
 * optimizations. onResume syncs the switch to the current exemption state under the
 * ignoreSwitchChange guard and retints the header. User toggles on Android M and later go to
 * AKeyChatUtils.checkBatteryOptimizations; on older versions, or when that call throws, the switch
 * is turned back off and a toast explains why.
 */
package ak.im.ui.activity.settings;

import app.im.R;
import app.im.sdk.manager.AKeyManager;
import ak.im.ui.activity.SwipeBackActivity;
import app.utils.AKeyChatUtils;
import ak.rx.BaseObserver;
import ak.view.AKSwitchBtn;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class SystemSettingActivity extends SwipeBackActivity {
    private TextView backButton;
    private AKSwitchBtn keepRunSwitch;

    /**
     * True while onResume sets the switch from the system state, so the listener does not treat
     * that update as a user toggle.
     */
    boolean   ignoreSwitchChange;
    private BaseObserver loadDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_settings);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The switch is re-read on each resume because the exemption can change outside the app
        // while this screen is in the background.
        ignoreSwitchChange = true;
        boolean ignoringOptimizations = AKeyChatUtils.isIgnoringBatteryOptimizations();
        keepRunSwitch.setCheckedImmediatelyNoEvent(ignoringOptimizations);
        updateTitleTheme();
        ignoreSwitchChange = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
    }

    private void initViews() {
        backButton = (TextView) findViewById(R.id.chat_set_back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        keepRunSwitch = (AKSwitchBtn) findViewById(R.id.sb_keep_run);
        keepRunSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            if (!ignoreSwitchChange) {
                // Battery optimization exemption exists only from Android M (API 23), so older
                // devices get a toast and the switch is forced back off without firing the
                // listener.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    showToast(getString(R.string.android_m_can_use_only));
                    keepRunSwitch.setCheckedImmediatelyNoEvent(false);
                }else {
                    // Any exception from the check resets the switch silently and shows an
                    // unsupported-device toast.
                    try {
                        AKeyChatUtils.checkBatteryOptimizations(this);
                    }catch (Exception e){
                        keepRunSwitch.setCheckedImmediatelyNoEvent(false);
                        showToast(getString(R.string.sorry_device_cannot_support));
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Retints the header and back button by the security state, like the settings hub does.
     */
    private void updateTitleTheme() {
        View head = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()) {
            head.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backButton
                    .setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            head.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backButton
                    .setBackgroundResource(R.drawable.unsec_title_selector);
        }

    }


}
