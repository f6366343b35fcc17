/*
 * Runs an abstract one-to-one chat screen that accepts only the "unstable" chat type and finishes
 * for any other. Messages for the peer are loaded from UnStableChatManager into messagePool,
 * filtered for the current security mode, and shown as ProgressItem entries in chatItems through
 * messageAdapter. Outgoing text, image, video, audio, file and card messages are built here, saved
 * through UnStableChatManager, announced on the event bus and appended to the list; EventBus
 * handlers and two broadcast receivers later replace, remove or add entries as results and updates
 * arrive. Hold-to-talk recording runs from onTouchEvent through LongPressTask, StartRecordTask and
 * StopRecordTask around a shared SoundMeter, with recordState and touchStartTime deciding whether
 * a late result still applies. onCreate binds the core service and registers the state receiver
 * and EventBus, onResume and onPause pair the message receiver, and onDestroy ends the chat over
 * the binder before releasing everything.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.aidl.IUnStableCallService;
import util.EmptyStrings;
import ak.event.AbKeyDisconnectedEvent;
import ak.event.BindSuccessEvent;
import ak.event.BurnAfterReadEvent;
import ak.event.ChatMessageAddEvent;
import ak.event.ChatMessageSavedEvent;
import ak.event.CurrentChatEvent;
import ak.event.MessageEvent;
import ak.event.ScrollEvent;
import ak.event.VipLimitEvent;
import app.im.AppContext;
import app.im.R;
import app.im.Constants;
import ak.im.listener.MessageClickListener;
import ak.im.listener.ResultCallback;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.ChatMessageTimeComparator;
import app.im.module.Group;
import app.im.module.IMMessage;
import app.im.module.LabelTime;
import app.im.module.ProgressItem;
import app.im.module.UnStableCallInfo;
import app.im.module.User;
import ak.im.receiver.UnStableChatStatusReceiver;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.FileDownloadManager;
import app.im.sdk.manager.UnStableChatManager;
import app.im.sdk.manager.UserManager;
import ak.im.service.AKCoreService;
import ak.im.task.ActivateAKeyPasscodeTask;
import ak.im.task.DeactivatePasscodeTask;
import ak.im.ui.activity.settings.PasscodeActivity;
import ak.im.ui.activity.settings.SecuritySettingActivity;
import app.im.ui.view.AkcloudHintDialog;
import app.im.ui.view.FaceRelativeLayout;
import app.im.ui.view.FloatActionButton;
import app.im.ui.view.MessageListAdapter;
import app.im.ui.view.PullDownList;
import app.im.ui.view.VipHintDialog;
import ak.im.ui.view.contract.DownloadProgressView;
import app.utils.AKeyChatUtils;
import app.utils.BitmapUtils;
import app.utils.DateUtils;
import app.utils.EventBusUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.SoundMeter;
import app.utils.StringUtils2;
import ak.messaging.ResultCallback2;
import ak.view.ConfirmDialog;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import de.greenrobot.event.EventBus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.pjsip.pjsua2.app.VoIpManager;

/**
 * Implements DownloadProgressView so FileDownloadManager can reach the adapter between onStart and
 * onStop, and SensorEventListener so proximity readings can move playback between speaker and
 * earpiece; subclasses supply the view refresh, unread-state, key-status, security-change and
 * playback-stop hooks.
 */
public abstract class AChatActivity extends OldActivity implements DownloadProgressView,SensorEventListener{

    private static final String TAG = "AChatActivity";

    protected static int defaultPageSize = 50;
    protected String pendingText;
    private int scrollTargetPosition;
    /**
     * Keyed by the message's row id string (getId), not its unique id; the LinkedHashMap is only
     * created in onCreate, so it is null before then and getAllUnstableMessages throws on a null
     * pool. refreshMessagePool clears and refills it, while sends, resends and updates put single
     * entries.
     */
    private Map<String,ChatMessage> messagePool = null;
    protected Group group = null;
    protected User user = null;
    protected String chatType = null;
    protected boolean forcePosition;
    /**
     * Stays -1 until refreshMessagePool runs, which sets it to the size of the raw list it loaded,
     * counting messages it then skipped as invalid.
     */
    protected int messageCount = -1;
    protected int pageIndex = 1;
    protected String destroyMode = "never_burn";
    protected ImageView recordButton = null;
    /**
     * Created on the thread that builds the activity, so every runnable posted to it (amplitude
     * polling, long-press checks, hiding the too-short tip) runs on the UI thread.
     */
    protected Handler handler = new Handler();
    protected boolean active = true;
    /*********audio******/
    protected LinearLayout voiceCancelLayout;
    protected boolean audioPlayingFlag = false;
    protected boolean useRealDuration = false;
    protected boolean speakerSwitching = false;//扬声器切换中标志位
    protected boolean longPressing = false;//长按标志位
    /**
     * Time of the latest ACTION_DOWN on the record button; each LongPressTask keeps its own copy
     * and compares it with this field so a delayed task from an earlier press does nothing.
     */
    protected long touchStartTime = 0;
    /**
     * Holds the ACTION_DOWN time in milliseconds until dispatchTouchEvent sees ACTION_UP, which
     * overwrites it with the press duration; e.g. down at 10000 and up at 10300 leaves 300.
     */
    private long touchDownTime;

    protected long lastActionTime;

    /**
     * Re-posts itself every 300 ms for as long as soundMeter reports a started recording, so the
     * amplitude icon updates about three times a second; it stops by itself once recording is no
     * longer starting, and onStopRecordFinished also removes any pending run.
     */
    protected Runnable pollAmplitudeTask = new Runnable() {
        @Override
        public void run() {
            if(soundMeter!=null&&soundMeter.isRecordStarting())
            {
                double amplitude = soundMeter.getAmplitude();
                updateAmplitudeIcon(amplitude);
                handler.postDelayed(pollAmplitudeTask, 300);
            }else
            {
                Logger.d(TAG,"Recoding is stopped, stop mPollTask");
            }
        }
    };


    private long recordStartTime;
    private long recordEndTime;
    /**
     * LongPressTask sets 2 before starting; StartRecordTask only shows the recording UI while it
     * is still 2, and ACTION_UP, stopRecording and cancel all put it back to 1.
     */
    protected int recordState = 1;//1代表未录音, 2代表录音中
    /**
     * Created eagerly and shared by the subclass's playback and by onTouchEvent, which stops it
     * whenever a touch reaches the visible record button; onSensorChanged pauses and restarts it
     * when audio routing changes.
     */
    protected MediaPlayer mediaPlayer = new MediaPlayer();
    protected boolean isPlayingAudio = false;
    protected AudioManager audioManager;
    protected ImageView amplitudeIcon;
    protected View tooShortTip;
    protected View recordPanel;
    protected LinearLayout recordingLayout;
    protected ImageView voiceRecordIcon;
    protected ImageView cancelIcon;
    protected String recordFileName;
    protected SoundMeter soundMeter;//录音管理类
    protected Sensor proximitySensor;//距离传感器
    protected SensorManager sensorManager;
    protected FaceRelativeLayout inputMoreLayout;
    protected MessageListAdapter messageAdapter = null;
    protected PullDownList messageList;
    protected List<ProgressItem> chatItems = null;
    protected EditText inputEditText = null;
    protected Button sendButton = null;
    protected boolean autoScroll;
    protected File cacheFile = null;
    protected int pendingPosition = 0;
    protected boolean recordingInProgress = false;
    protected String attentionText = "";
    protected String watchFilter = null;
    /**
     * Set from the service connection; onServiceDisconnected clears the binder but leaves
     * coreServiceBound true, which is why onDestroy checks both before calling through it.
     */
    protected IUnStableCallService coreServiceBinder = null;
    protected boolean coreServiceBound = false;
    protected ServiceConnection coreServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.i(TAG, "connect asimcoreservice  OK");
            coreServiceBinder = IUnStableCallService.Stub.asInterface(service);
            coreServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            coreServiceBinder = null;
        }

    };
    /**
     * Read by onStopRecordFinished, which builds no audio message while it is false even if a file
     * was written.
     */
    protected boolean audioRecordAvailable = true;
    protected boolean audioEnabled = true;
    /**
     * Taken from the "unstable.key" intent extra in initFromIntent and again on every onResume;
     * onEventMainThread may replace it with the owner of an incoming message. Outgoing messages
     * carry it as their owner, and the destroy broadcast is only honoured when its key matches.
     */
    protected String unstableKey;
    protected VipHintDialog limitDialog;
    protected AkcloudHintDialog akcloudHintDialog;
    protected ImageView akeyIcon;
    protected RelativeLayout inputBar;
    protected FloatActionButton akeyButton;
    protected TextView titleText;
    protected TextView subtitleText;
    /**
     * Registered in onCreate and unregistered in onDestroy, so unlike messageReceiver it keeps
     * working while the activity is paused or stopped.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            String actionString = intent.getAction();
            // Closes the chat only when the removed roster entry is this chat's peer.
            if (Constants.rosterDeletedAction.equals(actionString)) {
                String aim_user = intent.getStringExtra("aim_user");
                Logger.d(TAG, "modify user key,jid:" + aim_user);
                if (aim_user.equals(user.getJID()))
                    finish();
            } else if (Constants.unstableChatCallStateAction.equals(actionString)) {
                Logger.i(TAG, "CALLSTATE_RECVDESTROY");// 收到对方通话销毁确认信令回复,runInUI
                UnStableCallInfo callInfo = intent.getParcelableExtra(UnStableChatStatusReceiver.CALL_STATE_INFO_KEY);
                // Call-state updates for other peers are ignored; any of the three destroy-related
                // states closes the chat, and only a peer-initiated "callstate_destroy" also
                // broadcasts a toast naming the peer.
                if (callInfo != null && (user != null) && user.getJID().equals(callInfo.getJID())) {
                    if ("callstate_destroy".equals(callInfo.getState()) || "callstate_senddestroy_ok".equals(callInfo.getState())
                            || "callstate_senddestroy_err".equals(callInfo.getState())) {
                        Logger.i(TAG, "CALLSTATE_RECVDESTROY this activity jid:" + user.getJID() + " which jid:" + callInfo.getJID());
                        if ("callstate_destroy".equals(callInfo.getState())) {
                            Intent tintent = new Intent(Constants.showToastAction);
                            tintent.putExtra("toast_content_string_key", user.getDisplayName()
                                    + AppContext.get().getString(R.string.already)
                                    + AppContext.get().getString(R.string.unstablechatcall_state_disconnected));
                            AppContext.get().sendBroadcast(tintent);
                        }
                        finish();
                    }
                }
            } else if (Constants.abkeyStatusUpdateAction.equals(actionString)) {
                Logger.e(TAG, "refreshViewOnAUKeyStatusChange");
                refreshAkeyStatus();
            }else if ("android.intent.action.CLOSE_SYSTEM_DIALOGS".equals(actionString) ||
                        "android.intent.action.SCREEN_OFF".equals(actionString)) {
                // Screen-off and system-dialog dismissal close the chat only when startMode is set
                // and the security auto-close setting is on.
                if (startMode && AppConfigManager.getInstance().isSecurityAutoClose()) {
                    finish();
                }
            }
        }
    };


    /**
     * Starts the SoundMeter on a pool thread and interprets its integer result on the UI thread;
     * result 0 means recording started and shows the recording panel.
     */
    private class StartRecordTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            return startRecordInBackground(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onStartRecordResult(result);
        }

        /**
         * The file goes into the peer's audio directory, created first so start has somewhere to
         * write; params[0] is the generated recordFileName, which StopRecordTask and the cancel
         * path reuse to find the same file.
         */
        protected Integer startRecordInBackground(String... params) {
            String path = FileUtils.getAudioPathByWith(getChatUserJid());
            FileUtils.createDir(new File(path));
            path += params[0];
            return soundMeter.start(path);
        }

        /**
         * The start may finish after the finger has already lifted; ACTION_UP has then put
         * recordState back to 1, so the else branch stops the meter instead of showing a recording
         * that nobody is holding.
         */
        protected void onStartRecordResult(Integer result) {
            super.onPostExecute(result);
            //手指抬起之后，准备录制尚未结束时，不录制
            if(soundMeter.isRecordStarting()&&recordState==2)
            {
                if(result==0)
                {
                    Logger.d(TAG, "START RECORDING");
                    recordButton.setImageResource(R.drawable.new_start_audio_record_pressed);
                    recordPanel.setVisibility(View.VISIBLE);
                    recordingLayout.setVisibility(View.GONE);
                    tooShortTip.setVisibility(View.GONE);
                    recordPanel.setVisibility(View.VISIBLE);
                    recordingLayout.setVisibility(View.VISIBLE);
                    voiceRecordIcon.setVisibility(View.VISIBLE);
                    voiceCancelLayout.setVisibility(View.GONE);
                    audioRecordAvailable = true;
                    // Starts the amplitude polling loop, which keeps re-posting itself while
                    // recording lasts.
                    handler.postDelayed(pollAmplitudeTask, 300);
                }else if(result==1)//权限不足
                {
                    // Every non-zero start result clears audioRecordAvailable. A later
                    // successful start sets it back to true.
                    audioRecordAvailable = false;
                    showToast(getString(R.string.permission_denied_in_media_record));

                }else if(result==4)//忙碌状态
                {
                    audioRecordAvailable = false;
                    showToast(getString(R.string.media_record_busy));
                }else
                {
                    audioRecordAvailable = false;
                    showToast(getString(R.string.media_record_err_unknow));
                    Logger.d(TAG,"media recorder encounter other excp,result:"+result);
                }
            }else
            {
                Logger.d(TAG, "TOUCH UP BEFORE START RECORDING, DO NOTHING.");
                //结束正在准备的录制
                soundMeter.stop();
            }
        }

    }

    /**
     * Posted 500 ms after ACTION_DOWN on the record button. Example: press at t=1000, release,
     * press again at t=1300; the first task fires at 1500, sees the field 1300 differs from its
     * own 1000, and does nothing, leaving the second press to its own task.
     */
    class LongPressTask implements Runnable{

        private long touchStartTime;
        LongPressTask(long touchStartTime){
            this.touchStartTime = touchStartTime;
        }
        @Override
        public void run() {
            if (longPressing && AChatActivity.this.touchStartTime == touchStartTime) {// 长按录音
                Logger.d(TAG, "long touch. start recording");
                try {
                    // Recording is refused while a VoIP call is active; if VoIpManager throws, the
                    // error is printed and recording goes ahead.
                    if(VoIpManager.getInstance().getmCurrentCall()!=null) {
                        Toast.makeText(getContext(), getResources().getString(R.string.isusing_mediarecode),
                        Toast.LENGTH_SHORT).show();
                        return;
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                // recordStartTime is the base for the length computed on ACTION_UP and for
                // real-duration sends in onStopRecordFinished.
                recordStartTime = Calendar.getInstance().getTimeInMillis();
                recordFileName = FileUtils.genCaptureAudioName();
                // Set before the asynchronous start so StartRecordTask can tell, when it
                // completes, whether the press is still held.
                recordState = 2;
                startRecordAudio(recordFileName);
            } else {
                Logger.d(TAG, "short touch. do nothing.");
            }
        }// long press
    }


    /**
     * @Description:根据传入的录音文件名，让用户按住说话
     */
    private void startRecordAudio(final String finalRecordFileName) {

        Logger.d(TAG, "start record audio");
        // RECORD_AUDIO is requested through RxPermissions each time; when granted, StartRecordTask
        // runs on the shared thread-pool executor rather than AsyncTask's serial queue, and when
        // denied the utility handles the global denial prompt.
        getIBaseActivity()
                .getRxPermissions()
                .request(Manifest.permission.RECORD_AUDIO)
                .subscribe(granted -> {
                    if(granted)
                    {
                        new StartRecordTask()
                                .executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                        finalRecordFileName);
                    }else
                    {
                        //检查权限，如果全局都没有录音的权限，则提醒打开
                        AKeyChatUtils.handleMediaRecordDenied(getIBaseActivity());
                    }
                });
    }

    /**
     * 停止录音，并根据参数决定是否发送音频
     * @param shouldSend
     */
    protected void stopRecording(boolean shouldSend,boolean useRealDuration) {

        // Resets the button image and hides the recording layout before the asynchronous stop
        // runs.
        recordButton.setImageResource(R.drawable.new_start_audio_record_normal);
        recordingLayout.setVisibility(View.GONE);
        //用户可能在未开始录音就已离开录音界面。此时recordState不应该设为0.
        recordState = 1;
        // With real duration a placeholder of 1 second is passed so onStopRecordFinished gets past
        // its too-short check and then replaces it with the measured time; otherwise 0 is passed,
        // which turns any send into the too-short tip.
        if (useRealDuration) {
            stopRecordAsync(shouldSend, 1,useRealDuration);

        } else {
            stopRecordAsync(shouldSend, 0,useRealDuration);
        }
    }

    /**
     * Each call builds a new StopRecordTask; its constructor writes useRealDuration into the
     * activity field, so the most recently constructed task decides how onStopRecordFinished reads
     * it.
     */
    protected void stopRecordAsync(boolean shouldSend, int durationSeconds, boolean useRealDuration) {
        new StopRecordTask(shouldSend, durationSeconds,useRealDuration).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Acts only while isPlayingAudio: playback is paused, routed to the speaker in normal
        // mode, and resumed 500 ms later; speakerSwitching stays true during the gap.
        if (AKeyChatUtils.needSpeakerMode(event,proximitySensor.getMaximumRange())) {
            if(isPlayingAudio) {
                mediaPlayer.pause();
                speakerSwitching = true;
                audioManager.setSpeakerphoneOn(true);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                showToast(getResources().getString(R.string.loudspeaker_mode));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mediaPlayer.start();
                        speakerSwitching = false;
                    }
                }, 500);
            }
        } else {
            if(isPlayingAudio) {
                Logger.i(TAG, "onSensorChanged set mode_incall");
                mediaPlayer.pause();
                speakerSwitching = true;
                audioManager.setSpeakerphoneOn(false);
                // Points the hardware volume keys at the voice-call stream while audio plays
                // through the earpiece in in-call mode; playback resumes after 100 ms.
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                showToast(getResources().getString(R.string.telephone_receiver_mode));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mediaPlayer.start();
                        speakerSwitching = false;
                    }
                }, 100);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Hides the recording layout, shows the tip, then hides both the tip and the whole record
     * panel 500 ms later on the UI handler.
     */
    private void showTooShortTip() {
        recordingLayout.setVisibility(View.GONE);
        tooShortTip.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tooShortTip.setVisibility(View.GONE);
                recordPanel.setVisibility(View.GONE);
            }
        }, 500);

    }

    /**
     * The amplitude is truncated to an int before the switch: 0 gives level 1, 1 to 3 level 2, 4
     * and 5 level 3, 6 and 7 level 4, 8 and 9 level 5, and 10 or above (and any negative value)
     * level 6; e.g. 7.8 becomes 7 and shows level 4.
     */
    protected void updateAmplitudeIcon(double amplitude) {
        switch ((int) amplitude) {
            case 0:
                amplitudeIcon.setImageResource(R.drawable.voice_amp1);
                break;
            case 1:
            case 2:
            case 3:
                amplitudeIcon.setImageResource(R.drawable.voice_amp2);
                break;
            case 4:
            case 5:
                amplitudeIcon.setImageResource(R.drawable.voice_amp3);
                break;
            case 6:
            case 7:
                amplitudeIcon.setImageResource(R.drawable.voice_amp4);
                break;
            case 8:
            case 9:
                amplitudeIcon.setImageResource(R.drawable.voice_amp5);
                break;
            case 10:
            case 11:
                amplitudeIcon.setImageResource(R.drawable.voice_amp6);
                break;
            default:
                amplitudeIcon.setImageResource(R.drawable.voice_amp6);
        }
    }

    protected static Uri tempUri = null;

    /**
     * Stops the SoundMeter off the UI thread, then on the UI thread stops amplitude polling and,
     * when asked to send, turns the recorded file into an audio message.
     */
    private class StopRecordTask extends AsyncTask<String, Void, Void> {

        private boolean shouldSend = false;
        private int durationSeconds = 0;

        @Override
        protected Void doInBackground(String... params) {
            return stopRecordInBackground(params);

        }

        @Override
        protected void onPostExecute(Void result) {
            onStopRecordFinished(result);
        }

        StopRecordTask(boolean shouldSend, int durationSeconds,boolean useRealDuration) {
            this.shouldSend = shouldSend;
            this.durationSeconds = durationSeconds;
            AChatActivity.this.useRealDuration = useRealDuration;
        }

        /**
         *
         * 该方法停止录音
         */
        protected Void stopRecordInBackground(String... params) {
            try {
                Logger.d(TAG, "StopRecordTask start");
                //先让录音机停留300 ms，以确保存入文件
                Thread.sleep(300);

                soundMeter.stop();
                Logger.d(TAG, "StopRecordTask mSensor stop");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Calls the base onPostExecute, then clears polling and resets the amplitude icon whether
         * or not anything is sent.
         */
        protected void onStopRecordFinished(Void result) {
            super.onPostExecute(result);
            // 停止轮询获取timer数据防止音量等级幅度不美观
            handler.removeCallbacks(pollAmplitudeTask);
            // 恢复音量幅度Icon
            amplitudeIcon.setImageResource(R.drawable.voice_amp1);

            // The path is rebuilt from the peer's audio directory plus recordFileName, the same
            // name StartRecordTask wrote to; a missing or zero-length file only hides the layout
            // and shows a toast.
            if (shouldSend) {
                try {
                    String path = FileUtils.getAudioPathByWith(getChatUserJid());
                    path += recordFileName;
                    File audioCapture = new File(path);
                    if (audioCapture.exists() && audioCapture.length() > 0) {
                        Logger.d(TAG, "we start send voice message after record audio end,filename:" + path + ",exists");
                        recordingLayout.setVisibility(View.GONE);
                        recordPanel.setVisibility(View.GONE);
                        // Example from ACTION_UP: a 1999 ms hold arrives as 1 and is sent; a 0
                        // here shows the too-short tip and sends nothing.
                        if (durationSeconds < 1) {
                            showTooShortTip();
                        } else {
                            if(audioRecordAvailable) {
                                if (useRealDuration) {
                                    // The millisecond difference is cast to int before the integer
                                    // division, so 4500 ms since recordStartTime gives 4 seconds.
                                    durationSeconds = (int)(Calendar.getInstance().getTimeInMillis() - recordStartTime) / 1000;
                                }
                                //发送音频消息，计时精度1S
                                sendAudio(Uri.fromFile(audioCapture), durationSeconds,
                                        destroyMode, true, attentionText);

                            }else
                            {
                                Logger.e(TAG, "for other excp we can't send audio message");
                            }
                        }
                    } else {
                        recordingLayout.setVisibility(View.GONE);
                        Logger.d(TAG, "we start send voice message after record audio end,filename:" + path + ",doesn't exist.");
                        showToast(getString(R.string.media_record_no_right));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //function interface of dealing with refreshState
    protected abstract void refreshUnreadState();

    protected abstract void refreshView();

    /**
     * Returns the context field inherited from OldActivity, which the dialogs, toasts and service
     * intents here also use.
     */
    public Context getContext() {
        return context;
    }

    public void showToast(String msg) {
        getIBaseActivity().showToast(msg);
    }

    /**
     * Supplies the time stamp for outgoing and resent messages through DateUtils rather than the
     * raw device clock.
     */
    private static long getRightTime() {
        return DateUtils.getRightTime();
    }

    /**
     * autoScroll and forcePosition are raised around the call so scrollToPosition will move to the
     * last item, which it otherwise refuses when that item is already rendered; forcePosition is
     * lowered again immediately afterwards.
     */
    protected void scrollToBottom(long postionDelay){
        if (null!=messageAdapter) {
            autoScroll = true;
            forcePosition = true;
            scrollToPosition(messageAdapter.getItemCount()-1);
            forcePosition = false;
        }
    }

    /**
     * Compares the target with the adapter positions of the first and last laid-out children and
     * picks one of three moves: above the rendered range, inside it, or below it. A -1 for the
     * target or either bound means no layout yet, and nothing happens.
     */
    private void scrollToPosition(int to) {
        int firstPosition = messageList.getChildLayoutPosition(messageList.getChildAt(0));
        int lastPosition = messageList.getChildLayoutPosition(messageList.getChildAt
                (messageList.getChildCount() - 1));
        LinearLayoutManager manager = (LinearLayoutManager)messageList.getLayoutManager();
        int lastVisible = manager.findLastVisibleItemPosition();
        int lastCompletelyVisible = manager.findLastCompletelyVisibleItemPosition();
        Logger.i(TAG,"check first:"+firstPosition+",last:"+lastPosition+",to:"+scrollTargetPosition+",scroll:"+autoScroll+
                ",lmlp:"+lastVisible+",lmclp:"+lastCompletelyVisible+",child count:"+messageList.getChildCount()+",item count:"+messageAdapter.getItemCount()
                +",c-to:"+to);
        if(to!=-1&&firstPosition!=-1&&lastPosition!=-1) {
            if (to < firstPosition) {
                // Above the rendered range it animates only when the target is within 10 of the
                // last rendered position; e.g. rendered 20 to 28 and target 19 gives 9 and a
                // smooth scroll, target 5 gives 23 and an immediate jump.
                if(Math.abs(to-lastPosition)<10) {
                    messageList.smoothScrollToPosition(to);
                }else
                {
                    messageList.scrollToPosition(to);
                }
            } else if (to <= lastPosition) {
                // For a target already rendered, pos is its child index; e.g. first 20, last 30,
                // target 25 gives child 5, whose top offset is then scrolled away so it sits at
                // the top of the list.
                int pos = to - firstPosition;
                if (pos >= 0 && pos < messageList.getChildCount()) {


                    // An already-rendered last item is left alone unless the caller forced
                    // positioning, as scrollToBottom does.
                    if(to==messageAdapter.getItemCount()-1&&!forcePosition)
                    {
                        Logger.w(TAG,"do not position in this p");
                        return ;
                    }
                    // The 13 ms timer on the io scheduler, observed back on the main thread, gives
                    // layout a moment to settle; the child is fetched again at that point and may
                    // by then be gone.
                    Observable
                            .timer(13,TimeUnit.MILLISECONDS, Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(v -> {
                                View view = messageList.getChildAt(pos);
                                if(view==null)
                                {
                                    Logger.w(TAG,"child view is null maybe should check");
                                    return ;
                                }
                                int top = view.getTop();
                                int bottom = view.getBottom();
                                int height = view.getHeight() ;
                                Logger.i(TAG,"check child view bottom:"+bottom+","+messageList.getBottom()+",child top:"+top +",c-h:"+height);
                                messageList.smoothScrollBy(0, top);
                            });
                }
            } else {
                // Below the rendered range it moves only while autoScroll is on, animating when
                // the gap is under 2; e.g. last rendered 30 and target 31 animates, target 40
                // jumps.
                if (autoScroll) {

                    if(Math.abs(to-lastPosition)<2) {
                        messageList.smoothScrollToPosition(to);

                    }else
                    {
                        messageList.scrollToPosition(to);
                    }
                    autoScroll = true;
                    scrollTargetPosition = to;
                }
            }
        }else
        {
            Logger.w(TAG,"illegal state do not need refresh position");
        }
    }

	/**
	 * Reloads the pool from UnStableChatManager for the current peer and then lets the subclass
	 * refresh its unread state; a null list leaves the pool empty with messageCount 0.
	 */
	protected void refreshMessagePool(boolean refreshPool) {

            Logger.d(TAG, "refresh msg pool start on: " + DateUtils.getCurDateStr());
            if(MessageManager.getInstance() == null) {
                Logger.w(TAG, "MessageManager instance null");
                return;
            }
            List<ChatMessage> msgs = UnStableChatManager.getIntance().getUnStableMessageList(getChatUserJid());

            // The pool is cleared before the null check, so a failed load still empties the view's
            // source.
            messagePool.clear();
            if(msgs==null)
            {
                Logger.i(TAG,"messages is null,some error happened,pls check it,with:"+this.getChatUserJid()+",unstle:"+unstableKey);
                msgs = new ArrayList<>();
            }
            for(int i=0,len = msgs.size();i<len;i++)
            {
                ChatMessage msg = msgs.get(i);
                // isInvalidMessage can delete the message's history row as a side effect, so a
                // reload also prunes bad received messages.
                if(isInvalidMessage(msg))
                {
                    continue;
                }
                // A repeated row id keeps the later message but the LinkedHashMap keeps the slot
                // of the first insertion.
                messagePool.put(msg.getId(), msg);
            }
            messageCount = msgs.size();
            refreshUnreadState();
            Logger.d(TAG, "refresh msg pool end on: " + DateUtils.getCurDateStr()+",msg-pool-size:"+messagePool.size());
    }

    /**
     * Wraps a message with its own type; the search and lookup methods rely on that type to tell
     * message entries apart from "time", "screenshot" and "tips" entries.
     */
    protected ProgressItem toChatItem(ChatMessage msg) {
        ProgressItem chatItem = new ProgressItem();
        chatItem.setType(msg.getType());
        chatItem.setValue(msg);
        return chatItem;
    }

    protected abstract void refreshAkeyStatus();

    /**
     * tell if this chat is bound akeys chat.
     * @return true if this is a chat with user which has bound akeys.
     */
    protected boolean isBoundAkeyChat() {
        // True only when the peer has a non-empty binding id and AKeyManager reports security
        // mode; user must already be set.
        return !TextUtils.isEmpty(user.getBindingID()) && AKeyManager.isSecurity();
    }

    protected boolean isSecurityMode() {
        return AKeyManager.isSecurity();
    }

    /**
     * Builds the display list from the pool: hides encrypted messages outside security mode, marks
     * eligible unread messages read, drops invalid ones, sorts by time, and may broadcast read
     * receipts.
     */
    protected List<ChatMessage> getAllUnstableMessages() {

        Logger.i(TAG, "get all unstable messages(update status and sort) start on " + DateUtils.getCurDateStr());

        boolean isSecurity = isSecurityMode();

        if (messagePool == null) {
            throw new RuntimeException("message pool is null");
        }
        List<ChatMessage> msgs = new ArrayList<>();
        ArrayList<String> unreadMsgs = new ArrayList<>();
        for (String key : messagePool.keySet()) {
            ChatMessage msg = messagePool.get(key);
            //是否展示加密消息
            if ((!isSecurity && msg.getSecurity().contains("encryption"))
                    || (!isSecurity && msg.getSecurity().equals("raw_encryption"))) {
                continue;
            }

            //处理未读消息列表
            if (msg.getReadStatus().equals("unread") && !"burn_after_read".equals(msg.getDestroy())  &&
                    getChatUserJid().equals(AKApplication.getsCurrentChatUser())) {
                // Audio, video and file messages keep their unread status through this step; the
                // others are marked read in memory and in storage, and their unique ids are
                // collected for the receipt.
                if (!msg.getType().equals("audio") && !msg.getType().equals("video")
                        && !"file".equals(msg.getType())) {
                    msg.setReadStatus("read");
                    UnStableChatManager.getIntance().updateReadStatusByUniqueID(msg.getUniqueId(), "read");
                    unreadMsgs.add(msg.getUniqueId());
                }
            }
            if (!isInvalidMessage(msg)) {
                msgs.add(msg);
            }
        }
        // Pool iteration follows insertion order, so the explicit sort by
        // ChatMessageTimeComparator decides the final order.
        Collections.sort(msgs, new ChatMessageTimeComparator());
        EventBus.getDefault().post(new CurrentChatEvent(getChatUserJid()));
        // The receipt broadcast carries the peer, the "unstable" chat type and the collected ids,
        // and is sent only when at least one message was marked read and the privacy read-receipt
        // switch is on.
        if (unreadMsgs.size() > 0) {

            if (AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch()) {
                // 发送请阅消息
                Intent intent = new Intent();
                intent.setAction(Constants.receiptsReadAction);
                intent.putExtra("immessage.receipts.key.peer", user.getJID());
                intent.putExtra("message.prop.type.chat", "unstable");
                intent.putStringArrayListExtra("immessage.receipts.key.messages", unreadMsgs);
                sendBroadcast(intent);
            }
        }
        Logger.i(TAG, "sort all msg end " + DateUtils.getCurDateStr());
        return msgs;
    }

    protected void sendUnstableText(String content, final String destroy, boolean format,
                                 final String attentionText) throws Exception {
        final ChatMessage msg = new ChatMessage();
        // Encryption is decided per message at send time from isBoundAkeyChat, so switching
        // security mode changes how later messages are marked.
        boolean security = isBoundAkeyChat();
        long rightTime = getRightTime();
        Logger.i(TAG, "send a unstable msg");
        msg.setReadStatus("read");
        msg.setDir("send_message");
        msg.setFrom(UserManager.getInstance().getUserMe().getJID());
        msg.setType("text");
        msg.setDestroy(destroy);
        msg.setContent(content);
        msg.setTime(DateUtils.getDate(rightTime));
        msg.setTimestamp("" + rightTime);
        msg.setSecurity(security ? "encryption" : "plain");
        MessageManager.setSecurity(msg, security);
        msg.setChatType(chatType);
        msg.setWith(getChatUserJid());
        // The unique id is generated from the message, so it comes after every field it could
        // depend on has been set.
        msg.setUniqueId(StringUtils2.genMessageUniqueId(msg));
        msg.setUnStableChatOwner(unstableKey);
        long rowid=UnStableChatManager.getIntance().saveUnstableMessage(msg);

        // A row id of -1 marks a failed save; the code then tells an unmounted card (null root
        // path) apart from one with under 1 MiB (1048576 bytes) usable space, and otherwise only
        // logs.
        if(rowid==-1)
        {
            //save error show some notify on ui
            String diskPath = FileUtils.getSDCardRootDirectory();
            File file=null;
            try {
                file = new File(diskPath);
            }catch (Exception ex)
            {
                ex.printStackTrace();
            }
            if(diskPath==null) {
                Toast.makeText(context, context.getString(R.string.sdcard_not_mount), Toast.LENGTH_SHORT).show();
            }else{
                if(file==null||file.getUsableSpace()<1048576L)
                {
                    Context appContext = AppContext.get();
                    Toast.makeText(appContext, appContext.getString(R.string.sdcard_full_your_msg_can_not_display), Toast.LENGTH_SHORT).show();
                }else
                {
                    Logger.i(TAG,"encounter unkown exception when saving message");
                }
            }
        }



        // The row id becomes the message id, which is the key messagePool uses.
        msg.setId(""+rowid);

        // Announces the saved message on the event bus and then shows it at the end of the list.
        EventBusUtils.sendEvent(new ChatMessageSavedEvent(msg));

        appendMessage(msg);
    }

    /**
     * resend a text message(failed or not), the message content will be same as previouse.
     * @param msg
     * @throws Exception
     */
    protected void resendTextMessage(final ChatMessage msg) throws Exception
    {
        // Re-evaluates encryption against the current mode and restamps the time before updating
        // the stored row; the message then goes out in a sendMessageAction broadcast and replaces
        // its own list entry in place.
        boolean security = isBoundAkeyChat();
        msg.setSecurity(security ? "encryption" : "plain");
        MessageManager.setSecurity(msg, security);
        long rightTime = getRightTime();
        msg.setTime(DateUtils.getDate(rightTime));
        msg.setTimestamp("" + rightTime);
        UnStableChatManager.getIntance().updateUnStableIMMessage(msg);
        Intent intent = new Intent(Constants.sendMessageAction);
        intent.putExtra("immessage.sendmessage.key.message", msg);
        sendBroadcast(intent);
        messagePool.put(msg.getId(), msg);
        //refresh the related ui.
        updateMessage(msg);
    }

    protected String getPathFromUri(Uri uri) {
        return FileUtils.getPath(AppContext.get(),uri);
    }


    protected void confirmResend(final ChatMessage msg) {
        // Confirming marks the message "inprogress"; text, card and vote messages are resent as
        // text, every other type as a file, and any exception sets the status to "error" and
        // refreshes that entry.
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setTip(getResources().getString(R.string.resend_msg_confim))
                .setPositiveButton(getResources().getString(R.string.yes), v -> {
                    try {
                        dialog.dismiss();
                        msg.setStatus("inprogress");
                        if ("text".equals(msg.getType()) || "card".equals(msg.getType()) || "muc_vote".equals(msg.getType())) {
                            resendTextMessage(msg);
                        } else {
                            resendFile(msg);
                        }
                    }catch (Exception ex)
                    {
                        Logger.d(TAG,"Repeat abnormal capture");
                        msg.setStatus("error");
                        refreshMessage(msg);
                        ex.printStackTrace();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), v -> dialog.dismiss());
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Both overloads defer the size limit to AKeyChatUtils.judgeFileSize, one for a Uri and one
     * for an absolute path.
     */
    protected boolean isFileSizeValid(Uri uri) {
        return AKeyChatUtils.judgeFileSize(uri);
    }

    protected boolean isFileSizeValid(String fileAbsPath) {
        return AKeyChatUtils.judgeFileSize(fileAbsPath);
    }



    protected void sendImage(Uri imageUri) throws Exception {
        Logger.i(TAG, "send image uri: " + imageUri + " to: " + this.getChatUserJid());
        // The content Uri is first resolved to a file path through FileUtils.getPath with the
        // application context.
        sendImage(getPathFromUri(imageUri));
    }

    /**
     * Builds a never-burn image message with encryption version 1 and an empty attention string,
     * using the source path as the attachment; the owner key is attached only for the "unstable"
     * chat type.
     */
    protected void sendImage(String srcAbsPath) throws Exception{
        Logger.i(TAG, "send image uri: " + srcAbsPath + " to: " + this.getChatUserJid());
        final ChatMessage msg = new ChatMessage();
        long rightTime = getRightTime();
        boolean security = isBoundAkeyChat();
        msg.setReadStatus("read");
        msg.setDir("send_message");
        UserManager.getInstance().checkUserMe();
        msg.setFrom(UserManager.getInstance().getUserMe().getJID());
        msg.setType("image");
        msg.setEncryptVer(1);
        msg.setmAttention(EmptyStrings.getEmptyString());
        msg.setContent(getResources().getString(R.string.you_send_a_picture));
        msg.setTime(DateUtils.getDate(rightTime));
        msg.setTimestamp(rightTime + EmptyStrings.getEmptyString());
        msg.setSecurity(security ? "encryption" : "plain");
        MessageManager.setSecurity(msg, security);
        msg.setChatType(chatType);
        msg.setWith(getChatUserJid());

        final Attachment imageAtc = new Attachment();
        imageAtc.setSrcUri(srcAbsPath);
        msg.setDestroy("never_burn");
        msg.setAttachment(imageAtc);
        msg.setUniqueId(StringUtils2.genMessageUniqueId(msg));
        if("unstable".equals(chatType)){
            msg.setUnStableChatOwner(unstableKey);
        }

        // A thumbnail is looked for next to the source, e.g. "/pics/a.jpg" gives
        // "/pics/a.jpg.thumb"; when present, its pixel size is stored as width and height strings
        // along with its path.
        String thumbPath = srcAbsPath + ".thumb";
        if (FileUtils.checkPathValid(thumbPath)) {
            int[] widthAndHeight = BitmapUtils.readBitmapSize(thumbPath);
            imageAtc.setWidth(widthAndHeight[0] + EmptyStrings.getEmptyString());
            imageAtc.setHeight(widthAndHeight[1] + EmptyStrings.getEmptyString());
            imageAtc.setThumbUri(thumbPath);
        }

        saveAndPostMessage(msg);

    }

    /**
     * Saves, uses the row id as the message id, announces the save and appends to the list; unlike
     * sendCard it does not check for a -1 row id.
     */
    private void saveAndPostMessage(ChatMessage msg) {
        long rowid=UnStableChatManager.getIntance().saveUnstableMessage(msg);
        msg.setId("" + rowid);
        EventBusUtils.sendEvent(new ChatMessageSavedEvent(msg));
        appendMessage(msg);
    }

    /**
     * Builds a video message; a destroy mode of "antiShot" is stored as "burn_after_read" and any
     * other value is kept as given.
     */
    protected void sendVideo(String srcAbsPath, String thumbAbsPath, String destroy,
                             boolean format, String attn) throws Exception {
        Logger.i(TAG, "send video uri: " + srcAbsPath + ", thumb uri: "
                + thumbAbsPath + ", destroy: " + destroy
                + " to: " + getChatUserJid());

        final ChatMessage msg = new ChatMessage();
        long rightTime = getRightTime();
        boolean security = isBoundAkeyChat();

        msg.setReadStatus("read");
        msg.setDir("send_message");
        msg.setFrom(UserManager.getInstance().getUserMe().getJID());
        msg.setType("video");
        if ("antiShot".equals(destroy)) {
            msg.setDestroy("burn_after_read");
        } else {
            msg.setDestroy(destroy);
        }
        msg.setmAttention(attn);
        msg.setContent(getResources().getString(R.string.you_send_a_video));
        msg.setTime(DateUtils.getDate(rightTime));
        msg.setTimestamp("" + rightTime);
        msg.setSecurity(security ? "encryption" : "plain");
        MessageManager.setSecurity(msg, security);
        msg.setEncryptVer(1);
        msg.setChatType(chatType);
        msg.setWith(getChatUserJid());

        final Attachment vatc = new Attachment();
        vatc.setSrcUri(srcAbsPath);
        vatc.setThumbUri(thumbAbsPath);
        // The thumbnail path is stored whether or not it exists, but width and height are read
        // only from a valid thumbnail.
        if (FileUtils.checkPathValid(thumbAbsPath)) {
            int[] widthAndHeight = BitmapUtils.readBitmapSize(thumbAbsPath);
            vatc.setWidth(widthAndHeight[0] + EmptyStrings.getEmptyString());
            vatc.setHeight(widthAndHeight[1] + EmptyStrings.getEmptyString());
        }
        msg.setAttachment(vatc);
        msg.setUniqueId(StringUtils2.genMessageUniqueId(msg));
        if("unstable".equals(chatType)){
            msg.setUnStableChatOwner(unstableKey);
        }

        long rowid=UnStableChatManager.getIntance().saveUnstableMessage(msg);
        msg.setId(rowid+"");
        EventBusUtils.sendEvent(new ChatMessageSavedEvent(msg));

        appendMessage(msg);
    }

    /**
     * Builds an audio message whose attachment carries the source path and the duration in
     * seconds; "antiShot" again becomes "burn_after_read", and encryption follows isBoundAkeyChat
     * rather than the security argument.
     */
    protected void sendAudio(final Uri audioUri, int duration, String destroy,
                             boolean security, String attn) throws Exception {
        Logger.i(TAG, "send audio uri: " + audioUri + ", duration: " + duration + ", destroy: " + destroy + " to: " + this.getChatUserJid());
        final ChatMessage msg = new ChatMessage();
        long rightTime = getRightTime();
        String audioAbsPath = getPathFromUri(audioUri);
        boolean securityFlag = isBoundAkeyChat();
        msg.setReadStatus("read");
        msg.setDir("send_message");
        msg.setFrom(UserManager.getInstance().getUserMe().getJID());
        msg.setType("audio");
        if ("antiShot".equals(destroy)) {
            msg.setDestroy("burn_after_read");
        } else {
            msg.setDestroy(destroy);
        }
        msg.setmAttention(attn);
        msg.setContent(getResources().getString(R.string.you_send_a_voice));
        msg.setTime(DateUtils.getDate(rightTime));
        msg.setTimestamp("" + rightTime);
        msg.setSecurity(securityFlag ? "encryption" : "plain");
        MessageManager.setSecurity(msg, securityFlag);
        msg.setChatType(chatType);
        msg.setWith(getChatUserJid());

        final Attachment audioAtc = new Attachment();
        audioAtc.setSrcUri(audioAbsPath);
        audioAtc.setAudioLength(duration);
        msg.setAttachment(audioAtc);
        msg.setUniqueId(StringUtils2.genMessageUniqueId(msg));
        msg.setUnStableChatOwner(unstableKey);

        long rowid=UnStableChatManager.getIntance().saveUnstableMessage(msg);
        msg.setId(rowid+"");

        Logger.d(TAG,"start send send-file-action,message unique id:"+msg.getUniqueId());
        EventBusUtils.sendEvent(new ChatMessageSavedEvent(msg));

        appendMessage(msg);
    }



    /**
     * Builds a never-burn file message whose attachment starts with file status "download"; unlike
     * the text, image, video and audio sends, it also puts the message into messagePool before
     * appending it.
     */
    protected void sendFile(final Uri fileUri, boolean isImage) throws Exception {
        final ChatMessage msg = new ChatMessage();
        long rightTime = getRightTime();
        String fileAbsPath = getPathFromUri(fileUri);

        Logger.i(TAG, "send file uri: " + fileUri + " to: " + this.getChatUserJid()+",abp:"+fileAbsPath);
        boolean security = isBoundAkeyChat();
        msg.setReadStatus("read");
        msg.setDir("send_message");
        msg.setFrom(UserManager.getInstance().getUserMe().getJID());
        msg.setType("file");
        msg.setDestroy("never_burn");
        msg.setmAttention("");
        msg.setContent(getResources().getString(R.string.you_send_a_file));
        msg.setTime(DateUtils.getDate(rightTime));
        msg.setTimestamp("" + rightTime);
        msg.setSecurity(security ? "encryption" : "plain");
        MessageManager.setSecurity(msg,security);
        msg.setEncryptVer(1);
        msg.setChatType(chatType);
        msg.setWith(getChatUserJid());

        final Attachment fileAtc = new Attachment();
        fileAtc.setSrcUri(fileAbsPath);
        fileAtc.setFileStatus("download");
        // Image files get a thumbnail path in the global cache named after the file, e.g.
        // "photo.png" gives "photo.png.thumb" under that cache directory.
        if (isImage) {
            msg.setImageFile(true);
            fileAtc.setThumbUri(FileUtils.getGlobalCachePath() + FileUtils.getFileNameByPath(fileAbsPath) + ".thumb");
        }else{
            msg.setImageFile(false);
        }
        msg.setAttachment(fileAtc);
        msg.setUniqueId(StringUtils2.genMessageUniqueId(msg));
        msg.setUnStableChatOwner(unstableKey);

        long rowid=UnStableChatManager.getIntance().saveUnstableMessage(msg);
        msg.setId(rowid+"");
        EventBusUtils.sendEvent(new ChatMessageSavedEvent(msg));
        messagePool.put(msg.getId(), msg);
        appendMessage(msg);
    }

    /**
     * Resending needs the attachment's source file: if it is gone, the stored message is deleted
     * by unique id and its list entry removed; otherwise the message is restamped, updated,
     * announced and replaced in place.
     */
    protected void resendFile(ChatMessage msg) throws Exception {
        Logger.i(TAG, "resend file: " + msg + " to: " + this.getChatUserJid());
        long rightTime = getRightTime();
        String attPath = msg.getAttachment().getSrcUri();
        File file = new File(attPath);
        if(!file.exists())
        {
            showToast(getString(R.string.media_file_does_not_exist));
            MessageManager.getInstance().delMessageByUniqueId(msg.getUniqueId());
            removeMessage(msg);
        }else
        {
            msg.setTime(DateUtils.getDate(rightTime));
            msg.setTimestamp("" + rightTime);
            UnStableChatManager.getIntance().updateUnStableIMMessage(msg);
            EventBusUtils.sendEvent(new ChatMessageSavedEvent(msg));
            messagePool.put(msg.getId(), msg);
            updateMessage(msg);
        }
    }

    /**
     * Returns null when no peer is loaded.
     */
    protected String getChatUserJid() {
        if (null != user)
            return user.getJID();
        return null;
    }

    protected void refreshMessage(ChatMessage msg) {
        updateMessage(msg);
    }

    private void setUnstableKey(String key) {
        unstableKey = key;
    }

    /**
     * Only the "unstable" chat type is accepted, and it also needs a known contact for "aim_user"
     * and an "unstable.key" extra; anything else calls finish.
     */
    private void initFromIntent() {

        chatType = getIntent().getStringExtra("message.prop.chattype");
        Logger.d(TAG, "chat type is " + chatType);
        if ("unstable".equals(chatType)) {
            String aim_user = getIntent().getStringExtra("aim_user");
            user = UserManager.getInstance().getUserIncontacters(aim_user);
            unstableKey = getIntent().getStringExtra("unstable.key");
            if (user == null || unstableKey == null) {
                Logger.w(TAG, "user is null at chat activity");
                finish();
            }
            Logger.i(TAG, "create chat view for user:" + user);
        } else {
            Logger.w(TAG, "illegal chat type");
            finish();
        }
    }

    /**
     * A filter counts only when longer than 4 characters; e.g. "abcd" is ignored while "abcde"
     * limits the list to messages from that sender.
     */
    protected boolean hasWatchFilter() {
        return watchFilter != null && watchFilter.length() > 4;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // While a recording press is in progress the back key is swallowed entirely.
        if (keyCode == KeyEvent.KEYCODE_BACK && recordingInProgress) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The chain stops at the first hide call that returns true, so one back press closes
            // at most one of the face, voice and add-more panels and cancels any recording without
            // sending.
            boolean needHideInput = inputMoreLayout.hideFaceView() || inputMoreLayout.hideVoiceView() || inputMoreLayout.hideAddMoreView();
            if(needHideInput)
            {
                stopRecording(false,false);
                return true;
            }
        }
        // With a sender filter active, back clears the filter and reloads the pool instead of
        // leaving the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && hasWatchFilter()) {
            watchFilter = null;
            refreshMessagePool(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles hold-to-talk only while the record button is visible: a press inside the button arms
     * a long-press timer, a release ends, cancels or sends the recording, and the finger's height
     * decides whether the cancel hint is shown.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recordButton.getVisibility() == View.VISIBLE) {
            if (isPlayingAudio) {
                isPlayingAudio = false;
            }
            // Every touch in this mode stops any audio playback and requests transient audio focus
            // so other players pause.
            muteAudioFocus(this,true);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            int[] location = new int[2];
            int startX;
            int startY;

            // Both hit areas use window coordinates from getLocationInWindow and are compared with
            // the event's X and Y.
            recordButton.getLocationInWindow(location); // 获取在当前窗口内的绝对坐标
            startY = location[1];
            startX = location[0];

            int[] cancel_location = new int[2];
            int cancelX;
            int cancelY;
            voiceCancelLayout.getLocationInWindow(cancel_location); // 获取在当前窗口内的绝对坐标
            cancelY = cancel_location[1];
            cancelX = cancel_location[0];

            if (event.getAction() == MotionEvent.ACTION_DOWN && recordState == 1) {// 按下录音

                // The button area excludes its left and top edges and includes its right and
                // bottom edges.
                if (event.getY() > startY && event.getY() <= (startY + recordButton.getHeight())
                        && event.getX() > startX && event.getX() <= (startX + recordButton.getWidth())){


                   longPressing = true;
                   recordingInProgress = true;
                   touchStartTime = Calendar.getInstance().getTimeInMillis();
                   LongPressTask longPressTask = new LongPressTask(touchStartTime);
                   // Recording begins only if the finger is still down after 500 ms; a shorter tap
                   // leaves LongPressTask doing nothing.
                   handler.postDelayed(longPressTask, 500);

                }// 滑动点 在同一水平区域
            } else if (event.getAction() == MotionEvent.ACTION_UP) {// 放开完成录音

                longPressing = false;
                recordingInProgress = false;
                if (recordState == 2) {
                    // Audio focus is given back before the release is handled.
                    muteAudioFocus(context,false);
                    recordButton.setImageResource(R.drawable.new_start_audio_record_normal);

                    // 如果在完成录音标示上点击 则取消录音
                    if (event.getY() >= cancelY && event.getY() <= (cancelY + voiceCancelLayout.getHeight())
                            && event.getX() >= cancelX && event.getX() <= (cancelX + voiceCancelLayout.getWidth())) {

                        recordPanel.setVisibility(View.GONE);
                        recordingLayout.setVisibility(View.GONE);
                        voiceRecordIcon.setVisibility(View.VISIBLE);
                        voiceCancelLayout.setVisibility(View.GONE);
                        recordingInProgress = false;

                        stopRecordAsync(false, 0,false);

                        recordState = 1;
                        //recordFileName为默认的文件名
                        File cancelFile = new File(FileUtils.getAudioPathByWith(getChatUserJid())+ recordFileName );
                        if (cancelFile.exists()){
                            Logger.d(TAG, "cancel send voice message manually.");
                            cancelFile.delete();
                        }

                    }else if(soundMeter!=null&&soundMeter.stopBeforeStating())//未录制成功
                    {
                        Logger.d(TAG, "stop before recordStarting");
                        recordingInProgress = false;
                        recordState = 1;
                    } else {// 松开完成对录音的发送

                        recordEndTime = Calendar.getInstance().getTimeInMillis();
                        recordState = 1;
                        recordingInProgress = false;
                        // Whole seconds, truncated: a 1999 ms hold gives 1 and is sent, 999 ms
                        // gives 0, shows the too-short tip, stops without sending and returns
                        // without calling the superclass.
                        int length = (int) ((recordEndTime - recordStartTime) / 1000);
                        // 录音时间小于1s 则提示并取消发送
                        if (length < 1) {
                            showTooShortTip();
                            stopRecordAsync(false, 0,false);

                            return false;
                        }
                        recordPanel.setVisibility(View.GONE);
                        recordingLayout.setVisibility(View.GONE);
                        voiceRecordIcon.setVisibility(View.VISIBLE);
                        voiceCancelLayout.setVisibility(View.GONE);
                        Logger.d(TAG, "after record audio,start time:" + recordStartTime + ",end time:" + recordEndTime
                                + ",time diff:" + (recordEndTime - recordStartTime));

                        stopRecordAsync(true, length,false);

                        inputMoreLayout.hideFaceView();
                        inputMoreLayout.hideAddMoreView();
                        // The voice panel is hidden after sending unless the chat is a group whose
                        // isOnlyAudio is "true".
                        if(chatType == null || !(chatType.equals("group") && group != null
                                && "true".equals(group.isOnlyAudio()))){
                            inputMoreLayout.hideVoiceView();
                        }
                    }
                }else
                {
                    Logger.d(TAG, "ACTION_UP BUT FLAG != 2. do nothing.");
                }


            }// 放开

            // 判断是否取消录音
            if (event.getY() < startY) {
                Animation mLitteToBig = AnimationUtils.loadAnimation(this,
                        R.anim.cancel_rc);
                Animation mLitteToBig_dark = AnimationUtils.loadAnimation(this,
                        R.anim.cancel_rc2);

                voiceRecordIcon.setVisibility(View.GONE);
                voiceCancelLayout.setVisibility(View.VISIBLE);
                voiceCancelLayout.setBackgroundResource(R.drawable.voice_rcd_cancel_bg);
                if (event.getY() >= cancelY && event.getY() <= (cancelY + voiceCancelLayout.getHeight())
                        && event.getX() >= cancelX && event.getX() <= (cancelX + voiceCancelLayout.getWidth())) {
                    voiceCancelLayout.setBackgroundResource(R.drawable.voice_rcd_cancel_bg_focused);
                    cancelIcon.startAnimation(mLitteToBig);
                    cancelIcon.startAnimation(mLitteToBig_dark);

                }
            } else {
                voiceRecordIcon.setVisibility(View.VISIBLE);
                voiceCancelLayout.setVisibility(View.GONE);
                voiceCancelLayout.setBackgroundResource(0);
            }

        }

        return super.onTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title window feature is requested right after super.onCreate, before any content
        // view is set, as Android requires.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        initFromIntent();
        Intent intentService = new Intent();
        intentService.setClass(context, AKCoreService.class);
        intentService.setPackage(getPackageName());
        // Binding is asynchronous, so coreServiceBinder stays null until the connection callback
        // arrives.
        bindService(intentService, coreServiceConnection, Context.BIND_AUTO_CREATE);

        // The pool is created before EventBus registration so any early MessageEvent has a map to
        // refill.
        messagePool = new LinkedHashMap<>();
        registerEventBus();
        IntentFilter intentFliter = new IntentFilter();
        intentFliter.addAction(Constants.rosterDeletedAction);
        intentFliter.addAction(Constants.unstableChatCallStateAction);
        intentFliter.addAction(Constants.abkeyStatusUpdateAction);
        intentFliter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFliter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(stateReceiver, intentFliter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregisterUI in onStop, so download progress reaches the adapter only while
        // the screen is started.
        FileDownloadManager.getInstance().registerUI(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // messageReceiver is registered in onResume, so send results and destroy notices are
            // handled only while resumed; an unregister failure is printed and ignored.
            unregisterReceiver(messageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opening the chat from a notification clears every notification category the
        // NoticeManager offers here.
        if (getIntent() != null && getIntent().getBooleanExtra("notice_content_intent_flag", false)) {
            NoticeManager.getInstance().clearMessageNotify();
            NoticeManager.getInstance().clearUnstableMessageNotify();
            NoticeManager.getInstance().clearFriendMessageNotify();
            NoticeManager.getInstance().clearRosterMessageNotify();
        }
        AKeyManager.getInstance().noWorkAKeySendScanMessage();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.sendMessageResultAction);
        intentFilter.addAction(Constants.messageStatusAction);
        intentFilter.addAction(Constants.positioningMsgListViewAction);
        intentFilter.addAction(Constants.recvDestroyMsgDelMsgAction);
        intentFilter.addAction(Constants.recvDestroyUnstableDelMsgAction);
        registerReceiver(messageReceiver, intentFilter);
        // A recording press cannot survive a pause, so the back-key guard is released on return.
        recordingInProgress = false;
        AKeyManager.getInstance().checkDefaultASKey(true);
        if (chatType == null) {
            Logger.i(TAG, "mChatType is GCed");
            chatType = getIntent().getStringExtra("message.prop.chattype");
        }
        // user and unstableKey are reloaded from the intent on every resume, replacing any key
        // adopted earlier from an incoming message, and the screen closes if either is missing.
        String aim_user = getIntent().getStringExtra("aim_user");
        user = UserManager.getInstance().getUserIncontacters(aim_user);
        unstableKey = getIntent().getStringExtra("unstable.key");
        if (user == null || unstableKey == null) {
            Logger.e(TAG, "user is null at chat activity");
            finish();
        }
        active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        FileDownloadManager.getInstance().unregisterUI(this);
    }

    @Override
    public void onDestroy() {
        // Unbinding, unregistering and super.onDestroy run from the finally block.
        try {
            // Leaving the chat ends it; a chat already ended (by the peer) has no active id, and
            // nothing is sent.
            if (coreServiceBound && coreServiceBinder != null) {
                // The destroy call uses the manager's active chat JID and id, not this activity's
                // user or unstableKey.
                coreServiceBinder.unstablechat_destroy(UserManager.getInstance().getUserMe().getJID(),
                        UnStableChatManager.getIntance().getmActiveUnstableChatJID(),
                        UnStableChatManager.getIntance().getmActiveUnstableChatID());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            try {
                unbindService(coreServiceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                unregisterReceiver(stateReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            unregisterEventBus();
            super.onDestroy();
        }
    }

    @Override
    public void finish() {
        // The soft input is closed through the base activity before finishing.
        getIBaseActivity().forceCloseInput();
        super.finish();
    }

    /**
     * Registered only between onResume and onPause; it updates send results in place, stops
     * playback for a destroyed audio message, closes on a matching destroy notice and scrolls on
     * request.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Logger.i(TAG,"recv one action:"+action);
            if (Constants.sendMessageResultAction.equals(action)) {
                ChatMessage msg = intent
                        .getParcelableExtra("immessage.sendmessage.key.message");
                Logger.i(TAG, "send result,status:"+msg.getStatus());
                updateMessage(msg);
            } else if (Constants.recvDestroyMsgDelMsgAction.equals(action)) {
                // Playback stops only for a destroyed audio message that belongs to this peer.
                ChatMessage msg = intent.getParcelableExtra("message.prop.type.chat");
                //若阅后即焚的音视频音频消息是非免提接听，则停止播放。
                if (msg != null && msg.getType() != null && msg.getType().equals("audio")
                        && msg.getWith().equals(getChatUserJid())) {
                    Logger.d(TAG, "receive destroy audio message, we invoke stop play audio.");
                    stopAudioPlayback();
                } else {
                    Logger.d(TAG, "receive destroy audio message, but msg is null or msg type is not audio.");
                }
            }else if (Constants.recvDestroyUnstableDelMsgAction.equals(action)) {
                String unKey = intent.getStringExtra("unstable.key");
                String aim_user = intent.getStringExtra("aim_user");
                // The destroy notice closes the screen only when both its key and its peer match
                // this chat.
                if(unKey == null || aim_user == null || !unKey.equals(unstableKey)
                        || !aim_user.equals(user.getJID())) {
                    Logger.i(TAG, "not this unstale chat!!");
                    return;
                }
                finish();
            } else if (Constants.positioningMsgListViewAction.equals(action)) {

                scrollToBottom(300);
            }
        }

    };

    protected abstract void stopAudioPlayback();

    /**
     * Requests transient focus on the music stream when bMute is true and abandons it otherwise,
     * both without a listener; returns true only when the audio manager reports the request
     * granted, and false for a null context.
     */
    @TargetApi(8)
    public static boolean muteAudioFocus(Context context, boolean bMute) {
        if (context == null) {
            Logger.d("ANDROID_LAB", "context is null.");
            return false;
        }

        boolean bool = false;
        AudioManager am = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        if(bMute) {

            // Request audio focus for playback
            int result = am.requestAudioFocus(null,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                bool = true;
            } else {
                bool = false;
            }
        }
        else {
            // Abandon audio focus when playback complete
            int result = am.abandonAudioFocus(null);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                bool = true;
            } else {
                bool = false;
            }
        }

        Logger.d("ANDROID_LAB", "pauseMusic bMute=" + bMute + " result=" + bool);
        return bool;
    }

    protected void openMessageFile(ChatMessage msg) {
        if (msg == null) {
            Logger.w(TAG, "msg is null");
        } else {
            // Opens the attachment's source path for the given message through AKeyChatUtils.
            AKeyChatUtils.openFile(this, msg.getAttachment().getSrcUri(), msg);
        }
    }

    protected void showAkeyBindingDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(AChatActivity.this);
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.setTitle(getResources().getString(R.string.akey_status));
        dialog.setMessage(getResources().getString(R.string.akey_binding_notify_2));

        // Confirming opens the security settings screen with the "recraete_flag" extra set.
        dialog.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                Intent intent = new Intent();
                intent.putExtra("recraete_flag", true);
                intent.setClass(context, SecuritySettingActivity.class);
                startActivity(intent);
            }
        });
        dialog.create().show();
    }


    /**
     * In security mode, deactivation runs and on success the chat is restarted and any playback
     * stopped. Outside it, the user's own binding id must be non-empty and free of "@", and a
     * working key must be present, before switching; e.g. "abc@x" shows the binding dialog and
     * "abc" with no working key shows a toast.
     */
    protected void toggleSecurityMode(){
        if (AKeyManager.isSecurity()) {
            new DeactivatePasscodeTask(context, new ResultCallback2() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        showToast(getResources().getString(R.string.sec_mode_stop));
                        restartUnstableChat(getChatUserJid());
                        //音频播放时，不停止播放会抛出异常
                        if (audioPlayingFlag) {
                            stopAudioPlayback();
                        }
                    }
                }
            },true).exec();
        }else {
            if (UserManager.getInstance().getUserMe().getBindingID() != null && UserManager.getInstance().getUserMe().getBindingID().length() != 0 &&
                    (UserManager.getInstance().getUserMe().getBindingID() == null || !UserManager.getInstance().getUserMe().getBindingID().contains("@"))) {
                if(AKeyManager.getInstance().getWorkingAKey() == null) {
                    //解绑后切换安全模式提醒
                    showToast(getResources().getString(R.string.switch_security_mode_after_no_office));
                }else{
                    switchToSecurityMode();
                }
            }else{
                //用户未绑定AKey，提示绑定
                showAkeyBindingDialog();
            }
        }
    }

    /**
     * With the passcode switch on, the user enters a passcode in PasscodeActivity under request 40
     * and onActivityResult finishes the switch; otherwise activation runs with the default
     * passcode, and result 3 means success.
     */
    private void switchToSecurityMode() {
        if (AKeyManager.getInstance().isPasscodeSwitchOn()) {
            //弹出密码框
            openPasscodeActivity(40);
        }else {
            //非密码激活时设置默认密码
            new ActivateAKeyPasscodeTask(context, "akey.passcode.secmode_2", new ResultCallback() {
                @Override
                public void onResult(int resultCode) {
                    switch (resultCode) {
                        case 3:
                            showToast(getString(R.string.sec_mode_running));
                            restartUnstableChat(getChatUserJid());
                            break;
                        default:
                            showToast(getString(R.string.security_switch_fail_for_net_err));
                            break;
                    }
                }
            }).exec(StringUtils2.getDefaultPasscode());
        }
    }



    protected void updateAkeyButton(FloatActionButton aKeyPopupButton) {
        // The switch visibility is applied to the akeyButton field, while the drawable goes to the
        // button passed in.
        AKeyManager.showSecModeSwitch(akeyButton);
        // No working key gives the plain drawable; the four known key types show the security
        // drawable only in security mode, and an unknown type leaves the drawable unchanged.
        if (AKeyManager.getInstance().getWorkingAKey() == null) {
            aKeyPopupButton.setDrawable(R.drawable.main_akey);
        } else if (AKeyManager.getInstance().getWorkingAKey().getType().equals("akey.usb")) {
            if (AKeyManager.isSecurity()) {
                aKeyPopupButton.setDrawable(R.drawable.main_akey_security);
            } else {
                aKeyPopupButton.setDrawable(R.drawable.main_akey);

            }
        } else if (AKeyManager.getInstance().getWorkingAKey().getType().equals("akey.tf")) {
            if (AKeyManager.isSecurity()) {
                aKeyPopupButton.setDrawable(R.drawable.main_akey_security);
            } else {
                aKeyPopupButton.setDrawable(R.drawable.main_akey);
            }
        } else if (AKeyManager.getInstance().getWorkingAKey().getType().equals("akey.bt")) {
            if (AKeyManager.isSecurity()) {
                aKeyPopupButton.setDrawable(R.drawable.main_akey_security);
            } else {
                aKeyPopupButton.setDrawable(R.drawable.main_akey);
            }
        } else if (AKeyManager.getInstance().getWorkingAKey().getType().equals("akey.sw")) {
            if (AKeyManager.isSecurity()) {
                aKeyPopupButton.setDrawable(R.drawable.main_akey_security);
            } else {
                aKeyPopupButton.setDrawable(R.drawable.main_akey);
            }
        }
    }

    protected void updateAkeyIcon(ImageView aKeyIcon) {
        // With no working key the icon is set as a background, not an image; each known type shows
        // its normal image in security mode and a gray one otherwise.
        if (AKeyManager.getInstance().getWorkingAKey() == null) {
            aKeyIcon.setBackgroundResource(R.drawable.ukey_normal);
        } else if (AKeyManager.getInstance().getWorkingAKey().getType().equals("akey.usb")) {
            if (AKeyManager.isSecurity()) {
                aKeyIcon.setImageResource(R.drawable.ukey_normal);
            } else {
                aKeyIcon.setImageResource(R.drawable.ukey_gray);
            }
        } else if (AKeyManager.getInstance().getWorkingAKey().getType().equals("akey.tf")) {
            if (AKeyManager.isSecurity()) {
                aKeyIcon.setImageResource(R.drawable.tkey_normal);
            } else {
                aKeyIcon.setImageResource(R.drawable.tkey_gray);
            }
        } else if (AKeyManager.getInstance().getWorkingAKey().getType().equals("akey.bt")) {
            if (AKeyManager.isSecurity()) {
                aKeyIcon.setImageResource(R.drawable.bkey_normal);
            } else {
                aKeyIcon.setImageResource(R.drawable.bkey_gray);
            }
        } else if (AKeyManager.getInstance().getWorkingAKey().getType().equals("akey.sw")) {
            if (AKeyManager.isSecurity()) {
                aKeyIcon.setImageResource(R.drawable.skey_normal);
            } else {
                aKeyIcon.setImageResource(R.drawable.skey_gray_unstable);
            }
        }
    }

    /**
     * 通过passcodeActivity修改passcode
     */
    private void openPasscodeActivity(int type) {
        //跳转passcodeactivity
        Intent passcodeIntent = new Intent(this, PasscodeActivity.class);
        passcodeIntent.putExtra("mod_type", type);
        startActivityForResult(passcodeIntent, type);
    }

    /**
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled, and every one of them first closes the face, voice
        // and add-more panels.
        if (resultCode == RESULT_OK) {
            inputMoreLayout.hideFaceView();
            inputMoreLayout.hideVoiceView();
            inputMoreLayout.hideAddMoreView();
            switch (requestCode) {
                case 40:
                    // The passcode returned under request 40 activates security mode; 3 restarts
                    // the chat, 1 reports a passcode failure and 2 a network failure.
                    String passcode = data.getStringExtra("passcode");
                    new ActivateAKeyPasscodeTask(context, "akey.passcode.secmode", new ResultCallback() {
                        @Override
                        public void onResult(int resultCode) {
                            switch (resultCode) {
                                case 3:
                                    Logger.i(TAG, "is open security:" + AKeyManager.isSecurity());
                                    showToast(getString(R.string.sec_mode_running));
                                    restartUnstableChat(getChatUserJid());
                                    break;
                                case 1:
                                    showToast(getString(R.string.setup_passcode_failed));
                                    break;
                                case 2:
                                    showToast(getString(R.string.security_switch_fail_for_net_err));
                                    break;
                                default:
                                    break;
                            }
                        }
                    }).exec(passcode);
                    break;
                case 26:
                    // Request 26 returns a contact or group name under "ucg-n", which is sent as a
                    // card with the current attention text.
                    sendCard(data.getStringExtra("ucg-n"), attentionText, null);
                    break;
                default:
                    break;
            }
        }
    }



    /**
     * Sends a card for a user or group; when no content is given, the card JSON is built from the
     * named group or user, and the message is saved and checked for storage errors before being
     * shown.
     */
    private void sendCard(String ugcn, String attn, String content){
        if(ugcn == null){
            Logger.w(TAG, "name is null send card failed");
            showToast(getString(R.string.snd_card_msg_failed));
            return;
        }

        final ChatMessage msg = new ChatMessage();

        if (TextUtils.isEmpty(content)) {
            JSONObject json = new JSONObject();
            if("unstable".equals(chatType)){
                // The owner key is attached only inside the empty-content branch and only for the
                // "unstable" chat type.
                msg.setUnStableChatOwner(unstableKey);
            }
            User u;
            json.put("name", ugcn);

            // A name with "_" is treated as a group; any "@" suffix is cut before lookup, e.g.
            // "team_1@host" becomes "team_1", and an unknown group stops the send with a toast.
            if(ugcn.contains("_")){//群ugcn有可能有域名后缀
                if (ugcn.contains("@")) {
                    String[] tmpstr = ugcn.split("@");
                    ugcn = tmpstr[0];
                }
                Group group = GroupManager.getInstance().getGroupbySimplename(ugcn);
                if(group == null) {
                    showToast(getString(R.string.exclude_in_group_cannt_snd_card_msg));
                    return;
                }
                json.put("nickname", group.getNickName());
                json.put("akeyid", group.getAkeyId());
                json.put("photo_thumb_url", group.getAvatarUrl());
                json.put("card_type", "group");
            }else{
                // The user's own name uses their own profile; any other name must be a contact,
                // otherwise the send stops with a toast.
                if (AppConfigManager.getInstance().getUsername().equals(ugcn)) {
                    u = UserManager.getInstance().getUserMe();
                    if (null == u) {
                        Logger.w(TAG, "unknow error,send card failed");
                        return;
                    }
                }else{
                    u = UserManager.getInstance().getUserIncontacters(ugcn);
                    if(u == null) {
                        showToast(getString(R.string.not_friend_ship_snd_card_msg_failed));
                        return;
                    }
                }
                json.put("nickname", u.getDisplayNickName());
                json.put("akeyid", u.getAkeyId());
                json.put("photo_thumb_url", u.getHeadImgThumb());
                json.put("card_type", "single");
            }

            content = json.toString();
        }

        boolean isBoundAKeyChat = isBoundAkeyChat();
        msg.setReadStatus("read");
        msg.setDir("send_message");
        msg.setFrom(UserManager.getInstance().getUserMe().getJID());
        msg.setType("card");
        msg.setDestroy("never_burn");
        msg.setmAttention(attn);
        msg.setContent(content);
        // The card fields are parsed back from the JSON content so the message carries its card
        // info for display and clicks.
        msg.loadsCardInfo(content);
        msg.setTime(DateUtils.getDate(DateUtils.getRightTime()));
        msg.setTimestamp("" + DateUtils.getRightTime());
        MessageManager.setSecurity(msg, isBoundAKeyChat);
        msg.setChatType(chatType);
        msg.setWith(getChatUserJid());
        msg.setUniqueId(StringUtils2.genMessageUniqueId(msg));

        long rowid=UnStableChatManager.getIntance().saveUnstableMessage(msg);
        if(!checkSaveResult(rowid,msg))
        {
            Logger.w(TAG,"there is  not stroage space enought");
            return ;
        }
        msg.setId(rowid+"");
        // Cards are announced with ChatMessageAddEvent, not the ChatMessageSavedEvent the other
        // sends use.
        EventBus.getDefault().post(new ChatMessageAddEvent(msg,false));
        appendMessage(msg);
    }

    /**
     * Returns true for any row id other than -1; for -1 it returns false when the card root is
     * missing or has under 1 MiB usable, and true with only a log when there is space.
     */
    private boolean checkSaveResult(long rowid, ChatMessage msg)
    {
        if(rowid==-1)
        {
            //save error show some notify on ui
            String diskPath = FileUtils.getSDCardRootDirectory();
            File file=null;
            try {
                file = new File(diskPath);
            }catch (Exception ex)
            {
                ex.printStackTrace();
            }

            if(diskPath==null) {
                showToast(getString(R.string.sdcard_not_mount));
                return false;
            }else{

                if(file==null||file.getUsableSpace()< 1048576L)
                {
                    showToast(getString(R.string.sdcard_full_your_msg_can_not_display));
                    return false;
                }else
                {
                    Logger.i(TAG,"encounter unkown exception when saving message");
                }
            }
        }
        return true;
    }

    /**
     * @param outState
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the attention text survives recreation through the saved state.
        outState.putString("attention", attentionText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            attentionText = savedInstanceState.getString("attention");
        }
    }

    // 从ChatItems数组中，被目标消息插入点的index
     protected int binarySearchMessage(ChatMessage msg) {
        // Binary search over chatItems in timestamp order that returns the index of the entry with
        // the message's unique id, or -1; timestamps are compared as strings, e.g. "1700000000500"
        // sorts after "1700000000100".
        int mid = 0;
        String curTime;
        String tarTime;
        if (msg == null || chatItems == null) {
            Logger.w(TAG, "target is null or mChatItems is null");
            return -1;
        }
        int start = 0;
        int end = chatItems.size() - 1;

        while (start <= end) {
            mid = (start + end) / 2;
            ProgressItem item = chatItems.get(mid);
            // Time labels are compared by their LabelTime value turned into a string; an equal or
            // later target moves the search right.
            if ("time".equals(item.getType())) {
                LabelTime labelTime = (LabelTime) item.getValue();
                tarTime = msg.getTimestamp();
                curTime = labelTime.time + "";

                if (tarTime == null || curTime == null) {
                    Logger.w(TAG, "t1 or t2 is null,t1:" + tarTime + ",t2:" + curTime);
                    continue;
                }
                if (tarTime.compareTo(curTime) >= 0) {//如果被比较的数 >= 目标数，则在后半段搜索
                    start = mid + 1;
                } else if (tarTime.compareTo(curTime) < 0) {//如果被比较的数 < 目标数，则在前半段搜索
                    end = mid - 1;
                }
                continue;
            }else if("screenshot".equals(item.getType())||"tips".equals(item.getType())){
                ChatMessage curMsg = (ChatMessage)item.getValue();
                String t = curMsg.getTimestamp();
                if (msg.getTimestamp().compareTo(t) >= 0) {
                    start = mid + 1;
                }else{
                    end = mid - 1;
                }
                continue;
            }
            ChatMessage tagMsg = (ChatMessage) item.getValue();
            if (tagMsg.getUniqueId().equals(msg.getUniqueId())) {
                return mid;
            }
            // 未找到 继续
            if (msg.getTimestamp().compareTo(tagMsg.getTimestamp()) >= 0) {//如果被比较的数 >= 目标数，则在后半段搜索
                start = mid + 1;
            } else if (msg.getTimestamp().compareTo(tagMsg.getTimestamp()) < 0) {//如果被比较的数 < 目标数，则在前半段搜索
                end = mid - 1;
            }
        }
        Logger.w(TAG, "cant find right position,start:"+start+",mid:"+mid+",end:"+end);
        return -1;
    }



    /**
     * 定义一个方法， 判断手指触碰的指针是否在要检测的view的方位中
     *
     * @param view
     * @param event
     * @return
     */
    private boolean isTouchInside(View view, MotionEvent event) {

        boolean inside = false;

        if (view != null) {

            int[] location = new int[]{view.getLeft(), view.getTop()};

            view.getLocationInWindow(location);

            boolean belowTop = false, aboveBottom = false;
            int top = location[1];
            int bottom = top + view.getHeight();

            if (event.getRawY() > top) {
                belowTop = true;
            }
            if (event.getRawY() < bottom) {
                aboveBottom = true;
            }

            if (belowTop && aboveBottom) {
                inside = true;
            }
        }

        return inside;
    }

    /**
     * 定义一个方法，隐藏键盘
     *
     * @param token
     */
    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS hides the keyboard unless it was opened explicitly by the user.
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A release within 550 ms of the press, inside the message list's band, counts as a tap on
        // the list and closes the panels, the record button and the keyboard.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            touchDownTime = System.currentTimeMillis() - touchDownTime;
            View v = getCurrentFocus();
            //点击消息框
            if (isTouchInside(messageList, ev) && (touchDownTime < 550)) {
                inputMoreLayout.hideFaceView();
                inputMoreLayout.hideAddMoreView();
                if (recordButton.getVisibility() == View.VISIBLE) {
                    recordButton.setVisibility(View.GONE);
                }
                if (v != null) {
                    hideKeyboard(v.getWindowToken());
                }
            }
        }
        // Pressing inside the key button's band hides the keyboard when a view has focus.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownTime = System.currentTimeMillis();
            View v = getCurrentFocus();
            //点击akey小部件
            if((isTouchInside(akeyButton, ev) && v != null) ) {
                hideKeyboard(v.getWindowToken());
            }
        }

        return super.dispatchTouchEvent(ev);
    }



    private void registerEventBus() {
        //注册eventbus
        EventBus.getDefault().register(this);
    }

    private void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Returns -1 when either the message or chatItems is missing.
     */
    protected int findMessagePosition(ChatMessage msg) {
        int pos;
        if (msg != null && chatItems != null) {
            pos = findMessagePositionByUniqueId(msg.getUniqueId());
        } else {
            Logger.w(TAG, "msg is null or items is null");
            pos = -1;
        }
        return pos;
    }

    protected int findMessagePositionByUniqueId(String uniqueId) {
        if (chatItems == null) {
            Logger.w(TAG, "items is null");
            return -1;
        }
        // Scans from the end, so recent messages are found first; time, screenshot and tips
        // entries are skipped before their value is cast to a message.
        for (int i = chatItems.size() - 1; i >= 0; i--) {
            ProgressItem item = chatItems.get(i);
            String type = item.getType();
            if (!"time".equals(type) && !"screenshot".equals(type) && !"tips".equals(type)
                    && ((ChatMessage) item.getValue()).getUniqueId().equals(uniqueId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Handles message changes: a null message reloads the pool, other peers and hidden or filtered
     * messages are ignored, and an unstable message for this peer replaces, removes or adds its
     * list entry according to the event's flags.
     */
    public void onEventMainThread(MessageEvent event) {
        ChatMessage msg = event.message;
        if(chatItems == null){
            resetChatItems();
        }
        if(msg==null)
        {
            // The exception is only created to print a stack trace marking a global refresh;
            // nothing is thrown.
            new Exception("global refresh").printStackTrace();
            refreshMessagePool(event.refreshPool);
            return;
        }

        Logger.i(TAG,"recv one message in achat,"+msg);
        if (!msg.getWith().equals(getChatUserJid())) {
            Logger.w(TAG, "not cur user ignore");
            return;
        }
        boolean needReturn = shouldHideMessage(msg);

        if(!matchesWatchFilter(msg))
        {
            return ;
        }

        if("unread".equals(msg.getReadStatus()))
        {
            refreshUnreadState();
        }
        // The message is shown only in security mode or when plain, and only when
        // shouldHideMessage did not hide it.
        if ((AKeyManager.isSecurity() || msg.getSecurity().equals("plain")) && !needReturn) {

            if ("unstable".equals(msg.getChatType())) {

                int pos=-1;
                // The chat adopts the owner key of an incoming message whenever it differs from
                // the current key or no key is set.
                if(unstableKey != null && msg.getUnStableChatOwner() != null
                        && !unstableKey.equals(msg.getUnStableChatOwner())) {
                    setUnstableKey(msg.getUnStableChatOwner());
                }else if(unstableKey == null && msg.getUnStableChatOwner() != null)
                {
                    setUnstableKey(msg.getUnStableChatOwner());
                }else {
                    Logger.w(TAG, "receive message unstable chat owner is null!::" + msg);
                }

                boolean needAdd = false;
                pos=findMessagePosition(msg);
                if(pos!=-1) {
                    // An entry already in the list is removed when the event asks for removal, and
                    // otherwise replaced in place and refreshed in the pool.
                    if(event.shouldRemove)
                    {
                        removeMessage(msg);
                        return;
                    }
                    messagePool.put(msg.getId(), msg);
                    chatItems.remove(pos);
                    chatItems.add(pos,toChatItem(msg));//add chat item

                }else{
                    // A message not yet listed is added at the end only when the event allows
                    // adding.
                    if(event.shouldAdd) {
                        needAdd = true;
                        messagePool.put(msg.getId(), msg);
                        chatItems.add(toChatItem(msg));//add chat item
                    }else
                    {
                        Logger.w(TAG,"did not need add into msg pool.");
                    }
                }

                int count = messageAdapter.getItemCount();
                int lastP = messageList.getLastVisiblePosition();
                // Scrolls only for a newly added message when the list is near its end. Example:
                // 12 items and last visible 10 give 2 and scroll; last visible 5 does not.
                if(count - lastP <= 2 && needAdd) {
                    Logger.i(TAG, "push list total count:" + count + ",last p:" + lastP);
                    scrollToBottom(300);//刷新列表
                }
                messageAdapter.notifyDataSetChanged();

            } else {
                Logger.w(TAG, "not untable msg return");
            }
        } else {
            Logger.w(TAG, "return ,needreturn:" + needReturn);
        }


    }

    protected boolean matchesWatchFilter(ChatMessage msg) {

        // A null message or no active filter passes; otherwise only messages from the filtered
        // sender pass.
        if(msg!=null&&hasWatchFilter()&&!msg.getFrom().equals(watchFilter))
        {
            Logger.w(TAG,"not cur only watched object");
            return false;
        }
        return true;
    }

    /**
     * Removes a message from the pool and list, together with a time label directly before it; if
     * the binary search cannot place it, the subclass rebuilds the view through
     * onSecurityModeChanged(false).
     */
    protected void removeMessage(ChatMessage msg) {

        int pos = binarySearchMessage(msg);
        if ("unread".equals(msg.getReadStatus())) {
            refreshUnreadState();
        }
        messagePool.remove(msg.getId());
        if (pos != -1) {
            ProgressItem tagtime = null;
            if (pos > 0) {//防止pos 为0 获取-1 崩溃
                tagtime = chatItems.get(pos - 1);
            }

            ProgressItem curItem = chatItems.get(pos);

            //若前一项是time，则先删除time
            if (tagtime != null && "time".equals(tagtime.getType())) {
                chatItems.remove(tagtime);
            }
            chatItems.remove(curItem);//删除当前msg
            messageAdapter.notifyDataSetChanged();
        } else {
            Logger.w(TAG, "Can't find message in message pool,refresh all message," + msg.toString());
            Logger.w(TAG, "Can't find message in message pool,keys"+messagePool.keySet().toString());
            onSecurityModeChanged(false);

        }
    }

    protected abstract void onSecurityModeChanged(boolean shouldRefresh);


    protected abstract void onChatOwnerChanged(String bindingId);

    /**
     * Relaunches the chat screen for the JID as an "unstable" chat, which picks up the current
     * security mode.
     */
    protected void restartUnstableChat(String jid) {
        AKeyChatUtils.startChatActivity(this,jid,null, "unstable");
    }

    /**
     * A null message is always hidden; outside security mode anything whose security contains
     * "encryption" is hidden, and a "hide" status hides it in any mode.
     */
    protected boolean shouldHideMessage(ChatMessage msg){
        if(msg!=null)
        {
            boolean isSe = isSecurityMode();
            boolean needReturn = false;
            if (!isSe && msg.getSecurity().contains("encryption")) {
                needReturn = true;
            } else if (!isSe && "raw_encryption".equals(msg.getSecurity())) {
                needReturn = true;
            }else if("hide".equals(msg.getStatus()))
            {
                needReturn = true;
            }
            return needReturn;
        }else
        {
            return true;
        }
    }


    /**
     * Burned messages leave the list through removeMessage, which falls back to a full rebuild
     * when the message cannot be found.
     */
    public void onEventMainThread(BurnAfterReadEvent event) {
        ChatMessage msg = event.message;
        if(msg!=null)
        {
            Logger.i(TAG,"will remove msg from pool,:"+msg.toString());
            removeMessage(msg);

        }else
        {
            Logger.w(TAG,"burn one msg ,but msg is  null");
        }

    }

    /**
     * Replaces a message's list entry in place; a null message, or one not found in the list,
     * makes the subclass rebuild the view, while other peers, hidden messages and filtered senders
     * are ignored.
     */
    protected void updateMessage(ChatMessage msg) {
        if(msg==null)
        {
            onSecurityModeChanged(false);
            return;
        }

        if(!msg.getWith().equals(getChatUserJid()))
        {
            Logger.w(TAG,"not cur user ignore");
            return ;
        }
        if(shouldHideMessage(msg))
        {
            //销毁消息
            Logger.w(TAG,"donot display this msg-rplc,"+msg);
            return ;
        }

        if(!matchesWatchFilter(msg))
        {
            return ;
        }

        int p = findMessagePosition(msg);
        // The pool is updated before the lookup, so even an unlisted message is stored before the
        // rebuild.
        messagePool.put(msg.getId(),msg);
        if(p!=-1)
        {
            chatItems.remove(p);
            chatItems.add(p, toChatItem(msg));
            messageAdapter.notifyItemChanged(p);
        }else
        {
            onSecurityModeChanged(false);
        }

    }

    public void onEventMainThread(BindSuccessEvent event) {
        // A successful key binding restarts the chat so it reflects the new state.
        restartUnstableChat(getChatUserJid());
    }

    public void onEventMainThread(ScrollEvent event) {
        //刷新列表
        scrollToBottom(event.delayMillis);
    }

    /**
     * 获取本地安全聊天模式下的所有图片（阅后即焚和普通图片）
     *
     * @return
     */
    public List<ChatMessage> getAllImageMessage() {
        // Collects never-burn image messages in list order; burn-after-read images are left out.
        List<ChatMessage> imgList = new ArrayList<ChatMessage>();
        for (ProgressItem item : chatItems) {
            if ("image".equals(item.getType()) && "never_burn".equals(((ChatMessage) item.getValue()).getDestroy())) {
                imgList.add((ChatMessage) item.getValue());
            }
        }
        return imgList;
    }

    //获取列表刷新数据
    @Override
    public MessageListAdapter getAdapter() {
        return messageAdapter;
    }

    public void onEventMainThread(AbKeyDisconnectedEvent event) {
        if (akeyButton != null) {
            updateAkeyButton(akeyButton);
        }
    }

    protected void resetChatItems(){
        // An existing list is cleared in place rather than replaced, so its identity is kept.
        if(chatItems!=null)
        {
            chatItems.clear();
        }else
        {
            chatItems = new ArrayList<>();
        }
    }

    /**
     * Appends at the end of the list without placing by time and without touching messagePool,
     * then scrolls to the bottom; hidden messages are dropped silently.
     */
    protected void appendMessage(ChatMessage msg) {
        if(msg!=null) {
            boolean needReturn = shouldHideMessage(msg);
            if(needReturn)
            {
                //不显示消息，直接返回
                Logger.w(TAG,"for some reason do not display this msg:"+msg);
                return ;
            }

            if(chatItems == null){
                resetChatItems();
            }
            Logger.i(TAG, "add msg into msg pool");
            chatItems.add(toChatItem(msg));//add chat item
            messageAdapter.notifyItemInserted(chatItems.size() - 1);//refresh adapter
            scrollToBottom(300);
        }
    }


    // 判断是否非法消息
    private boolean isInvalidMessage(ChatMessage message){
        boolean isInvalid = false;
        if("recv_message".equals(message.getDir()) &&  !message.getSecurity().equals("raw_encryption")){
            if (message.getStatus().equals("error")
                    || !message.isSupportedMessage()) {
                Logger.w(TAG, "message invalid in DB:" + message);
                MessageManager.getInstance().delChatHisById(message.getId());
                isInvalid = true;

            }
        }
        //如果不处在安全聊天模式中 将加密消息过滤掉
        if(!isSecurityMode() && "encryption".equals(message.getSecurity())){
            isInvalid = true;
        }
        return isInvalid;
    }


    protected void setupCardListener(){
        if(messageAdapter!=null) {
            messageAdapter.setmCardListener(new MessageClickListener(this) {
                @Override
                public void onClick(View v) {
                    // Each card view carries its message as the view tag.
                    ChatMessage msg = (ChatMessage) v.getTag();
                    if (null != msg) {
                        IMMessage.CardInfo info = msg.getCardInfo();
                        if (null != info) {
                            // Clicking your own card only shows a toast; other cards are
                            // recognised on the io scheduler and handled on the main thread.
                            if(info.username.equals(AppConfigManager.getInstance().getUsername())){
                                showToast(getString(R.string.your_card_do_not_need_watch));
                                return ;
                            }
                            AKeyChatUtils.recogniseCardInfo(info, getIBaseActivity())
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(AKeyChatUtils.generateUGCHandleSubscriber(getIBaseActivity(),AChatActivity.this,false));
                        }

                    }else
                    {
                        Logger.w(TAG,"msg is null");
                    }
                }
            });
        }

    }

    public void onEventMainThread(VipLimitEvent event) {
        int codeValue = event.code;
        if(null == limitDialog){
            limitDialog = new VipHintDialog(this);
        }
        // Code 1 shows the limit dialog only for a message in this chat; code 7 shows it with the
        // token result in event.data.
        if(1 == codeValue) {
            if(!((ChatMessage) event.data).getWith().equals(getChatUserJid()))
            {
                Logger.w(TAG,"not current chat ignore it");
                return ;
            }
            limitDialog = new VipHintDialog(this, R.layout.vip_limit_dialog_layout);
            limitDialog.setmLimitCode(codeValue);
            limitDialog.show();
        }else if(7 == codeValue) {
            limitDialog = new VipHintDialog(this,  R.layout.vip_limit_dialog_layout);
            limitDialog.setmLimitCode(codeValue);
            limitDialog.setmGetTokenResult((Akeychat.OpBaseResult)event.data);
            limitDialog.show();
        }else if((codeValue & 0x10)==16){
            dismissDialogs();
            akcloudHintDialog = new AkcloudHintDialog(this, R.layout.akcloud_hint_dialog_layout);
            akcloudHintDialog.setmLimitCode(codeValue);
            akcloudHintDialog.setmGetTokenResult((Akeychat.OpBaseResult)event.data);
            akcloudHintDialog.show();
        }
    }

    /**
     * Dismisses whichever of the two hint dialogs exists.
     */
    void dismissDialogs(){
        if(null != limitDialog){
            limitDialog.dismiss();
        }

        if(null != akcloudHintDialog){
            akcloudHintDialog.dismiss();
        }
    }

}
