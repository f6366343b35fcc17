/*
 * Runs the group chat screen. It loads the group's record through a GroupChatRecordPresenter,
 * binds the message list adapter and its click handlers, and sends text, files, images and video
 * from the input bar within the group's speaking limits. Group state arrives three ways: a
 * broadcast receiver registered in onResume, EventBus handlers, and presenter callbacks through
 * AtMessageView. Each path re-reads groupInfo and redraws the input bar, the title or the list.
 * The display filters (attention mode, special attention, watching one member) live in fields that
 * refreshMessages pushes into the presenter before each reload from the database. @ mentions are
 * image spans in the input box whose drawables map back to group users, and an unsent draft is
 * saved to TempMessageCache in onPause and restored during setup.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.event.BurnAfterReadEvent;
import ak.event.ConsumeMessageEvent;
import ak.event.GroupInfoUpdateEvent;
import ak.event.GroupMemberKickedEvent;
import ak.event.GroupMemberPermissionEvent;
import ak.event.GroupRefreshEvent;
import ak.event.GroupRemoteDestroyEvent;
import ak.event.GroupStateEvent;
import ak.event.MessageRemovedEvent;
import ak.event.MessagesDeletedEvent;
import ak.event.ReportMessageEvent;
import ak.event.ResultHintEvent;
import ak.event.SessionRemovedEvent;
import ak.event.SpecialAttentionResultEvent;
import ak.event.TransferResultEvent;
import ak.event.UserInfoChangedEvent;
import app.im.AppContext;
import app.im.Constants;
import app.im.R;
import ak.im.listener.MessageClickListener;
import app.im.module.AKStrException;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.GroupUser;
import app.im.module.IMMessage;
import app.im.module.MenuItem;
import app.im.module.ProgressItem;
import app.im.module.SessionInfo;
import app.im.module.TempMessageCache;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.AvatarManager;
import app.im.sdk.manager.FileDownloadManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.SessionManager;
import ak.im.task.DeleteMessagesTask;
import ak.im.task.DownloadAudioTask;
import ak.im.task.ImageLoadTask;
import app.im.ui.view.ChatUtilGridView;
import app.im.ui.view.MaxHeightListView;
import app.im.ui.view.MenuAdapter;
import app.im.ui.view.MessageListAdapter;
import app.im.ui.view.TextDrawable;
import ak.im.ui.view.contract.AtMessageView;
import app.utils.AKeyChatUtils;
import app.utils.BitmapUtils;
import app.utils.ConvertUtils;
import app.utils.FaceConversionUtil;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.presenter.impl.GroupChatRecordPresenter;
import ak.rx.BaseObserver;
import ak.view.ConfirmDialog;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;

import de.greenrobot.event.EventBus;
import io.github.rockerhieu.emojicon.EmojiconTextView;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.pjsip.pjsua2.app.VoIpManager;

public class GroupChatActivity extends BaseChatActivity implements AtMessageView {
    private static final String TAG = "GroupChatActivity";
    /**
     * Holds the subscription of the current consumeAtMessage call. A new call disposes it, and
     * onDestroy disposes it and sets it to null.
     */
    protected BaseObserver<String> atMessageObserver;
    /**
     * Number of lines the collapsed blackboard body shows. It is 2 normally and drops to 1 when
     * the blackboard title wraps.
     */
    private int blackboardMinLines = 2;
    /**
     * Collapsed body text: the content cut to blackboardMinLines lines with "..." appended, or the
     * full content when it already fits.
     */
    private CharSequence blackboardShortText;
    private int blackboardLineCount;
    private SpannableString blackboardContent;
    private GroupChatRecordPresenter groupPresenter;
    /**
     * Last only-owner-voice and only-audio flags seen by refreshMode. Both start false, so
     * refreshMode acts only once a group flag differs from these.
     */
    private boolean lastOnlyOwnerVoice = false;
    private boolean lastOnlyAudio = false;
    /**
     * Set in onDestroy and read when a file-pick result (request 13) arrives, so the activity
     * finishes after sending if it was already torn down.
     */
    private boolean onDestroyed = false;
    /**
     * Session id of the message being deleted from the long-press menu. It is filled just before
     * DeleteMessagesTask is created.
     */
    private String sessionId;
    private boolean paused = false;
    private ChatMessage pendingAtMessage = null;
    private TextView blackboardTitleText;
    private ImageView specialAttentionImg;
    private EmojiconTextView blackboardText;
    private View blackboardView;
    /**
     * Image URI being sent by the image-pick result paths. It is reset to null after each image is
     * handled.
     */
    private Uri capturedImageUri;
    /**
     * Only refreshGroupInfoAction for this group is handled. refreshGroupListAction is also in the
     * filter but falls through with no effect. The group is looked up again by simple name, and a
     * null result is treated as the group no longer existing for this user, so the screen closes.
     */
    private BroadcastReceiver groupChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.refreshGroupInfoAction.equals(action)) {
                String groupName = intent.getStringExtra("aim_group");
                if (groupName != null && groupName.equals(getChatWith())) {
                    String simpleName = GroupManager.getInstance().getSimpleNameByGroupname(getChatWith());
                    groupInfo = GroupManager.getInstance().getGroupbySimplename(simpleName);
                    if (groupInfo == null) {
                        Logger.i(TAG, "group is destroyed or I have been kicked, so close the chat view");
                        finish();
                    } else { // 踢掉群成员刷新消息列表
                        //如果只看的成员已不在群里，退出只看某人模式
                        if (groupInfo.getMemberByJID(watchFilter) == null) {
                            watchFilter = null;
                            applyWatchFilter(watchFilter);
                            updateTitleText();
                        }
                        Logger.w(TAG, "refresh msg list for kicking something");
                        showAllPooledMessages(false);

                        if (!(userInfoName.getText().equals(groupInfo.getNickName()))) {
                            userInfoName.setText(groupInfo.getNickName());
                        }
                        // refreshMode redraws the input bar only when the only-owner-voice or
                        // only-audio flag changed since it last ran.
                        refreshMode();
                    }
                } else {
                    Logger.w(TAG, "rabbish ignore,groupName:" + groupName);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception while inflating or wiring the screen closes it instead of leaving a
        // half-built chat view.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.chat);
            setupScreen();
        } catch (Exception e) {
            Logger.d(TAG, "GroupChatActivity onCreate");
            e.printStackTrace();
            finish();
        }
    }

    private void setupScreen() {
        bindViews();
        setupListeners();
    }

    private void bindViews() {
        initViews();
        attentionImg = (ImageView) findViewById(R.id.blackboard_switch_img);
        specialAttentionImg = (ImageView) findViewById(R.id.speicial_attention_img);
        blackboardText = (EmojiconTextView) findViewById(R.id.somebody_at_you);
        blackboardView = findViewById(R.id.rl_blackboard);

        // groupInfo is tested right after initViews. When it is null the activity finishes and no
        // presenter is created.
        if (groupInfo == null) {
            Logger.w(TAG, "group is null finish activity");
            finish();
        } else {
            // The same object serves as chatPresenter and groupPresenter. The cast copy gives
            // group-only calls such as checkAtMessage, and pendingUid passes on the message id the
            // screen should position on.
            chatPresenter = new GroupChatRecordPresenter(this, this, getIBaseActivity(), groupInfo);
            groupPresenter = (GroupChatRecordPresenter) chatPresenter;
            groupPresenter.pendingUid = willPositionMsgId;
        }
    }

    /**
     * Wires every input-bar and title-bar control, fills the add-more grid, restores any saved
     * draft and ends with a first refreshMessages(true) load. It therefore needs the presenter
     * that bindViews creates.
     */
    private void setupListeners() {
        initChatView();
        //设置光标在编辑框文字的后面并显示文字。
        String chat = inputEdit.getText().toString();
        inputEdit.setSelection(chat.length(), chat.length());
        inputEdit.setText(chat);
        bindBurnModeClick(destroyButton);

        //显示注意力模式切换图标和事件处理
        attentionImg.setVisibility(View.VISIBLE);
        attentionImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // attentionMode toggles between the empty string and "attention". Any other value
                // is left as it is but still triggers the refresh. The input bar is rebuilt
                // because buildInputFlags sets bit 0x1000 only in attention mode, for groups that
                // forbid the blackboard.
                if ("".equals(attentionMode)) {
                    setAttentionMode(true);
                    showToast(getResources().getString(R.string.attention_msg_mode));
                } else if ("attention".equals(attentionMode)) {
                    setAttentionMode(false);
                    showToast(getResources().getString(R.string.general_msg_mode));
                }

                boolean isGroupAdminChat = groupInfo.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
                faceLayout.refreshInputBar(buildInputFlags(), isGroupAdminChat);
                refreshMessages(true);
            }
        });

        //显示特别关注模式切换图标和事件处理
        specialAttentionImg.setVisibility(View.VISIBLE);
        specialAttentionImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (groupInfo != null) {
                    // Turning special attention on needs a non-empty attention list. With a null
                    // or empty list the mode goes back to "spec_attn_off" and only a toast is
                    // shown. Switching either way clears watchFilter, so the reload shows the
                    // special-attention view instead of a single member.
                    if ("spec_attn_off".equals(specialAttentionMode)) {
                        Logger.i(TAG, "off-br");
                        specialAttentionMode = "spec_attn_on";
                        JSONArray jsonArray = groupInfo.getmAttentionList();
                        if (jsonArray == null || 0 == jsonArray.size()) {
                            showToast(getString(R.string.no_special_atten_mem));
                            specialAttentionMode = "spec_attn_off";
                        } else {
                            watchFilter = null;
                            specialAttentionImg.setImageResource(R.drawable.special_attention_image);
                            refreshMessages(true);
                        }
                    } else if ("spec_attn_on".equals(specialAttentionMode)) {
                        Logger.i(TAG, "on-br");
                        specialAttentionMode = "spec_attn_off";
                        specialAttentionImg.setImageResource(R.drawable.un_focus);
                        watchFilter = null;
                        refreshMessages(true);
                    }
                }
            }
        });

        //显示管理附件图标和事件监听
        attachManageImg.setVisibility(View.VISIBLE);
        attachManageImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Attachment management opens only in security mode. The extras mark it as a group
                // session for this group.
                if (!AKeyManager.isSecurity()) {
                    showToast(getString(R.string.no_sec_mode_forbidden_check_attach));
                } else {
                    Intent intent = new Intent();
                    intent.setClass(context, AttachManageActivity.class);
                    intent.putExtra("session_type", "session_groupchat");
                    intent.putExtra("aim_group", groupInfo.getName());
                    intent.putExtra("isOwnerOrManager", "members");
                    intent.putExtra("operation", "cap4management");
                    startActivity(intent);
                }
            }
        });

        akeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSecurityMode();
            }
        });

        //返回按钮事件
        titleBackText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //只看某人模式下，返回则退出该模式
                if (hasWatchFilter()) {
                    watchFilter = null;
                    updateTitleText();
                    refreshMessages(true);
                } else {
                    getIBaseActivity().closeInput();
                    finish();
                }
            }
        });

        //群消息界面的群组信息导航按钮
        userInfoImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("aim_group", getChatWith());
                intent.setClass(GroupChatActivity.this, GroupInfoActivity.class);
                startActivity(intent);
            }
        });

        // 按下录音按钮时禁用侧滑返回
        voiceRecordBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Swipe-back is turned off on any touch of the record button. Returning false lets
                // the button's own touch handling still run.
                setSwipeBackEnable(false);
                return false;
            }
        });
        findViewById(R.id.chat_voice_btn).setOnClickListener(new View.OnClickListener() {
                                                                 @Override
                                                                 public void onClick(View v) {
                                                                     // Voice is refused outside security mode. Otherwise
                                                                     // the keyboard and the face and add-more panels
                                                                     // close, then the record button's visibility flips.
                                                                     // Showing the button also broadcasts
                                                                     // positioningMsgListViewAction.
                                                                     if (!AKeyManager.isSecurity()) {
                                                                         showToast(getString(R.string.no_sec_mode_forbidden_send_msg));
                                                                     } else {
                                                                         getIBaseActivity().closeInput();
                                                                         faceLayout.hideFaceView();
                                                                         faceLayout.hideAddMoreView();
                                                                         // 切换语音面板
                                                                         if (voiceRecordBtn.getVisibility() == View.VISIBLE) {
                                                                             voiceRecordBtn.setVisibility(View.GONE);
                                                                         } else {
                                                                             voiceRecordBtn.setVisibility(View.VISIBLE);
                                                                             Intent intent = new Intent(Constants.positioningMsgListViewAction);
                                                                             context.sendBroadcast(intent);
                                                                         }
                                                                     }
                                                                 }
                                                             }
        );

        //图片选择
        imageSmlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AKeyChatUtils.startSelectImageActivity(getIBaseActivity(), null);
            }
        });

        //照相
        photoSmlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });

        //视频
        videoSmlBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AKeyChatUtils.startVideoRecord(GroupChatActivity.this);
            }
        });

        //输入信息扩展操作界面
        inputEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On finger-up the soft keyboard is requested and the three panels close.
                // Returning false keeps the EditText's normal touch handling, such as placing the
                // cursor.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Logger.d(TAG, "touch message input edit text");
                    inputMethodManager.showSoftInput(inputEdit, InputMethodManager.SHOW_IMPLICIT);

                    faceLayout.hideFaceView();
                    faceLayout.hideAddMoreView();
                    faceLayout.hideVoiceView();
                }
                return false;
            }
        });

        //关闭提示提醒有人@自己的信息
        findViewById(R.id.iv_close_blackboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button's tag holds the @ message the blackboard is showing, set by
                // generateAtTextView. Passing true marks only that one message as handled.
                ChatMessage msg = (ChatMessage) v.getTag();
                consumeAtMessage(msg, true);
            }
        });

        replyDelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reply bar's tag is the message being quoted. Clearing it makes the next send
                // an ordinary message.
                replyView.setVisibility(View.GONE);
                replyView.setTag(null);
            }
        });

        //消息发送
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending needs security mode and text that is not blank after trimming.
                if (!AKeyManager.isSecurity()) {
                    Logger.w(TAG, "normal mode ,forbidden send msg");
                    showToast(getString(R.string.no_sec_mode_forbidden_send_msg));
                } else {
                    String shouldSendString = inputEdit.getText().toString();
                    if (TextUtils.isEmpty(shouldSendString.trim())) {
                        showToast(getString(R.string.can_not_send_empty));
                    } else {
                        try {
                            // keepAtUsers serves here as the loop flag and stays true while more
                            // than 1000 chars remain. attentionMode is read once, so every chunk
                            // of one send carries the same mode. The quoted message is re-read
                            // from replyView's tag on each pass, so each chunk goes out as a reply
                            // to it.
                            keepAtUsers = true;
                            String messageAttentionMode = attentionMode;
                            //超过1000字时分段发送，不拆开表情字符
                            while (keepAtUsers) {
                                ChatMessage referenceMessage = null;
                                if (replyView.getTag() != null) {
                                    referenceMessage = (ChatMessage) replyView.getTag();
                                }
                                // A remainder of 1000 chars or fewer is the final chunk and ends
                                // the loop.
                                if (shouldSendString.length() <= 1000) {
                                    keepAtUsers = false;
                                    if (referenceMessage != null) {
                                        sendTextMessage(shouldSendString, referenceMessage, destroyMode, true, messageAttentionMode);
                                    } else {
                                        sendText(shouldSendString, destroyMode, true, messageAttentionMode);
                                    }
                                } else {
                                    // lengthDiff is the number StringUtils2.string2Asii returns
                                    // for chars 996–999, and it picks the cut point. When it is 4
                                    // the cut is at 1000, unless char 999 is the UTF-16 high
                                    // surrogate 0xD83D or 0xD83C that starts many emoji; then the
                                    // cut moves to 999 so the surrogate pair stays in one chunk.
                                    // For any other value the cut is at 996 + lengthDiff.
                                    int lengthDiff = StringUtils2.string2Asii(shouldSendString.substring(996, 1000));
                                    if (lengthDiff == 4) {
                                        String unicodeString = StringUtils2.string2Unicode(shouldSendString.substring(999, 1000));
                                        if ("d83d".equals(unicodeString) || "d83c".equals(unicodeString)) {
                                            if (referenceMessage != null) {
                                                sendTextMessage(shouldSendString.substring(0, 999), referenceMessage, destroyMode, true, messageAttentionMode);
                                                shouldSendString = shouldSendString.substring(999, shouldSendString.length());
                                            } else {
                                                sendText(shouldSendString.substring(0, 999), destroyMode, true, messageAttentionMode);
                                                shouldSendString = shouldSendString.substring(999, shouldSendString.length());
                                            }
                                        } else {
                                            if (referenceMessage != null) {
                                                // Example: with lengthDiff 4 and no surrogate at
                                                // each cut, a 2500-char text goes out over three
                                                // passes as 1000, 1000 and 500 chars.
                                                sendTextMessage(shouldSendString.substring(0, 1000), referenceMessage, destroyMode, true, messageAttentionMode);
                                                shouldSendString = shouldSendString.substring(1000, shouldSendString.length());
                                            } else {
                                                sendText(shouldSendString.substring(0, 1000), destroyMode, true, messageAttentionMode);
                                                shouldSendString = shouldSendString.substring(1000, shouldSendString.length());
                                            }
                                        }
                                    } else {
                                        if (referenceMessage != null) {
                                            sendTextMessage(shouldSendString.substring(0, 996 + lengthDiff), referenceMessage, destroyMode, true, messageAttentionMode);
                                            shouldSendString = shouldSendString.substring(996 + lengthDiff, shouldSendString.length());
                                        } else {
                                            sendText(shouldSendString.substring(0, 996 + lengthDiff), destroyMode, true, messageAttentionMode);
                                            shouldSendString = shouldSendString.substring(996 + lengthDiff, shouldSendString.length());
                                        }
                                    }
                                    // In "antiShot" mode only the first chunk is sent. The toast
                                    // warns about the length limit and the loop ends. The box is
                                    // cleared below, so the rest of the text is not sent.
                                    if ("antiShot".equals(destroyMode)) {
                                        Toast.makeText(
                                                getContext(), getResources().getString(R.string.noshot_limit4words),
                                                Toast.LENGTH_SHORT).show();
                                        keepAtUsers = false;
                                    }
                                }
                            }
                            // After a full send the draft, its burn mode and its @ list are
                            // dropped from TempMessageCache, so they are not restored when the
                            // chat is reopened.
                            inputEdit.setText("");
                            TempMessageCache.getInstance().getTempSaveMapList().remove(getChatWith());
                            TempMessageCache.getInstance().getTempSaveForBurnList().remove(getChatWith());
                            TempMessageCache.getInstance().getTempSaveForAtMessageUserList().remove(getChatWith());
                            if (replyView.getTag() != null) {
                                replyView.setTag(null);
                                replyView.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            // On failure, the text still unsent at that moment goes back in the
                            // box. Because shouldSendString is reassigned after each chunk, that
                            // is the remaining part, not the whole input. The quote is dropped as
                            // well.
                            showToast(getResources().getString(R.string.send_message_failure));
                            e.printStackTrace();
                            inputEdit.setText(shouldSendString);
                            if (replyView.getTag() != null) {
                                replyView.setTag(null);
                                replyView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        });

        // The grid gets a video-call entry only when VoIpManager reports MCU video support. Voice
        // call, vote and opGroupReview are always added, in that order.
        ChatUtilGridView addOperationView = (ChatUtilGridView) findViewById(R.id.ll_add_operation);
        addOperationView.prepare(getIBaseActivity(), getChannelWith(), chatType);

        ArrayList<Integer> opTypes = new ArrayList<Integer>();
        if (VoIpManager.getInstance().isSupportVideoMcu()) {
            opTypes.add(ChatUtilGridView.opVideoCall);
        }
        opTypes.add(ChatUtilGridView.opVoiceCall);
        opTypes.add(ChatUtilGridView.opGroupVote);
        opTypes.add(ChatUtilGridView.opGroupReview);
        addOperationView.addSomeOP(opTypes);

        // watchFilter comes from the launching intent, so a caller can open the chat already
        // showing one member's messages.
        watchFilter = getIntent().getStringExtra("watch_sb_msg_key");
        // Restores a draft saved by onPause. The burn mode and the @ user list are restored only
        // together with saved text. The removes in the null branches make sure no stale entry
        // stays keyed to this group.
        CharSequence tempContent = TempMessageCache.getInstance().getTempSaveMapList().get(getChatWith());
        if (tempContent != null) {
            inputEdit.setText(tempContent);
            inputEdit.setSelection(tempContent.length(), tempContent.length());
            String burnMode = TempMessageCache.getInstance().getTempSaveForBurnList().get(getChatWith());
            if (burnMode != null) {
                destroyMode = burnMode;
                setSwithImg(destroyButton);
            } else {
                TempMessageCache.getInstance().getTempSaveForBurnList().remove(getChatWith());
            }

            List<User> atTempList = (List<User>) TempMessageCache.getInstance().getTempSaveForAtMessageUserList().get(getChatWith());
            if (atTempList != null) {
                atUsers = (ArrayList<User>) atTempList;
            } else {
                TempMessageCache.getInstance().getTempSaveForAtMessageUserList().remove(getChatWith());
            }
        } else {
            TempMessageCache.getInstance().getTempSaveMapList().remove(getChatWith());
        }
        // The @ watcher is attached after the draft is put back, so restoring a draft that
        // contains '@' does not open the member picker.
        inputEdit.addTextChangedListener(atTextWatcher);
        bindFastDownListener();
        initTopic();

        refreshMessages(true);
    }

    /**
     * Drawable behind an @ mention span. userName lets refreshAtUsers map a span in the input text
     * back to a group user.
     */
    class AtMentionDrawable extends TextDrawable {
        String userName;

        public AtMentionDrawable(Context context, String user) {
            super(context);
            userName = user;
        }
    }

    /**
     * True while the @ picker (request 23) is open, so an '@' typed or reinserted meanwhile does
     * not start a second picker. onActivityResult resets it for every outcome of request 23.
     */
    private boolean selectingAtUser = false;
    private TextWatcher atTextWatcher = new TextWatcher() {
        // Becomes true the first time the text contains '@' and is never reset. From then on every
        // text change rebuilds atUsers from the spans.
        boolean atTyped;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //如果最后字符是@符号，并且之前不是@出发而来,弹出@人界面
            if (start < s.length() && s.charAt(start) == '@' && count == 1 && !selectingAtUser) {
                selectingAtUser = true;
                Intent intent = new Intent();
                intent.setClass(context, UserListActivity.class);
                intent.putExtra("purpose", "select_a_user_at");
                intent.putStringArrayListExtra("forbidden_list", StringUtils2.getUserNameListByUserList(atUsers));
                intent.putExtra("aim_group", groupInfo.getSimpleName());
                startActivityForResult(intent, 23);
            }
            //如果编辑框里有@符号，则更新atUsers成员
            if (atTyped) {
                refreshAtUsers(s);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Logger.i(TAG, "check changed:" + start + ",count:" + count + ",s" + s);
        }

        @Override
        public void afterTextChanged(Editable s) {
            //如果编辑框里有@人,赋成true
            if (s.toString().contains("@")) {
                atTyped = true;
            }
        }
    };

    /**
     * Long press on a message opens its action menu. The 500 ms check skips presses right after a
     * preview was opened (lastPreviewOpenTime), or a fast double press.
     */
    View.OnLongClickListener messageLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View v) {
            if (System.currentTimeMillis() - lastPreviewOpenTime < 500L) {
                Logger.w(TAG, "frenquently long click ignore");
                return true;
            }
            // Article items carry an ArticleMsgInfo tag, so the ChatMessage is taken from the
            // parent view's tag instead.
            Object tag = v.getTag();
            if (tag instanceof IMMessage.ArticleMsgInfo) {
                View par = (View) v.getParent();
                tag = par.getTag();
            }
            final long startTime = System.currentTimeMillis();
            final ChatMessage chatMessage = (ChatMessage) tag;
            // The menu is built from two observables that run one after the other on the io
            // scheduler. The first emission creates the adapter and shows the dialog. Each later
            // emission, such as the image-specific items, is appended to that same adapter.
            Observable.concat(buildMenuItems(chatMessage), buildImageMenuItems(chatMessage)).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<ArrayList<MenuItem>>() {
                MenuAdapter adapter;

                @Override
                public void onNext(ArrayList<MenuItem> arrayLists) {
                    Logger.i(TAG, "check time:" + (System.currentTimeMillis() - startTime));
                    if (adapter == null) {
                        adapter = new MenuAdapter(context, arrayLists);


                        ListView lv = new MaxHeightListView(context);
                        lv.setOverScrollMode(View.OVER_SCROLL_NEVER);
                        lv.setAdapter(adapter);
                        lv.setDividerHeight(0);

                        ConfirmDialog cd = new ConfirmDialog(context).setContentView(lv).setViewWidth(236)
                                .setCanceledOnTouchOutside(true);

                        lv.setOnItemClickListener((parent, view, position, id) -> {

                            // The menu item comes from the row view's tag. An opType of -1 does
                            // nothing and leaves the dialog open; any other value dismisses the
                            // dialog first. Branches: 0 quote, 1 forwardMessage, 2 copy, 3
                            // forward, 4 delete, 5 remote destroy, 6 watch sender, 7 special
                            // attention, 8 save as, 9 kick, 10 report, 12 transmitToAKCloud, 13 QR
                            // code.
                            final MenuItem temp = (MenuItem) view.getTag();
                            int opType = temp.getmOpType();

                            Logger.i(TAG, "which it:" + position);
                            if (opType != -1) {
                                cd.dismiss();

                                if (opType == 0) { // 引用回复
                                    //只允许管理员说话,并且自己不是管理员时
                                    if (groupInfo.isOnlyOwnerVoice() && !groupInfo.isOwnerOrManager(AppConfigManager.getInstance().getUsername())) {
                                        Logger.i(TAG, "reply msg,but only owner voice");
                                    } else {
                                        chatPresenter.jumpToMessageListBottom();
                                        replyView.setVisibility(View.VISIBLE);
                                        if (chatMessage.getType().equals("image")
                                                || chatMessage.getType().equals("video")) {
                                            replyPicShow.setVisibility(View.VISIBLE);
                                            replyPicShow.setImageBitmap(null);
                                            ImageLoadTask.displayRefImageBeforeSend(chatMessage, replyPicShow);
                                            if (chatMessage.getType().equals("image")) {
                                                replyContent.setText(getResources().getString(R.string.ref_get_a_picture));
                                            } else if (chatMessage.getType().equals("video")) {
                                                replyContent.setText(getResources().getString(R.string.ref_get_a_video));
                                            }
                                        } else {
                                            replyPicShow.setVisibility(View.GONE);
                                            if (chatMessage.getType().equals("audio")) {
                                                replyContent.setText(getResources().getString(R.string.ref_get_a_voice));
                                            } else if (chatMessage.getType().equals("file")) {
                                                replyContent.setText(getResources().getString(R.string.ref_get_a_file));
                                            } else if (chatMessage.getType().equals("card")) {
                                                replyContent.setText(getResources().getString(R.string.ref_get_a_card));
                                            } else if (chatMessage.getType().equals("muc_vote")) {
                                                replyContent.setText(getResources().getString(R.string.ref_get_a_vote));
                                            } else { // 其他按文本显示
                                                SpannableString expressionSpannableString =
                                                        FaceConversionUtil.getExpressionString(context, chatMessage.getContent(), 40);
                                                replyContent.setText(expressionSpannableString);
                                            }
                                        }
                                        if (groupInfo.getMemberByJID(chatMessage.getFrom()) != null) {
                                            GroupUser user = groupInfo.getMemberByJID(chatMessage.getFrom());
                                            if (user != null) {
                                                replyName.setText(user.getDisplayName());
                                            }
                                        }
                                        replyView.setTag(chatMessage);
                                    }
                                } else if (2 == opType) {
                                    String text = chatMessage.getContent();
                                    copyToClipboard(text);
                                } else if (3 == opType) {

                                    // pendingMessage is kept because forwarding returns through
                                    // request code 20, where handleSelectUsers needs it.
                                    pendingMessage = chatMessage;
                                    if (canForward(pendingMessage, true)) {
                                        Logger.i(TAG, "translate msg:" + pendingMessage.toString());
                                        AKeyChatUtils.prepareForTransmit(GroupChatActivity.this, chatMessage);
                                    }
                                } else if (4 == opType) {
                                    Logger.d(TAG, "remove,hide message id " + chatMessage.getUniqueId());
                                    if ("audio".equals(chatMessage.getType())) {
                                        stopAudioPlay();
                                    }

                                    // The session id comes from the existing session. One is
                                    // generated when there is no session or its id is empty.
                                    SessionInfo session = SessionManager.getInstance().getAKSession(chatMessage.getWith());
                                    if (session == null || TextUtils.isEmpty(session.getSessionId())) {
                                        sessionId = SessionManager.getInstance().generateSessionID(chatMessage.getWith());
                                    } else {
                                        sessionId = session.getSessionId();
                                    }

                                    // A sequence number below 1 is refreshed from the stored copy.
                                    // If it is still below 1, the message is deleted locally:
                                    // history row, attachment, session last-message and list
                                    // entry. Otherwise deletion by sequence number goes through
                                    // DeleteMessagesTask.
                                    if (chatMessage.getmSeqNO() < 1) {
                                        ChatMessage msg = MessageManager.getInstance().getOneMessageByUniqueId(chatMessage.getUniqueId());
                                        if (msg != null) {
                                            chatMessage.setmSeqNO(msg.getmSeqNO());
                                        }
                                    }

                                    List<Long> deleteList = new ArrayList<>();
                                    deleteList.add(chatMessage.getmSeqNO());
                                    Logger.i(TAG, "delete-singleChatMsg,session id:" + sessionId + ",seqNo:" + chatMessage.getmSeqNO());
                                    if (chatMessage.getmSeqNO() < 1) {
                                        MessageManager.getInstance().delChatHisById(chatMessage.getId());
                                        MessageManager.getInstance().deleteChatMessageAttachment(chatMessage);
                                        SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(chatMessage);
                                        chatPresenter.removeMessage(chatMessage);

                                    } else {
                                        DeleteMessagesTask deleteMessagesTask = new DeleteMessagesTask(GroupChatActivity.this, sessionId, deleteList);
                                        deleteMessagesTask.execute("DelSingleChatMsg");
                                    }

                                } else if (5 == opType) { // 自毁操作
                                    Logger.d(TAG, "destroy,hide message id " + chatMessage.getUniqueId());
                                    // The message is marked "on_destroy" and added to
                                    // MessageManager's destroy set before anything else, and audio
                                    // playback is stopped for audio messages. Burn-after-read
                                    // messages are hidden and announced with BurnAfterReadEvent.
                                    // Others get their stored status updated and their row
                                    // redrawn. The remoteDestroyAction broadcast carries the
                                    // message itself.
                                    chatMessage.setStatus("on_destroy");

                                    String chatMessageUniqueId = chatMessage.getUniqueId();
                                    //在自毁列表里增加该消息
                                    MessageManager.addInDestroy(chatMessageUniqueId);

                                    //停止或取消音频播放
                                    if ("audio".equals(chatMessage.getType())) {
                                        stopAudioPlay();
                                    }

                                    //更新视图
                                    if ("burn_after_read".equals(chatMessage.getDestroy())) {
                                        MessageManager.getInstance().hideMessageByUniqueId(chatMessageUniqueId);
                                        EventBus.getDefault().post(new BurnAfterReadEvent(chatMessage));
                                    } else {
                                        MessageManager.getInstance().updateStatusByUniqueId(chatMessageUniqueId, "on_destroy");
                                        chatPresenter.updateOneMessage(chatMessage);
                                    }

                                    //发送远程销毁命令
                                    Intent mIntent = new Intent();
                                    mIntent.setAction(Constants.remoteDestroyAction);
                                    mIntent.putExtra("immessage.remotedestroy.key.message", chatMessage);
                                    sendBroadcast(mIntent);
                                } else if (1 == opType) {
                                    Logger.i(TAG, "translate general msg to attention msg");
                                    forwardMessage(chatMessage);
                                } else if (6 == opType) {//只看某人消息
                                    Logger.i(TAG, "only sb  msg");
                                    // Watch mode starts only if the sender is still a group
                                    // member. Otherwise the filter is reset and a toast shown.
                                    watchFilter = chatMessage.getFrom();
                                    if (groupInfo != null && groupInfo.getMemberByJID(watchFilter) != null) {
                                        refreshMessages(true);
                                    } else {
                                        watchFilter = null;
                                        showToast(getString(R.string.not_in_group));
                                    }
                                } else if (7 == opType) {
                                    //特别关注该人的消息
                                    Logger.i(TAG, "specail atttention");
                                    // The action is chosen by comparing the item's label with the
                                    // add and cancel strings. The member name is the part of the
                                    // sender JID before '@'. The ResultHintEvent and
                                    // SpecialAttentionResultEvent handlers react only to events
                                    // whose comes value equals the "GroupChatActivity" tag passed
                                    // here.
                                    if (getString(R.string.add_attention_list).equals(temp.getContent())) {
                                        GroupManager.getInstance().addGroupMemebrIntoSpecialAttentionList(
                                                groupInfo, chatMessage.getFrom().split("@")[0], "GroupChatActivity");
                                    } else if (getString(R.string.cancel_attention_list).equals(temp.getContent())) {
                                        GroupManager.getInstance().cancelGroupMemebrIntoSpecialAttentionList(
                                                groupInfo, chatMessage.getFrom().split("@")[0], "GroupChatActivity");
                                    }
                                } else if (8 == opType) {
                                    Logger.i(TAG, "save as");
                                    chatMessage.getAttachment().getSrcUri();

                                    if (canForward(chatMessage, true)) {
                                        AKeyChatUtils.saveAsMsgAttachment(chatMessage);
                                    }
                                } else if (9 == opType) {
                                    if (groupInfo != null) {
                                        // The sender is looked up by name in the group. For this
                                        // user the owner-kick dialog is shown, for anyone else the
                                        // member-kick dialog.
                                        String jidName = chatMessage.getFrom().split("@")[0];
                                        GroupUser gm = groupInfo.getMemberByName(jidName);
                                        if (gm == null) {
                                            showToast(getString(R.string.not_in_group));
                                        } else {
                                            if (AppConfigManager.getInstance().getUsername().equals(jidName)) {
                                                AKeyChatUtils.showKickOwnerDialog(gm, getIBaseActivity(), groupInfo.getName());
                                            } else {
                                                AKeyChatUtils.showKickMemberDialog(gm, groupInfo, getIBaseActivity());
                                            }
                                        }
                                    }
                                } else if (10 == opType) {
                                    //检查消息状态
                                    if ("file".equals(chatMessage.getType()) && !"download".equals(chatMessage.getStatus())) { // 文件消息没有下载
                                        Toast.makeText(context, getResources().getString(R.string.first_download), Toast.LENGTH_SHORT).show();
                                    } else if ("audio".equals(chatMessage.getType())
                                            && "unread".equals(chatMessage.getReadStatus())) { // 音频消息没有听过
                                        Toast.makeText(context, getResources().getString(R.string.first_listen), Toast.LENGTH_SHORT).show();
                                    } else {
                                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                                        dialogBuilder.setPositiveButton(getString(R.string.confirm),
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        if (groupInfo != null) {
                                                            EventBus.getDefault().post(new ReportMessageEvent(GroupChatActivity.this, chatMessage, groupInfo));
                                                        }
                                                    }
                                                });

                                        dialogBuilder.setNegativeButton(getString(R.string.cancel),
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        dialogBuilder.setMessage(getString(R.string.report_msg_confim));

                                        dialogBuilder.setCancelable(true);
                                        dialogBuilder.show();
                                    }
                                } else if (12 == opType) {
                                    try {
                                        if (canForward(chatMessage, true)) {
                                            AKeyChatUtils.transmitToAKCloud(chatMessage, getIBaseActivity());
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if (13 == opType) {
                                    String path = getQrCodeUri(chatMessage);
                                    if (path == null) {
                                        Logger.w(TAG, "check failed");
                                    }
                                    AKeyChatUtils.recogniseQRCode(path, getIBaseActivity(), GroupChatActivity.this);
                                }

                            }
                        });
                        cd.setPositiveButton(getString(R.string.cancel), view -> cd.dismiss());
                        cd.show();
                    } else {
                        adapter.addMenu(arrayLists);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void onComplete() {

                }
            });
            return true;
        }
    };
    /**
     * Long press on an avatar inserts an @ mention of that user, unless the group is audio-only,
     * or only the owner and managers may speak and this user is neither. The User is stored on the
     * view under the hash code of "aim_user".
     */
    View.OnLongClickListener avatarLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (groupInfo.isOnlyAudio()) {
                Logger.w(TAG, "had only audio,what do you at?");
            } else if (groupInfo.isOnlyOwnerVoice() && !groupInfo.isOwnerOrManager(AppConfigManager.getInstance().getUsername())) {
                Logger.w(TAG, "had only owner voice,what do you at?");
            } else {
                User user = (User) v.getTag("aim_user".hashCode());
                insertSimpleAtMention(user.getJID(), user);
            }
            return true;
        }
    };

    /**
     * Rebuilds atUsers from the input text. A null text empties the list. A SpannableStringBuilder
     * yields the group user of every AtMentionDrawable span, so deleting a mention span also drops
     * that user. Other CharSequence types leave the list unchanged, and a null atUsers stays null.
     */
    private void refreshAtUsers(CharSequence s) {
        if (atUsers != null) {
            if (s == null) {
                atUsers.clear();
            } else {
                if (s instanceof SpannableStringBuilder) {
                    atUsers.clear();
                    SpannableStringBuilder spss = (SpannableStringBuilder) s;

                    ImageSpan[] pis = spss.getSpans(0, s.length(), ImageSpan.class);
                    for (int i = 0; i < pis.length; i++) {
                        Drawable drawable = pis[i].getDrawable();
                        if (drawable instanceof AtMentionDrawable) {
                            AtMentionDrawable atDr = (AtMentionDrawable) drawable;
                            User u = groupInfo.getUserByName(atDr.userName);
                            if (u != null) {
                                atUsers.add(u);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Long-press menus and avatar @ mentions are wired only when topic is null. Every click
     * listener skips its action while isFling() reports true, so a tap that ends a fling does not
     * open previews or play audio.
     */
    private void setAdapterListeners(final MessageListAdapter myAdapter) {
        if (myAdapter == null) {
            Logger.w(TAG, "mAdapter is null implement listener failed");
        } else {
            if (topic == null) {
                myAdapter.setmRefHeadLongClickListener(messageLongClickListener);
                myAdapter.setMessageContentLongClickListener(messageLongClickListener);
                myAdapter.setAvatarLongClickListener(avatarLongClickListener);
            }
            myAdapter.setLeftAvatarClickListener(new MessageClickListener(this) {
                @Override
                public void onClick(View view) {
                    if (!isFling()) {
                        onLeftAvatarClick(view);
                    }
                }
            });
            myAdapter.setRightAvatarClickListener(new MessageClickListener(this) {
                @Override
                public void onClick(View view) {
                    if (!isFling()) {
                        onRightAvatarClick(view);
                    }
                }
            });
            myAdapter.setSentFailedClickListener(new MessageClickListener(this) {
                @Override
                public void onClick(View view) {
                    if (!isFling()) {
                        GroupChatActivity.this.resendFailedMessage(view);
                    }
                }
            });

            myAdapter.setFileClickListener(new MessageClickListener(this) {
                @Override
                public void onClick(View view) {
                    if (!isFling()) {
                        onFileClick(view);
                    }
                }
            });
            myAdapter.setLeftAudioClickListener(new MessageClickListener(this) {
                @Override
                public void onClick(View view) {
                    if (!isFling()) {
                        onLeftAudioClick(view);
                    }
                }
            });

            myAdapter.setRightAudioClickListener(new MessageClickListener(this) {
                @Override
                public void onClick(View view) {
                    if (!isFling()) {
                        onRightAudioClick(view);
                    }
                }
            });

            myAdapter.setImageClickListener(new MessageClickListener(this) {
                @Override
                public void onClick(View view) {
                    if (!isFling()) {
                        onImageClick(view);
                    }
                }
            });


            myAdapter.setVideoClickListener(new MessageClickListener(this) {
                @Override
                public void onClick(View view) {
                    if (!isFling()) {
                        onVideoClick(view);
                    }
                }
            });
            myAdapter.setRightBurnClickListener(new MessageClickListener(this) {
                @Override
                public void onClick(View view) {
                    if (!isFling()) {
                        onRightBurnClick(view);
                    }
                }
            });

            myAdapter.setLeftBurnClickListener(new MessageClickListener(this) {
                @Override
                public void onClick(View view) {
                    if (!isFling()) {
                        onLeftBurnClick(view);
                    }
                }
            });

            myAdapter.setmReceiptClickListener(new MessageClickListener(this) {
                @Override
                public void onClick(View view) {
                    if (!isFling()) {
                        onReceiptClick(view);
                    }
                }
            });

            bindCardListener();
            bindShareWebListener();
            bindArticleListener();
            bindVoteListener();

            messageAdapter.setmReviewClickListener(new MessageClickListener(this) {
                @Override
                public void onClick(View v) {
                    if (!isFling()) {
                        ChatMessage item = (ChatMessage) v.getTag();
                        openReview(item);
                    }
                }
            });
        }
    }

    /**
     * 重发发送失败的消息，按群的发言限制检查后再重发
     *
     * @param view
     */
    private void resendFailedMessage(View view) {
        // Only messages with status "error" are resent, and only while the network is up. Example:
        // in a group where only the owner may speak and only audio is allowed, the owner resending
        // text gets the audio-only toast, the owner resending audio goes to confirmResend, and
        // anyone else gets the banned toast. Ownership is a username match with getOwner, so
        // managers take the banned branch here.
        ChatMessage msg = (ChatMessage) view.getTag();
        if (msg.getStatus().equals("error")) {
            Logger.i(TAG, "group get with :" + msg.getWith());
            Logger.i(TAG, "group  :" + groupInfo.getNickName());
            Logger.i(TAG, "group isJoin before:" + groupInfo.isJoined());
            boolean networkAvailable = isNetworkAvailable();
            if (networkAvailable) {
                Logger.i(TAG, "group isJoin after:" + groupInfo.isJoined());
                if (groupInfo.isOnlyOwnerVoice()) {
                    if (groupInfo.isOnlyAudio()) {
                        if (AppConfigManager.getInstance().getUsername().equals(groupInfo.getOwner())) {
                            if (!"audio".equals(msg.getType())) {
                                Toast.makeText(getContext(), getResources().getString(R.string.group_audio_select_mode_resend), Toast.LENGTH_SHORT).show();
                            } else {
                                confirmResend(msg);
                            }
                        } else {
                            getIBaseActivity().showToast(R.string.group_banned_select_mode);
                        }
                    } else {
                        if (AppConfigManager.getInstance().getUsername().equals(groupInfo.getOwner())) {
                            confirmResend(msg);
                        } else {
                            getIBaseActivity().showToast(R.string.group_banned_select_mode);
                        }
                    }
                } else if (groupInfo.isOnlyAudio()) { // 只允许语音
                    if (!"audio".equals(msg.getType())) {
                        getIBaseActivity().showToast(R.string.group_audio_select_mode_resend);
                    } else {
                        confirmResend(msg);
                    }
                } else {
                    confirmResend(msg);
                }
            } else { // 网络不通
                showToast(R.string.send_file_failure);
            }
        }
    }

    private void onLeftAudioClick(View view) {
        ChatMessage msg = (ChatMessage) view.getTag();
        playAudio(msg);
    }

    /**
     * Used for received audio and for blackboard taps. A missing local file starts a download and
     * returns. An unread file is marked read with a receipt. autoStopAudio is set when the message
     * has any AKeyType. Tapping the clip that is already playing only stops it; tapping another
     * clip stops the current one and starts the new file.
     */
    private void playAudio(ChatMessage msg) {
        if (msg == null) {
            Logger.w(TAG, "empty message");
            return;
        }

        String audioSrcPath = msg.getAttachment().getSrcUri();
        if (StringUtils2.isEmptyString(audioSrcPath) || !FileUtils.isFileExist(audioSrcPath)) {
            // 未下载，下载
            DownloadAudioTask.downloadAudio(context, msg);
            Logger.w(TAG, "onClick: DOWN LOAD AUDIO ASYNC...");

            return;
        }

        //已下载，但没听的，update 已听状态～
        if ("unread".equals(msg.getReadStatus())) {
            markReadAndSendReceipt(msg);
        }
        autoStopAudio = !TextUtils.isEmpty(msg.getAKeyType());

        // 如果正在播放，则先停掉已经播放的。
        if (isAudioPlaying) {
            Logger.i(TAG, "stop the received playing audio");
            stopAudioPlay();

            // 如果播放的和已经播放的相同，则只停止即可。
            if (audioSrcPath.equals(lastPlayedAudioSrc)) {
                return;
            }
        }

        // 播放新选中的语音。
        playAudioFile(audioSrcPath, msg);
        lastPlayedAudioSrc = audioSrcPath;
    }

    /**
     * Own audio messages use the same stop-or-switch logic as playAudio, without marking anything
     * read. A missing file starts a download instead.
     */
    private void onRightAudioClick(View view) {
        ChatMessage msg = (ChatMessage) view.getTag();
        String audioPath = msg.getAttachment().getSrcUri();


        if (!StringUtils2.isEmptyString(audioPath) && FileUtils.isFileExist(audioPath)) {

            autoStopAudio = !TextUtils.isEmpty(msg.getAKeyType());

            // 如果正在播放，则先停掉已经播放的。
            if (isAudioPlaying) {
                Logger.i(TAG, "stop the sent playing audio");
                stopAudioPlay();
                // 如果播放的和已经播放的相同，则只停止即可。
                if (audioPath.equals(lastPlayedAudioSrc)) {
                    return;
                }
            }
            // 播放新选中的语音。
            playAudioFile(audioPath, msg);
            lastPlayedAudioSrc = audioPath;

        } else {
            DownloadAudioTask.downloadAudio(context, msg);
            Logger.w(TAG, "onClick: DOWN LOAD AUDIO ASYNC...");
        }
    }

    private void onVideoClick(View view) {
        ChatMessage msg = (ChatMessage) view.getTag();
        playVideo(msg);
    }

    /**
     * An unread video is marked read in memory, in the database and in the adapter. A group read
     * receipt carrying the group name and the message's unique id is broadcast before
     * VideoPreviewActivity opens.
     */
    private void playVideo(ChatMessage msg) {
        if (msg == null) {
            Logger.w(TAG, "msg is null do not handle video click");
            return;
        }
        //已下载，但没看的，update 已播放状态～
        if ("unread".equals(msg.getReadStatus())) {
            msg.setReadStatus("read");
            MessageManager.getInstance().updateReadStatus(msg.getId(), "read");

            chatPresenter.justReplaceThisMsg(msg);

            ArrayList<String> messages = new ArrayList<>();
            messages.add(msg.getUniqueId());

            //发送已读回执
            Intent sendReceiptIntent = new Intent();
            sendReceiptIntent.setAction(Constants.receiptsReadAction);
            sendReceiptIntent.putExtra("immessage.receipts.key.peer", groupInfo.getName());
            sendReceiptIntent.putExtra("message.prop.type.chat", "group");
            sendReceiptIntent.putStringArrayListExtra("immessage.receipts.key.messages", messages);
            sendBroadcast(sendReceiptIntent);
        }
        MessageManager.addOneMsgIntoTmp(msg);
        Intent intent = new Intent(context, VideoPreviewActivity.class);
        intent.putExtra("message.im.key", msg.getUniqueId());
        startActivity(intent);
    }

    private void onRightBurnClick(View view) {
        rightBurnClickImpl((ChatMessage) view.getTag());
    }

    /**
     * Opens the burn view for this user's own message. Images and videos go to their preview
     * screens; audio and every other type go to BurnMsgViewActivity. Audio with no attachment
     * returns, and audio whose file is missing starts a download and returns without opening
     * anything. The intent carries only the unique id, and the message itself is put through
     * addOneMsgIntoTmp.
     */
    private void rightBurnClickImpl(ChatMessage chatMessage) {
        String groupId = getChatWith();
        Intent startinto = new Intent();
        startinto.putExtra("start_mode_key", true);

        String messageType = chatMessage.getType();
        if (messageType.equals("image")) {
            startinto.setClass(context, ImagePreviewActivity.class);
            startinto.putExtra("burn_message_left_or_right_tag", "right");
            startinto.putExtra("burn_message_single_or_group_tag", "group");
            startinto.putExtra("burn_message_group_tag", groupId);

            MessageManager.addOneMsgIntoTmp(chatMessage);
            startinto.putExtra("message.im.key", chatMessage.getUniqueId());
        } else if (messageType.equals("video")) {
            startinto.setClass(context, VideoPreviewActivity.class);
            startinto.putExtra("burn_message_left_or_right_tag", "right");
            startinto.putExtra("burn_message_single_or_group_tag", "group");
            startinto.putExtra("burn_message_group_tag", groupId);

            MessageManager.addOneMsgIntoTmp(chatMessage);
            startinto.putExtra("message.im.key", chatMessage.getUniqueId());
        } else { // 如果是 音频消息
            if ("audio".equals(messageType)) {
                Attachment att = chatMessage.getAttachment();
                if (att == null) {
                    Log.e(TAG, "click burn audio >> attachment=null");
                    return;
                }
                String filePath = att.getSrcUri();
                if (StringUtils2.isEmptyString(filePath) || !FileUtils.isFileExist(filePath)) {
                    Log.w(TAG, "rightBurnClickImpl: no audio file , download...");
                    DownloadAudioTask.downloadAudio(context, chatMessage);
                    return;
                }
            }

            startinto.setClass(context, BurnMsgViewActivity.class);
            startinto.putExtra("burn_message_left_or_right_tag", "right");
            startinto.putExtra("burn_message_single_or_group_tag", "group");
            startinto.putExtra("burn_message_group_tag", groupId);

            MessageManager.addOneMsgIntoTmp(chatMessage);
            startinto.putExtra("message.im.key", chatMessage.getUniqueId());
        }
        // One launch per second at most, shared with the other preview paths through
        // lastPreviewOpenTime.
        if (System.currentTimeMillis() - lastPreviewOpenTime > 1000L) {
            lastPreviewOpenTime = System.currentTimeMillis();
            startActivity(startinto);
        }
    }

    private void onLeftBurnClick(View view) {
        showLeftBurnMessage((ChatMessage) view.getTag());
    }

    /**
     * Same routing for received burn messages, with side "left". The audio file is checked with
     * FileUtils.checkPathValid. addOneMsgIntoTmp runs for every type after the branch, and the
     * launch shares the one-second gap on lastPreviewOpenTime.
     */
    private void showLeftBurnMessage(ChatMessage chatMessage) {
        if (chatMessage == null) {
            Logger.w(TAG, "msg is null do not handle left burn click ");
            return;
        }
        String groupId = getChatWith();
        Intent startinto = new Intent();
        startinto.putExtra("start_mode_key", true);

        String messageType = chatMessage.getType();
        if ("image".equals(messageType)) {
            startinto.setClass(context, ImagePreviewActivity.class);
            startinto.putExtra("burn_message_left_or_right_tag", "left");
            startinto.putExtra("burn_message_single_or_group_tag", "group");
            startinto.putExtra("burn_message_group_tag", groupId);

            startinto.putExtra("message.im.key", chatMessage.getUniqueId());
        } else if ("video".equals(messageType)) {
            startinto.setClass(context, VideoPreviewActivity.class);
            startinto.putExtra("burn_message_left_or_right_tag", "left");
            startinto.putExtra("burn_message_single_or_group_tag", "group");
            startinto.putExtra("burn_message_group_tag", groupId);

            startinto.putExtra("message.im.key", chatMessage.getUniqueId());
        } else {
            if ("audio".equals(messageType)) {
                Attachment att = chatMessage.getAttachment();
                if (att == null) {
                    Logger.e(TAG, "click burn audio >> attachment=null");
                    return;
                }
                String filePath = att.getSrcUri();
                if (!FileUtils.checkPathValid(filePath)) {
                    DownloadAudioTask.downloadAudio(context, chatMessage);
                    return;
                }
            }

            startinto.setClass(context, BurnMsgViewActivity.class);
            startinto.putExtra("burn_message_left_or_right_tag", "left");
            startinto.putExtra("burn_message_single_or_group_tag", "group");
            Logger.d(TAG, "groupId :" + getChatWith());
            startinto.putExtra("burn_message_group_tag", groupId);

            startinto.putExtra("message.im.key", chatMessage.getUniqueId());
        }
        MessageManager.addOneMsgIntoTmp(chatMessage);
        if (System.currentTimeMillis() - lastPreviewOpenTime > 1000L) {
            lastPreviewOpenTime = System.currentTimeMillis();
            startActivity(startinto);
        }
    }

    private void onFileClick(View view) {
        ChatMessage msg = (ChatMessage) view.getTag();
        handleFileClick(msg);
    }

    /**
     * A received file is marked read with a receipt on every tap. When the local path is valid,
     * the attachment status becomes "download" and is saved on MessageManager's handler, then the
     * list is redrawn and the file opened. Otherwise a download is queued, unless one is already
     * running for this unique id.
     */
    private void handleFileClick(ChatMessage msg) {
        if (msg == null) {
            Logger.w(TAG, "message is null do not handle file click");
            return;
        }

        if ("recv_message".equals(msg.getDir())) {
            markReadAndSendReceipt(msg);
        }
        if (FileUtils.checkPathValid(msg.getAttachment().getSrcUri())) {
            Logger.i(TAG, "downloaded and open file");
            msg.getAttachment().setFileStatus("download");
            MessageManager.getInstance().executeHandler(() ->
                    MessageManager.getInstance().updateRecvFileSrcUriOrDownloadStatus(msg.getUniqueId(), msg.getAttachment()));
            notifyDataChanged();
            openAttachment(msg);
        } else {
            if (!FileDownloadManager.getInstance().isDownloading(msg.getUniqueId())) {
                Logger.i(TAG, "not isDownloading");
                FileDownloadManager.getInstance().addDownloadFileRunnable(msg, msg.getUniqueId(), this);
                chatPresenter.justReplaceThisMsg(msg);
            } else {
                Logger.i(TAG, "isDownloading");
            }
        }
    }

    private void onImageClick(View view) {
        showImagePreview((ChatMessage) view.getTag());
    }

    /**
     * Images marked "never_burn" open a gallery of every image message's unique id, with the
     * tapped message passed under "message.im.key.count". Any other image opens a single preview
     * that gets only its own id.
     */
    private void showImagePreview(ChatMessage chatMessage) {
        if (chatMessage == null) {
            Logger.w(TAG, "message is null");
            return;
        }

        if ("never_burn".equals(chatMessage.getDestroy())) {
            Intent pintent = new Intent();
            List<String> imageUrls = new ArrayList<String>();
            List<ChatMessage> chatMessagesAll = getAllImageMessage();
            for (ChatMessage msg : chatMessagesAll) {
                imageUrls.add(msg.getUniqueId());
            }
            pintent.putStringArrayListExtra("message.im.key", (ArrayList) imageUrls);
            pintent.putExtra("message.im.key.count", chatMessage);
            pintent.putExtra("unstable_chat", false);
            pintent.setClass(context, ChatImagePreviewActivity.class);
            AKeyChatUtils.startActivityWithoutAnimation(this, pintent);
        } else {
            Intent startinto = new Intent();
            MessageManager.addOneMsgIntoTmp(chatMessage);
            startinto.putExtra("message.im.key", chatMessage.getUniqueId());
            startinto.setClass(context, ImagePreviewActivity.class);
            startActivity(startinto);
        }
    }

    private void onReceiptClick(View view) {
        ChatMessage msg = (ChatMessage) view.getTag();
        // No receipt details for a message being destroyed. The launch shares the one-second gap
        // on lastPreviewOpenTime.
        if (!"on_destroy".equals(msg.getStatus())) {
            Intent intent = new Intent(context, GroupReceiptDetailsActivity.class);
            MessageManager.addOneMsgIntoTmp(msg);
            intent.putExtra("message.im.key", msg.getUniqueId());
            intent.putExtra("aim_group", getChatWith());
            if (System.currentTimeMillis() - lastPreviewOpenTime > 1000L) {
                lastPreviewOpenTime = System.currentTimeMillis();
                startActivity(intent);
            }
        }
    }

    private void onLeftAvatarClick(View view) {
        Intent i = new Intent();
        // Both avatar taps open the member's profile in group mode for this group. Only the
        // left-side handler returns early when the tag holds no user.
        User user = (User) view.getTag("aim_user".hashCode());
        if (user == null) {
            Logger.w(TAG, "user is null some error happened");
            return;
        }
        i.putExtra("aim_user", user.getJID());
        i.putExtra("group_mode", 1);
        i.putExtra("group_name_key", groupInfo.getSimpleName());
        i.setClass(GroupChatActivity.this, UserInfoActivity.class);
        GroupChatActivity.this.startActivity(i);
    }

    private void onRightAvatarClick(View view) {
        Intent i = new Intent();
        User user = (User) view.getTag("aim_user".hashCode());
        i.putExtra("aim_user", user.getJID());
        i.putExtra("group_mode", 1);
        i.putExtra("group_name_key", groupInfo.getSimpleName());
        i.setClass(GroupChatActivity.this, UserInfoActivity.class);
        GroupChatActivity.this.startActivity(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result closes the face, voice and add-more panels. The current quote from
        // replyView's tag goes with media sends and is cleared after a send.
        if (resultCode == RESULT_OK) {
            faceLayout.hideFaceView();
            faceLayout.hideVoiceView();
            faceLayout.hideAddMoreView();
            ChatMessage fileSendRef = null;
            if (replyView.getTag() != null) {
                fileSendRef = (ChatMessage) replyView.getTag();
            }
            switch (requestCode) {
                // Request 13 is a file picked from storage. Files are always sent as "never_burn"
                // with the current attention mode, and the last argument passes whether
                // BitmapUtils sees an image. If onDestroyed was already set, the activity finishes
                // after the send.
                case 13:
                    if (onDestroyed) {
                        Logger.d(TAG, "this activity had invoked onDestory methods.");
                    } else {
                        Logger.d(TAG, "this activity doesn't invoked onDestory method,,mIsOnDestroy:" + onDestroyed);
                    }
                    if (data != null) {
                        Uri uri = data.getData();
                        Logger.i(TAG, "send file from local: " + uri.toString());
                        String path = FileUtils.getPath(AppContext.get(), uri);
                        Logger.i(TAG, "send file from local: " + path);
                        if (!FileUtils.checkPathValid(path)) {
                            showToast(getString(R.string.media_file_does_not));
                            break;
                        }
                        try {
                            boolean flag = isFileSizeOk(path);
                            if (flag) {
                                if (BitmapUtils.isImage(path)) {
                                    sendFile(uri, fileSendRef, "never_burn", true, attentionMode, true);
                                } else {
                                    sendFile(uri, fileSendRef, "never_burn", true, attentionMode, false);
                                }
                                if (replyView.getTag() != null) {
                                    replyView.setTag(null);
                                    replyView.setVisibility(View.GONE);
                                }
                            } else {
                                Logger.i(TAG, "send too big file");
                                showToast(getString(R.string.file_size_over_limit));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (onDestroyed) {
                        finish();
                    }
                    break;
                // Request 14 is a recorded short video, with its path and thumbnail in the extras.
                // It is sent with the current burn and attention modes.
                case 14: {
                    String path = data.getStringExtra("video_path_key");
                    String thumb = data.getStringExtra("video_thumb_key");
                    Logger.d(TAG, "capture micro video from local: " + path + ", thumb: " + thumb);
                    try {
                        if (fileSendRef != null) {
                            sendVideo(path, thumb, fileSendRef, destroyMode, true, attentionMode);
                        } else {
                            sendVideo(path, thumb, destroyMode, true, attentionMode);
                        }
                        if (replyView.getTag() != null) {
                            replyView.setTag(null);
                            replyView.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                // Request 17 is several images chosen at once, and pendingImageCount is set to
                // their total first. "%3A" in each URL becomes "/" before parsing. In "antiShot"
                // mode with more than one image, the break leaves the for loop after the first
                // image, so only that one is sent and a limit toast is shown. Images that fail
                // isFileSizeOk are skipped without a message.
                case 17: {
                    ArrayList<String> imageUrlList = data.getStringArrayListExtra("imageUrl");
                    pendingImageCount = imageUrlList.size();
                    for (String imageUrl : imageUrlList) {
                        capturedImageUri = Uri.parse(imageUrl.replaceAll("%3A", "/"));
                        Logger.i(TAG, "send image from local: " + capturedImageUri.toString());
                        boolean sizeOk = isFileSizeOk(capturedImageUri);
                        if (sizeOk) {
                            try {
                                if (fileSendRef != null) {
                                    sendImage(capturedImageUri, fileSendRef, destroyMode, attentionMode, 0, null, null, false);
                                } else {
                                    sendImage(capturedImageUri, destroyMode, attentionMode, 0, null, null, false);
                                }
                                if (replyView.getTag() != null) {
                                    replyView.setTag(null);
                                    replyView.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                Logger.i(TAG, "send image encounter exception");
                                e.printStackTrace();
                            }
                            if ("antiShot".equals(destroyMode) && imageUrlList.size() != 1) {
                                showToast(R.string.noshot_limit4image);
                                break;
                            }
                            capturedImageUri = null;
                        }
                    }
                    break;
                }
                // Request 18 is a single image. pendingImageCount goes up by one instead of being
                // set.
                case 18:
                    String filePath = data.getStringExtra("image.path");
                    String finalPath = filePath.replaceAll("%3A", "/");
                    capturedImageUri = Uri.parse(finalPath);
                    pendingImageCount++;
                    Logger.i(TAG, "send image from local: " + capturedImageUri.toString());
                    boolean sizeOk = isFileSizeOk(capturedImageUri);
                    if (sizeOk) {
                        try {
                            if (fileSendRef != null) {
                                sendImage(capturedImageUri, fileSendRef, destroyMode, attentionMode, 0, null, null, false);
                            } else {
                                sendImage(capturedImageUri, destroyMode, attentionMode, 0, null, null, false);
                            }
                            if (replyView.getTag() != null) {
                                replyView.setTag(null);
                                replyView.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            Logger.i(TAG, "send image encounter exception");
                            e.printStackTrace();
                            break;
                        }
                    }
                    capturedImageUri = null;
                    break;
                // Request 20 finishes forwarding pendingMessage to the chosen users.
                case 20:
                    AKeyChatUtils.handleSelectUsers(this, data, pendingMessage);
                    break;
                // Request 23 returns the members picked for @. deleteCharBeforeCursor removes the
                // '@' that opened the picker and returns the old cursor, so p is where that '@'
                // stood. Each mention goes in at p and p moves past it; a negative result (limit,
                // duplicate, too long, unknown user) stops the rest. Example: "hi @" with the
                // cursor at 4 becomes "hi " with p = 3, and inserting "@\tAnn\t" returns 6, so the
                // next mention goes at 9.
                case 23: {
                    ArrayList<String> usernames = data.getStringArrayListExtra("aim_user_list");
                    if (usernames.size() == 0) {
                        Logger.w(TAG, "select user count is 0");
                        break;
                    }
                    if (usernames.size() >= 1) {
                        //从输入的@字符所在位置开始插入
                        int p = deleteCharBeforeCursor() - 1;
                        for (int i = 0; i < usernames.size(); i++) {
                            int added = insertAtMention(usernames.get(i), false, null, true, false, p);
                            if (added < 0) {
                                break;
                            }
                            p += added;
                        }
                    } else {
                        Logger.w(TAG, "select user count is more than 1");
                    }
                    selectingAtUser = false;
                    break;
                }
                default:
                    break;
            }


        } else {
            switch (requestCode) {
                // Cancelling the @ picker still re-enables it.
                case 23:
                    selectingAtUser = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Removes the character just before the cursor (the typed '@') and leaves the cursor there.
     * Returns the old cursor index. The cursor must be past at least one character.
     */
    private int deleteCharBeforeCursor() {
        int end = inputEdit.getSelectionStart();
        CharSequence source = inputEdit.getText();
        SpannableStringBuilder sbuilder = new SpannableStringBuilder();
        sbuilder.append(source.subSequence(0, end - 1));
        sbuilder.append(source.subSequence(end, source.length()));
        inputEdit.setText(sbuilder);
        inputEdit.setSelection(end - 1);
        return end;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // When the keys are absent, the scroll and fling pause flags default to false and true.
        pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
        pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
    }

    /**
     * Copies the message and checks canForward on the io scheduler. A message that can't be
     * forwarded ends the stream with AKStrException, and its text is shown as a toast. On the main
     * thread the copy gets a fresh unique id and the "attention" mark before it is sent.
     */
    private void forwardMessage(final ChatMessage originMessage) {
        Observable.create((ObservableOnSubscribe<ChatMessage>) e -> {
            ChatMessage chatMessage = originMessage.copyMsg();
            if (canForward(originMessage, false)) {
                e.onNext(chatMessage);
                e.onComplete();
            } else {
                throw new AKStrException(getString(R.string.need_download_before_forward));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<ChatMessage>() {

            @Override
            public void onNext(ChatMessage value) {
                value.setUniqueId(StringUtils2.genMessageUniqueId(value));
                value.setmAttention("attention");
                sendTransmitMessage(value);
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                if (e instanceof AKStrException) {
                    showToast(((AKStrException) e).des);
                }
            }

            @Override
            public void onComplete() {
            }
        });


    }

    protected void applyWatchFilter(String memberJid) {
        ((GroupChatRecordPresenter) chatPresenter).setOnlyWatchSomebody(memberJid);
    }

    /**
     * Shows the @ blackboard for one message and does nothing inside a topic. The title is an open
     * quote, the sender's name ("somebody" when not a member), the kind of notice (quote of your
     * message, attention message or @), then a close quote. Burn-after-read, card and article
     * bodies are replaced by fixed strings, and tabs become spaces. A null message returns before
     * any view changes.
     */
    @Override
    public void generateAtTextView(ChatMessage message) {
        if (topic == null) {
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.left_rect_quote));
            StringBuilder blackBoardTitle = new StringBuilder();
            if (message == null) {
                sb.append(getString(R.string.somebody));
                return;
            }
            String id = message.getFrom();
            GroupUser user = groupInfo.getMemberByJID(id);
            if (user == null) {
                sb.append(getString(R.string.somebody));

            } else {
                String name = user.getDisplayName();
                sb.append(name);
                blackBoardTitle.append(name);
            }
            String resultText = message.getContent();
            String messageType = message.getType();
            if (!StringUtils2.empty(resultText)) {
                //何人何事
                boolean isReplyMe = "replyMe".equals(message.getReplyInfo());
                if (isReplyMe) {
                    sb.append(getString(R.string.x_at_ref_you));
                    sb.append(getString(R.string.right_rect_quote));

                    resultText = "card".equals(messageType) ? getString(R.string.you_recv_a_card_msg) : resultText.replaceAll("\\t", " ");
                } else {
                    if ("attention".equals(message.getmAttention())) {
                        sb.append(" ").append(getString(R.string.send_a_attention_msg));
                        sb.append(getString(R.string.right_rect_quote));
                    } else {
                        sb.append(" @ ").append(getString(R.string.x_at_you));
                        sb.append(getString(R.string.right_rect_quote));
                    }
                    resultText = "burn_after_read".equals(message.getDestroy())
                            ? getString(R.string.this_is_should_burn_msg) : "card".equals(messageType) ? getString(R.string.get_a_card) : "articles".equals(messageType) ? String.format(getString(R.string.atten_msg_article_hint), message.getArticleTitle()) : resultText.replaceAll("\\t", " ");
                }
            }
            if (blackboardTitleText == null) {
                blackboardTitleText = (TextView) findViewById(R.id.tv_msg_sender);
            }
            blackboardTitleText.setText(sb.toString());
            // Runs after layout, so getLineCount is real. A wrapping title loses the chars past
            // the end of its second line from inside the sender name, gains "..." and leaves the
            // body one line. A one-line title leaves the body two lines. The body's post below
            // reads blackboardMinLines, so it relies on this post running first.
            blackboardTitleText.post(() -> {
                //标题超过两行时截断发送者名字并加上...
                if (blackboardTitleText.getLineCount() > 1) {
                    int end = blackboardTitleText.getLayout().getLineEnd(1);
                    int length = sb.toString().length();
                    int diffLength = length - end;
                    if (diffLength > 0 && blackBoardTitle.length() != 0) {
                        int t = blackBoardTitle.length() - user.getMainName().length() - 3;
                        sb.insert(t + 1, "...");
                        sb.delete(t - diffLength, t + 1);
                        blackboardTitleText.setText(sb.toString());
                    }
                    blackboardMinLines = 1;
                } else {
                    blackboardMinLines = 2;
                }
            });

            if (scrollView == null) {
                scrollView = (ScrollView) findViewById(R.id.scrollview_content);
            }
            blackboardView.setVisibility(View.VISIBLE);
            blackboardContent = FaceConversionUtil.getExpressionString(AppContext.get(), resultText, 0, 50);
            blackboardText.setText(blackboardContent);
            // The body is cut to blackboardMinLines lines: text up to the end of the last shown
            // line, minus two chars, plus "...". Example: two lines ending at index 40 give the
            // first 38 chars followed by "...". The blackboard then starts collapsed.
            blackboardText.post(() -> {
                blackboardLineCount = blackboardText.getLineCount();
                //如果消息内容的行数大于可显示的行数
                if (blackboardLineCount > blackboardMinLines) {
                    //截取可显示的行并在后面增加...
                    int end = blackboardText.getLayout().getLineEnd(blackboardMinLines - 1);
                    blackboardShortText = new StringBuilder().append(blackboardContent.subSequence(0, end > 2 ? end - 2 : 0)).append("...").toString();
                } else {
                    blackboardShortText = blackboardContent;
                }
                collapseBlackboard();
            });

            // The title's selected state records whether the blackboard is expanded. Tapping the
            // title toggles it; tapping the body or the frame only expands. Every tap also opens
            // the message through dispatchMessageClick.
            blackboardTitleText.setSelected(false);

            blackboardView.setOnClickListener(v -> {
                if (!blackboardTitleText.isSelected()) {
                    expandBlackboard();
                }
                dispatchMessageClick(message);
            });
            blackboardTitleText.setOnClickListener(v -> {
                if (blackboardTitleText.isSelected()) {
                    collapseBlackboard();
                } else {
                    expandBlackboard();
                }
                dispatchMessageClick(message);

            });
            blackboardText.setOnClickListener(v -> {
                if (!blackboardTitleText.isSelected()) {
                    expandBlackboard();
                }
                dispatchMessageClick(message);
            });
            // The close button carries the message, so its click, clearAtMessageHint and
            // ConsumeMessageEvent know which @ message is shown.
            findViewById(R.id.iv_close_blackboard).setTag(message);
        }
    }

    private void dispatchMessageClick(ChatMessage chatMessage) {

        // Burn-after-read is checked before the type. Types not listed, such as plain text, do
        // nothing on tap.
        String messageType = chatMessage.getType();
        if ("burn_after_read".equals(chatMessage.getDestroy())) {
            showLeftBurnMessage(chatMessage);
        } else if ("image".equals(messageType)) {
            showImagePreview(chatMessage);
        } else if ("audio".equals(messageType)) {
            playAudio(chatMessage);
        } else if ("video".equals(messageType)) {
            playVideo(chatMessage);
        } else if ("file".equals(messageType)) {
            handleFileClick(chatMessage);
        } else if ("card".equals(messageType)) {
            onCardClick(chatMessage);
        } else if ("muc_vote".equals(messageType)) {
            openVote(chatMessage);
        }
    }

    private void expandBlackboard() {
        // Scrolling is allowed again for bodies over 5 lines through a touch listener that returns
        // false. The height is (min(lines, 5) − blackboardMinLines) × lineHeight plus the default,
        // where lineHeight = text height / lines + 1. Example: 8 lines in 400 px with 2 minimum
        // lines gives 51 px per line, so 3 × 51 = 153 px are added.
        if (blackboardLineCount + blackboardTitleText.getLineCount() > 3) {//标题行数加内容行数大于3时才展开
            //内容超过5行时允许ScrollView滑动
            if (blackboardLineCount > 5) {
                scrollView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });
            }
            blackboardText.setText(blackboardContent);
            blackboardText.setLines(blackboardLineCount);
            blackboardText.post(() -> {
                ViewGroup.LayoutParams lp = blackboardView.getLayoutParams();
                int maxLines = blackboardLineCount > 5 ? 5 : blackboardLineCount;
                int lineHeight = blackboardText.getHeight() / blackboardLineCount + 1;
                float defaultHeight = getResources().getDimension(R.dimen.blackboard_height_default);
                lp.height = (int) ((maxLines - blackboardMinLines) * lineHeight + defaultHeight);
                blackboardView.setLayoutParams(lp);
                blackboardTitleText.setSelected(true);
            });
        }
    }

    /**
     * ScrollView dragging is blocked by a listener that consumes every touch. The short text, the
     * minimum lines and the default height come back, and the title is unselected to mark the
     * collapsed state.
     */
    private void collapseBlackboard() {
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        blackboardText.setText(blackboardShortText);
        blackboardText.setLines(blackboardMinLines);
        ViewGroup.LayoutParams lp = blackboardView.getLayoutParams();
        lp.height = (int) getResources().getDimension(R.dimen.blackboard_height_default);
        blackboardView.setLayoutParams(lp);
        blackboardTitleText.setSelected(false);
    }

    protected void refreshMessages(boolean isInit) {
        Logger.i(TAG, "new message action refresh message list in gchat,att:" + attentionMode);
        // Both filters and the title are set before loadMessageFromDatabase, so the reload uses
        // them, and then the list jumps to the bottom. Without a group nothing is refreshed.
        if (groupInfo != null) {
            applySpecialAttentionSwitch(specialAttentionMode);
            applyWatchFilter(watchFilter);
            updateTitleText();
            chatPresenter.loadMessageFromDatabase(true);
            groupPresenter.jumpToMessageListBottom();
        } else {
            Logger.w(TAG, "error status,do not refresh");
        }
    }

    private void applySpecialAttentionSwitch(String status) {
        ((GroupChatRecordPresenter) chatPresenter).setmSpecialAttentionSwitch(status);
    }

    @Override
    protected void showAllPooledMessages(boolean isInit) {
        // Redraws from the in-memory pool without reading the database, then rechecks pending @
        // messages.
        chatPresenter.displayAllMessageInPool();
        //刷新群at消息提醒
        groupPresenter.checkAtMessage();
    }

    @Override
    protected void refreshView() {
        if (groupInfo == null) {
            Logger.w(TAG, "sorry group is null do not update view");
            return;
        }
        refreshOwnerButton();
        Logger.w(TAG, "group is security:" + groupInfo.isSecurity() + ",app sec:" + AKeyManager.isSecurity());

        // Security mode shows the message list with the secure title styles. Outside it the list
        // is hidden, a non-admin's recording ends without sending, and the input bar is rebuilt
        // with bit 0x100 set by buildInputFlags.
        if (AKeyManager.isSecurity()) {
            mainHead.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackText.setBackgroundResource(R.drawable.sec_title_selector);
            messageList.setVisibility(View.VISIBLE);
            headBodyDivider.setBackgroundResource(R.color.grayblack);
            attentionImg.setBackgroundResource(R.drawable.sec_title_selector);
            specialAttentionImg.setBackgroundResource(R.drawable.sec_title_selector);
            attachManageImg.setBackgroundResource(R.drawable.sec_title_selector);

        } else {
            mainHead.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackText.setBackgroundResource(R.drawable.unsec_title_selector);
            messageList.setVisibility(View.GONE);
            headBodyDivider.setBackgroundResource(R.color.linegray);
            attentionImg.setBackgroundResource(R.drawable.unsec_title_selector);
            specialAttentionImg.setBackgroundResource(R.drawable.unsec_title_selector);
            attachManageImg.setBackgroundResource(R.drawable.unsec_title_selector);
            final boolean isGroupAdminChat = groupInfo.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
            int flags = buildInputFlags();
            if (!isGroupAdminChat) {
                try {
                    onRecordEnd(false, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            faceLayout.refreshInputBar(flags, isGroupAdminChat);
        }
        updateAKeyIcon();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen closes when the group no longer exists. Otherwise the receiver is registered,
        // the title and key button refreshed, the current chat user set, and the proximity sensor
        // listener added. onPause undoes the sensor and the chat user. A held @ message is
        // consumed here.
        boolean groupNotExist = !GroupManager.getInstance().groupExists(groupInfo.getName());
        if (groupInfo == null || groupNotExist) {
            finish();
            Logger.w(TAG, "group is null?" + (groupInfo == null) + ",group doesn't exist:" + groupNotExist);
            return;
        }
        if (!(userInfoName.getText().equals(groupInfo.getNickName()))) {
            userInfoName.setText(groupInfo.getNickName());
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.refreshGroupInfoAction);
        filter.addAction(Constants.refreshGroupListAction);
        registerReceiver(groupChangeReceiver, filter);
        refreshMode();
        refreshOwnerButton();
        updateTitleText();

        updateAKeyIcon();

        AKApplication.setsCurrentChatUser(groupInfo.getName());
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

        if (pendingAtMessage != null) {
            consumeAtMessage(pendingAtMessage, true);
            pendingAtMessage = null;
        }
        notifyMessageListChanged();
        initChatView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (null != inputMethodManager && null != inputEdit) {
            inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    @Override
    protected void onPause() {
        // Resets the audio mode, removes the proximity listener and stops playback. Any recording
        // ends: as a timeout when a VoIP call exists while a long touch is held, otherwise
        // normally. The current chat user is cleared.
        super.onPause();
        paused = true;
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }

        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }

        if (audioPlayer != null && audioPlayer.isPlaying()
                || isSwitchingSpeaker) {
            audioPlayer.stop();
            isSwitchingSpeaker = false;
        }

        if (isAudioPlaying) {
            isAudioPlaying = false;
        }
        updateAKeyIcon();
        if (messageAdapter != null && !TextUtils.isEmpty(messageAdapter.getmClickAudioMessageId())) {
            onAudioPlayComplete();
        }

        try {
            if ((VoIpManager.getInstance().getmCurrentCall() != null) && isLongTouching) {
                onRecordEnd(false, true);
                isLongTouching = false;
            } else {
                onRecordEnd(false, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        AKApplication.setsCurrentChatUser(null);

        //保存输入框中未发送的内容。
        CharSequence tempSave = inputEdit.getText();
        // Non-blank input is saved with the burn mode and the @ users for this group. Blank input
        // removes any saved draft or @ list.
        if (!tempSave.toString().trim().isEmpty()) {
            TempMessageCache.getInstance().saveMessage(getChatWith(), tempSave, destroyMode, atUsers, true);
        } else if (tempSave.toString().trim().isEmpty()
                && TempMessageCache.getInstance().getTempSaveMapList().containsKey(getChatWith())) {
            //如果编辑框的内容为空，就从列表中移除内容。
            TempMessageCache.getInstance().removeList(getChatWith());
        } else if (tempSave.toString().trim().isEmpty() && TempMessageCache.getInstance().getTempSaveForAtMessageUserList()
                .containsKey(getChatWith())) {
            //如果编辑框没有内容，有@消息，也要将@消息内容移除。
            TempMessageCache.getInstance().removeList(getChatWith());
        }
    }

    @Override
    protected void onRecordEnd(boolean needSend, boolean isTimeout) {
        voiceRecordBtn.setImageResource(R.drawable.new_start_audio_record_normal);
        voiceRecordingHint.setVisibility(View.GONE);
        // recordState is set to 1 before stopping. The second argument to stopRecordAudio is 1 on
        // a timeout and 0 otherwise.
        recordState = 1;

        if (isTimeout) {
            stopRecordAudio(needSend, 1, isTimeout);
        } else {
            stopRecordAudio(needSend, 0, isTimeout);
        }
    }

    /**
     * 安全图标可见处理
     */
    private void refreshOwnerButton() {
        String owner = groupInfo.getOwner();
        // The key button is shown to the owner, or to anyone in a security group, and hidden when
        // the group has no owner. In any other case its visibility is left unchanged.
        if (owner != null) {

            if (AppConfigManager.getInstance().getUsername().equals(owner)) {
                akeyButton.setVisibility(View.VISIBLE);
            }
            // 如果是非群主，但是该群是安全群，那可以显示小钥匙图标
            else if (groupInfo.isSecurity()) {
                akeyButton.setVisibility(View.VISIBLE);
            }
        } else {
            akeyButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // onDestroyed is set before the receiver is unregistered and the observer disposed.
        // super.onDestroy runs from finally even when cleanup throws.
        try {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            if (inputMethodManager != null) {
                Logger.d(TAG, "hide soft input in mimm is not null");
                inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
            onDestroyed = true;
            unregisterReceiver(groupChangeReceiver);
            if (atMessageObserver != null) {
                atMessageObserver.dispose();
                atMessageObserver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            super.onDestroy();
        }
    }

    protected void updateTitleText() {
        if (groupInfo != null) {
            StringBuilder sb = new StringBuilder();
            // In watch mode the title is the "only watch" text, the member's name (left out once
            // they have left the group) and a suffix. Otherwise it is the group nickname, cut to
            // 10 chars plus "...". Example: "Weekend Hiking Club" becomes "Weekend Hi...".
            if (hasWatchFilter()) {
                sb.append(getString(R.string.only_watch_x));
                if (groupInfo.getMemberByJID(watchFilter) != null) {
                    GroupUser user = groupInfo.getMemberByJID(watchFilter);
                    if (user != null) {
                        sb.append(user.getDisplayName());
                    }
                }
                sb.append(getString(R.string.x_msg));
            } else {
                String gn = groupInfo.getNickName();
                if (gn.length() > 10) {
                    sb.append(gn.substring(0, 10) + "...");
                } else {
                    sb.append(gn);
                }
            }
            userInfoName.setText(sb.toString());

        }
    }

    @Override
    protected void stopAudioPlay() {
        // onAudioPlayComplete runs even when nothing was playing.
        if (audioPlayer.isPlaying()) {
            audioPlayer.stop();
        }
        onAudioPlayComplete();
    }

    /**
     * Returns the number of chars inserted, or a negative code: -1 when 5 users are already
     * mentioned, -4 when atUser is already listed, -2 when the text reaches 5000 chars, -3 when no
     * user is found. With atAll the given atUser is used; otherwise the user is looked up by JID.
     * The text is "@\t" for atAll, "@\t" again for isForAt, "\t" for isForAtImageMessage, then the
     * group nickname if set or else the user's nickname, then a tab. Example: isForAt with "Ann"
     * gives "@\tAnn\t", which is 6 chars.
     */
    private int insertAtMention(String atUid, boolean atAll, User atUser, boolean isForAt, boolean isForAtImageMessage, int p) {
        GroupUser gu = groupInfo.getMemberByJID(atUid);
        String name;
        User user;
        int result;
        if (atUsers != null && atUsers.size() >= 5) {
            Logger.w(TAG, "only 5 can be at at same time.");
            showToast(getString(R.string.at_person_overflow));
            result = -1;
        } else if (atUsers != null && atUsers.contains(atUser)) {
            Logger.w(TAG, "user had in be at list,u:" + atUser);
            name = gu.getDisplayName();
            if (TextUtils.isEmpty(name)) {
                name = atUser.getDisplayName();
            }
            showToast(getString(R.string.have_at_x_guy) + name);
            result = -4;
        } else {
            if (atAll) {
                user = atUser;
            } else {
                user = groupInfo.getUserByJid(atUid);
            }
            if (user != null) {
                StringBuilder sb = new StringBuilder();

                if (atAll) {
                    sb.append("@\t");
                }
                if (isForAt) {
                    sb.append("@\t");
                }
                if (isForAtImageMessage) {
                    sb.append("\t");
                }

                if (gu != null && !TextUtils.isEmpty(gu.getmNickname())) {
                    sb.append(gu.getDisplayNameIgnorRemark());
                } else {
                    sb.append(user.getDisplayNickName());
                }
                sb.append('\t');
                name = sb.toString();
                if (name.length() >= 5000) {
                    Logger.w(TAG, "too much content,at cancel");
                    result = -2;
                } else {
                    if (atUsers == null) {
                        atUsers = new ArrayList<>();
                    }
                    createAtSpan(user, name, p);
                    atUsers.add(user);
                    result = sb.length();
                }
            } else {
                Logger.w(TAG, "cant find user in contacters");
                result = -3;
            }
        }
        return result;
    }

    /**
     * Runs the same checks as insertAtMention for the avatar long press. The text is always "@\t"
     * + name + "\t", inserted at the cursor (pos -1), with the cursor then moved to the end.
     * Returns 0 on success.
     */
    private int insertSimpleAtMention(String atUid, User atUser) {
        GroupUser gu = groupInfo.getMemberByJID(atUid);
        String name;
        User user;
        int result = -1;
        if (atUsers != null && atUsers.size() >= 5) {
            Logger.w(TAG, "only 5 can be at at same time.");
            showToast(getString(R.string.at_person_overflow));
        } else if (atUsers != null && atUsers.contains(atUser)) {
            Logger.w(TAG, "user had in be at list,u:" + atUser);
            name = gu.getDisplayName();
            if (TextUtils.isEmpty(name)) {
                name = atUser.getDisplayName();
            }
            showToast(getString(R.string.have_at_x_guy) + name);
            result = -4;
        } else {
            user = atUser;
            if (user != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("@\t");

                if (gu != null && !TextUtils.isEmpty(gu.getmNickname())) {
                    sb.append(gu.getDisplayNameIgnorRemark());
                } else {
                    sb.append(user.getDisplayNickName());
                }
                sb.append('\t');
                name = sb.toString();
                if (name.length() >= 5000) {
                    Logger.w(TAG, "too much content,at cancel");
                    result = -2;
                } else {
                    if (atUsers == null) {
                        atUsers = new ArrayList<>();
                    }
                    createAtSpan(user, name, -1);
                    inputEdit.setSelection(inputEdit.getText().length());
                    atUsers.add(user);
                    result = 0;
                }
            } else {
                Logger.w(TAG, "cant find user in user manager");
                result = -3;
            }
        }
        return result;
    }

    /**
     * The mention text goes in unchanged, covered by an ImageSpan that draws a red label, so the
     * raw text stays in the message while the box shows a chip. The label must fit the room left
     * on the current line: remain is the input width minus the width of the text before the
     * insertion point.
     */
    private ImageSpan createAtSpan(User u, String atText, int pos) {
        CharSequence editTextSequence = inputEdit.getText();
        String editText = editTextSequence.toString();
        Paint mp = inputEdit.getPaint();
        int position = inputEdit.getSelectionStart();
        if (pos >= 0) {
            position = pos;
        }
        Rect mRect = new Rect();
        mp.getTextBounds(editText, 0, position, mRect);
        int remain = inputEdit.getWidth() - mRect.width();
        Logger.i(TAG, "check input view width:" + inputEdit.getWidth() + ",txt-content-len:" + mRect.width() + ",select-p:" + position + ",remain-w:" + remain);
        String name;
        String tmp = atText;
        boolean needChangeLine = false;
        boolean truncated = false;
        //名字过长时逐字截短，直到能放进剩余宽度
        do {
            mp.getTextBounds(tmp, 0, tmp.length(), mRect);
            int needCount = mRect.width();

            if (needCount >= remain) {
                tmp = tmp.substring(0, Math.max(tmp.length() - 1, 0));
                // truncated becomes true at the first trim and stays true. It adds the ellipsis to the
                // drawn label.
                truncated = truncated ? truncated : !truncated;
                if (position > 0) {
                    if (!needChangeLine) {
                        //当前行放不下时换行，按整行宽度计算
                        needChangeLine = !needChangeLine;
                        remain = inputEdit.getWidth();
                    }
                }
            }
            Logger.i(TAG, "good simple:" + needCount + ",remain:" + remain + ",need change line:" + needChangeLine + ",tmp:" + tmp);
        } while (remain < mRect.width());
        AtMentionDrawable drawable = new AtMentionDrawable(this, u.getName());
        // A trimmed label gets "…" appended. The bounds use the drawable's own minimum width and
        // the measured text height.
        name = truncated ? tmp + "\u2026" : tmp;
        drawable.setText(name);
        Rect rf = new Rect();
        inputEdit.getLineBounds(0, rf);
        Logger.i(TAG, "check line bounds:" + rf);
        drawable.setTextSize(ConvertUtils.px2dip(mp.getTextSize()));
        drawable.setTextColor(getResources().getColor(R.color.red));
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), mRect.height());
        drawable.setTextAlign(Layout.Alignment.ALIGN_CENTER);


        ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
        SpannableString mSpannableString = new SpannableString(atText);
        mSpannableString.setSpan(span, 0, atText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // editTextSequence is the same Editable that inputEdit.getText() returns, so the newline
        // inserted here is already part of it when the new text is built around position.
        if (needChangeLine) {
            inputEdit.getText().insert(position, "\n");
            position++;
        }
        SpannableStringBuilder sb;
        // A position past the end appends the span. Otherwise the span goes between the text
        // before and after position, and the cursor lands just after the mention.
        if (editTextSequence.length() > 0) {
            if (position > editTextSequence.length()) {
                sb = new SpannableStringBuilder(editTextSequence);
                sb.append(mSpannableString);
            } else {
                CharSequence prev = editTextSequence.subSequence(0, position);
                sb = new SpannableStringBuilder(prev);
                sb.append(mSpannableString);
                sb.append(editTextSequence.subSequence(position, editTextSequence.length()));
            }
        } else {
            sb = new SpannableStringBuilder(mSpannableString);
        }
        inputEdit.setText(sb);
        int selection = position + mSpannableString.length();
        inputEdit.setSelection(selection);
        return span;
    }

    private void consumeAtMessage(ChatMessage chatMessage, boolean singleMsg) {
        // Only one consume request is followed at a time, because the previous observer is
        // disposed first. On "finish", notifications are cleared and @ messages rechecked on the
        // main thread.
        if (atMessageObserver != null) {
            atMessageObserver.dispose();
        }
        atMessageObserver = new BaseObserver<String>() {
            @Override
            public void onNext(String s) {
                if ("finish".equals(s)) {
                    NoticeManager.getInstance().clearMessageNotify();
                    groupPresenter.checkAtMessage();
                }
            }

            @Override
            public void onError(Throwable e) {
                Logger.w(TAG, "consume at message error");
                e.printStackTrace();
            }

            @Override
            public void onComplete() {
                Logger.i(TAG, "consume at message complete");
            }
        };
        MessageManager.getInstance().consumeOneTopMessageWithRX(chatMessage, singleMsg).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).subscribe(atMessageObserver);
    }

    public void refreshMode() {
        Logger.d(TAG, "refresh banned :" + groupInfo.isOnlyOwnerVoice() + " audio :" + groupInfo.isOnlyAudio());
        // Nothing happens unless the only-owner-voice or only-audio flag differs from the last
        // values seen. Both start false, so for a group with neither flag the first call returns
        // early. On a change, the burn popup closes, the flags are stored, a non-admin's recording
        // ends without sending, and the input bar is rebuilt.
        if (!isModeChanged()) {
            Logger.w(TAG, "mode is not changed");
            return;
        }
        if (burnPopup != null && burnPopup.isShowing()) {
            burnPopup.dismiss();
        }
        lastOnlyOwnerVoice = groupInfo.isOnlyOwnerVoice();
        lastOnlyAudio = groupInfo.isOnlyAudio();
        int flag = buildInputFlags();
        boolean isGroupAdminChat = groupInfo.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
        if (!isGroupAdminChat) {
            try {
                onRecordEnd(false, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        faceLayout.refreshInputBar(flag, isGroupAdminChat);
    }

    // 输入栏限制标志位
    private int buildInputFlags() {
        // Bit 0x1 means audio only, 0x10 only the owner may speak, 0x100 outside security mode,
        // and 0x1000 blackboard forbidden while attention mode is on. Example: an audio-only group
        // outside security mode gives 0x101.
        int flag = 0;
        if (groupInfo.isOnlyAudio()) {
            flag |= 0x1;
        }
        if (groupInfo.isOnlyOwnerVoice()) {
            flag |= 0x10;
        }
        if (!AKeyManager.isSecurity()) {
            flag |= 0x100;
        }
        if (groupInfo.isForbiddenBlackBoard() && "attention".equals(attentionMode)) {
            flag |= 0x1000;
        }
        return flag;
    }

    private boolean isModeChanged() {
        return lastOnlyOwnerVoice != groupInfo.isOnlyOwnerVoice() || lastOnlyAudio != groupInfo.isOnlyAudio();
    }

    @Override
    protected void handleSessionEvent(String sessionKey) {
    }

    /**
     * Runs off the main thread. It redraws only when the changed user is a member here, posting
     * notifyDataSetChanged to the UI thread.
     */
    public void onEventAsync(UserInfoChangedEvent event) {
        if (groupInfo != null) {
            GroupUser gu = groupInfo.getMemberByName(event.user.getName());
            if (gu != null) {
                notifyMessageListChanged();
            }
        }
    }

    private void notifyMessageListChanged() {
        if (messageAdapter != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messageAdapter.notifyDataSetChanged();
                }
            });
        } else {
            Logger.w(TAG, "error staus,give up refresh");
        }
    }


    public void onEventMainThread(GroupStateEvent state) {
        if (groupInfo != null && state != null) {
            int ec = state.getmEventType();
            // Closes on a state event for this group whose type is 1, 2 or 3.
            if (groupInfo.getSimpleName().equals(state.getmGroupSimpleName()) && (1 == ec || 3 == ec
                    || 2 == ec)) {
                finish();
            }
        }
    }

    public void onEventMainThread(GroupInfoUpdateEvent event) {

        // In attention mode refreshMode runs first. For any update to this group the input bar is
        // rebuilt, so changes to admin status or to the forbidden-blackboard flag reach it.
        if (event.group != null && groupInfo.getSimpleName().equals(event.group.getSimpleName())) {
            if ("attention".equals(attentionMode)) {
                refreshMode();
            }
        }
        if (event.group != null && groupInfo.getSimpleName().equals(event.group.getSimpleName())) {
            faceLayout.refreshInputBar(buildInputFlags(), groupInfo.isOwnerOrManager(AppConfigManager.getInstance().getUsername()));
        }
    }

    public void onEventMainThread(GroupMemberPermissionEvent event) {
        if (groupInfo != null && event != null && groupInfo.getSimpleName().equals(event.groupSimpleName)) {
            String username = AppConfigManager.getInstance().getUsername();
            // Acts only when another user changed this user's permissions in this group.
            if (!event.operator.equals(username)) {
                if (event.target.equals(username)) {
                    refreshMode();
                }
            }
        }
    }

    public void onEventMainThread(GroupRefreshEvent event) {
        if (groupInfo != null && groupInfo.getSimpleName().equals(event.groupSimpleName)) {
            if (messageAdapter != null) {
                messageAdapter.notifyDataSetChanged();
            }
        }
    }

    public void onEventMainThread(MessagesDeletedEvent event) {
        if (event.messages != null) {
            // Each deleted message leaves the list. A quote bar pointing at it is cleared, so no
            // reply is sent against a deleted message.
            for (ChatMessage c : event.messages) {
                chatPresenter.removeMessage(c);
                if (replyView.getTag() != null) {
                    ChatMessage fileSendRef = (ChatMessage) replyView.getTag();
                    if (c.getUniqueId().equals(fileSendRef.getUniqueId())) {
                        replyView.setTag(null);
                        replyView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }


    /**
     * Removing a single message only clears a quote bar that points at it.
     */
    public void onEventMainThread(MessageRemovedEvent event) {
        if (event.message != null) {
            if (replyView.getTag() != null) {
                ChatMessage fileSendRef = (ChatMessage) replyView.getTag();
                if (event.message.getUniqueId().equals(fileSendRef.getUniqueId())) {
                    replyView.setTag(null);
                    replyView.setVisibility(View.GONE);
                }
            }
        }
    }

    public void onEventMainThread(SessionRemovedEvent event) {
        String sessionId = event.with;
        String chatWith = getChatWith();
        // Closes only when the removed session is this group's and no session remains for it.
        if (chatWith.equals(sessionId)) {
            SessionInfo session = SessionManager.getInstance().getAKSession(getChatWith());
            if (session == null) {
                finish();
            }
        }
    }

    /**
     * Runs off the main thread, comparing by user name without the domain. If this user was kicked
     * the screen closes. If the watched member was kicked, watch mode is cleared and the list
     * reloaded on the UI thread. For anyone else, their messages are removed from the pool by JID
     * and the pool redrawn on the UI thread.
     */
    public void onEventAsync(GroupMemberKickedEvent kickedEvent) {
        String kickedSb = kickedEvent.getmName();
        String kickedGroupName = kickedEvent.getmGroupSimpleName();
        if (groupInfo != null && kickedSb != null && kickedGroupName != null
                && kickedGroupName.equals(groupInfo.getSimpleName())) {
            if (AppConfigManager.getInstance().getUsername().equals(kickedSb)) {
                Logger.w(TAG, "kicked me finish current chat activity");
                finish();
            } else {
                if (watchFilter != null && watchFilter.split("@")[0].equals(kickedSb)) {
                    Logger.w(TAG, "exist target mode");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            watchFilter = null;
                            refreshMessages(false);
                        }
                    });
                } else {
                    Logger.w(TAG, "remove someone's msg and refresh all msg pool");
                    removeMessageBySrcPath(StringUtils2.getJidByName(kickedSb));
                    runOnUiThread(() -> showAllPooledMessages(false));
                }
            }
        }
    }

    @Override
    public void inflateTitle() {
        if (groupInfo != null) {
            AvatarManager.getInstance().displayGroupAvatar(groupInfo, userInfoImg);
            userInfoName.setText(groupInfo.getNickName());
        }
    }

    @Override
    public void inflateAdapter(List<ProgressItem> data) {

        // The first call creates the adapter and binds it, which wires its listeners through
        // bindListViewAdapter. Later calls only notify and scroll to the last item.
        if (messageAdapter == null) {

            messageAdapter = new MessageListAdapter(getIBaseActivity(),
                    data, "group", groupInfo, messageList);
            bindListViewAdapter(messageAdapter);
            Logger.i(TAG, "bind list and mAdapter,count:" + messageAdapter.getItemCount());
        } else {
            Logger.i(TAG, "mAdapter is not null notify:" + messageAdapter.getItemCount());
            messageAdapter.notifyDataSetChanged();
            LinearLayoutManager layout = (LinearLayoutManager) messageList.getLayoutManager();
            layout.scrollToPositionWithOffset(messageAdapter.getItemCount() - 1, 0);
        }
    }

    @Override
    public void bindListViewAdapter(MessageListAdapter mAdapter) {
        super.bindListViewAdapter(mAdapter);
        setAdapterListeners(mAdapter);
    }

    @Override
    public void clearAtMessageHint() {
        // Hides the blackboard and clears the group's @ notification for the sender of the message
        // tagged on the close button.
        blackboardView.setVisibility(View.GONE);
        //将群的at消息标志清空
        ChatMessage msg = (ChatMessage) findViewById(R.id.iv_close_blackboard).getTag();
        if (msg != null) {
            NoticeManager.getInstance().
                    clearGroupAtMessageNotify(groupInfo.getName(), msg.getFrom().split("@")[0]);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b = true;
        // The back key in watch mode leaves the mode, reloads and calls pushUpChatRecord instead
        // of closing, and returns true to consume the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && hasWatchFilter()) {
            watchFilter = null;
            applyWatchFilter(watchFilter);
            updateTitleText();
            chatPresenter.loadMessageFromDatabase(true);
            chatPresenter.pushUpChatRecord();
        } else {
            b = super.onKeyDown(keyCode, event);
        }
        return b;
    }

    @Override
    protected String getChatWith() {
        // Both this and getChannelWith return null when there is no group.
        return groupInfo == null ? null : groupInfo.getName();
    }

    @Override
    protected String getChannelWith() {
        return groupInfo == null ? null : groupInfo.getSimpleName();
    }

    public void onEventMainThread(ResultHintEvent ce) {
        String hint = ce.getmResultHintConet();
        String comes = ce.getComes();
        // Shows only hints tagged "GroupChatActivity", the tag this screen passes to its
        // special-attention calls.
        if (hint != null && "GroupChatActivity".equals(comes))
            showToast(hint);
    }

    public void onEventMainThread(SpecialAttentionResultEvent ce) {
        String comes = ce.getComes();
        if ("GroupChatActivity".equals(comes)) {
            if (ce.hint != null) {
                showToast(ce.hint);
            }
            String success = ce.result;
            // After a successful change while special attention is on, an emptied list switches
            // the mode off and resets the icon. In every such case watch mode is cleared and the
            // list reloaded.
            if ("success".equals(success) && "spec_attn_on".equals(specialAttentionMode)) {
                //特别关注列表为空时切回全部模式
                JSONArray jsonArray = groupInfo.getmAttentionList();
                if (jsonArray == null || 0 == jsonArray.size()) {
                    specialAttentionMode = "spec_attn_off";
                    specialAttentionImg.setImageResource(R.drawable.un_focus);

                } else {
                    specialAttentionImg.setImageResource(R.drawable.special_attention_image);
                }
                watchFilter = null;
                refreshMessages(true);
            }
        }
    }

    @Override
    protected void refreshChatInfo() {
        // After a full sync the screen closes if the group is missing; otherwise the presenter
        // handles the event.
        if (groupInfo == null) {
            Logger.w(TAG, "sync all finish mgroup is null finish group chat");
            finish();
        } else if (!GroupManager.getInstance().isGroupExist(groupInfo.getSimpleName())) {
            Logger.w(TAG, "group is not exist:" + groupInfo.getSimpleName() + ",finish g-c-a");
            finish();
        } else {
            Logger.i(TAG, "handle all sync finish event in group-chat");
            chatPresenter.handleSyncAllFinishEvent();
        }
    }

    public void onEventMainThread(GroupRemoteDestroyEvent event) {
        // The presenter handles the destroy first. The blackboard is cleared only when the event
        // is for this group.
        chatPresenter.handleSessionRemoteDestroy(event);
        String simpleName = event.groupSimpleName;
        if (groupInfo != null && simpleName != null && groupInfo.getSimpleName().equals(simpleName)) {
            clearAtMessageHint();
        }
    }

    @Override
    public void refreshTitle() {
        if (topic == null)
            updateTitleText();
    }

    @Override
    public String getDisplayName() {
        return groupInfo == null ? "" : groupInfo.getNickName();
    }

    public void onEventMainThread(TransferResultEvent event) {
        String result = event.result;
        // After a successful transfer, refreshMode redraws the input bar only if the speaking
        // flags changed.
        if ("success".equals(result)) {
            refreshMode();
        }
    }

    @Override
    protected boolean isGroupAdminMode() {
        return GroupManager.getInstance().isAllowRemoteDestroy(getChatWith(), AppConfigManager.getInstance().getUsername());
    }

    @Override
    protected boolean isAttentionAllowed(ChatMessage message) {
        // Owners and managers may mark anything, or only audio in an audio-only group. Other
        // members may mark nothing when the blackboard is forbidden or only the owner may speak,
        // only audio in audio-only groups, and otherwise only their own messages, matched by the
        // sender JID without the domain. Example: a plain member in an open group gets false for
        // someone else's text.
        if (groupInfo != null && message != null) {
            String jid = AppConfigManager.getInstance().getUsername();
            if (groupInfo.isOwnerOrManager(jid)) {
                if (groupInfo.isOnlyAudio()) {
                    return "audio".equals(message.getType());
                }
                return true;
            } else {
                if (groupInfo.isForbiddenBlackBoard() || groupInfo.isOnlyOwnerVoice()) {
                    return false;
                } else {
                    if (groupInfo.isOnlyAudio()) {
                        return "audio".equals(message.getType());
                    }

                    String frm = message.getFrom();
                    return frm.split("@")[0].equals(jid);
                }
            }
        }

        return false;
    }

    @Override
    public void showPGDialog(String title, String msg) {
        getIBaseActivity().showPGDialog(title, msg);
    }

    @Override
    public void showToast(int strId) {
        getIBaseActivity().showToast(strId);
    }

    @Override
    public void showPGDialog(String title, String msg, boolean cancel) {
        getIBaseActivity().showPGDialog(title, msg, cancel);
    }

    @Override
    public void dismissPGDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    @Override
    public Context getContext() {
        return this;
    }

    public void onEventMainThread(ConsumeMessageEvent event) {
        // If the consumed message is the one shown on the blackboard, it is consumed here with
        // singleMsg false.
        View close = findViewById(R.id.iv_close_blackboard);
        if (close != null) {
            Object tag = close.getTag();
            if (tag instanceof ChatMessage) {
                ChatMessage msg = (ChatMessage) tag;
                if (msg.getUniqueId().equals(event.uniqueId)) {
                    consumeAtMessage(msg, false);
                }
            }
        }
    }
}
