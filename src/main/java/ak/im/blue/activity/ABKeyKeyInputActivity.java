/*
 * Shows a ten-second countdown screen that waits for a key press on an ABKey device. It returns
 * RESULT_OK when the key-down broadcast arrives and RESULT_CANCELED on timeout or on the
 * disconnect, reconnection-error, no-scan or Bluetooth-closed broadcasts. onCreate finds the key
 * from the path extra, starts a self-repeating ping loop through the handler, starts the countdown
 * thread paused, and registers the receiver. The countdown thread and the lifecycle callbacks
 * share the paused and cancelled flags and one lock and condition. onResume releases the thread,
 * onStop pauses it, and onDestroy stops both background loops and unregisters the receiver.
 */
package ak.im.blue.activity;

import app.im.Constants;
import app.im.R;
import app.im.module.ABKey;
import app.im.module.BaseABKey;
import app.im.sdk.manager.AKeyManager;
import ak.im.ui.activity.OldActivity;
import app.utils.ThreadWaitUtils;
import app.utils.Logger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ABKeyKeyInputActivity extends OldActivity {
	// callback Intent Key
	public static final String actionKeyDown = "action_key_down" + Constants.pid;
	/**
	 * Each action name ends with Constants.pid. The filter below listens for these four actions
	 * plus the Bluetooth-closed action.
	 */
	public static final String actionStateDisconnect = "action_state_disconnect"
			+ Constants.pid;
	public static final String actionAbkeyReconnectionException = "action_abkey_reconnectionexception"
			+ Constants.pid;
	public static final String actionStateNoScanTo = "action_state_noscanto"
			+ Constants.pid;
	/**
	 * Guards resumeCondition: the countdown thread waits on it, and onResume and releaseResources
	 * signal it through ThreadWaitUtils.
	 */
	private Lock lock = new ReentrantLock();
	/**
	 * Set in onCreate, onStop and on Home; the countdown thread checks it after each timed wait
	 * and then blocks until it is signalled.
	 */
	private boolean paused = false;//有无停止
	private Condition resumeCondition = lock.newCondition();//波动点
	private TextView countdownText;
	/**
	 * Set only by releaseResources; it ends the countdown loop at its next check.
	 */
	private boolean cancelled = false;//有无取消
	private boolean receiverRegistered = false;//有无注册监视器
	// 倒计时线程
	private Thread countdownThread = new Thread("ABKeyKeyInputActiviy the CountdownThread!") {
		private int remainingSeconds = 10;//用户等待时间10秒

		@Override
		public void run() {
			// Trace: the first pass shows 10 and the count drops to 9; after the pass that shows 1
			// the count drops to 0 and the loop ends, unless cancelled ends it earlier.
			while(remainingSeconds >= 1 && !cancelled) {
				// The 1000 ms limit paces the ticks. Because onCreate sets paused, the first pass
				// then blocks in the untimed wait until onResume signals.
				ThreadWaitUtils.waitThread(lock, resumeCondition, 1000L);//按照每个一秒计时
				if(paused) {//如果暂停了，就等待唤醒
					ThreadWaitUtils.waitThread(lock, resumeCondition);
				}
				// Copied to a final local because the Runnable runs later on the UI thread, after
				// the field has already been decremented.
				final int shownSeconds = remainingSeconds;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						//在屏幕上输出倒计时提醒用户
						countdownText.setText(shownSeconds + "");
					}
				});
				//每运行一次计数减一
				--this.remainingSeconds;
			}
			// Reached on timeout or after cancellation; the activity ends with RESULT_CANCELED and
			// its launching intent.
			ABKeyKeyInputActivity.this.setResult(RESULT_CANCELED,
					getIntentResult());
			ABKeyKeyInputActivity.this.finish();
		}
	};
	private PingMcuThread pingThread;
	//如果有信息过来就执行
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				case 997:
					//发送了一条每隔五秒的Ping消息
					Logger.e("ABKeyKeyInputActiviy", "WHAT_PINGMCU");
					pingThread = new PingMcuThread();
					pingThread.start();
					break;
			}
		}
	};

	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Key-down is the only success path. abortBroadcast stops an ordered broadcast from
			// reaching lower-priority receivers. All other registered actions cancel, and unknown
			// actions are only logged.
			if (actionKeyDown.equals(action)) {
				ABKeyKeyInputActivity.this.setResult(RESULT_OK,
						getIntentResult());
				ABKeyKeyInputActivity.this.finish();
				//终止广播
				abortBroadcast();
			} else if (actionStateDisconnect.equals(action)) {
				ABKeyKeyInputActivity.this.setResult(RESULT_CANCELED,
						getIntentResult());
				ABKeyKeyInputActivity.this.finish();
			} else if (actionAbkeyReconnectionException.equals(action)) {
				ABKeyKeyInputActivity.this.setResult(RESULT_CANCELED,
						getIntentResult());
				ABKeyKeyInputActivity.this.finish();
			} else if (actionStateNoScanTo.equals(action)) {
				ABKeyKeyInputActivity.this.setResult(RESULT_CANCELED,
						getIntentResult());
				ABKeyKeyInputActivity.this.finish();

			} else if(Constants.abkeyBluetoothCloseAction.equals(action)) {
				ABKeyKeyInputActivity.this.setResult(RESULT_CANCELED,
						getIntentResult());
				ABKeyKeyInputActivity.this.finish();

			} else {
				Logger.i("ABKeyKeyInputActiviy", "other action is " + action);
			}
		}
	};
	
	/**
	 * Found in onCreate from the path extra, and read by PingMcuThread on its own thread.
	 */
	private ABKey key;//我们的abkey
	
	/**
	 * Does nothing when key is null. Only the key's path goes into the intent, and onCreate looks
	 * the key up again through AKeyManager. The passcode extra is added only when it is non-null.
	 */
	public static void startABKeyKeyInputActiviy(Activity activity, int requestCode, String passcode, ABKey key)  {
		if(key != null) {	
			Intent intent = new Intent(activity, ABKeyKeyInputActivity.class); //设置Intent
			intent.putExtra("abkey_key", key.getPath());//放入路径
			if(passcode != null) {//如果passcode不为空
				intent.putExtra("passcode", passcode);//放入passcode
			}
			activity.startActivityForResult(intent, requestCode);//开启该界面
		}
	}
	
	public static void startABKeyKeyInputActiviy(Activity activity, int requestCode, ABKey key) {
		startABKeyKeyInputActiviy(activity, requestCode, null, key);//开启该界面，但是不需要passcode
	}
	
	private void initCountdownView() {
		countdownText = (TextView)findViewById(R.id.key_countdown_name);	//初始化倒计时界面
		countdownText.setText("10");//设置初始化的文字
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);//设置无标题
		setContentView(R.layout.abkey_keyfeedback);//设置界面
		Bundle bundle = getIntent().getExtras();//获取传入的路径
		if(bundle != null) {//不空
			// A missing path extra becomes an empty string, which is passed to getAKey as it is.
			String keyPath = bundle.getString("abkey_key", "");//设置key存储路径
			key = (ABKey)AKeyManager.getInstance().getAKey(keyPath);//设置key初始信息
		}
		// When no key is found the activity finishes at once, with no countdown, ping loop or
		// receiver started. onDestroy still runs, and the registration flag makes it skip
		// unregistering.
		if(key == null || !(key instanceof ABKey)) {//有异常
			finish();//手动finish
		}else {
			initCountdownView();
			//传入一个没有数据的Message（类似于一条通知）//用这个来发送ping消息
			handler.sendEmptyMessage(997);
			cancelled = false;//设置初始
			// Starting paused makes the countdown thread hold after its first timed wait until
			// onResume signals.
			paused = true;//设置初始得停了。
			countdownThread.start();//用户等待默认十秒
			registerKeyReceiver();//注册监视器
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();//设置父类onResume
		paused = false;//设置成不停
        // Wakes the countdown thread if it is blocked in the untimed wait.
        ThreadWaitUtils.notifyThread(lock, resumeCondition);//唤醒等待的倒计时线程
	}

	@Override
	protected void onStop() {
		super.onStop();//设置父类onStop
		// The current tick finishes, then the countdown blocks until the next onResume.
		paused = true;//设置成停止
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();//设置父类onDestroy
		releaseResources();//释放资源
		unregisterKeyReceiver();//取消注册监视器
	}
	
	@Override
	public void onBackPressed() {
		// Back press counts as a cancel and returns the launching intent, like the other cancel
		// paths.
		setResult(RESULT_CANCELED, getIntent());//手动销毁
		super.onBackPressed();//设置父类onBackPressed
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
			paused = true;//在按了home之后，设置成停止
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Every result path hands back the intent the activity was started with, so the caller gets
	 * its own extras back, including the key path.
	 */
	private Intent getIntentResult() {
		return getIntent();
	}
	
	private void releaseResources() {
		// Nulling the handler first means a ping thread woken by the interrupt below sees null and
		// posts no further 997, which ends the loop.
		handler = null;//清空消息
		if(pingThread != null) {
			pingThread.destroy();
		}
		// Clearing paused and setting cancelled before the signal lets the countdown thread leave
		// any wait and exit its loop.
		paused = false;//取消停止状态
		cancelled = true;//设置取消状态
		ThreadWaitUtils.notifyThread(lock, resumeCondition);//唤醒等待的倒计时线程
	}
	
	private void registerKeyReceiver() {
		// The flag keeps registration to one, and lets unregisterKeyReceiver skip the call when
		// nothing was registered, because unregisterReceiver throws for an unknown receiver.
		if(!receiverRegistered) {
			// From API 33 an export flag can be passed. RECEIVER_NOT_EXPORTED keeps out broadcasts
			// from other apps.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(actionReceiver, new ABKeyKeyInputFilter(), Context.RECEIVER_NOT_EXPORTED);//按过滤器注册广播接收者
			} else {
				registerReceiver(actionReceiver, new ABKeyKeyInputFilter());//按过滤器注册广播接收者
			}
			receiverRegistered = true;//设置签收者变为true
		}
	}
	
	private void unregisterKeyReceiver() {
		if(receiverRegistered) {//如果签收者是true
			unregisterReceiver(actionReceiver);//取消注册签收者
			receiverRegistered = false;//取消注册后，标为false
		}
	}
	
	private static class ABKeyKeyInputFilter extends IntentFilter {
		public ABKeyKeyInputFilter() {
			super(actionKeyDown);//初始信息
            addAction(actionStateDisconnect);
            addAction(actionAbkeyReconnectionException);
            addAction(actionStateNoScanTo);
			addAction(Constants.abkeyBluetoothCloseAction);
			// A priority just below the maximum puts this receiver near the front of ordered
			// broadcasts, so abortBroadcast on key-down can hold back later receivers.
			setPriority(Integer.MAX_VALUE - 1);//设置优先度，最大值-1
		}
	}
	
	private class PingMcuThread extends Thread {
		public PingMcuThread() {
			super(PingMcuThread.class.getName());//以类名作为线程名
		}

		@Override
		public void run() {	
			// If the key is missing or disconnected, the thread ends without posting 997, and that
			// stops the ping loop.
			if(key != null && key.isConnected()) {//key不为空，并且与abkey连接
				try {
					// This call is the periodic contact with the key. Both catches only print the
					// stack trace, so a failure does not stop the loop.
					key.setLowBatteryWarningLimit(10);//设置low battery warning limit
				} catch (BaseABKey.NotAccessException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// Together with the call above, this 4.9 s sleep gives roughly one ping every
					// five seconds; an interrupt ends the sleep early.
					Thread.sleep(4900L);//休眠4.9秒
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(handler != null) {
					handler.sendEmptyMessage(997);//再发送一条Ping消息，约每五秒一次
				}							
			}	
			Logger.i("ABKeyKeyInputActiviy", "PingMcuThread destroy");
		}
		
		public void destroy() {
			try {
				interrupt();//线程停止
			} catch (Exception e) {
				Logger.e("ABKeyKeyInputActiviy", " " + e.getMessage());
			}
		}
	}
}
