/*
 * Base activity that adds swipe-to-close through a SwipeBackHelper, created in onCreate and
 * finished in onPostCreate, and adds a toast helper that skips null messages.
 */
package ak.im.ui.activity;

import app.im.ui.view.CapacityFormatter;
import app.im.ui.view.SwipeBackLayout;
import app.utils.Logger;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

public class SwipeBackActivity extends OldActivity{

	private SwipeBackHelper mHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHelper = new SwipeBackHelper(this);
		mHelper.onActivityCreate();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mHelper.onPostCreate();
	}

	/**
	 * findViewById 也要修改
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T extends View> T findViewById(int id) {
		View v = super.findViewById(id);
		// When the activity's own content has no view with this id, the helper's views are
		// searched, once the helper exists.
		if (v == null && mHelper != null)
			return (T) mHelper.findViewById(id);
		return (T) v;
	}

	public SwipeBackLayout getSwipeBackLayout() {
		return mHelper.getSwipeBackLayout();
	}

	public void setSwipeBackEnable(boolean enable) {
		getSwipeBackLayout().setEnableGesture(enable);
	}

	public void scrollToFinishActivity() {
		// The activity is made translucent before the swipe layout slides it away to finish.
		CapacityFormatter.convertActivityToTranslucent(this);
		getSwipeBackLayout().scrollToFinishActivity();
	}

	public void showToast(String msg){
		// A null message is logged and no toast is shown; an empty string is still shown.
		if(msg==null){
			Logger.w(getLocalClassName(),"empty toast content do not show");
			return;
		}
		Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
	}
}
