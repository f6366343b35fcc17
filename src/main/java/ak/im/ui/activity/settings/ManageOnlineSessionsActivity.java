/*
 * Lists online desktop sessions and lets the user delete one after confirmation, or all at once. A
 * fixed top row describes this device from the logged-in user and Build values. Queries and
 * deletes run on an IO thread and report on the main thread. They share the isLoading flag, so a
 * call made while another request runs is dropped with a warning. A successful delete starts a new
 * query, and a SessionChangedEvent also starts one. Subscriptions and the event bus registration
 * are released in onDestroy.
 */
package ak.im.ui.activity.settings;

import ak.application.AKApplication;
import ak.event.SessionChangedEvent;
import app.im.R;
import app.im.module.OnlineSession;
import app.im.module.OnlineSessionList;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.OnlineSessionsManager;
import ak.im.ui.activity.SwipeBackActivity;
import app.im.ui.view.OnlineSessionAdapter;
import app.utils.EventBusUtils;
import app.utils.Logger;
import ak.rx.BaseObserver;
import ak.view.ConfirmDialog;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxAdapterView;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ManageOnlineSessionsActivity extends SwipeBackActivity {

	private OnlineSessionAdapter sessionAdapter;
	private BaseObserver<OnlineSessionList> querySubscriber;
	/**
	 * Total reported by the last query; it is used only to decide whether the list is empty.
	 */
	private long totalCount;
	/**
	 * Set at the start of each query or delete and cleared in onNext, onComplete or onError. While
	 * it is set, new requests of either kind return early.
	 */
	private boolean isLoading;
	private BaseObserver<String> deleteSubscriber;

	private TextView titleBackText = null;

	private LinearLayout currentSessionLayout = null;
	private ImageView sessionIcon = null;
	private TextView appNameText = null;
	private TextView deviceNameText = null;
	private TextView appVersionText = null;
	private TextView platformText = null;
	private TextView resourceText = null;

	private RelativeLayout ipTimeLayout = null;

	private TextView deleteAllText = null;

	private ListView sessionListView = null;

	/**
	 * The same list object is given to the adapter and then updated in place with clear and
	 * addAll. It must not be replaced, or the adapter would keep showing the old list.
	 */
	private List<OnlineSession> sessions = new ArrayList<OnlineSession>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_sessions_activity);

		this.initViews();
		// 查询在线会话
		this.queryOnlineDesktopSessions();
		// Registered after the first query starts and unregistered in onDestroy, so events only
		// arrive while the screen exists.
		EventBusUtils.register(this); // subscribe event
	}

	/**
	* 当前在线应用设置
	 */
	private void initViews() {
		titleBackText = (TextView) this.findViewById(R.id.title_back_tv);
		titleBackText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		currentSessionLayout = (LinearLayout) this.findViewById(R.id.current_session);
		sessionIcon = (ImageView) currentSessionLayout.findViewById(R.id.session_icon_img);
		sessionIcon.setImageResource(R.drawable.session_icon_app);
		appNameText = (TextView) currentSessionLayout.findViewById(R.id.session_appname);
		deviceNameText = (TextView) currentSessionLayout.findViewById(R.id.session_devicename);
		appVersionText = (TextView) currentSessionLayout.findViewById(R.id.session_appversion);
		platformText = (TextView) currentSessionLayout.findViewById(R.id.session_platform);
		resourceText = (TextView) currentSessionLayout.findViewById(R.id.session_resource);

		ipTimeLayout = (RelativeLayout) currentSessionLayout.findViewById(R.id.session_ip_time);
		// This row describes the device itself, so its IP and time area stays hidden.
		ipTimeLayout.setVisibility(View.GONE);

		deleteAllText = (TextView) this.findViewById(R.id.del_all_desktop_session);
		RxView.clicks(deleteAllText).throttleFirst(500,
				TimeUnit.MILLISECONDS).subscribe(new Consumer<Object>() {
			@Override
			public void accept(Object o) throws Exception {
				// Runs only when the list has rows. It passes null as the session id, which
				// deleteDesktopSessions forwards unchanged to OnlineSessionsManager.
				if (sessionAdapter.getCount()>0) {
					deleteDesktopSessions(null);
				}
			}
		});

		sessionListView = (ListView) this.findViewById(R.id.desktop_session_listview);
		sessionAdapter = new OnlineSessionAdapter(context, sessions);
		sessionListView.setAdapter(sessionAdapter);
		// Long clicks are throttled to one per 500 ms. The position indexes sessions, which backs
		// the adapter.
		RxAdapterView.itemLongClicks(sessionListView).throttleFirst(500,
				TimeUnit.MILLISECONDS).subscribe(new Consumer<Integer>() {
			@Override
			public void accept(Integer position) throws Exception {
				confirmDeleteSession(position);
			}
		});

		String appVersion = null;
		String deviceName = null;

		User userMyself = UserManager.getInstance().getUserMe();
		// Without a logged-in user, the device name and version stay null, and the TextViews show
		// empty text.
		if(userMyself != null){
			appVersion = userMyself.getAppVer();
			deviceName = userMyself.getmPlatform();
		}

		appNameText.setText(AKApplication.getAppName());
		deviceNameText.setText(deviceName);
		appVersionText.setText(appVersion);
		platformText.setText("Android " + Build.VERSION.RELEASE);
		resourceText.setText(Build.BRAND + "." + Build.DEVICE);
	}

	private void confirmDeleteSession(final Integer position) {
		// The session is captured at long-click time, so a refresh before the user confirms still
		// deletes the row that was pressed.
		final OnlineSession onlineSession = sessions.get(position);
		final ConfirmDialog dialog = new ConfirmDialog(context);
		dialog.setTip(getString(R.string.whether_delete_desktop_session));
		dialog.setPositiveButton(context.getString(R.string.confirm), new OnClickListener() {

			@Override
			public void onClick(View v) {
				String sessionId = onlineSession.getSessionid();
				// If a request is already running, the delete is dropped after the log warning,
				// yet the dialog still closes.
				deleteDesktopSessions(sessionId);
				dialog.dismiss();
			}
		});
		dialog.setNegativeButton(context.getString(R.string.cancel), new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setCanceledOnTouchOutside(true)
				.show();
	}

	/**
	 * 查询在线桌面会话
	 */
	public void queryOnlineDesktopSessions() {

		// Prevents overlapping with a running query or delete; the request is skipped, not queued.
		if(this.isLoading) {
			Logger.w("ManageOnlineSessionsActivity", "is loading.");
			return;
		}
		this.isLoading = true;
		if (querySubscriber!=null){
			querySubscriber.dispose();
		}
		querySubscriber = new BaseObserver<OnlineSessionList>() {
			@Override
			public void onComplete() {
				Logger.i("ManageOnlineSessionsActivity", "onCompleted");
				ManageOnlineSessionsActivity.this.isLoading = false;
			}

			@Override
			public void onError(Throwable e) {
				e.printStackTrace();
				ManageOnlineSessionsActivity.this.isLoading = false;
			}

			@Override
			public void onNext(OnlineSessionList info) {
				Logger.i("ManageOnlineSessionsActivity", "onNext");
				// The flag is cleared here as well, so code run from this callback is not blocked
				// while waiting for onComplete.
				ManageOnlineSessionsActivity.this.isLoading = false;
				if(null == info) {
					Logger.w("ManageOnlineSessionsActivity", "query info is null");
					return;
				}

				totalCount = info.getmTotalCount();
				final List<OnlineSession> onlineSessionList = info.getmOnlineSessions();
				sessions.clear();
				// The list is cleared first, so old rows disappear even when the result is empty.
				// For example, a total of 3 with an empty list still shows no rows.
				if(0L == totalCount || 0 == onlineSessionList.size()) {
					sessionAdapter.notifyDataSetChanged();
					return;
				}
				sessions.addAll(onlineSessionList);
				sessionAdapter.notifyDataSetChanged();
			}
		};
		// An exception from the manager reaches onError, which resets isLoading so later requests
		// are not locked out.
		Observable.create((ObservableOnSubscribe<OnlineSessionList>) e -> {
			e.onNext(OnlineSessionsManager.getInstance().queryOnlineDesktopSessions());
			e.onComplete();
		}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(querySubscriber);
	}

	/**
	 * 删除指定桌面会话
	 * @param sessionId 会话ID
	 */
	public void deleteDesktopSessions(String sessionId) {

		if(this.isLoading) {
			Logger.w("ManageOnlineSessionsActivity", "is loading.");
			return;
		}
		this.isLoading = true;
		if (deleteSubscriber!=null){
			deleteSubscriber.dispose();
		}
		deleteSubscriber = new BaseObserver<String>() {
			@Override
			public void onComplete() {
				Logger.i("ManageOnlineSessionsActivity", "onCompleted");
				ManageOnlineSessionsActivity.this.isLoading = false;
			}

			@Override
			public void onError(Throwable e) {
				e.printStackTrace();
				ManageOnlineSessionsActivity.this.isLoading = false;
				Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onNext(String info) {
				Logger.i("ManageOnlineSessionsActivity", "onNext");
				ManageOnlineSessionsActivity.this.isLoading = false;
				// Only the exact string "success" counts. Anything else, including null, shows the
				// failure toast.
				if(null == info || !"success".equals(info)) {
					Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
					// isLoading was already cleared above, so this refresh is not rejected by its
					// own guard.
					queryOnlineDesktopSessions();
				}
			}
		};
		Observable.create((ObservableOnSubscribe<String>) e -> {
			e.onNext(OnlineSessionsManager.getInstance().deleteDesktopSessions(sessionId));
			e.onComplete();
		}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(deleteSubscriber);
	}


	@Override
	protected void onResume() {
		super.onResume();
		this.updateTitleBackground();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

        // Disposing stops either observer from touching views after destroy.
        if (querySubscriber != null && !querySubscriber.isDisposed())
        	querySubscriber.dispose();

		if (deleteSubscriber != null && !deleteSubscriber.isDisposed())
			deleteSubscriber.dispose();

		EventBusUtils.unregister(this);
	}

	private void updateTitleBackground(){
		View titleView = this.findViewById(R.id.main_head);

		if (AKeyManager.isSecurity()) {
			titleView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
			this.titleBackText.setBackgroundResource(R.drawable.sec_title_selector);

		} else {
			titleView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
			this.titleBackText.setBackgroundResource(R.drawable.unsec_title_selector);
		}
	}

	/**
	 * Requeries whenever a SessionChangedEvent is delivered. Like any query, it is skipped while
	 * another request is running.
	 */
	public void onEventMainThread(SessionChangedEvent event) {
		queryOnlineDesktopSessions();
	}
	
}
