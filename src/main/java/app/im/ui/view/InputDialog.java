/*
 * Builds a BaseDialog from the input layout and keeps its text field; getInputText returns the
 * field's current text as a plain string.
 */
package app.im.ui.view;

import app.im.R;

import android.content.Context;
import android.text.InputFilter;
import android.widget.EditText;

/**
 * A BaseDialog with a text field (renaming a device).
 */
public class InputDialog extends BaseDialog {

    private final EditText inputEdit;

    public InputDialog(Context context) {
        super(context, R.layout.ak_input_dialog);
        inputEdit = (EditText) findViewById(R.id.akid_input);
    }

    public String getInputText() {
        return inputEdit.getText().toString();
    }

    public void setMaxInputLength(int length) {
        // Replaces any filters already on the field with this single length limit.
        inputEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    public void setMaxInputLines(int lines) {
        inputEdit.setMaxLines(lines);
        if (lines == 1) {
            inputEdit.setSingleLine(true);
        }
    }
}
