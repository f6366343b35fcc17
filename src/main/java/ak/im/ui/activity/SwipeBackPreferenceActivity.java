/*
 * Gives PreferenceActivity screens the same swipe-to-close behaviour through a SwipeBackHelper
 * created in onCreate and finished in onPostCreate.
 */
package ak.im.ui.activity;

import app.im.ui.view.SwipeBackLayout;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;

public class SwipeBackPreferenceActivity extends PreferenceActivity {
	private SwipeBackHelper swipeBackHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		swipeBackHelper = new SwipeBackHelper(this);
		swipeBackHelper.onActivityCreate();
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		swipeBackHelper.onPostCreate();
	}

	/**
	 * findViewById 也要修改
	 */
	@Override
	public View findViewById(int id) {
		View v = super.findViewById(id);
		// Views not found in the activity's own content are looked up in the helper once it has
		// been created.
		if (v == null && swipeBackHelper != null)
			return swipeBackHelper.findViewById(id);
		return v;
	}

	public SwipeBackLayout getSwipeBackLayout() {
		return swipeBackHelper.getSwipeBackLayout();
	}

	public void setSwipeBackEnable(boolean enable) {
		getSwipeBackLayout().setEnableGesture(enable);
	}

	public void scrollToFinishActivity() {
		// Unlike SwipeBackActivity, this does not make the activity translucent before the swipe
		// finish.
		getSwipeBackLayout().scrollToFinishActivity();
	}
}
