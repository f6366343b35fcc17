/*
 * Shows the user's cloud directories as a list with a storage usage bar, and lets the user open,
 * create, rename or delete a directory. The activity is the view for a presenter: it asks the
 * presenter for capacity and directories in onCreate, forwards create, rename and delete requests
 * to it, and receives results back through refreshListView and refreshMiyunCapacity. A single
 * dialog is reused for the long-press menu and the name entry form. The name form's EditText,
 * Button and tip fields are replaced each time a form opens, so name check results always update
 * the most recently opened form.
 */
package ak.im.ui.activity;

import app.im.R;
import app.im.module.ClassifyItem;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import app.im.ui.view.CapacityFormatter;
import app.im.ui.view.ClassifyAdapter;
import ak.im.ui.view.contract.MiYunClassifyView;
import app.utils.DateUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.core.CloudClassifyView;
import ak.presenter.impl.MiyunClassifyPresenterImpl;
import ak.view.ConfirmDialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/***
 进入密云目录管理
 */

public class MiYunClassifyActivity extends SwipeBackActivity  implements MiYunClassifyView {

	private RelativeLayout headLayout;
	private TextView backButton;

	private ListView classifyListView;
	private ClassifyAdapter classifyAdapter;

	private ConfirmDialog confirmDialog;

	//UI of name input dialog
	private EditText nameEditText;
	private Button nameConfirmButton;
	private TextView nameCheckTip;
	private TextView capacityText;
	private ProgressBar capacityProgress;

	/**
	 * Created in onCreate before any listener can fire, and released in onDestroy.
	 */
	private CloudClassifyView presenter;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, because Android rejects window features once content has
		// been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mi_yun_classify);
		presenter = new MiyunClassifyPresenterImpl(this);
		initViews();
		// The loading dialog is shown before both queries start; here it is not hidden until
		// showLoading(false) is called.
		showLoading(true);
		presenter.queryMiyunCapacity();
		presenter.queryMiyunClassify();

	}


	private void initViews(){
		bindViews();
		initListView();
		initAddButton();
		refreshTitleStyle();
	}

	@Override
	public void showLoading(boolean isLoading) {
		if (isLoading) {
			showPGDialog(null,getString(R.string.load_group_ing),false);
		} else {
			dismissPGDialog();
		}
	}


	/**
	 * The dialog is created lazily on first use and then shared, so showing a new view replaces
	 * whatever the dialog held before.
	 */
	private void showDialog(boolean isShow,View view){
		if(confirmDialog == null)
			confirmDialog = new ConfirmDialog(this);
		if(isShow) {
			confirmDialog.setView(view)
					.setCanceledOnTouchOutside(true)
					.show();
		}else{
			confirmDialog.dismiss();
		}
	}



	/**
	 * Directory ids below 100 are refused with a toast, for example 5; an id such as 120 gets the
	 * delete and rename menu. The method returns true in both cases, so the long press is reported
	 * as handled.
	 */
	private boolean showItemLongClickMenu(ClassifyItem classifyItem){
		if(classifyItem.getDirectoryId() < 100) {
			showToast(getString(R.string.miyun_classify_can_not_delete));
		}else {
			View view = LayoutInflater.from(this).inflate(R.layout.miyun_classify_long_click_dialog, null);
			view.findViewById(R.id.miyun_classify_long_click_delete).setOnClickListener(clickView -> deleteClassify(classifyItem.getDirectoryId()));
			view.findViewById(R.id.miyun_classify_long_click_modify).setOnClickListener(clickView -> showModifyClassifyDialog(classifyItem.getDirectoryId()));
			showDialog(true, view);
		}
		return true;
	}


	@Override
	public void refreshListView(ArrayList<ClassifyItem> classifyItems) {
		// Sorts the caller's list in place using ClassifyItem's natural order before handing it to
		// the adapter.
		Collections.sort(classifyItems);
		classifyAdapter.setData(classifyItems);
		classifyAdapter.notifyDataSetChanged();
	}


	@Override
	public void refreshNameCheckTips(boolean invalid, String content) {
		// The tip view is null until an add or rename form has been opened, because the form's
		// views are bound only then.
		if(nameCheckTip == null){
			Logger.w("MiYunClassifyActivity","name check tip view not init");
			return ;
		}
		if(invalid){
			// An invalid name disables the confirm button and shows the reason; a valid name
			// enables the button and hides the tip but keeps its space.
			nameConfirmButton.setBackgroundResource(R.drawable.light_green_button);
			nameConfirmButton.setEnabled(false);
			nameCheckTip.setText(content);
			nameCheckTip.setVisibility(View.VISIBLE);
		}else {
			nameConfirmButton.setBackgroundResource(R.drawable.btn_positive_selector);
			nameConfirmButton.setEnabled(true);
			nameCheckTip.setVisibility(View.INVISIBLE);
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshTitleStyle();
		// Directories are listed only in security mode. The cached map's values are copied into a
		// new list, so the sort in refreshListView never touches the map.
		if(AKeyManager.isSecurity()){
			classifyListView.setVisibility(View.VISIBLE);
			refreshListView(new ArrayList<>(MessageManager.getInstance().getClassifyItems().values()));
		}else {
			classifyListView.setVisibility(View.INVISIBLE);
		}
	}


	@Override
	protected void onDestroy() {
		presenter.destory();
		super.onDestroy();
	}

	private void refreshTitleStyle(){
		if(AKeyManager.isSecurity()){
			headLayout.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
			backButton.setBackgroundResource(R.drawable.sec_title_selector);
		}else{
			headLayout.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
			backButton.setBackgroundResource(R.drawable.unsec_title_selector);
		}

	}


	@Override
	public void refreshMiyunCapacity(Map.Entry<Long, Long> capacity) {
		// The key is the used amount and the value is the maximum, as the log message and the
		// percentage calculation show.
		Logger.i("MiYunClassifyActivity","curr capacity:"+capacity + " max cap:"+String.valueOf(capacity.getValue()));
		capacityText.setVisibility(View.VISIBLE);
		capacityProgress.setVisibility(View.VISIBLE);
		DecimalFormat decimalFormat1 = new DecimalFormat("0.0");
		// getShowCapacity returns a number to display as its key and a unit suffix as its value.
		// The used amount is shown with one decimal place and the maximum with none.
		Map.Entry showCurCap = CapacityFormatter.getShowCapacity(capacity.getKey(),2);
		String currCapacity = decimalFormat1.format(showCurCap.getKey());

		DecimalFormat decimalFormat = new DecimalFormat("0");
		Map.Entry showMaxCap = CapacityFormatter.getShowCapacity(capacity.getValue(),1);
		String maxCapacity = decimalFormat.format(showMaxCap.getKey());

		// The float cast keeps the fraction; for example, 512 used of 1024 gives 0.5 × 100 = 50.0,
		// so the progress bar is set to 50.
		float usedPercent =  ((float) capacity.getKey() / capacity.getValue()) * 100;
		// The two resource strings and the units are joined into one format string, whose
		// placeholders are filled in order with maxCapacity and then currCapacity.
		capacityText.setText(String.format(getString(R.string.max_capacity)+showMaxCap.getValue()+getString(R.string.mi_yun_capacity)+showCurCap.getValue(),
			maxCapacity,currCapacity));
		capacityProgress.setProgress((int) usedPercent);
	}


	private void bindViews(){
		headLayout = (RelativeLayout) findViewById(R.id.main_head);
		backButton = (TextView) findViewById(R.id.title_back_btn);

		findViewById(R.id.miyun_head_search).setOnClickListener(v -> onSearchClick());
		backButton.setOnClickListener(view -> finish());

		capacityText = (TextView) findViewById(R.id.mi_yun_capacity_txt);
		capacityProgress = (ProgressBar) findViewById(R.id.mi_yun_capacity_progress);
	}


	private void initListView(){
		classifyListView = (ListView) findViewById(R.id.mi_yun_classify_list);
		classifyAdapter = new ClassifyAdapter(this);
		classifyAdapter.setClickListener(view -> {
			// The adapter stores each row's ClassifyItem as the tag of the row's title view, and
			// both listeners read it back from there.
			ClassifyItem classifyItem = (ClassifyItem)view.findViewById(R.id.miyun_classify_item_title).getTag();
			openAttachManage(classifyItem);
		});

		classifyAdapter.setLongClickListener(view -> {
			ClassifyItem classifyItem = (ClassifyItem) view.findViewById(R.id.miyun_classify_item_title).getTag();
			return showItemLongClickMenu(classifyItem);
		});

		classifyListView.setAdapter(classifyAdapter);
	}

	private void initAddButton(){
		findViewById(R.id.add_miyun_classify).setOnClickListener(v -> showAddClassifyDialog());
	}

	private void onSearchClick(){

	}


	//显示添加分类的对话框
	private void showAddClassifyDialog(){
		View view = LayoutInflater.from(this).inflate(R.layout.miyun_add_classify_dialog,null);
		nameEditText = (EditText) view.findViewById(R.id.miyun_add_name_et);
		nameConfirmButton = (Button) view.findViewById(R.id.miyun_add_name_btn);
		nameCheckTip = (TextView) view.findViewById(R.id.miyun_add_name_check_tip);
		nameEditText.addTextChangedListener(new DebounceNameWatcher());
		nameConfirmButton.setOnClickListener(v -> createClassify(nameEditText.getText().toString().trim()));
		showDialog(true,view);
	}


	//显示修改分类的对话框
	private void showModifyClassifyDialog(long directoryId){
		// The long-press menu shares the same dialog, so it is closed before the dialog is
		// refilled with the rename form.
		showDialog(false,null);
		// Reuses the add layout and only changes its title, so validation and debouncing behave
		// exactly as in the add form.
		View view = LayoutInflater.from(this).inflate(R.layout.miyun_add_classify_dialog,null);
		TextView addTitle = (TextView) view.findViewById(R.id.miyun_add_title);
		addTitle.setText(getText(R.string.miyun_classify_modify));
		nameEditText = (EditText) view.findViewById(R.id.miyun_add_name_et);
		nameConfirmButton = (Button) view.findViewById(R.id.miyun_add_name_btn);
		nameCheckTip = (TextView) view.findViewById(R.id.miyun_add_name_check_tip);
		nameEditText.addTextChangedListener(new DebounceNameWatcher());
		nameConfirmButton.setOnClickListener(v -> modifyClassify(nameEditText.getText().toString().trim(),directoryId));
		showDialog(true,view);

	}

	//删除分类
	private void deleteClassify(long classifyId){
		// Each of the three requests shows the loading dialog and closes the form or menu before
		// calling the presenter.
		showLoading(true);
		showDialog(false,null);
		presenter.deleteMiyunClassify(classifyId);
	}


	private void createClassify(String classifyName){
		showLoading(true);
		showDialog(false,null);
		presenter.createMiyunClassify(classifyName);
	}


	private void modifyClassify(String newClassifyName,long directoryId){
		showLoading(true);
		showDialog(false,null);
		presenter.modifyMiyunClassify(newClassifyName,directoryId);
	}


	//打开密云详情界面
	private void openAttachManage(ClassifyItem classifyItem){
		Intent intent = new Intent();
		// Opens the directory detail screen for the current user with this directory's id and an
		// empty session type. The transition animation is suppressed.
		intent.setClass(context,AttachManageActivity.class);
		intent.putExtra("session_type","");
		intent.putExtra("aim_user", UserManager.getInstance().getUserMe().getJID());
		intent.putExtra("directory_id", classifyItem.getDirectoryId());
		startActivity(intent);
		overridePendingTransition(0,0);
	}

	/**
	 * Throttles server name checks. A check runs when 500 ms have passed since the last one, or
	 * after maxCount keystrokes were skipped. With defaults, rapid typing checks on every 4th
	 * keystroke. A skipped name is checked once no keystroke follows it for 500 ms.
	 */
	class DebounceNameWatcher implements TextWatcher{

		private long delayMillis = 500;
		private int maxCount = 3;
		private int count = 0;
		private long lastCheckTime;
		private String pendingName;
		/**
		 * Runs with whatever name was stored last, so a burst of skipped keystrokes sends only the
		 * final name.
		 */
		private final Runnable pendingCheck = () -> {
			count = 0;
			lastCheckTime = DateUtils.getCurDateLong();
			presenter.checkNameValidity(pendingName);
		};

		public DebounceNameWatcher(){
			lastCheckTime = DateUtils.getCurDateLong();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int addedCount) {
			String name = s.toString().trim();
			// Names that are empty, fail checkString, or have 48 or more characters after trimming
			// get an immediate error and never reach the server. Any pending delayed check is
			// cancelled, so an earlier valid name is not checked after it.
			if(StringUtils2.isEmptyString(name) || !StringUtils2.checkString(name) || name.length() >= 48 ) {
				nameEditText.removeCallbacks(pendingCheck);
				if(StringUtils2.isEmptyString(name)){
					refreshNameCheckTips(true,context.getString(R.string.miyun_classify_name_not_null));
				}else if(name.length() >= 48){
					refreshNameCheckTips(true,context.getString(R.string.miyun_classify_name_too_long));
				}else {
					refreshNameCheckTips(true,context.getString(R.string.miyun_classify_name_illegal));
				}
			}else {
				refreshNameCheckTips(false, null);
				long curTime = DateUtils.getCurDateLong();
				Logger.d("MiYunClassifyActivity", "this time:" + DateUtils.getFullDate(curTime) + " last time:" + DateUtils.getFullDate(lastCheckTime)
						+ " this count:" + count + " last count:" + maxCount);
				// Clearing the pending check first leaves at most one delayed check queued on the
				// EditText at any time.
				nameEditText.removeCallbacks(pendingCheck);
				// The check runs immediately when maxCount skips have piled up or delayMillis has
				// passed since the last check. Otherwise the skip is counted and the check is
				// deferred by delayMillis.
				if(count >= maxCount || curTime >= (lastCheckTime + delayMillis)) {
					count = 0;
					lastCheckTime = curTime;
					presenter.checkNameValidity(s.toString().trim());
				}else {
					count++;
					pendingName = name;
					nameEditText.postDelayed(pendingCheck, delayMillis);
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) { }

		public long getTime() {
			return delayMillis;
		}

		public DebounceNameWatcher setTime(long time) {
			this.delayMillis = time;
			return this;
		}

		public int getCount() {
			return maxCount;
		}

		public DebounceNameWatcher setCount(int count) {
			this.maxCount = count;
			return this;
		}
	}



	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0,0);
	}

	@Override
	public void showPGDialog(String message, String title) {
		getIBaseActivity().showPGDialog(message,title);
	}

	@Override
	public void showToast(int resId) {
		getIBaseActivity().showToast(resId);
	}

	@Override
	public void showPGDialog(String message, String title, boolean canBackCancel) {
		getIBaseActivity().showPGDialog(message, title, canBackCancel);
	}

	@Override
	public Context getContext() {
		return getIBaseActivity().getContext();
	}

	@Override
	public void dismissPGDialog() {
		getIBaseActivity().dismissPGDialog();
	}
}
