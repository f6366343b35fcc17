/*
 * Runs one chat screen, either with a single user (including one's own private cloud) or with a
 * followed channel, picked by chatType. onCreate sets the layout, and resolveChatPeer then looks
 * up the peer from the "aim_user" intent extra; if the peer is missing, the activity finishes
 * before anything is bound. Otherwise initServiceAndPresenter binds the core service and creates
 * the SingleChatRecordPresenter, and setupScreen wires the controls and ends by loading messages
 * through that presenter. Sending goes through the input, the voice touch handling and
 * onActivityResult, while the long-press menu, item click listeners and EventBus handlers update
 * the presenter's message pool. State shared between these paths includes replyView's tag (the
 * quoted message), lastPreviewOpenTime, lastPlayedAudioSrc, and the per-chat drafts in
 * TempMessageCache that onPause saves and setupScreen restores.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.aidl.IUnStableCallService;
import util.EmptyStrings;
import ak.event.BurnAfterReadEvent;
import ak.event.ChannelEvent;
import ak.event.ContactRemovedEvent;
import ak.event.DeleteSessionEvent;
import ak.event.MessageHiddenEvent;
import ak.event.MessagesRemovedEvent;
import ak.event.RefreshSipCallMsgEvent;
import ak.event.ReportMessageEvent;
import ak.event.SingleSessionRemoteDestroyEvent;
import ak.event.UserChangedEvent;
import ak.presenter.impl.MiyunClassifyPresenter;
import ak.presenter.impl.SingleChatRecordPresenter;
import ak.rx.BaseObserver;
import ak.view.ConfirmDialog;
import app.im.AppContext;
import app.im.Constants;
import app.im.R;
import ak.im.listener.MessageClickListener;
import app.im.module.SessionInfo;
import app.im.module.Attachment;
import app.im.module.ChannelInfo;
import app.im.module.ChatMessage;
import app.im.module.ClassifyItem;
import app.im.module.IMMessage;
import app.im.module.MenuItem;
import app.im.module.ProgressItem;
import app.im.module.TempMessageCache;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.AvatarManager;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.FileDownloadManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.UserManager;
import ak.im.service.AKCoreService;
import app.im.ui.view.ChatUtilGridView;
import app.im.ui.view.ClassifyAdapter;
import app.im.ui.view.MaxHeightListView;
import app.im.ui.view.MenuAdapter;
import app.im.ui.view.MessageListAdapter;
import ak.im.ui.view.contract.ChatViewCallback;
import app.utils.AKeyChatUtils;
import app.utils.BitmapUtils;
import app.utils.DateUtils;
import app.utils.FaceConversionUtil;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.im.task.DeleteMessagesTask;
import ak.im.task.DownloadAudioTask;
import ak.im.task.ImageLoadTask;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDiskIOException;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.pjsip.pjsua2.app.VoIpManager;

/**
 * 会话聊天界面
 */
public class ChatActivity extends BaseChatActivity implements ChatViewCallback {
    /**
     * Set by resolveChatPeer only when chatType is "single". For one's own JID it holds the
     * private-cloud user rather than a contact. getChatWith, getChannelWith, getDisplayName and
     * inflateTitle check this field first and fall back to chatChannel when it is null.
     */
    private User chatUser;
    /**
     * Set only when chatType is "channel". It is looked up by the bare name before '@', and
     * getChatWith turns that name back into a JID through getChannelJid.
     */
    private ChannelInfo chatChannel;
    /**
     * The add-more operation grid. setupScreen finds it, prepares it with the channel name and
     * chat type, and adds the extra operations for a chat with another user.
     */
    private ChatUtilGridView chatGridView;
    private Uri pendingUri; // the picked image being sent, cleared once sent
    /**
     * AIDL proxy for the bound core service. It is written in onServiceConnected and set back to
     * null in onServiceDisconnected; it is also handed to chatGridView when that view exists.
     */
    protected IUnStableCallService connectionService = null;
    /**
     * The binding is made in initServiceAndPresenter and released in onDestroy. connectionService
     * is null until the core service connects and again after it disconnects.
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {
        // ServiceConnection callbacks run on the main thread. asInterface wraps the raw binder so
        // later calls go through the IUnStableCallService interface.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.i("ChatActivity", "connect asimcoreservice  OK");
            connectionService = IUnStableCallService.Stub.asInterface(service);
            // chatGridView is assigned later, in setupScreen. The null check covers a
            // connection that arrives before that assignment.
            if (chatGridView != null) {
                chatGridView.setConnectionService(connectionService);
            }
        }

        // Android calls this when the service's process is lost, not as a result of unbindService,
        // so only an unexpected disconnect clears the proxy here.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            connectionService = null;
        }
    };

    /**
     * The content view has to be set before resolveChatPeer, because setupScreen, which is reached
     * through it, looks up views by id. resolveChatPeer reads chatType, which this class never
     * assigns itself.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);
        resolveChatPeer();
    }

    /**
     * Created in setupScreen only for a chat with oneself. The long-press classify item calls it
     * directly, while moveToClassify checks it for null first.
     */
    MiyunClassifyPresenter classifyHelper;
    /**
     * The same object as chatPresenter, kept under its concrete type so that pendingUid can be set
     * on it.
     */
    SingleChatRecordPresenter singlePresenter;

    private void resolveChatPeer() {
        // The extra holds a JID for single chats and a channel key for channel chats. Both
        // branches below depend on which of the two chatType selects.
        String userKey = getIntent().getStringExtra("aim_user");
        Logger.d("ChatActivity", "modify user key,jid:" + userKey);
        if ("single".equals(chatType)) {
            // For one's own JID, the private-cloud user stands in as the peer, so a chat with
            // oneself never needs a contact entry.
            if (UserManager.getInstance().isUserMebyJID(userKey)) {
                chatUser = UserManager.getInstance().getPrivateCloud();
            } else {
                chatUser = UserManager.getInstance().getUserIncontacters(userKey);
            }
            // A missing contact ends the screen before bindService runs. This is the early return
            // that the comment in onDestroy refers to.
            if (chatUser == null) {
                Logger.w("ChatActivity", "user is null at chat activity:" + userKey);
                finish();
                return;
            }
        } else if ("channel".equals(chatType)) {
            // Only the part before the first '@' is kept, so a key such as "news@host" is looked
            // up as "news".
            if (userKey.contains("@")) {
                userKey = userKey.split("@")[0];
            }
            chatChannel = ChannelManager.getSingleton().getChannelByName(userKey);
            if (chatChannel == null) {
                finish();
                Logger.w("ChatActivity", "illegal channel so finish current activity:" + userKey);
                return;
            }
        }
        // This is reached for any chatType that passes the checks above. For a chatType other than
        // "single" or "channel", both chatUser and chatChannel stay null and the screen is still
        // built.
        initServiceAndPresenter();
        setupScreen();

    }

    /**
     * Binds the core service, builds the views and creates the presenter, in that order. The
     * presenter must exist before setupScreen runs, because that method ends by
     * loading messages through chatPresenter.
     */
    private void initServiceAndPresenter() {

        Intent intent = new Intent();
        intent.setClass(context, AKCoreService.class);
        intent.setPackage(this.getPackageName());
        // BIND_AUTO_CREATE starts the service if it is not running. Binding is asynchronous, so
        // connectionService stays null until onServiceConnected runs.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        initViews();
        chatPresenter = new SingleChatRecordPresenter(this, getIBaseActivity(), getChatWith(), chatType);
        singlePresenter = (SingleChatRecordPresenter) chatPresenter;
        // willPositionMsgId is handed to the presenter here, before setupScreen calls
        // loadMessageFromDatabase, so the first load already knows which message to position on.
        singlePresenter.pendingUid = willPositionMsgId;
    }

    /**
     * Drives hold-to-record while voiceRecordBtn is visible. recordState 1 is idle and 2 is
     * recording. Every touch first stops any audio playback, so a recording never overlaps
     * playback.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        if (voiceRecordBtn.getVisibility() == View.VISIBLE) {
            if (isAudioPlaying) {
                Logger.i("ChatActivity", "stop the sent playing audio");
                stopAudioPlay();
                isAudioPlaying = false;
            }
            AKeyChatUtils.muteAudioFocus(this, true);
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
            }
            // The record button and the cancel area are both measured in window coordinates and
            // then compared with the event's x and y as hit rectangles. They are measured again on
            // every touch, so layout changes between touches do not go stale.
            int[] location = new int[2];
            voiceRecordBtn.getLocationInWindow(location);  //获取在当前窗口内的绝对坐标
            int touch_scanner_y = location[1];
            int touch_scanner_x = location[0];
            int[] location_delRe = new int[2];
            delReLayout.getLocationInWindow(location_delRe);  //获取在当前窗口内的绝对坐标
            int delRe_y = location_delRe[1];
            int delRe_x = location_delRe[0];

            // An ACTION_DOWN outside the button, or one that arrives while recordState is not 1,
            // starts nothing. A press inside the button sets both touch flags and posts a
            // LongTouchTask 500 ms later, carrying this press's touchDownTime.
            if (event.getAction() == MotionEvent.ACTION_DOWN && recordState == 1) {  //开始录制
                if (event.getY() > touch_scanner_y && event.getY() <= touch_scanner_y + voiceRecordBtn.getHeight() && event.getX() > touch_scanner_x && event.getX() <= touch_scanner_x + voiceRecordBtn.getWidth()) {
                    isLongTouching = true;
                    isRecordTouching = true;
                    touchDownTime = Calendar.getInstance().getTimeInMillis();
                    LongTouchTask longTouchTask = new LongTouchTask(touchDownTime);
                    handler.postDelayed(longTouchTask, 500);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                isLongTouching = false;
                isRecordTouching = false;
                if (recordState == 2) {//开始录音状态，手指抬起
                    AKeyChatUtils.muteAudioFocus(context, false);
                    voiceRecordBtn.setImageResource(R.drawable.new_start_audio_record_normal);
                    // Releasing inside the cancel area discards the take: the popups are hidden,
                    // stopRecordAudio runs with false and 0, the state goes back to idle, and the
                    // partly written file under this chat's audio directory plus recordFileName is
                    // deleted.
                    if (event.getY() >= delRe_y && event.getY() <= delRe_y + delReLayout.getHeight() && event.getX() >= delRe_x && event.getX() <= delRe_x + delReLayout.getWidth()) {//放在删除录音区域
                        recordPopupLayout.setVisibility(View.GONE);
                        voiceRecordingHint.setVisibility(View.GONE);
                        voiceRecordMicImg.setVisibility(View.VISIBLE);
                        delReLayout.setVisibility(View.GONE);
                        isRecordTouching = false;
                        stopRecordAudio(false, 0, false);
                        recordState = 1;
                        File originalFile = new File(FileUtils.getAudioPathByWith(this.getChatWith()) + recordFileName);
                        if (originalFile.exists()) {
                            Logger.d("ChatActivity", "cancel send voice message manually.");
                            originalFile.delete();
                        }
                    } else {//正常完成音频转码
                        // When soundMeter reports that it stopped before recording started, the
                        // state is only reset and nothing is sent or hidden.
                        if (soundMeter != null && soundMeter.stopBeforeStating()) {
                            Logger.d("ChatActivity", "stop before recordStarting");
                            isRecordTouching = false;
                            recordState = 1;
                        } else {
                            recordStopTime = Calendar.getInstance().getTimeInMillis();
                            recordState = 1;
                            isRecordTouching = false;
                            // Integer division truncates the duration. A start at 10,000 ms and a
                            // stop at 10,800 ms gives 0 seconds, which is too short; a stop at
                            // 11,900 ms gives 1 second, which is sent as 1.
                            int recordSeconds = (int) ((recordStopTime - recordStartTime) / 1000);
                            // A take under one second re-enables swipe-back (disabled by
                            // voiceRecordBtn's touch listener), shows the hint and stops without
                            // sending. The early return also skips the cancel-area update below
                            // and super.onTouchEvent.
                            if (recordSeconds < 1) {
                                setSwipeBackEnable(true);
                                showTooShortHint();
                                stopRecordAudio(false, 0, false);
                                return result;
                            }

                            recordPopupLayout.setVisibility(View.GONE);
                            voiceRecordingHint.setVisibility(View.GONE);
                            voiceRecordMicImg.setVisibility(View.VISIBLE);
                            delReLayout.setVisibility(View.GONE);

                            Logger.d("ChatActivity", "after record audio,start time:" + recordStartTime + ",end time:" + recordStopTime + ",time diff:" + (recordStopTime - recordStartTime));
                            // This is the only call in the recording flow that passes true and the
                            // measured duration. Both cancel paths pass false and 0.
                            stopRecordAudio(true, recordSeconds, false);
                            setSwipeBackEnable(true);
                            faceLayout.hideFaceView();
                            faceLayout.hideAddMoreView();
                            // The voice panel is hidden after sending unless chatType is "group"
                            // and groupInfo reports only-audio as "true"; in that one case it
                            // stays open.
                            if (chatType == null || !chatType.equals("group") || groupInfo == null || !"true".equals(groupInfo.isOnlyAudio())) {
                                faceLayout.hideVoiceView();
                            }
                        }
                    }
                } else {
                    Logger.d("ChatActivity", "ACTION_UP BUT FLAG != 2. do nothing.");
                }
            }
            // This runs after the action handling for every event type while the button is
            // visible. Moving above the button's top edge shows the cancel area, and being inside
            // that area switches it to the focused background and plays both cancel animations.
            if (event.getY() < touch_scanner_y) {//手指移动到删除区域
                Animation mLitteAnimation = AnimationUtils.loadAnimation(this, R.anim.cancel_rc);
                Animation mBigAnimation = AnimationUtils.loadAnimation(this, R.anim.cancel_rc2);
                voiceRecordMicImg.setVisibility(View.GONE);
                delReLayout.setVisibility(View.VISIBLE);
                delReLayout.setBackgroundResource(R.drawable.voice_rcd_cancel_bg);
                if (event.getY() >= delRe_y && event.getY() <= delRe_y + delReLayout.getHeight() && event.getX() >= delRe_x && event.getX() <= delRe_x + delReLayout.getWidth()) {
                    delReLayout.setBackgroundResource(R.drawable.voice_rcd_cancel_bg_focused);
                    cancelRecordImg.startAnimation(mLitteAnimation);
                    cancelRecordImg.startAnimation(mBigAnimation);
                }
            } else {
                voiceRecordMicImg.setVisibility(View.VISIBLE);
                delReLayout.setVisibility(View.GONE);
                delReLayout.setBackgroundResource(0);
            }
        }
        // The base handler always receives the event, whether or not recording logic ran.
        result = super.onTouchEvent(event);
        return result;
    }

    private void setupScreen() {
        // These two flags are set in the branches below and decide at the end whether topics are
        // initialised or the topic watcher is removed.
        boolean isChannelSession = false;
        boolean isAKeyConversation = false;
        initChatView();
        //初始化UI
        akeyButton.setOnClickListener(v -> toggleSecurityMode());
        titleBackText.setOnClickListener(v -> finish());
        // Any touch on the record button disables swipe-back. Returning false leaves the touch
        // unconsumed by this listener; the recording itself is handled in onTouchEvent.
        voiceRecordBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setSwipeBackEnable(false);
                return false;
            }
        });
        findViewById(R.id.chat_voice_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Voice input is only allowed in security mode or with the assistant. Otherwise
                // the click toggles the record button, and showing it also broadcasts
                // positioningMsgListViewAction.
                if (!AKeyManager.isSecurity() && !AKeyChatUtils.isAKeyAssistant(ChatActivity.this.getChatWith())) {
                    showToast(getString(R.string.no_sec_mode_forbidden_send_msg));
                } else {
                    ChatActivity.this.getIBaseActivity().closeInput();
                    faceLayout.hideFaceView();
                    faceLayout.hideAddMoreView();
                    if (voiceRecordBtn.getVisibility() == View.VISIBLE)
                        voiceRecordBtn.setVisibility(View.GONE);
                    else {
                        voiceRecordBtn.setVisibility(View.VISIBLE);
                        context.sendBroadcast(new Intent(Constants.positioningMsgListViewAction));
                    }
                }
            }
        });

        imageSmlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AKeyChatUtils.startSelectImageActivity(ChatActivity.this.getIBaseActivity(), null);
            }
        });

        photoSmlBtn.setOnClickListener(v -> takePicture());
        videoSmlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AKeyChatUtils.startVideoRecord(ChatActivity.this);
            }
        });
        String content = inputEdit.getText().toString();
        inputEdit.setSelection(content.length(), content.length());
        inputEdit.setText(content);
        // On ACTION_UP the soft keyboard is requested and the face, add-more and voice panels are
        // hidden. Returning false lets the EditText still handle the touch itself, for example to
        // place the cursor.
        inputEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            @SuppressLint("NewApi")
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Logger.d("ChatActivity", "touch message input edit text");
                    inputMethodManager.showSoftInput(inputEdit, InputMethodManager.SHOW_IMPLICIT);
                    faceLayout.hideFaceView();
                    faceLayout.hideAddMoreView();
                    faceLayout.hideVoiceView();
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                }
                return false;
            }
        });

        // Clearing the tag is what removes the quote, because every send path reads the referenced
        // message from replyView's tag.
        replyDelBtn.setOnClickListener(v -> {
            replyView.setVisibility(View.GONE);
            replyView.setTag(null);
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = inputEdit.getText().toString();
                if (TextUtils.isEmpty(content)) {
                    getIBaseActivity().showToast(R.string.can_not_send_empty);
                } else {
                    try {
                        boolean loop = true;
                        while (loop) {
                            // The quoted message is read again on each pass, so every chunk of a
                            // long text is sent as a reply to the same message.
                            ChatMessage refMessage = null;
                            if (replyView.getTag() != null) {
                                refMessage = (ChatMessage) replyView.getTag();
                            }
                            // Text of up to 1000 characters goes out as one message and ends the
                            // loop. Longer text is sent in chunks of about 1000 characters, and
                            // content is cut down to the unsent remainder after each one.
                            if (content.length() <= 1000) {
                                loop = false;
                                if (refMessage != null) {
                                    sendTextMessage(content, refMessage, destroyMode, true, "");
                                } else {
                                    sendText(content, destroyMode, true, "");
                                }
                            } else {
                                // The cut point is derived from the last four characters before
                                // index 1000. When string2Asii returns 4, the chunk is 1000
                                // characters long, or 999 when the character at index 999 is one
                                // of the two checked values. Any other return value r gives a
                                // chunk of 996 + r characters.
                                int textlen = 1000 - 4;
                                int subStrIndex = StringUtils2.string2Asii(content.substring(textlen, 1000));
                                if (subStrIndex == 4) {
                                    String emojiLHead = StringUtils2.string2Unicode(content.substring(1000 - 1, 1000));
                                    // "d83d" and "d83c" are UTF-16 high-surrogate values, the
                                    // first half of many emoji. Cutting at 999 keeps such a
                                    // surrogate pair together in the next chunk instead of
                                    // splitting it. Example: 2500 plain characters go out as 1000,
                                    // 1000 and 500.
                                    if ("d83d".equals(emojiLHead) || "d83c".equals(emojiLHead)) {
                                        if (refMessage != null) {
                                            sendTextMessage(content.substring(0, 1000 - 1), refMessage, destroyMode, true, "");
                                            content = content.substring(1000 - 1, content.length());
                                        } else {
                                            sendText(content.substring(0, 1000 - 1), destroyMode, true, "");
                                            content = content.substring(1000 - 1, content.length());
                                        }
                                    } else {
                                        if (refMessage != null) {
                                            sendTextMessage(content.substring(0, 1000), refMessage, destroyMode, true, "");
                                            content = content.substring(1000, content.length());
                                        } else {
                                            sendText(content.substring(0, 1000), destroyMode, true, "");
                                            content = content.substring(1000, content.length());
                                        }
                                    }
                                } else {
                                    if (refMessage != null) {
                                        sendTextMessage(content.substring(0, textlen + subStrIndex), refMessage, destroyMode, true, "");
                                        content = content.substring(textlen + subStrIndex, content.length());
                                    } else {
                                        sendText(content.substring(0, textlen + subStrIndex), destroyMode, true, "");
                                        content = content.substring(textlen + subStrIndex, content.length());
                                    }
                                }
                                // In antiShot mode, only the first chunk of an over-long text is
                                // sent and a limit toast is shown. The remainder is not sent,
                                // because the input is cleared right after the loop.
                                if ("antiShot".equals(destroyMode)) {
                                    loop = false;
                                    Toast.makeText(ChatActivity.this.getContext(), getResources().getString(R.string.noshot_limit4words), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        // After a successful send, both the text draft and the burn-mode draft for
                        // this chat are dropped, so setupScreen will not restore them later.
                        inputEdit.setText("");
                        TempMessageCache.getInstance().getTempSaveMapList().remove(ChatActivity.this.getChatWith());
                        TempMessageCache.getInstance().getTempSaveForBurnList().remove(ChatActivity.this.getChatWith());
                        if (replyView.getTag() != null) {
                            replyView.setTag(null);
                            replyView.setVisibility(View.GONE);
                        }
                    } catch (SQLiteDiskIOException sqLiteDiskIOException) {
                        sqLiteDiskIOException.printStackTrace();
                        ChatActivity.this.showToast(ChatActivity.this.getString(R.string.db_exception_msg_cant_display));
                        if (replyView.getTag() != null) {
                            replyView.setTag(null);
                            replyView.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        ChatActivity.this.showToast(ChatActivity.this.getString(R.string.send_message_failure));
                        e.printStackTrace();
                        inputEdit.setText(content);
                        if (replyView.getTag() != null) {
                            replyView.setTag(null);
                            replyView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });


        bindBurnModeClick(destroyButton);

        // chatGridView gets its value only here, after the service binding has already been
        // requested.
        chatGridView = (ChatUtilGridView) findViewById(R.id.ll_add_operation);
        String channelWithName = getChannelWith();
        // A null channel name becomes an empty string before prepare, and the assistant check
        // below also uses that value.
        if (channelWithName == null) channelWithName = "";
        chatGridView.prepare(getIBaseActivity(), channelWithName, chatType);

        boolean ownUser = UserManager.getInstance().isUserMebyJID(this.getChatWith());
        if ("single".equals(chatType)) {
            if (!ownUser) {
                userInfoImg.setOnClickListener(v -> AKeyChatUtils.startUserInfoActivity(ChatActivity.this, getChatWith()));
            }

            // Operation codes are stored with key equal to value. Only a chat with another user
            // gets the unstable-chat and voice-call operations; the assistant and private-cloud
            // chats get an empty array.
            SparseIntArray usuallyUsageArray = new SparseIntArray(8);
            // 判断是否是AKey小助手
            if (AKeyChatUtils.isAKeyAssistant(channelWithName)) {
                destroyButton.setVisibility(View.GONE);
                faceLayout.findViewById(R.id.chat_add_more_btn).setVisibility(View.GONE);
                isAKeyConversation = true;
            } else if (ownUser) {
                classifyHelper = new MiyunClassifyPresenter(this, chatUser.getJID(), this.getIBaseActivity());
                destroyButton.setVisibility(View.GONE);
            } else {
                usuallyUsageArray.put(ChatUtilGridView.opUnstableChat, ChatUtilGridView.opUnstableChat);
                usuallyUsageArray.put(ChatUtilGridView.opVoiceCall, ChatUtilGridView.opVoiceCall);
            }

            chatGridView.addSomeOP(usuallyUsageArray);

            // INVISIBLE hides the attachment button for the assistant but keeps its space in the
            // title bar.
            if (AKeyChatUtils.isAKeyAssistant(getChannelWith())) {
                attachManageImg.setVisibility(View.INVISIBLE);
            } else {
                attachManageImg.setVisibility(View.VISIBLE);
                attachManageImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!AKeyManager.isSecurity()) {
                            getIBaseActivity().showToast(R.string.no_sec_mode_forbidden_check_attach);
                        } else {
                            Intent intent = new Intent();
                            // With one's own username, the button opens the classification screen.
                            // Otherwise it opens the attachment manager for this single chat,
                            // passing the chat JID under "aim_user".
                            if (AppConfigManager.getInstance().getUsername().equals(getChannelWith())) {
                                intent.setClass(context, MiYunClassifyActivity.class);
                            } else {
                                intent.setClass(context, AttachManageActivity.class);
                                intent.putExtra("session_type", "session_singlechat");
                                intent.putExtra("aim_user", (ChatActivity.this).getChatWith());
                            }
                            startActivity(intent);
                        }
                    }
                });
            }

        } else if ("channel".equals(chatType)) {
            // A channel chat hides the user icon, video, burn, voice and add-more controls, and
            // reuses the attachment button as a channel-info button with its own icon.
            userInfoImg.setVisibility(View.GONE);
            userInfoImg.setOnClickListener(v -> AKeyChatUtils.startChannelInfoActivity(ChatActivity.this, getChannelWith()));
            videoSmlBtn.setVisibility(View.GONE);
            destroyButton.setVisibility(View.GONE);
            findViewById(R.id.chat_voice_btn).setVisibility(View.GONE);
            faceLayout.findViewById(R.id.chat_add_more_btn).setVisibility(View.GONE);
            attachManageImg.setVisibility(View.VISIBLE);
            attachManageImg.setImageResource(R.drawable.ic_channel_info);
            attachManageImg.setOnClickListener(v -> AKeyChatUtils.startChannelInfoActivity(ChatActivity.this, getChannelWith()));
            isChannelSession = true;


        }

        // The draft is keyed by the chat JID. When a text draft exists, the cursor goes to its end
        // and any saved burn mode replaces destroyMode and updates the burn button's image.
        CharSequence draft = TempMessageCache.getInstance().getTempSaveMapList().get(this.getChatWith());
        if (draft != null) {
            inputEdit.setText(draft);
            inputEdit.setSelection(draft.length(), draft.length());
            String burnMode = TempMessageCache.getInstance().getTempSaveForBurnList().get(this.getChatWith());
            if (burnMode != null) {
                destroyMode = burnMode;
                setSwithImg(destroyButton);
            } else {
                TempMessageCache.getInstance().getTempSaveForBurnList().remove(this.getChatWith());// 如果在临时草稿中没有阅后即焚模式则移除掉阅后即焚模式
            }
        } else {
            TempMessageCache.getInstance().getTempSaveMapList().remove(this.getChatWith());
        }

        bindFastDownListener();

        // Topic support is set up only for an ordinary single chat. The assistant and channel
        // chats remove the input's topic watcher instead.
        if (!isAKeyConversation && !isChannelSession) {
            initTopic();
        } else {
            faceLayout.removeTopicWatcher();
        }

        // Loading has to come last, because everything it shows relies on the views, adapters and
        // listeners set up above.
        chatPresenter.loadMessageFromDatabase(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored. For an OK result, all three input panels are closed and
        // any quoted message on replyView is picked up for the send below.
        if (resultCode == Activity.RESULT_OK) {
            faceLayout.hideFaceView();
            faceLayout.hideVoiceView();
            faceLayout.hideAddMoreView();
            ChatMessage refMsg = null;
            if (replyView.getTag() != null) {
                refMsg = (ChatMessage) replyView.getTag();
            }
            List<String> imagesUrl;
            switch (requestCode) {
                case 20: {
                    // Forwards pendingMessage, which the long-press forward item stored, to the
                    // users picked in the returned data.
                    AKeyChatUtils.handleSelectUsers(this, data, pendingMessage);
                }
                break;

                case 13: {
                    // The file path is resolved from the returned content Uri. An invalid path or
                    // an oversized file shows a toast and sends nothing.
                    if (null == data) {
                        // we are unable to capture file. nothing is picked.
                        break;
                    }

                    Uri uri = data.getData();
                    Logger.i("ChatActivity", "send file from local: " + data.toString());
                    String realPath = FileUtils.getPath(AppContext.get(), uri);
                    Logger.i("ChatActivity", "send file from local: " + realPath);
                    if (!FileUtils.checkPathValid(realPath)) {
                        showToast(getString(R.string.media_file_does_not));
                        break;
                    }
                    try {
                        if (!isFileSizeOk(realPath)) {
                            Logger.i("ChatActivity", "send too big file");
                            showToast(getString(R.string.file_size_over_limit));
                            break;
                        }
                        // A picked file is always sent with "never_burn", whatever destroyMode is.
                        // Only the last argument changes, depending on whether the path is an
                        // image.
                        if (BitmapUtils.isImage(realPath)) {
                            sendFile(uri, refMsg, "never_burn", true, EmptyStrings.getEmptyString(), true);
                        } else {
                            sendFile(uri, refMsg, "never_burn", true, EmptyStrings.getEmptyString(), false);
                        }
                        if (replyView.getTag() != null) {
                            replyView.setTag(null);
                            replyView.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToast(getString(R.string.send_message_failure));
                        if (replyView.getTag() != null) {
                            replyView.setTag(null);
                            replyView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

                case 17: {
                    // pick image from Chat
                    imagesUrl = data.getStringArrayListExtra("imageUrl");
                    // Each returned URL has "%3A" replaced by "/" before parsing, so "a%3Ab"
                    // becomes "a/b". An image that fails the size check is skipped silently and
                    // the loop goes on to the next one.
                    for (String url : imagesUrl) {
                        pendingUri = Uri.parse(url.replaceAll("%3A", "/"));
                        Logger.i("ChatActivity", "send image from local: " + pendingUri.toString());
                        if (isFileSizeOk(pendingUri)) {
                            try {
                                if (refMsg != null) {
                                    sendImage(pendingUri, refMsg, destroyMode, "", 0, null, null, false);
                                } else {
                                    sendImage(pendingUri, destroyMode, "", 0, null, null, false);
                                }
                                if (replyView.getTag() != null) {
                                    replyView.setTag(null);
                                    replyView.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                Logger.i("ChatActivity", "send image encounter exception");
                                e.printStackTrace();
                            }
                            // In antiShot mode with more than one image picked, the break ends the
                            // for loop after the first image has been sent and shows a limit
                            // toast.
                            if ("antiShot".equals(destroyMode) && imagesUrl.size() != 1) {
                                showToast(getString(R.string.noshot_limit4image));
                                break;
                            }
                            pendingUri = null;
                        }
                    }
                    break;
                }

                case 14: {
                    //小视频
                    String videoPath = data.getStringExtra("video_path_key");
                    String thumbPath = data.getStringExtra("video_thumb_key");
                    Logger.d("ChatActivity",
                            "capture micro video from local: " + videoPath + ", thumb: " + thumbPath);
                    try {
                        if (refMsg != null) {
                            sendVideo(videoPath, thumbPath, refMsg, destroyMode, true, "");
                        } else {
                            sendVideo(videoPath, thumbPath, destroyMode, true, "");
                        }
                        if (replyView.getTag() != null) {
                            replyView.setTag(null);
                            replyView.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

                case 18: {
                    // A single image path arrives under "image.path" and gets the same "%3A"
                    // replacement as the multi-image branch. pendingUri is cleared unless sending
                    // threw.
                    String filepath = data.getStringExtra("image.path");
                    pendingUri = Uri.parse(filepath.replaceAll("%3A", "/"));
                    Logger.i("ChatActivity", "send image from local: " + pendingUri.toString());
                    if (isFileSizeOk(pendingUri)) {
                        try {
                            if (refMsg != null) {
                                sendImage(pendingUri, refMsg, destroyMode, "", 0, null, null, false);
                            } else {
                                sendImage(pendingUri, destroyMode, "", 0, null, null, false);
                            }
                            if (replyView.getTag() != null) {
                                replyView.setTag(null);
                                replyView.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            Logger.i("ChatActivity", "send image encounter exception");
                            e.printStackTrace();
                            break;
                        }
                    }
                    pendingUri = null;
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Restores the scroll flags, defaulting to no pause on scroll and pause on fling. It also
     * restores the capture file path, so a photo taken while the activity was recreated can still
     * be found.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
        pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
        String captureFilePath = savedInstanceState.getString("mTempCaptureImgFile", null);
        if (captureFilePath != null) {
            captureFile = new File(captureFilePath);
        }
    }

    /**
     * Empty in this class; onResume still calls it on every resume.
     */
    private void showTopicPopup() {
    }

    @Override
    protected void showAllPooledMessages(boolean isInit) {
        // Redisplays the whole message pool, whatever value isInit has.
        chatPresenter.displayAllMessageInPool();
    }

    /**
     * In security mode, the message list is shown and the title uses the secure colours. Outside
     * it, the list stays visible only for the assistant; every other chat hides the list, ends any
     * recording and rebuilds the input bar with inputModeFlags. updateAKeyIcon runs in every case.
     */
    @Override
    protected void refreshView() {
        // titleBar
        if (AKeyManager.isSecurity()) {
            //切换到安全模式
            mainHead.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackText.setBackgroundResource(R.drawable.sec_title_selector);
            attachManageImg.setBackgroundResource(R.drawable.sec_title_selector);

            messageList.setVisibility(View.VISIBLE);
            headBodyDivider.setBackgroundResource(R.color.grayblack);
        } else {
            //切换到非安全模式

            mainHead.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackText.setBackgroundResource(R.drawable.unsec_title_selector);
            attachManageImg.setBackgroundResource(R.drawable.unsec_title_selector);
            headBodyDivider.setBackgroundResource(R.color.linegray);
            if (attentionImg != null) {
                attentionImg.setBackgroundResource(R.drawable.unsec_title_selector);
            }

            if (AKeyChatUtils.isAKeyAssistant(getChatWith())) {
                messageList.setVisibility(View.VISIBLE);
                inputEdit.setBackgroundResource(R.drawable.chat_input_edit_text_plain_gray_shape);
                inputEdit.setHintTextColor(getResources().getColor(R.color.grayText));
                inputEdit.setTextColor(getResources().getColor(R.color.black));
            } else {
                messageList.setVisibility(View.GONE);

                int flags = inputModeFlags();
                onRecordEnd(false, false);
                faceLayout.refreshInputBar(flags, false);

            }

        }
        updateAKeyIcon();
    }

    /**
     * Returns 0 in security mode and 256 otherwise. refreshView passes the value to
     * refreshInputBar.
     */
    private int inputModeFlags() {

        return AKeyManager.isSecurity() ? 0 : 256;

    }

    /**
     * The proximity listener registered here is removed in onPause. Each resume re-checks that the
     * contact or the followed channel still exists and finishes otherwise; when it does, the title
     * is refreshed, the application is told the current chat JID, and initChatView runs again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String chatWith = this.getChatWith();
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        // 再检查此会话是否存在
        if ("single".equals(chatType) &&
                ((!UserManager.getInstance().contactersContainsKey(chatWith))
                        && (!UserManager.getInstance().isUserMebyJID(chatWith)))) {
            Logger.w("ChatActivity", "user not exist in your friend list:" + chatWith);
            finish();
        } else if ("channel".equals(chatType) && !ChannelManager.getSingleton().isFollowChannel(chatWith)) {
            Logger.w("ChatActivity", "channel not exist in your channel list:" + chatWith);
            finish();
        } else {
            userInfoName.setText(this.getDisplayName());
            showTopicPopup();
            updateAKeyIcon();
            AKApplication.setsCurrentChatUser(chatWith);
            Logger.d("ChatActivity", "onResume end on " + DateUtils.getCurDateStr());
            initChatView();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The first visible row is stored in sessionIndex; the burn click listeners also record it
        // before opening a preview.
        sessionIndex = messageList.getFirstVisiblePosition();
        if (inputMethodManager != null)
            inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing restores normal audio mode, removes the sensor listener, stops playback and
        // calls onAudioPlayComplete when the adapter still marks an audio message as clicked, so
        // no audio keeps playing while the screen is hidden.
        if (audioManager != null)
            audioManager.setMode(AudioManager.MODE_NORMAL);
        sensorManager.unregisterListener(this);
        updateAKeyIcon();
        if (audioPlayer.isPlaying() || isSwitchingSpeaker) {
            audioPlayer.stop();
            isSwitchingSpeaker = false;
        }
        if (isAudioPlaying) {
            isAudioPlaying = false;
        }
        if (messageAdapter != null && !TextUtils.isEmpty(messageAdapter.getmClickAudioMessageId())) {
            onAudioPlayComplete();
        }

        try {
            // Only when a VoIP call is active and a long touch is in progress does onRecordEnd get
            // true as its second argument; every other case passes false twice. Exceptions are
            // swallowed so the draft handling below still runs.
            if (VoIpManager.getInstance().getmCurrentCall() == null) {
                onRecordEnd(false, false);
            } else {
                if (isLongTouching) {
                    onRecordEnd(false, true);
                    isLongTouching = false;
                } else
                    onRecordEnd(false, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 当聊天窗口处于onPause时，设置为null
        AKApplication.setsCurrentChatUser(null);

        // Non-blank input is saved together with destroyMode, which setupScreen restores as the
        // burn mode. Whitespace-only input such as "   " counts as empty and removes any existing
        // draft for this chat.
        CharSequence content = inputEdit.getText();
        if (!content.toString().trim().isEmpty()) {
            TempMessageCache.getInstance().saveMessage(this.getChatWith(), content, destroyMode, null, false);
        } else if (content.toString().trim().isEmpty() && TempMessageCache.getInstance().getTempSaveMapList().containsKey(this.getChatWith())) {
            TempMessageCache.getInstance().removeList(this.getChatWith());
        }
    }

    @Override
    public void onDestroy() {
        // Each step sits inside the try, so a failure cannot skip super.onDestroy. unbindService
        // throws IllegalArgumentException when resolveChatPeer finished early and bindService
        // never ran.
        try {
            if (audioManager != null) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                inputMethodManager = null;
            }
            // Both references are dropped here. stopAudioPlay checks audioPlayer for null, while
            // other paths in this class use it without a check.
            audioPlayer = null;
            unbindService(this.serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            super.onDestroy();
        }
    }

    /**
     * The title is rebuilt through inflateTitle only when there is no topic; refreshTitle calls
     * this method.
     */
    protected void updateTitleText() {
        if (topic == null) {
            this.inflateTitle();
        }
    }

    /**
     * onAudioPlayComplete runs even when nothing was playing, so the audio UI state is reset every
     * time this is called.
     */
    @Override
    protected void stopAudioPlay() {
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.stop();
        }
        onAudioPlayComplete();
    }

    /**
     * Attached to message content and quoted heads only when topic is null. Each long press builds
     * its menu asynchronously and shows it in a ConfirmDialog.
     */
    View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View view) {
            // Long presses within 500 ms of lastPreviewOpenTime are swallowed. The left burn click
            // sets that time when it opens a preview, so the tap that opens a burn message cannot
            // also open a menu.
            if (System.currentTimeMillis() - lastPreviewOpenTime < 500) {
                return true;
            }

            // Article rows carry an ArticleMsgInfo as their tag, with the owning message on the
            // parent view's tag. All other rows carry the ChatMessage directly.
            Object attachTag = view.getTag();
            final ChatMessage msg;
            if (attachTag instanceof IMMessage.ArticleMsgInfo) {
                msg = (ChatMessage) ((View) view.getParent()).getTag();
            } else {
                msg = (ChatMessage) attachTag;
            }

            // concat emits the security-menu list first and then the image-menu list, built on the
            // io scheduler and delivered on the main thread. beginTime is only used to log how
            // long each list took.
            final long beginTime = System.currentTimeMillis();
            Observable<ArrayList<MenuItem>> secMenuOb = buildMenuItems(msg);
            Observable<ArrayList<MenuItem>> normalMenusOb = buildImageMenuItems(msg);
            Observable<ArrayList<MenuItem>> fillMenuOb = Observable.concat(secMenuOb, normalMenusOb);

            fillMenuOb.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<ArrayList<MenuItem>>() {
                        MenuAdapter mAdapter;

                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onNext(ArrayList<MenuItem> menuItems) {
                            Logger.i("ChatActivity", "check time:" + (System.currentTimeMillis() - beginTime));
                            // The first list creates the adapter, list and dialog. The second
                            // emission reaches the else branch and appends its items to the dialog
                            // already on screen.
                            if (mAdapter == null) {

                                mAdapter = new MenuAdapter(context, menuItems);
                                ListView listView = new MaxHeightListView(context);
                                listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                                listView.setAdapter(mAdapter);

                                listView.setDivider(ChatActivity.this.getResources().getDrawable(R.color.transparent_absolute));
                                listView.setDividerHeight(0);


                                final ConfirmDialog dialog = new ConfirmDialog(context)
                                        .setContentView(listView)
                                        .setViewWidth(236)
                                        .setCanceledOnTouchOutside(true);
                                listView.setOnItemClickListener((parent, itemView, which, id) -> {
                                    ChatMessage finalMsg = msg;
                                    int tag = ((MenuItem) itemView.getTag()).getmOpType();
                                    Logger.i("ChatActivity", "which it:" + which);
                                    // Items tagged -1 do nothing and leave the dialog open; every
                                    // other tag dismisses it before acting.
                                    if (tag != -1) {
                                        dialog.dismiss();
                                        // Reply: the quoted message is stored as replyView's tag,
                                        // and the send paths attach it and clear it afterwards.
                                        // The sender name comes from the contact list, or from
                                        // one's own account for one's own message.
                                        if (tag == 0) {
                                            chatPresenter.jumpToMessageListBottom();
                                            replyView.setVisibility(View.VISIBLE);

                                            // Images and videos show a thumbnail and fixed text.
                                            // Audio, file, card and vote messages get fixed text
                                            // with no picture, and anything else shows its content
                                            // with emoji conversion, passing 40 to
                                            // getExpressionString.
                                            if (finalMsg.getType().equals("image") || finalMsg.getType().equals("video")) {
                                                replyPicShow.setVisibility(View.VISIBLE);
                                                finalMsg.getAttachment().getThumbUri();
                                                replyPicShow.setImageBitmap(null);
                                                ImageLoadTask.displayRefImageBeforeSend(finalMsg, replyPicShow);
                                                if (finalMsg.getType().equals("image")) {
                                                    replyContent.setText(getResources().getString(R.string.ref_get_a_picture));
                                                } else if (finalMsg.getType().equals("video")) {
                                                    replyContent.setText(getResources().getString(R.string.ref_get_a_video));
                                                }
                                            } else {
                                                replyPicShow.setVisibility(View.GONE);
                                                if (finalMsg.getType().equals("audio")) {
                                                    replyContent.setText(getString(R.string.ref_get_a_voice));
                                                } else if (finalMsg.getType().equals("file")) {
                                                    replyContent.setText(getString(R.string.ref_get_a_file));
                                                } else if (finalMsg.getType().equals("card")) {
                                                    replyContent.setText(getString(R.string.ref_get_a_card));
                                                } else if (finalMsg.getType().equals("muc_vote")) {
                                                    replyContent.setText(getString(R.string.ref_get_a_vote));
                                                } else {
                                                    SpannableString contentText = FaceConversionUtil.getExpressionString(ChatActivity.this.context, finalMsg.getContent(), 40);
                                                    replyContent.setText(contentText);
                                                }
                                            }
                                            User refSender = UserManager.getInstance().isUserMebyJID(finalMsg.getFrom())
                                                    ? UserManager.getInstance().getUserMe() : UserManager.getInstance().getUserIncontacters(finalMsg.getFrom());
                                            replyName.setText(refSender != null ? refSender.getDisplayName() : finalMsg.getFrom());
                                            replyView.setTag(finalMsg);

                                        } else if (2 == tag) {//copy
                                            String msgContent = finalMsg.getContent();
                                            copyToClipboard(msgContent);
                                        } else if (3 == tag) {//转发给好友或者群聊
                                            // pendingMessage is kept for the user-picker result in
                                            // onActivityResult. In a channel, an articles message
                                            // is first reduced to one article: the tapped one, or
                                            // the first when the whole message was tapped. A
                                            // message without articles aborts the forward.
                                            pendingMessage = finalMsg;
                                            Logger.d("ChatActivity", "we will transmit message type is:" + pendingMessage);
                                            String finalMsgType = pendingMessage.getType();
                                            if (canForward(pendingMessage, true)) {
                                                if ("articles".equals(finalMsgType) && "channel".equals(chatType)) {
                                                    IMMessage.ArticleMsgInfo articleMsgInfo;
                                                    Object tagObj = view.getTag();
                                                    if (tagObj instanceof IMMessage.ArticleMsgInfo) {
                                                        articleMsgInfo = (IMMessage.ArticleMsgInfo) tagObj;
                                                    } else if (tagObj instanceof ChatMessage) {
                                                        List<IMMessage.ArticleMsgInfo> multiArticleInfo = finalMsg.getArticlesInfo();
                                                        if (multiArticleInfo != null && multiArticleInfo.size() >= 1) {
                                                            articleMsgInfo = multiArticleInfo.get(0);
                                                        } else {
                                                            Logger.w("ChatActivity", "illegal msg");
                                                            return;
                                                        }
                                                    } else {
                                                        Logger.w("ChatActivity", "illegal tag");
                                                        return;
                                                    }
                                                    finalMsg = MessageManager.generateOneArticleMessage(articleMsgInfo, chatType, ChatActivity.this.getChatWith());
                                                    pendingMessage = finalMsg;
                                                }
                                                AKeyChatUtils.prepareForTransmit(ChatActivity.this, finalMsg);
                                            }
                                        } else if (4 == tag) {//delete single message
                                            if (finalMsg.getType().equals("audio") && audioPlayer.isPlaying()) {
                                                audioPlayer.stop();
                                                onAudioPlayComplete();
                                            }
                                            // A missing session or session id is replaced by a
                                            // generated id for the message's peer.
                                            SessionInfo session = SessionManager.getInstance().getAKSession(finalMsg.getWith());
                                            String sessionId;
                                            if (session == null || TextUtils.isEmpty(session.getSessionId())) {
                                                sessionId = SessionManager.getInstance().generateSessionID(finalMsg.getWith());
                                            } else {
                                                sessionId = session.getSessionId();
                                            }
                                            // A message whose seqNo is below 1 takes the seqNo of
                                            // its stored copy, looked up by unique id. For
                                            // example, a stored seqNo of 57 sends [57] to
                                            // DeleteMessagesTask; if it is still 0 after the
                                            // lookup, the message is deleted locally from the
                                            // history, its attachment, the session's last message
                                            // and the pool.
                                            if (finalMsg.getmSeqNO() < 1) {
                                                ChatMessage oriMessage = MessageManager.getInstance().getOneMessageByUniqueId(finalMsg.getUniqueId());
                                                if (oriMessage != null) {
                                                    finalMsg.setmSeqNO(oriMessage.getmSeqNO());
                                                }
                                            }
                                            final List<Long> seqNoList = new ArrayList<>();
                                            seqNoList.add(finalMsg.getmSeqNO());
                                            Logger.i("ChatActivity", "delete-singleChatMsg,session id:" + sessionId + ",seqNo:" + finalMsg.getmSeqNO());
                                            if (finalMsg.getmSeqNO() < 1) {
                                                MessageManager.getInstance().delChatHisById(finalMsg.getId());
                                                MessageManager.getInstance().deleteChatMessageAttachment(finalMsg);
                                                SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(finalMsg);
                                                chatPresenter.removeMessage(finalMsg);
                                            } else {
                                                DeleteMessagesTask singleChatTask = new DeleteMessagesTask(ChatActivity.this, sessionId, seqNoList);
                                                singleChatTask.execute("DelSingleChatMsg");
                                            }

                                        } else if (5 == tag) {//destroy
                                            // Playing audio is stopped first so a destroyed voice
                                            // message does not keep playing. The assistant chat
                                            // only shows a hint and destroys nothing.
                                            if (finalMsg.getType().equals("audio") && audioPlayer.isPlaying()) {
                                                audioPlayer.stop();
                                                onAudioPlayComplete();
                                            }

                                            if (AKeyChatUtils.isAKeyAssistant(getChatWith())) {
                                                showToast(String.format(getString(R.string.dest_customerservice_hint), getDisplayName()));
                                            } else {
                                                String msgUniqueId = finalMsg.getUniqueId();
                                                Logger.d("ChatActivity", "destroy message id " + msgUniqueId);
                                                // The unique id is registered as being destroyed. A
                                                // burn-after-read message is hidden and announced on
                                                // EventBus; any other message is marked "on_destroy"
                                                // in storage and in the pool. Either way, a
                                                // remoteDestroyAction broadcast carries the message.
                                                MessageManager.addInDestroy(msgUniqueId);
                                                if ("burn_after_read".equals(finalMsg.getDestroy())) {
                                                    MessageManager.getInstance().hideMessageByUniqueId(msgUniqueId);
                                                    EventBus.getDefault().post(new BurnAfterReadEvent(finalMsg));
                                                } else {
                                                    MessageManager.getInstance().updateStatusByUniqueId(msgUniqueId, "on_destroy");
                                                    finalMsg.setStatus("on_destroy");
                                                    chatPresenter.updateOneMessage(finalMsg);
                                                }
                                                Intent mIntent = new Intent();
                                                mIntent.setAction(Constants.remoteDestroyAction);
                                                mIntent.putExtra("immessage.remotedestroy.key.message", finalMsg);
                                                sendBroadcast(mIntent);
                                            }

                                        } else if (8 == tag) { //save as media file
                                            Logger.i("ChatActivity", "save as");
                                            // Saving uses the same canForward check as forwarding.
                                            if (canForward(finalMsg, true)) {
                                                AKeyChatUtils.saveAsMsgAttachment(finalMsg);
                                            }
                                        } else if (10 == tag) {
                                            // A file must be downloaded and a voice message
                                            // listened to before it can be reported. Otherwise a
                                            // confirm dialog posts ReportMessageEvent only on the
                                            // positive button.
                                            if ("file".equals(finalMsg.getType()) && !"download".equals(finalMsg.getStatus())) {
                                                Toast.makeText(context, getString(R.string.first_download), Toast.LENGTH_SHORT).show();
                                            } else if ("audio".equals(finalMsg.getType()) && "unread".equals(finalMsg.getReadStatus())) {
                                                Toast.makeText(context, getResources().getString(R.string.first_listen), Toast.LENGTH_SHORT).show();
                                            } else {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                                final ChatMessage reportMsg = finalMsg;
                                                builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        EventBus.getDefault().post(new ReportMessageEvent(ChatActivity.this, reportMsg, null));
                                                    }
                                                });
                                                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                                builder.setMessage(getString(R.string.report_msg_confim));
                                                builder.setCancelable(true);
                                                builder.show();
                                            }
                                        } else if (11 == tag) {// miyun attach classify
                                            ChatMessage tempMessage;
                                            // An articles message in a channel is turned into a
                                            // one-article message built from the view's tag before
                                            // classification. The wait dialog is shown before the
                                            // query starts.
                                            if ("articles".equals(finalMsg.getType()) && "channel".equals(chatType)) {
                                                tempMessage = MessageManager.generateOneArticleMessage((IMMessage.ArticleMsgInfo) view.getTag(), chatType, ChatActivity.this.getChatWith());
                                            } else {
                                                tempMessage = finalMsg;
                                            }
                                            ChatActivity.this.showPGDialog(null, ChatActivity.this.getString(R.string.please_wait));
                                            classifyHelper.queryMiyunClassify(tempMessage);

                                        } else if (12 == tag) {//forward to cloud
                                            try {
                                                // In a channel, an articles message is replaced by a
                                                // one-article message built from the tapped article,
                                                // or from the first article of the tagged message.
                                                // Otherwise the shown message object itself gets
                                                // "inprogress" and "success" before it is passed to
                                                // transmitToAKCloud.
                                                if (canForward(finalMsg, true)) {
                                                    if ("articles".equals(finalMsg.getType()) && "channel".equals(chatType)) {
                                                        IMMessage.ArticleMsgInfo articleMsgInfo;
                                                        Object tagObj = view.getTag();
                                                        if (tagObj instanceof IMMessage.ArticleMsgInfo) {
                                                            articleMsgInfo = (IMMessage.ArticleMsgInfo) tagObj;
                                                        } else if (tagObj instanceof ChatMessage) {
                                                            ChatMessage tagMessage = (ChatMessage) tagObj;
                                                            List<IMMessage.ArticleMsgInfo> articleMsgInfoList = tagMessage.getArticlesInfo();
                                                            articleMsgInfo = articleMsgInfoList.get(0);

                                                        } else {
                                                            Logger.w("ChatActivity", "illegal state");
                                                            return;
                                                        }
                                                        finalMsg = MessageManager.generateOneArticleMessage(articleMsgInfo, chatType, ChatActivity.this.getChatWith());
                                                    }
                                                    finalMsg.setStatus("inprogress");
                                                    finalMsg.setReadStatus("success");
                                                    AKeyChatUtils.transmitToAKCloud(finalMsg, getIBaseActivity());
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else if (13 == tag) {//QR recognize
                                            // A null path is only logged; recogniseQRCode is still
                                            // called with it.
                                            String path = getQrCodeUri(finalMsg);
                                            if (path == null) {
                                                Logger.w("ChatActivity", "check failed");
                                            }
                                            AKeyChatUtils.recogniseQRCode(path, getIBaseActivity(), ChatActivity.this);
                                        }
                                    }
                                });
                                dialog.setPositiveButton(getString(R.string.cancel), view1 -> dialog.dismiss());
                                dialog.show();
                            } else {
                                mAdapter.addMenu(menuItems);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {

                        }
                    });
            Logger.d("ChatActivity", "message content long click, return true");
            // Returning true consumes the long press, so the item's click listener does not also
            // fire.
            return true;
        }
    };


    /**
     * Each removed message leaves the pool. If it is the message currently quoted, the reply bar
     * is cleared too, so a send cannot refer to a deleted message.
     */
    public void onEventMainThread(MessagesRemovedEvent event) {
        if (event.messages != null) {
            for (ChatMessage msg : event.messages) {
                chatPresenter.removeMessage(msg);
                if (replyView.getTag() != null) {
                    ChatMessage refMsg = (ChatMessage) replyView.getTag();
                    String refUniqueId = refMsg.getUniqueId();
                    if (msg.getUniqueId().equals(refUniqueId)) {
                        replyView.setTag(null);
                        replyView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }


    /**
     * A hidden message only affects the reply bar, which is cleared when it quotes that message.
     */
    public void onEventMainThread(MessageHiddenEvent event) {

        if (event.message != null && replyView.getTag() != null) {
            ChatMessage refMsg = (ChatMessage) replyView.getTag();
            String refUniqueId = refMsg.getUniqueId();
            if (event.message.getUniqueId().equals(refUniqueId)) {
                replyView.setTag(null);
                replyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only events for this chat count. Messages are reloaded from the database when the session is
     * gone or the chat is with oneself; otherwise nothing happens.
     */
    public void onEventMainThread(DeleteSessionEvent event) {
        String sessionId = event.jid;
        if (this.getChatWith().equals(sessionId)) {
            SessionInfo session = SessionManager.getInstance().getAKSession(this.getChatWith());
            if (session == null || UserManager.getInstance().isUserMebyJID(sessionId)) {
                Logger.w("ChatActivity", "session is null so finish this activity");
                chatPresenter.loadMessageFromDatabase(true);
            }
        }
    }

    public void onEventMainThread(UserChangedEvent event) {
        String chatWith = this.getChatWith();
        if (chatWith == null) {
            Logger.w("ChatActivity", "user info changed:" + event);
        } else {
            // Only the part before '@' is compared with the changed user's name, so "alice@host"
            // matches a user named "alice". The title is rewritten only when its text differs.
            String userName = chatWith.split("@")[0];
            if (userName.equals(event.user.getName())) {
                if (!userInfoName.getText().equals(this.getDisplayName())) {
                    userInfoName.setText(this.getDisplayName());
                }
            }
        }

    }

    /**
     * A call message for this chat is added to the pool and then goes through the same after-send
     * handling as a sent message; messages for other chats are ignored.
     */
    public void onEventMainThread(RefreshSipCallMsgEvent event) {
        Logger.e("ChatActivity", "refresh sip call msg");
        ChatMessage message = event.message;
        if (message == null) {
            Logger.w("ChatActivity", "RefreshSipCallMSGEvent message is null");
        } else {
            if (message.getWith().equals(this.getChatWith())) {
                chatPresenter.addMessageIntoMessagePool(message);
                handleMsgPoolAfterSend(message, true);
            }
        }
    }

    @Override
    public void refreshTitle() {
        this.updateTitleText();
    }

    @Override
    protected void handleSessionEvent(String jid) {
        // Only session changes for this chat's JID refresh the list.
        if (jid != null && jid.equals(this.getChatWith())) {
            this.notifyDataChanged();
        }
    }

    @Override
    protected boolean isSingleChatPage() {
        // Returns true for channel chats as well, since both kinds use this activity.
        return true;
    }

    @Override
    protected boolean isAttentionAllowed(ChatMessage m) {
        // not allow attention.
        return false;
    }

    /**
     * The first call creates the adapter and binds it, which also attaches every item listener
     * through the bindListViewAdapter override. Later calls only notify the adapter and scroll to
     * the last item, at offset 0.
     */
    @Override
    public void inflateAdapter(List<ProgressItem> items) {
        if (messageAdapter == null) {
            messageAdapter = new MessageListAdapter(getIBaseActivity(), items, chatType, null, messageList);
            this.bindListViewAdapter(messageAdapter);
            Logger.i("ChatActivity", "bind list and mAdapter,count:" + messageAdapter.getItemCount() + ",items-size:" + items.size());
        } else {
            Logger.i("ChatActivity", "mAdapter is not null notify:" + messageAdapter.getItemCount());
            messageAdapter.notifyDataSetChanged();
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) messageList.getLayoutManager();
            linearLayoutManager.scrollToPositionWithOffset(messageAdapter.getItemCount() - 1, 0);
        }
    }

    @Override
    public void inflateTitle() {
        // A chat with oneself shows the private-cloud icon and name and returns early. A contact
        // shows their avatar and a channel its avatar key; both then show getDisplayName.
        if (chatUser != null) {
            if (UserManager.getInstance().isUserMebyJID(this.getChatWith())) {
                AvatarManager.getInstance().loadImageFromResource(userInfoImg, R.drawable.private_cloud);
                userInfoName.setText(R.string.private_cloud);
                return;
            }
            AvatarManager.getInstance().displayUserAvatar(chatUser, userInfoImg);
        } else if (chatChannel != null) {
            AvatarManager.getInstance().displayChannel(chatChannel.avatarKey, userInfoImg);
        }
        userInfoName.setText(this.getDisplayName());

    }

    @Override
    public void showToolView(boolean isShow, ChatMessage message) {
        Logger.i("codez", "mDialog is null:" + (toolDialog == null) + " isShow:" + isShow);
        // Any open classification dialog is dismissed first, so at most one is on screen; false
        // therefore only closes it.
        if (toolDialog != null) {
            toolDialog.dismiss();
        }

        if (isShow) {
            toolDialog = new ConfirmDialog(context);
            View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog_with_title, null);
            final ListView listView = (ListView) view.findViewById(R.id.alert_dialog_with_title_listview);
            ClassifyAdapter adapter = new ClassifyAdapter(context);
            // Tapping a row reads the ClassifyItem from its title view's tag and moves the message
            // the dialog was opened for.
            adapter.setClickListener(viewm -> {

                View titleView = viewm.findViewById(R.id.miyun_classify_item_title);
                ClassifyItem item = (ClassifyItem) titleView.getTag();
                moveToClassify(item, message);

            });

            // The classification items are copied out of MessageManager's map and sorted in
            // ClassifyItem's natural order before display.
            ArrayList list = new ArrayList(MessageManager.getInstance().getClassifyItems().values());
            Collections.sort(list);

            adapter.setData(list);

            listView.setAdapter(adapter);
            toolDialog.setView(view)
                    .setCanceledOnTouchOutside(true)
                    .show();


        }
    }


    @Override
    public void bindListViewAdapter(MessageListAdapter adapter) {
        Logger.i("ChatActivity", "bind list and mAdapter");
        // The base binding runs first, and listeners are then attached to the same adapter.
        super.bindListViewAdapter(adapter);
        this.attachItemListeners(adapter);
    }

    /**
     * Each listener extends MessageClickListener and checks isFling first, so taps made while the
     * list is flinging are ignored. Avatar views keep their User under the key
     * "aim_user".hashCode().
     */
    private void attachItemListeners(MessageListAdapter adapter) {
        if (adapter == null) {
            Logger.w("ChatActivity", "mAdapter is null implement listener failed");
            return;
        }

        adapter.setLeftAvatarClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                if (!isFling()) {
                    Intent userInfoIntent = new Intent();
                    User user = (User) v.getTag("aim_user".hashCode());
                    userInfoIntent.putExtra("aim_user", user.getJID());
                    userInfoIntent.setClass(context, UserInfoActivity.class);
                    startActivity(userInfoIntent);
                }

            }
        });

        adapter.setRightAvatarClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                if (!isFling()) {
                    Intent userInfoIntent = new Intent();
                    User user = (User) v.getTag("aim_user".hashCode());
                    userInfoIntent.putExtra("aim_user", user.getJID());
                    userInfoIntent.setClass(context, UserInfoActivity.class);
                    startActivity(userInfoIntent);
                }
            }
        });
        // Long-press menus are attached only when there is no topic.
        if (topic == null) {
            adapter.setmRefHeadLongClickListener(itemLongClickListener);
            adapter.setMessageContentLongClickListener(itemLongClickListener);
        }

        // Only messages in status "error" can be resent, and only while the network is available;
        // otherwise a failure toast is shown.
        adapter.setSentFailedClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                if (!isFling()) {
                    ChatMessage message = (ChatMessage) v.getTag();
                    if (message.getStatus().equals("error")) {
                        if (isNetworkAvailable()) {
                            confirmResend(message);
                        } else {
                            getIBaseActivity().showToast(R.string.send_file_failure);
                        }
                    }
                }
            }
        });

        adapter.setLeftAudioClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                if (!isFling()) {
                    // Play or stop audio file
                    ChatMessage message = (ChatMessage) v.getTag();
                    Attachment attachment = message.getAttachment();
                    // A voice message not yet on disk is downloaded and not played. An unread one
                    // is marked read with a receipt before playback, and autoStopAudio is set when
                    // the message has a non-empty AKey type.
                    if (attachment != null) {
                        String src = attachment.getSrcUri();
                        if (!FileUtils.checkPathValid(src)) {
                            DownloadAudioTask.downloadAudio(context, message);
                            Logger.w("ChatActivity", "onClick: DOWN LOAD AUDIO ASYNC...");
                            return;
                        } else {
                            if ("unread".equals(message.getReadStatus())) {
                                markReadAndSendReceipt(message);
                            }

                            autoStopAudio = message.getAKeyType() != null && !message.getAKeyType().isEmpty();
                            if (isAudioPlaying) {
                                Logger.i("ChatActivity", "stop the sent playing audio");
                                stopAudioPlay();
                                // lastPlayedAudioSrc holds the source of the last clip played.
                                // Tapping the clip that is playing stops it instead of restarting it.
                                if (src.equals(lastPlayedAudioSrc)) return;
                            }
                            playAudioFile(src, message);
                            lastPlayedAudioSrc = src;
                            return;
                        }
                    }
                }
            }
        });
        // Same toggling as the left side, but an empty source also counts as missing, and no read
        // receipt is sent for one's own messages.
        adapter.setRightAudioClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                if (!isFling()) {
                    // Play or stop audio file
                    ChatMessage msg = (ChatMessage) v.getTag();
                    Attachment attachment = msg.getAttachment();
                    if (attachment == null) {
                        return;
                    }
                    String src = attachment.getSrcUri();
                    if (StringUtils2.isEmptyString(src) || !FileUtils.checkPathValid(src)) {
                        DownloadAudioTask.downloadAudio(context, msg);
                        return;
                    } else {
                        autoStopAudio = msg.getAKeyType() != null && !msg.getAKeyType().isEmpty();
                        if (isAudioPlaying) {
                            Logger.i("ChatActivity", "stop the sent playing audio");
                            stopAudioPlay();
                            if (src.equals(lastPlayedAudioSrc)) return;
                        }
                        playAudioFile(src, msg);
                        lastPlayedAudioSrc = src;
                    }
                }
            }
        });
        adapter.setFileClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                if (!isFling()) {
                    final ChatMessage message = (ChatMessage) v.getTag();
                    // Opening a received file marks it read. A file not yet on disk is queued for
                    // download unless its download is already running; a file on disk is marked
                    // "download" in storage on MessageManager's handler and then opened.
                    if ("recv_message".equals(message.getDir())) {
                        markReadAndSendReceipt(message);
                    }
                    if (!FileUtils.checkPathValid(message.getAttachment().getSrcUri())) {
                        if (!FileDownloadManager.getInstance().isDownloading(message.getUniqueId())) {
                            Logger.i("ChatActivity", "not isDownloading");
                            FileDownloadManager.getInstance().addDownloadFileRunnable(message, message.getUniqueId(), ChatActivity.this);
                        } else {
                            Logger.i("ChatActivity", "isDownloading");
                        }
                    } else {
                        Logger.i("ChatActivity", "downloaded and open file");
                        message.getAttachment().setFileStatus("download");
                        MessageManager.getInstance().executeHandler(() -> MessageManager.getInstance().updateRecvFileSrcUriOrDownloadStatus(message.getUniqueId(), message.getAttachment()));
                        notifyDataChanged();
                        openAttachment(message);
                    }
                }
            }
        });

        adapter.setImageClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                if (isFling()) return;

                ChatMessage msg = (ChatMessage) v.getTag();

                // A never-burn image opens the gallery preview with the unique ids of all image
                // messages plus the tapped one. Any burn image opens a single preview after being
                // put into MessageManager's temporary store.
                if ("never_burn".equals(msg.getDestroy())) {// 阅后不焚
                    Intent intent = new Intent();
                    List<String> uniqueIds = new ArrayList<>();
                    for (ChatMessage message : getAllImageMessage()) {
                        uniqueIds.add(message.getUniqueId());
                    }
                    intent.putStringArrayListExtra("message.im.key", (ArrayList<String>) uniqueIds);
                    intent.putExtra("message.im.key.count", msg);
                    intent.putExtra("unstable_chat", false);
                    intent.setClass(context, ChatImagePreviewActivity.class);
                    AKeyChatUtils.startActivityWithoutAnimation(ChatActivity.this, intent);
                } else {
                    Intent intent = new Intent();
                    MessageManager.addOneMsgIntoTmp(msg);
                    intent.putExtra("message.im.key", msg.getUniqueId());
                    intent.setClass(context, ImagePreviewActivity.class);
                    startActivity(intent);
                }
            }
        });

        adapter.setVideoClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                if (isFling()) return;

                ChatMessage msg = (ChatMessage) v.getTag();
                // An unread video is marked read locally, a receipt is sent and the pool entry is
                // refreshed before the preview opens.
                if ("unread".equals(msg.getReadStatus())) {
                    msg.setReadStatus("read");
                    markReadAndSendReceipt(msg);
                    chatPresenter.refreshMessageReadStatus(msg);
                }
                AKeyChatUtils.startVideoPreviewActivity(ChatActivity.this, msg);
            }
        });

        adapter.setRightBurnClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                if (!isFling()) {
                    // The first visible row is remembered before opening the burn message, as
                    // onStop also does.
                    sessionIndex = messageList.getFirstVisiblePosition();
                    ChatMessage cm = ((ChatMessage) v.getTag());
                    AKeyChatUtils.openBurnMessage(ChatActivity.this, cm);
                }
            }
        });

        adapter.setLeftBurnClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                if (!isFling()) {
                    sessionIndex = messageList.getFirstVisiblePosition();
                    ChatMessage msg = ((ChatMessage) v.getTag());
                    Intent intent = new Intent();
                    intent.putExtra("start_mode_key", true);
                    // Images and videos open their own previews. Any other non-text message needs
                    // its attachment on disk: a missing file starts a download and nothing opens.
                    if ("image".equals(msg.getType())) {
                        MessageManager.addOneMsgIntoTmp(msg);
                        intent.setClass(context, ImagePreviewActivity.class);
                        intent.putExtra("burn_message_left_or_right_tag", "left");
                        intent.putExtra("burn_message_single_or_group_tag", "single");
                        intent.putExtra("message.im.key", msg.getUniqueId());
                    } else if ("video".equals(msg.getType())) {
                        MessageManager.addOneMsgIntoTmp(msg);
                        intent.setClass(context, VideoPreviewActivity.class);
                        intent.putExtra("burn_message_left_or_right_tag", "left");
                        intent.putExtra("burn_message_single_or_group_tag", "single");
                        intent.putExtra("message.im.key", msg.getUniqueId());
                    } else {
                        if (!"text".equals(msg.getType())) {
                            Attachment attachment = msg.getAttachment();
                            if (attachment == null) {
                                Log.e("ChatActivity", "click burn audio >> attachment=null");
                                return;
                            }
                            String srcPath = attachment.getSrcUri();
                            if (!FileUtils.checkPathValid(srcPath)) {
                                DownloadAudioTask.downloadAudio(context, msg);
                                return;
                            }
                        }

                        MessageManager.addOneMsgIntoTmp(msg);

                        intent.setClass(context, BurnMsgViewActivity.class);
                        intent.putExtra("burn_message_left_or_right_tag", "left");
                        intent.putExtra("burn_message_single_or_group_tag", "single");
                        intent.putExtra("message.im.key", msg.getUniqueId());
                    }
                    // Opens are throttled to one per second. A tap at 10,000 ms opens the preview,
                    // a second one at 10,800 ms is ignored, and the long-press listener swallows
                    // presses before 10,500 ms.
                    if (System.currentTimeMillis() - lastPreviewOpenTime > 1000) {
                        lastPreviewOpenTime = System.currentTimeMillis();
                        startActivity(intent);
                    }

                }
            }
        });

        bindCardListener();
        bindShareWebListener();
        bindArticleListener();

        // Call messages get a listener that does nothing when clicked.
        adapter.setmCallClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Returns the contact's JID for a single chat and the channel's JID for a channel chat. It
     * returns null, with a warning, when the peer is missing or chatType is anything else.
     */
    @Override
    protected String getChatWith() {
        String result = null;
        if ("single".equals(chatType)) {
            if (chatUser == null)
                Logger.w("ChatActivity", "null user get null with");
            else result = chatUser.getJID();
        } else if ("channel".equals(chatType)) {
            if (chatChannel == null) {
                Logger.w("ChatActivity", "null user get null with");
            } else {
                result = AKeyChatUtils.getChannelJid(chatChannel.name);
            }
        } else {
            Logger.w("ChatActivity", "illegal chat session:" + chatType);
        }
        return result;
    }

    /**
     * Unlike getChatWith, this returns the bare user name or channel name without the JID form,
     * and null in the same failure cases.
     */
    @Override
    protected String getChannelWith() {
        String channelWith = null;
        if ("single".equals(chatType)) {
            if (chatUser == null)
                Logger.w("ChatActivity", "null user get null with");
            else channelWith = chatUser.getName();
        } else if ("channel".equals(chatType)) {
            if (chatChannel == null) {
                Logger.w("ChatActivity", "null user get null with");
            } else {
                channelWith = chatChannel.name;
            }
        } else {
            Logger.w("ChatActivity", "illegal chat session:" + chatType);
        }
        return channelWith;
    }

    public void onEventMainThread(ContactRemovedEvent event) {
        if ("channel".equals(chatType)) {
            Logger.w("ChatActivity", "channel session ignore this user delete event");
        } else if (event.user == chatUser) {
            Logger.w("ChatActivity", "delete you so finish");
            finish();
        } else {
            Logger.w("ChatActivity", "other user:" + event.user + ",cur usr:" + chatUser);
        }
    }

    @Override
    protected void refreshChatInfo() {
        if ("channel".equals(chatType)) {
            Logger.w("ChatActivity", "channel do not need to handle this event");
        } else {
            //if user had been destroyed ,finish this activity.
            String userName = getChatWith();
            // The JID is reduced to its name part, as in "alice@host" becoming "alice". The chat
            // continues when that name is a contact or is one's own username; otherwise the
            // activity finishes.
            if (userName != null) {
                userName = userName.split("@")[0];
            }
            // 当存在此name的联系人，或者当期name为AppConfigManager.getInstance().getUsername()时（即仍在与自己聊天）
            if (UserManager.getInstance().contactersContainsKey(userName) || AppConfigManager.getInstance().getUsername().equals(userName)) {
                Logger.i("ChatActivity", "handle all sync finish event in chat");
                chatPresenter.handleSyncAllFinishEvent();
            } else {
                Logger.w("ChatActivity", "user is not exist finish chat activity");
                finish();
            }

        }
    }

    public void onEventMainThread(SingleSessionRemoteDestroyEvent event) {
        if (event != null) {
            JSONArray jsonArray = event.messageIds;
            if (jsonArray == null) {
                Logger.w("ChatActivity", "array is emtpy");
                return;
            }
            // Each listed unique id is removed from the pool if present. An entry that cannot be
            // read as a string is skipped, and ids not in the pool are only logged.
            for (int i = 0; i < jsonArray.length(); i++) {
                String messageId;
                try {
                    messageId = jsonArray.getString(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                ChatMessage message = this.chatPresenter.getOneMessageByUid(messageId);
                if (message == null) {
                    Logger.w("ChatActivity", "message is not in message pool so do not need remove it from pool");
                } else {
                    this.chatPresenter.removeMessage(message);
                }
            }
        }
    }

    @Override
    public String getDisplayName() {
        // Prefers the contact's display name, then the channel's nick. It returns null when
        // neither peer is set.
        String name = null;
        if (chatUser != null) {
            name = chatUser.getDisplayName();
        } else if (chatChannel != null) {
            name = chatChannel.nick;
        }
        return name;
    }

    @Override
    public void finish() {
        super.finish();
    }

    public void onEventMainThread(ChannelEvent event) {
        // The action is compared with a fixed literal, and the screen closes only when the event
        // names this chat's channel.
        if ("vadfasf".equals(event.action)) {
            if (getChannelWith().equals(event.name)) {
                finish();
            }
        }
    }


    /**
     * Shared by showToolView, which dismisses any previous instance before creating a new one.
     */
    ConfirmDialog toolDialog;

    @Override
    public void showLoading(boolean isShow) {
        // true shows a progress dialog with the group-loading text; false dismisses it.
        if (isShow) {
            showPGDialog(null, getString(R.string.load_group_ing));
        } else {
            dismissPGDialog();
        }

    }

    private void moveToClassify(ClassifyItem item, ChatMessage message) {
        // The classification dialog is closed before the move starts. The move happens only when
        // classifyHelper exists, that is in a chat with oneself.
        ChatActivity.this.showToolView(false, null);
        if (this.classifyHelper != null) {
            this.classifyHelper.moveItemsToClassify(item.getDirectoryId(), message);
        }
    }

    /**
     * This and the remaining view-callback methods forward dialogs, toasts and the context to
     * getIBaseActivity, so the presenter's calls all go through the base activity.
     */
    @Override
    public void showPGDialog(String title, String message) {
        getIBaseActivity().showPGDialog(title, message);
    }

    @Override
    public void showToast(int resId) {
        getIBaseActivity().showToast(resId);
    }

    @Override
    public void showPGDialog(String title, String content, boolean cancelable) {
        getIBaseActivity().showPGDialog(title, content, cancelable);
    }

    @Override
    protected boolean isGroupAdminMode() {
        return false; // a single or channel chat has no group admin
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
