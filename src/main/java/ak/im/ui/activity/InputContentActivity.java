/*
 * Single text-entry screen whose title, hint, starting text and confirm action depend on the
 * "purpose" extra: an enterprise IP address, a conference subject, or a remark. setupContent reads
 * the purpose once and configures the views, and the confirm listener branches on the same value.
 * The IP is saved to shared preferences and announced by an event. The subject is length-checked,
 * stored in VoIpManager, and then member selection for the call starts. The remark is
 * length-checked and returned as the activity result. The back button and the back key both cancel
 * with RESULT_CANCELED.
 */
package ak.im.ui.activity;

import ak.event.EnterpriseChangedEvent;
import app.im.R;
import ak.im.listener.SoftKeyboardListener;
import app.im.sdk.manager.EnterpriseManager;
import app.utils.AKeyChatUtils;
import app.utils.EventBusUtils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.pjsip.pjsua2.app.VoIpManager;

public class InputContentActivity extends SwipeBackActivity
{
    /**
     * Stays null when there is no intent or no extra; then no branch matches and the confirm
     * button does nothing.
     */
    private String purpose;


    private TextView titleBackView = null;
    private Button confirmButton = null;
    private EditText inputEditText = null;
    private SharedPreferences configPrefs ;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_content_layout);
        setupContent();
    }

    protected void setupContent(){
        Intent intent = getIntent();
        if (intent != null){
            purpose = intent.getStringExtra("purpose");
        }

        // The IP address entered here is stored in this preferences file under
        // "enterpriser_info_key".
        configPrefs=getSharedPreferences("enterprise_config",MODE_PRIVATE);
        titleBackView = (TextView) findViewById(R.id.title_back_btn);
        inputEditText = (EditText) findViewById(R.id.input_txt);
        confirmButton = (Button) findViewById(R.id.input_cfm_btn);
        titleBackView.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                Intent intent = new Intent();
                InputContentActivity.this.setResult(Activity.RESULT_CANCELED, intent);
                getIBaseActivity().closeInput();
                InputContentActivity.this.finish();
            }
        });
        // Each branch that prefills text also moves the cursor to the end of it.
        if ("input_enterprise_ip".equals(purpose)){
            titleBackView.setText(getString(R.string.set_enterprise_ip));
            inputEditText.setHint(getString(R.string.input_enterprise_ip_hint));
            String ip = EnterpriseManager.getLocalEnterpriseIPAddress();
            if (!TextUtils.isEmpty(ip)){
                inputEditText.setText(ip);
                inputEditText.setSelection(ip.length());
            }
        }else if ("input_conference_sub".equals(purpose)){
            // The call type text chosen by the "is_video" flag is formatted into both the title
            // and the default subject.
            String voiceType;
            if (getIntent().getBooleanExtra("is_video",false)){
                voiceType = getString(R.string.video_conf);
            }else{
                voiceType = getString(R.string.audio_conf);
            }
            titleBackView.setText(String.format(getString(R.string.video_conf_sub),voiceType));
            inputEditText.setHint(R.string.pls_input_video_conf_sub);
            inputEditText.setEms(16);
            String defaultContent = String.format(getString(R.string.tmp_video_conf), voiceType);
            inputEditText.setText(defaultContent);
            inputEditText.setSelection(defaultContent.length());
        }else if ("input_remark".equals(purpose)){
            titleBackView.setText(getString(R.string.apply_info_query));
            String remarkInfo = getIntent().getStringExtra("input_content_key");
            if (!TextUtils.isEmpty(remarkInfo)) {
                inputEditText.setText(remarkInfo);
                inputEditText.setSelection(remarkInfo.length());
            }
        }


        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // commit writes synchronously, so the new value is stored before the change event
                // is posted. Any text, including an empty one, is saved as entered.
                if ("input_enterprise_ip".equals(purpose)){
                    String ip = inputEditText.getText().toString();
                    configPrefs.edit().putString("enterpriser_info_key",ip).commit();
                    EventBusUtils.sendEvent(new EnterpriseChangedEvent(ip));
                    finish();
                }else if ("input_conference_sub".equals(purpose)){
                    String subject = inputEditText.getText().toString();
                    // An empty subject falls back to a default string. Anything over 32 characters
                    // shows a toast with the limit and the actual length and keeps the screen
                    // open; for example, 40 characters gives 32 and 40.
                    if (TextUtils.isEmpty(subject)){
                        subject = getString(R.string.tmp_conf);
                    }else{
                        int length = subject.length();
                        if (length > 32){
                            showToast(String.format(getString(R.string.conf_sub_over_limit),32,length));
                            return;
                        }
                    }
                    // The subject is stored before member selection starts, using the "aim_group"
                    // and "is_video" extras from the starting intent.
                    VoIpManager.getInstance().setmCurrentSub(subject);
                    AKeyChatUtils.selectUserForAVCall(InputContentActivity.this,
                                                      getIntent().getStringExtra("aim_group"),
                                                      getIntent().getBooleanExtra("is_video",false));
                    finish();
                }else if ("input_remark".equals(purpose)){
                    String remark = inputEditText.getText().toString();
                    // An empty remark is allowed and returned as is. Only remarks longer than 100
                    // characters are refused, with a toast giving their length.
                    if (!TextUtils.isEmpty(remark)) {
                        int length = remark.length();
                        if (length > 100) {
                            showToast(String.format(getString(R.string.apply_info_remark_overflow_hint), length));
                            return;
                        }

                    }
                    Intent intent = new Intent();
                    intent.putExtra("input_content_key", remark);
                    InputContentActivity.this.setResult(Activity.RESULT_OK, intent);
                    getIBaseActivity().closeInput();
                    InputContentActivity.this.finish();
                }
            }
        });
        // Shows fewer lines while the keyboard is open, leaving room for it, and more lines once
        // it closes.
        getIBaseActivity().registerSoftKeyboardListener(new SoftKeyboardListener()
        {
            @Override public void softKeyboardOpen()
            {
                inputEditText.setMaxLines(5);
            }

            @Override public void softKeyboardClose()
            {
                inputEditText.setMaxLines(10);
            }
        });
    }


    @Override protected void onStop()
    {
        super.onStop();
        // Hides the keyboard whenever the screen stops, whichever path closed it.
        getIBaseActivity().closeInput();
    }

    @Override public void onBackPressed()
    {
        // The result is set before the default back handling finishes the activity, so the caller
        // always sees a cancel here.
        setResult(Activity.RESULT_CANCELED, new Intent());
        super.onBackPressed();
    }
}
