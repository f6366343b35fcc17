/*
 * Lets the user change the account password and tints the title bar to match the security mode
 * reported by AKeyManager. onCreate builds the views. onResume then registers a receiver for the
 * status-update broadcast and repaints the title bar, and onPause unregisters it. A tap on the
 * modify button runs validateInputs, and only if that passes does it start a ChangePasswordTask
 * with the trimmed new password. The title bar's back view just finishes the activity.
 */
package ak.im.ui.activity.settings;

import app.im.R;
import app.im.Constants;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import ak.im.task.ChangePasswordTask;
import ak.im.ui.activity.SwipeBackActivity;
import app.utils.AKeyChatUtils;
import app.utils.InputValidator;
import app.utils.Logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ModifyPasswordActivity extends SwipeBackActivity {
   private TextView titleBackBtn;
    private Context context ;
    private Button modifyBtn = null;
    private EditText oldPasswordInput = null, newPassword1 = null,newPassword2=null;
    /**
     * Repaints the title bar when the status-update broadcast arrives. It is registered only
     * between onResume and onPause, so a broadcast sent while paused is missed and onResume
     * repaints instead.
     */
    private BroadcastReceiver secModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.aukeyStatusUpdateAction.equals(action))
                refreshTitleBar();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState){
        // The window feature must be requested before setContentView, so this comes ahead of
        // layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_password_layout);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.aukeyStatusUpdateAction);
        registerReceiver(secModeReceiver,intentFilter);
        // Repainting here covers any mode change that happened while the receiver was
        // unregistered. It relies on initViews having already set titleBackBtn.
        refreshTitleBar();
    }

    @Override
    public void onPause(){
        super.onPause();
        // This balances the registerReceiver in onResume, and each resume registers anew.
        unregisterReceiver(secModeReceiver);
    }
    private void refreshTitleBar(){
        View titlebar = this.findViewById(R.id.main_head);
        // With the literal on the left, a null mode falls to the else branch and gets the
        // unsecured colours.
        if("running_switch_on".equals(AKeyManager.getInstance().getSecMode())) {
            titlebar.setBackgroundColor(this.getResources().getColor(R.color.sec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.sec_title_selector);
        }else{
            titlebar.setBackgroundColor(this.getResources().getColor(R.color.unsec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }
    private void initViews(){
        context = this;

        titleBackBtn = (TextView)findViewById(R.id.title_back_btn);
        titleBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        modifyBtn = (Button)findViewById(R.id.modify_btn);
        modifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(validateInputs()) {
                    // The task gets the same trimmed value that validateInputs compared; the old
                    // password is not passed to it.
                    String newPwd = newPassword1.getText().toString().trim();
                    Logger.d(ModifyPasswordActivity.class.getSimpleName(),"start modify passwd task");
                    new ChangePasswordTask(ModifyPasswordActivity.this,newPwd , getIBaseActivity()).execute();
                }
            }
        });
        oldPasswordInput = (EditText)findViewById(R.id.old_password_input_txt);
        newPassword1 = (EditText)findViewById(R.id.new_pwd_1);
        newPassword2 = (EditText)findViewById(R.id.new_pwd_2);
    }
    private boolean validateInputs(){
        // The three checks are joined with ||, so evaluation stops at the first field for which
        // InputValidator.isEmpty returns true, and validation then fails.
        boolean anyEmpty = InputValidator.isEmpty(oldPasswordInput,getResources().getString(R.string.old_pwd)) ||
                InputValidator.isEmpty(newPassword1,getResources().getString(R.string.new_pwd)) ||
                InputValidator.isEmpty(newPassword2,getResources().getString(R.string.input_new_pwd_again));
        if(!anyEmpty){
            // The old password is compared untrimmed and the new ones trimmed. So " abc " and
            // "abc" count as the same new password, but a stray space in the old password makes it
            // differ from the stored one.
            String oldPwdTxt = oldPasswordInput.getText().toString();
            String newPwd1 = newPassword1.getText().toString().trim();
            String newPwd2 = newPassword2.getText().toString().trim();
            if(!oldPwdTxt.equals(AppConfigManager.getInstance().getPassword())){
                showToast(getResources().getString(R.string.old_pwd_mismatch));
                return false;
            }
            if(!newPwd1.equals(newPwd2)){
                showToast(getResources().getString(R.string.new_pwd_mismatch));
                return false;
            }
            // This compares the untrimmed old text with the trimmed new one.
            if(oldPwdTxt.equals(newPwd1)){
                showToast(getResources().getString(R.string.new_pwd_old_same));
                return false;
            }

            // Once the local checks pass, the result is whatever AKeyChatUtils.checkAKPwd returns
            // for the new password.
            return AKeyChatUtils.checkAKPwd(newPwd1);
        }
        return false;
    }

    @Override
    public void onDestroy(){
        // The base activity's progress dialog is dismissed before the superclass teardown runs.
        getIBaseActivity().dismissPGDialog();
        super.onDestroy();
    }
}
