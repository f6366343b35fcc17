/*
 * Acts as the settings hub: rows open the about, privacy, security, chat and system screens, start
 * a feedback chat or log out, and the header is tinted by the security state whenever a status
 * broadcast arrives while the screen is resumed. Cache cleanup runs in two stages. clearCache asks
 * for storage read permission, sums the cache and log folders on an io thread while streaming each
 * file name into a progress dialog, then offers a confirm dialog. Confirming calls
 * clearCacheFiles, which deletes those entries and reuses the same dialog for progress. Both
 * background streams stop when onDestroy fires destroySignal.
 */
package ak.im.ui.activity.settings;

import ak.application.AKApplication;
import app.im.R;
import app.im.Constants;
import app.im.sdk.manager.AKeyManager;
import ak.im.ui.activity.SwipeBackActivity;
import app.utils.AKeyChatUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.rx.BaseObserver;
import ak.view.ConfirmDialog;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.File;

public class SettingsActivity extends SwipeBackActivity{
	private boolean mAbnormalStart = false; // set when a restored instance finishes at once
	private TextView titleBackButton;
	private View securitySettingView;
	private View privacySettingView;
	private View chatSettingView;
	private TextView aboutText;
	private View systemSettingView;
	/**
	 * Emits once in onDestroy; each cache stream applies takeUntil to it so no progress reaches
	 * the dialogs after the screen is gone.
	 */
	private final PublishSubject<Object> destroySignal = PublishSubject.create();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// A non-null bundle means the system is recreating this screen; it closes without
		// inflating the layout, so initViews never runs on this path.
		if (savedInstanceState != null) {
			Logger.d(SettingsActivity.class.getSimpleName(),"savedInstanceState!=null");
			mAbnormalStart = true;
			finish();
		}else {
			mAbnormalStart = false;
			setContentView(R.layout.settings);
			initViews();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so status updates retint the header only while
		// the screen is in front; the direct updateTitleTheme call picks up any change made while
		// paused.
		IntentFilter intFilter = new IntentFilter();
		intFilter.addAction(Constants.aukeyStatusUpdateAction);
		registerReceiver(settingsReceiver,intFilter);
		updateTitleTheme();
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(settingsReceiver);
	}

	/**
	 * Chooses the secure or non-secure header colour and the matching back-button selector from
	 * AKeyManager.isSecurity(); it relies on initViews having set titleBackButton.
	 */
	private void updateTitleTheme(){
		View head = findViewById(R.id.main_head);
		if(AKeyManager.isSecurity())
		{
			head.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
			titleBackButton.setBackgroundResource(R.drawable.sec_title_selector);
		}else
		{
			head.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
			titleBackButton.setBackgroundResource(R.drawable.unsec_title_selector);
		}
	}
	private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Constants.aukeyStatusUpdateAction.equals(action)) {
				updateTitleTheme();
			}
		}
	};
	/**
	 * Binds each row to its action; rows that open another settings screen build an explicit
	 * Intent on the shared context.
	 */
	private void initViews() {
		titleBackButton = (TextView) findViewById(R.id.title_back_btn);
		titleBackButton.setOnClickListener(view -> finish());

		Button exitBtn = (Button) findViewById(R.id.logout_btn);
		exitBtn.setOnClickListener(view ->{
				AKeyChatUtils.handleExitProgress(SettingsActivity.this,
						getIBaseActivity(), getString(R.string.settings_exit_btn));
		});
		// 关于应用
		aboutText = (TextView) findViewById(R.id.about_asim_txt);
		// The about string is a format pattern filled with the application name.
		aboutText.setText(String.format(getString(R.string.about),
				AKApplication.getAppName()));
		aboutText.setOnClickListener(view -> {
				Intent intent = new Intent();
				intent.setClass(context , AboutAPPActivity.class);
				startActivity(intent);
		});
		// 隐私设置
		privacySettingView = (View) findViewById(R.id.privacy_setting_txt);
		privacySettingView.setOnClickListener(view -> {
				Intent intent = new Intent();
				intent.setClass(context , PrivacySettingActivity.class);
				startActivity(intent);
		});
		// 意见反馈
		findViewById(R.id.feedback_asim_txt)
				.setOnClickListener(view ->
						AKeyChatUtils.startChatActivity(SettingsActivity.this,
								StringUtils2.getJidByName("customerservice"),
								null,
								"single"));
		// 安全设置
		securitySettingView = (View) findViewById(R.id.security_setting_txt);
		securitySettingView.setOnClickListener(view ->{
				Intent intent = new Intent();
				intent.setClass(context,SecuritySettingActivity.class);
				startActivity(intent);
		});
		// 聊天设置
		chatSettingView = (View) findViewById(R.id.chat_set_txt);
		chatSettingView.setOnClickListener(view -> {
				Intent intent = new Intent();
				intent.setClass(context,ChatSettingActivity.class);
				startActivity(intent);
		});
		// 系统设置
		systemSettingView = (View) findViewById(R.id.system_set_txt);
		systemSettingView.setOnClickListener(view -> {
				Intent intent = new Intent();
				intent.setClass(context,SystemSettingActivity.class);
				startActivity(intent);
		});

		findViewById(R.id.clean_cache).setOnClickListener(view -> clearCache());
	}

	@Override
	public void onDestroy() {
		// Stops the cache streams first; the progress dialog is dismissed only when the screen
		// started normally.
		destroySignal.onNext(true);
		if (!mAbnormalStart)
			getIBaseActivity().dismissPGDialog();
		super.onDestroy();
	}


	/**
	 * Shows a progress dialog that cannot be cancelled by touch and fills it with scan results;
	 * the same dialog object is later handed to clearCacheFiles.
	 */
	private void clearCache() {
		View dialogview = LayoutInflater.from(SettingsActivity.this).inflate(R.layout.dialog_progressbar_hor, null);
		LinearLayout progressMessageLayout =  dialogview.findViewById(R.id.progressbar_message_small_layout);
		TextView progressMessageText = dialogview.findViewById(R.id.progressbar_message_small_text);
		ConfirmDialog dialog = new ConfirmDialog(context);
		dialog.setCanceledOnTouchOutside(false).setView(dialogview).show();

		// Items are string arrays tagged by their first element: the state tag carries one file
		// name at index 1, and the summary tag carries cache, log and total sizes at indices 1, 2
		// and 3.
		BaseObserver<String[]> searchObserver = new BaseObserver<String[]>() {
			@Override
			public void onNext(String[] s) {
				if(s!= null){
					if ("clear_search_cache_state".equals(s[0])){
						progressMessageLayout.setVisibility(View.VISIBLE);
						progressMessageText.setText(s[1]);
					}else if("clear_search_cache".equals(s[0])){
						dialog.dismiss();
						ConfirmDialog deleteDialog = new ConfirmDialog(context);
						deleteDialog.setTitle(context.getString(R.string.dialog_clearcache_total_size)+ s[3]);
						deleteDialog.setMessage(context.getString(R.string.dialog_clearcache_cache_content)+
								s[1]+ context.getString(R.string.dialog_clearcache_cache_size)+
								s[2]+ context.getString(R.string.dialog_clearcache_log_size)+
								context.getString(R.string.dialog_clearcache_end_tip));
						deleteDialog.setCanceledOnTouchOutside(true).
								setPositiveButton(context.getString(R.string.confirm),
										view -> {
											deleteDialog.dismiss();
											// The scanning dialog is passed on, so the deletion
											// progress reappears in it rather than in a new
											// dialog.
											clearCacheFiles(dialog);
										})
								.setNegativeButton(context.getString(R.string.cancel),
										view-> deleteDialog.dismiss()).show();

					}
				}else {
					Logger.w(SettingsActivity.class.getSimpleName(),"search result error when clean cache");
				}
			}

			@Override
			public void onError(Throwable e) {
				Logger.e(SettingsActivity.class.getSimpleName(), "search cache error when clear cache");
				dialog.dismiss();
				e.printStackTrace();
			}

			@Override
			public void onComplete() {

			}
		};
		// Scanning starts only after the read-storage permission result; a refusal goes to the
		// shared storage-denied handler instead.
		getIBaseActivity().getRxPermissions().request(Manifest.permission.READ_EXTERNAL_STORAGE).
				subscribe(aBoolean -> {
					if(aBoolean){
						// Work runs on the io scheduler and results arrive on the main thread,
						// where the observer may touch the dialog views.
						Observable.create((ObservableOnSubscribe<String[]>) subscriber -> {

							// Sizes are summed from File.length of each direct entry of the
							// folder, so the contents of subfolders are not added.
							long appCacheSize = 0;
							long appLogSize;
							String[] searchState = new String[2];
							File[] appCacheFiles = new File(FileUtils.getGlobalCachePath()).listFiles();
							for (File file :appCacheFiles){

								// A fresh array per file keeps each emitted item distinct, because
								// the observer reads it later on another thread.
								searchState = new String[2];
								searchState[0] ="clear_search_cache_state";
								searchState[1] = file.getName();
								subscriber.onNext(searchState);
								appCacheSize = appCacheSize + file.length();

							}
							appLogSize = 0;
							File[] appLogFiles = new File(FileUtils.getGlobalLogPath()).listFiles();
							for (File file :appLogFiles){
								searchState = new String[2];
								searchState[0] = "clear_search_cache_state";
								searchState[1] = file.getName();
								subscriber.onNext(searchState);
								appLogSize = appLogSize + file.length();
							}
							searchState = new String[4];
							searchState[0] = "clear_search_cache";
							// For 3 MB of cache and 1 MB of logs, indices 1, 2 and 3 hold those
							// sizes and their 4 MB sum as formatted by FileUtils.longSizeToStr.
							searchState[1] =  FileUtils.longSizeToStr(appCacheSize);

							searchState[2] = FileUtils.longSizeToStr(appLogSize);
							searchState[3] =FileUtils.longSizeToStr(appLogSize+appCacheSize);
							subscriber.onNext(searchState);
							subscriber.onComplete();

						})
								.observeOn(AndroidSchedulers.mainThread())
								.takeUntil(destroySignal)
								.subscribeOn(Schedulers.io())
								.subscribe(searchObserver);
					}else {
						AKeyChatUtils.handleStorageDenied(getIBaseActivity());
					}
				});

	}

	/**
	 * Swaps the given dialog's content for a deletion progress view and shows it again, then
	 * deletes each listed cache and log entry on an io thread, naming each file before it is
	 * deleted.
	 */
	private void clearCacheFiles(ConfirmDialog confirmDialog) {
		View dialogView = LayoutInflater.from(SettingsActivity.this).inflate(R.layout.dialog_progressbar_hor, null);
		TextView progressbar_title = (TextView) dialogView.findViewById(R.id.progressbar_title);
		TextView progressbar_message_small_text = (TextView) dialogView.findViewById(R.id.progressbar_message_small_text);
		TextView progressbar_is_doing_something = (TextView) dialogView.findViewById(R.id.progressbar_is_doing_something);

		progressbar_title.setText(context.getString(R.string.clear_cache));
		progressbar_is_doing_something.setText(context.getString(R.string.dialog_processbar_delete));
		confirmDialog.setView(dialogView).setCanceledOnTouchOutside(false).show();

		BaseObserver<String> clearFileObserver = new BaseObserver<String>() {
			@Override
			public void onNext(String s) {
				// The sentinel marks the end of deletion; the dialog then switches to the finished
				// view and can be dismissed by touch until onComplete closes it.
				if(!"waiting_close_all_dialog".equals(s)){
					progressbar_message_small_text.setText(context.getString(R.string.dialog_processbar_delete)+s);
				}else {
					View dialogView =  LayoutInflater.from(context).inflate(R.layout.dialog_clearcache, null);
					confirmDialog.setCanceledOnTouchOutside(true).setView(dialogView);
				}
			}

			@Override
			public void onError(Throwable e) {
				e.printStackTrace();
				confirmDialog.dismiss();
				Logger.e(SettingsActivity.class.getSimpleName(), "remove cache error when clear cache");
			}

			@Override
			public void onComplete() {
				confirmDialog.dismiss();
			}
		};
		Observable.create((ObservableOnSubscribe<String>) subscriber -> {
			File[] appCacheFiles = new File(FileUtils.getGlobalCachePath()).listFiles();
			for (File file :appCacheFiles){

				subscriber.onNext(file.getName());
				file.delete();
			}
			File[] appLogFiles = new File(FileUtils.getGlobalLogPath()).listFiles();
			for (File file :appLogFiles){

				subscriber.onNext(file.getName());
				file.delete();
			}
			// After the sentinel the stream waits two seconds, so the finished view stays visible
			// before onComplete dismisses the dialog.
			subscriber.onNext("waiting_close_all_dialog");
			SystemClock.sleep(2000);
			subscriber.onComplete();

		}).observeOn(AndroidSchedulers.mainThread())
				.takeUntil(destroySignal)
				.subscribeOn(Schedulers.io())
				.subscribe(clearFileObserver);

	}

}
