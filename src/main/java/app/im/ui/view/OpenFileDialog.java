/*
 * Shows a chooser dialog of apps for opening a file and launches the chosen app with the file's
 * type and uri. The adapter, type and uri must be set before the first show(): DialogSetup reads
 * the adapter while building the layout, and the click handlers read fileType and uri when they
 * run. The first show() builds and shows the dialog, and later calls reshow the same dialog.
 * Tapping an app selects it, and tapping the selected app again opens it once. The "always" and
 * "only once" buttons open the current selection, and cancel only dismisses. The context must be
 * an Activity, because it is cast to one when an app is launched.
 */
package app.im.ui.view;

import app.im.R;
import app.utils.Logger;
import app.utils.OpenFileUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

public class OpenFileDialog{

	private Context context;
	private OpenFileAdapter adapter;
	private AlertDialog dialog;
	/**
	 * Tells show() whether the dialog has already been built, so it is created only once and later
	 * calls only reshow it.
	 */
	private boolean shown = false;

	String tag = "OpenFileDialog";
	DialogSetup setup;

	private String fileType;
	private Uri uri;
	
	public OpenFileDialog(Context context) {
		this.context = context;
	}

	public void show(){

		if(!shown){
			setup =  new DialogSetup();
		}else{
			dialog.show();
		}

		shown = true;
	}

	public OpenFileAdapter getmAdapter() {
		return adapter;
	}

	public void setmAdapter(OpenFileAdapter adapter) {
		this.adapter = adapter;
	}

	public void setType(String fileType){

		this.fileType = fileType;
	}

	public void setUri(Uri uri){

		this.uri = uri;
	}

	/**
	 * The dialog exists only after the first show(), so calling dismiss() earlier throws a
	 * NullPointerException.
	 */
	public void dismiss(){
		dialog.dismiss();
	}

	private class DialogSetup {

		private Window window;;

		private DialogSetup() {
			dialog = new AlertDialog.Builder(context).create();
			// The dialog is shown before its window is configured and its content view set; the
			// window changes below are made on the showing dialog.
			dialog.show();
			// Clearing these two flags lets the dialog's window take focus and use the soft
			// keyboard.
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);
			window = dialog.getWindow();
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			LayoutInflater inflater = LayoutInflater.from(context);
			View layout = inflater.inflate(R.layout.open_file_layout, null);
			layout.setFocusable(true);
			layout.setFocusableInTouchMode(true);
			ListView listView = (ListView) layout.findViewById(R.id.lv);
			listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			listView.setAdapter(adapter);
			// The first tap on an app selects it, and a second tap on the same app opens the file
			// with it.
			listView.setOnItemClickListener((parent, view, position, id) -> {

				ResolveInfo app = adapter.getItem(position);

				ResolveInfo selectedApp = adapter.getSelectedApp();
				// The comparison uses package and activity name, as in the adapter, so a different
				// instance of the same app still counts as a second tap.
				if (selectedApp == null ||
						!app.activityInfo.packageName.equals(selectedApp.activityInfo.packageName) ||
						!app.activityInfo.name.equals(selectedApp.activityInfo.name)) {
					adapter.setSelectedApp(app);
				} else {
					// 第二次点击，不记录，仅当次打开
					OpenFileUtils.handleSelectAppForOpenFile(app, fileType, false);
					OpenFileUtils.startTargetActivityForOpenFile((Activity) context, fileType, uri, app);
					dialog.dismiss();
				}
				// Redraws the rows so that the check mark follows the new selection.
				adapter.notifyDataSetChanged();
			});

			Logger.i(tag, "check count:" + adapter.getCount());

			// Shows at most five rows; e.g. with 8 apps, a 48 px row height and a 56 px bottom
			// bar, the height is 5 + 5*48 + 1 + 56 = 302 px, since getDimension returns pixels.
			int displayCount = Math.min(adapter.getCount(), 5);
			View rLayout = layout.findViewById(R.id.r_layout);
			ViewGroup.LayoutParams layoutParams = rLayout.getLayoutParams();
			layoutParams.height = displayCount + (int) (displayCount *
					context.getResources().getDimension(R.dimen.open_file_item_height)) + 1 +
					(int) context.getResources().getDimension(R.dimen.open_file_bottom_layout_height);
			rLayout.setLayoutParams(layoutParams);

			// "Always" passes true, unlike the two once-only paths; nothing happens until an app
			// is selected.
			layout.findViewById(R.id.tv_always).setOnClickListener(v -> {

				ResolveInfo selectedApp = adapter.getSelectedApp();
				if (selectedApp != null) {
					OpenFileUtils.handleSelectAppForOpenFile(selectedApp, fileType, true);
					OpenFileUtils.startTargetActivityForOpenFile((Activity) context, fileType, uri, selectedApp);
					dialog.dismiss();
				}
			});

			// Same as the second-tap path, but it acts on the current selection.
			layout.findViewById(R.id.tv_only_once).setOnClickListener(v -> {
				ResolveInfo selectedApp = adapter.getSelectedApp();
				if (selectedApp != null) {
					OpenFileUtils.handleSelectAppForOpenFile(selectedApp, fileType, false);
					OpenFileUtils.startTargetActivityForOpenFile((Activity) context, fileType, uri, selectedApp);
					dialog.dismiss();
				}
			});
			layout.findViewById(R.id.tv_cancel).setOnClickListener(v -> dialog.dismiss());
			window.setContentView(layout);

			// Tapping outside the dialog or pressing back dismisses it without opening anything.
			dialog.setCanceledOnTouchOutside(true);
			dialog.setCancelable(true);
		}
	}
}
