/*
 * Shows a single-field edit screen picked by the integer "mod_type" intent extra and returns the
 * edited value to the caller through setResult. onCreate inflates the layout and calls initViews,
 * which binds the widgets and confirm listeners and then runs initFromIntent. initFromIntent fills
 * the chosen input and hides the other sections. Each confirm button checks the text (15
 * characters for names and aliases, 30 for the group description), puts it under a key named after
 * the field, sets RESULT_OK and finishes. The title back button sets RESULT_CANCELED instead, and
 * while the screen is resumed a receiver recolours the title bar when the security mode changes.
 */
package ak.im.ui.activity;

import app.im.Constants;
import app.im.R;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.ConnectionManager;
import app.utils.InputValidator;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.asim.protobuf.Akeychat;

public class UserInfoModActivity extends SwipeBackActivity {

    /**
     * Selects the edit mode in initFromIntent: 0 remark, 8 nickname remark, 6 group name, 7 group
     * description, 25 group alias, and any other value nickname plus gender; 0 is also the default
     * when the extra is absent.
     */
    private int modType = 0;
    /**
     * These initial values are read from the intent only to prefill the inputs; results are always
     * taken from the EditTexts, not from these fields.
     */
    private String nickname = null;
    private String remark = null;
    private String groupName = null;
    private String groupDescription = null;
    private String gender = null;
    private String nicknameRemark = null;

    /**
     * Section containers whose visibility initFromIntent sets so the current mode's section is
     * shown; infoLayout is only made visible in mode 25.
     */
    private LinearLayout //
            nickLayout = null,//
            remarkLayout = null,//
            groupNickLayout = null,//
            groupDescripLayout = null,//
            nicknameRemarkLayout = null,//
            infoLayout = null;

    private Button modConfirmBtn = null;
    private EditText infoInput = null;
    private TextView titleBackBtn = null;
    private String groupAlias = null;


    private Button remarkConfirmBtn = null,//
    nicknameConfirmBtn = null,//
    groupNicknameConfirmBtn = null,//
    groupDescripConfirmBtn = null,//
    nicknameRemarkConfirmBtn = null;

    private EditText nicknameInput = null,//
            remarkInput = null,//
            groupNicknameInput = null,//
            groupDescripInput = null,//
            nicknameRemarkInput = null;

    private RadioGroup genderRadioGroup = null;
    private RadioButton maleRadio = null//
            , femaleRadio = null;
    /**
     * Holds the Akeychat.Sex enum name set by the radio listener; it stays empty until a radio is
     * checked and is sent as the "gender" extra.
     */
    private String selectedSex = "";

    /**
     * Registered in onResume and unregistered in onPause, so title recolouring only happens while
     * this screen is in the foreground.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.aukeyStatusUpdateAction.equals(action)) {
                applyTitleTheme();
            }
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        // The window feature must be requested before setContentView, because Android rejects
        // feature requests once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);	// hide title bar
        super.onCreate(icicle);

        setContentView(R.layout.user_info_modify);
        initViews();

    }

    protected void initViews() {
        titleBackBtn = (TextView) findViewById(R.id.title_back_btn);
        nickLayout = (LinearLayout) findViewById(R.id.mod_nick_layout);
        remarkLayout = (LinearLayout) findViewById(R.id.mod_remark_layout);
        groupNickLayout = (LinearLayout) findViewById(R.id.mod_group_nick_layout);
        groupDescripLayout = (LinearLayout) findViewById(R.id.mod_group_descrp_layout);
        nicknameRemarkLayout = (LinearLayout) findViewById(R.id.mod_nicknameremark_layout);
        infoLayout = (LinearLayout) findViewById(R.id.mod_info_layout);
        remarkConfirmBtn = (Button) findViewById(R.id.remark_cfm_btn);
        nicknameConfirmBtn = (Button) findViewById(R.id.nickname_cfm_btn);
        groupNicknameConfirmBtn = (Button) findViewById(R.id.group_nickname_cfm_btn);
        groupDescripConfirmBtn = (Button) findViewById(R.id.group_descrip_cfm_btn);
        nicknameRemarkConfirmBtn = (Button) findViewById(R.id.nicknameremark_cfm_btn);
        modConfirmBtn = (Button) findViewById(R.id.mod_cfm_btn);

        nicknameInput = (EditText) findViewById(R.id.nickname_input);
        remarkInput = (EditText) findViewById(R.id.remark_input);
        groupNicknameInput = (EditText) findViewById(R.id.group_nickname_input);
        groupDescripInput = (EditText) findViewById(R.id.group_descrip_input);
        nicknameRemarkInput = (EditText) findViewById(R.id.nicknameremark_input);
        infoInput = (EditText) findViewById(R.id.mod_info_input);

        genderRadioGroup = (RadioGroup) findViewById(R.id.gender_radio_grp);
        maleRadio = (RadioButton) findViewById(R.id.gender_radio_male);
        femaleRadio = (RadioButton) findViewById(R.id.gender_radio_female);

        // Registered before initFromIntent runs, so the programmatic check() in nickname mode goes
        // through this listener and fills selectedSex with no user tap.
        genderRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == maleRadio.getId()){
                    selectedSex = Akeychat.Sex.Male.toString();
                }else if(checkedId == femaleRadio.getId()){
                    selectedSex = Akeychat.Sex.Female.toString();
                }
            }
        });

        // The remark is returned without any length or emptiness check, so an empty remark is
        // accepted.
        remarkConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("remark", remarkInput.getText().toString());
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });

        nicknameRemarkConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On failure checkNicknameRemark has already shown a toast, and the screen stays
                // open for correction.
                if (checkNicknameRemark()){
                    Intent data = new Intent();
                    data.putExtra("nicknameremark", nicknameRemarkInput.getText().toString());
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }

            }
        });

        // The server connection is checked before the text: when the connection is not effective,
        // a toast is shown and the screen stays open even if the name is valid.
        groupNicknameConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //检测服务器是否连接
                ConnectionManager manager = ConnectionManager.getInstance();
                if(manager.isEffective()){
                    if (checkGroupNickname()){
                        Intent data = new Intent();
                        data.putExtra("group_name", groupNicknameInput.getText().toString());
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }
                }else{
                    Toast.makeText(context,
                            context.getResources().getString(R.string.message_server_unavailable),
                            Toast.LENGTH_SHORT).show();
                }


            }
        });

        groupDescripConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String descrip = groupDescripInput.getText().toString();
                // Over 30 characters, the toast appends the current length, so a 34-character
                // description shows the message followed by "34" and nothing is returned.
                if (descrip.length() > 30) {
                    showToast(getString(R.string.group_desc_too_long) + descrip.length());
                } else {
                    Intent data = new Intent();
                    data.putExtra("group_description", descrip);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            }
        });

        nicknameConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gender choice goes back together with the nickname because both are edited
                // in the same section.
                if(checkNickname()){
                    Intent data = new Intent();
                    data.putExtra("nickname", nicknameInput.getText().toString());
                    data.putExtra("gender", selectedSex);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            }
        });
        // checkGroupAlias sets the result and finishes itself, so its boolean return is ignored
        // here.
        modConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkGroupAlias();
            }
        });
        // Must run last, because it writes into the views bound above and fires the radio listener
        // registered above.
        initFromIntent();
    }

    private void initFromIntent() {
        modType = getIntent().getIntExtra("mod_type", 0);
        if(modType == 0){
            remark = getIntent().getStringExtra("remark");
            remarkInput.setText(remark);
            // The cursor is placed at the end of the text but never past position 300; for
            // example, a 20-character remark puts it at 20 and a 350-character remark puts it at
            // 300.
            int length = Math.min(300, remark.length());
            remarkInput.setSelection(length, length);// 设置光标在最后输入位置
            titleBackBtn.setText(getResources().getString(R.string.my_info_title_remark));
            // In remark mode, back returns RESULT_CANCELED with no extras.
            titleBackBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent data = new Intent();
                    setResult(Activity.RESULT_CANCELED, data);
                    finish();
                }
            });
            remarkLayout.setVisibility(View.VISIBLE);
            nickLayout.setVisibility(View.GONE);
            groupNickLayout.setVisibility(View.GONE);
            groupDescripLayout.setVisibility(View.GONE);
            nicknameRemarkLayout.setVisibility(View.GONE);
        }else if(modType == 8) {
            nicknameRemark = getIntent().getStringExtra("nicknameremark");
            nicknameRemarkInput.setText(nicknameRemark);
            nicknameRemarkInput.setSelection(nicknameRemark.length(), nicknameRemark.length());
            titleBackBtn.setText(getResources()
                    .getString(R.string.remark));
            // Nickname-remark back cancels without data, like the remark mode.
            titleBackBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent data = new Intent();
                    setResult(Activity.RESULT_CANCELED, data);
                    finish();
                }
            });
            remarkLayout.setVisibility(View.GONE);
            nickLayout.setVisibility(View.GONE);
            groupNickLayout.setVisibility(View.GONE);
            groupDescripLayout.setVisibility(View.GONE);
            nicknameRemarkLayout.setVisibility(View.VISIBLE);
        }else if(modType == 6){
            groupName = getIntent().getStringExtra("group_name");
            groupNicknameInput.setText(groupName);
            groupNicknameInput.setSelection(groupName.length(), groupName.length());// 设置光标在最后输入位置
            titleBackBtn.setText(getResources().getString(R.string.group_nick));
            // Group-name back attaches the current text although the result code is
            // RESULT_CANCELED.
            titleBackBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent data = new Intent();
                    data.putExtra("group_name", groupNicknameInput.getText().toString());
                    setResult(Activity.RESULT_CANCELED, data);
                    finish();
                }
            });
            remarkLayout.setVisibility(View.GONE);
            nickLayout.setVisibility(View.GONE);
            groupNickLayout.setVisibility(View.VISIBLE);
            groupDescripLayout.setVisibility(View.GONE);
            nicknameRemarkLayout.setVisibility(View.GONE);
        }else if(modType == 7){
            groupDescription = getIntent().getStringExtra("group_description");
            groupDescripInput.setText(groupDescription);
            // Caps the visible height of the description box at eight lines.
            groupDescripInput.setMaxLines(8);
            // The cursor is only moved when a description was passed; with a null extra the input
            // is left empty and nothing is selected.
            if (groupDescription != null) {
                groupDescripInput.setSelection(groupDescription.length(), groupDescription.length());
            }
            titleBackBtn
                    .setText(getResources().getString(R.string.group_description));
            // Like group-name back, this returns the current description text alongside
            // RESULT_CANCELED.
            titleBackBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent data = new Intent();
                    data.putExtra("group_description", groupDescripInput.getText().toString());
                    setResult(Activity.RESULT_CANCELED, data);
                    finish();
                }
            });
            remarkLayout.setVisibility(View.GONE);
            nickLayout.setVisibility(View.GONE);
            groupNickLayout.setVisibility(View.GONE);
            groupDescripLayout.setVisibility(View.VISIBLE);
            nicknameRemarkLayout.setVisibility(View.GONE);
        }else if(modType == 25){
            // With no alias extra only the hint is shown, and the input starts empty.
            groupAlias = getIntent().getStringExtra("group_alias");
            infoInput.setHint(getString(R.string.input_group_alias_hint));
            if(null!=groupAlias){
                infoInput.setText(groupAlias);
                infoInput.setSelection(groupAlias.length(), groupAlias.length());
            }
            titleBackBtn.setText(getString(R.string.set_group_nickname));
            titleBackBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent data = new Intent();
                    setResult(Activity.RESULT_CANCELED, data);
                    finish();
                }
            });
            // Alias mode uses the shared infoLayout and infoInput and hides the description input
            // and every named section.
            infoLayout.setVisibility(View.VISIBLE);
            groupDescripInput.setVisibility(View.GONE);

            remarkLayout.setVisibility(View.GONE);
            nickLayout.setVisibility(View.GONE);
            groupNickLayout.setVisibility(View.GONE);
            groupDescripLayout.setVisibility(View.GONE);
            nicknameRemarkLayout.setVisibility(View.GONE);
        }else{
            // Fallback for any unmatched mode: nickname plus gender editing.
            nickname = getIntent().getStringExtra("nickname");
            gender = getIntent().getStringExtra("gender");
            titleBackBtn
                    .setText(getResources().getString(R.string.my_info_title_nick));
            // Back here returns the current nickname and selectedSex with RESULT_CANCELED.
            titleBackBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent data = new Intent();
                    data.putExtra("nickname", nicknameInput.getText().toString());
                    data.putExtra("gender", selectedSex);
                    setResult(Activity.RESULT_CANCELED, data);
                    finish();
                }
            });
            nicknameInput.setText(nickname);
            nicknameInput.setSelection(nickname.length(), nickname.length());
            // Only the exact string "Female" selects female; every other value, such as "Male",
            // selects male, and either check() updates selectedSex through the listener.
            if ( gender.equals("Female")){
                genderRadioGroup.check(femaleRadio.getId());//此方法会触发选中事件
            }else{
                genderRadioGroup.check(maleRadio.getId());
            }
            remarkLayout.setVisibility(View.GONE);
            nickLayout.setVisibility(View.VISIBLE);
            groupNickLayout.setVisibility(View.GONE);
            groupDescripLayout.setVisibility(View.GONE);
            nicknameRemarkLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fails when InputValidator reports the field empty or when the text is longer than 15
     * characters; for example, 15 characters pass and 16 show the nickname_invalid toast and
     * return false.
     */
    private boolean checkNickname(){
        boolean isNickNameValid = true;
        if((!InputValidator.isEmpty(nicknameInput,
                getResources().getString(R.string.nickname)))) {
            //昵称不为空
            if (nicknameInput.getText().toString().length() > 15) {
                showToast(getResources().getString(R.string.nickname_invalid));
                isNickNameValid = false;
            }

        } else {
            isNickNameValid = false;
        }
        return isNickNameValid;
    }

    /**
     * Only acts in mode 25; elsewhere it returns true without doing anything. Length is measured
     * before trimming, so "  abc  " (7 characters) passes and "abc" is returned, while 16
     * characters that include trailing spaces are rejected.
     */
    private boolean checkGroupAlias(){
        boolean checkOk =true;
        String alias = infoInput.getText().toString();
        if(modType == 25){
            if(alias.length()>15){
                showToast(getString(R.string.group_alias_limit_hint));
                checkOk = false;
            }else{
                Intent data = new Intent();
                data.putExtra("group_alias", alias.trim());
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
        return checkOk;
    }

    /**
     * Only the length limit applies: an empty nickname remark passes, and 16 or more characters
     * fail with a toast.
     */
    private boolean checkNicknameRemark(){
        boolean isNicknameRemarkValid = true;
        if(nicknameRemarkInput.getText().toString().length() > 15){
            showToast(getResources().getString(R.string.remarknickname_invalid));
            isNicknameRemarkValid = false;
        }


        return isNicknameRemarkValid;
    }

    /**
     * Same rule as checkNickname for the group name: it must not be empty and must be at most 15
     * characters.
     */
    private boolean checkGroupNickname(){
        boolean isGroupNickNameValid = true;
        if((!InputValidator.isEmpty(groupNicknameInput,
                getResources().getString(R.string.group_nick)))){
            //群昵称不为空
            if(groupNicknameInput.getText().toString().length() > 15){
                showToast(getResources().getString(R.string.group_nick_invalid));
                isGroupNickNameValid = false;
            }

        }else{
            isGroupNickNameValid = false;
        }
        return isGroupNickNameValid;
    }

    /**
     * Registering here and refreshing the title at once covers any status change broadcast while
     * the screen was paused and the receiver was off.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter it = new IntentFilter();
        it.addAction(Constants.aukeyStatusUpdateAction);
        registerReceiver(refreshReceiver, it);
        applyTitleTheme();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so each resume adds exactly one registration
        // and each pause removes it.
        unregisterReceiver(refreshReceiver);
    }


    /**
     * Picks secure or non-secure colours for the title bar and back button; the literal is on the
     * left of equals, so a null mode from AKeyManager falls into the non-secure branch.
     */
    private void applyTitleTheme() {
        View title_container = findViewById(R.id.main_head);
        AKeyManager akeyManager = AKeyManager.getInstance();
        if ("running_switch_on".equals(akeyManager.getSecMode())) {
            title_container.setBackgroundColor(getResources().getColor(
                    R.color.sec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            title_container.setBackgroundColor(getResources().getColor(
                    R.color.unsec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.unsec_title_selector);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy and calls closeInput on the helper returned by
        // getIBaseActivity.
        getIBaseActivity().closeInput();
    }
}
