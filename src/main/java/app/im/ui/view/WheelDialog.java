/*
 * Dialog built from a layout holding a cancel button, a confirm button and a WheelView. Callers
 * attach the button listeners and read the wheel through getWheelView. Everything is wired in the
 * constructor, so the listener setters work right after construction.
 */
package app.im.ui.view;

import app.im.R;
import app.ui.wheelview.WheelView;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

public class WheelDialog extends Dialog {

	private Button cancelButton;
	private Button confirmButton;
	private WheelView wheelView;

	public WheelDialog(Context context, int theme) {
		super(context, theme);
		CustomDialog();
	}

	public void CustomDialog() {
		// The buttons and wheel are found on the inflated view itself, so they are available
		// before setContentView hands that view to the dialog.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.secondsview, null);
		cancelButton = (Button) view.findViewById(R.id.cancel_t);
		confirmButton = (Button) view.findViewById(R.id.confirm_t);
		setWheelView((WheelView) view.findViewById(R.id.seconds));
		super.setContentView(view);
	}

	public void setOnPositiveListener(View.OnClickListener listener) {
		confirmButton.setOnClickListener(listener);
	}

	public void setOnNegativeListener(View.OnClickListener listener) {
		cancelButton.setOnClickListener(listener);
	}

	public WheelView getWheelView() {
		return wheelView;
	}

	public void setWheelView(WheelView wheelView) {
		this.wheelView = wheelView;
	}
}
