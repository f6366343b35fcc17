/*
 * Runs the home screen shown after login: a pager of message, contacts and, when news is
 * supported, news fragments, a title bar with search and a floating security-mode switch, a left
 * sliding menu with the user's own profile, and a "more" popup of shortcuts. onCreate takes the
 * launch intent, or an intent wrapped in its "enter_main_activity_purpose_key" extra, and routes
 * it through handleIntentAction before building any views, then registers a broadcast receiver and
 * EventBus. Profile edits return through onActivityResult, which changes the shared user-me object
 * in place and posts ModifyUserInfoEvent. onEventAsync sends that change to the server and posts
 * ModifyUserInfoResultEvent, and the main-thread handler for that event either commits the change
 * or shows a failure toast. Teardown in onDestroy undoes the receiver, EventBus, popup and dialog
 * setup.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.event.AbKeyClosedEvent;
import ak.event.ActivityRedirectEvent;
import ak.event.AppUpdateEvent;
import ak.event.DownloadEvent;
import ak.event.EventMessage;
import ak.event.ModifyUserInfoEvent;
import ak.event.ModifyUserInfoResultEvent;
import ak.event.NoticeHintEvent;
import ak.event.OrgBeanEvent;
import ak.event.PublicInfoUpdatedEvent;
import ak.event.SlidingMenuLockEvent;
import ak.event.ToastEvents;
import ak.event.UserMeMissingEvent;
import app.im.AppContext;
import app.im.R;
import app.im.Constants;
import ak.im.listener.ResultCallback;
import app.im.module.ThirdAppInfo;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.AvatarManager;
import app.im.sdk.manager.IntentManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.SyncManager;
import app.im.sdk.manager.UpgradeManager;
import app.im.sdk.manager.UserManager;
import ak.im.task.ActivateAKeyPasscodeTask;
import ak.im.task.DeactivatePasscodeTask;
import ak.im.ui.activity.settings.AboutAPPActivity;
import ak.im.ui.activity.settings.SettingsActivity;
import ak.im.ui.activity.viporder.MemberCenterActivity;
import ak.im.ui.activity.viporder.MyOrderActivity;
import app.im.ui.view.FloatActionButton;
import app.im.ui.view.NonSwipeableViewPager;
import app.im.ui.view.SlidingMenu;
import app.im.ui.view.TabsAdapter;
import app.im.ui.view.UpgradeDialogHelper;
import ak.im.ui.view.contract.LoginDialogHost;
import app.utils.AKeyChatUtils;
import app.utils.BitmapUtils;
import app.utils.ConvertUtils;
import app.utils.EventBusUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.RomUtils;
import app.utils.ScreenUtils;
import app.utils.ShareUtils;
import app.utils.StringUtils2;
import ak.messaging.DualFileUploader;
import ak.messaging.SecurityExitThread;
import ak.messaging.UploadCallback;
import ak.core.LoginView;
import ak.presenter.impl.LoginResultHandler;
import ak.rx.BaseObserver;
import app.smack.LoginResult;
import ak.view.ConfirmDialog;
import ak.view.LoadingDialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.zxing.CaptureActivity;

import de.greenrobot.event.EventBus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.pjsip.pjsua2.app.VoIpManager;

/**
 * Implements LoginDialogHost so the LoginResultHandler built in initViews can show and dismiss its
 * dialogs here, and View.OnClickListener so onClick can map the four tab layouts to their tab
 * indices.
 */
@SuppressLint("HandlerLeak")
public class MainActivity extends OldActivity implements LoginDialogHost, View.OnClickListener {
	private static final String TAG = "MainActivity";
	/**
	 * 消息Tab
	 */
	static int messageTabIndex;

	/**
	 * 通讯录Tab
	 */
	int contactsTabIndex;
	/**
	 * 新闻Tab
	 */
	int newsTabIndex;
	/**
	 * 应用tab
	 */
	int appTabIndex;
	/**
	 * Adapter over the fragment list built in initViewPager; it is replaced whenever initViewPager
	 * runs.
	 */
	private TabsAdapter tabsAdapter;
	/**
	 * Swiping is turned off in initViewPager, so the page changes only through selectTab.
	 */
	private NonSwipeableViewPager contentPager;
	/**
	 * 消息Tab文字
	 */
	private TextView messageTabText;
	/**
	 * 通讯录Tab文字
	 */
	private TextView contactsTabText;
	/**
	 * 新闻Tab文字
	 */
	private TextView newsTabText;
	/**
	 * 应用tab的文字
	 */
	private TextView appTabText;
	/**
	 * 消息Tab下的总未读条数
	 */
	private TextView unreadPaoPaoText;
	/**
	 * 消息Tab布局
	 */
	private View messageTabLayout;
	/**
	 * 通讯录Tab布局
	 */
	private View contactsTabLayout;
	/**
	 * 新闻TAB 布局
	 */
	private View newsTabLayout;
	/**
	 * 应用tab 布局
	 */
	private View appTabLayout;
	/**
	 * security mode switch.
	 */
	private FloatActionButton secModeButton;
	/**
	 * title view
	 */
	private ImageView titleImage;
	/**
	 * search title
	 */
	private TextView searchTitleView;
	/**
	 * current main activity instance
	 */
	public static  Activity activity;
	/**
	 * Set in onCreate right after the time since application start is logged; initViews logs the
	 * time elapsed from this value.
	 */
	public static long startTime ;
	/**
	 * Set to true by finish(). onCreate and onResume return early when it is already true, so the
	 * rest of their setup is skipped if finish() ran before they reach that check.
	 */
	private boolean activityFinished=false;
	/**
	 * 更新APP的对话框
	 */
	private UpgradeDialogHelper upgradeDialog;
	/**
	 * 登陆出错时候的dialog
	 */
	private ConfirmDialog loginResultDialog;
	/**
	 * Created in initViews, fed every LoginResult event through onEventMainThread, and destroyed
	 * in onDestroy.
	 */
	private LoginView loginResultHandler;

	/**
	 * 更多popup
	 */
	private ImageView moreButton = null;
	/**
	 * Built lazily on the first toggleMorePopup call and reused afterwards; onDestroy dismisses it
	 * if it exists.
	 */
	private PopupWindow morePopupWindow = null;
	private View morePopupView = null;
	private View groupChatItem;
	private View scanItem;
	private View addFriendItem;
	private View videoCallItem;
	private View akeyTeamItem;
	private View popupRootView;
	/**
	 * 通知数量
	 */
	private TextView noticeCountText = null;

	/**
	 * Created on the thread that constructs the activity; dismissMorePopupDelayed posts its
	 * delayed dismissals here.
	 */
	private Handler mainHandler = new Handler();

	/**
	 * onDestroy asks AppContext to stop the service only when this is true; it starts as false.
	 */
	private boolean stopServiceOnExit = false;
	// 侧滑菜单
	private ImageView userAvatarImage = null;
	private ImageView sexIconImage = null;
	private ImageView modIconImage = null;
	private ImageView qrCodeImage = null;
	private TextView userNicknameText = null;
	private TextView myOrgNameText = null;
	private TextView labelText = null;
	private TextView userRemarkText = null;
	private LinearLayout userRemarkLayout = null;
	private TextView userLocationText = null;
	private LinearLayout userLocationLayout = null;
	private TextView userCellphoneText = null;
	private TextView userAsimIdMenuText = null;
	private TextView userAsimIdText = null;
	private ImageView vipLogoImage = null;
	private LinearLayout memberCenterLayout = null;
	private LinearLayout userOrderLayout = null;
	private TextView myEnterpriseNameText = null;
	private LinearLayout userAsimIdLayout = null;
	private LinearLayout userAsimIdMenuLayout = null;
	private View startSettingsLayout = null;
	private LinearLayout myEnterpriseLayout = null;
	private SlidingMenu slidingMenu;
	/**
	 * Loaded by refreshMyInfoView from the in-memory user or the local store. onActivityResult
	 * clones it as the pre-edit snapshot, and the QR code and asim id handlers read it.
	 */
	private User currentUser = null;
	/**
	 * Filled by refreshMyInfoView or by the asim id result. myAsimIdClickListener and the share
	 * call read this field, not the user object.
	 */
	private String asimId = null;
	/**
	 * Crop destination set for request 4; it points at the origin temp path from
	 * getAvatarOriginPath.
	 */
	private Uri cropOutputUri = null;
	/**
	 * Together with thumbAvatarUploaded, tracks which of the two avatar uploads has reported
	 * success; both are reset after the thumbnail's result and on any failure.
	 */
	private Boolean originAvatarUploaded = false;
	private Boolean thumbAvatarUploaded = false;
	/**
	 * 上传头像成功返回的地址
	 */
	private String originAvatarUrl = null;
	private String thumbAvatarUrl = null;
	/**
	 * Computed lazily by getAvatarThumbPath and set back to null after a successful avatar upload,
	 * so the next edit asks FileUtils for a fresh path.
	 */
	private  String avatarThumbTempPath = null;
	/**
	 * Computed lazily by getAvatarOriginPath. Request 5 also reads it directly as the source for
	 * the fallback thumbnail.
	 */
	private String avatarTempPath = null;
	/**
	 * Both streams are opened in request 5 and closed in its finally block whether or not the PNG
	 * writes succeed.
	 */
	private FileOutputStream originAvatarStream = null;
	private FileOutputStream thumbAvatarStream = null;
	/**
	 * 头像缩略图
	 */
	private Bitmap avatarBitmap;
	/**
	 * Written in request 5 and deleted once the upload succeeds or reports a failure.
	 */
	private File originAvatarFile;
	private File thumbAvatarFile;
	/**
	 * 要上传的原图和缩略图
	 */
	private Uri[] avatarUris;
	/**
	 * Created just before an avatar upload, shown on the first progress callback, and dismissed on
	 * success, on failure, or when ModifyUserInfoResultEvent arrives.
	 */
	private LoadingDialog progressDialog;
	/**
	 * Intent that started this activity, kept as read in onCreate.
	 */
	private Intent launchIntent;
	/**
	 * Either the wrapped purpose intent or the launch intent. SEND and VIEW handling set it back
	 * to null once consumed, so later calls to handleIntentAction do not repeat them.
	 */
	private Intent actionIntent;
	/**
	 * Reacts to the app being sent to the background and to key status changes. Registered by
	 * registerScreenReceiver and removed in onDestroy.
	 */
	private BroadcastReceiver screenActionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A null intent leaves action null, which matches none of the branches below.
			String action = null;
			if (intent != null) {
				action = intent.getAction();
			}
			Logger.i(TAG, "rcv :" + action);
			// Closing system dialogs (for example pressing home) or turning the screen off counts
			// as the app leaving the foreground, which may switch security mode off.
			if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action) || Intent.ACTION_SCREEN_OFF.equals(action)) {
				// The intent cannot be null here, because the action matched. The "reason" extra
				// tells the power-key menu apart from other causes.
				String reason = intent.getStringExtra(reasonKey);
				Logger.i(TAG, "run in bg!  " + reason);
				// While a VoIP call or three-way call is active, nothing changes, so the call
				// keeps its current mode.
				if (VoIpManager.getInstance().getmCurrentCall() != null
						|| VoIpManager.getInstance().getCurrentThreeTeeCall() != null) {
					Logger.w(TAG, "there is a user is callling.");
					return;
				}
				// A logged-in user with a bound AB key keeps security mode in the background, so
				// run2bg skips the close logic below.
				boolean run2bg = false;
				if (UserManager.getInstance().getCurrentUserMeObject() != null
						&& AKeyManager.getInstance().isBindABKey()) {
					Logger.i(TAG, "run in background,akey the type is abkey");
					run2bg = true;
				}

				if (!run2bg) {
					// The power-key menu ("globalactions") never closes security mode; any other
					// reason falls through to the auto-close check.
					if (globalActionsReason.equals(reason)) {
						Logger.w(TAG, "SYSTEM_DIALOG_REASON_LONG_POWER_KEY");
						run2bg = false;
					} else {
						// Closing happens only when the auto-close setting is on and security mode
						// is currently active.
						boolean needClose = AppConfigManager.getInstance().isSecurityAutoClose();
						if (needClose && AKeyManager.isSecurity()) {
							//we will check whether support plain mode first
							if (!AppConfigManager.getInstance().isSupportPlainMode()) {
								Logger.w(TAG, "this ver do not support plain mode");
							} else {
								// Deactivates security mode in the background and shows a toast
								// only on success; a failure is silent here.
								DeactivatePasscodeTask task = new DeactivatePasscodeTask(context, success -> {
									if (success) {
										getIBaseActivity().showToast(R.string.sec_mode_stop);
									}
								}, false);
								task.exec();
							}
						}
					}
				}
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				Logger.i(TAG, "ACTION_SCREEN_ON");
			} else if (Constants.abkeyStatusUpdateAction.equals(action) ||
					Constants.aukeyStatusUpdateAction.equals(action)) {
				Logger.i(TAG, "AKEY_STATUS_UPDATE:" + action);
				refreshTitleBar();
				if (slideMenuView != null) {
					refreshMyInfoView();
				}
			}

		}
	};
	/**
	 * Guards against registering twice and against unregistering when not registered, since
	 * unregisterReceiver throws IllegalArgumentException for an unknown receiver.
	 */
	private boolean receiverFlag = false;
	final String reasonKey = "reason";
	final String globalActionsReason = "globalactions";

	/**
	 * Called from onCreate and again after security mode is switched on (result 3 from the switch
	 * or passcode task). Not logged in: the intent is forwarded to the launcher through a redirect
	 * event and a direct start. Logged in: the action picks the handler.
	 */
	public void handleIntentAction(){
		boolean isHadLogin = AKApplication.isAppHadLogin();
		if (actionIntent != null){
			String action = actionIntent.getAction();
			if (!isHadLogin){
				ActivityRedirectEvent redirectEvent = new ActivityRedirectEvent();
				redirectEvent.intent = actionIntent;
				redirectEvent.targetActivity = AKeyLauncherActivity.class;
				EventBusUtils.sendEvent(redirectEvent);
				AKeyChatUtils.startLauncherActivityIntent(actionIntent,MainActivity.this);
			}else {
				Logger.i(TAG,"action is:"+action);
				if (Intent.ACTION_SEND.equals(action)){
					//如果是android系统分享到akey上，要检查是否打开密聊模式
					if (!AKeyManager.isSecurity()){
						getIBaseActivity().showToast(getString(R.string.before_share_you_should_open_sec_mode));
					}else{
						this.handleOutsideIntent(actionIntent);
						//set action intent as null for its purpose is complete.
						actionIntent=null;
					}
				}else if (Intent.ACTION_VIEW.equals(action)){
					//check plain mode
					boolean handleSecMsg = AppConfigManager.getInstance().getLockMode()!=3;
					// The view intent is consumed in one attempt and then cleared.
					AKeyChatUtils.handleBrowserOpenEvent(actionIntent,handleSecMsg,MainActivity.this);
					actionIntent = null;
				}else if ("com.view.asim.ak_share_action".equals(action)){
					// Invalid JSON is caught and leaves actionObject null, so the share is
					// silently dropped.
					String extraData =  AKeyChatUtils.parseOuterActionData(actionIntent);
					JSONObject actionObject = null;
					try {
						actionObject = JSONObject.parseObject(extraData);
					}catch (Exception e){
						e.printStackTrace();
					}
					if (actionObject != null){
						String appId = actionObject.getString("ak_share_app_id");
						// Looks up the sharing app on the io scheduler and handles the share on
						// the main thread. appInfoHandled limits handling to the first onNext
						// value even if the stream emits more than once.
						MessageManager.getInstance()
								.queryThirdAppInfo(appId)
		                        .subscribeOn(Schedulers.io())
								.observeOn(AndroidSchedulers.mainThread())
		                        .subscribe(new BaseObserver<ThirdAppInfo>() {
									boolean appInfoHandled = false;
			                        @Override public void onNext(ThirdAppInfo value) {
			                        	Logger.i(TAG,"check app info:"+value);
				                        if (appInfoHandled){
					                        Logger.w(TAG,"ignore this");
				                        } else {
						                    // Reads the actionIntent field when the result
						                    // arrives, not when the query started; this branch
						                    // does not clear it.
						                    AKeyChatUtils.handleAKShareIntent(actionIntent, MainActivity.this);
					                        appInfoHandled = true;
				                        }
			                        }

			                        @Override public void onError(Throwable e) {
										e.printStackTrace();
			                        }

			                        @Override public void onComplete() {
			                        }
		                        });
					}
				}else {
					// Any other action, including a plain launch, goes to the audio and video push
					// check.
					IntentManager.getSingleton().checkAVPushIntent();
				}
			}
		}else {
			Logger.w(TAG,"main intent is null");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before any content is set, which is why it comes
		// before super.onCreate and setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// On the ROM this check matches, the status bar is made translucent.
		if (RomUtils.isMeizuFlymeOS()){
			getIBaseActivity().translucentStatusBar();
		}
		launchIntent = getIntent();
		// Another component can wrap the real purpose in this extra; without it, the launch intent
		// itself is treated as the action.
		actionIntent = (Intent)launchIntent.getParcelableExtra("enter_main_activity_purpose_key");
		Logger.i(TAG,"check start intent:"+launchIntent +",purpose:"+actionIntent);
		if (actionIntent == null){
			actionIntent = launchIntent;
		}
		// Intent routing runs before any layout. If it leads to finish(), the activityFinished
		// check below stops the rest of the setup.
		handleIntentAction();

		if (activityFinished){
			Logger.i(TAG,"we will finish main activity so return");
			return;
		}
		AKeyChatUtils.checkTimeDiff(System.currentTimeMillis()- AKApplication.startTime,
				"from application init and main activity create start");
		startTime = System.currentTimeMillis();
		// The receiver is registered before the views exist; refreshTitleBar checks for a null
		// searchTitleView, which covers this gap.
		registerScreenReceiver();
		setContentView(R.layout.activity_main);
		initViews();
		// Sets up the analytics library: online config, channel, encrypted reporting, and no
		// uncaught-exception capture.
		MobclickAgent.updateOnlineConfig(this);
		AnalyticsConfig.setChannel(AKApplication.getChannel());
		AnalyticsConfig.enableEncrypt(true);
		MobclickAgent.setCatchUncaughtExceptions(false);

		// Registered after initViews, so the onEvent handlers find their views set; onDestroy
		// unregisters.
		EventBus.getDefault().register(this);
		IntentManager.getSingleton().handleChatIntent();
		//start now lock
		AKeyManager.getInstance().startNowLock(this);
		//start check upgrade
		UpgradeManager.getSingleton().startCheckUpgradeTask(false, null);
		//check permission
		getIBaseActivity().getRxPermissions().request(Manifest.permission.READ_EXTERNAL_STORAGE)
				.subscribe(granted -> {
					if (!granted){
					AKeyChatUtils.handleStorageDenied(getIBaseActivity());
				}
		});


	}
	@Override protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// After finish() nothing is rebuilt. Otherwise the sliding menu is created on the first
		// resume only, and the title bar is recoloured on every resume to match the current
		// security mode.
		if (activityFinished){
			Logger.i(TAG,"we will finish main activity so return");
			return;
		}
		initSlidingMenu();
		refreshTitleBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Sets the flag first so the lifecycle methods see it, and prints a stack trace so the log
	 * shows which caller finished the activity.
	 */
	@Override public void finish() {
		activityFinished =true;
		super.finish();
		new Exception("check-main-activity-finish").printStackTrace();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Teardown: close the popup, remove the receiver, release the login handler, stop the
		// service only if requested, close the upgrade dialogs, and leave EventBus.
		super.onDestroy();
		if (morePopupWindow != null) {
			morePopupWindow.dismiss();
		}
		unregisterScreenReceiver();
		if (loginResultHandler != null){
			loginResultHandler.destroy();
		}
		if(stopServiceOnExit){
			AppContext.sendStopService(false,false,true);
		}
		if (upgradeDialog != null){
			upgradeDialog.dismissAll();
		}
		EventBus.getDefault().unregister(this);
	}

	/**
	 * The login-error and stop-service actions are in the filter, but onReceive has no branch for
	 * them, so they are only logged. The highest priority places this receiver first for ordered
	 * broadcasts.
	 */
	private void registerScreenReceiver() {
		if (!receiverFlag) {
			IntentFilter closeSystemFilter = new IntentFilter();
			closeSystemFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			closeSystemFilter.addAction(Intent.ACTION_SCREEN_OFF);
			closeSystemFilter.addAction(Constants.loginErrAccountOrPassAction);
			closeSystemFilter.addAction(Constants.stopServiceDoneAction);
			closeSystemFilter.addAction(Constants.abkeyStatusUpdateAction);
			closeSystemFilter.addAction(Constants.aukeyStatusUpdateAction);
			closeSystemFilter.addAction(Intent.ACTION_SCREEN_ON);
			closeSystemFilter.setPriority(Integer.MAX_VALUE);
			registerReceiver(screenActionReceiver, closeSystemFilter);
			receiverFlag = true;
		}
	}

	private void unregisterScreenReceiver() {
		if (receiverFlag) {
			unregisterReceiver(screenActionReceiver);
			receiverFlag = false;
		}
	}

	/**
	 * Order matters: initLoginSuccessView finds secModeButton before showSecModeSwitch receives
	 * it.
	 */
	private void initViews() {
		long timeCost =System.currentTimeMillis();
		loginResultHandler = new LoginResultHandler(this);
		initLoginSuccessView();
		AKeyManager.showSecModeSwitch(secModeButton);
		MobclickAgent.onPageStart(this.toString());
		MobclickAgent.onResume(context);
		AKeyManager.getInstance().noWorkAKeySendScanMessage();
		//there is some code to check security mode
		boolean needCloseSecMode = AppConfigManager.getInstance().isSecurityAutoClose();
		boolean isSecMode = AKeyManager.isSecurity();
		boolean hadLogin = AKApplication.isAppHadLogin();
		Logger.i(TAG,"check flag value,is-auto-close:"+needCloseSecMode+",is-security-mode:"+isSecMode +",is login :"+hadLogin);
		if (secModeButton != null) {
			if (!isSecMode && !needCloseSecMode && hadLogin) {
				Observable.timer(300, TimeUnit.MILLISECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe
                         (tick -> {
					if (!AKeyManager.isSecurity()) {
						//so the user may not setup pin code,we will check this situation
						User userMe = UserManager.getInstance().getUserMe();
						if (userMe != null && !userMe.getPasscodeSwitch()) {
							secModeButton.performClick();
						}
					}
				});
			}
		}
		//check time
		Logger.i(TAG,"enter main inter face,time diff:"+(System.currentTimeMillis() -startTime));
		// A user with the passcode switch on also gets the no-argument lock start, in addition to
		// the one in onCreate.
		User user = UserManager.getInstance().getUserMe();
		if (user != null){
			if (user.getPasscodeSwitch()){
				AKeyManager.getInstance().startNowLock();
			}
		}
		// Logs how many milliseconds initViews took, measured from the timestamp taken at its
		// start.
		long newTimeCost =System.currentTimeMillis();
		timeCost = newTimeCost-timeCost;
		Logger.i(TAG,"check init view time diff:"+timeCost);
	}

	/**
	 * Finds the tab and title views, wires the title bar actions, builds the pager and publishes
	 * this instance through the static activity field.
	 */
	public void initLoginSuccessView() {
		// message
		messageTabLayout = findViewById(R.id.tab_message_layout);
		// contacts
		contactsTabLayout = findViewById(R.id.tab_contacts_layout);
		// news
		newsTabLayout = findViewById(R.id.tab_news_layout);
		// app
		appTabLayout =  findViewById(R.id.tab_app_layout);
		// 消息Tab文字
		messageTabText =(TextView) findViewById(R.id.tab_message);
      // 通讯录Tab文字
		contactsTabText = (TextView) findViewById(R.id.tab_contacts);
		// 新闻Tab文字
		newsTabText = (TextView) findViewById(R.id.tab_news);
		//app tab text
		appTabText = (TextView) findViewById(R.id.tab_app);
		// 消息Tab下的总未读条数
	    unreadPaoPaoText = (TextView) findViewById(R.id.message_paopao_txt);
		//more menu image button
		moreButton = (ImageView) findViewById(R.id.more_btn);
		// Opening the more popup hides the floating switch and clears the search text; the popup's
		// dismiss listener restores both.
		moreButton.setOnClickListener(v -> {
			secModeButton.setVisibility(View.GONE);
			clearSearchText();
			toggleMorePopup();
		});
		titleImage = (ImageView) findViewById(R.id.ivTitleName);
		searchTitleView = (TextView)findViewById(R.id.title_search);
		secModeButton = (FloatActionButton) findViewById(R.id.aukey_online_img);

		searchTitleView.setOnClickListener(v -> {
			// Index 2 is the news tab when news is supported; there the title bar shows a heading,
			// so tapping it does not open search.
			if (currentTabIndex==2){
				Logger.w(TAG,"ignore last:"+currentTabIndex);
			}else {
				AKeyChatUtils.startSearchActivity(MainActivity.this,"global_search");
			}
		});
		// The title image opens and closes the sliding menu, which is built on the first onResume.
		titleImage.setOnClickListener(v -> slidingMenu.toggle(true));
		// The long press that toggles security mode is added only when plain mode is supported,
		// because turning the mode off needs it.
		if (AppConfigManager.getInstance().isSupportPlainMode()){
			searchTitleView.setOnLongClickListener(v -> {
				MainActivity.this.getIBaseActivity().openOrCloseSecMode(secModeSwitchListener);
				return true;
			});
		}
		secModeButton.setOnClickListener(v -> MainActivity.this.getIBaseActivity().openOrCloseSecMode(secModeSwitchListener));
		// 通知数量
		noticeCountText = (TextView) findViewById(R.id.tv_notice_count);
		initViewPager();
		MainActivity.activity =this;
	}


	/**
	 * Result 3 is the case that reports the mode running; it also re-runs handleIntentAction so a
	 * share held back for lack of security mode is delivered. Every other result shows the network
	 * failure toast. Without plain-mode support no toast appears.
	 */
	ResultCallback secModeSwitchListener = result -> {
		if (AppConfigManager.getInstance().isSupportPlainMode()) {
			switch (result) {
				case 3:
					MainActivity.this.handleIntentAction();
					MainActivity.this.getIBaseActivity().showToast(getString(R.string.sec_mode_running));
					break;
				default:
					MainActivity.this.getIBaseActivity().showToast(getString(R
							.string
                            .security_switch_fail_for_net_err));
					break;
			}
		}
	};

	/**
	 * Builds the left menu once; after that, the null check makes this a no-op. The editors
	 * started here use request codes 0 (remark), 1 (region) and 2 (nickname and gender), which
	 * match the cases in onActivityResult.
	 */
	private void initSlidingMenu() {

		if (slidingMenu == null) {
			slidingMenu = new SlidingMenu(this);
			slidingMenu.setMode(SlidingMenu.LEFT);
			slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			slidingMenu.setShadowWidthRes(R.dimen.shadow_width);

			slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
			// 0.35 is the fade applied to the content behind the menu while it slides.
			slidingMenu.setFadeDegree(0.35f);
			slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

			LayoutInflater layoutInflaterMenu = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			slideMenuView = layoutInflaterMenu.inflate(R.layout.slide_menu, null);

			startSettingsLayout = slideMenuView.findViewById(R.id.start_settings_layout);
			startSettingsLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final Intent intent = new Intent();
					intent.setClass(context, SettingsActivity.class);
					startActivity(intent);
				}
			});

			slidingMenu.setMenu(slideMenuView);
			slidingMenu.setSlidingEnabled(true);

			myEnterpriseLayout = (LinearLayout) slideMenuView.findViewById(R.id.my_enterprise_layout);
			myEnterpriseNameText = (TextView) slideMenuView.findViewById(R.id.my_enterprise_name_txt);

			// The enterprise row is hidden, and nothing else here shows it.
			myEnterpriseLayout.setVisibility(View.GONE);

			userAvatarImage = (ImageView) slideMenuView.findViewById(R.id.user_avatar_img);
			sexIconImage = (ImageView) slideMenuView.findViewById(R.id.sex_icon);
			modIconImage = (ImageView) slideMenuView.findViewById(R.id.mod_icon);
			qrCodeImage = (ImageView) slideMenuView.findViewById(R.id.qr_code);
			userNicknameText = (TextView) slideMenuView.findViewById(R.id.user_nickname_txt);
			myOrgNameText = (TextView)slideMenuView.findViewById(R.id.my_org_name_txt);
			// Organisation editing opens only when basic-info editing is allowed; otherwise the
			// tap is just logged.
			myOrgNameText.setOnClickListener(v -> {
                if (AppConfigManager.getInstance().isForbiddenModifyBasicInfo()) {
                    Logger.w(TAG, "forbidden modify basic info");
                } else { //if it is not forbidden,we start startOrgEditActivity
                    AKeyChatUtils.startOrgEditActivity("set_department", MainActivity.this);
                }
			});
			labelText = (TextView)slideMenuView.findViewById(R.id.label_txt);
			labelText.setOnClickListener(v -> AKeyChatUtils.startLabelActivity(getIBaseActivity()));
			nicknameLayout = slideMenuView.findViewById(R.id.user_nickname_layout);
			userRemarkText = (TextView) slideMenuView.findViewById(R.id.user_remark_txt);
			userRemarkLayout = (LinearLayout) slideMenuView.findViewById(R.id.user_remark_layout);
			userLocationText = (TextView) slideMenuView.findViewById(R.id.user_location_txt);
			userLocationLayout = (LinearLayout) slideMenuView.findViewById(R.id.user_location_layout);
			userCellphoneText = (TextView) slideMenuView.findViewById(R.id.user_cellphone_txt);
			userAsimIdMenuText = (TextView) slideMenuView.findViewById(R.id.user_asimid_txt_menu);
			userAsimIdText = (TextView) slideMenuView.findViewById(R.id.user_asimid_txt);
			userAsimIdLayout = (LinearLayout) slideMenuView.findViewById(R.id.user_asimid_layout);
			userAsimIdMenuLayout = (LinearLayout) slideMenuView.findViewById(R.id.user_asimid_menu_layout);
			vipLogoImage = (ImageView) slideMenuView.findViewById(R.id.vip_logo_img);
			memberCenterLayout = (LinearLayout) slideMenuView.findViewById(R.id.user_member_center_layout);
			userOrderLayout = (LinearLayout) slideMenuView.findViewById(R.id.user_order_layout);
			slideMenuView.findViewById(R.id.tv_broadcast_message).setOnClickListener((view) -> {
				Intent intent = new Intent(MainActivity.this, BroadcastMessageActivity.class);
				startActivity(intent);
			});
			// Member center, orders and the VIP logo start hidden; their click handlers are
			// attached anyway.
			memberCenterLayout.setVisibility(View.GONE);
			userOrderLayout.setVisibility(View.GONE);
			vipLogoImage.setVisibility(View.GONE);
			memberCenterLayout.setOnClickListener(view -> {
				final Intent intent = new Intent();
				intent.setClass(context, MemberCenterActivity.class);
				startActivity(intent);
			});
			userOrderLayout.setOnClickListener(view -> {
				final Intent intent = new Intent();
				intent.setClass(context, MyOrderActivity.class);
				startActivity(intent);
			});
			userAsimIdMenuLayout.setOnClickListener(myAsimIdClickListener);
			userAsimIdText.setLongClickable(false);
			userAsimIdText.setOnClickListener(myAsimIdClickListener);
			userAvatarImage.setOnClickListener(v -> AKeyChatUtils.showDialogAvatarImg(MainActivity.this,
					MainActivity.this.getIBaseActivity()));
			// The QR code page opens only when the user has an akey id.
			qrCodeImage.setOnClickListener(v -> {
				if (currentUser != null && currentUser.getAkeyId() != null) {
					AKeyChatUtils.startQRCodeActivity(MainActivity.this, "userinfo",
							currentUser.getName(), currentUser.getAkeyId());
				}
			});

			// Passes an empty string when no remark is set; the result returns as request 0.
			userRemarkLayout.setOnClickListener(v -> {
				final Intent intent = new Intent();
				intent.setClass(context, UserInfoModActivity.class);
				intent.putExtra("mod_type", 0);
				String remark = UserManager.getInstance().getUserMe().getRemark();
				intent.putExtra("remark", TextUtils.isEmpty(remark) ? "" : remark);
				MainActivity.this.startActivityForResult(intent, 0);
			});
			// Opens the region picker with the current region (empty if none); the result returns
			// as request 1.
			userLocationLayout.setOnClickListener(v -> {
				User me = UserManager.getInstance().getUserMe();
				if (me == null) {
					Logger.w(TAG, "user me is null-region");
				} else {
					Intent intent = new Intent();
					intent.setClass(context, LocationProvinceActivity.class);
					String localRegion = me.getRegion();
					intent.putExtra("location", localRegion == null ? "" : localRegion);
					MainActivity.this.startActivityForResult(intent, 1);
				}
			});
			// Opens nickname and gender editing unless basic-info editing is forbidden; the result
			// returns as request 2.
			nicknameLayout.setOnClickListener(v -> {
				if (AppConfigManager.getInstance().isForbiddenModifyBasicInfo()) {
					Logger.w(TAG, "forbidden modify basic info");
				} else {
					User me = UserManager.getInstance().getUserMe();
					if (me == null) {
						Logger.w(TAG, "user me is null-nick");
					} else {
						final Intent intent = new Intent();
						intent.setClass(context, UserInfoModActivity.class);
						intent.putExtra("mod_type", 2);
						intent.putExtra("nickname", me.getNickName());
						final String gender = me.getGender() == null ? "" : me.getGender();
						intent.putExtra("gender", gender);
						MainActivity.this.startActivityForResult(intent, 2);
					}
				}
			});
			// Fills the panel after every view field is found, since refreshMyInfoView writes to
			// them.
			refreshMyInfoView();
		}
	}

	/**
	 * Init more popup items
	 */
	private void initMorePopupItems() {
		// Inflates the popup and wires each shortcut; each shortcut that launches something also
		// schedules the popup's dismissal.
		morePopupView = getLayoutInflater().inflate(R.layout.more_popup_win_layout, null);
		groupChatItem = morePopupView.findViewById(R.id.group_chat);
		groupChatItem.setOnClickListener(v -> {
			Intent intent = new Intent();
			intent.setClass(context,UserListActivity.class);
			intent.putExtra("purpose", "create_group");
			intent.putExtra("select_a_group_from_more", true);
			startActivity(intent);
			dismissMorePopupDelayed();
		});
		scanItem = morePopupView.findViewById(R.id.scan);
		// Asks for camera permission before opening the scanner; a denial goes to the shared
		// handler and leaves the popup open.
		scanItem.setOnClickListener(v -> MainActivity.this.getIBaseActivity().getRxPermissions().request
				(Manifest.permission.CAMERA)
				.subscribe(granted -> {
			if (granted) {
				Intent intent = new Intent();
				intent.setClass(context, CaptureActivity.class);
				MainActivity.this.startActivity(intent);
				dismissMorePopupDelayed();
			}else {
				AKeyChatUtils.handleCameraDenied(MainActivity.this.getIBaseActivity());
			}
		}));
		 addFriendItem = morePopupView.findViewById(R.id.add_friend);
		addFriendItem.setOnClickListener(v -> {
			context.startActivity(new Intent(MainActivity.this, AddUsersActivity.class));
			dismissMorePopupDelayed();
		});
		videoCallItem = morePopupView.findViewById(R.id.video_call);
		// The video call shortcut is hidden when VoIP reports no video MCU support; its click
		// handler is still attached.
		if (!VoIpManager.getInstance().isSupportVideoMcu()){
			videoCallItem.setVisibility(View.GONE);
		}
		videoCallItem.setOnClickListener(v -> {
			AKeyChatUtils.prepareAVCall(MainActivity.this, null, true );
			dismissMorePopupDelayed();
		});
		akeyTeamItem = morePopupView.findViewById(R.id.akey_team);
		// Opens the web view with a fixed purpose value that the web view activity interprets.
		akeyTeamItem.setOnClickListener(v -> { Intent i = new Intent(context,WebViewActivity.class);
			i.putExtra("purpose", "0a9605c6e4f5d5b4");
			startActivity(i);

			dismissMorePopupDelayed();
		});
		popupRootView = morePopupView.findViewById(R.id.root_view);
		// Tapping the transparent area around the popup body closes it.
		popupRootView.setOnClickListener(v -> dismissMorePopupDelayed());
	}

	/**
	 * 初始化tab页
	 */
	private void initViewPager() {
		//remove old fragments first
		List<Fragment> oldFragments =getSupportFragmentManager().getFragments();
		// The FragmentManager can still hold fragments restored from saved state; each is removed
		// so only the fragments built below stay attached. Each removal is committed in its own
		// transaction.
		if (oldFragments!=null){
			for (Fragment f : oldFragments) {
				Logger.w(TAG,"we will remove old fragment:"+f);
				getSupportFragmentManager().beginTransaction().remove(f).commit();
			}
			Logger.i(TAG,"this for check whether fragment count is 0");
		}else {
			Logger.w(TAG,"there is nothing old fragment");
		}
		ArrayList<Fragment> fragments =new ArrayList<>();
		fragments.add(new SessionFragment());
		fragments.add(new ContactOrgArchFragment());
		// With news the tabs are message 0, contacts 1, news 2. Without news, newsTabIndex and
		// appTabIndex stay at their default 0, the same as messageTabIndex.
		if (AppConfigManager.isSupportNews()){
			messageTabIndex = 0;
			contactsTabIndex =1;
			newsTabIndex   =2;
			fragments.add(new ArticleListFragment());
			newsTabLayout.setVisibility(View.VISIBLE);
		}else {
			messageTabIndex = 0;
			contactsTabIndex =1;
		}
		// The app tab is always hidden here.
		appTabLayout.setVisibility(View.GONE);
		contentPager = (NonSwipeableViewPager) findViewById(R.id.fragment_container);
		// Keeps every page alive off screen (3 with news, 2 without), so switching tabs never
		// rebuilds a fragment.
		contentPager.setOffscreenPageLimit(fragments.size());
		contentPager.setSwipe(false);
		tabsAdapter = new TabsAdapter(getSupportFragmentManager(), fragments);
		contentPager.setAdapter(tabsAdapter);
		contentPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		contentPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Lifting a finger on the contacts tab broadcasts the sidebar reset. Returning
				// false leaves the touch for the pager to handle.
				if (motionEvent.getAction()== MotionEvent.ACTION_UP){
					if (currentTabIndex == 1){
						Logger.i(TAG,"MotionEvent.ACTION_UP");
						sendPageScrollBroadcast();
					}
				}
				return false;
			}
		});
		// Because currentTabIndex starts at -1, this first selection is not skipped as a repeat
		// and the message tab is styled.
		int selectedIndex = 0;

		selectTab(selectedIndex);
	}

	private SpringSystem springSystem = SpringSystem.create();

	/**
	 * Toggle the more popup window
	 */
	private void toggleMorePopup() {
		if (morePopupWindow == null) { // Initialize the more popup window
			initMorePopupItems();
			int mPopupDialogHeight = (getIBaseActivity().getScreenHeight() - ScreenUtils.getStatusBarHeight());
			morePopupWindow = new PopupWindow(morePopupView, ViewGroup.LayoutParams.MATCH_PARENT, mPopupDialogHeight, true);
			morePopupWindow.setTouchable(true);
			morePopupWindow.setOutsideTouchable(true);
			// A background drawable is set so that outside-touch dismissal works.
			morePopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
			// Restores the floating switch and the title text for the current tab. On the news tab
			// (with news supported) it shows the news heading; otherwise it shows the search hint.
			morePopupWindow.setOnDismissListener(() -> {
				AKeyManager.showSecModeSwitch(secModeButton);
				if (currentTabIndex!=MainActivity.this.newsTabIndex){
					MainActivity.this.setSearchHint();
				}else {
					//如果是新闻的话是另外一种布局
					if (AppConfigManager.isSupportNews()){
						MainActivity.this.searchTitleView.setText(R.string.news);
					}else {
						MainActivity.this.setSearchHint();
					}
				}
			});
		} else if (morePopupWindow.isShowing()) {
			morePopupWindow.dismiss();
			return;
		}
		// The negative y offset of one search-bar height places the popup over the title bar
		// instead of below it.
		morePopupWindow.showAsDropDown(searchTitleView, 0, -(searchTitleView.getHeight()));
		morePopupWindow.setAnimationStyle(0);
		View popupBodyView = morePopupView.findViewById(R.id.popup_body_view);
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		// Starts the popup body one full screen height above its place and springs it to 0
		// (tension 10, friction 5), so it drops in from the top.
		springAnimateView(popupBodyView, (float) -screenHeight, 0f, 10, 5);
	}

	/**
	 * 清除搜索栏因点击弹出框显示的文字
	 */
	private void clearSearchText(){

		searchTitleView.setText("");
		// Removes the search icon together with the text.
		searchTitleView.setCompoundDrawables(null,null,null,null);
	}
	/**
	 * 显示默认的搜索框
	 */
	private void setSearchHint(){
		searchTitleView.setText(getString(R.string.search));
		Drawable searchicon = context.getResources().getDrawable(R.drawable.search_new);
		// setCompoundDrawables draws with the drawable's current bounds, so they are set to its
		// minimum size first.
		searchicon.setBounds(0, 0, searchicon.getMinimumWidth(), searchicon.getMinimumHeight());
		searchTitleView.setCompoundDrawables(searchicon,null,null,null);
	}
	/**
	 * Animate the view with SpringSystem
	 *
	 * @param target   The target view
	 * @param startVal Start value
	 * @param endVal   End value
	 * @param tension  Spring tension value
	 * @param friction Spring friction value
	 */
	private void springAnimateView(final View target, float startVal, float endVal, double tension, double friction) {
		// Creates a new spring on each call and moves the target's translationY to each value the
		// spring reports until it settles at endVal.
		Spring spring = springSystem.createSpring();
		spring.setCurrentValue(startVal);
		spring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(tension, friction));
		spring.addListener(new SimpleSpringListener() {
			@Override
			public void onSpringUpdate(Spring spring) {
				target.setTranslationY((float) spring.getCurrentValue());
			}
		});
		spring.setEndValue(endVal);
	}

	/**
	 * Dismiss the more popup after delay 200ms
	 */
	private void dismissMorePopupDelayed() {
		// If the popup was never built, the delayed task does nothing.
		mainHandler.postDelayed(() -> {
			if (morePopupWindow != null) {
				morePopupWindow.dismiss();
			}
		}, 200);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with the menu closed: unless a call is active, the task moves to the background
		// instead of finishing. Security mode then closes under the same conditions as the
		// screen-off path. Back with the menu open: the menu toggles shut. Other keys go to the
		// superclass.
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && (slidingMenu == null || !slidingMenu.isMenuShowing())) {
			Logger.i("TAG", "key code back");
			if (NoticeManager.getInstance().getmCurrentCallUser() != null) {
				Logger.w(TAG, "there is a user is callling.");
			} else {
				//here we will turn the task to background
				moveTaskToBack(true);
				overridePendingTransition(0, 0);
				boolean needClose = AppConfigManager.getInstance().isSecurityAutoClose();
				if (needClose && AKeyManager.isSecurity() && AppConfigManager.getInstance().isSupportPlainMode()
						&& !(UserManager.getInstance().getCurrentUserMeObject() != null
						&& AKeyManager.getInstance().isBindABKey())) {
					DeactivatePasscodeTask task = new DeactivatePasscodeTask(context, success -> {
						if (success) {
							getIBaseActivity().showToast(getResources().getString(R.string.sec_mode_stop));
						}
					}, false);
					task.exec();
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK && (slidingMenu != null)) {
			slidingMenu.toggle();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;

	}

	/**
	 * Returns at once until the title views exist. "detached" hides the switch. Otherwise the icon
	 * is chosen by security mode when a working key exists, or the switch is hidden when none
	 * does, and the button is then passed to showSecModeSwitch.
	 */
	protected void refreshTitleBar() {
		if (searchTitleView==null){
			Logger.w(TAG,"view is empty--search");
			return;
		}
		boolean isSecurityMode = AKeyManager.isSecurity();
		String status = AKeyManager.getInstance().getAKeyStatus();
		if ("detached".equals(status)){
			secModeButton.setVisibility(View.GONE);
		}else {
			if (AKeyManager.getInstance().getWorkingAKey() == null){
				Logger.w(TAG,"working key is null");
				secModeButton.setVisibility(View.GONE);
			}else {
				if (isSecurityMode) {
					secModeButton.setBackgroundResource(R.drawable.main_akey_security);
				} else {
					secModeButton.setBackgroundResource(R.drawable.main_akey);
				}
			}
			//show the plain mode switch.
			AKeyManager.showSecModeSwitch(secModeButton);
		}
		// Colours the title bar for secure or plain mode. On N and above, the two-argument
		// getColor with a null theme is used.
		int normalColor;
		if (isSecurityMode) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				normalColor = getResources().getColor(R.color.sec_title_unpress, null);
			} else {
				normalColor = getResources().getColor(R.color.sec_title_unpress);
			}
			moreButton.setBackgroundResource(R.drawable.sec_title_selector);
			titleImage.setBackgroundColor(normalColor);
			searchTitleView.setBackgroundResource(R.drawable.sec_title_unpress);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				normalColor = getResources().getColor(R.color.unsec_title_unpress, null);
			} else {
				normalColor = getResources().getColor(R.color.unsec_title_unpress);
			}
			titleImage.setBackgroundColor(normalColor);
			moreButton.setBackgroundResource(R.drawable.unsec_title_selector);
			searchTitleView.setBackgroundResource(R.drawable.unsec_title_unpress);
		}
	}

	/**
	 * Starts at -1 so the first selectTab, even to index 0, is never treated as a repeat.
	 */
	private int currentTabIndex=-1;

	/**
	 * Ignores repeats. The branches are tested in order message, contacts, news, app, so an index
	 * shared by several fields takes the first branch; for example 0 always styles the message
	 * tab. Each branch sets all four icons and colours, highlighting only the target.
	 */
	public void doChange(int from, int to) {
		if (from == to) {
			return;
		}
		//如果当前是消息tab
		if (to==messageTabIndex){
			Drawable messageDrawable = context.getResources().getDrawable(R.drawable.mixin_se);
			messageDrawable.setBounds(0, 0, messageDrawable.getMinimumWidth(), messageDrawable.getMinimumHeight());

			Drawable contactDrawable = context.getResources().getDrawable(R.drawable.miyou);
			contactDrawable.setBounds(0, 0, contactDrawable.getMinimumWidth(), contactDrawable.getMinimumHeight());

			Drawable newsDrawable=context.getResources().getDrawable(R.drawable.ic_gray_news);
			newsDrawable.setBounds(0, 0, newsDrawable.getMinimumWidth(), newsDrawable.getMinimumHeight());

			Drawable appDrawable=context.getResources().getDrawable(R.drawable.ic_apps_gray);
			appDrawable.setBounds(0, 0, appDrawable.getMinimumWidth(), appDrawable.getMinimumHeight());

			messageTabText.setCompoundDrawables(null,messageDrawable,null,null);
			contactsTabText.setCompoundDrawables(null,contactDrawable,null,null);
			newsTabText.setCompoundDrawables(null,newsDrawable,null,null);
			appTabText.setCompoundDrawables(null,appDrawable,null,null);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				messageTabText.setTextColor(getResources().getColor(R.color.main_green, null));
				contactsTabText.setTextColor(getResources().getColor(R.color.gray, null));
				newsTabText.setTextColor(getResources().getColor(R.color.gray, null));
				appTabText.setTextColor(getResources().getColor(R.color.gray, null));
			} else {
				messageTabText.setTextColor(getResources().getColor(R.color.main_green));
				contactsTabText.setTextColor(getResources().getColor(R.color.gray));
				newsTabText.setTextColor(getResources().getColor(R.color.gray));
				appTabText.setTextColor(getResources().getColor(R.color.gray));
			}
			searchTitleView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
			setSearchHint();
		}
		//通讯录
		else if (to==contactsTabIndex){
			Drawable messageDrawable = context.getResources().getDrawable(R.drawable.mixin);
			messageDrawable.setBounds(0, 0, messageDrawable.getMinimumWidth(), messageDrawable.getMinimumHeight());

			Drawable contactDrawable = context.getResources().getDrawable(R.drawable.miyou_se);
			contactDrawable.setBounds(0, 0, contactDrawable.getMinimumWidth(), contactDrawable.getMinimumHeight());

			Drawable newsDrawable=context.getResources().getDrawable(R.drawable.ic_gray_news);
			newsDrawable.setBounds(0, 0, newsDrawable.getMinimumWidth(), newsDrawable.getMinimumHeight());

			Drawable appDrawable=context.getResources().getDrawable(R.drawable.ic_apps_gray);
			appDrawable.setBounds(0, 0, appDrawable.getMinimumWidth(), appDrawable.getMinimumHeight());

			messageTabText.setCompoundDrawables(null,messageDrawable,null,null);
			contactsTabText.setCompoundDrawables(null,contactDrawable,null,null);
			newsTabText.setCompoundDrawables(null,newsDrawable,null,null);
			appTabText.setCompoundDrawables(null,appDrawable,null,null);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			messageTabText.setTextColor(getResources().getColor(R.color.gray, null));
			contactsTabText.setTextColor(getResources().getColor(R.color.main_green, null));
			newsTabText.setTextColor(getResources().getColor(R.color.gray, null));
			appTabText.setTextColor(getResources().getColor(R.color.gray, null));} else
			{
				messageTabText.setTextColor(getResources().getColor(R.color.gray));
				contactsTabText.setTextColor(getResources().getColor(R.color.main_green));
				newsTabText.setTextColor(getResources().getColor(R.color.gray));
				appTabText.setTextColor(getResources().getColor(R.color.gray));
			}
			searchTitleView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
			setSearchHint();
		}else if (to==newsTabIndex) {
			Drawable messageDrawable = context.getResources().getDrawable(R.drawable.mixin);
			messageDrawable.setBounds(0, 0, messageDrawable.getMinimumWidth(), messageDrawable.getMinimumHeight());

			Drawable newsDrawable=context.getResources().getDrawable(R.drawable.ic_colored_news);
			newsDrawable.setBounds(0, 0, newsDrawable.getMinimumWidth(), newsDrawable.getMinimumHeight());

			Drawable contactDrawable = context.getResources().getDrawable(R.drawable.miyou);
			contactDrawable.setBounds(0, 0, contactDrawable.getMinimumWidth(), contactDrawable.getMinimumHeight());

			Drawable appDrawable=context.getResources().getDrawable(R.drawable.ic_apps_gray);
			appDrawable.setBounds(0, 0, appDrawable.getMinimumWidth(), appDrawable.getMinimumHeight());

			messageTabText.setCompoundDrawables(null,messageDrawable,null,null);
			contactsTabText.setCompoundDrawables(null,contactDrawable,null,null);
			newsTabText.setCompoundDrawables(null,newsDrawable,null,null);
			appTabText.setCompoundDrawables(null,appDrawable,null,null);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				messageTabText.setTextColor(getResources().getColor(R.color.gray, null));
				contactsTabText.setTextColor(getResources().getColor(R.color.gray, null));
				newsTabText.setTextColor(getResources().getColor(R.color.main_green, null));
				appTabText.setTextColor(getResources().getColor(R.color.gray, null));
			} else {
				messageTabText.setTextColor(getResources().getColor(R.color.gray));
				contactsTabText.setTextColor(getResources().getColor(R.color.gray));
				newsTabText.setTextColor(getResources().getColor(R.color.main_green));
				appTabText.setTextColor(getResources().getColor(R.color.gray));
			}
			// The news tab shows a centred heading without the search icon instead of the search
			// hint.
			clearSearchText();
			searchTitleView.setGravity(Gravity.CENTER);
			searchTitleView.setText(R.string.news);
		}else if (to==appTabIndex){
			Drawable messageDrawable = context.getResources().getDrawable(R.drawable.mixin);
			messageDrawable.setBounds(0, 0, messageDrawable.getMinimumWidth(), messageDrawable.getMinimumHeight());

			Drawable newsDrawable=context.getResources().getDrawable(R.drawable.ic_gray_news);
			newsDrawable.setBounds(0, 0, newsDrawable.getMinimumWidth(), newsDrawable.getMinimumHeight());

			Drawable contactDrawable = context.getResources().getDrawable(R.drawable.miyou);
			contactDrawable.setBounds(0, 0, contactDrawable.getMinimumWidth(), contactDrawable.getMinimumHeight());

			Drawable appDrawable=context.getResources().getDrawable(R.drawable.ic_apps_selected);
			appDrawable.setBounds(0, 0, appDrawable.getMinimumWidth(), appDrawable.getMinimumHeight());

			messageTabText.setCompoundDrawables(null,messageDrawable,null,null);
			contactsTabText.setCompoundDrawables(null,contactDrawable,null,null);
			newsTabText.setCompoundDrawables(null,newsDrawable,null,null);
			appTabText.setCompoundDrawables(null,appDrawable,null,null);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				messageTabText.setTextColor(getResources().getColor(R.color.gray, null));
				contactsTabText.setTextColor(getResources().getColor(R.color.gray, null));
				newsTabText.setTextColor(getResources().getColor(R.color.gray, null));
				appTabText.setTextColor(getResources().getColor(R.color.main_green, null));
			} else {
				messageTabText.setTextColor(getResources().getColor(R.color.gray));
				contactsTabText.setTextColor(getResources().getColor(R.color.gray));
				newsTabText.setTextColor(getResources().getColor(R.color.gray));
				appTabText.setTextColor(getResources().getColor(R.color.main_green));
			}
			searchTitleView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
			setSearchHint();
		}


	}

	/**
	 * Broadcast sent when a touch ends on the contacts tab.
	 */
	private void sendPageScrollBroadcast() {
		Intent intent = new Intent(Constants.resetSidebarAction);
		context.sendBroadcast(intent);
	}

	@Override
	public void onClick(View v) {
		if (v==messageTabLayout){
			selectTab(messageTabIndex);
		}else if (v ==contactsTabLayout){
			selectTab(contactsTabIndex);
		}else if (v==newsTabLayout){
			selectTab(newsTabIndex);
		}else if (v ==appTabLayout){
			selectTab(appTabIndex);
		}


	}

	/**
	 * setCurrentItem can re-enter here through onPageSelected. That inner call styles the tab and
	 * stores the index, so the outer doChange then sees from == to and returns.
	 */
	private void selectTab(int index) {
		contentPager.setCurrentItem(index);
		doChange(currentTabIndex,index);
		currentTabIndex=index;
	}

	/**
	 * Unread badge: zero or negative hides it, 5 shows "5", and 120 shows "99+". The count is
	 * joined with StringUtils2.getEmptyStr() to form the text.
	 */
	public void setMessagePaoPao(int count) {
		if (unreadPaoPaoText == null) {
			new Exception("check-your-code-pls").printStackTrace();
			return;
		}
		if (count <= 0 ) {
			unreadPaoPaoText.setVisibility(View.GONE);
		} else {
			Logger.d(TAG, "total unread message " + count);
			String text;
			if (count > 99) {
				text="99+";
			} else {
				text = count + StringUtils2.getEmptyStr();
			}
			unreadPaoPaoText.setText(text);
			unreadPaoPaoText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 更新未读通知的条数
	 */
	public void updateUnreadNotice(int totalCount,int unreadCount) {
		// Only acts when the view exists and the app is not in sign-up mode. Total 0 hides the
		// badge. Total 3 with 0 unread shows an 8 dp dot with no text. With 120 unread it shows
		// "99+" at 17 dp.
		if (noticeCountText != null) {
			Logger.i(TAG, "check notice count:" + totalCount +",add f:"+unreadCount);
			String text = null;
			int wh =ConvertUtils.dip2px(8);
			if (!AppConfigManager.getInstance().isSignUp()) {
				if (totalCount > 0) {
					noticeCountText.setVisibility(View.VISIBLE);
					if (unreadCount>0){
						if (unreadCount>99){
							text ="99+";
						}else {
							text ="" + unreadCount;
						}
						wh= ConvertUtils.dip2px(17);
					}
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)noticeCountText.getLayoutParams();
					params.width =wh;
					params.height =wh;
					noticeCountText.setText(text);
					noticeCountText.setLayoutParams(params);
				} else {
					noticeCountText.setVisibility(View.GONE);
				}
			}
		}
	}


	/**
	 * Hands a share intent from outside to AKeyChatUtils; a null intent is only logged.
	 */
	private void handleOutsideIntent(Intent intent){
		if (intent != null){
			Logger.i(TAG,"handle other intent:"+intent);
			AKeyChatUtils.handleOutsideIntent(intent,MainActivity.this);
		}else {
			Logger.i(TAG,"outside action is null");
		}
	}

	/**
	 * Ignores results other than RESULT_OK. The user is cloned before any change, so a failed
	 * server update can restore it. With no user available, nothing is processed.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (RESULT_OK != resultCode) {
			return;
		}
		User oldUser = null;
		if (currentUser != null) {
			oldUser = currentUser.clone();
		} else if (UserManager.getInstance().getUserMe() != null) {
			oldUser = UserManager.getInstance().getUserMe().clone();
		}
		if (oldUser == null) {
			return;
		}
		final String TEMP_IMAGE_PATH;
		switch (requestCode) {
			case 0:
				// Two reserved remark strings switch the "is_project_mode" flag in the
				// "simple_data" preferences instead of being saved as a remark.
				SharedPreferences sp = context.getSharedPreferences("simple_data", Context.MODE_PRIVATE);
				String remark = data.getStringExtra("remark");
				if ("*#*#debug#*#*".equals(remark)) {
					//enter project
					sp.edit().putBoolean("is_project_mode", true).apply();
					Toast.makeText(context, getString(R.string.enter_project_mode), Toast.LENGTH_SHORT)
							.show();
				} else if ("*#*#undebug#*#*".equals(remark)) {
					//exit project
					sp.edit().putBoolean("is_project_mode", false).apply();
					Toast.makeText(context, getString(R.string.exit_project_mode), Toast.LENGTH_SHORT)
							.show();
				} else {
					Logger.d(TAG, "mod remark result:" + remark);
					// Changes the shared user object right away, then posts the edit as type 2
					// with the pre-edit copy; onEventAsync sends it and restores the copy on
					// failure.
					UserManager.getInstance().getUserMe().setRemark(remark);
					Logger.d(TAG, "mod remark:" + UserManager.getInstance().getUserMe());
					EventBus.getDefault()
							.post(new ModifyUserInfoEvent(oldUser, 2));
				}
				break;
			case 1: // 修改所在地
				String location = data.getStringExtra("location");
				// Region edits are posted as type 3.
				UserManager.getInstance().getUserMe().setRegion(location);
				Logger.d(TAG, "mod region:" + UserManager.getInstance().getUserMe());
				EventBus.getDefault()
						.post(new ModifyUserInfoEvent(oldUser, 3));
				break;
			case 2: // 修改性别和名字
				String nickname = data.getStringExtra("nickname");
				String gender = data.getStringExtra("gender");
				// Nickname and gender edits are posted as type 4. An empty gender string keeps the
				// existing gender.
				UserManager.getInstance().getUserMe().setNickName(nickname);
				if (!gender.equals("")) {
					UserManager.getInstance().getUserMe().setGender(gender);
				}
				Logger.d(TAG, "mod nick:" + UserManager.getInstance().getUserMe());
				EventBus.getDefault()
						.post(new ModifyUserInfoEvent(oldUser, 4));
				break;
			case 3:
				// An image Uri returned here is cropped into the thumbnail temp path.
				if (data != null) {
					Uri uri = data.getData();
					String filePath = getAvatarThumbPath();
					AKeyChatUtils.crop(uri, Uri.fromFile(new File(filePath)),MainActivity.this);
				}
				break;
			case 4:
				// Reads the shot image through the FileProvider and crops it into the origin temp
				// path; no Uri means no crop.
				Uri uri = AKeyChatUtils.getUriByFileProvider(this,new File(FileUtils.getShotAvatarTempImageName(AppConfigManager.getInstance().getUsername())));
				if (uri != null) {
					Logger.i(TAG,"crop :"+uri.toString());
					String filePath = getAvatarOriginPath();
					cropOutputUri =  Uri.fromFile(new File(filePath));
					AKeyChatUtils.crop(uri,cropOutputUri,MainActivity.this);
				}
				break;
			case 5:
				Bitmap image_th = null;
				// With no data intent, the crop output is read from the temp file it was written to.
				Uri picPathUri = data != null ? data.getData() : null;
				{
					Logger.i(TAG,"string uri :"+picPathUri);
					// A returned Uri is read as a file path, and the same bitmap serves as both
					// full image and thumbnail. Otherwise the crop file is scaled to 100x100, or,
					// if it is missing, a 100x100 thumbnail is made from avatarTempPath.
					if (picPathUri != null) {
						String picPathStr = picPathUri.getEncodedPath();
						image_th =FileUtils.readBitmapFromLocalFile(picPathStr);
						avatarBitmap = image_th;
					} else {
						String tmp = getAvatarThumbPath();
						if (!FileUtils.checkPathValid(tmp)) {
							Logger.w(TAG,"file not exist");
							image_th = BitmapUtils.getImageThumbnail(avatarTempPath, 100, 100);
							avatarBitmap = image_th;
						} else {
							image_th = BitmapUtils.getBitMapFromUri(Uri.fromFile(new File(tmp)));
							avatarBitmap = BitmapUtils.zoomBitmap(image_th, 100, 100);
						}
					}
					Bitmap image = image_th;
					// The full image and the thumbnail are written as lossless PNGs to the origin
					// temp path and a separate thumbnail temp name, which are then uploaded.
					TEMP_IMAGE_PATH = getAvatarOriginPath();
					String thumbImagePath = FileUtils.getAvatarTempImageNameForThumb();

					originAvatarFile = new File(TEMP_IMAGE_PATH);
					thumbAvatarFile = new File(thumbImagePath);

					try {
						originAvatarStream = new FileOutputStream(originAvatarFile);
						thumbAvatarStream =  new FileOutputStream(thumbAvatarFile);
						image.compress(Bitmap.CompressFormat.PNG, 100, originAvatarStream);
						avatarBitmap.compress(Bitmap.CompressFormat.PNG, 100, thumbAvatarStream);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						EventBus.getDefault().post(new ModifyUserInfoResultEvent(false, 1, null));
						return;
					} catch (Exception e) {
						e.printStackTrace();
						EventBus.getDefault().post(new ModifyUserInfoResultEvent(false, 1, null));
						return;
					} finally {
						if (originAvatarStream != null) {
							try {
								originAvatarStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if (thumbAvatarStream != null) {
							try {
								thumbAvatarStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// Index 0 is the origin file and index 1 the thumbnail; the uploader sends both.
				avatarUris = new Uri[2];
				avatarUris[0] = Uri.fromFile(originAvatarFile);
				avatarUris[1] = Uri.fromFile(thumbAvatarFile);
				createProgressDialog();
				// A separate clone is captured for the callbacks so later edits do not change the
				// snapshot.
				final User oldUserF = oldUser.clone();
				DualFileUploader uploader = new DualFileUploader(context, avatarUris, new UploadCallback() {
					// Ensures one failure event per upload, even if both files fail.
					boolean failureReported = false;
					@Override
					public void onSuccess(String requestCode, String url) {
						// The dialog closes on the first success reported, even before the second
						// file finishes.
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						if (requestCode == null)
							return;
						if (requestCode.equals("numorder_1")) {
							originAvatarUrl = url;
							Logger.i(TAG,"get uplaod avatar origin url:"+url);
							originAvatarUploaded = true;
						} else if (requestCode.equals("numorder_2")) {
							Logger.i(TAG,"get uplaod avatar thumb url:"+url);
							thumbAvatarUrl = url;
							thumbAvatarUploaded = true;
							// The new avatar is applied only when numorder_1 is reported before
							// numorder_2. The thumbnail result then posts type 1 with the URLs and
							// bitmap, and removes the temp files and paths.
							if (originAvatarUploaded && thumbAvatarUploaded) {
								UserManager.getInstance().getUserMe().setHeadImgOrignal(originAvatarUrl);
								UserManager.getInstance().getUserMe().setHeadImgThumb(thumbAvatarUrl);
								UserManager.getInstance().getUserMe().setHeadImg(avatarBitmap);
								EventBus.getDefault()
										.post(new ModifyUserInfoEvent(oldUserF, 1));
								//reset origin and thumb avatar file temp path
								originAvatarFile.delete();
								avatarTempPath = null;
								avatarThumbTempPath = null;
								thumbAvatarFile.delete();

							}
							// Both flags are reset after every thumbnail result, whether or not
							// the avatar was applied.
							originAvatarUploaded = false;
							thumbAvatarUploaded = false;
						}
					}

					@Override
					public void onFailure(Exception error) {
						if (error != null)
							error.printStackTrace();
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						originAvatarUploaded = false;
						thumbAvatarUploaded = false;
						//delete origin and thumb avatar temp files
						originAvatarFile.delete();
						thumbAvatarFile.delete();
						//report the failure only once
						if (!failureReported) {
							EventBus.getDefault().post(new ModifyUserInfoResultEvent(false, 1, null));
							failureReported = true;
						}
					}

					@Override
					public void onProcess(long loaded, long total) {
						// The dialog first appears on the first progress report; later reports
						// only log.
						Logger.i(TAG, "onProgress......");

						if (progressDialog != null && !progressDialog.isShowing()) {
							progressDialog.show();
						}
					}
				});
				uploader.exec();
				break;
			// Passcode entry: result 1 means setup failed, 2 is a network failure, and 3 turns the
			// mode on and re-runs intent handling.
			case 40:
				String passcode = data.getStringExtra("passcode");
				new ActivateAKeyPasscodeTask(context, "akey.passcode.secmode", result -> {
					switch (result){
						case 1:
							MainActivity.this.getIBaseActivity().showToast(getString(R.string.setup_passcode_failed));
							break;
						case 2:
							MainActivity.this.getIBaseActivity().showToast(getString(R
									.string
                                    .security_switch_fail_for_net_err));
							break;
						case 3:
							MainActivity.this.handleIntentAction();
							MainActivity.this.getIBaseActivity().showToast(getString(R.string.sec_mode_running));
							break;
						default:
							break;
					}
				}).exec(passcode);
				break;
			// Request 52 from myAsimIdClickListener. A non-empty new id updates the menu, the
			// cached user and the shared user, and posts "update.akeyid". When sharing was asked
			// for, the share starts with the asimId field even if no new id came back.
			case REQUEST_CODE_FOR_ASIMID:
				asimId = data.getStringExtra("modify_asim_id");
				boolean shareAsimId = data.getBooleanExtra("share_asim_id",false);
				if (!TextUtils.isEmpty(asimId)) {
					Logger.d(TAG, "asim_id :" + asimId);
					if (shareAsimId){
						userAsimIdMenuText.setText(getString(R.string.share_asim));
					}else {
						userAsimIdMenuLayout.setVisibility(View.GONE);
					}
					userAsimIdText.setText(asimId);
					EventBus.getDefault().post(new EventMessage("update.akeyid"));
					currentUser.setAkeyId(asimId);
					UserManager.getInstance().getUserMe().setAkeyId(asimId);
					Toast.makeText(context, getResources().getString(R.string.set_asimid_ok),
							Toast.LENGTH_SHORT)
							.show();
				}
				if (shareAsimId){
					new ShareUtils(MainActivity.this,context).startShare(true,asimId);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Creates the thumbnail temp path on first use and reuses it until an upload success clears
	 * it.
	 */
	private String getAvatarThumbPath(){
		if (avatarThumbTempPath == null){
			avatarThumbTempPath = FileUtils.getAvatarTempImageNameForThumb();
		}
		return avatarThumbTempPath;
	}

	/**
	 * Origin temp path, named for the current username and reused until an upload success clears
	 * it.
	 */
	private String getAvatarOriginPath(){
		if (avatarTempPath == null){
			avatarTempPath = FileUtils.getAvatarTempImageName(AppConfigManager.getInstance().getUsername());
		}
		return avatarTempPath;
	}

	/**
	 * Refreshes my user info in the sliding menu.
	 */
	public void refreshMyInfoView() {
		// Needs the sliding menu built. Falls back to the locally stored user for the configured
		// username. If both are missing, it posts UserMeMissingEvent and leaves the panel as it
		// is.
		if (slidingMenu == null) {
			Logger.w(TAG, "menu is null,give up refresh my info view");
			return;
		}
		currentUser = UserManager.getInstance().getUserMe();
		if (currentUser == null) {
			Logger.w(TAG, "getUserMe is null so need not update my info.");
			currentUser = UserManager.getInstance().getLocalUserMe(AppConfigManager.getInstance().getUsername());
			if (currentUser == null) {
				Logger.w(TAG, " dbUser is null so need not update my info.");
				EventBusUtils.sendEvent(new UserMeMissingEvent());
				return;
			}
		}

		if (currentUser.getNickName() == null) {
			userNicknameText.setVisibility(View.GONE);
		} else {
			String nickname = currentUser.getNickName();
			if (userNicknameText != null) {
				userNicknameText.setText(nickname);
			} else {
				Logger.w(TAG, "my nick name txt is null ,so pls check your code");
			}
			// Grey text marks the nickname as not editable when basic-info editing is forbidden.
			userNicknameText.setTextColor(getResources().getColor(AppConfigManager.getInstance().isForbiddenModifyBasicInfo() ? R.color.slidingview_myinfo_text_unmodifiable : R.color.transparent_white));
		}
		Drawable sexDrawable = null;
		// No gender means no icon. A gender equal to the Female value shows the female icon; any
		// other value shows the male icon.
		if (currentUser.getGender() == null) {
			userNicknameText.setCompoundDrawables(null, null, null, null);
		} else {
			Drawable male = this.getResources().getDrawable(R.drawable.ic_male_white);
			male.setBounds(0, 0, male.getMinimumWidth(), male.getMinimumHeight());
			Drawable female = this.getResources().getDrawable(R.drawable.ic_female_white);
			female.setBounds(0, 0, female.getMinimumWidth(), female.getMinimumHeight());
			if (currentUser.getGender().equals(Akeychat.Sex.Female.toString())) {
				sexDrawable = female;
			} else {
				sexDrawable = male;
			}
		}
		if (currentUser != null) {
			asimId = currentUser.getAkeyId();
			// A set id offers sharing and is shown greyed; no id offers setting one.
			if (!TextUtils.isEmpty(asimId)) {
				if (asimId.length() > 0) {
					userAsimIdMenuText.setText(getString(R.string.share_asim));
					userAsimIdText.setText(asimId);
					userAsimIdText.setTextColor(getResources()
							.getColor(R.color.slidingview_myinfo_text_unmodifiable));
				}
			} else {
				userAsimIdMenuText.setText(getString(R.string.click_can_set_akey_id));
				userAsimIdText.setText(getString(R.string.asimid_not_set));
				userAsimIdText.setTextColor(getResources().getColor(R.color.transparent_white));
			}
		}
		// The organisation line is hidden here; refreshOrgName sets its text.
		myOrgNameText.setVisibility(View.GONE);
		if (!StringUtils2.isEmptyString(currentUser.getRemark())) {
			userRemarkText.setText(currentUser.getRemark());
		} else {
			userRemarkText.setText(getString(R.string.remark_not_set));
		}
		if (!StringUtils2.isEmptyString(currentUser.getRegion())) {
			userLocationText.setText(currentUser.getRegion());
		} else {
			userLocationText.setText(getString(R.string.location_not_set));
		}
		sexIconImage.setImageDrawable(sexDrawable);

		// Phone number taken from the account name, followed by the contact name in brackets when
		// one exists.
		String cellPhone = StringUtils2.getCellphoneByName(currentUser.getName());
		if (currentUser.getContactName() != null) {
			cellPhone = cellPhone + getString(R.string.left_bracket) + currentUser.getContactName() +
					getString (R.string.right_bracket);
		}
		userCellphoneText.setText(cellPhone);
		AvatarManager.getInstance().displayUserAvatar(currentUser, userAvatarImage);
		String labelStr = currentUser.getFormatLabel();
		// An empty label shows the "not set" text in grey.
		if (labelText!=null){
			if (!TextUtils.isEmpty(labelStr)){
				labelText.setText(labelStr);
				labelText.setTextColor(getResources().getColor(R.color.transparent_white));
			}else {
				labelText.setText(getString(R.string.label_un_set));
				labelText.setTextColor(getResources().getColor(R.color.slidingview_myinfo_text_unmodifiable));
			}
		}
 }

	/**
	 * Builds a new dialog on each call, replacing the previous reference.
	 */
	public void createProgressDialog() {
		progressDialog = new LoadingDialog(context);
		progressDialog.setHintText(getResources().getString(R.string.avatar_uploading));
	}

	public void closeProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * LoginDialogHost query; this screen always answers true.
	 */
	@Override public boolean isLoginSuccessViewVisible() {

		return true ;
	}
	/**
	 * Shows the organisation display name, or the "not set" text, coloured like the nickname by
	 * the edit permission.
	 */
	private void refreshOrgName(User user){
		if (user == null){
			Logger.w(TAG,"org bean is null");
			return;
		}
		String org_name = user.getOrgDisplayName();
		if (myOrgNameText != null){
			//if not empty,we show the org name,otherwise we show un-set
			if (!TextUtils.isEmpty(org_name)){
				myOrgNameText.setText(org_name);
			}else {
				myOrgNameText.setText(getString(R.string.org_un_set));
			}
			myOrgNameText.setTextColor(getResources().getColor(AppConfigManager.getInstance().isForbiddenModifyBasicInfo() ? R.color.slidingview_myinfo_text_unmodifiable : R.color.transparent_white));
		}

	}
	/**
	 * Null until initSlidingMenu runs; the receiver checks it before refreshing the profile.
	 */
	View slideMenuView;
	private View nicknameLayout;
	/**
	 * Runs on an EventBus background thread, because updateUserPublicInfo is a blocking server
	 * call. A null response puts the pre-edit user back as user-me. Either outcome is posted as
	 * ModifyUserInfoResultEvent, and then "update.info" is sent.
	 */
	public void onEventAsync(ModifyUserInfoEvent event){
		//refresh user public info result
		User oldUser = event.oldUser;
		User currentUser = UserManager.getInstance().getUserMe();
		if (oldUser == null || currentUser == null){
			Logger.w(TAG,"a user is null,old:"+oldUser+",new :"+currentUser);
			return;
		}
		Akeychat.UserPublicSetResponse userPublicSetResponse = UserManager.getInstance().updateUserPublicInfo(currentUser, event.modifyType, null);
		//if null,we will restore the old user to global
		if (userPublicSetResponse==null){
			UserManager.getInstance().setUserMe(oldUser);
			EventBusUtils.sendEvent(new ModifyUserInfoResultEvent(false,event.modifyType,null));
		} else {
			EventBusUtils.sendEvent(new ModifyUserInfoResultEvent(true,event.modifyType,userPublicSetResponse));
		}
		//send the notify
		try {
			EventBusUtils.sendEvent(new EventMessage("update.info"));
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * 接收到app 更新的event
	 * @param event
     */
	public void onEventMainThread(AppUpdateEvent event){
		// Manual checks are ignored. Other types create the helper once and store the check
		// result, but only AUTO_CHECK closes the progress dialog and opens the upgrade dialog.
		Logger.i(TAG,"receive new app event:");
		String event_type = event.type;
		if (AppUpdateEvent.MANUAL_CHECK.equals(event_type)){
			Logger.w(TAG,"do not handle this event in here");
		}else {
			if (upgradeDialog == null) {
				upgradeDialog = new UpgradeDialogHelper(MainActivity.this.getIBaseActivity());
			}
			upgradeDialog.setmCheckBean(event.checkBean);
			if (!AppUpdateEvent.AUTO_CHECK.equals(event.type)){
				Logger.w(TAG,"only handle auto check event");
			}else {
				getIBaseActivity().dismissPGDialog();
				upgradeDialog.init(false);
			}
		}
	}
	public void onEventMainThread(DownloadEvent event){
		// Download progress reaches the upgrade dialog only once it has been created.
		if (upgradeDialog != null){
			upgradeDialog.handleDownloadProgressEvent(event);
		}
	}

	/**
	 * The dialog is built once and shared with showUpgradeHintDialog, so the buttons set by
	 * whichever call comes first stay; later calls only change title and message. Here both
	 * dismissal and OK start the exit thread.
	 */
	@Override
	public void showLoginResultDialog(String message){
		if (loginResultDialog == null){
			loginResultDialog = new ConfirmDialog(MainActivity.this);
			loginResultDialog.setCanceledOnTouchOutside(false);
			loginResultDialog.setOnDismissListener(dialog -> {
				SecurityExitThread thread = new SecurityExitThread(MainActivity.this, 8, false,true,true);
				thread.start();
			});
			loginResultDialog.setPositiveButton(getString(R.string.ensure), v -> {
				SecurityExitThread thread = new SecurityExitThread(MainActivity.this, 8, false,true,true);
				thread.start();
			});
		}
		loginResultDialog.setTitle(AKApplication.getAppName());
		loginResultDialog.setMessage(message);
		loginResultDialog.show();
	}

	/**
	 * When created here, OK opens the about page to check the app version, while Exit or any
	 * dismissal starts the exit thread.
	 */
	@Override
	public void showUpgradeHintDialog(String message){
		if (loginResultDialog == null){
			loginResultDialog = new ConfirmDialog(MainActivity.this);
			loginResultDialog.setCanceledOnTouchOutside(false);
			loginResultDialog.setOnDismissListener(dialog -> {
				SecurityExitThread thread = new SecurityExitThread(MainActivity.this, 8, false,true,true);
				thread.start();
			});
			loginResultDialog.setPositiveButton(getString(R.string.ensure), v -> {
				//open the about app page for upgrade
				Intent about =new Intent(MainActivity.this, AboutAPPActivity.class);
				about.putExtra("purpose", "check_app_ver");
				startActivity(about);
			});
			loginResultDialog.setNegativeButton(getString(R.string.exit), v -> {
				SecurityExitThread thread = new SecurityExitThread(MainActivity.this, 8, false,true,true);
				thread.start();
			});
		}
		loginResultDialog.setTitle(AKApplication.getAppName());
		loginResultDialog.setMessage(message);
		loginResultDialog.show();
	}
	@Override
	public void dismissLoginResultDialog(){
		if (loginResultDialog != null){
			loginResultDialog.dismiss();
		}
	}

	/**
	 * Locks or unlocks sliding; the menu must already be built by onResume.
	 */
	public void onEventMainThread(SlidingMenuLockEvent event){
		if (event.locked){
			slidingMenu.setSlidingEnabled(false);
		}else {
			slidingMenu.setSlidingEnabled(true);
		}
	}

	/**
	 * Closes the upload dialog first, even for a null event. On success it stores the server
	 * version code, caches the avatar, commits user-me, records the sync version and refreshes the
	 * panel. On failure, type 1 shows the avatar message and any other type the general one.
	 */
	public void onEventMainThread(ModifyUserInfoResultEvent event){
		closeProgressDialog();
		if (event == null){
			return;
		}
		//update user me
		int modifyType = event.modifyType;
		if (event.success){
			//refresh ui
			User user =UserManager.getInstance().getUserMe();
			if (user == null){
				Logger.w(TAG,"user is null cancel");
			}else {
				user.setVersionCode(event.response.getVersioncode());
				//cache the avatar before setting user me
				AvatarManager.getInstance().addAvatarDataIntoMap(user.getHeadImgThumb(),user.getHeadImg());
				UserManager.getInstance().setUserMe(user);
				SyncManager.getSingleton().updateSyncInfo("my_public_info", user.getVersionCode());
				refreshMyInfoView();

			}
		}else {
			if (modifyType == 1){
				EventBusUtils.sendEvent(ToastEvents.newToastEvent(getString(R.string.update_avatar_fail)));
			}else {
				EventBusUtils.sendEvent(ToastEvents.newToastEvent(getString(R.string.update_user_me_fail)));
			}
		}
	}


	/**
	 * Shows the notice badge as a plain 8 dp dot; the view is looked up again if needed.
	 */
	public void onEventMainThread(NoticeHintEvent event){
		if (noticeCountText == null){
			noticeCountText = (TextView) findViewById(R.id.tv_notice_count);
		}
		if (event.showHint){
			int wh =ConvertUtils.dip2px(8);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)noticeCountText.getLayoutParams();
			params.width=wh;
			params.height=wh;
			noticeCountText.setLayoutParams(params);
			noticeCountText.setVisibility(View.VISIBLE);
		}else {
			noticeCountText.setVisibility(View.GONE);
		}
	}

	public void onEventMainThread(AbKeyClosedEvent event){
		refreshTitleBar();
	}


	public void onEventMainThread(PublicInfoUpdatedEvent event){
		refreshMyInfoView();
	}

	/**
	 * Hands every login result to the handler created in initViews.
	 */
	public void onEventMainThread(LoginResult event){
		loginResultHandler.handleLoginResult(event);
	}

	/**
	 * Only this user's own organisation event with a non-null bean refreshes the name, which is
	 * read from currentUser and not from the event.
	 */
	public void onEventMainThread(OrgBeanEvent event){
		if (event.orgBean == null){
			Logger.w(TAG,"illegal org bean");
		}else {
			if (event.type != OrgBeanEvent.TYPE_MY_ORG){
				Logger.w(TAG,"not my event");
				return;
			}
			refreshOrgName(currentUser);
		}
	}

	/**
	 * Request code for ModifyAsimIdActivity, handled by the matching case in onActivityResult.
	 */
	private static final int REQUEST_CODE_FOR_ASIMID = 52;

	@Override public void showToast(String s) {
		getIBaseActivity().showToast(s);
	}

	/**
	 * Without an id, opens ModifyAsimIdActivity with the user's JID for a result under code 52.
	 * With an id, shares the asimId field filled by refreshMyInfoView.
	 */
	View.OnClickListener myAsimIdClickListener = view -> {
		String localAkeyId = null;
		User me = UserManager.getInstance().getUserMe();
		if (me != null) {
			localAkeyId = me.getAkeyId();
		} else {
			Logger.e(TAG, "click my asim id but me is null");
			return;
		}
		if (localAkeyId == null || localAkeyId.length() <= 0) {
			final Intent intent = new Intent(context, ModifyAsimIdActivity.class);
			intent.putExtra("user_jid", UserManager.getInstance().getUserMe().getJID());
			startActivityForResult(intent, REQUEST_CODE_FOR_ASIMID);
		} else {
			new ShareUtils(MainActivity.this,context).startShare(true,asimId);
		}
	};
}
