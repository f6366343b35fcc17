/*
 * Screen for typing a verification note for the target given in the aim_user extra. Confirm
 * returns the note and aim_user with RESULT_OK, while the title back button and the back key
 * return RESULT_CANCELED. While resumed it listens for the aukey status broadcast and recolours
 * the header from AKeyManager's security mode.
 */
package ak.im.ui.activity;

import app.im.Constants;
import app.im.R;
import app.im.sdk.manager.AKeyManager;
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

public class TipsInputActivity extends OldActivity{
    private TextView backButton = null;//头部返回按钮
    private Button confirmButton = null;//头部确定按钮
    private EditText tipsEdit = null;//输入的提示信息
    private String aimUser = null;//传入的目标jid
    private String verType;//认证类型
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, which is why the layout is set
        // only after it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ver_tips_input_layout);
        initViews();
    }
    protected void initViews(){
        aimUser = getIntent().getStringExtra("aim_user");
        verType = getIntent().getStringExtra("ver_type");
        Logger.i("TipsInputActivity"," key,jid:"+aimUser+
                ",type:"+verType);
        //初始化控件
        backButton = (TextView)findViewById(R.id.title_back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
        confirmButton =(Button)findViewById(R.id.add_user_cfm_btn);
        tipsEdit = (EditText)findViewById(R.id.add_user_tips_txt);
        // For a group-join request the title back button shows the join-request text.
        if("join_group_ver".equals(verType)){
            backButton.setText(getString(R.string.request_join));
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is returned while the note is too long; the keyboard is closed before
                // finishing.
                if(checkTipsLength()){
                    getIBaseActivity().closeInput();
                    Intent intent = new Intent();
                    // The note is returned untrimmed, as typed.
                    intent.putExtra("ver_tips_key",tipsEdit.getText().toString());
                    intent.putExtra("aim_user", aimUser);
                    setResult(RESULT_OK,intent);
                    finish();
                }
            }
        });
    }
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED,new Intent());
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause so each registration has a matching
        // release.
        IntentFilter aukeyStatusUpdateFilter = new IntentFilter();
        aukeyStatusUpdateFilter.addAction(Constants.aukeyStatusUpdateAction);
        registerReceiver(receiver, aukeyStatusUpdateFilter);
        // Refreshed on every resume, so a mode change broadcast while paused is still applied.
        refreshHeadColor();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(Constants.aukeyStatusUpdateAction.equals(action)) {
                refreshHeadColor();
            }
        }
    };
    //更新头部的颜色
    private void refreshHeadColor(){
        View headV = findViewById(R.id.main_head);

        String secMode = AKeyManager.getInstance().getSecMode();
        // Only the exact value "running_switch_on" gives the secure colours; any other value, null
        // included, gives the unsecured header and back button.
        if("running_switch_on".equals(secMode)) {
            headV.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headV.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }
    private boolean checkTipsLength(){
        // Counts the untrimmed text, spaces included: 15 characters pass and 16 show the toast.
        if (tipsEdit.getText().toString().length() > 15) {
            getIBaseActivity().showToast(getString(R.string.remarknickname_invalid));
            return false;
        } else {
            return true;
        }
    }
}
