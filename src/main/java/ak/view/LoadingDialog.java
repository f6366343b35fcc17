/*
 * A Dialog subclass that shows a progress layout and routes setTitle to a TextView of its own.
 */
package ak.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.im.R;

/**
 * A modal progress dialog: a spinner with an optional title and a hint text.
 */
public class LoadingDialog extends Dialog {

    private final TextView titleView;
    private final TextView hintView;

    public LoadingDialog(Context context) {
        super(context, R.style.CommonDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ak_loading_dialog);
        titleView = (TextView) findViewById(R.id.akld_title);
        hintView = (TextView) findViewById(R.id.akld_hint);
        // Taps outside the dialog do not close it.
        setCanceledOnTouchOutside(false);
    }

    public void setHintText(String hint) {
        hintView.setText(hint);
        hintView.setVisibility(TextUtils.isEmpty(hint) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }
}
