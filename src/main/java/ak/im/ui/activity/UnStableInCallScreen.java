/*
 * Shows the call screen for an "unstable" chat call, driven by a UnStableCallInfo extra whose
 * state string picks the layout and status text, and decides whether the screen stays open.
 * onCreate binds the views, handles the launching intent and then binds to AKCoreService. The
 * accept, reject and cancel buttons act only after onServiceConnected has stored the
 * IUnStableCallService proxy. Later state changes arrive through onNewIntent and pass through the
 * same handleIntent. Each handled intent takes a screen wake lock and unlocks the keyguard; the
 * wake lock is released again before handleIntent returns, and onStop relocks the keyguard.
 */
package ak.im.ui.activity;

import ak.aidl.IUnStableCallService;
import app.im.R;
import app.im.module.UnStableCallInfo;
import app.im.module.User;
import app.im.sdk.manager.AvatarManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.UnStableChatManager;
import app.im.sdk.manager.NoticeManager;
import ak.im.service.AKCoreService;
import app.utils.AKeyChatUtils;
import app.utils.KeyguardHelper;
import app.utils.Logger;
import ak.view.CircleImageView;

import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class UnStableInCallScreen  extends OldActivity
{

	private Button mCallingCancelButton = null;
	private LinearLayout mCalledLayout = null;
	private Button mRejectButton = null;
	private Button mAcceptButton = null;
	private TextView mCallStatusText = null;
	private CircleImageView mUserAvatarImage = null;
	private CircleImageView mMeAvatarImage = null;
	private TextView mUserNicknameText = null;
	private User mRemoteUser = null;
	private String mCallState = null;
	/**
	 * Chat ID taken from the first valid intent; later intents are compared against it to tell an
	 * update of the same call from a different call.
	 */
	private String mUnStableChatID = null;
	private int counter = 0;
	private PowerManager.WakeLock wakeLock;
	protected IUnStableCallService coreService = null;
	/**
	 * Set only in onServiceConnected and not cleared on disconnect, so the button handlers also
	 * check coreService for null.
	 */
	protected boolean serviceBound = false;
	private KeyguardHelper keyguardHelper;
	/**
	 * Turns the binder into the AIDL proxy; a disconnect clears only coreService, which makes
	 * hangUp and acceptCall do nothing until the service reconnects.
	 */
	protected ServiceConnection serviceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			Logger.i("UnStableInCallScreen", "connect asimcoreservice  OK");
			UnStableInCallScreen.this.coreService = IUnStableCallService.Stub.asInterface(binder);
			UnStableInCallScreen.this.serviceBound = true;
		}

		public void onServiceDisconnected(ComponentName name)
		{
			UnStableInCallScreen.this.coreService = null;
		}
	};

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// show over the lock screen and turn the screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.unstablechat_call);
		bindViews();
		// The intent is handled before the service is bound, so at this point the buttons cannot
		// yet reach the service.
		handleIntent(getIntent());
		Intent serviceIntent = new Intent();
		serviceIntent.setClass(this.context, AKCoreService.class);
		// Setting the package keeps the bind intent limited to this app.
		serviceIntent.setPackage(getPackageName());
		bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
	}
	/**
	 * Builds three animators that each run 1.0 to 0.3 to 1.0 over 750 ms forever, with start
	 * delays of 120, 240 and 360 ms so they pulse one after another; the caller has to start them.
	 */
	public ArrayList<ValueAnimator> onCreateAnimators()
	{
		ArrayList<ValueAnimator> animators = new ArrayList<>();
		int[] startDelays = { 120, 240, 360 };
		for (int i = 0; i < 3; i++)
		{
			ValueAnimator animator = ValueAnimator.ofFloat(new float[] { 1.0F, 0.3F, 1.0F });
			animator.setDuration(750L);
			animator.setRepeatCount(ValueAnimator.INFINITE);
			animator.setStartDelay(startDelays[i]);
			animators.add(animator);
		}
		return animators;
	}
	private void bindViews()
	{
		this.mCallingCancelButton = ((Button)findViewById(R.id.calling_cancel_btn));
		this.mCalledLayout = ((LinearLayout)findViewById(R.id.called_layout));
		this.mRejectButton = ((Button)findViewById(R.id.reject_btn));
		this.mAcceptButton = ((Button)findViewById(R.id.accept_btn));
		this.mCallStatusText = ((TextView)findViewById(R.id.call_status_txt));
		this.mMeAvatarImage = ((CircleImageView)findViewById(R.id.me_avatar_img));
		this.mUserAvatarImage = ((CircleImageView)findViewById(R.id.user_avatar_img));
		this.mUserNicknameText = ((TextView)findViewById(R.id.user_nickname_txt));

		// Reject and cancel both hang up; handleIntent decides which of the two is visible.
		this.mRejectButton.setOnClickListener(view -> hangUp());

		this.mCallingCancelButton.setOnClickListener(view -> hangUp());

		this.mAcceptButton.setOnClickListener(view -> acceptCall());
	}
	private void handleIntent(Intent intent)
	{
		// With no intent there is no call to show, so the lock is dropped and the screen closes
		// with a toast.
		if (intent == null)
		{
			Logger.i("UnStableInCallScreen", "intent is null");
			if (this.wakeLock != null)
				if (this.wakeLock.isHeld())
					this.wakeLock.release();
			getIBaseActivity().showToast(getResources().getString(R.string.unstablechatcall_state_null));
			finish();
			return;
		}
		// The lock is not reference counted, so repeated acquires over several onNewIntent calls
		// are freed by a single release.
		if (this.wakeLock == null)
		{
			this.wakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "UnStableInCallScreen");
			this.wakeLock.setReferenceCounted(false);
			this.wakeLock.acquire();
		} else {
			this.wakeLock.acquire();
		}

		// The helper is created once and then reused; the keyguard is unlocked again on every
		// intent.
		if (null == this.keyguardHelper) {
			this.keyguardHelper = KeyguardHelper.getKeyguardManager(this);
			this.keyguardHelper.unlock();
		}else {
			this.keyguardHelper.unlock();
		}

		UnStableCallInfo callInfo = intent.getParcelableExtra("unstablecallinfo_key");
		// An incomplete call info returns without finishing, so the screen keeps whatever it
		// showed before.
		if ((callInfo == null) || ((callInfo != null) && (callInfo.getJID() == null)) || ((callInfo != null) && (callInfo.getState() == null)))
		{
			Logger.i("UnStableInCallScreen", "mUnStableCallInfo is null");
			if ((this.wakeLock != null) && (this.wakeLock.isHeld()))
				this.wakeLock.release();
			return;
		}
		// When the chat ID differs from the stored one, this instance finishes and relaunches
		// itself with the new call info. The rest of this method still runs on the finishing
		// instance.
		if (this.mUnStableChatID == null) {
			this.mUnStableChatID = callInfo.getUnStableChatID();
			Logger.d("UnStableInCallScreen", "when oncreate ,this code will be executed");
		} else if (this.mUnStableChatID.equals(callInfo.getUnStableChatID())) {
			Logger.d("UnStableInCallScreen", "when activity is exist,onNewIntent will be executed,unstableChatID is the same,this code will executed");
		} else {
			Logger.d("UnStableInCallScreen", "when activity is exist,onNewIntent will be executed,unstableChatID is not the same,this code will executed to make sure that the activity view is now unstableChatID's view");
			finish();
			Intent restartIntent=new Intent();
			restartIntent.setClass(this.context,UnStableInCallScreen.class);
			restartIntent.putExtra("unstablecallinfo_key", callInfo);
			restartIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(restartIntent);
		}
		this.mCallState = callInfo.getState();
		// The peer is looked up only among contacts. If it is not found, the final else clears
		// notifications and closes the screen.
		this.mRemoteUser = UserManager.getInstance().getUserIncontacters(callInfo.getJID());
		if ((this.mCallState != null) && (this.mRemoteUser != null))
		{
			AvatarManager.getInstance().displayUserAvatar(this.mRemoteUser, this.mUserAvatarImage);
			AvatarManager.getInstance().displayUserAvatar(UserManager.getInstance().getUserMe(), this.mMeAvatarImage);
			this.mCallStatusText.setText(getStateText(this.mCallState, this));
			// An incoming invite posts a notification and starts a 30 s timeout thread, with this
			// user as from and the caller as to. Each such intent starts a new thread.
			if ("callstate_recvinvite".equals(this.mCallState)) {
				NoticeManager.getInstance().dispatchUnStableInCallNotify(callInfo);
				new Thread(new AcceptTimeoutTask(UserManager.getInstance().getUserMe().getJID(), callInfo.getJID(), callInfo.getUnStableChatID())).start();
			}
			// Outgoing states show only the cancel button, and only "callstate_calling" posts a
			// notification.
			if (("callstate_calling".equals(this.mCallState)) || ("callstate_sendinvite_ok".equals(this.mCallState)) || ("callstate_recvring".equals(this.mCallState)))
			{
				if ("callstate_calling".equals(this.mCallState)) {
					NoticeManager.getInstance().dispatchUnStableInCallNotify(callInfo);
				}
			
				this.mCallingCancelButton.setVisibility(View.VISIBLE);
				this.mCalledLayout.setVisibility(View.GONE);
			}
			else if (("callstate_recvbusy".equals(this.mCallState)) || ("callstate_recvrefuse".equals(this.mCallState)) || ("callstate_recvcancle".equals(this.mCallState)) || ("callstate_canncle".equals(this.mCallState)) || ("callstate_recvring_outtime".equals(this.mCallState)) || ("callstate_sendcancle_ok".equals(this.mCallState)) || ("callstate_sendcancle_err".equals(this.mCallState)) || ("callstate_recvaccept".equals(this.mCallState)) || ("callstate_sendaccept_ok".equals(this.mCallState)) || ("callstate_sendaccept_err".equals(this.mCallState)))
			{
				// The call has ended or been answered. Notifications are cleared, an accept from
				// either side opens the chat, and the screen closes after 1 s so the status text
				// stays readable.
				NoticeManager.getInstance().clearUnstableAndUCallMessageNotify();
				// an accept, ours or the peer's, opens the chat
				if ("callstate_recvaccept".equals(this.mCallState) || "callstate_sendaccept_ok".equals(this.mCallState)) {
					AKeyChatUtils.startChatActivity(this, callInfo.getJID(), null, "unstable");
				}
				finishAfterDelay(1000L);
				if ((this.wakeLock != null) && (this.wakeLock.isHeld()))
					this.wakeLock.release();
				return;
			} else if ("callstate_recvinvite".equals(this.mCallState)) {
				this.mCallingCancelButton.setVisibility(View.GONE);
				this.mCalledLayout.setVisibility(View.VISIBLE);
			}

			if ((this.wakeLock != null) && (this.wakeLock.isHeld()))
				this.wakeLock.release();
		}
		else
		{
			// Unknown peer: the state is left unhandled and the screen closes.
			if ((this.wakeLock != null) && (this.wakeLock.isHeld()))
				this.wakeLock.release();
			NoticeManager.getInstance().clearUnstableAndUCallMessageNotify();
			this.mCallingCancelButton.setVisibility(View.VISIBLE);
			this.mCalledLayout.setVisibility(View.GONE);
			finish();
		}
	}

	/**
	 * Does nothing until the service is connected. Uses the active chat ID from UnStableChatManager,
	 * not mUnStableChatID, and only logs a RemoteException.
	 */
	private void hangUp() {
		if ((this.serviceBound) && (this.coreService != null)) {
			try {
				this.coreService.unstablechat_hangup(UserManager.getInstance().getUserMe().getJID(), this.mRemoteUser.getJID(), UnStableChatManager.getIntance().getmActiveUnstableChatID());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends accept and then a heartbeat for the active chat, then records the time and sets the
	 * accepted flag. AcceptTimeoutTask checks that flag, so once it is set the timeout no longer
	 * hangs up. A RemoteException is only logged.
	 */
	private void acceptCall() {
		if ((this.serviceBound) && (this.coreService != null)) {
			try {
				this.coreService.unstablechat_accept(UserManager.getInstance().getUserMe().getJID(), this.mRemoteUser.getJID(), UnStableChatManager.getIntance().getmActiveUnstableChatID());
				this.coreService.unstablechat_heart(UserManager.getInstance().getUserMe().getJID(), this.mRemoteUser.getJID(), UnStableChatManager.getIntance().getmActiveUnstableChatID());
				UnStableChatManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
				UnStableChatManager.getIntance().setAccpeted(true);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the status line from the peer's name and a state-specific string. Names longer than 8
	 * characters are cut: "Alexandria1" (11 chars) becomes "Alexandr...". States with no branch,
	 * such as the accept states, give an empty string. It reads mRemoteUser, which handleIntent
	 * checks for null before calling.
	 */
	final private String getStateText(String callState,Context context)
	{
		String displayName = this.mRemoteUser.getDisplayName();
		String stateText = "";
		if (displayName.length() > 8)
			displayName = displayName.substring(0, 8) + "...";

		if ("callstate_calling".equals(callState))
			stateText = context.getString(R.string.unstablechatcall_state_unstablechatcalling) + displayName + context.getString(R.string.unstablechatcall_state_unstablechatcalling1);
		else if ("callstate_sendinvite_ok".equals(callState))
			stateText = context.getString(R.string.unstablechatcall_state_connecting);
		else if ("callstate_canncle".equals(callState))
			stateText = context.getString(R.string.unstablechatcall_state_disconnected);
		else if ("callstate_recvring".equals(callState))
			stateText = context.getString(R.string.unstablechatcall_state_wait_for_accept) + displayName + context.getString(R.string.unstablechatcall_state_wait_for_accept1);
		else if ("callstate_recvinvite".equals(callState))
			stateText = displayName + context.getString(R.string.unstablechatcall_state_incoming);
		else if ("callstate_recvcancle".equals(callState))
			stateText = displayName + context.getString(R.string.unstablechatcall_state_disconnected);
		else if ("callstate_recvrefuse".equals(callState))
			stateText = displayName + context.getString(R.string.unstablechatcall_state_refuse);
		else if ("callstate_recvbusy".equals(callState))
			stateText = displayName + context.getString(R.string.unstablechatcall_state_incall);
		else if ("callstate_recvring_outtime".equals(callState)) {
			stateText = displayName + context.getString(R.string.no_response);
		}
		return stateText;
	}

	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			Logger.i("UnStableInCallScreen", "onNewIntent");
			// setIntent makes getIntent return the newest call info before it is handled.
			setIntent(intent);
			handleIntent(intent);
			super.onNewIntent(intent);
			return;
		}
		// A null new intent closes the screen after releasing the lock.
		Logger.i("UnStableInCallScreen", "intent is null");
		if ((this.wakeLock != null) && (this.wakeLock.isHeld()))
			this.wakeLock.release();
		finish();
	}

	protected void onStart()
	{
		super.onStart();
	}

	protected void onStop()
	{
		super.onStop();
		// Relocks the keyguard that handleIntent unlocked.
		if (this.keyguardHelper != null)
			this.keyguardHelper.lock();
	}

	protected void onDestroy()
	{
		super.onDestroy();
		// Unbinds the connection bound in onCreate and stops the ringing from the chat manager.
		unbindService(this.serviceConnection);
		UnStableChatManager.getIntance().stopRing();
	}
	/**
	 * Sleeps on a background thread and then calls finish. An interrupted sleep just finishes
	 * early.
	 */
	private void finishAfterDelay(final long delayMillis)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				try {
					Thread.sleep(delayMillis);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				finish();
			}
		}).start();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Logger.d("UnStableInCallScreen", "Key down : " + keyCode);
		switch (keyCode)
		{
		// For the back key the task moves to the back instead of the activity finishing, so the call
		// screen survives.
		case KeyEvent.KEYCODE_BACK:
			moveTaskToBack(true);
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	// hangs up an incoming call that is still not accepted after 30 seconds
	class AcceptTimeoutTask implements Runnable {
		/**
		 * The two JIDs and the chat ID are captured when the task is created, so the check
		 * compares against the call that started it.
		 */
		private String	fromJid;
		private String	toJid;
		private String	chatId;

		public AcceptTimeoutTask(String fromJid, String toJid, String chatId) {
			this.fromJid = fromJid;
			this.toJid = toJid;
			this.chatId = chatId;
		}

		/**
		 * After 30 s, hangs up only if all three hold: this chat ID still matches the active one
		 * (ignoring case), the chat between the two JIDs is still active, and the call was not
		 * accepted.
		 */
		public void run() {
			try {
				Thread.sleep(30000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if ((this.chatId.equalsIgnoreCase(UnStableChatManager.getIntance().getmActiveUnstableChatID())) && (UnStableChatManager.getIntance().hasActiveUnstableChat(this.fromJid, this.toJid)) && (!UnStableChatManager.getIntance().isAccpeted())) {
				Logger.i("UnStableInCallScreen", "CheckAcceptOutTime huangUp ");
				UnStableInCallScreen.this.hangUp();
			} else {
				Logger.i("UnStableInCallScreen", "do not need check CheckAcceptOutTime or is not AcceptOutTime");
			}
		}
	}
}
