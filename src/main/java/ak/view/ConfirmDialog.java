/*
 * Wraps a plain Dialog whose content is the inflated ak_confirm_dialog layout. The constructor
 * looks up each part's view once. The setters change those views and may be called before or after
 * show. show applies the optional window width after the dialog is shown. Each resource-id
 * overload resolves its string and delegates to the String version.
 */
package ak.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.im.R;

/**
 * The app's confirm dialog: an optional title, a message (tip), an optional custom view and up to
 * two buttons. Every setter returns the dialog so calls can be chained. A button click runs its
 * listener only (the listener dismisses the dialog when it wants to); a button set with a null
 * listener just dismisses the dialog.
 */
public class ConfirmDialog {

    protected final Context context;
    protected final Dialog dialog;
    private final TextView titleView;
    private final TextView messageView;
    private final FrameLayout contentLayout;
    private final View buttonBar;
    private final Button positiveButton;
    private final Button negativeButton;
    /**
     * -1 means the layout's own width is used; show applies only values above 0.
     */
    private int viewWidthDp = -1;

    public ConfirmDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context, R.style.CommonDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = LayoutInflater.from(context).inflate(R.layout.ak_confirm_dialog, null);
        titleView = (TextView) root.findViewById(R.id.akcd_title);
        messageView = (TextView) root.findViewById(R.id.akcd_message);
        contentLayout = (FrameLayout) root.findViewById(R.id.akcd_content);
        buttonBar = root.findViewById(R.id.akcd_buttons);
        positiveButton = (Button) root.findViewById(R.id.akcd_positive);
        negativeButton = (Button) root.findViewById(R.id.akcd_negative);
        dialog.setContentView(root);
    }

    public ConfirmDialog setTitle(String title) {
        titleView.setText(title);
        // A null or empty title hides the title view rather than showing a blank line.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        return this;
    }

    public ConfirmDialog setTitle(int titleRes) {
        return setTitle(context.getString(titleRes));
    }

    public ConfirmDialog setMessage(String message) {
        messageView.setText(message);
        // As with the title, null or empty hides the message view.
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        return this;
    }

    public ConfirmDialog setMessage(int messageRes) {
        return setMessage(context.getString(messageRes));
    }

    /**
     * The tip is the dialog's main text, shown where the message is.
     */
    public ConfirmDialog setTip(String tip) {
        return setMessage(tip);
    }

    public ConfirmDialog setPositiveButton(String text, View.OnClickListener listener) {
        setButton(positiveButton, text, listener);
        return this;
    }

    public ConfirmDialog setPositiveButton(int textRes, View.OnClickListener listener) {
        return setPositiveButton(context.getString(textRes), listener);
    }

    public ConfirmDialog setNegativeButton(String text, View.OnClickListener listener) {
        setButton(negativeButton, text, listener);
        return this;
    }

    private void setButton(Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        // Setting either button also shows the bar that holds both buttons. The other button keeps
        // whatever visibility the layout gave it.
        button.setVisibility(View.VISIBLE);
        buttonBar.setVisibility(View.VISIBLE);
        // Calling setButton again replaces the click handler, so only the last listener given for
        // a button runs.
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(v);
            } else {
                dismiss();
            }
        });
    }

    /**
     * Shows the given view in place of the message.
     */
    public ConfirmDialog setView(View view) {
        contentLayout.removeAllViews();
        if (view != null) {
            // A view that still has a parent can't be added to another group (addView throws), so
            // it is detached from its old parent first.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            contentLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            contentLayout.setVisibility(View.VISIBLE);
            // The message is hidden while a custom view is shown. A later setMessage with text
            // makes it visible again next to the view.
            messageView.setVisibility(View.GONE);
        } else {
            // Passing null clears the custom view but does not bring back a message hidden by an
            // earlier call.
            contentLayout.setVisibility(View.GONE);
        }
        return this;
    }

    public ConfirmDialog setContentView(View view) {
        return setView(view);
    }

    /**
     * Width of the dialog window in dp (for menus shown as a dialog).
     */
    public ConfirmDialog setViewWidth(int widthDp) {
        viewWidthDp = widthDp;
        return this;
    }

    public ConfirmDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public ConfirmDialog setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
        return this;
    }

    public void show() {
        dialog.show();
        Window window = dialog.getWindow();
        // Window attributes are set after dialog.show. The dp width is turned into pixels, so 280
        // dp at density 2.0 gives 560 px.
        if (window != null && viewWidthDp > 0) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, viewWidthDp,
                    context.getResources().getDisplayMetrics());
            window.setAttributes(lp);
        }
    }

    public void dismiss() {
        // Guarded so dismissing a dialog that is not showing does nothing.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void cancel() {
        // Unlike dismiss this is not guarded; Dialog.cancel also runs any cancel listener before
        // dismissing.
        dialog.cancel();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
