/*
 * Lock screen for the key-based lock mode. It closes at once unless the stored lock mode is 0;
 * otherwise it shows an animated screen, registers a key-down receiver and starts a repeating ping
 * loop. In that loop the Handler created with the activity starts a PingMcuThread, which talks to
 * the working key, sleeps and posts the next message. A key-down broadcast, or a correct password
 * from ValidationPasswordActivity arriving as request 150, applies the requested new mode and
 * closes the screen. On destroy the handler is nulled so the loop stops, and the receiver is
 * unregistered.
 */
package ak.im.ui.activity.lock;

import app.im.Constants;
import app.im.R;
import app.im.module.ABKey;
import app.im.module.AKey;
import app.im.module.BaseABKey;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.utils.Logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class ModifyABKeyToOtherLockActiviy  extends BaseLockActivity {
    /**
     * The action name has Constants.pid appended, so only broadcasts with that exact suffix match.
     */
    public static final String ACTION_KEY_DOWN = "action_key_down" + Constants.pid;
    private boolean receiverRegistered = false;
    // one below the priority ABKeyLockActiviy uses
    private int keyBroadcastPriority = 2147483646;

    public int getKeyBroadcastPriority() {
        return keyBroadcastPriority;
    }

    /**
     * Takes effect only if called before registerKeyReceiver, since the filter reads the priority
     * when it is built.
     */
    public int setKeyBroadcastPriority(int keyBroadcastPriority) {
        this.keyBroadcastPriority = keyBroadcastPriority;
        return this.keyBroadcastPriority;
    }

    private Button bottomButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mode is checked after the base setup, so the event bus registration and intent flags
        // already exist; normalClose then finishes without building any views.
        if(!isLockModeValid()){
            normalClose();
        } else {
            // Must come before setContentView, because Android rejects window features once
            // content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            registerKeyReceiver();
            setContentView(wrapContentView(R.layout.abkey_lock));
            setupViews();
            // Starts the first ping at once; after that, each thread schedules the next one.
            handler.sendEmptyMessage(WHAT_PINGMCU);
        }
    }


    private void initViews(){
        AnimationDrawable animationDrawable = (AnimationDrawable) findViewById(R.id.abkey_lock_anim).getBackground();
        animationDrawable.start();
        bottomButton = (Button)findViewById(R.id.bottom_btn);
    }

    private void setupListeners(){
        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Covers the lock UI with the password fragment; a correct password comes back as
                // request 150 in onActivityResult.
                fragmentNavigator.startFrame(R.id.lock_front_content, ValidationPasswordActivity.class, "ValidationPasswordActivity", null );
            }
        });
    }

    private void setupViews(){
        initViews();
        setupListeners();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
        unregisterKeyReceiver();
    }

    private void releaseResources(){
        // Nulling the handler first means a running thread finds no handler after its wait and
        // posts no further ping.
        handler = null;
        if (pingThread != null)
            pingThread.destroy();
    }

    private void registerKeyReceiver() {
        // The flag keeps registration and unregistration paired, since unregistering a receiver
        // that was never registered throws.
        if (!receiverRegistered) {
            registerReceiver(this.keyReceiver, new ABKeyLockInputFilter());
            receiverRegistered = true;
        }
    }

    private void unregisterKeyReceiver() {
        if (receiverRegistered) {
            unregisterReceiver(keyReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Mode 1 starts pattern setup and mode 3 turns the lock off; any other value, including -1,
     * only closes the screen. The screen closes in every case.
     */
    protected void applyNewModeAndClose(){
        int newMode = getNewMode();
        if (newMode != -1){
            switch (newMode){
                case 1:
                    AKeyManager.startSetPatternActivity(this);
                    break;
                case 3:
                    AppConfigManager.getInstance().closeLockSwitch();
                    break;
            }
        }
        normalClose();
    }

    private class ABKeyLockInputFilter extends IntentFilter {

        public ABKeyLockInputFilter() {
            super(ACTION_KEY_DOWN);
            setPriority(getKeyBroadcastPriority());
        }

    }

    private static final int WHAT_PINGMCU = 997;
    private PingMcuThread pingThread = null;
    /**
     * Each WHAT_PINGMCU message starts a fresh PingMcuThread, and each thread posts only the next
     * message when done, so at most one ping thread runs at a time.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_PINGMCU:
                    Logger.i("ModifiedABKeyLockActiviy", "WHAT_PINGMCU");
                    pingThread = new PingMcuThread();
                    pingThread.start();
                    break;
            }
        }

    };

    private class PingMcuThread extends Thread {

        public PingMcuThread() {
            super(PingMcuThread.class.getName());
        }

        @Override
        public void run() {
            AKey key = AKeyManager.getInstance().getWorkingAKey();

            // Only a working key of type "akey.bt" is treated as an ABKey; any other key, or no
            // key, goes straight to the wait.
            ABKey abKey = (key != null && "akey.bt".equals(key.getType())) ? (ABKey) key : null;
            if (abKey != null) {
                // The battery limit of 10 is written only while the key is connected and
                // accessible; failures are printed and the loop goes on.
                if (abKey.isConnected() && abKey.isCanAccess()) {
                    try {
                        abKey.setLowBatteryWarningLimit(10);
                    } catch (BaseABKey.NotAccessException e) {
                        e.printStackTrace();
                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                }
            }

            try {
                // An interrupt during this wait ends it early; the handler check below still
                // decides whether another ping follows.
                Thread.sleep(4900L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (ModifyABKeyToOtherLockActiviy.this.handler != null)
                ModifyABKeyToOtherLockActiviy.this.handler.sendEmptyMessage(WHAT_PINGMCU);
            Logger.i("ModifiedABKeyLockActiviy", "PingMcuThread destroy");
        }

        public void destroy() {
            try {
                this.interrupt();
            } catch (Exception e) {
                Logger.e("ModifiedABKeyLockActiviy", " " + e.getMessage());
            }
        }
    }

    private BroadcastReceiver keyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_KEY_DOWN.equals(action)) {
                ModifyABKeyToOtherLockActiviy.this.applyNewModeAndClose();
                // On an ordered broadcast this keeps receivers with lower priority from getting
                // it.
                abortBroadcast();
            } else {
                Logger.i("ModifiedABKeyLockActiviy", "other action is " + action);
            }

        }
    };

    @Override
    protected boolean isLockModeValid() {
        // Only lock mode 0 keeps this screen open.
        return AppConfigManager.getInstance().getLockMode() == 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            // 150 is the request code ValidationPasswordActivity uses for its pending result.
            case 150:
                if (resultCode == RESULT_OK)
                    applyNewModeAndClose();
                break;
            default:
                Logger.i("ModifiedABKeyLockActiviy", "ther requestCode is " + requestCode);
        }

    }
}
