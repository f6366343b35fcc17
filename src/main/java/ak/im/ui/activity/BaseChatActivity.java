/*
 * Shared screen logic for one-to-one, group and channel chats. It binds the message RecyclerView
 * to the chat presenter, builds, saves and sends text, image, video, audio, file and card
 * messages, records voice clips on a long press, and plays clips through one MediaPlayer routed by
 * the proximity sensor and headset state. Most send paths follow the same steps: build a
 * ChatMessage, save it with MessageManager.saveIMMessage, and post a ChatMessageSavedEvent.
 * Attention messages then reload the record from the database; all others are appended to the
 * presenter pool and the list scrolls to the end. Subclasses supply the abstract hooks, and
 * initViews, chatPresenter and messageAdapter must be in place first, because many methods
 * dereference those fields without checks. Lifecycle methods pair their registrations: EventBus
 * and the status receiver from onCreate to onDestroy, the message receiver and the unread timer
 * from onResume to onPause, and download UI from onStart to onStop.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import util.EmptyStrings;
import ak.event.AbKeyDisconnectedEvent;
import ak.event.BindSuccessEvent;
import ak.event.BurnAfterReadEvent;
import ak.event.ChatEventLoaded;
import ak.event.ChatMessageEvent;
import ak.event.ChatInfoChangedEvent;
import ak.event.ChatMessageSavedEvent;
import ak.event.CleanUnreadEvent;
import ak.event.DestroyMessagesEvent;
import ak.event.LimitNotifyEvent;
import ak.event.MessageEvent;
import ak.event.RefreshEvent2;
import ak.event.SecurityModeChangedEvent;
import ak.event.SendMessageEvent;
import ak.event.SessionEvent;
import ak.event.SessionMessagesFetchedEvent;
import ak.event.SessionSyncFinishEvent;
import ak.event.ToastEvents;
import ak.event.UpdateMessageEvent;
import app.im.AppContext;
import app.im.Constants;
import app.im.R;
import ak.im.listener.MessageClickListener;
import ak.im.listener.ResultCallback;
import ak.im.listener.SoftKeyboardListener;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.IMMessage;
import app.im.module.MenuItem;
import app.im.module.SessionInfo;
import app.im.module.Topic;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.FileDownloadManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.UserManager;
import ak.im.task.ActivateAKeyPasscodeTask;
import ak.im.task.BaseTask;
import ak.im.task.DeactivatePasscodeTask;
import ak.im.ui.activity.settings.PasscodeActivity;
import ak.im.ui.activity.settings.SecuritySettingActivity;
import app.im.ui.view.AkcloudHintDialog;
import app.im.ui.view.FaceRelativeLayout;
import app.im.ui.view.FloatActionButton;
import app.im.ui.view.MessageListAdapter;
import app.im.ui.view.PullDownList;
import app.im.ui.view.VipHintDialog;
import ak.im.ui.view.contract.ChatView;
import ak.im.ui.view.contract.DownloadProgressView;
import app.utils.AKeyChatUtils;
import app.utils.BitmapUtils;
import app.utils.ChatImageUtils;
import app.utils.ConvertUtils;
import app.utils.DateUtils;
import app.utils.EventBusUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.QRCodeUtils;
import app.utils.ScreenUtils;
import app.utils.SoundMeter;
import app.utils.StringUtils2;
import ak.core.ChatMessageView;
import ak.presenter.impl.GroupChatRecordPresenter;
import ak.rx.BaseObserver;
import ak.view.P_ConfirmDialog;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.baoyz.widget.PullRefreshLayout;
import com.jakewharton.rxbinding2.widget.RxTextView;

import de.greenrobot.event.EventBus;
import io.github.rockerhieu.emojicon.EmojiconTextView;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.pjsip.pjsua2.app.VoIpManager;

/**
 * 单聊和群聊的抽象基类，目前包含耳机控制、消息处理、语音录制(播放)和跳转逻辑
 */
public abstract class BaseChatActivity extends SwipeBackActivity implements DownloadProgressView, ChatView, SensorEventListener {
    protected static Uri tempUri = null;

    protected LinearLayout delReLayout;

    protected FaceRelativeLayout faceLayout;

    protected EmojiconTextView emojiconText;

    protected TextView hintText;

    protected ScrollView scrollView;

    protected View extraView;

    protected View mainHead, headBodyDivider;
    /**
     * 录音
     */
    protected long recordStartTime;
    /**
     * recordStartTime and recordStopTime are wall-clock milliseconds from Calendar. A clip's
     * length is their difference divided by 1000 and truncated, so 1,999 ms counts as 1 second and
     * 999 ms as 0, which the release handler treats as too short.
     */
    protected long recordStopTime;
    protected LinearLayout voiceRecordingHint;
    protected View voiceTooShortHint;
    protected SoundMeter soundMeter;
    protected View recordPopupLayout;
    protected ImageView volumeIcon;
    // 未处理的录制语音的时间，如果值大于0为录制时间，负值为异常
    private int pendingRecordSeconds = -1;
    /**
     * Bound to the looper of the thread that constructs the activity, the main thread. Every
     * runnable posted here therefore runs there: the 500 ms long-press check, the 300 ms amplitude
     * poll, audio-route restarts, hint timeouts and off-thread adapter refreshes.
     */
    protected Handler handler = new Handler();
    protected ClipboardManager clipboardManager = null;
    /**
     * Each group sendImage call decrements this count. Attention mode is reset only when a
     * decrement lands exactly on zero, so a caller sending a batch must set it to the batch size
     * for the reset to follow the last image.
     */
    protected int pendingImageCount = 0;
    protected boolean isActive = true;
    /**
     * When true, attachAtUsers keeps the chosen @-mention list after a send, so the same users
     * stay selected for the next message. When false, the list is cleared once it has been copied
     * into the message.
     */
    protected boolean keepAtUsers = false;

    /**
     * 语音播放
     */
    protected boolean autoStopAudio = false;
    /**
     * One player is reused for every clip. playAudioFile stops and resets it before setting each
     * new source, and the route-switching methods pause and restart this same instance.
     */
    protected MediaPlayer audioPlayer = new MediaPlayer();
    /**
     * Set from the start of playAudioFile until onAudioPlayComplete. The speaker, earpiece and
     * headset switches act only while it is true, and a touch on the visible record button stops
     * playback when it is.
     */
    protected boolean isAudioPlaying = false;

    /**
     * Set by initTopic from the intent's topic id. bindListViewAdapter hands it to the adapter,
     * and a non-null topic switches the screen into topic mode.
     */
    protected Topic topic;

    /**
     * Both icons belong to the burn-mode popup and are looked up once, when showBurnModePopup
     * first inflates it.
     */
    private View burnImageView, noShotImageView;

    protected InputMethodManager inputMethodManager;

    /**
     * Captured in onCreate. notifyDataChanged compares the calling thread with it to decide
     * whether the adapter refresh must be posted through handler.
     */
    protected Thread uiThread;

    /**
     * 语音来源
     */
    protected AudioManager audioManager;
    protected SensorManager sensorManager;
    /**
     * onSensorChanged passes this sensor's maximum range to the speaker-mode test.
     */
    protected Sensor proximitySensor;
    /**
     * Written by the StopRecordTask constructor and read when that task finishes. True makes
     * onStopRecordDone recompute the clip length from recordStartTime instead of using the
     * duration it was given.
     */
    protected boolean useRealDuration = false;

    /**
     * Set in onCreate so that the onStart following creation skips the visible-range refresh.
     * onStart clears it, so every later restart refreshes the rows on screen.
     */
    private boolean skipStartRefresh = false;
    /**
     * Read only through hasWatchFilter. While a filter is active, buildMenuItems removes the
     * only-watch item (id 6).
     */
    protected String watchFilter = null;
    protected String extraString;
    protected long markTime;
    protected String lastPlayedAudioSrc;   // source of the last audio clip played
    protected long lastPreviewOpenTime;  // when a preview was last opened, to skip quick repeats
    /**
     * Users picked for @-mentions in the compose box. attachAtUsers keeps only those whose name
     * token still appears in the sent text and, unless keepAtUsers is set, empties the list
     * afterwards.
     */
    protected ArrayList<User> atUsers;
    /***
     * 消息adapter
     */
    protected ChatMessageView chatPresenter;
    /**
     * Like chatPresenter above it, the adapter is used across this class mostly without null
     * checks, so both must be assigned before messages are sent, recorded or scrolled.
     * chatPresenter is set to null in onDestroy after its destroy() call.
     */
    protected MessageListAdapter messageAdapter = null;

    /**
     * The index counts views currently attached to the list, not adapter positions. The result is
     * null when the list is not bound.
     */
    @Override
    public View getFirstVisibleItemView(int index) {
        return messageList != null ? messageList.getChildAt(index) : null;
    }

    @Override
    public int getFirstVisibleItemPosition() {
        return messageList != null ? messageList.getFirstVisiblePosition() : 0;
    }

    /**
     * Binds a new adapter in this order: pull-to-refresh is routed to the presenter, the topic is
     * handed over, a vertical LinearLayoutManager is installed, the list moves to the last item,
     * and card and vote clicks are attached. The adapter is not stored here. The click binders
     * read messageAdapter, so that field must refer to this same adapter.
     */
    @Override
    public void bindListViewAdapter(MessageListAdapter adapter) {
        if (null != messageList) {
            if (pullRefreshLayout == null) {
                pullRefreshLayout = (PullRefreshLayout) findViewById(R.id.pullRefreshLayout);
            }
            pullRefreshLayout.setRefreshStyle(4);
            // A pull is passed to the presenter as a down-drag event carrying the current first
            // and last visible positions, and the spinner is cleared right after.
            pullRefreshLayout.setOnRefreshListener(() -> {
                if (chatPresenter != null) {
                    chatPresenter.handleDownDragEvent(getFirstVisibleItemPosition(), getLastVisibleItemPosition());
                    pullRefreshLayout.setRefreshing(false);
                }
            });
            adapter.setTopic(topic);
            messageList.setAdapter(adapter);
            // scrollMessageTo, onStart and positioningForAfterLoadOnePage all cast the layout
            // manager to LinearLayoutManager, so another manager type would break them.
            LinearLayoutManager llm = new LinearLayoutManager(this);
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            messageList.setLayoutManager(llm);
            messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
            // Moves to the newest message right after binding. scrollMessageTo returns without
            // scrolling when either end of the visible range is NO_POSITION.
            scrollMessageTo(adapter.getItemCount() - 1);
            // Only card and vote clicks are bound here. Article and shared-web clicks need
            // bindArticleListener and bindShareWebListener to be called separately.
            bindCardListener();
            bindVoteListener();
        } else {
            Logger.w("BaseChatActivity", "listview is null bind failed");
        }
    }

    /**
     * The title is filled first, then the subclass refresh runs, then the drag listener is
     * installed, so drags reach the presenter only after the first refresh.
     */
    @Override
    public void initChatView() {
        inflateTitle();
        refreshView();
        messageList.setOnPDListen(pullDownListener);
    }

    /**
     * Counts adapter items, not attached child views.
     */
    @Override
    public int getAllChildViewsCount() {
        return messageList != null ? messageAdapter.getItemCount() : 0;
    }

    @Override
    public int getLastVisibleItemPosition() {
        return messageList != null ? messageList.getLastVisiblePosition() : 0;
    }

    /**
     * Only pos is used; rpos is ignored.
     */
    @Override
    public void updateItemView(int pos, int rpos) {
        messageAdapter.notifyItemChanged(pos);
    }

    /**
     * Callable from any thread. Off the UI thread the full refresh is posted to handler, and the
     * adapter is checked again when the runnable runs.
     */
    @Override
    public void notifyDataChanged() {
        if (Thread.currentThread() != uiThread) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (messageAdapter != null) {
                        messageAdapter.notifyDataSetChanged();
                    }
                }
            });
        } else {
            if (messageAdapter != null) {
                messageAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Negative indexes, such as -1 from a failed lookup, are ignored, as is a missing adapter.
     * notifyItemDeleted and notifyItemAdded follow the same rule.
     */
    @Override
    public void notifyItemChanged(int index) {
        if (messageAdapter != null && index >= 0) {
            messageAdapter.notifyItemChanged(index);
        }
    }

    @Override
    public void notifyMessageReadStatusChanged(int pos, ChatMessage msg) {
        messageAdapter.updateMessageReadStatus(pos, msg);
    }

    @Override
    public void notifyItemDeleted(int index) {
        if (messageAdapter != null && index >= 0) {
            messageAdapter.notifyItemRemoved(index);
        }
    }

    /**
     * A single insertion, the same as a range of one.
     */
    @Override
    public void notifyItemAdded(int index) {
        notifyItemAdded(index, 1);
    }

    @Override
    public void notifyItemAdded(int index, int count) {
        if (messageAdapter != null && index >= 0) {
            messageAdapter.notifyItemRangeInserted(index, count);
        }
    }

    /**
     * greenrobot EventBus runs onEventAsync handlers on a background thread, so updateOneMessage
     * is called off the UI thread here.
     */
    public void onEventAsync(UpdateMessageEvent event) {
        if (event != null) {
            chatPresenter.updateOneMessage(event.message);
        } else {
            Logger.w("BaseChatActivity", "update-msg-event is null");
        }
    }

    public void onEventMainThread(ChatInfoChangedEvent event) {
        refreshChatInfo();
    }

    /**
     * Slides the jump-to-bottom button in from the right while fading it in over 200 ms. The start
     * offset is screen width minus the button's x. With a 1080 px screen and x = 960, the button
     * starts 120 px to the right, its left edge on the screen's right edge. The visibility check
     * keeps repeated calls from restarting the animation.
     */
    @Override
    public void displayFastDown() {
        if (fastDownButton != null) {
            if (fastDownButton.getVisibility() != View.VISIBLE) {
                AnimationSet animationSet = new AnimationSet(true);
                TranslateAnimation translateAnimation = new TranslateAnimation(ScreenUtils.screenWidth() - fastDownButton.getX(), 0f, 0f, 0f);
                AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                translateAnimation.setDuration(200);
                alphaAnimation.setDuration(200);
                animationSet.addAnimation(translateAnimation);
                animationSet.addAnimation(alphaAnimation);
                fastDownButton.startAnimation(animationSet);
                fastDownButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The mirror of displayFastDown: the button slides from its place to the right edge and fades
     * out over 200 ms. A button that is already gone is left alone.
     */
    @Override
    public void hideFastDown() {
        if (fastDownButton != null) {
            if (fastDownButton.getVisibility() != View.GONE) {
                AnimationSet animationSet = new AnimationSet(true);
                TranslateAnimation translateAnimation = new TranslateAnimation(0f, ScreenUtils.screenWidth() - fastDownButton.getX(), 0f, 0f);
                translateAnimation.setDuration(200);
                AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
                alphaAnimation.setDuration(200);
                animationSet.addAnimation(translateAnimation);
                animationSet.addAnimation(alphaAnimation);
                fastDownButton.startAnimation(animationSet);
                fastDownButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Relays the end of session sync to the presenter on the main thread.
     */
    public void onEventMainThread(SessionSyncFinishEvent event) {
        chatPresenter.handleSessionSyncFinishEvent();
    }

    /***
     * PullDown 拖动回调事件实现类
     */
    protected PullDownList.OnPullDownListener pullDownListener = new PullDownList.OnPullDownListener() {
        // Both callbacks pass the first and last visible positions straight to the presenter, and
        // do nothing once it has been cleared in onDestroy.
        @Override
        public void upDrag(int firstPos, int lastPos) {
            if (chatPresenter != null) {
                chatPresenter.handleUpDragEvent(firstPos, lastPos);
            }
        }

        @Override
        public void downDrag(int firstPos, int lastPos) {
            if (chatPresenter != null) {
                chatPresenter.handleDownDragEvent(firstPos, lastPos);
            }
        }
    };
    /**
     * Cleared when StartRecordTask reports that the recorder could not start. onStopRecordDone
     * then logs and skips sending the clip.
     */
    protected boolean canSendVoice = true;

    protected abstract void refreshView();

    /**
     * Receives the peer carried by each SessionEvent.
     */
    protected abstract void handleSessionEvent(String with);

    protected abstract void showAllPooledMessages(boolean isInit);

    /**
     * 是否允许设置到后台
     *
     * @param message
     * @return
     */
    protected abstract boolean isAttentionAllowed(ChatMessage message);

    /**
     * 是否为管理员模式
     *
     * @return
     */
    protected abstract boolean isGroupAdminMode();

    public abstract String getDisplayName();

    public abstract void inflateTitle();

    protected boolean isSingleChatPage() {
        return false; // ChatActivity, the one-to-one page, answers true
    }

    public abstract Context getContext();

    /**
     * True when the captured file is missing or empty, so there is nothing to pass on.
     */
    protected boolean checkMediaFile(File file) {
        // The test short-circuits, so a null file never reaches exists(). Callers act only on
        // false; for example, the camera result opens the image chooser only then.
        if (file == null || !file.exists() || file.length() == 0) {
            Logger.w("BaseChatActivity", "media file missing or empty: " + file);
            return true;
        }
        return false;
    }

    protected abstract void stopAudioPlay();

    protected abstract String getChatWith();

    protected abstract String getChannelWith();

    protected abstract void refreshChatInfo();

    protected ImageView attentionImg, titleOpImg, attachManageImg;
    protected ImageView replyDelBtn;
    protected TextView replyContent, replyName, userInfoName;
    protected ImageView userInfoImg, replyPicShow;
    protected ImageView voiceRecordMicImg, cancelRecordImg;
    protected FloatActionButton akeyButton;
    protected Group groupInfo = null;

    protected View replyView;
    protected TextView titleBackText;
    protected PullDownList messageList;
    protected EditText inputEdit = null;
    protected Button sendButton = null;

    protected String chatType = null;                            // 消息类型，群聊或者单聊
    protected String recordFileName;                             // 录制音频的名字

    protected ImageView voiceRecordBtn = null;                   // 语音
    protected ImageView imageSmlBtn = null;
    protected ImageView videoSmlBtn = null;
    protected ImageView photoSmlBtn = null;
    protected ImageView destroyButton = null;
    protected ImageView fastDownButton = null;
    protected ChatMessage pendingMessage = null;
    protected File captureFile = null;  //拍照输出文件

    protected boolean pauseOnScroll = false;
    protected boolean pauseOnFling = true;
    protected int sessionIndex = 0;
    protected boolean isRecordTouching = false;
    // 是否发送为后台模式
    protected String attentionMode = "";
    /**
     * The group chat's special-attention switch, "spec_attn_off" or "spec_attn_on". It is passed
     * to the presenter's filter.
     */
    protected String specialAttentionMode = "spec_attn_off";

    protected VipHintDialog limitDialog;
    protected AkcloudHintDialog akcloudHintDialog;

    protected BaseObserver<Long> timerObserver;
    protected BaseObserver sessionObserver;

    @Override
    public RecyclerView getRecyclerView() {
        return messageList;
    }

    @Override
    public int getChildCount() {
        return messageList == null ? 0 : messageList.getChildCount();
    }

    /**
     * The argument order differs from AKeyChatUtils.needEncryption, which takes the type first.
     * The result picks the "encryption" or "plain" security tag of new messages.
     */
    protected boolean needsEncryption(String peer, String type) {
        return AKeyChatUtils.needEncryption(type, peer);
    }

    /**
     * Sends typed text. In "antiShot" mode the text is rendered into an image, which goes out
     * through sendImage with the text as its content. Otherwise a text message is generated,
     * saved, given its @-mentions and topics, handed to the presenter and placed in the list. A
     * failed save (-1) only raises a storage toast, and the send continues.
     */
    protected void sendTextMessage(String msg, ChatMessage repliedMessage, String destroy, boolean needSaveToGallery, String attention) throws Exception {
        setAttentionMode(false);
        if ("antiShot".equals(destroy)) {
            ChatImageUtils chatImageUtils = new ChatImageUtils();
            // Any "%3A" sequences in the rendered image path are rewritten to "/" before the path
            // is parsed as a Uri.
            String path = chatImageUtils.makeText2ImageV2(msg, getChatWith(), context);
            // The destroyMode field is passed on, not the destroy argument, and the text length is
            // measured after trimming. noShotText is null, so sendImage's result handler may open
            // the no-shot preview.
            sendImage(Uri.parse(path.replaceAll("%3A", "/")), destroyMode, attention,
                    msg.trim().length(), null, msg, false);
        } else {
            ChatMessage message = MessageManager.generateOneTextMessage(msg, chatType, getChatWith(), destroy, repliedMessage, attention);
            // saveIMMessage returns the new row id, or -1 when the save fails. On this path the id
            // is not copied into the message.
            long result = MessageManager.getInstance().saveIMMessage(message);
            if (result == -1) {
                String sdcardPath = FileUtils.getSDCardRootDirectory();
                File file = null;
                try {
                    file = new File(sdcardPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A null root path means the card is not mounted. Otherwise, less than 1 MiB of
                // usable space (1024 × 1024 = 1,048,576 bytes) is reported as full, and any other
                // cause is only logged.
                if (sdcardPath == null) {
                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.sdcard_not_mount));
                } else if (null == file || file.getUsableSpace() < 1024 * 1024) {
                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.sdcard_full_your_msg_can_not_display));
                } else {
                    Logger.i("BaseChatActivity", "encounter unkown exception when saving message");
                }
            }
            // Mentions are resolved only in group chats, because attachAtUsers looks members up in
            // groupInfo.
            if ("group".equals(chatType)) {
                attachAtUsers(msg, message);
            }
            // handleTopicInText receives the stored content and chat type of the generated
            // message.
            MessageManager.getInstance().handleTopicInText(message.getContent(), getChatWith(), message.getChatType());
            chatPresenter.sendOneMessage(message);

            // Attention messages are reloaded from the database and the record is pushed up,
            // instead of being appended to the in-memory pool. All others are appended and the
            // list scrolls to the end.
            if ("attention".equals(message.getmAttention())) {
                chatPresenter.loadMessageFromDatabase(true);
                chatPresenter.pushUpChatRecord();
            } else {
                handleMsgPoolAfterSend(message, true);
            }
        }
    }

    /**
     * Fills the message's mentioned-JID list from atUsers. A user counts as mentioned when the
     * text holds "@", a tab, a name and another tab. The names tried are the member's group
     * nickname (ignoring remark) if set, then the user's nickname, then the display nickname. For
     * example, "hi @\tAnn\t" with nickname "Ann" adds that user. groupInfo must be set, so this
     * serves group chats.
     */
    protected void attachAtUsers(String content, ChatMessage message) {

        // 处理at关系
        if (null == message || null == content) {
            Logger.w("BaseChatActivity", "msg is null or content is null:" + content);
            return;
        }
        if (atUsers == null || atUsers.size() == 0) {
            return;
        }
        // Built fresh on every call and set even when empty, so any earlier mention list on the
        // message is replaced.
        JSONArray atUserNames = new JSONArray();
        for (int i = 0; i < atUsers.size(); i++) {
            User user = atUsers.get(i);
            GroupUser groupUser = groupInfo.getMemberByName(user.getName());
            // Each user is tested against the three name forms in order and added by the first
            // that matches, so a user appears at most once.
            if (null != groupUser && !TextUtils.isEmpty(groupUser.getmNickname())
                    && content.contains("@\t" + groupUser.getDisplayNameIgnorRemark() + "\t")) {
                atUserNames.add(user.getName());
            } else if (content.contains("@\t" + user.getNickName() + "\t")) {
                atUserNames.add(user.getName());
            } else if (content.contains("@\t" + user.getDisplayNickName() + "\t")) {
                atUserNames.add(user.getName());
            }
        }
        // The stored value is User.getName(), not the nickname that matched in the text.
        message.setmBeAtJidsList(atUserNames);
        if (!keepAtUsers) {
            atUsers.clear();
        }
    }

    /**
     * The plain-text entry point, with no replied message; it logs the length before sending.
     */
    protected void sendText(String msg, String destroy, boolean needSaveToGallery, String attention) throws Exception {
        Logger.i("BaseChatActivity", "check message length:" + msg.length());
        sendTextMessage(msg, null, destroy, needSaveToGallery, attention);
    }

    /**
     * Resends a text-like message in place. Security is recomputed for the current chat and mode,
     * since the mode may have changed since the message was made. The time is restamped, the
     * stored row and the session's unread count are updated, a saved event is posted and the list
     * entry is replaced. It may throw, and confirmResend then marks the message as failed.
     */
    protected void updateAndResendMessage(ChatMessage message) throws Exception {
        boolean encrypted = needsEncryption(getChatWith(), chatType);
        message.setSecurity(encrypted ? "encryption" : "plain");
        MessageManager.setSecurity(message, encrypted);
        setAttentionMode(false);
        // Time and timestamp come from one clock reading, so they agree.
        long now = DateUtils.getRightTime();
        message.setTime(DateUtils.getDate(now));
        message.setTimestamp("" + now);
        MessageManager.getInstance().updateIMMessage(message);
        SessionManager.getInstance().updateSessionUnreadCountByDefault(message);
        ChatMessageSavedEvent event = new ChatMessageSavedEvent(message);
        EventBusUtils.sendEvent(event);
        // The list entry is replaced, not appended.
        chatPresenter.justReplaceThisMsg(message);
    }

    /**
     * Asks before resending. Yes sets the status to "inprogress". Text, card, vote, article and
     * web-page messages then go through updateAndResendMessage, and everything else through
     * resendFile. Any exception sets "error" and redraws the item. No only closes the dialog.
     */
    protected void confirmResend(ChatMessage message) {
        final P_ConfirmDialog dialog = new P_ConfirmDialog(this);
        dialog.setTip(getResources().getString(R.string.resend_msg_confim))
                .setPositiveButton(getResources().getString(R.string.yes), v -> {
                    dialog.dismiss();
                    try {
                        String type = message.getType();
                        message.setStatus("inprogress");
                        if ("text".equals(type) || "card".equals(type) || "muc_vote".equals(type)
                                || "articles".equals(type) || "webpage".equals(type)) {
                            updateAndResendMessage(message);
                        } else {
                            resendFile(message);
                        }
                    } catch (Exception e) {
                        Logger.d("BaseChatActivity", "Repeat abnormal capture");
                        message.setStatus("error");
                        replaceMessage(message);
                        e.printStackTrace();
                    }
                }).setNegativeButton(getResources().getString(R.string.no), v -> {
            dialog.dismiss();
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Both size checks delegate to AKeyChatUtils.judgeFileSize, one for a Uri and one for a path.
     */
    protected boolean isFileSizeOk(Uri uri) {
        return AKeyChatUtils.judgeFileSize(uri);
    }

    protected boolean isFileSizeOk(String path) {
        return AKeyChatUtils.judgeFileSize(path);
    }

    /**
     * Builds an image message on the io scheduler and handles the result on the main thread. The
     * message is saved there, unless it is an anti-shot burn image still waiting for the no-shot
     * preview. In group chats each call also counts down pendingImageCount. Errors are only
     * printed.
     */
    protected void sendImage(Uri imageUri, final ChatMessage repliedMessage, String destroy,
                             final String attention, final int textLength,
                             final String noShotText, final String content,
                             final boolean fromTransmit) throws Exception {
        if ("group".equals(chatType)) {
            pendingImageCount--;
            if (pendingImageCount == 0) {
                setAttentionMode(false);
            }
        }
        // Generation and the save in map both run on the io scheduler; only onNext touches views.
        MessageManager.getInstance().generateOneImageMessageByRx(imageUri, getChatWith(), chatType, attention, destroy, textLength, noShotText, repliedMessage)
                .subscribeOn(Schedulers.io())
                .map(imageMessage -> {
                    // 非防窥图片或转发的图片直接保存到数据库
                    if (!"burn_after_read".equals(imageMessage.getDestroy()) || imageMessage.getAttachment().getAntiShot() != 1 || fromTransmit) {
                        // A normal never_burn image, or any forwarded image, is saved here. A
                        // newly made anti-shot burn_after_read image is saved only when the
                        // preview screen returns it under request code 45.
                        long result = MessageManager.getInstance().saveIMMessage(imageMessage);
                        imageMessage.setId(result + EmptyStrings.getEmptyString());
                    }
                    return imageMessage;
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<ChatMessage>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    // Anti-shot burn images without an effect text go to NoShotPreviewActivity.
                    // The keyboard is hidden, mentions are attached, and the message is parked in
                    // MessageManager's temp store under its unique id; the result comes back under
                    // request code 45. All other images are placed in the list at once.
                    @Override
                    public void onNext(ChatMessage message) {
                        //发送防窥图片
                        if ("burn_after_read".equals(message.getDestroy()) && message.getAttachment().getAntiShot() == 1 && noShotText == null) {
                            if (sendButton != null)
                                hideKeyboard(sendButton.getWindowToken());
                            attachAtUsers(content, message);
                            Intent intent = new Intent(context, NoShotPreviewActivity.class);
                            MessageManager.addOneMsgIntoTmp(message);
                            intent.putExtra("message.im.key", message.getUniqueId());
                            startActivityForResult(intent, 45);
                        } else {
                            afterImageSent(message, false);
                        }

                    }
                });
    }

    /**
     * The overload without a replied message; it logs and delegates.
     */
    protected void sendImage(Uri imageUri, String destroy, String attention,
                             int imageLength, String noShotMessage, String content, boolean fromTransmit) throws Exception {
        Logger.i("BaseChatActivity", "send image uri: " + imageUri + ", destroy: " + destroy + " to: " + getChatWith());
        sendImage(imageUri, null, destroy, attention, imageLength, noShotMessage, content, fromTransmit);
    }


    /**
     * The common tail for image sends. The list is updated first (a database reload for attention
     * messages, otherwise a pool append and scroll), then the saved event is posted.
     */
    private void afterImageSent(final ChatMessage message, boolean isFormTransmit) {

        Logger.d("BaseChatActivity", "start send-image,and send-file-action,message unique id:" + message.getUniqueId());
        if ("attention".equals(message.getmAttention())) {
            chatPresenter.loadMessageFromDatabase(true);
            chatPresenter.pushUpChatRecord();
        } else {
            handleMsgPoolAfterSend(message, true);
        }
        ChatMessageSavedEvent event = new ChatMessageSavedEvent(message);
        EventBusUtils.sendEvent(event);
    }

    /**
     * Resolves the content Uris of the clip and its thumbnail to file paths, then sends them
     * through sendVideo with no reply.
     */
    protected void sendVideoFromUri(Uri uri, Uri thumbUri, String destroy, boolean isFormTransmit, String attention) throws Exception {
        String path = FileUtils.getPath(AppContext.get(), uri);
        String thumbPath = FileUtils.getPath(AppContext.get(), thumbUri);
        sendVideo(path, thumbPath, destroy, isFormTransmit, attention);
    }

    /**
     * Builds a video message field by field on the io scheduler. It sets direction, sender, type,
     * burn mode, attention, a fixed "sent a video" text, time, security, peer and reply summary,
     * then the unique id, a sized thumbnail, and the saved row id. The main thread then posts the
     * saved event and updates the list. Errors are only printed.
     */
    protected void sendVideo(String path, String thumbPath, ChatMessage repliedMessage,
                             String destroy,
                             boolean isFormTransmit, String attention) throws Exception {
        Logger.i("BaseChatActivity", "send video uri: " + path + ", thumb uri: " + thumbPath + ", destroy: " + destroy + " to: " + getChatWith());
        setAttentionMode(false);
        Observable.<ChatMessage>create(
                e -> {
                    String thumb = thumbPath;
                    ChatMessage message = new ChatMessage();
                    long currentTime = DateUtils.getRightTime();
                    boolean encrypted = needsEncryption(getChatWith(), chatType);
                    message.setReadStatus("read");
                    message.setDir("send_message");
                    message.setFrom(UserManager.getInstance().getUserMe().getJID());
                    message.setType("video");
                    // "antiShot" is stored as "burn_after_read"; other modes pass through
                    // unchanged.
                    if ("antiShot".equals(destroy)) {
                        message.setDestroy("burn_after_read");
                    } else {
                        message.setDestroy(destroy);
                    }
                    message.setmAttention(attention);
                    message.setContent(getResources().getString(R.string.you_send_a_video));
                    message.setTime(DateUtils.getDate(currentTime));
                    message.setTimestamp("" + currentTime);
                    message.setSecurity(encrypted ? "encryption" : "plain");
                    MessageManager.setSecurity(message, encrypted);
                    message.setChatType(chatType);
                    message.setWith(getChatWith());
                    Attachment attachment = new Attachment();
                    attachment.setSrcUri(path);

                    // Copies the replied message's summary into the attachment when a reply is
                    // given.
                    MessageManager.inflateReplyContent(attachment, repliedMessage);
                    attachment.setFileStatus("download");
                    message.setAttachment(attachment);

                    message.setEncryptVer(1L);
                    // Generated after the fields above are set, since genMessageUniqueId reads the
                    // message itself.
                    message.setUniqueId(StringUtils2.genMessageUniqueId(message));
                    // 缩略图不存在时先尝试 .thumb 文件，仍不存在则从视频生成
                    boolean thumbMissing;
                    // Thumbnail fallback, with thumbPath "/d/v.jpg" as an example. If that file is
                    // invalid, "/d/v.jpg.thumb" is tried. If that is invalid too, a frame is taken
                    // from the video, saved to "/d/v.jpg.thumb", and its size recorded.
                    if (!FileUtils.checkPathValid(thumb)) {
                        thumbMissing = true;
                    } else {
                        thumbMissing = false;
                    }
                    if (thumbMissing) {
                        thumb = thumb + ".thumb";
                        if (!FileUtils.checkPathValid(thumb)) {
                            thumbMissing = true;
                        } else {
                            thumbMissing = false;
                        }
                    }
                    if (thumbMissing) {
                        Bitmap bitmap = BitmapUtils.getVideoThumbnail(path);
                        attachment.setWidth(bitmap.getWidth() + EmptyStrings.getEmptyString());
                        attachment.setHeight(bitmap.getHeight() + EmptyStrings.getEmptyString());
                        BitmapUtils.saveImage(bitmap, thumb);
                    } else {
                        // readBitmapSize returns the width, then the height.
                        int[] wh = BitmapUtils.readBitmapSize(thumb);
                        attachment.setWidth(wh[0] + EmptyStrings.getEmptyString());
                        attachment.setHeight(wh[1] + EmptyStrings.getEmptyString());
                    }
                    attachment.setThumbUri(thumb);
                    // The row is saved once the thumbnail path and size are known.
                    long result = MessageManager.getInstance().saveIMMessage(message);
                    message.setId("" + result);
                    e.onNext(message);
                    e.onComplete();
                }
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<ChatMessage>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(ChatMessage message) {
                        // The saved event goes out before the list is touched, the reverse of
                        // afterImageSent.
                        ChatMessageSavedEvent event = new ChatMessageSavedEvent(message);
                        EventBusUtils.sendEvent(event);
                        if ("attention".equals(message.getmAttention())) {
                            chatPresenter.loadMessageFromDatabase(true);
                            chatPresenter.pushUpChatRecord();
                        } else {
                            handleMsgPoolAfterSend(message, false);
                            // After a pool append, the scroll to the last item waits 300 ms on a
                            // timer, rather than running at once as
                            // handleMsgPoolAfterSend(message, true) does.
                            Observable.timer(300, TimeUnit.MILLISECONDS, Schedulers.computation())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(aLong -> positioningMessageListView(messageAdapter.getItemCount() - 1, true, 0));
                        }
                    }
                });
    }


    /**
     * The overload without a replied message.
     */
    protected void sendVideo(String path, String thumbPath, String destroy, boolean isFormTransmit, String attention) throws Exception {
        Logger.i("BaseChatActivity", "send video uri: " + path + ", thumb uri: " + thumbPath + ", destroy: " + destroy + " to: " + getChatWith());
        sendVideo(path, thumbPath, null, destroy, isFormTransmit, attention);
    }

    /**
     * Creates, saves and shows a voice message. The reply target is read from replyView's tag at
     * send time, so the caller clears that tag, as onStopRecordDone does after sending.
     */
    protected void sendAudio(Uri voiceUri, int duration, String destroy, boolean needSaveToGallery, String attention) throws Exception {
        Logger.i("BaseChatActivity", "send audio uri: " + voiceUri + ", duration: " + duration + ", destroy: " + destroy + " to: " + getChatWith());
        setAttentionMode(false);
        ChatMessage repliedMessage = null;
        if (replyView != null) {
            if (replyView.getTag() != null) {
                repliedMessage = (ChatMessage) replyView.getTag();
            }
        }
        ChatMessage message = MessageManager.getInstance().generateOneAudioMessage(voiceUri, getChatWith(), chatType, destroy, attention, duration, repliedMessage);

        long result = MessageManager.getInstance().saveIMMessage(message);
        message.setId("" + result);
        Logger.d("BaseChatActivity", "start send send-file-action,message unique id:" + message.getUniqueId());

        ChatMessageSavedEvent event = new ChatMessageSavedEvent(message);
        EventBusUtils.sendEvent(event);
        if ("attention".equals(message.getmAttention())) {
            chatPresenter.loadMessageFromDatabase(true);
            chatPresenter.pushUpChatRecord();
        } else {
            handleMsgPoolAfterSend(message, true);
        }
    }


    /**
     * Sends a file given as a String path or a Uri; any other object is logged and dropped. The
     * message is saved, announced with a saved event, and added to the presenter pool before the
     * attention or pool-append step that the other senders share.
     */
    protected void sendFile(Object file, ChatMessage repliedMessage,
                            String destroy, boolean needSaveToGallery, String attention,
                            boolean isImage) throws Exception {
        setAttentionMode(false);
        ChatMessage message = null;
        if (file instanceof String) {
            message = MessageManager.getInstance().generateOneFileMessage((String) file, getChatWith(), chatType, destroy, attention, repliedMessage, isImage);
        } else if (file instanceof Uri) {
            message = MessageManager.getInstance().generateOneFileMessage((Uri) file, getChatWith(), chatType, destroy, attention, repliedMessage, isImage);
        } else {
            Logger.w("BaseChatActivity", "illegal params");
            return;
        }
        // 保存到数据库
        long result = MessageManager.getInstance().saveIMMessage(message);
        message.setId("" + result);
        Logger.i("BaseChatActivity", "will send file msg:" + message);
        ChatMessageSavedEvent event = new ChatMessageSavedEvent(message);
        EventBusUtils.sendEvent(event);
        chatPresenter.addMessageIntoMessagePool(message);
        if ("attention".equals(message.getmAttention())) {
            chatPresenter.loadMessageFromDatabase(true);
            chatPresenter.pushUpChatRecord();
        } else {
            handleMsgPoolAfterSend(message, true);
        }
    }


    /**
     * The overload without a replied message.
     */
    protected void sendFile(Object file, String destroy,
                            boolean needSaveToGallery, String attention, boolean isImage) throws Exception {
        sendFile(file, null, destroy, needSaveToGallery, attention, isImage);
    }

    /**
     * Resends a file message; anti-shot images use their original file instead of the source. If
     * the file is gone, the user is told, the row is deleted by unique id and the item leaves the
     * list. Otherwise the time is restamped, the row updated, a saved event posted and the item
     * replaced.
     */
    protected void resendFile(ChatMessage message) throws Exception {
        Logger.i("BaseChatActivity", "resend file: " + message + " to: " + getChatWith());
        setAttentionMode(false);
        long currentTime = DateUtils.getRightTime();
        String fileUri;
        if (message.getAttachment().getAntiShot() == 1) {
            //防窥图片
            fileUri = message.getAttachment().getOriginUri();
        } else {
            fileUri = message.getAttachment().getSrcUri();
        }
        File file = new File(fileUri);
        if (!file.exists()) {
            showToast(getString(R.string.media_file_does_not_exist));
            MessageManager.getInstance().delMessageByUniqueId(message.getUniqueId());
            chatPresenter.removeMessage(message);
            messageAdapter.notifyDataSetChanged();
        } else {
            message.setTime(DateUtils.getDate(currentTime));
            message.setTimestamp("" + currentTime);

            MessageManager.getInstance().updateIMMessage(message);
            ChatMessageSavedEvent event = new ChatMessageSavedEvent(message);
            EventBusUtils.sendEvent(event);
            chatPresenter.justReplaceThisMsg(message);
        }
    }

    protected void replaceMessage(ChatMessage message) {
        chatPresenter.justReplaceThisMsg(message);
    }

    /**
     * Reads the chat type and the id of a message to jump to from the intent. A group chat needs a
     * known group: the "aim_group" extra is cut at "@" and looked up by simple name, so "g1@host"
     * looks up "g1". If no group matches, the activity finishes and false is returned. Unknown
     * chat types are only logged, and true is returned.
     */
    private boolean parseIntentExtras() {
        Intent intent = getIntent();
        chatType = intent.getStringExtra("message.prop.chattype");
        willPositionMsgId = intent.getStringExtra("will_position_msg_id");
        Logger.d("BaseChatActivity", "chat type is " + chatType);

        if ("group".equals(chatType)) {
            Intent groupIntent = getIntent();
            String fromName = groupIntent.getStringExtra("aim_group");
            groupInfo = GroupManager.getInstance().getGroupbySimplename(fromName.split("@")[0]);
            if (groupInfo == null) {
                Logger.w("BaseChatActivity", "group user is null at chat activity");
                finish();
                return false;
            }
        } else if ("channel".equals(chatType) || "single".equals(chatType)) {
            // do nothing
        } else {
            Logger.w("BaseChatActivity", "other chat type finish," + chatType);
        }
        return true;
    }

    /**
     * Keyed by menu id. SparseArray keeps its keys in ascending order, so the list built from it
     * orders items by id: reply (0) first, then attention (1), copy (2) and so on.
     */
    protected SparseArray<MenuItem> menuItems = null;

    /**
     * 菜单项id：0 回复，1 转为后台，2 复制，3 转发，4 本地删除，5 撤回，6 只看某人，7 关注列表，
     * 8 另存为，9 踢出，11 分类，12 收藏，13 识别二维码。每条规则移除一组固定的菜单项。
     *
     * @param rule
     */
    private void applyMenuRule(int rule) {
        // Unknown rule numbers, 1 included, change nothing. Rule 15 removes id 10, which
        // buildMenuItems never adds. Rule 17 removes every added id except local delete (4).
        switch (rule) {
            case 2:
                removeMenuItems(new int[]{1, 5, 6});
                break;
            case 3:
                removeMenuItems(new int[]{1, 6});
                break;
            case 4:
                removeMenuItems(new int[]{2});
                break;
            case 5:
                removeMenuItems(new int[]{1, 2, 5, 6});
                break;
            case 6:
                removeMenuItems(new int[]{9});
                break;
            case 7:
                removeMenuItems(new int[]{6});
                break;
            case 8:
                removeMenuItems(new int[]{3});
                break;
            case 9:
                removeMenuItems(new int[]{5});
                break;
            case 10:
                removeMenuItems(new int[]{1, 6});
                break;
            case 11:
                removeMenuItems(new int[]{5});
                break;
            case 12:
                removeMenuItems(new int[]{2});
                break;
            case 13:
                removeMenuItems(new int[]{1});
                break;
            case 14:
                removeMenuItems(new int[]{8});
                break;
            case 15:
                removeMenuItems(new int[]{10});
                break;
            case 16:
                removeMenuItems(new int[]{0});
                break;
            case 17:
                removeMenuItems(new int[]{0, 12, 11, 10, 9, 8, 7, 6, 5, 3, 2, 1});
                break;
            default:
                break;
        }
    }




    /**
     * Removing an absent key from a SparseArray does nothing, so rules may overlap or repeat
     * without error.
     */
    private void removeMenuItems(int[] ids) {
        if (ids == null || menuItems == null) {
            return;
        }
        for (int i : ids) {
            menuItems.remove(i);
        }
    }

    /**
     * Returns a cold Observable that fills the shared menuItems array on subscription. A base set
     * is added, rules strip items by direction, burn state, chat type, role and message type,
     * classify or collect is added, and the array is emitted as a list. The array is cleared at
     * call time but filled at subscription, so two builds must not overlap.
     */
    protected Observable<ArrayList<MenuItem>> buildMenuItems(ChatMessage message) {
        if (menuItems == null) {
            menuItems = new SparseArray<>();
        }
        menuItems.clear();
        Observable<ArrayList<MenuItem>> retW = Observable.create(
                e -> {
                    String copyStr = getString(R.string.copy);
                    String transmitStr = getString(R.string.transmit);
                    String delLocalStr = getString(R.string.delete_local);
                    String revokeStr = getString(R.string.remote_destory);
                    String attentionStr = getString(R.string.switch_to_atten_msg);
                    String onlyWatchStr = getString(R.string.only_watch_his_msg);
                    String addAttentionStr = getString(R.string.add_attention_list);
                    String saveAs = getString(R.string.save_as);
                    String kickStr = getString(R.string.kick_member);
                    getString(R.string.report);
                    String replyStr = getString(R.string.reply);
                    String miYun = getString(R.string.miyun_classify_move);
                    String collectToMiyunStr = getString(R.string.collect_to_miyun);
                    // The attention switch (1) is offered only when the subclass allows it for
                    // this message.
                    if (isAttentionAllowed(message)) {
                        menuItems.put(1, new MenuItem(1, attentionStr));
                    }

                    menuItems.put(2, new MenuItem(2, copyStr));
                    menuItems.put(3, new MenuItem(3, transmitStr));
                    menuItems.put(4, new MenuItem(4, delLocalStr));
                    menuItems.put(5, new MenuItem(5, revokeStr));
                    menuItems.put(6, new MenuItem(6, onlyWatchStr));
                    menuItems.put(8, new MenuItem(8, saveAs));
                    menuItems.put(9, new MenuItem(9, kickStr));
                    // Reply (0) starts in the set for every message. Later steps remove it for
                    // sent messages, received burn messages, articles, calls, votes and reviews.
                    // It is also removed while the composer is in a burn mode, or when the chat's
                    // channel peer equals the user's name.
                    menuItems.put(0, new MenuItem(0, replyStr));
                    // Add-attention (7) is offered in groups only for messages from others; the
                    // sender is compared by the part of the from JID before "@".
                    if ("group".equals(chatType) && !AppConfigManager.getInstance().getUsername().equals(message.getFrom().split("@")[0])) {
                        menuItems.put(7, new MenuItem(7, addAttentionStr));
                    }

                    if ("burn_after_read".equals(destroyMode) || "antiShot".equals(destroyMode)
                            || AppConfigManager.getInstance().getUsername().equals(getChannelWith())) {
                        applyMenuRule(16);
                    }

                    // Received messages lose revoke (5), and received burn messages also lose
                    // forward (3), save-as (8) and reply (0). Sent messages lose reply, and sent
                    // burn messages also lose save-as.
                    if ("recv_message".equals(message.getDir())) {
                        applyMenuRule(9);
                        if ("burn_after_read".equals(message.getDestroy())) {
                            applyMenuRule(8);
                            applyMenuRule(14);
                            applyMenuRule(16);
                        }
                    } else {
                        applyMenuRule(16);
                        if ("burn_after_read".equals(message.getDestroy())) {
                            applyMenuRule(14);
                        }
                    }

                    // Outside groups, rule 10 drops attention (1) and only-watch (6). Revoke is
                    // then also dropped for the assistant, channels, remote-destroyed messages and
                    // messages to oneself; the single | evaluates all four tests each time. In
                    // groups, revoke is dropped unless the subclass reports admin mode.
                    if (!"group".equals(message.getChatType())) {
                        applyMenuRule(10);
                        if (AKeyChatUtils.isAKeyAssistant(message.getWith())
                                | "channel".equals(message.getChatType())
                                | "remote_destory_status".equals(message.getReadStatus())
                                | UserManager.getInstance().isUserMebyJID(message.getWith())) {
                            applyMenuRule(11);
                        }
                    } else if (!isGroupAdminMode()) {
                        applyMenuRule(11);
                    }
                    // copy条件
                    if (!"text".equals(message.getType())) {
                        // Copy (2) remains only for text messages that are not burn-after-read.
                        applyMenuRule(12);
                    } else if ("burn_after_read".equals(message.getDestroy())) {
                        applyMenuRule(12);
                    }
                    // Save-as (8) remains only for image, video, audio and file messages whose
                    // source file still exists.
                    if (!"image".equals(message.getType())
                            && !"video".equals(message.getType())
                            && !"audio".equals(message.getType())
                            && !"file".equals(message.getType())) {
                        applyMenuRule(14);
                    } else if (!FileUtils.checkPathValid(message.getAttachment().getSrcUri())) {
                        // 如果文件不存在，不能另存
                        applyMenuRule(14);
                    }


                    // An attention message loses the switch-to-attention item (1).
                    if ("attention".equals(message.getmAttention())) {
                        applyMenuRule(13);
                    }
                    // Messages destroyed on the peer's side lose revoke; messages destroyed on
                    // both sides also lose the attention switch.
                    if ("peer_destroyed".equals(message.getReadStatus())) {
                        removeMenuItems(new int[]{5});
                    } else if ("all_destroyed".equals(message.getReadStatus())) {
                        removeMenuItems(new int[]{5, 1});
                    }
                    // While a watch filter is active, the only-watch item is dropped.
                    if (hasWatchFilter()) {
                        applyMenuRule(7);
                    }
                    // Only the group owner sees "only watch" and kick. In single chats groupInfo is
                    // null, so both items are always removed there.
                    if (null == groupInfo || !groupInfo.isOwner(AppConfigManager.getInstance().getUsername())) {
                        applyMenuRule(6);
                        applyMenuRule(7);
                    }
                    // Votes and reviews keep only local delete at this point.
                    if ("muc_vote".equals(message.getType()) || "muc_review".equals(message.getType())) {
                        applyMenuRule(17);
                    }
                    // Relabels only-watch: for example, the "only watch" text plus "her" plus the
                    // messages suffix for a female sender. It uses "me" for one's own message and
                    // "Ta" when the gender is neither value or the user is unknown. Own messages
                    // are detected by the from JID starting with the username.
                    MenuItem onlyMineItem = menuItems.get(6);
                    if (onlyMineItem != null) {
                        StringBuilder builder = new StringBuilder();
                        builder.append(getString(R.string.only_watch_x));
                        if (!message.getFrom().startsWith(AppConfigManager.getInstance().getUsername())) {
                            User user = UserManager.getInstance().getUserInfoByName(message.getFrom().split("@")[0], false, false);
                            if (user != null) {
                                if ("Male".equals(user.getGender())) {
                                    builder.append(getString(R.string.he));
                                } else if ("Female".equals(user.getGender())) {
                                    builder.append(getString(R.string.her));
                                } else {
                                    builder.append("Ta");
                                }
                            } else {
                                builder.append("Ta");
                            }
                        } else {
                            builder.append(getString(R.string.me));
                        }
                        onlyMineItem.setContent(builder.append(getString(R.string.x_msg)).toString());
                    }
                    // The add-attention label flips to cancel when the sender is already on the
                    // group's attention list.
                    MenuItem addAttentionItem = menuItems.get(7);
                    if (addAttentionItem != null && groupInfo != null
                            && !message.getFrom().startsWith(AppConfigManager.getInstance().getUsername())) {
                        User groupUser = UserManager.getInstance().getUserInfoByName(message.getFrom().split("@")[0], false, true);
                        if (groupInfo.isMemberInAttentionList(groupUser)) {
                            addAttentionItem.setContent(getString(R.string.cancel_attention_list));
                        } else {
                            addAttentionItem.setContent(getString(R.string.add_attention_list));
                        }
                    }

                    String type = message.getType();
                    // Call messages are reduced to local delete alone. Articles lose reply, and in
                    // channel chats they also lose local delete.
                    if ("call".equals(message.getType()) || "sip_call".equals(message.getType())) {
                        menuItems.clear();
                        menuItems.put(4, new MenuItem(4, delLocalStr));
                    } else if ("articles".equals(type)) {
                        if ("channel".equals(chatType)) {
                            menuItems.remove(4);
                        }
                        menuItems.remove(0);
                    }

                    //投票、审核和通话消息不加分类与收藏
                    if (!("muc_vote".equals(message.getType()) | "muc_review".equals(message.getType())
                            | "sip_call".equals(message.getType()) | "call".equals(message.getType()))) {
                        // Added after all removal rules, so none of them can remove these items. A
                        // message both to and from the current user gets classify (11), unless its
                        // unique id equals the literal compared here. Other non-burn messages get
                        // collect (12). Votes, reviews and calls get neither.
                        if (UserManager.getInstance().isUserMebyJID(message.getWith()) && UserManager.getInstance().isUserMebyJID(message.getFrom())) {
                            if (!"00000000000000000000000".equals(message.getUniqueId())) {
                                menuItems.put(11, new MenuItem(11, miYun));
                            }
                        } else if (!"burn_after_read".equals(message.getDestroy())) {
                            menuItems.put(12, new MenuItem(12, collectToMiyunStr));
                        }
                    }

                    // keyAt walks the array in key order, which fixes the menu order.
                    ArrayList<MenuItem> menuItemList = new ArrayList<>(menuItems.size());
                    for (int j = 0; j < menuItems.size(); j++) {
                        menuItemList.add(menuItems.get(menuItems.keyAt(j)));
                    }
                    Logger.i("BaseChatActivity", "check thread-normal:" + Thread.currentThread().getName());
                    e.onNext(menuItemList);
                    e.onComplete();
                }
        );
        return retW;
    }

    /***
     * 识别二维码
     */
    protected Observable<ArrayList<MenuItem>> buildImageMenuItems(ChatMessage message) {
        // Offers the QR item (13) for never_burn images whose source or thumbnail decodes as a QR
        // code. Decoding runs synchronously on the calling thread when this method is called, not
        // at subscription. The Observable only emits the prepared list, or an empty one otherwise.
        Observable<ArrayList<MenuItem>> retW;
        if (null != message && "image".equals(message.getType())) {
            //防窥图片不识别二维码
            if ("never_burn".equals(message.getDestroy())) {
                long stamp = System.currentTimeMillis();
                String path = message.getAttachment().getSrcUri();
                String thumbPath = message.getAttachment().getThumbUri();
                String content = QRCodeUtils.handleQRCodeFormPhoto(path);
                if (content == null) {
                    content = QRCodeUtils.handleQRCodeFormPhoto(thumbPath);
                }
                if (content == null) {
                    content = QRCodeUtils.handleQRCodeFormPhoto(path);
                }
                if (null != content) {
                    String qrItem = getString(R.string.recognize_qr_code);
                    retW = Observable.create(
                            e -> {
                                ArrayList<MenuItem> qrMenuItems = new ArrayList<MenuItem>();
                                qrMenuItems.add(new MenuItem(13, qrItem));
                                e.onNext(qrMenuItems);
                                e.onComplete();
                                Logger.i("BaseChatActivity", "check thread-qr:" + Thread.currentThread().getName());
                                // The elapsed time includes the decoding done before the
                                // Observable was created.
                                Logger.i("BaseChatActivity", "check recognise qr-code:" + (System.currentTimeMillis() - stamp));

                            }
                    );
                } else {
                    retW = Observable.create(
                            e -> {
                                e.onNext(new ArrayList<>());
                                e.onComplete();
                            }
                    );
                }
            } else {
                retW = Observable.create(
                        e -> {
                            e.onNext(new ArrayList<>());
                            e.onComplete();
                        }
                );

            }
        } else {
            retW = Observable.create(
                    e -> {
                        e.onNext(new ArrayList<>());
                        e.onComplete();
                    }
            );
        }
        return retW;
    }

    /**
     * Finds a decodable QR image for a message: the thumbnail first, then the source file. It
     * returns the path that decoded. A null message or attachment, or no decode from either file,
     * posts a toast and returns null. The thumbnail succeeds on any non-null result, while the
     * source path needs a non-empty one.
     */
    protected String getQrCodeUri(ChatMessage message) {
        String qrCodeUri = null;
        if (null == message) {
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(getString(R.string.msg_status_error)));
        } else if (null == message.getAttachment()) {
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(getString(R.string.msg_status_error)));
        } else {
            String thumbUri = message.getAttachment().getThumbUri();
            String content = QRCodeUtils.handleQRCodeFormPhoto(thumbUri);
            if (content == null) {
                content = QRCodeUtils.handleQRCodeFormPhoto(thumbUri);
            }
            if (content == null) {
                thumbUri = message.getAttachment().getSrcUri();
                content = QRCodeUtils.handleQRCodeFormPhoto(thumbUri);
                if (TextUtils.isEmpty(content)) {
                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(getString(R.string.can_read_info_from_qr_code)));
                } else {
                    return thumbUri;
                }
            } else {
                qrCodeUri = thumbUri;
            }
        }
        return qrCodeUri;
    }

    /**
     * Created on first use and then reused; onPause dismisses it if it is showing.
     */
    PopupWindow burnPopup;
    ViewGroup burnPopupContent;

    /**
     * The burn switch's click cycle. From burn or anti-shot it goes straight back to normal with a
     * toast; from normal it opens the popup to choose a mode. In a chat with the assistant it only
     * shows a toast and keeps the mode.
     */
    protected void bindBurnModeClick(final ImageView imgswith) {
        imgswith.setOnClickListener(new View.OnClickListener() {// 点击切换烧模式，默认普通模式

            @Override
            public void onClick(View v) {

                if (AKeyChatUtils.isAKeyAssistant(getChatWith())) {// 和小U聊天，烧无效
                    showToast(String.format(getString(R.string.send_message_customerservice),
                            getDisplayName()));
                    return;
                }
                if ("burn_after_read".equals(destroyMode) || "antiShot".equals(destroyMode)) {
                    destroyMode = "never_burn";
                    showToast(getString(R.string.mode_of_chat_normal));
                    imgswith.setImageResource(R.drawable.never_burn_mode);
                } else if ("never_burn".equals(destroyMode)) {
                    showBurnModePopup(v, imgswith);
                }

            }
        });
    }

    /**
     * Shows the mode chooser above the switch. The popup and its click listeners are built on the
     * first call only, so they capture that call's modeView; a later call with another ImageView
     * still updates the first one. Picking burn or anti-shot clears any pending reply, sets
     * destroyMode, swaps the icon, plays a 100 ms fade-and-grow on the chosen icon, and dismisses
     * the popup when that ends.
     */
    private void showBurnModePopup(View v, final ImageView modeView) {
        int w = ScreenUtils.screenWidth();
        int h = ScreenUtils.screenHeight();

        if (null == burnPopup) {
            burnPopupContent = (ViewGroup) getLayoutInflater().inflate(R.layout.burn_popup_layout, null);
            // The popup is full screen width and a quarter of its height, so a 1920 px screen
            // gives a 480 px popup.
            burnPopup = new PopupWindow(burnPopupContent, w, h / 4);
            burnPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            // Touching the popup background dismisses it; the two icons take their own clicks.
            burnPopupContent.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    burnPopup.dismiss();
                    return true;
                }
            });
            burnImageView = burnPopupContent.findViewById(R.id.burn_image);
            noShotImageView = burnPopupContent.findViewById(R.id.no_shot_image);
            burnImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both modes clear the reply the same way, matching buildMenuItems, which
                    // drops reply while the composer is in either burn mode.
                    if (replyView.isShown()) {
                        replyView.setVisibility(View.GONE);
                        if (replyView.getTag() != null) {
                            replyView.setTag(null);
                        }
                    }
                    destroyMode = "burn_after_read";
                    modeView.setImageResource(R.drawable.need_burn_mode);
                    AnimationSet animationSets = new AnimationSet(true);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                    alphaAnimation.setDuration(burnAnimDuration);
                    animationSets.addAnimation(alphaAnimation);
                    ScaleAnimation scaleAnimation = new ScaleAnimation(1, 2, 1, 2, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setDuration(burnAnimDuration);
                    animationSets.addAnimation(scaleAnimation);
                    burnImageView.startAnimation(animationSets);
                    animationSets.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Dismissal is posted to run after the animation callback returns.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    burnPopup.dismiss();
                                }
                            });

                        }
                    });
                }
            });
            noShotImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (replyView.isShown()) {
                        replyView.setVisibility(View.GONE);
                        if (replyView.getTag() != null) {
                            replyView.setTag(null);
                        }
                    }
                    destroyMode = "antiShot";
                    modeView.setImageResource(R.drawable.need_burn_noshot);
                    AnimationSet animationSets = new AnimationSet(true);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                    alphaAnimation.setDuration(burnAnimDuration);
                    animationSets.addAnimation(alphaAnimation);
                    ScaleAnimation scaleAnimation = new ScaleAnimation(1, 2, 1, 2, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setDuration(burnAnimDuration);
                    animationSets.addAnimation(scaleAnimation);
                    noShotImageView.startAnimation(animationSets);
                    animationSets.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    burnPopup.dismiss();
                                }
                            });

                        }
                    });
                }
            });
        }
        // Nothing is done while the popup is already showing.
        if (!burnPopup.isShowing()) {
            int[] loc = new int[2];
            v.getLocationOnScreen(loc);


            burnPopup.setFocusable(true);
            burnPopup.setOutsideTouchable(false);
            burnPopup.setBackgroundDrawable(new BitmapDrawable());
            // Places the popup's bottom at the switch's vertical middle: y = switch top − popup
            // height + half the switch height. For example, 1700 − 480 + 50 = 1270, so the bottom
            // sits at 1750.
            burnPopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, loc[1] - burnPopup.getHeight() + v.getHeight() / 2);


            //show burn
            int childCount = burnPopupContent.getChildCount();
            // 2520 degrees is seven full turns over rotateDuration (300 ms). The same rotation and
            // scale objects are shared by both animated icons.
            RotateAnimation rotateAnimation = new RotateAnimation(0, 2520, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(rotateDuration);
            ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(rotateDuration);
            TranslateAnimation translateAnimation = null;
            // The distance from the switch's centre to the right screen edge, for example 1080 −
            // 980 − 80/2 = 60 px.
            int xOffset = w - loc[0] - v.getWidth() / 2;
            for (int i = 0; i < childCount; i++) {
                View child = burnPopupContent.getChildAt(i);
                // Both icons fly in from near the switch. The first starts dip2px(82) − xOffset −
                // dip2px(16) across and dip2px(97) plus the switch height down; the second uses
                // 112 and 50 dp. At 3 px per dp and xOffset 60, the first starts 246 − 60 − 48 =
                // 138 px across.
                if (i == 0) {
                    translateAnimation = new TranslateAnimation(ConvertUtils.dip2px(82) - xOffset - ConvertUtils.dip2px(32) / 2, 0, ConvertUtils.dip2px(97) + v.getHeight(), 0);
                } else if (i == 1) {
                    translateAnimation = new TranslateAnimation(ConvertUtils.dip2px(112) - xOffset - ConvertUtils.dip2px(32) / 2, 0, ConvertUtils.dip2px(50) + v.getHeight(), 0);
                } else {
                    // Children after the first two are not animated.
                    continue;
                }
                translateAnimation.setDuration(rotateDuration);
                AnimationSet imageAnimationSet = new AnimationSet(true);
                imageAnimationSet.addAnimation(rotateAnimation);
                imageAnimationSet.addAnimation(scaleAnimation);
                imageAnimationSet.addAnimation(translateAnimation);
                child.startAnimation(imageAnimationSet);

            }
        }
    }


    /**
     * Resets the composer to normal mode and its icon.
     */
    public void setSwithImg(ImageView imageView) {
        destroyMode = "never_burn";
        imageView.setImageResource(R.drawable.never_burn_mode);
    }

    /**
     * Back is swallowed while the record button is held. Otherwise the first open panel among
     * face, voice and add-more is closed, with || stopping at the first that reports closing. The
     * recorder is then stopped without sending, and true keeps the activity open. With no panel
     * open, back works as usual.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && isRecordTouching) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (faceLayout.hideFaceView() ||
                    faceLayout.hideVoiceView() ||
                    faceLayout.hideAddMoreView()) {
                onRecordEnd(false, false);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Counts only a watch filter (the watched member's JID) longer than 4 characters.
     */
    protected boolean hasWatchFilter() {
        return watchFilter != null && watchFilter.length() > 4;
    }

    /**
     * Starts the recorder off the UI thread, then on the UI thread shows the recording popup or
     * reports why recording could not start.
     */
    protected class StartRecordTask extends BaseTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return startRecordInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onStartRecordDone((Integer) result);
        }

        protected Integer startRecordInBackground(String... filename) {
            String speexPath = FileUtils.getAudioPathByWith(getChatWith());
            File outputDir = new File(speexPath);
            FileUtils.createDir(outputDir);
            // The per-peer directory path is used directly as a prefix of filename[0], so it must
            // end with a separator.
            String outputFile = speexPath + filename[0];
            // The start result code selects the branch in onStartRecordDone: 0 started, 1 no
            // permission, 4 recorder busy, anything else unknown.
            return soundMeter.start(outputFile);
        }

        protected void onStartRecordDone(Integer result) {
            // onPostExecute is overridden without calling super, so the base task's post-execute
            // runs from here.
            super.onPostExecute(result);
            boolean recordStarted = soundMeter.isRecordStarting();
            // If the finger was lifted before the recorder came up, recordState is already back to
            // normal; the recorder is stopped and nothing is shown.
            if (!recordStarted || recordState != VOICE_RECORDING) {
                Logger.d("BaseChatActivity", "TOUCH UP BEFORE START RECORDING, DO NOTHING.");
                soundMeter.stop();
                return;
            }
            if (result == 0) {
                Logger.d("BaseChatActivity", "START RECORDING");
                voiceRecordBtn.setImageResource(R.drawable.new_start_audio_record_pressed);
                voiceTooShortHint.setVisibility(View.GONE);
                recordPopupLayout.setVisibility(View.VISIBLE);
                voiceRecordingHint.setVisibility(View.VISIBLE);
                voiceRecordMicImg.setVisibility(View.VISIBLE);
                delReLayout.setVisibility(View.GONE);
                // Starts the 300 ms amplitude loop that drives the volume icon.
                handler.postDelayed(amplitudePoller, 300);
            } else if (result == 1) {
                // Each failure branch clears canSendVoice, so the clip that follows is not sent.
                canSendVoice = false;
                showToast(getString(R.string.permission_denied_in_media_record));
            } else if (result == 4) {
                canSendVoice = false;
                showToast(getString(R.string.media_record_busy));
            } else {
                canSendVoice = false;
                showToast(getString(R.string.media_record_err_unknow));
                Logger.d("BaseChatActivity", "media recorder encounter other excp,result:" + result);
            }
        }
    }

    /**
     * A deferred long-press check, created for each accepted touch-down.
     */
    class LongTouchTask implements Runnable {
        private long touchTime;

        LongTouchTask(long touchTime) {
            this.touchTime = touchTime;
        }

        @Override
        public void run() {
            // Fires only if the finger is still down and no newer press has replaced this one. For
            // example, after a press at t=1000, a release and a new press at t=1300, the first
            // task sees touchDownTime 1300, not 1000, and does nothing.
            if (isLongTouching && touchDownTime == touchTime) {
                //长按，开启录音
                Logger.d("BaseChatActivity", "long touch. start recording");
                try {
                    // A running VoIP call blocks recording with a toast. If asking the VoIP
                    // manager fails, the error is printed and recording goes ahead.
                    if (VoIpManager.getInstance().getmCurrentCall() != null) {
                        Toast.makeText(getContext(), getResources().getString(R.string.isusing_mediarecode), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The clip's start time is the moment the long press is confirmed, 500 ms after
                // touch-down, not the touch itself.
                recordStartTime = Calendar.getInstance().getTimeInMillis();
                recordFileName = FileUtils.genCaptureAudioName();
                // Set before the asynchronous start, so a release during startup is seen by both
                // StartRecordTask and the release branch.
                recordState = VOICE_RECORDING;
                startRecordAudio(recordFileName);
            } else {
                Logger.d("BaseChatActivity", "short touch. do nothing.");
            }

        }
    }

    /**
     * 录音按下
     */
    protected boolean isLongTouching = false;
    /**
     * The time of the last accepted press; LongTouchTask compares against it to ignore stale
     * checks.
     */
    protected long touchDownTime = 0L;
    /**
     * 录音处理
     */
    private static final int VOICE_NORMAL = 1;
    /**
     * recordState is set to recording when the long press fires, and back to normal on release, on
     * back with an open panel, and on the other end paths.
     */
    private static final int VOICE_RECORDING = 2;
    protected int recordState = VOICE_NORMAL;

    /**
     * Handles hold-to-talk while the record button is visible. Every event stops a playing clip
     * and takes audio focus. A press inside the button arms the long-press check, a release
     * cancels, discards or sends, and moving above the button shows the cancel area. The event
     * then goes to the default handler, except for a too-short release, which returns false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (voiceRecordBtn.getVisibility() == View.VISIBLE) {
            if (isAudioPlaying) {
                Logger.i("BaseChatActivity", "stop the sent playing audio");
                stopAudioPlay();
                isAudioPlaying = false;
            }
            //mute audio
            AKeyChatUtils.muteAudioFocus(this, true);
            // audioPlayer is stopped as well, so no clip plays during recording.
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
            }
            // The button and cancel-area positions are read fresh on every event.
            int[] location = new int[2];
            voiceRecordBtn.getLocationInWindow(location);
            int recDiv = location[1];
            int recStartX = location[0];
            int[] delLoc = new int[2];
            delReLayout.getLocationInWindow(delLoc);
            int delY = delLoc[1];
            int delX = delLoc[0];

            // A press starts recording only when it lands inside the button bounds and no
            // recording is in progress, nor a press already taken by a subclass (ChatActivity
            // handles it before calling this): two long-press checks would start two recorders.
            // The long-press check runs 500 ms later.
            if (event.getAction() == MotionEvent.ACTION_DOWN && recordState == VOICE_NORMAL && !isLongTouching) {
                // The press must fall inside the button: below its top and at most its bottom,
                // right of its left edge and at most its right edge.
                if (event.getY() > recDiv && event.getY() <= (recDiv + voiceRecordBtn.getHeight())) {
                    if (event.getX() > recStartX && event.getX() <= (recStartX + voiceRecordBtn.getWidth())) {
                        isLongTouching = true;
                        isRecordTouching = true;
                        // 手指按下，延时判断是否长按
                        touchDownTime = Calendar.getInstance().getTimeInMillis();
                        LongTouchTask longTouchTask = new LongTouchTask(touchDownTime);
                        handler.postDelayed(longTouchTask, 500);
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // On release the flags are cleared first; the outcome then depends on where the
                // finger is and on the recorder state.
                isLongTouching = false;
                isRecordTouching = false;
                if (recordState == VOICE_RECORDING) {
                    // The audio focus taken at press time is released.
                    AKeyChatUtils.muteAudioFocus(context, false);
                    voiceRecordBtn.setImageResource(R.drawable.new_start_audio_record_normal);
                    // 结束录音
                    if (event.getY() >= delY && event.getY() <= (delY + delReLayout.getHeight())
                            && event.getX() >= delX && event.getX() <= (delX + delReLayout.getWidth())) {
                        // Released over the cancel area: the hint views are reset, the recorder is
                        // stopped without sending, and the partial file in the per-peer audio
                        // folder is deleted.
                        recordPopupLayout.setVisibility(View.GONE);
                        voiceRecordingHint.setVisibility(View.GONE);
                        voiceRecordMicImg.setVisibility(View.VISIBLE);
                        delReLayout.setVisibility(View.GONE);
                        isRecordTouching = false;
                        stopRecordAudio(false, 0, false);
                        recordState = VOICE_NORMAL;
                        File file = new File(FileUtils.getAudioPathByWith(getChatWith()) + recordFileName);
                        if (file.exists()) {
                            Logger.d("BaseChatActivity", "cancel send voice message manually.");
                            file.delete();
                        }
                    } else if (null != soundMeter && soundMeter.stopBeforeStating()) {
                        // The recorder was stopped before it actually started, so only the state
                        // is reset.
                        Logger.d("BaseChatActivity", "stop before recordStarting");
                        isRecordTouching = false;
                        recordState = VOICE_NORMAL;
                    } else {
                        recordStopTime = Calendar.getInstance().getTimeInMillis();
                        recordState = VOICE_NORMAL;
                        isRecordTouching = false;
                        // Whole seconds, truncated. Start 10,000 ms and stop 10,900 ms give 0 and
                        // a too-short hint; a stop at 12,500 ms gives 2.
                        int duration = (int) ((recordStopTime - recordStartTime) / 1000);
                        if (duration < 1) {
                            setSwipeBackEnable(true);
                            showTooShortHint();
                            stopRecordAudio(false, 0, false);
                            // Returning false skips the default touch handling for this release.
                            return false;
                        }
                        recordPopupLayout.setVisibility(View.GONE);
                        voiceRecordingHint.setVisibility(View.GONE);
                        voiceRecordMicImg.setVisibility(View.VISIBLE);
                        delReLayout.setVisibility(View.GONE);
                        Logger.d("BaseChatActivity", "after record audio,start time:" + recordStartTime + ",end time:" + recordStopTime + ",time diff:" + (recordStopTime - recordStartTime));
                        // The measured seconds travel to StopRecordTask, which sends the file once
                        // the recorder has stopped.
                        stopRecordAudio(true, duration, false);
                        setSwipeBackEnable(true);
                        faceLayout.hideFaceView();
                        faceLayout.hideAddMoreView();
                        // Groups set to audio only keep the voice panel open after a send.
                        if (chatType != null && chatType.equals("group") && groupInfo != null &&
                                "true".equals(groupInfo.isOnlyAudio())) {
                            //仅语音的群，语音不隐藏
                        } else {
                            faceLayout.hideVoiceView();
                        }
                    }
                } else {
                    Logger.d("BaseChatActivity", "ACTION_UP BUT FLAG != 2. do nothing.");
                }
            }
            // Above the button's top edge the cancel area is shown, highlighted with a short
            // animation while the finger is over it. At or below the edge the mic image returns.
            // This runs for every event type, releases included.
            if (event.getY() < recDiv) {
                Animation littleAnimation = AnimationUtils.loadAnimation(this, R.anim.cancel_rc);
                Animation bigAnimation = AnimationUtils.loadAnimation(this, R.anim.cancel_rc2);
                voiceRecordMicImg.setVisibility(View.GONE);
                delReLayout.setVisibility(View.VISIBLE);
                delReLayout.setBackgroundResource(R.drawable.voice_rcd_cancel_bg);
                if (event.getY() >= delY && event.getY() <= (delY + delReLayout.getHeight())) {
                    if (event.getX() >= delX && event.getX() <= (delX + delReLayout.getWidth())) {
                        delReLayout.setBackgroundResource(R.drawable.voice_rcd_cancel_bg_focused);
                        cancelRecordImg.startAnimation(littleAnimation);
                        cancelRecordImg.startAnimation(bigAnimation);
                    }
                }

            } else {
                voiceRecordMicImg.setVisibility(View.VISIBLE);
                delReLayout.setVisibility(View.GONE);
                delReLayout.setBackgroundResource(0);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Recording starts only after RECORD_AUDIO is granted, and the start then runs on the shared
     * AsyncTask thread pool. A denial goes to AKeyChatUtils.handleMediaRecordDenied.
     */
    private void startRecordAudio(final String filename) {
        Logger.d("BaseChatActivity", "start record audio");
        getIBaseActivity().getRxPermissions().request("android.permission.RECORD_AUDIO")
                .subscribe(aBoolean -> {
                    if (aBoolean) {
                        new StartRecordTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{filename});
                    } else {
                        AKeyChatUtils.handleMediaRecordDenied(getIBaseActivity());
                    }
                });
    }

    /**
     * With useRealDuration, duration 1 is passed so that StopRecordTask recomputes the
     * real length. With 0, a send request only shows the too-short hint.
     */
    protected void onRecordEnd(boolean needSend, boolean useRealDuration) {
        voiceRecordBtn.setImageResource(R.drawable.new_start_audio_record_normal);
        voiceRecordingHint.setVisibility(View.GONE);
        recordState = VOICE_NORMAL;
        if (useRealDuration) {
            stopRecordAudio(needSend, 1, useRealDuration);
        } else {
            stopRecordAudio(needSend, 0, useRealDuration);
        }
    }

    /**
     * Stopping always runs on the shared thread pool, never on the caller's thread.
     */
    protected void stopRecordAudio(boolean sendAfterStop, int duration, boolean useRealDuration) {
        new StopRecordTask(sendAfterStop, duration, useRealDuration).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    private class StopRecordTask extends BaseTask {
        /**
         * Set per task, so each task's own values decide whether it sends and with what length.
         */
        private boolean sendAfterStop = false;
        private int durationSec = 0;

        @Override
        protected Object doInBackground(Object[] params) {
            return stopRecordInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onStopRecordDone((Void) result);
        }

        /**
         * useRealDuration is an activity field, so the most recently constructed task decides it
         * for every pending task.
         */
        StopRecordTask(boolean sendAfterStop, int durationSec, boolean useRealDuration) {
            this.sendAfterStop = sendAfterStop;
            this.durationSec = durationSec;
            BaseChatActivity.this.useRealDuration = useRealDuration;
        }

        protected Void stopRecordInBackground(String... params) {
            try {
                Logger.d("BaseChatActivity", "StopRecordTask start");
                // The recorder keeps running for 300 ms after the stop request. An interrupt
                // during that wait skips the stop.
                Thread.sleep(300);
                soundMeter.stop();
                Logger.d("BaseChatActivity", "StopRecordTask mSensor stop");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onStopRecordDone(Void aVoid) {
            super.onPostExecute(aVoid);
            // The amplitude loop is removed and the volume icon reset whether or not a clip is
            // sent.
            handler.removeCallbacks(amplitudePoller);
            volumeIcon.setImageResource(R.drawable.voice_amp1);
            if (sendAfterStop) {
                try {
                    String foldName = FileUtils.getAudioPathByWith(getChatWith());

                    final String voicePath = foldName + recordFileName;
                    File file = new File(voicePath);
                    // A missing or empty file shows the no-permission toast instead of sending.
                    if (file.exists() && file.length() > 0) {
                        Logger.d("BaseChatActivity", "we start send voice message after record audio end,filename:" + voicePath + ",exists");
                        voiceRecordingHint.setVisibility(View.GONE);
                        recordPopupLayout.setVisibility(View.GONE);

                        // Durations under 1 second are rejected before canSendVoice is checked.
                        if (durationSec < 1) {
                            showTooShortHint();
                        } else if (canSendVoice) {
                            if (useRealDuration) {
                                // Recomputed from the start time, so it includes the 300 ms stop
                                // delay: a start at 0 and a finish at 7,400 ms give 7 seconds. The
                                // int cast applies to the millisecond difference before the
                                // division.
                                durationSec = (int) (Calendar.getInstance().getTimeInMillis() - recordStartTime) / 1000;
                            }
                            // destroyMode and attentionMode are read now, at send time, not when
                            // recording began.
                            sendAudio(Uri.parse(voicePath), durationSec, destroyMode, true, attentionMode);
                            // A pending reply was used by sendAudio and is cleared here.
                            if (replyView != null && replyView.getTag() != null) {
                                replyView.setTag(null);
                                replyView.setVisibility(View.GONE);
                            }
                        } else {
                            Logger.e("BaseChatActivity", "for other excp we can't send audio message");
                        }
                    } else {
                        voiceRecordingHint.setVisibility(View.GONE);
                        Logger.d("BaseChatActivity", "we start send voice message after record audio end,filename:" + voicePath + ",doesn't exist.");
                        showToast(getString(R.string.media_record_no_right));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reschedules itself every 300 ms while the meter reports recording, and stops once it does
     * not. onStopRecordDone also removes it.
     */
    protected Runnable amplitudePoller = new Runnable() {
        @Override
        public void run() {
            if (null != soundMeter && soundMeter.isRecordStarting()) {
                double amplitude = soundMeter.getAmplitude();
                updateVoiceAmplitude(amplitude);
                handler.postDelayed(amplitudePoller, 300);
            } else {
                Logger.d("BaseChatActivity", "Recoding is stopped, stop mPollTask");
            }
        }
    };

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float distance = sensorEvent.values[0];
        // With a wired headset plugged in, the sensor is ignored. Otherwise
        // AKeyChatUtils.needSpeakerMode decides from the reading and the sensor's maximum range.
        if (!audioManager.isWiredHeadsetOn()) {
            if (AKeyChatUtils.needSpeakerMode(sensorEvent, proximitySensor.getMaximumRange())) {
                switchToSpeaker();
            } else {
                switchToEarpiece();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Acts only while a clip plays: it pauses, turns the speaker on in normal mode, shows a toast,
     * and resumes 500 ms later. isSwitchingSpeaker is true during the gap.
     */
    private void switchToSpeaker() {
        if (isAudioPlaying) {
            audioPlayer.pause();
            isSwitchingSpeaker = true;
            audioManager.setSpeakerphoneOn(true);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            showToast(getResources().getString(R.string.loudspeaker_mode));
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    audioPlayer.start();
                    isSwitchingSpeaker = false;
                }
            }, 500);
        }
    }

    protected boolean isSwitchingSpeaker = false;

    /**
     * Like switchToSpeaker, but routes to the earpiece. It uses communication mode on API 11 and
     * later and in-call mode before that, and resumes after 100 ms.
     */
    private void switchToEarpiece() {
        if (isAudioPlaying) {
            audioPlayer.pause();
            isSwitchingSpeaker = true;
            audioManager.setSpeakerphoneOn(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }
            Logger.i("BaseChatActivity", "onSensorChanged set mode_incall," + audioManager.isSpeakerphoneOn());
            showToast(getResources().getString(R.string.telephone_receiver_mode));
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    audioPlayer.start();
                    isSwitchingSpeaker = false;
                }
            }, 100);
        }
    }

    /**
     * With a headset plugged in during playback, speakerphone is turned off and playback resumes
     * after 500 ms. The audio mode is left as it was.
     */
    public void audioPlayChangeToHeadset() {
        if (isAudioPlaying) {
            audioPlayer.pause();
            isSwitchingSpeaker = true;
            audioManager.setSpeakerphoneOn(false);
            showToast(getResources().getString(R.string.headset_mode));
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    audioPlayer.start();
                    isSwitchingSpeaker = false;
                }
            }, 500);
        }
    }

    /**
     * Shows the too-short hint for 500 ms, then hides it and the record popup.
     */
    protected void showTooShortHint() {
        voiceRecordingHint.setVisibility(View.GONE);
        voiceTooShortHint.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                voiceTooShortHint.setVisibility(View.GONE);
                recordPopupLayout.setVisibility(View.GONE);
            }
        }, 500);
    }

    /***
     * 根据录音幅度显示音量图标
     * @param amplitude
     */
    protected void updateVoiceAmplitude(double amplitude) {
        // Maps the truncated amplitude to six icons: 0 → 1, 1–3 → 2, 4–5 → 3, 6–7 → 4, 8–9 → 5,
        // and 10 or more, or -1 or less, → 6. For example, 4.8 truncates to 4 and shows level 3,
        // and -0.5 truncates to 0 and shows level 1.
        switch ((int) amplitude) {
            case 0:
                volumeIcon.setImageResource(R.drawable.voice_amp1);
                break;
            case 1:
            case 2:
            case 3:
                volumeIcon.setImageResource(R.drawable.voice_amp2);
                break;
            case 4:
            case 5:
                volumeIcon.setImageResource(R.drawable.voice_amp3);
                break;
            case 6:
            case 7:
                volumeIcon.setImageResource(R.drawable.voice_amp4);
                break;
            case 8:
            case 9:
                volumeIcon.setImageResource(R.drawable.voice_amp5);
                break;
            case 10:
            case 11:
                volumeIcon.setImageResource(R.drawable.voice_amp6);
                break;
            default:
                volumeIcon.setImageResource(R.drawable.voice_amp6);
                break;
        }

    }

    protected void openAttachment(ChatMessage message) {
        // 本地音频、视频、图片、文件
        if (null != message) {
            // Opens the message's source file with the matching viewer; a null message does
            // nothing.
            AKeyChatUtils.openFile(this, message.getAttachment().getSrcUri(), message);
        }
    }

    /**
     * The composer's current burn mode: "never_burn", "burn_after_read" or "antiShot".
     */
    public String getDestroy() {
        return destroyMode;
    }

    /**
     * Tells the user a key must be bound, and on confirm opens SecuritySettingActivity with the
     * "recraete_flag" extra.
     */
    protected void showAkeyBindDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(getResources().getString(R.string.akey_status));

        builder.setMessage(getResources().getString(R.string.akey_binding_notify_2));
        builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                Intent intent = new Intent();
                intent.putExtra("recraete_flag", true);
                intent.setClass(context, SecuritySettingActivity.class);
                startActivity(intent);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Toggles security mode. When it is on, a passcode deactivation runs, and the chat reopens on
     * success. When it is off, a binding id that is null, empty or contains "@" shows the bind
     * dialog, a missing working key shows a toast, and otherwise a passcode is requested. The
     * SecurityModeChangedEvent is posted right away, before any of these asynchronous steps
     * finish.
     */
    protected void toggleSecurityMode() {
        if (AKeyManager.isSecurity()) {
            new DeactivatePasscodeTask(context, (result) -> {
                if (result) {
                    showToast(getString(R.string.sec_mode_stop));
                    startChat(getChatWith());
                    if (autoStopAudio) {
                        stopAudioPlay();
                    }
                }
            }, true).exec();

        } else {
            String bindingID = UserManager.getInstance().getUserMe().getBindingID();
            if (null == bindingID || bindingID.length() == 0 || bindingID.contains("@")) {
                showAkeyBindDialog();
            } else {
                if (AKeyManager.getInstance().getWorkingAKey() == null) {
                    showToast(getString(R.string.switch_security_mode_after_no_office));
                } else {
                    requestSecurityPasscode();
                }
            }
        }
        // This activity receives the event too; its handler finishes it only while it is paused.
        EventBusUtils.sendEvent(new SecurityModeChangedEvent(chatType));
    }

    private void requestSecurityPasscode() {
        // With the passcode switch on, the user enters the passcode in PasscodeActivity, and the
        // result returns under request code 40. Otherwise activation uses the default passcode,
        // and result 3 counts as success.
        if (AKeyManager.getInstance().isPasscodeSwitchOn()) {
            startPasscodeActivity(40);
        } else {
            new ActivateAKeyPasscodeTask(context, "akey.passcode.secmode_2", result -> {
                switch (result) {
                    case 3:
                        getIBaseActivity().showToast(R.string.sec_mode_running);
                        startChat(getChatWith());
                        break;
                    default:
                        getIBaseActivity().showToast(R.string.security_switch_fail_for_net_err);
                        break;
                }
            }).exec(StringUtils2.getDefaultPasscode());
        }
    }

    /**
     * Picks the key icon. USB keys show the secure icon only in "running_switch_on" mode; TF, BT
     * and software keys show it whenever the mode is not "stop". With no working key the button is
     * hidden, and other key types leave the icon unchanged.
     */
    @Override
    public void updateAKeyIcon() {
        AKeyManager.showSecModeSwitch(akeyButton);
        if (akeyButton == null) {
            Logger.w("BaseChatActivity", "akey view is null");
            return;
        }
        if (AKeyManager.getInstance().getWorkingAKey() == null) {
            akeyButton.setVisibility(View.GONE);
            return;
        }
        if (AKeyManager.getInstance().getWorkingAKey().getType().equals("akey.usb")) {
            if ("running_switch_on".equals(AKeyManager.getInstance().getSecMode())) {
                akeyButton.setDrawable(R.drawable.main_akey_security);
            } else {
                akeyButton.setDrawable(R.drawable.main_akey);
            }
        } else if (AKeyManager.getInstance().getWorkingAKey().getType().equals("akey.tf")) {
            if (!AKeyManager.getInstance().getSecMode().equals("stop")) {
                akeyButton.setDrawable(R.drawable.main_akey_security);
            } else {
                akeyButton.setDrawable(R.drawable.main_akey);
            }
        } else if (AKeyManager.getInstance().getWorkingAKey().getType().equals("akey.bt")) {
            if (!AKeyManager.getInstance().getSecMode().equals("stop")) {
                akeyButton.setDrawable(R.drawable.main_akey_security);
            } else {
                akeyButton.setDrawable(R.drawable.main_akey);
            }
        } else if (AKeyManager.getInstance().getWorkingAKey().getType().equals("akey.sw")) {
            if (!AKeyManager.getInstance().getSecMode().equals("stop")) {
                akeyButton.setDrawable(R.drawable.main_akey_security);
            } else {
                akeyButton.setDrawable(R.drawable.main_akey);
            }
        }
    }

    /***
     * 打开口令页面
     *
     * @param code
     */
    private void startPasscodeActivity(int code) {
        // The request code doubles as the "mod_type" extra, so PasscodeActivity receives the same
        // number the result will come back under.
        Intent toActivity = new Intent(this, PasscodeActivity.class);
        toActivity.putExtra("mod_type", code);
        startActivityForResult(toActivity, code);
    }

    /**
     * Only RESULT_OK results are handled, and each first closes the face, voice and add-more
     * panels. Request codes: 12 camera capture, 26 card picked, 40 passcode entered, 45 no-shot
     * image previewed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;

        faceLayout.hideFaceView();
        faceLayout.hideVoiceView();
        faceLayout.hideAddMoreView();
        switch (requestCode) {
            case 12:
                // The image chooser opens only when the captured file exists and is not empty.
                if (!checkMediaFile(captureFile)) {//检查文件是否存在
                    AKeyChatUtils.startImageChooseActivity(captureFile.getAbsolutePath(), this);
                }
                break;
            case 26:
                sendCard(data.getStringExtra("ucg-n"), attentionMode, null);
                // A pending reply is cleared after the card goes out, since sendCard read it from
                // replyView's tag.
                if (replyView.getTag() != null) {
                    replyView.setTag(null);
                    replyView.setVisibility(View.GONE);
                }

                break;
            case 40: {
                String passcode = data.getStringExtra("passcode");

                // Result codes: 1 passcode setup failed, 2 network error, 3 security mode running,
                // which reopens the chat. Other codes are ignored.
                new ActivateAKeyPasscodeTask(context, "akey.passcode.secmode", new ResultCallback() {
                    @Override
                    public void onResult(int result) {
                        switch (result) {
                            case 1:
                                showToast(getString(R.string.setup_passcode_failed));
                                break;
                            case 2:
                                showToast(getString(R.string.security_switch_fail_for_net_err));
                                break;
                            case 3:
                                Logger.i("BaseChatActivity", "is open security:" + AKeyManager.isSecurity());
                                showToast(getString(R.string.sec_mode_running));
                                startChat(getChatWith());
                                break;
                            default:
                                break;
                        }
                    }
                }).exec(passcode);

                break;
            }
            case 45: {
                // The message returned by the preview is saved on the io scheduler and then
                // handled like any sent image. This is the save that sendImage skipped for
                // anti-shot burn images.
                ChatMessage noShotMessage = data.getParcelableExtra("no_shot_type_key");
                Observable.<ChatMessage>create(
                        e -> {
                            long result = MessageManager.getInstance().saveIMMessage(noShotMessage);
                            noShotMessage.setId(EmptyStrings.getEmptyString() + result);
                            e.onNext(noShotMessage);
                            e.onComplete();
                        }
                ).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new BaseObserver<ChatMessage>() {

                            @Override
                            public void onComplete() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                            }

                            @Override
                            public void onNext(ChatMessage message) {
                                afterImageSent(message, true);
                            }
                        });

                break;
            }
            default:
                break;
        }
    }

    /**
     * Sends a contact or group card. With empty content, a JSON card is built from fromName: a
     * name containing "_" is a group, looked up by the part before "@", and anything else is a
     * user, oneself included. Forwarded cards pass their stored content and skip the lookup. Cards
     * are never burn-after-read, carry the pending reply if any, and leave through a
     * SendMessageEvent rather than a saved event.
     */
    protected void sendCard(String fromName, String attention, String content) {

        if (fromName == null) {
            Logger.w("BaseChatActivity", "name is null send card failed");
            showToast(getString(R.string.snd_card_msg_failed));
            return;
        }
        if (AKeyChatUtils.isAKeyAssistant(fromName)) {
            Logger.w("BaseChatActivity", "name is customerservice send card failed");
            showToast(getString(R.string.snd_card_msg_to_customer_failed));
            return;
        }
        setAttentionMode(false);
        JSONObject json = new JSONObject();
        ChatMessage message;
        ChatMessage repliedMessage = null;
        if (replyView != null) {
            if (replyView.getTag() != null) {
                repliedMessage = (ChatMessage) replyView.getTag();
            }
        }
        message = new ChatMessage();

        if (TextUtils.isEmpty(content)) {
            String name = fromName;
            if (fromName.contains("@")) {
                name = fromName.split("@")[0];
            }
            // For example, "g_1@x" gives name "g_1" and a group card, while "bob@x" gives "bob"
            // and a user card.
            if (fromName.contains("_")) {//群
                Group group = GroupManager.getInstance().getGroupbySimplename(name);
                if (null == group || null == name) {
                    showToast(getString(R.string.exclude_in_group_cannt_snd_card_msg));
                    return;
                }
                json.put("name", name);
                json.put("nickname", group.getNickName());
                json.put("akeyid", group.getAkeyId());
                json.put("photo_thumb_url", group.getAvatarUrl());
                json.put("card_type", "group");
            } else {//单聊
                User user = null;

                if (AppConfigManager.getInstance().getUsername().equals(name)) {//myself
                    user = UserManager.getInstance().getUserMe();
                    if (null == user) {
                        Logger.w("BaseChatActivity", "unknow error,send card failed");
                        return;
                    }
                } else {
                    user = UserManager.getInstance().getUserInfoByName(name, false, false);
                    if (user == null) {
                        Logger.w("BaseChatActivity", "unknow error:" + name);
                        showToast(getString(R.string.not_friend_ship_snd_card_msg_failed));
                        return;
                    }
                }
                // A user card's "name" keeps the full fromName, "@" part included, whereas a group
                // card stores the short name.
                json.put("name", fromName);
                json.put("nickname", user.getDisplayNickName());
                json.put("akeyid", user.getAkeyId());
                json.put("photo_thumb_url", user.getHeadImgThumb());
                json.put("card_type", "single");
            }
            content = json.toString();
        }
        boolean encrypted = needsEncryption(getChatWith(), chatType);
        message.setReadStatus("read");
        message.setDir("send_message");
        message.setFrom(UserManager.getInstance().getUserMe().getJID());
        message.setType("card");
        message.setDestroy("never_burn");
        message.setmAttention(attention);
        message.setContent(content);
        message.loadsCardInfo(content);
        // DateUtils.getRightTime is read twice, so the time and the timestamp can differ by a few
        // milliseconds.
        message.setTime(DateUtils.getDate(DateUtils.getRightTime()));
        message.setTimestamp("" + DateUtils.getRightTime());
        message.setSecurity(encrypted ? "encryption" : "plain");
        MessageManager.setSecurity(message, encrypted);
        message.setChatType(chatType);
        message.setWith(getChatWith());
        message.setUniqueId(StringUtils2.genMessageUniqueId(message));

        if (null != repliedMessage) {
            Attachment attachment = new Attachment();
            MessageManager.inflateReplyContent(attachment, repliedMessage);
            message.setAttachment(attachment);
        }
        long result = MessageManager.getInstance().saveIMMessage(message);
        // A failed save stops the send before the id is set or the event is posted.
        if (!checkStorageAvailable(result, message)) {
            Logger.w("BaseChatActivity", "there is  not storage space enough");
            return;
        }
        message.setId("" + result);
        SendMessageEvent event = new SendMessageEvent(message, false);
        EventBus.getDefault().post(event);

        if ("attention".equals(message.getmAttention())) {
            chatPresenter.loadMessageFromDatabase(true);
            chatPresenter.pushUpChatRecord();
        } else {
            handleMsgPoolAfterSend(message, true);
        }
    }



    /**
     * Only a save result of -1 is examined. An unmounted card, or less than 1 MiB of usable space,
     * shows a toast and returns false; any other cause is logged and returns true. Every other
     * result returns true.
     */
    private boolean checkStorageAvailable(long ret, ChatMessage message) {
        if (ret == -1) {
            String sdcardPath = FileUtils.getSDCardRootDirectory();
            File file = null;
            try {
                file = new File(sdcardPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (sdcardPath == null) {
                showToast(String.format(getString(R.string.sdcard_not_mount), AKApplication.getAppName()));
                return false;
            } else if (null == file || file.getUsableSpace() < 1024 * 1024) {
                showToast(getString(R.string.sdcard_full_your_msg_can_not_display));
                return false;
            } else {
                Logger.w("BaseChatActivity", "error br");
            }
        }

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the attention mode is saved for recreation.
        outState.putString("attention", attentionMode);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (null != savedInstanceState) {
            attentionMode = savedInstanceState.getString("attention");
        }
    }

    /**
     * Created in each onResume and cancelled in onPause.
     */
    private Timer unreadTimer;

    /**
     * 设置是否后台发送
     *
     * @param isAttention
     */
    protected void setAttentionMode(boolean isAttention) {
        // Without the attention icon, nothing changes, attentionMode included. The send methods
        // call this with false before sending, but the attention value they send was passed in as
        // an argument. So the toggle resets after each message without changing that message.
        if (attentionImg != null) {
            if (isAttention) {
                attentionMode = "attention";
                attentionImg.setImageResource(R.drawable.attention_msg_img_chose);
            } else {
                attentionImg.setImageResource(R.drawable.attention_msg_img_unchose);
                attentionMode = "";
            }
            ((GroupChatRecordPresenter) chatPresenter).setmBlackboardSwitch(attentionMode);
        }
    }

    /**
     * Static, so all chat screens share one cached manager and the last network info read.
     */
    protected static ConnectivityManager connectivityManager;
    protected static NetworkInfo activeNetworkInfo;

    protected boolean isNetworkAvailable() {
        if (null == connectivityManager) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        // The active network is read fresh on every call; no network, or an unavailable one, gives
        // false.
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
    }

    /**
     * Holds the press-down time, and on release is overwritten with the press length.
     */
    protected long lastTouchTime;

    /**
     * Sees every touch before the views do. A short tap (under 550 ms) released over the message
     * list closes the face and add-more panels, hides the record button (except in audio-only
     * groups) and hides the keyboard. For example, down at 1,000 ms and up at 1,300 ms gives 300
     * ms, which counts. A press on the key button also hides the keyboard. Every event still
     * reaches normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            lastTouchTime = System.currentTimeMillis() - lastTouchTime;

            View currentFocus = getCurrentFocus();
            if (isTouchInside(messageList, ev) && lastTouchTime < 550) {

                faceLayout.hideFaceView();
                faceLayout.hideAddMoreView();
                if (chatType != null && chatType.equals("group") && groupInfo != null &&
                        "true".equals(groupInfo.isOnlyAudio())) {
                    //仅语音的群，语音不隐藏
                } else if (voiceRecordBtn.getVisibility() == View.VISIBLE) {
                    voiceRecordBtn.setVisibility(View.GONE);
                }
                if (currentFocus != null) {
                    hideKeyboard(currentFocus.getWindowToken());
                }
            }
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchTime = System.currentTimeMillis();
            View currentFocus = getCurrentFocus();
            if (isTouchInside(akeyButton, ev)) {
                if (currentFocus != null) {
                    hideKeyboard(currentFocus.getWindowToken());
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Tests only the vertical position: the raw y must lie strictly between the view's window top
     * and bottom. x is not checked, and a null view gives false.
     */
    private boolean isTouchInside(View v, MotionEvent ev) {
        boolean isInside = false;
        if (v != null) {
            int[] leftTop = {v.getLeft(), v.getTop()};
            // 获得两个数字保存的是View左上角的坐标。
            v.getLocationInWindow(leftTop);
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            if (ev.getRawY() > top && ev.getRawY() < bottom) {
                isInside = true;
            }
        }
        return isInside;
    }

    /**
     * A null token does nothing. HIDE_NOT_ALWAYS leaves up a keyboard the user opened explicitly.
     */
    protected void hideKeyboard(IBinder windowToken) {
        if (null != windowToken) {
            InputMethodManager imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
            imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Refresh events are passed straight to the presenter.
     */
    public void onEventMainThread(MessageEvent event) {
        chatPresenter.handleRefreshEvent(event);
    }

    /**
     * The list marks a received message read as it shows it (MessageListAdapter posts the event):
     * the read state of this chat's message is stored and the read receipt sent.
     */
    public void onEventMainThread(ChatMessageEvent event) {
        // needAdd and hidden must both be false, and the message must be present, received,
        // already marked read and belong to this chat.
        ChatMessage message = event.message;
        if (!event.needAdd && !event.hidden && message != null && "recv_message".equals(message.getDir())
                && "read".equals(message.getReadStatus()) && TextUtils.equals(getChatWith(), message.getWith())) {
            markReadAndSendReceipt(message);
        }
    }

    /**
     * Removes the burned message from the presenter's list; a null message is only logged.
     */
    public void onEventMainThread(BurnAfterReadEvent event) {
        ChatMessage message = event.message;
        if (null != message) {
            Logger.i("BaseChatActivity", "will remove msg from pool,:" + message.toString());
            chatPresenter.removeMessage(message);
        } else {
            Logger.w("BaseChatActivity", "burn one msg ,but msg is  null");
        }
    }

    /**
     * A security-mode change closes this screen only while it is paused, with another screen in
     * front; a visible chat stays open.
     */
    public void onEventMainThread(SecurityModeChangedEvent event) {
        if (paused) {
            finish();
        }
    }

    /**
     * Reopens the chat through AKeyChatUtils.startChatActivity; channel chats use the channel peer
     * instead of from.
     */
    protected void startChat(String from) {
        if ("channel".equals(chatType)) {
            AKeyChatUtils.startChatActivity(this, getChannelWith(), null, chatType);
        } else {
            AKeyChatUtils.startChatActivity(this, from, null, chatType);
        }
    }

    /**
     * 绑定成功
     *
     * @param event
     */
    public void onEventMainThread(BindSuccessEvent event) {
        // A completed binding reopens the current chat.
        startChat(getChatWith());
    }

    public void onEventMainThread(SessionEvent sessionEvent) {
        handleSessionEvent(sessionEvent.with);
    }

    /**
     * Sets up the screen in this order: the no-title feature is requested before super.onCreate,
     * the intent is parsed and the UI thread captured. Then EventBus and the status receiver are
     * registered, a keyboard-open callback is set to jump to the list bottom, and storage
     * permission is requested.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        parseIntentExtras();
        uiThread = Thread.currentThread();
        // The check avoids registering twice, which greenrobot EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.rosterDeletedAction);
        filter.addAction(Constants.aukeyStatusUpdateAction);
        filter.addAction(Constants.abkeyStatusUpdateAction);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        // Registered here and unregistered in onDestroy, so it keeps working while the screen is
        // paused or stopped.
        registerReceiver(statusReceiver, filter);
        getIBaseActivity().registerSoftKeyboardListener(new SoftKeyboardListener() {
            @Override
            public void softKeyboardOpen() {
                chatPresenter.jumpToMessageListBottom();
            }

            @Override
            public void softKeyboardClose() {
            }
        });
        // Stops the onStart that follows creation from refreshing rows.
        skipStartRefresh = true;
        // A denial only shows a hint; the chat still opens.
        getIBaseActivity().getRxPermissions().request("android.permission.READ_EXTERNAL_STORAGE").subscribe(granted -> {
            if (!granted) {
                getIBaseActivity().showToast(R.string.permission_deny_rw_storage_attach_hint);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregisterUI in onStop, so download progress reaches this screen only while
        // it is started.
        FileDownloadManager.getInstance().registerUI(this);
        if (!skipStartRefresh && messageAdapter != null && messageAdapter.getItemCount() > 0) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) messageList.getLayoutManager();
            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            // Redraws the rows on screen after a restart. The count is last − first + 1, so first
            // 10 and last 17 refresh 8 rows.
            messageAdapter.notifyItemRangeChanged(firstVisible,
                    layoutManager.findLastVisibleItemPosition() - firstVisible + 1);
        }
        skipStartRefresh = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A recording cut off by onPause is offered for sending. The dismiss listener resets
        // pendingRecordSeconds to -1 after either button or any other dismissal.
        if (pendingRecordSeconds != -1) {
            P_ConfirmDialog recordDialog = new P_ConfirmDialog(context);
            recordDialog.setTip(R.string.whether_to_send_record)
                    .setNegativeButton(getString(R.string.cancel), view -> recordDialog.dismiss())
                    .setPositiveButton(getString(R.string.send), view -> {
                        // The stored seconds become the clip length, for example 4 after a pause
                        // 4.3 s into recording.
                        stopRecordAudio(true, pendingRecordSeconds, false);
                        recordDialog.dismiss();
                    }).setOnDismissListener(dialogInterface -> pendingRecordSeconds = -1).show();
        }
        paused = false;
        // When the screen is opened from a notification, message, friend and roster notifications
        // are cleared, and unstable-message notifications too for the "unstable" chat type.
        if (getIntent() != null && getIntent().getBooleanExtra("notice_content_intent_flag", false)) {
            if ("unstable".equals(chatType)) {
                NoticeManager.getInstance().clearMessageNotify();
                NoticeManager.getInstance().clearUnstableMessageNotify();
                NoticeManager.getInstance().clearFriendMessageNotify();
                NoticeManager.getInstance().clearRosterMessageNotify();
            } else {
                NoticeManager.getInstance().clearMessageNotify();
                NoticeManager.getInstance().clearFriendMessageNotify();
                NoticeManager.getInstance().clearRosterMessageNotify();
            }
        }
        AKeyManager.getInstance().noWorkAKeySendScanMessage();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.sendMessageResultAction);
        filter.addAction(Constants.messageStatusAction);
        filter.addAction(Constants.positioningMsgListViewAction);
        filter.addAction(Constants.recvDestroyMsgDelMsgAction);
        // Paired with unregisterReceiver in onPause, so send results and scroll requests are
        // handled only while resumed.
        registerReceiver(messageReceiver, filter);
        isRecordTouching = false;
        AKeyManager.getInstance().checkDefaultASKey(true);
        // A lost chat type is read again from the intent.
        if (chatType == null) {
            Logger.i("BaseChatActivity", "mChatType is GCed");
            chatType = getIntent().getStringExtra("message.prop.chattype");
        }
        isActive = true;
        // With a network, the unread count is cleared on the server and locally, except for the
        // assistant chat, which is cleared locally only. Offline, it is cleared locally only.
        if (isNetworkAvailable()) {
            if (!AKeyChatUtils.isAKeyAssistant(getChatWith())) {
                SessionManager.getInstance().cleanUnreadMsgOnRemoteAndLocalByWith(getChatWith(), 0, "" + DateUtils.getRightTime());
            } else {
                SessionManager.getInstance().updateSessionUnreadCountByWith(getChatWith(), 0, "" + DateUtils.getRightTime());
            }
        } else {
            SessionManager.getInstance().updateSessionUnreadCountByWith(getChatWith(), 0, "" + DateUtils.getRightTime());
        }
        unreadTimer = new Timer();
        // Runs on the Timer's own thread, first after 5 s and then every 30 s. When the adapter
        // has collected unread messages, it posts a clean-unread event for the first one's session
        // and empties the list.
        unreadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (messageAdapter != null && messageAdapter.getUnreadMsgs().size() > 0) {
                    SessionInfo sessionInfo = SessionManager.getInstance()
                            .getAKSession(messageAdapter.getUnreadMsgs().get(0).getWith());
                    if (sessionInfo != null) {
                        Logger.i("BaseChatActivity",
                                "clean-unread-num on chatting view every 30s when it has.sessionid:"
                                        + sessionInfo.getSessionId());
                        EventBus.getDefault().post(new CleanUnreadEvent(sessionInfo.getSessionId()));
                        messageAdapter.getUnreadMsgs().clear();
                    }
                }
            }
        }, 5000L, 30000L);
        // Ends by running the network-banner check as if a refresh event had arrived.
        onEventMainThread(RefreshEvent2.getInstance("base-on-resume"));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // 记录语音时长
        if (soundMeter.isRecordStarting()) {
            // Whole seconds recorded so far, for example 4 for 4,300 ms; onResume then asks
            // whether to send them.
            recordStopTime = Calendar.getInstance().getTimeInMillis();
            pendingRecordSeconds = (int) ((recordStopTime - recordStartTime) / 1000);
        } else {
            pendingRecordSeconds = -1;
        }
        // Read by the SecurityModeChangedEvent handler.
        paused = true;

        // Both observers are disposed on every pause.
        disposeSessionObserver();
        disposeTimerObserver();

        // One try block covers all of this cleanup, so an exception skips the steps after it.
        try {
            // The same flush as the unread timer, done once more when leaving.
            if (null != messageAdapter && messageAdapter.getUnreadMsgs().size() > 0) {
                SessionInfo sessionInfo = SessionManager.getInstance()
                        .getAKSession(messageAdapter.getUnreadMsgs().get(0).getWith());
                if (sessionInfo != null) {
                    EventBus.getDefault().post(new CleanUnreadEvent(sessionInfo.getSessionId()));
                    messageAdapter.getUnreadMsgs().clear();
                }
            }
            // The session's unread count is reset to 0 when leaving.
            SessionManager.getInstance().updateSessionUnreadCountAndMsgByWith(getChatWith(), 0, null);

            unregisterReceiver(messageReceiver);
            // hide burn popup
            if (null != burnPopup && burnPopup.isShowing()) {
                burnPopup.dismiss();
            }
            if (unreadTimer != null) {
                unreadTimer.cancel();
                unreadTimer.purge();
                unreadTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // super.onDestroy runs in finally, so it is reached even if unregistering throws, as
        // unregisterReceiver does for a receiver that is not registered.
        try {
            unregisterReceiver(statusReceiver);
            EventBus.getDefault().unregister(this);
            if (chatPresenter != null) {
                chatPresenter.destroy();
                chatPresenter = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            super.onDestroy();
        }
    }

    /**
     * Takes a photo once CAMERA is granted. The output file goes in the peer's image folder, its
     * parent directory is created when missing, and its FileProvider Uri is given to the camera.
     * The result arrives under request code 12.
     */
    public void takePicture() {
        getIBaseActivity().getRxPermissions().request("android.permission.CAMERA").subscribe(granted -> {
            if (granted) {
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                String imageName = FileUtils.genCaptureImageName();
                captureFile = new File(FileUtils.getImagePathByWith(getChatWith()) + imageName);
                File parentFile = captureFile.getParentFile();
                if (!parentFile.exists()) {
                    Logger.d("BaseChatActivity", "=====create dir=====");
                    parentFile.mkdirs();
                }
                Logger.d("BaseChatActivity", "start capture image from camera: " + captureFile);
                intent.putExtra("output", AKeyChatUtils.getUriByFileProvider(this, captureFile));
                startActivityForResult(intent, 12);
            } else {
                AKeyChatUtils.handleCameraDenied(getIBaseActivity());
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with registerUI in onStart.
        FileDownloadManager.getInstance().unregisterUI(this);
    }

    /**
     * Finds the shared views and system services. It must run before the recording, list and panel
     * code, which use these fields without null checks.
     */
    protected void initViews() {
        mainHead = findViewById(R.id.main_head);
        headBodyDivider = findViewById(R.id.head_body_divide);
        replyView = findViewById(R.id.reply_view);
        replyPicShow = (ImageView) findViewById(R.id.reply_pic_show);
        replyName = (TextView) findViewById(R.id.reply_name);
        replyContent = (TextView) findViewById(R.id.reply_content);
        replyDelBtn = (ImageView) findViewById(R.id.reply_delbtn);
        // When plain mode is supported, a long press on the header toggles security mode;
        // otherwise the key button is hidden below.
        if (AppConfigManager.getInstance().isSupportPlainMode()) {
            mainHead.setOnLongClickListener(v -> {
                toggleSecurityMode();
                return true;
            });
        }

        errorNetView = findViewById(R.id.error_net_view);
        // The audio and sensor services come from the application context.
        audioManager = (AudioManager) AppContext.get().getSystemService(Context.AUDIO_SERVICE);
        sensorManager = (SensorManager) AppContext.get().getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // 绑定控件
        attachManageImg = (ImageView) findViewById(R.id.attach_manage_img);

        titleBackText = (TextView) findViewById(R.id.title_back_btn);
        // A new SoundMeter is created on each call; the recording code uses whichever was created
        // last.
        soundMeter = new SoundMeter();
        imageSmlBtn = (ImageView) findViewById(R.id.image_sml_btn);
        photoSmlBtn = (ImageView) findViewById(R.id.photo_sml_btn);
        videoSmlBtn = (ImageView) findViewById(R.id.video_sml_btn);
        akeyButton = (FloatActionButton) findViewById(R.id.aukey_online_img);
        if (!AppConfigManager.getInstance().isSupportPlainMode()) {
            akeyButton.setVisibility(View.GONE);
        }

        // 语音录制
        delReLayout = (LinearLayout) findViewById(R.id.del_re);
        recordPopupLayout = findViewById(R.id.rcChat_popup);
        voiceRecordingHint = (LinearLayout) findViewById(R.id.voice_rcd_hint_rcding);
        voiceTooShortHint = findViewById(R.id.voice_rcd_hint_tooshort);
        faceLayout = (FaceRelativeLayout) findViewById(R.id.chat_input_layout);
        faceLayout.setActivityContext(this);

        userInfoImg = (ImageView) findViewById(R.id.user_info);
        userInfoName = (TextView) findViewById(R.id.user_info_name);
        inputEdit = (EditText) findViewById(R.id.chat_content);
        messageList = (PullDownList) findViewById(R.id.chat_list);

        voiceRecordMicImg = (ImageView) findViewById(R.id.img1);
        cancelRecordImg = (ImageView) findViewById(R.id.sc_img1);
        volumeIcon = (ImageView) findViewById(R.id.volume);

        voiceRecordBtn = (ImageView) findViewById(R.id.voice_record_img);

        inputMethodManager = (InputMethodManager) inputEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        sendButton = (Button) findViewById(R.id.chat_normal_sendbtn);
        destroyButton = (ImageView) findViewById(R.id.destroy_btn);
        fastDownButton = (ImageView) findViewById(R.id.fast_down);

    }

    protected void copyToClipboard(String content) {
        //复制
        if (clipboardManager == null) {
            // The legacy text ClipboardManager is fetched once and cached.
            clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        }
        if (null != clipboardManager) {
            clipboardManager.setText(content);
        }
    }

    /**
     * The no-connection banner, shown and hidden by the RefreshEvent2 handler.
     */
    protected View errorNetView;

    public void onEventMainThread(ChatEventLoaded event) {
        if (null == event) {
            Logger.w("BaseChatActivity", "some var is null,or not current chat type");
        } else {
            Logger.i("BaseChatActivity", "from is :" + event.jid + ",type:" + chatType
                    + ",timestamp:" + event.timestamp);
            // A remote destroy from a peer applies to single and channel chats; group chats only
            // log it.
            if (!"group".equals(chatType)) {
                chatPresenter.handleJidRemoteDestroy(event.jid, event.timestamp);
            } else {
                Logger.w("BaseChatActivity", "jid remote Destroy is not for group");
            }
        }

    }

    /**
     * 按源文件路径删除消息
     *
     * @param src
     */
    protected void removeMessageBySrcPath(String src) {
        chatPresenter.removeMessageBySrc(src);
    }

    /**
     * Each binder installs a MessageClickListener on messageAdapter that ignores clicks while the
     * list is flinging; without an adapter the click stays unbound. Here the clicked view's tag
     * holds the message.
     */
    protected void bindCardListener() {
        if (null != messageAdapter) {
            messageAdapter.setmCardListener(new MessageClickListener(this) {
                @Override
                public void onClick(View v) {
                    if (!isFling()) {
                        ChatMessage message = (ChatMessage) v.getTag();
                        onCardClick(message);
                    }
                }
            });
        }
    }

    protected void bindArticleListener() {
        if (null != messageAdapter) {
            messageAdapter.setmArticleListener(new MessageClickListener(this) {
                @Override
                public void onClick(View v) {
                    if (!isFling()) {
                        Object obj = v.getTag();
                        IMMessage.ArticleMsgInfo info = null;
                        // The tag is either a whole message, whose first article is opened, or an
                        // ArticleMsgInfo itself. Any other tag is only logged.
                        if (obj instanceof ChatMessage) {
                            info = (IMMessage.ArticleMsgInfo) ((ChatMessage) v.getTag()).getArticlesInfo().get(0);
                        } else if (obj instanceof IMMessage.ArticleMsgInfo) {
                            info = (IMMessage.ArticleMsgInfo) obj;
                        }
                        if (info != null) {
                            openArticle(info);
                        } else {
                            Logger.w("BaseChatActivity", "empty infos:" + info);
                        }
                    }
                }
            });
        }
    }

    protected void bindShareWebListener() {
        if (null != messageAdapter) {
            messageAdapter.setShareWebListener(new MessageClickListener(this) {
                @Override
                public void onClick(View v) {
                    if (!isFling()) {
                        Object obj = v.getTag();
                        Akeychat.AKWebShare info = null;
                        // As with articles, the tag is either a message or the share info itself.
                        if (obj instanceof ChatMessage) {
                            info = ((ChatMessage) v.getTag()).getShareInfo();
                        } else if (obj instanceof Akeychat.AKWebShare) {
                            info = (Akeychat.AKWebShare) obj;
                        }
                        if (info != null) {
                            openShareWeb(info);
                        } else {
                            Logger.w("BaseChatActivity", "empty infos:" + info);
                        }
                    }
                }
            });
        }
    }

    protected void bindVoteListener() {
        if (null != messageAdapter) {
            messageAdapter.setmVoteListener(new MessageClickListener(this) {
                @Override
                public void onClick(View v) {
                    if (!isFling()) {
                        ChatMessage message = (ChatMessage) v.getTag();
                        openVote(message);
                    }
                }
            });
        }
    }

    protected void onCardClick(ChatMessage message) {
        if (null == message) {
            Logger.w("BaseChatActivity", "msg is null do not handle card click");
        } else {
            IMMessage.CardInfo info = message.getCardInfo();
            if (null != info) {
                // Tapping one's own card only shows a toast. Other cards are resolved on the io
                // scheduler and handled on the main thread by the subscriber from AKeyChatUtils.
                if (info.name.equals(AppConfigManager.getInstance().getUsername())) {
                    showToast(getString(R.string.your_card_do_not_need_watch));
                } else {
                    AKeyChatUtils.recogniseCardInfo(info, getIBaseActivity())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(AKeyChatUtils.generateUGCHandleSubscriber(getIBaseActivity(), this, false));
                }
            } else {
                Logger.w("BaseChatActivity", "card info is null");
            }
        }
    }

    protected void openArticle(IMMessage.ArticleMsgInfo info) {
        if (null == info) {
            Logger.w("BaseChatActivity", "article is null do not handle card click");
        } else {
            AKeyChatUtils.startArticleViewActivity(info, this);
        }
    }

    protected void openShareWeb(Akeychat.AKWebShare info) {
        if (null == info) {
            Logger.w("BaseChatActivity", "share bean is null do not handle card click");
        } else {
            AKeyChatUtils.startShareWebViewActivity(info, this);
        }
    }

    /**
     * Opens the vote screen with the vote id and the group's simple name, so it needs groupInfo. A
     * message without vote info shows an invalid-vote toast. openReview does the same for reviews.
     */
    protected void openVote(ChatMessage msg) {
        Akeychat.MucVoteMessageInfo info = msg.getmVoteInfo();
        if (null != info) {
            Intent toActivity = new Intent(this, VoteInfoActivity.class);
            toActivity.putExtra("vote_id", info.getMucVoteId());
            toActivity.putExtra("aim_group", groupInfo.getSimpleName());
            startActivity(toActivity);
        } else {
            showToast(getString(R.string.invalid_vote));
        }
    }

    protected void openReview(ChatMessage msg) {
        Akeychat.MucReviewMessageInfo info = msg.getmReviewInfo();
        if (null != info) {
            Intent toActivity = new Intent(this, ReviewInfoActivity.class);
            toActivity.putExtra("review_id", info.getMucReviewId());
            toActivity.putExtra("aim_group", groupInfo.getSimpleName());
            startActivity(toActivity);
        } else {
            showToast(getString(R.string.invalid_review));
        }
    }

    /**
     * Plays a local clip, prepared synchronously on the calling thread. isAudioPlaying is set and
     * focus taken first, the player is stopped if busy and reset, and the adapter then marks the
     * message as playing. Any failure runs the completion cleanup at once.
     */
    protected void playAudioFile(String url, ChatMessage message) {
        Logger.d("BaseChatActivity", "play audio file: " + url);

        try {
            isAudioPlaying = true;
            AKeyChatUtils.muteAudioFocus(this, isAudioPlaying);
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
            }
            audioPlayer.reset();
            audioPlayer.setDataSource(url);
            audioPlayer.prepare();
            audioPlayer.start();
            // The listener is set after start and replaces the previous one.
            audioPlayer.setOnCompletionListener(player -> {
                onAudioPlayComplete();
            });
            messageAdapter.setmClickAudioMessageId(message.getUniqueId());
        } catch (Exception e) {
            e.printStackTrace();
            onAudioPlayComplete();
        }
    }

    /**
     * Undoes playback state: the audio mode returns to normal (undoing an earpiece switch), the
     * flags are cleared, focus is released and the adapter's playing mark is removed. Errors are
     * printed.
     */
    protected void onAudioPlayComplete() {
        try {
            if (null != audioManager) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
            isAudioPlaying = false;
            autoStopAudio = false;
            AKeyChatUtils.muteAudioFocus(context, isAudioPlaying);
            messageAdapter.setmClickAudioMessageId(EmptyStrings.getEmptyString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A "topic" intent extra loads that topic and hands it to the presenter, and topic search on
     * the input is bound either way. With a topic, the title shows its name, the title-bar extras
     * are hidden, the manage button opens the topic popup, and the input panel is hidden.
     */
    public void initTopic() {
        String topicId = getIntent().getStringExtra("topic");
        if (!TextUtils.isEmpty(topicId)) {
            topic = MessageManager.getInstance().getTopic(topicId, getChatWith());
            chatPresenter.setTopic(topic);
        }
        bindTopicSearch();
        // Tapping a suggested topic fills the input with its name and puts the cursor at the end.
        faceLayout.setTopicClickListener(v -> {
            Object obj = v.getTag();
            if (obj instanceof Topic) {
                Topic clickedTopic = (Topic) obj;
                inputEdit.setText(clickedTopic.name);
                inputEdit.setSelection(clickedTopic.name.length());
            }
        });
        if (null != topic) {
            ((TextView) findViewById(R.id.title_back_btn)).setText(topic.name);

            attachManageImg.setVisibility(View.VISIBLE);
            if (null != titleOpImg) {
                titleOpImg.setVisibility(View.GONE);
            }
            if (null != attentionImg) {
                attentionImg.setVisibility(View.GONE);
            }
            userInfoImg.setVisibility(View.GONE);
            userInfoName.setVisibility(View.GONE);
            attachManageImg.setImageResource(R.drawable.ic_other_op);
            attachManageImg.setOnClickListener(view -> showTopicPopup());
            faceLayout.setVisibility(View.GONE);
        }
    }

    protected void bindTopicSearch() {
        // Emits the latest input in each 300 ms window. throttleLast with a time unit runs on
        // RxJava's computation scheduler, so the topic query in map runs there, and results come
        // back on the main thread.
        Observable topicObservable = RxTextView.textChanges(inputEdit)
                .throttleLast(300, TimeUnit.MILLISECONDS)
                .map(charSequence -> MessageManager.getInstance().getTopicList(charSequence.toString()))
                .observeOn(AndroidSchedulers.mainThread());
        faceLayout.addTopicObserver(topicObservable);

    }

    /**
     * Reuses the base activity's popup if one exists. Otherwise it builds a full-height popup
     * (screen minus status bar) with export and cancel buttons; export dismisses it and asks the
     * presenter to export the topic.
     */
    private void showTopicPopup() {
        PopupWindow popupWindow = getIBaseActivity().getPopupWindow();
        if (null == popupWindow) {
            int height = ScreenUtils.screenHeight();
            height -= ScreenUtils.getStatusBarHeight();

            final View view = getLayoutInflater().inflate(R.layout.popup_topic, null);
            popupWindow = new PopupWindow(view,
                    ViewGroup.LayoutParams.MATCH_PARENT, height, true);
            getIBaseActivity().initPopup(view, popupWindow);
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);

            popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
            Button exportBtn = (Button) view.findViewById(R.id.btn_export_topic);
            Button cancelBtn = (Button) view.findViewById(R.id.btn_cancel);
            cancelBtn.setOnClickListener(view1 -> getIBaseActivity().dismissPopup());
            view.setOnClickListener(view12 -> {
                getIBaseActivity().dismissPopup();

            });

            exportBtn.setOnClickListener(view13 -> {
                getIBaseActivity().dismissPopup();
                chatPresenter.exportTopic();
            });
        }
        popupWindow.setAnimationStyle(0);
        // The negative y offset lifts the popup by the anchor's height, so its top lines up with
        // the anchor's top.
        popupWindow.showAsDropDown(attachManageImg, 0, -attachManageImg.getHeight());
    }

    /**
     * Marks a received message read. The in-memory status is set at once, and a zero-delay timer
     * on the io scheduler then writes the read status and broadcasts a read receipt with the peer,
     * the chat type and the message's unique id.
     */
    protected void markReadAndSendReceipt(final ChatMessage message) {
        if (null != message) {
            //在io线程中进行数据持久化并发送回执
            message.setReadStatus("read");
            Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io())
                    .subscribe(new BaseObserver<Long>() {

                        @Override
                        public void onNext(Long aLong) {
                            MessageManager.getInstance().updateReadStatus(message.getId(), "read");
                            ArrayList<String> uniqueIds = new ArrayList<>();
                            uniqueIds.add(message.getUniqueId());
                            //需要发送回执
                            Intent intent = new Intent();
                            intent.setAction(Constants.receiptsReadAction);
                            intent.putExtra("immessage.receipts.key.peer",
                                    getChatWith());
                            intent.putExtra("message.prop.type.chat", chatType);
                            intent.putStringArrayListExtra("immessage.receipts.key.messages", uniqueIds);
                            sendBroadcast(intent);
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        }
    }

    @Override
    public void finish() {
        super.finish();

    }

    /**
     * Shows or hides the no-connection banner. A working connection hides it at once, and while
     * the app is in the background nothing happens. Otherwise the state is checked again after 3
     * s, and the banner shows only if the connection is still down and the app still in front, so
     * a shorter outage never shows it.
     */
    public void onEventMainThread(RefreshEvent2 event) {
        boolean currentState = ConnectionManager.getInstance().isEffective();
        if (null != event) {
            Logger.i("BaseChatActivity", "check event-base-chat src:" + event.source + ",eff:" + currentState);
        }
        if (currentState) {
            errorNetView.setVisibility(View.GONE);
        } else {
            if (AKApplication.inBackground) {
                Logger.w("BaseChatActivity", "app run bg do not display error net hint-in-base");
                return;
            }
            Observable.timer(3000, TimeUnit.MILLISECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aLong -> {
                        Logger.i("BaseChatActivity", "check current thread:" + Thread.currentThread().getName());
                        if (ConnectionManager.getInstance().isEffective()) {
                            Logger.w("BaseChatActivity", "we delay it and it's good");
                            errorNetView.setVisibility(View.GONE);
                        } else {
                            if (AKApplication.inBackground) {
                                Logger.w("BaseChatActivity", "run bg do not display it");
                            } else {
                                errorNetView.setVisibility(View.VISIBLE);
                            }
                        }

                    });
        }
    }

    /**
     * Checks that a message's media is on the device before forwarding. Video, audio and file
     * messages need a valid source path, and received files must not be "undownload"; other types
     * pass. With needNotify, a toast asks the user to download first.
     */
    protected boolean canForward(ChatMessage message, boolean needNotify) {
        String type = message.getType();
        if ("video".equals(type)) {
            if (!FileUtils.checkPathValid(message.getAttachment().getSrcUri())) {
                if (needNotify) {
                    showToast(getString(R.string.need_download_before_forward));
                }
                return false;
            }
        } else if ("image".equals(type)) {
            String fromUri = null;
            String key = null;
            Attachment attachment = message.getAttachment();
            // Anti-shot images are checked by their original file and key; other images by source
            // and key.
            if (message.getAttachment().getAntiShot() == 1) {
                //防窥图片
                fromUri = message.getAttachment().getOriginUri();
                key = attachment.getOriginKey();
            } else {
                fromUri = message.getAttachment().getSrcUri();
                key = attachment.getKey();
            }
            if (!FileUtils.checkPathValid(fromUri)) {
                // A fallback path is rebuilt from the key in the peer's image folder. When it
                // exists, it is written into the attachment's source, so a following send reads
                // the file found.
                fromUri = FileUtils.getImagePathByWith(message.getWith()) + BitmapUtils.getLocalSrcImageNameByKey(key);
                if (!FileUtils.checkPathValid(fromUri)) {
                    if (needNotify) {
                        showToast(getString(R.string.need_download_before_forward));
                    }
                    return false;
                } else {
                    attachment.setSrcUri(fromUri);
                }
            }

        } else if ("file".equals(type)) {
            Logger.i("BaseChatActivity", "mForwardMsg CHAT_FILE");
            String srcUri = message.getAttachment().getSrcUri();
            // A null or empty source fails before the download state is checked.
            if (srcUri == null || srcUri.length() == 0) {
                if (needNotify) {
                    showToast(getString(R.string.need_download_before_forward));
                }
                return false;
            } else if ("recv_message".equals(message.getDir()) && "undownload".equals(message.getAttachment().getFileStatus())) {
                if (needNotify) {
                    showToast(getString(R.string.need_download_before_forward));
                }
                return false;
            }
            if (!FileUtils.checkPathValid(srcUri)) {
                if (needNotify) {
                    showToast(getString(R.string.need_download_before_forward));
                }
                return false;
            }
        } else if ("audio".equals(type)) {
            if (!FileUtils.checkPathValid(message.getAttachment().getSrcUri())) {
                if (needNotify) {
                    showToast(getString(R.string.need_download_before_forward));
                }
                return false;
            }
        }
        return true;
    }


    /**
     * Removes each listed unique id from the presenter's list. Unreadable entries are skipped and
     * unknown ids ignored.
     */
    public void onEventMainThread(DestroyMessagesEvent event) {
        org.json.JSONArray uids = event.uids;
        if (null == uids) {
            Logger.w("BaseChatActivity", "uid array is null");
            return;
        }
        for (int i = 0; i < uids.length(); i++) {
            String uid = null;
            try {
                uid = uids.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }
            ChatMessage removeMsg = chatPresenter.getOneMessageByUid(uid);
            if (null != removeMsg) {
                chatPresenter.removeMessage(removeMsg);
            }
        }
    }

    /**
     * Re-sends a forwarded message into this chat through the matching sender. Outside groups, the
     * attention flag is dropped first. A burn message to the assistant is refused with a toast.
     * Articles are rebuilt, web pages get a fresh unique id, and other unlisted types are dropped.
     * Exceptions are printed.
     */
    private void transmitMessage(ChatMessage message) {
        if (!"group".equals(chatType)) {
            message.setmAttention("");
        }
        try {
            if ("burn_after_read".equals(message.getDestroy()) && AKeyChatUtils
                    .isAKeyAssistant(getChatWith())) {// 和小U聊天，烧无效
                showToast(String.format(getString(R.string.unsupport_burn_msg),
                        UserManager.getInstance().getUserIncontacters(getChatWith()).getDisplayName()));
            } else {
                String type = message.getType();
                if ("text".equals(type)) {
                    sendText(message.getContent(), message.getDestroy(), false, "");
                } else if ("card".equals(type)) {
                    // A forwarded card reuses its stored JSON, so sendCard skips the lookup.
                    sendCard(message.getCardInfo().name, "", message.getContent());
                } else if ("image".equals(type)) {
                    // Anti-shot images are sent from the original file with the stored effect
                    // passed as noShotText, which, when present, skips the preview screen. Other
                    // images go from the source file with their own burn mode.
                    if (message.getAttachment().getAntiShot() == 1) {
                        //发送防窥图片
                        sendImage(Uri.parse(message.getAttachment().getOriginUri()),
                                "antiShot",
                                "",
                                message.getAttachment().getOriginTextLen(),
                                message.getAttachment().getNoshotEffect(), null, true);
                    } else {
                        sendImage(Uri.parse(message.getAttachment().getSrcUri()),
                                message.getDestroy(),
                                "",
                                message.getAttachment().getOriginTextLen(),
                                null, null, true);
                    }
                } else if ("video".equals(type)) {
                    sendVideoFromUri(Uri.parse(message.getAttachment().getSrcUri()),
                            Uri.parse(message.getAttachment().getThumbUri()),
                            message.getDestroy(), true, "");
                } else if ("audio".equals(type)) {
                    sendAudio(Uri.parse(message.getAttachment().getSrcUri()),
                            message.getAttachment().getAudioLength(),
                            message.getDestroy(),
                            true, "");
                } else if ("file".equals(type)) {
                    String path = message.getAttachment().getSrcUri();
                    // Whether the file is sent as an image is decided from its path.
                    sendFile(path,
                            message.getDestroy(), true, "", BitmapUtils.isImage(path));
                } else {
                    if ("articles".equals(type)) {
                        message = MessageManager.generateOneArticleMessage((IMMessage.ArticleMsgInfo) message.getArticlesInfo().get(0), chatType, getChatWith());
                    } else if ("webpage".equals(message.getType())) {
                        message.setmAttention(EmptyStrings.getEmptyString());
                        // The new id is generated from a blank ChatMessage, not from the forwarded
                        // one.
                        message.setUniqueId(StringUtils2.genMessageUniqueId(new ChatMessage()));
                    } else {
                        message = null;
                    }
                    // A null message from the fallthrough above is logged and dropped there.
                    sendTransmitMessage(message);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param message
     */
    protected void sendTransmitMessage(ChatMessage message) {
        // Turns a copied message into a new outgoing one. The id, source device and sequence
        // number are reset, and direction, peer, chat type, sender and time are set for this chat.
        // It is then saved and sent on the io scheduler. On success, the saved event is posted,
        // the presenter pool updated and the list moved to the end.
        if (null == message) {
            Logger.i("BaseChatActivity", "illegal msg");
            return;
        }
        message.setId(null);
        message.setDir("send_message");
        message.setWith(getChatWith());
        message.setFromHD(null);
        message.setChatType(chatType);
        message.setmSeqNO(0L);
        long currentTime = DateUtils.getRightTime();
        message.setTime(DateUtils.getDate(currentTime));
        message.setTimestamp(currentTime + EmptyStrings.getEmptyString());
        message.setFrom(UserManager.getInstance().getUserMe().getJID());
        MessageManager.saveAndSendMessages(message).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<Boolean>() {
            @Override
            public void onComplete() {
                Logger.i("BaseChatActivity", "transmit article complete");
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onNext(Boolean aBoolean) {
                Logger.i("BaseChatActivity", "transmit article over");
                ChatMessageSavedEvent savedEvent = new ChatMessageSavedEvent(message);
                EventBusUtils.sendEvent(savedEvent);
                chatPresenter.handleMsgPoolAfterSend(message);
                positioningMessageListView(messageAdapter.getItemCount() - 1, true, 0);
            }
        });
    }

    /**
     * Tapping the jump button asks the presenter to go to the list bottom.
     */
    protected void bindFastDownListener() {
        if (null == fastDownButton) {
            Logger.w("BaseChatActivity", "fast down is null");
        } else {
            fastDownButton.setOnClickListener(view -> {
                chatPresenter.jumpToMessageListBottom();
            });
        }
    }

    /**
     * Forwards messages passed in by the intent: the array extra first, then the single extra.
     * Both may be present, and both are sent; null entries are skipped.
     */
    public void maybeTransformMessage() {
        ArrayList messages = getIntent().getParcelableArrayListExtra("message.im.key.array");
        if (null != messages) {
            for (ChatMessage message : (ArrayList<ChatMessage>) messages) {
                if (null != message) {
                    transmitMessage(message);
                }
            }
        }
        ChatMessage message = getIntent().getParcelableExtra("message.im.key");
        Logger.i("BaseChatActivity", "maybe transmit msg:" + message);
        if (null != message) {
            transmitMessage(message);
        }
    }

    private PullRefreshLayout pullRefreshLayout;

    /**
     * Only one limit dialog is shown at a time; older ones are dismissed first.
     */
    protected void dismissDialogs() {
        if (null != limitDialog && limitDialog.isShowing()) {
            limitDialog.dismiss();
        }
        if (null != akcloudHintDialog) {
            akcloudHintDialog.dismiss();
        }
    }

    /**
     * Limit codes 1, 2 and 3 carry the blocked ChatMessage and show the VIP dialog only for this
     * chat. Code 7 shows it with the token result. Other codes with bit 0x10 set show the cloud
     * hint; for example, 0x12 & 0x10 = 16. Everything else is ignored.
     */
    public void onEventMainThread(LimitNotifyEvent event) {
        int limitCode = event.limitCode;
        if (3 != limitCode && 1 != limitCode && 2 != limitCode) {
            if (7 == limitCode) {
                dismissDialogs();
                limitDialog = new VipHintDialog(this, R.layout.vip_limit_dialog_layout);
                limitDialog.setmLimitCode(limitCode);
                limitDialog.setmGetTokenResult((Akeychat.OpBaseResult) event.data);
                limitDialog.show();
            } else if ((limitCode & 0x10) == 16) {
                dismissDialogs();
                akcloudHintDialog = new AkcloudHintDialog(this, R.layout.akcloud_hint_dialog_layout);
                akcloudHintDialog.setmLimitCode(limitCode);
                akcloudHintDialog.setmGetTokenResult((Akeychat.OpBaseResult) event.data);
                akcloudHintDialog.show();
            }
        } else if (!((ChatMessage) event.data).getWith().equals(getChatWith())) {
            Logger.w("BaseChatActivity", "not current chat ignore it");
        } else {
            dismissDialogs();
            limitDialog = new VipHintDialog(this, R.layout.vip_limit_dialog_layout);
            limitDialog.setmLimitCode(limitCode);
            limitDialog.show();
        }
    }


    /**
     * Registered only between onResume and onPause. A send result replaces the list entry, a
     * destroyed audio message from this chat stops playback, and a positioning request scrolls to
     * the last item.
     */
    private class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.i("BaseChatActivity", "recv one action:" + action);
            if (Constants.sendMessageResultAction.equals(action)) {
                //接收下层返回的消息发送状态广播
                ChatMessage chatMessage = intent.getParcelableExtra("immessage.sendmessage.key.message");
                Logger.i("BaseChatActivity", "send result,status:" + chatMessage.getStatus());
                chatPresenter.justReplaceThisMsg(chatMessage);
            } else if (Constants.recvDestroyMsgDelMsgAction.equals(action)) {
                ChatMessage msg = intent.getParcelableExtra("message.prop.type.chat");
                //接到阅后即焚消息时，取消当前的播放
                if (msg != null && msg.getType() != null && msg.getType().equals("audio") &&
                        msg.getWith().equals(getChatWith())) {
                    Logger.d("BaseChatActivity", "receive destroy audio message, we invoke stop play audio.");
                    stopAudioPlay();
                } else {
                    Logger.d("BaseChatActivity", "receive destroy audio message, but msg is null or msg type is not audio.");
                }
            } else if (Constants.positioningMsgListViewAction.equals(action)) {
                Logger.i("BaseChatActivity", "recv position msg listview action");
                if (null != messageAdapter) {
                    int targetPos = messageAdapter.getItemCount() - 1;
                    scrollMessageTo(targetPos);
                }
            }
        }
    }

    /***
     * 列表定位
     *
     * @param pos
     * @param passiveOp
     * @param fromTop
     */
    @Override
    public void positioningMessageListView(int pos, boolean passiveOp, int fromTop) {
        // Only pos is used; passiveOp and fromTop are ignored.
        if (null != messageList) {
            scrollMessageTo(pos);
        }
    }

    /**
     * After a page load, keeps item pos fromTop pixels below the list's top.
     */
    @Override
    public void positioningForAfterLoadOnePage(int pos, int fromTop) {
        if (null != messageList) {
            LinearLayoutManager lm = (LinearLayoutManager) messageList.getLayoutManager();
            Logger.i("BaseChatActivity", "check from top:" + fromTop + ",g-t:" + messageList.getTop());
            lm.scrollToPositionWithOffset(pos, fromTop);
        }
    }

    /**
     * Set only when a scroll targets a position below the last visible item, and then only logged.
     */
    private int scrollTargetPos = -1;

    /**
     * Scrolls so that item scrollPos shows. Above the visible range it jumps, or smooth-scrolls
     * when the target is within 1 of the last visible position. Inside the range it smooth-scrolls
     * by the child's bottom minus the list's bottom, for example 1500 − 1400 = 100 px. Below the
     * range it smooth-scrolls within one item (last 20, target 21) and jumps otherwise (target
     * 40).
     */
    protected void scrollMessageTo(final int scrollPos) {
        int firstV = messageList.getChildLayoutPosition(messageList.getChildAt(0));
        int lastV = messageList.getChildLayoutPosition(messageList.getChildAt(messageList.getChildCount() - 1));
        int cc = messageList.getChildCount();
        LinearLayoutManager lm = (LinearLayoutManager) messageList.getLayoutManager();
        int ll = lm.findLastVisibleItemPosition();
        int lcl = lm.findLastCompletelyVisibleItemPosition();

        Logger.i("BaseChatActivity", "check first:" + firstV + ",last:" + lastV + ",to:" + scrollTargetPos + ",scroll:" +
                ",lmlp:" + ll + ",lmclp:" + lcl + ",child count:" + cc + ",item count:" + messageAdapter.getItemCount() +
                ",c-to:" + scrollPos);
        // NO_POSITION as the target, or at either end of the visible range, does nothing.
        if (scrollPos == RecyclerView.NO_POSITION || firstV == RecyclerView.NO_POSITION || lastV ==
                RecyclerView.NO_POSITION) {
            Logger.w("BaseChatActivity", "illegal state do not need refresh position");
            return;
        }

        if (scrollPos < firstV) {
            if (Math.abs(scrollPos - lastV) < 2) {
                messageList.smoothScrollToPosition(scrollPos);
            } else {
                messageList.scrollToPosition(scrollPos);
            }
            return;
        }
        if (scrollPos <= lastV) {
            int childIndex = scrollPos - firstV;
            if (childIndex < 0 || childIndex >= cc) {
                return;
            }
            View child = messageList.getChildAt(childIndex);
            if (null == child) {
                Logger.w("BaseChatActivity", "child view is null maybe should check");
            } else {
                int top = child.getTop();
                int bottom = child.getBottom();
                int height = child.getHeight();
                Logger.i("BaseChatActivity", "check child view bottom:" + bottom + "," + messageList.getBottom() + ",child top:" + top + ",c-h:" + height);

                int offset = -messageList.getBottom() + bottom;
                messageList.smoothScrollBy(0, offset);
            }

        } else {
            if (Math.abs(scrollPos - lastV) < 2) {
                messageList.smoothScrollToPosition(scrollPos);
            } else {
                messageList.scrollToPosition(scrollPos);
            }
            this.scrollTargetPos = scrollPos;
        }
    }

    @Override
    public int firstMessageItemFromTop() {
        // The pixel top of the first attached child, or 0 with none.
        return messageList.getChildCount() > 0 ? messageList.getChildAt(0).getTop() : 0;
    }


    /**
     * Returns null for a negative index or one past the last attached child.
     */
    @Override
    public View getChildView(int index) {
        return null != messageList && index >= 0 && index <= (messageList.getChildCount() - 1) ? messageList.getChildAt(index)
                : null;
    }

    /**
     * Registered from onCreate to onDestroy. A removed contact closes its single chat, and a key
     * status update refreshes the view. Closing system dialogs or turning the screen off closes
     * the screen when startMode and auto-close are both on. Plugging or unplugging a headset
     * reroutes audio that is playing.
     */
    private class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.rosterDeletedAction.equals(action)) {
                String user = intent.getStringExtra("aim_user");
                Logger.d("BaseChatActivity", "modify user key,jid:" + user);
                if ("single".equals(chatType)
                        && user.equals(getChatWith())) {
                    finish();
                }
            } else if (Constants.abkeyStatusUpdateAction.equals(action)) {
                Logger.e("BaseChatActivity", "refreshViewOnAUKeyStatusChange");
                refreshView();
            } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action) || Intent.ACTION_SCREEN_OFF.equals(action)) {//close the security window
                if (startMode) {
                    if (AppConfigManager.getInstance().isSecurityAutoClose()) {
                        finish();
                    }
                }
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {//拔插耳机
                if (intent.hasExtra("state")) {
                    int state = intent.getIntExtra("state", 0);
                    // state 1 is plugged in and 0 unplugged; an intent without "state" is ignored.
                    if (state == 1) {  //耳机接入
                        audioPlayChangeToHeadset();
                    } else if (state == 0) {   //耳机拔出
                        // Unplugging switches playback to the speaker.
                        switchToSpeaker();
                    }
                }
            }
        }
    }

    private BroadcastReceiver statusReceiver = new StatusReceiver();
    private BroadcastReceiver messageReceiver = new MessageReceiver();

    /**
     * True between onPause and onResume.
     */
    private boolean paused = false;

    protected String willPositionMsgId = null;
    /**
     * One of "never_burn", "burn_after_read" or "antiShot". The senders and buildMenuItems read
     * it, and the burn switch and popup change it.
     */
    protected String destroyMode = "never_burn";
    /**
     * Animation lengths in milliseconds: 300 for the popup entrance and 100 for the chosen icon.
     */
    long rotateDuration = 300L;
    long burnAnimDuration = 100L;


    /**
     * Both dispose helpers skip a null or already disposed observer, so repeated calls do nothing
     * extra.
     */
    protected void disposeSessionObserver() {
        if (sessionObserver != null && !sessionObserver.isDisposed()) {
            sessionObserver.dispose();
        }
    }

    protected void disposeTimerObserver() {
        if (timerObserver != null && !timerObserver.isDisposed()) {
            timerObserver.dispose();
        }
    }

    public List<ChatMessage> getAllImageMessage() {
        return chatPresenter.getAllImageMessage();
    }

    @Override
    public MessageListAdapter getAdapter() {
        return messageAdapter;
    }

    /**
     * A key disconnect refreshes the key icon.
     */
    public void onEventMainThread(AbKeyDisconnectedEvent event) {
        updateAKeyIcon();
    }

    /**
     * Appends the sent message to the presenter pool and, when asked, scrolls to the last adapter
     * item.
     */
    public void handleMsgPoolAfterSend(ChatMessage message, boolean positionToEnd) {
        chatPresenter.handleMsgPoolAfterSend(message);
        if (positionToEnd) {
            positioningMessageListView(messageAdapter.getItemCount() - 1, true, 0);
        }
    }

    public void onEventMainThread(SessionMessagesFetchedEvent event) {
        Logger.i("BaseChatActivity", "recv one pre load finish event:" + event.sessionId);
        SessionInfo sessionInfo = chatPresenter.getSessionInfo();
        if (sessionInfo == null) {
            Logger.w("BaseChatActivity", "session info is null");
        } else {
            // Only prefetch results for the current session are used.
            if (!sessionInfo.getSessionId().equals(event.sessionId)) {
                Logger.w("BaseChatActivity", "not current session,cur:" + sessionInfo.getSessionId() + ",event-s-id:" + event.sessionId);
                return;
            }
            // They trigger the same load as an upward drag over the current visible range.
            chatPresenter.handleUpDragEvent(getFirstVisibleItemPosition(), getLastVisibleItemPosition());
        }
    }

}
