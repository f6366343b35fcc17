/*
 * Shows the chat settings screen, with a notice sound switch, a confirmed clear-all-messages
 * action, a throttled sync-account entry and a storage capacity line. onCreate wires all views
 * once through initViews. onResume queries capacity again and recolors the title every time the
 * screen returns. The capacity query runs on an IO thread and hands one entry to showCapacity on
 * the main thread: the key is formatted as the current amount and the value as the maximum.
 * capacityDisposable is shared by queryMiyunCapacity and onDestroy, so only the latest query can
 * update the view.
 */
package ak.im.ui.activity.settings;

import app.im.R;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SyncManager;
import ak.im.task.SetMessageNoticeSoundTask;
import ak.im.ui.activity.AttachManageActivity;
import ak.im.ui.activity.SwipeBackActivity;
import app.im.ui.view.CapacityFormatter;
import app.utils.AKeyChatUtils;
import app.utils.Logger;
import ak.rx.BaseObserver;
import ak.view.AKSwitchBtn;
import ak.view.ConfirmDialog;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.DecimalFormat;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Description: setting activity
 * </p>
 */
public class ChatSettingActivity extends SwipeBackActivity {
	private static final String TAG = "ChatSettingActivity";

	private AKSwitchBtn noticeVoiceSwitch;
	private BaseObserver<Map.Entry<Long, Long>> capacityObserver;
	/**
	 * Assigned through doOnSubscribe in queryMiyunCapacity. It is disposed before each new query
	 * and in onDestroy, so an older or late result never reaches showCapacity.
	 */
	private Disposable capacityDisposable;
	private TextView backButton;
	private View deleteAllMessageView;
	private View syncAccountView;
	/**
	 * Created in onPreExecute of the clear-messages task. onDestroy sets it to null, and
	 * handleResult checks for that so a result arriving after destroy does nothing.
	 */
	private ProgressDialog progressDialog;
	private BaseObserver syncObserver;
	private TextView singleCapText;
	private TextView miyunCapText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because the framework rejects window features requested
		// after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_settings);
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each resume, so the numbers refresh after returning from the attachment
		// management screen opened by the capacity row.
		queryMiyunCapacity();
		this.updateTitleBackground();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (capacityDisposable != null) {
			capacityDisposable.dispose();
		}
		// Dismissing a still-showing dialog here keeps its window from outliving the activity.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;

	}

	private void initViews() {
		backButton = (TextView) findViewById(R.id.chat_set_back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		deleteAllMessageView = findViewById(R.id.delete_all_message);
		deleteAllMessageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final ConfirmDialog dialog = new ConfirmDialog(ChatSettingActivity.this);
				dialog.setTip(getResources().getString(R.string.delete_all_message));
				dialog.setPositiveButton(getResources().getString(R.string.confirm), new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();

						new AsyncTask<Void, Void, Boolean>() {

							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								progressDialog = new ProgressDialog(ChatSettingActivity.this);
								progressDialog.show();
							}

							@Override
							protected Boolean doInBackground(Void[] params) {
								// The result is mapped to three outcomes: -1 gives false, any
								// value of 0 or more gives true, and any other negative gives
								// null. For example, 0 counts as success. Both false and null lead
								// to the failure toast.
								int result = MessageManager.getInstance().clearAllMsg();
								Logger.i(TAG, "delete all message,result:" + result);
								if (result == -1) {
									return false;
								} else if (result >= 0) {
									return true;
								} else {
									return null;
								}
							}

							@Override
							protected void onPostExecute(Boolean aBoolean) {
								handleResult(aBoolean);
							}

							protected void handleResult(Boolean aBoolean) {
								super.onPostExecute(aBoolean);
								// A null dialog means onDestroy already ran, so no toast is shown
								// on a finished screen.
								if (progressDialog == null) {
									return;
								}
								progressDialog.dismiss();
								if (aBoolean == null) {
									showToast(getString(R.string.delete_all_message_failed));
								} else if (aBoolean) {
									showToast(getString(R.string.delete_all_message_success));
								} else {
									showToast(getString(R.string.delete_all_message_failed));
								}
							}

						}.execute();

					}
				});
				dialog.setNegativeButton(getResources().getString(R.string.cancel), new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();

			}
		});
		noticeVoiceSwitch = (AKSwitchBtn) findViewById(R.id.message_notice_voice_btn);
		// The stored state is applied before any listener is attached, so restoring it cannot
		// start a sound task.
		noticeVoiceSwitch.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().getPrivacyMessageNoticeVoiceSwitch());
		noticeVoiceSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
			// The value is read from the switch itself rather than the lambda argument. It is sent
			// as "open" or "close" under "pushsoundswitch", and the switch is passed to the task.
			String isOpen = noticeVoiceSwitch.isChecked() ? "open" : "close";
			new SetMessageNoticeSoundTask("pushsoundswitch", isOpen, noticeVoiceSwitch)
					.execute();

		});
		syncAccountView = findViewById(R.id.sync_account_data);
		// Only onNext acts: each click that passes the throttle calls showExitProgress. Completion
		// and errors are ignored.
		syncObserver = new BaseObserver() {
			@Override
			public void onComplete() {

			}

			@Override
			public void onError(Throwable e) {

			}

			@Override
			public void onNext(Object o) {
				showExitProgress();
			}
		};
		// throttleFirst lets the first click through and drops the rest for 500 ms. For example,
		// clicks at 0, 200 and 600 ms pass only at 0 and 600.
		com.jakewharton.rxbinding2.view.RxView.clicks(syncAccountView).throttleFirst(500,
				TimeUnit.MILLISECONDS).subscribe(syncObserver);
		singleCapText=(TextView)findViewById(R.id.single_cap_tv);
		miyunCapText=(TextView) findViewById(R.id.miyun_cap_tv);

		//初始化点击控件，需要完成跳转
		findViewById(R.id.single_cap_layout).setOnClickListener(view -> {
			// Opens AttachManageActivity for the current user's single-chat session with the
			// operation "cap4management".
			Intent intent = new Intent();
			intent.setClass(context, AttachManageActivity.class);
			intent.putExtra("aim_user",UserManager.getInstance().getUserMe().getName());
			intent.putExtra("session_type","session_singlechat");
			intent.putExtra("operation","cap4management");
			startActivity(intent);
		});
	}

	private void showExitProgress() {
		AKeyChatUtils.handleExitProgress(this, getIBaseActivity(),
				getString(R.string.sync_account_data_reminder));
	}

	private void updateTitleBackground() {
		View titleView = this.findViewById(R.id.main_head);

		// The security state picks the matching color set for the header and the selector for the
		// back button.
		if (AKeyManager.isSecurity()) {
			titleView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
			this.backButton.setBackgroundResource(R.drawable.sec_title_selector);
		} else {
			titleView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
			this.backButton.setBackgroundResource(R.drawable.unsec_title_selector);
		}

	}

	public void queryMiyunCapacity(){
		// Drops any query still running, so two queries never race to write the same text.
		if (capacityDisposable != null) {
			capacityDisposable.dispose();
		}
		capacityObserver=new BaseObserver<Map.Entry<Long,Long>>() {
			@Override
			public void onComplete() {

			}

			@Override
			public void onError(Throwable e) {

			}

			@Override
			public void onNext(Map.Entry<Long, Long> longLongEntry) {
				showCapacity(longLongEntry);
			}
		};
		// Emits exactly one entry and completes. An exception thrown by the lookup goes to
		// onError, which ignores it and leaves the old text on screen.
		Observable.create((ObservableOnSubscribe<Map.Entry<Long, Long>>) e -> {
			e.onNext(SyncManager.getSingleton().queryAkeyCloudCapacity(UserManager.getInstance().getUserMe().getName()));
			e.onComplete();
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
				.doOnSubscribe(d -> capacityDisposable = d)
				.subscribe(capacityObserver);
	}

	/**
	 * CapacityFormatter turns each raw value into a number plus a unit string. The current value
	 * is formatted with one decimal ("0.0") and the maximum with none ("0"). For example, 12.34
	 * becomes "12.3" and 5.6 becomes "6".
	 */
	private void showCapacity(Map.Entry<Long,Long> capacityEntry){
		Logger.i(TAG,"curr capacity:"+capacityEntry+" max cap:"+capacityEntry.getValue());
		DecimalFormat formater=new DecimalFormat("0.0");
		Map.Entry<Float,String> currCap= CapacityFormatter.getShowCapacity(capacityEntry.getKey(),2);
		String currStr=formater.format(currCap.getKey());
		DecimalFormat intFormater=new DecimalFormat("0");
		Map.Entry<Float,String> maxCap= CapacityFormatter.getShowCapacity(capacityEntry.getValue(),1);
		String maxStr=intFormater.format(maxCap.getKey());
		// The unit strings are joined into the pattern itself, so the resource text must place its
		// two placeholders in the order maximum, then current, matching maxStr and currStr.
		singleCapText.setText(String.format(getString(R.string.max_capacity)
				+maxCap.getValue()+getString(R.string.mi_yun_capacity)
				+currCap.getValue(),maxStr,currStr));
	}
}
