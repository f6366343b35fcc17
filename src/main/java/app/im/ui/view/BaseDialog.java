package app.im.ui.view;

import app.im.R;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * A plain dialog with a title, a content text and up to two buttons. The buttons carry the ids
 * FIRST_BUTTON_ID and SECOND_BUTTON_ID, so one click listener can tell them apart. Subclasses may
 * give their own layout.
 */
public class BaseDialog extends Dialog {

    public static final int FIRST_BUTTON_ID = R.id.akbd_first_btn;
    public static final int SECOND_BUTTON_ID = R.id.akbd_second_btn;

    public BaseDialog(Context context) {
        this(context, R.layout.ak_base_dialog);
    }

    public BaseDialog(Context context, int layoutRes) {
        super(context, R.style.CommonDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutRes);
    }

    @Override
    public void setTitle(int titleRes) {
        setTitle(getContext().getString(titleRes));
    }

    @Override
    public void setTitle(CharSequence title) {
        TextView titleView = (TextView) findViewById(R.id.akbd_title);
        if (titleView != null) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
    }

    public void setContent(int contentRes) {
        TextView contentView = (TextView) findViewById(R.id.akbd_content);
        if (contentView != null) {
            contentView.setText(contentRes);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows one button per text (at most two); a click on any of them goes to the listener.
     */
    public void setButtons(int[] textRes, View.OnClickListener listener) {
        View bar = findViewById(R.id.akbd_buttons);
        if (bar == null) {
            return;
        }
        bar.setVisibility(View.VISIBLE);
        int[] ids = {FIRST_BUTTON_ID, SECOND_BUTTON_ID};
        for (int i = 0; i < ids.length; i++) {
            Button button = (Button) findViewById(ids[i]);
            if (i < textRes.length) {
                button.setText(textRes[i]);
                button.setOnClickListener(listener);
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }
}
