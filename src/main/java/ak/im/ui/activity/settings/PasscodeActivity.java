/*
 * Collects a passcode of up to six digits through an on-screen keypad whose ten button labels come
 * from StringUtils2.randomArr, and returns it to the caller as the "passcode" extra. Each keypad
 * tap writes the tapped button's label into the next of six EditText boxes, tracked by inputIndex.
 * Filling the sixth box, or tapping confirm, calls submitPasscode. When the intent carries
 * open_passcode "open", the passcode goes to DoublePasscodeActivity under request 41, and
 * onActivityResult either forwards the second entry or resets the keypad. A static counter lets
 * only one instance at a time stay open.
 */
package ak.im.ui.activity.settings;

import app.im.R;
import ak.im.ui.activity.OldActivity;
import app.utils.Logger;
import app.utils.StringUtils2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

/**
 * passcode input
 */
public class PasscodeActivity extends OldActivity implements OnClickListener {

    /**
     * Shared by all instances: onCreate increments it and onDestroy decrements it. A second
     * instance created while one is alive sees 2 and finishes at once.
     */
    private static int activeCount =0;
    /**
     * Ten labels, indexed 0 to 9 by updateDigitLabels. The button's label, not its id, decides
     * which digit is entered.
     */
    private List<String> digitLabels;
    private Intent intent;
    private TextView errorText;
    private Button num0Button, num1Button, num2Button, num3Button, num4Button,
                   num9Button,num8Button,num7Button,num6Button,num5Button;
    /**
     * Null means the passcode is returned directly; "open" means it is confirmed through
     * DoublePasscodeActivity first.
     */
    private String openPasscode =null;
    /**
     * Time of the last confirm-button submit, used for a 2000 ms debounce. Zero lets the first tap
     * through.
     */
    private long lastConfirmTime = 0;
    private String prompt = null;
    /**
     * Six box ids. The loop in onCreate walks this array to fill passcodeInputs, whose size is
     * NUNBER_OF_PASSCODE, so the two lengths must stay equal.
     */
    private static int[] editTextIds = {R.id.edittext1,R.id.edittext2,
                R.id.edittext3,R.id.edittext4,R.id.edittext5,R.id.edittext6};
    private EditText[] passcodeInputs ;
    /**
     * Index of the last filled box: -1 means all six are empty and 5 means all are full.
     */
    private int inputIndex = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        intent = getIntent();
        digitLabels = StringUtils2.randomArr();
        if (intent != null) {
            // Only type 1 selects the alternate prompt. Any other value, including the default
            // when the extra is absent, leaves prompt null, so the generic prompt below is used.
            int type = intent.getIntExtra("verify_type_key", 256);
            if (type == 1) {
                prompt = getString(R.string.please_input_passcode_2);
            }
            if (intent.getStringExtra("open_passcode") != null) {
                openPasscode = intent.getStringExtra("open_passcode");
            }
        }
        if(prompt == null || "".equals(prompt)){
            prompt = getString(R.string.please_input_passcode);
        }
        setContentView(R.layout.passcode_input);
        // The content view is already set at this point. A duplicate instance finishes without
        // finding buttons or binding listeners, so none of the view fields are set for it.
        activeCount ++;
        if(activeCount >1){
            finish();
        }
        else {
            TextView prompt_txt = (TextView) findViewById(R.id.text2);
            prompt_txt.setText(prompt);
            findViewById(R.id.confirm).setOnClickListener(this);
            errorText = (TextView) findViewById(R.id.text_error);

            findViewById(R.id.backnum).setOnClickListener(this);

            this.passcodeInputs = new EditText[NUNBER_OF_PASSCODE];
            for(int i=0;i<PasscodeActivity.editTextIds.length;i++)
                this.passcodeInputs[i] = (EditText)this.findViewById(PasscodeActivity.editTextIds[i]);
            num0Button = ((Button) findViewById(R.id.num0));
            num0Button.setOnClickListener(this);

            num1Button = ((Button) findViewById(R.id.num1));
            num1Button.setOnClickListener(this);

            num2Button = ((Button) findViewById(R.id.num2));
            num2Button.setOnClickListener(this);

            num3Button = ((Button) findViewById(R.id.num3));
            num3Button.setOnClickListener(this);

            num4Button = ((Button) findViewById(R.id.num4));
            num4Button.setOnClickListener(this);

            num5Button = ((Button) findViewById(R.id.num5));
            num5Button.setOnClickListener(this);

            num6Button = ((Button) findViewById(R.id.num6));
            num6Button.setOnClickListener(this);

            num7Button = ((Button) findViewById(R.id.num7));
            num7Button.setOnClickListener(this);

            num8Button = ((Button) findViewById(R.id.num8));
            num8Button.setOnClickListener(this);

            num9Button = ((Button) findViewById(R.id.num9));
            num9Button.setOnClickListener(this);

            // Labels are applied only after all ten buttons are found, since updateDigitLabels
            // dereferences each one.
            updateDigitLabels();
        }
    }

    private void updateDigitLabels(){
        num0Button.setText(digitLabels.get(0));
        num1Button.setText(digitLabels.get(1));
        num2Button.setText(digitLabels.get(2));
        num3Button.setText(digitLabels.get(3));
        num4Button.setText(digitLabels.get(4));
        num5Button.setText(digitLabels.get(5));
        num6Button.setText(digitLabels.get(6));
        num7Button.setText(digitLabels.get(7));
        num8Button.setText(digitLabels.get(8));
        num9Button.setText(digitLabels.get(9));
    }
    private void submitPasscode(){
        StringBuffer buffer = new StringBuffer();
        // Empty boxes are skipped, so the result is the filled boxes in order. For example, four
        // taps then confirm gives a four-character string.
        for(int i=0;i<PasscodeActivity.NUNBER_OF_PASSCODE;i++){
            if(!"".equals(passcodeInputs[i].getText().toString()))
                buffer.append(passcodeInputs[i].getText().toString());
        }
        String passcode = buffer.toString();
        // Four characters is the floor, so confirm with 4 or 5 digits submits while fewer shows a
        // toast. Six digits arrive here automatically from the keypad.
        if (passcode.length() < 4) {
            getIBaseActivity().showToast(getResources().getString(
                            R.string.passcode_too_short));
        } else {
            // An openPasscode value other than null or "open" takes neither branch, and the
            // activity stays open.
            if (this.openPasscode == null) {
                Intent intent = new Intent();
                intent.putExtra("passcode", passcode);
                setResult(RESULT_OK, intent);
                finish();
            } else if ("open".equals(this.openPasscode)) {
                Intent confirmIntent = new Intent(this, DoublePasscodeActivity.class);
                confirmIntent.putExtra("passcode", passcode);
                startActivityForResult(confirmIntent, 41);
            }
        }
    }


    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId ==R.id.confirm) {
            // A confirm tap within 2000 ms of the previous confirm submit is ignored, so taps 1500
            // ms apart submit once. Automatic submits from the sixth digit do not update this
            // time.
            if (System.currentTimeMillis() - this.lastConfirmTime > 2000) {
                submitPasscode();
                this.lastConfirmTime = System.currentTimeMillis();
            }
        } else if(viewId ==R.id.num0) { //0键
            // isInputFull is true once inputIndex reaches 5, so a seventh tap is ignored. Trace
            // from -1: the first tap makes the index 0 and fills box 0, and the sixth makes it 5,
            // fills box 5 and submits. The else clamp holds the index at 5 should it pass the end.
            // The other digit branches repeat this pattern with their own button.
            if(!this.isInputFull()) {
                this.inputIndex++;
                if(this.inputIndex <= 5) {
                    this.passcodeInputs[this.inputIndex].setText(num0Button.getText());
                    if(this.inputIndex == 5)
                        this.submitPasscode();
                }else
                    this.inputIndex = 5;
            }
        }else if(viewId ==R.id.num1) { //1键
            if(!this.isInputFull()) {
                this.inputIndex++;
                if(this.inputIndex <= 5) {
                    this.passcodeInputs[this.inputIndex].setText(num1Button.getText());
                    if(this.inputIndex == 5)
                        this.submitPasscode();
                }else
                    this.inputIndex = 5;
            }
        }else if(viewId==R.id.num2) { //2键
            if(!this.isInputFull()) {
                this.inputIndex++;
                if(this.inputIndex <= 5) {
                    this.passcodeInputs[this.inputIndex].setText(num2Button.getText());
                    if(this.inputIndex == 5)
                        this.submitPasscode();
                }else
                    this.inputIndex = 5;
            }
        }else if(viewId==R.id.num3) { //3键
            if(!this.isInputFull()) {
                this.inputIndex++;
                if(this.inputIndex <= 5) {
                    this.passcodeInputs[this.inputIndex].setText(num3Button.getText());
                    if(this.inputIndex == 5)
                        this.submitPasscode();
                }else
                    this.inputIndex = 5;
            }
        }else if(viewId==R.id.num4) { //4键
            if(!this.isInputFull()) {
                this.inputIndex++;
                if(this.inputIndex <= 5) {
                    this.passcodeInputs[this.inputIndex].setText(num4Button.getText());
                    if(this.inputIndex == 5)
                        this.submitPasscode();
                }else
                    this.inputIndex = 5;
            }
        }else if(viewId==R.id.num5) { //5键
            if(!this.isInputFull()) {
                this.inputIndex++;
                if(this.inputIndex <= 5) {
                    this.passcodeInputs[this.inputIndex].setText(num5Button.getText());
                    if(this.inputIndex == 5)
                        this.submitPasscode();
                }else
                    this.inputIndex = 5;
            }
        }else if(viewId==R.id.num6) { //6键
            if(!this.isInputFull()) {
                this.inputIndex++;
                if(this.inputIndex <= 5) {
                    this.passcodeInputs[this.inputIndex].setText(num6Button.getText());
                    if(this.inputIndex == 5)
                        this.submitPasscode();
                }else
                    this.inputIndex = 5;
            }
        }else if(viewId==R.id.num7) { //7键
            if(!this.isInputFull()) {
                this.inputIndex++;
                if(this.inputIndex <= 5) {
                    this.passcodeInputs[this.inputIndex].setText(num7Button.getText());
                    if(this.inputIndex == 5)
                        this.submitPasscode();
                }else
                    this.inputIndex = 5;
            }
        }else if(viewId==R.id.num8) { //8键
            if(!this.isInputFull()) {
                this.inputIndex++;
                if(this.inputIndex <= 5) {
                    this.passcodeInputs[this.inputIndex].setText(num8Button.getText());
                    if(this.inputIndex == 5)
                        this.submitPasscode();
                }else
                    this.inputIndex = 5;
            }
        }else if(viewId==R.id.num9) { //9键
            if(!this.isInputFull()) {
                this.inputIndex++;
                if(this.inputIndex <= 5) {
                    this.passcodeInputs[this.inputIndex].setText(num9Button.getText());
                    if(this.inputIndex == 5)
                        this.submitPasscode();
                }else
                    this.inputIndex = 5;
            }
        }else if(viewId==R.id.backnum) { //backnumber键
            // Clears the most recently filled box and steps back one. At -1 there is nothing to
            // erase.
            if(this.inputIndex >= 0) {
                this.passcodeInputs[this.inputIndex].setText("");
                this.inputIndex--;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The caller gets RESULT_CANCELED with an empty intent rather than a passcode.
        setResult(RESULT_CANCELED, new Intent());
        Logger.i(PasscodeActivity.class.getSimpleName(), "passcode input cancel");
        finish();
    }

    @Override
    protected void onDestroy() {
        // This balances the increment in onCreate, including for duplicates that finished at once,
        // so each destroyed instance gives back its count.
        activeCount--;
        super.onDestroy();
    }

    private static final int NUNBER_OF_PASSCODE = 6;
    private boolean isInputFull(){
        // With six boxes, inputIndex 4 gives 6 <= 5, which is false; inputIndex 5 gives 6 <= 6,
        // which is true.
        return this.passcodeInputs.length<= this.inputIndex+1;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The confirmation screen has three outcomes. RESULT_OK forwards its passcode,
        // RESULT_FIRST_USER restarts entry, and any other code, such as a cancel, finishes this
        // activity too.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 41:
                    String second = data.getStringExtra("passcode");
                    // A null second passcode leaves this activity open with the entered digits
                    // still in place.
                    if(second != null){
                        Intent intent = new Intent();
                        intent.putExtra("passcode", second);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    break;
            }
        } else if (resultCode == RESULT_FIRST_USER) {
            switch (requestCode) {
                case 41:
                    // Resets for another try: the error is shown, the boxes are cleared, the index
                    // goes back to -1, and new labels are fetched and applied.
                    this.errorText.setText(getResources().getString(R.string.please_input_passcode_error));
                    this.errorText.setVisibility(View.VISIBLE);
                    for(int i=0;i<NUNBER_OF_PASSCODE;i++)
                        this.passcodeInputs[i].setText("");
                    this.inputIndex = -1;
                    this.digitLabels = StringUtils2.randomArr();
                    this.updateDigitLabels();
                    break;
            }
        } else {
            finish();
        }
    }
}
