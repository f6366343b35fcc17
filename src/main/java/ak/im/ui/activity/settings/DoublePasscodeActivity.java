/*
 * Collects a passcode of up to six characters from a ten-key pad whose labels come from
 * StringUtils2.randomArr(), and compares it with the "passcode" extra of the starting intent. Each
 * key press fills the next box. Filling the sixth box verifies at once, and the confirm button
 * verifies on demand. A match returns RESULT_OK with the entered passcode, a mismatch returns
 * RESULT_FIRST_USER, and back ends with RESULT_CANCELED. A static counter allows one live
 * instance: any extra instance finishes itself during onCreate.
 */
package ak.im.ui.activity.settings;

import app.im.R;
import ak.im.ui.activity.OldActivity;
import app.utils.Logger;
import app.utils.StringUtils2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

/**
 * 密码输入类
 */
public class DoublePasscodeActivity extends OldActivity implements View.OnClickListener {

    /**
     * Shared by all instances, incremented in onCreate and decremented in onDestroy. For example,
     * the first instance raises it to 1 and shows the pad. A second raises it to 2 and finishes,
     * and its onDestroy brings it back to 1.
     */
    private static int activeCount = 0;
    private Context activityContext;
    private EditText[] passcodeInputs;
    private List<String> randomKeys;
    private Intent passcodeIntent;
    private Button num0Button;
    private Button num1Button;
    private Button num2Button;
    private Button num3Button;
    private Button num4Button;
    private Button num5Button;
    private Button num6Button;
    private Button num7Button;
    private Button num8Button;
    private Button num9Button;
    private String promptText = null;
    private String expectedPasscode = null;
    /**
     * Index of the last filled box: -1 when empty and 5 when all six are filled. Digit keys move
     * it up, and the delete key moves it down.
     */
    private int inputIndex = -1;

    private static int[] edittextIds = new int[]{R.id.edittext1,
            R.id.edittext2,
            R.id.edittext3,
            R.id.edittext4,
            R.id.edittext5,
            R.id.edittext6};
    /**
     * Time of the last confirm press that ran verification. It starts at 0, so the first press
     * always passes the 2000 ms gap.
     */
    private long lastConfirmTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        activityContext = this;

        passcodeIntent = getIntent();
        randomKeys = StringUtils2.randomArr();
        this.expectedPasscode = passcodeIntent.getStringExtra("passcode");
        // promptText is still null at this point, so the default double-passcode prompt is always
        // used.
        if (this.promptText == null || "".equals(this.promptText))
            this.promptText = this.getString(R.string.please_input_passcode_double);

        setContentView(R.layout.passcode_input);
        activeCount++;
        // A duplicate instance finishes before any view is wired, so its boxes and buttons stay
        // null.
        if (activeCount > 1) {
            finish();
        } else {
            ((TextView) findViewById(R.id.text2)).setText(promptText);
            findViewById(R.id.confirm).setOnClickListener(this);
            findViewById(R.id.backnum).setOnClickListener(this);
            passcodeInputs = new EditText[6];
            // edittextIds holds six ids, matching the six-slot array, so index i of passcodeInputs
            // is the i-th box in the layout.
            for (int i = 0; i < edittextIds.length; i++) {
                passcodeInputs[i] = findViewById(edittextIds[i]);
            }
            num0Button = findViewById(R.id.num0);
            num0Button.setOnClickListener(this);
            num1Button = findViewById(R.id.num1);
            num1Button.setOnClickListener(this);
            num2Button = findViewById(R.id.num2);
            num2Button.setOnClickListener(this);
            num3Button = findViewById(R.id.num3);
            num3Button.setOnClickListener(this);
            num4Button = findViewById(R.id.num4);
            num4Button.setOnClickListener(this);
            num5Button = findViewById(R.id.num5);
            num5Button.setOnClickListener(this);
            num6Button = findViewById(R.id.num6);
            num6Button.setOnClickListener(this);
            num7Button = findViewById(R.id.num7);
            num7Button.setOnClickListener(this);
            num8Button = findViewById(R.id.num8);
            num8Button.setOnClickListener(this);
            num9Button = findViewById(R.id.num9);
            num9Button.setOnClickListener(this);
            // randomKeys must hold at least ten entries, or get throws IndexOutOfBoundsException.
            fillNumberButtons();
        }


    }

    private void fillNumberButtons() {
        // A button enters its displayed label, not the digit in its field name. For example, if
        // num0Button shows "7", pressing it writes "7".
        num0Button.setText(randomKeys.get(0));
        num1Button.setText(randomKeys.get(1));
        num2Button.setText(randomKeys.get(2));
        num3Button.setText(randomKeys.get(3));
        num4Button.setText(randomKeys.get(4));
        num5Button.setText(randomKeys.get(5));
        num6Button.setText(randomKeys.get(6));
        num7Button.setText(randomKeys.get(7));
        num8Button.setText(randomKeys.get(8));
        num9Button.setText(randomKeys.get(9));
    }


    /**
     * Joins the non-empty boxes in order. Fewer than four characters shows a toast and keeps the
     * screen open. For example, "1","2","3" gives length 3, so a toast appears. A null expected
     * passcode never equals the input, so it always takes the mismatch path.
     */
    private void verifyPasscode() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (!"".equals(passcodeInputs[i].getText().toString()))
                builder.append(passcodeInputs[i].getText().toString());
        }
        String passcode = builder.toString();
        if (passcode.length() < 4) {
            getIBaseActivity().showToast(getResources().getString(R.string.passcode_too_short));
            return;
        } else if (!passcode.equals(this.expectedPasscode)) {
            Intent data = new Intent();
            setResult(RESULT_FIRST_USER, data);
            finish();
            return;
        } else {
            Intent data = new Intent();
            data.putExtra("passcode", passcode);
            setResult(RESULT_OK, data);
            finish();
            return;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.confirm) {
            // Confirm presses within 2000 ms of the last accepted one are ignored. The time is
            // stamped after verifyPasscode runs.
            if (System.currentTimeMillis()-lastConfirmTime>2000) {
                verifyPasscode();
                lastConfirmTime = System.currentTimeMillis();
            }
        } else if (id == R.id.num0) {
            // Each digit branch repeats one pattern: when not full, advance inputIndex, write the
            // button label into that box, and verify once the sixth box (index 5) is filled.
            if (!this.isInputFull()) {
                inputIndex++;
                if (inputIndex <= 5) {
                    passcodeInputs[inputIndex].setText(this.num0Button.getText());
                    // This automatic check bypasses the 2000 ms confirm gap, so a full entry is
                    // verified immediately.
                    if (inputIndex == 5) verifyPasscode();
                } else {
                    inputIndex = 5;
                }
            }
        } else if (id == R.id.num1) {
            if (!this.isInputFull()) {
                inputIndex++;
                if (inputIndex <= 5) {
                    passcodeInputs[inputIndex].setText(this.num1Button.getText());
                    if (inputIndex == 5) verifyPasscode();
                } else {
                    inputIndex = 5;
                }
            }
        } else if (id == R.id.num2) {
            if (!this.isInputFull()) {
                inputIndex++;
                if (inputIndex <= 5) {
                    passcodeInputs[inputIndex].setText(this.num2Button.getText());
                    if (inputIndex == 5) verifyPasscode();
                } else {
                    inputIndex = 5;
                }
            }
        } else if (id == R.id.num3) {
            if (!this.isInputFull()) {
                inputIndex++;
                if (inputIndex <= 5) {
                    passcodeInputs[inputIndex].setText(this.num3Button.getText());
                    if (inputIndex == 5) verifyPasscode();
                } else {
                    inputIndex = 5;
                }
            }
        } else if (id == R.id.num4) {
            if (!this.isInputFull()) {
                inputIndex++;
                if (inputIndex <= 5) {
                    passcodeInputs[inputIndex].setText(this.num4Button.getText());
                    if (inputIndex == 5) verifyPasscode();
                } else {
                    inputIndex = 5;
                }
            }
        } else if (id == R.id.num5) {
            if (!this.isInputFull()) {
                inputIndex++;
                if (inputIndex <= 5) {
                    passcodeInputs[inputIndex].setText(this.num5Button.getText());
                    if (inputIndex == 5) verifyPasscode();
                } else {
                    inputIndex = 5;
                }
            }
        } else if (id == R.id.num6) {
            if (!this.isInputFull()) {
                inputIndex++;
                if (inputIndex <= 5) {
                    passcodeInputs[inputIndex].setText(this.num6Button.getText());
                    if (inputIndex == 5) verifyPasscode();
                } else {
                    inputIndex = 5;
                }
            }
        } else if (id == R.id.num7) {
            if (!this.isInputFull()) {
                inputIndex++;
                if (inputIndex <= 5) {
                    passcodeInputs[inputIndex].setText(this.num7Button.getText());
                    if (inputIndex == 5) verifyPasscode();
                } else {
                    inputIndex = 5;
                }
            }
        } else if (id == R.id.num8) {
            if (!this.isInputFull()) {
                inputIndex++;
                if (inputIndex <= 5) {
                    passcodeInputs[inputIndex].setText(this.num8Button.getText());
                    if (inputIndex == 5) verifyPasscode();
                } else {
                    inputIndex = 5;
                }
            }
        } else if (id == R.id.num9) {
            if (!this.isInputFull()) {
                inputIndex++;
                if (inputIndex <= 5) {
                    passcodeInputs[inputIndex].setText(this.num9Button.getText());
                    if (inputIndex == 5) verifyPasscode();
                } else {
                    inputIndex = 5;
                }
            }
        } else if (id == R.id.backnum) {
            // Clears the last filled box and steps back one. With nothing entered (index -1) it
            // does nothing.
            if (inputIndex >= 0) {
                passcodeInputs[inputIndex].setText("");
                inputIndex--;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The default result of an activity is RESULT_CANCELED, so the caller sees a cancel
        // whichever way the result is set here.
        super.onBackPressed();
        Intent data = new Intent();
        setResult(RESULT_CANCELED, data);
        Logger.i("DoublePasscodeActivity", "passcode input cancel");
        finish();
    }

    @Override
    protected void onDestroy() {
        // Balances the increment in onCreate, including for duplicates that finished themselves,
        // so a later launch can show the pad again.
        activeCount--;
        super.onDestroy();
    }

    private boolean isInputFull() {
        // Full once inputIndex + 1 reaches six, that is, when inputIndex is 5.
        return passcodeInputs.length <= inputIndex + 1;
    }


}
