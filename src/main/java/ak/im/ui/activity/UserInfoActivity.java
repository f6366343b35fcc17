/*
 * Shows one person's profile screen for the jid passed in the "aim_user" extra and shapes its
 * buttons by whether that jid is the signed-in user, a roster contact or a stranger. onCreate and
 * onNewIntent both run initUserInfo, which resolves the User, wires the views and listeners, binds
 * AKCoreService and registers the roster-deleted receiver; refreshView then paints the fields and
 * visibility for the current userMode. Later changes arrive through EventBus (stranger lookups
 * handled off the main thread, user-changed, removal and activity-bound events) and through
 * broadcasts registered only between onResume and onPause. The push switch sends a private-info
 * stanza on a background task and flips back when the server does not confirm. onDestroy undoes
 * the registrations according to mAbnormalStart and initialized.
 */
package ak.im.ui.activity;

import ak.aidl.IUnStableCallService;
import ak.event.ActivityBoundEvent;
import ak.event.ContactRemovedEvent;
import ak.event.RefreshEvent;
import ak.event.StrangerQueryEvent;
import ak.event.UserChangedEvent;
import app.im.AppContext;
import app.im.Constants;
import app.im.R;
import ak.im.listener.StretchScrollListener;
import ak.im.task.UpdateRemarkNicknameTask;
import app.im.module.ChatMessage;
import app.im.module.GroupUser;
import app.im.module.Notice;
import app.im.module.UnStableCallInfo;
import app.im.module.User;
import ak.im.receiver.UnStableChatStatusReceiver;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.SyncManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UnStableChatManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.AvatarManager;
import ak.im.service.AKCoreService;
import app.im.ui.view.StretchScrollView;
import app.utils.DoubleClickUtil;
import app.utils.DateUtils;
import app.utils.Logger;
import app.utils.VoipCallStarter;
import app.utils.StringUtils2;
import app.utils.ScreenUtils;
import app.utils.AKeyChatUtils;
import app.smack.PrivateInfoPacket;
import ak.view.AKSwitchBtn;
import ak.rx.BaseObserver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.jakewharton.rxbinding2.view.RxView;

import de.greenrobot.event.EventBus;

import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;

/**
 * At most one instance stays open: each one posts an ActivityBoundEvent in onCreate, and every
 * other registered instance finishes when it receives that event.
 */
public class UserInfoActivity extends SwipeBackActivity {

    /**
     * While this is true onDestroy unregisters nothing, because onCreate returned before any
     * registration.
     */
    private boolean mAbnormalStart = false; // set when a restored instance finishes at once
    // UI references.
    private TextView titleBackBtn;
    private Button chatBtn;
    private Button unstableChatBtn;
    private Button voipBtn;
    private Button addFriendBtn;
    private ImageView removeUserBtn;
    private ImageView avatarImage;
    private ImageView avatarBackgroundImage;
    private TextView nicknameText;
    private TextView nicknameRemarkText;
    private TextView remarkText;
    private TextView locationText;
    private TextView cellphoneText;
    private TextView asimIdText;
    private TextView orgText;
    private TextView labelText;

    private ImageView sexIcon;
    private ImageView modIcon;

    private LinearLayout friendOperLayout;
    private LinearLayout pushStatusLayout;
    private AKSwitchBtn pushToggleBtn;
    private LinearLayout screenshotPunishLayout;
    private AKSwitchBtn screenshotPunishToggleBtn;
    private View cardShareLayout;

    /**
     * Set in initUserInfo from the jid's local part: 0 for a roster contact, 1 for a stranger, 2
     * for the signed-in user; refreshView branches on it.
     */
    private int userMode = 0;
    /**
     * Read from the "group_mode" extra; 1 only changes the back button caption to the group-member
     * title.
     */
    private int groupMode = 0;
    /**
     * The profile being shown; replaced by stranger lookups and matching presence broadcasts, and
     * when initUserInfo leaves it null the screen finishes.
     */
    private User user = null;
    /**
     * Full jid from the "aim_user" extra; the part before "@" serves as the user name in lookups.
     */
    private String jid = null;
    private Notice notice = null;
    /**
     * From the "group_name_key" extra; after a stranger lookup it selects the group whose member
     * entry gets its pinyin refreshed.
     */
    private String groupName = null;
    private StretchScrollView scrollView;

    /**
     * Stays null until onServiceConnected runs and again after onServiceDisconnected; it is passed
     * as is to createUnstableChat.
     */
    protected IUnStableCallService coreService = null;
    protected boolean serviceBound = false;
    protected ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder s) {
            Logger.i("UserInfoActivity", "connect asimcoreservice " + " OK");
            // asInterface wraps the binder in the AIDL proxy, or returns the local implementation
            // when the service runs in this process.
            coreService = IUnStableCallService.Stub.asInterface(s);
            serviceBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            coreService = null;
        }
    };

    /**
     * Becomes true only when initUserInfo reaches its end, which tells onDestroy that the
     * observer, the service binding and the roster receiver exist.
     */
    private boolean initialized = false;
    /**
     * Subscribed to the throttled clicks of unstableChatBtn; each initUserInfo disposes the
     * previous one before subscribing anew.
     */
    private BaseObserver unstableChatObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before any content is set, so this runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getIBaseActivity().translucentStatusBar();
        super.onCreate(savedInstanceState);
        // A recreated instance closes at once without reading extras or registering anything, and
        // mAbnormalStart makes onDestroy skip every unregister call.
        if(savedInstanceState != null){
            Logger.d(this.getClass().getSimpleName(), "savedInstanceState!=null");
            mAbnormalStart = true;
            finish();
            return;
        }
        else {
            mAbnormalStart = false;
        }

        setContentView(R.layout.activity_user_info);
        // Registration comes before the post so this instance is on the bus; its own event is
        // ignored by the handler, while an older instance receiving it finishes.
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new ActivityBoundEvent(this));
        initUserInfo();
    }
    /**
     * Resolves the user, looks up all views and attaches their listeners, then paints through
     * refreshView and binds the service; onNewIntent runs it again with the new intent.
     */
    private void initUserInfo() {
        Intent intent = getIntent();
        jid = intent.getStringExtra("aim_user");
        Logger.d(this.getClass().getSimpleName(), "modify user key,jid:" + jid);
        // Takes the local part, e.g. "alice@host" gives "alice"; the "aim_user" extra must be
        // present, since split on a null jid throws.
        String name = jid.split("@")[0];
        // The own-name check comes first, so the signed-in user is never classed as a contact.
        if (AppConfigManager.getInstance().getUsername().equals(name)) {
            userMode = 2;// 本人
        } else if (UserManager.getInstance().contactersContainsKey(name)) {
            userMode = 0;// 好友
        } else {
            userMode = 1;// 陌生人
        }

        groupMode = intent.getIntExtra("group_mode", 0);
        groupName = intent.getStringExtra("group_name_key");

        if (userMode == 0) {
            // The assistant's contact entry is looked up under the fixed key "customerservice"
            // rather than under its jid.
            if (AKeyChatUtils.isAKeyAssistant(jid)) {
                user = UserManager.getInstance().getUserIncontacters("customerservice");
            } else {
                user = UserManager.getInstance().getUserIncontacters(jid);
            }
        } else if (userMode == 1) {
            String strangerName = jid.split("@")[0];
            user = UserManager.getInstance().getOneStrangerByName(strangerName,true);
            // "query_his_info" defaults to true; the posted StrangerQueryEvent is handled in
            // onEventAsync, which fetches the stranger from the server and then triggers a
            // refresh.
            boolean queryHisInfo = getIntent().getBooleanExtra("query_his_info", true);
            if(queryHisInfo){
                EventBus.getDefault().post(new StrangerQueryEvent(jid));
            }
        } else if (userMode == 2) {
            user = UserManager.getInstance().getUserMe();
            if(user == null){
                Logger.d(this.getClass().getSimpleName(), "me mode, user is null .");
            }
        } else {
            Logger.i("UserInfoActivity", "other situation");
            user = UserManager.getInstance().getUserInfoByJid(jid);
        }
        // Finishing here leaves initialized false, so onDestroy only undoes the EventBus
        // registration made in onCreate.
        if(user == null){
            Logger.w(this.getClass().getSimpleName(), "null user finish activity");
            finish();
            return;
        }

        Logger.d(this.getClass().getSimpleName(), "user:" + user.toString() + ", mode: " + userMode);
        titleBackBtn = (TextView) findViewById(R.id.title_back_btn);
        if(groupMode == 1){
            titleBackBtn.setText(getString(R.string.group_user_info));
        }
        titleBackBtn.setOnClickListener(v -> finish());
        avatarImage = (ImageView) findViewById(R.id.user_avatar_img);
        avatarBackgroundImage = (ImageView) findViewById(R.id.avatar_background_txt);
        // Picks the drawable whose resource id lies getImgNumber() places after img_bg_01.
        avatarBackgroundImage.setImageResource(R.drawable.img_bg_01 + AppConfigManager.getInstance().getImgNumber());
        scrollView = (StretchScrollView) findViewById(R.id.stretch_scrollView);
        scrollView.setOnScrollListener(new StretchScrollListener(avatarBackgroundImage));
        nicknameRemarkText = (TextView) findViewById(R.id.nickname_remark_txt) ;
        nicknameText = (TextView) findViewById(R.id.user_nickname_txt);
        sexIcon = (ImageView) findViewById(R.id.sex_icon);
        modIcon = (ImageView) findViewById(R.id.mod_icon);
        remarkText = (TextView) findViewById(R.id.user_remark_txt);
        locationText = (TextView) findViewById(R.id.user_location_txt);
        cellphoneText = (TextView) findViewById(R.id.user_cellphone_txt);
        LinearLayout mTitleLayout = (LinearLayout)this.findViewById(R.id.layout_title);
        LinearLayout mInfoLayout = (LinearLayout)this.findViewById(R.id.layout_info1);
        // Fades the title bar from transparent to black as the info block scrolls up under it.
        scrollView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // The layout distance between the title bar's bottom and the info block's top,
                // i.e. the span over which the fade happens.
                int height = mInfoLayout.getTop() - mTitleLayout.getBottom();
                int height1 = mTitleLayout.getHeight();
                int[] location = new int[2];
                int[] location1 = new int[2];
                mInfoLayout.getLocationOnScreen(location);
                mTitleLayout.getLocationOnScreen(location1);
                // How far the info block's top currently sits below the title bar's bottom on
                // screen; 0 or less means it has reached or passed under the bar.
                int y = location[1] - location1[1] - height1 ;
                if (y <= 0) {
                    mTitleLayout.setBackgroundColor(Color.argb(255, 0, 0, 0));
                } else if(y>=height){
                    mTitleLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
                } else if (y > 0 && y < height) {
                    // Example: height 400 and y 100 give sqrt(0.25) = 0.5, so alpha is 0.5 × 255 =
                    // 127; the square root makes alpha climb fastest as y nears 0.
                    double percent = 1.0 - Math.sqrt(y * 1.0 / height); // 设置alpha计算
                    mTitleLayout.setBackgroundColor(Color.argb((int) (percent * 255.0), 0, 0, 0));
                }
            }
            // Returning false leaves the move event to the scroll view, so scrolling still works.
            return false;
        });
        // Grey marks a hidden number; the click then does nothing, so the call/SMS popup only
        // opens for numbers the user shows.
        int cellphoneTextColor = user.isShowPhoneNumber() ? R.color.black:R.color.gray;
        AKeyChatUtils.setTextColor(cellphoneText,cellphoneTextColor);
        cellphoneText.setOnClickListener(v -> {
            if(user.isShowPhoneNumber() == false){
                return;
            }
            showPhonePopup();

        });

        asimIdText = (TextView) findViewById(R.id.user_asimid_txt);
        friendOperLayout = (LinearLayout) findViewById(R.id.friend_oper_layout);
        pushStatusLayout = (LinearLayout) findViewById(R.id.layout_forpushstatus);
        cardShareLayout = findViewById(R.id.user_card_share_layout);
        pushToggleBtn = (AKSwitchBtn) findViewById(R.id.signalchat_msg_push_toggle_btn);
        screenshotPunishLayout = (LinearLayout) findViewById(R.id.layout_screenshot_punish_layout);
        screenshotPunishToggleBtn = (AKSwitchBtn) findViewById(R.id.signalchat_screenshot_punish_btn);
        addFriendBtn = (Button) findViewById(R.id.adduser_btn);
        chatBtn = (Button) findViewById(R.id.btn_chat);
        unstableChatBtn = (Button) findViewById(R.id.btn_unstable);
        voipBtn = (Button) findViewById(R.id.btn_voip);
        removeUserBtn = (ImageView) findViewById(R.id.rmv_user_btn);
        orgText = (TextView) findViewById(R.id.user_org_txt);
        labelText = (TextView) findViewById(R.id.tv_label);

        // The assistant and the signed-in user get no remove, push, screenshot, card, organisation
        // or label rows.
        if (AKeyChatUtils.isAKeyAssistant(jid)
                || UserManager.getInstance().isUserMebyJID(jid)) {
            Logger.i("UserInfoActivity", "is CustomerService jid!");
            removeUserBtn.setVisibility(View.GONE);
            pushStatusLayout.setVisibility(View.GONE);
            screenshotPunishLayout.setVisibility(View.GONE);
            cardShareLayout.setVisibility(View.GONE);
            orgText.setVisibility(View.GONE);
            labelText.setVisibility(View.GONE);
        }
        // The organisation row is hidden for every user, whatever the branch above did.
        orgText.setVisibility(View.GONE);

        if (user != null) {
            // Callbacks are ignored while updatingFromCode is set; otherwise the new state is
            // stored on user first, because PushStatusTask reads it from there.
            pushToggleBtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (updatingFromCode) {
                    return;
                }
                user.setPushStatus(pushToggleBtn.isChecked());
                new PushStatusTask().execute(new Void[0]);
            });
            // The screenshot switch only mirrors the user's setting: it is disabled and drawn at
            // 40% opacity.
            screenshotPunishToggleBtn.setCheckedImmediatelyNoEvent(user.isScreenShotPunish());
            screenshotPunishToggleBtn.setEnabled(false);
            screenshotPunishToggleBtn.setAlpha(0.4f);
        }

        if (user == null) {
            if (userMode == 0) {
                user = UserManager.getInstance().getUserIncontacters(jid);
            } else if (userMode == 1) {
                String strangerName = jid.split("@")[0];
                user = UserManager.getInstance().getOneStrangerByName(strangerName,true);
                boolean queryHisInfo = getIntent().getBooleanExtra("query_his_info", true);
                if(queryHisInfo){
                    EventBus.getDefault().post(new StrangerQueryEvent(jid));
                }
            } else if (userMode == 2) {
                user = UserManager.getInstance().getUserMe();
                if(user == null){
                    Logger.d(this.getClass().getSimpleName(), "me mode, user is null .");
                }
            } else {
                Logger.i("UserInfoActivity", "other situation");
                user = UserManager.getInstance().getUserInfoByJid(jid);
            }
        }
        if(user!=null) {
            // An empty id shows the "not set" text instead.
            if (StringUtils2.isEmptyString(user.getAkeyId())) {
                asimIdText.setText(getResources().getText(R.string.asimid_not_set_long));
            }else{
                asimIdText.setText(user.getAkeyId());
            }
        }
        chatBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startChat(jid);
            }
        });

        // Disposing the previous observer keeps a repeat initUserInfo from leaving two click
        // subscriptions on the button.
        if(unstableChatObserver != null){
            unstableChatObserver.dispose();
        }
        unstableChatObserver = new BaseObserver() {
            @Override
            public void onNext(Object o) {
                if(user != null){
                    // coreService is passed even while still null, i.e. before the service
                    // connection completes.
                    UnStableChatManager.getIntance().createUnstableChat(user, UserInfoActivity.this, coreService);
                }
            }

            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onComplete() {

            }
        };
        // throttleFirst lets the first click in each 500 ms window through; clicks at 0, 200 and
        // 600 ms start the chat at 0 and 600 only.
        RxView.clicks(unstableChatBtn).throttleFirst(500,TimeUnit.MILLISECONDS).subscribe(unstableChatObserver);
        voipBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(user !=null) {
                    // For the assistant or the signed-in user this button opens WebViewActivity
                    // with a fixed purpose value instead of starting a call.
                    if (AKeyChatUtils.isAKeyAssistant(jid) || UserManager.getInstance().isUserMebyJID(jid)) {//语音通话对象为助手或者是自己
                        Intent intent = new Intent(context, WebViewActivity.class);
                        intent.putExtra("purpose", "0a9605c6e4f5d5b4");
                        startActivity(intent);
                    } else{
                        // Rapid repeat taps are dropped so a single call is started.
                        if (DoubleClickUtil.isFastDoubleClick())
                            return;
                        makeVoipCall(user.getName());
                    }
                }
            }
        });

        // Only contacts get the chat button; startChat would only log for others anyway.
        if ((userMode == 1) || (userMode == 2)) {
            chatBtn.setVisibility(View.GONE);
        }
        addFriendBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With auto-add on, an existing friend opens the chat directly; otherwise the add
                // request is sent, the subscription generated and the pending requests checked.
                if (AppConfigManager.getInstance().isAllowAutoAddFriend()) {
                    String userName = user.getName();
                    if (UserManager.getInstance().isMyFriend(userName)) {
                        Logger.w("UserInfoActivity", "is my friend chat directly");
                        AKeyChatUtils.startChatActivity(UserInfoActivity.this, user.getJID(), null, "single");
                    } else {
                        UserManager.getInstance().requestAutoAddFriend(userName);
                        AKeyChatUtils.generateAutoAddFriendSub(userName, false, true, getIBaseActivity());
                        UserManager.getInstance().checkRequestAddFriend();
                    }
                } else {
                    AKeyChatUtils.addFriend(user, UserInfoActivity.this);
                }
            }
        });

        // The screen closes when a roster-deleted broadcast or a ContactRemovedEvent names this
        // user.
        removeUserBtn.setOnClickListener(v -> AKeyChatUtils.deleteOneFriend(user, UserInfoActivity.this.getIBaseActivity()));

        avatarImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                // The original-size avatar URI goes to ImageActivity; an empty URI shows the "no
                // avatar" toast instead.
                String orignalUri = user.getHeadImgOrignal();
                if(null == user)
                    return;
                intent.putExtra("image_uri", orignalUri);
                String groupName = getIntent().getStringExtra("group_name_key");
                if (groupName != null) {
                    intent.putExtra("group_name_key", groupName);
                }
                if (jid != null && user != null && !TextUtils.isEmpty(orignalUri)) {
                    intent.setClass(context, ImageActivity.class);
                    startActivity(intent);
                } else {
                    showToast(getString(R.string.not_set_avatar));
                }
            }
        });

        nicknameRemarkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, UserInfoModActivity.class);
                // Type 8 and request code 8 pair with the case 8 branch of onActivityResult; a
                // missing remark is sent as "" so the editor receives a string.
                intent.putExtra("mod_type", 8);
                intent.putExtra("nicknameremark",
                        user.getRemarkNickName() == null ? "" : user.getRemarkNickName());
                startActivityForResult(intent, 8);
            }
        });

        cardShareLayout.setOnClickListener(v -> {
            // The assistant's card cannot be shared; the toast names the assistant instead.
            if (AKeyChatUtils.isAKeyAssistant(user.getJID())) {
                showToast(String.format(getString(R.string.card_customerservice_hint), user.getDisplayName()));
                return;
            }
            Intent cardIntent = new Intent();
            cardIntent.setClass(context, RecentChatListActivity.class);
            cardIntent.putExtra("purpose", "send_card_select_a_target");
            // Request code 54 makes onActivityResult build and send the card to the chosen chat.
            startActivityForResult(cardIntent, 54);
        });

        if (user == null) {
            // MSG_REFRESH_VIEW makes the refresh run with updatingFromCode set.
            refreshHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Jids containing "customerservice" skip the lookup and keep the current user.
                    if (jid == null || !jid.contains("customerservice")) {
                        String userName = StringUtils2.getUserNameByJid(jid);
                        user = UserManager.getInstance().getUserByName(userName,true);
                    }
                    refreshHandler.sendEmptyMessage(MSG_REFRESH_VIEW);
                }
            });
        } else {
            // Called directly, so updatingFromCode stays false during this first paint.
            refreshView();
        }

        Intent serviceIntent = new Intent();
        serviceIntent.setClass(context, AKCoreService.class);
        // setPackage keeps the bind intent inside this app's own package.
        serviceIntent.setPackage(UserInfoActivity.this.getPackageName());
        // BIND_AUTO_CREATE starts the service if needed; the binding lasts until onDestroy unbinds
        // it.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.rosterDeletedAction);
        // Unlike stateReceiver, which lives from resume to pause, this receiver stays registered
        // until onDestroy.
        registerReceiver(friendRemovedReceiver, intentFilter);
        initialized = true;
    }

    /**
     * The message code used by refreshHandler.
     */
    private static final int MSG_REFRESH_VIEW = 1;
    /**
     * True only while the handler's refreshView runs, so switch changes made there are not sent to
     * the server by the push listener.
     */
    boolean updatingFromCode = false;
    @SuppressLint("HandlerLeak")
    private Handler refreshHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_VIEW:
                    updatingFromCode = true;
                    refreshView();
                    updatingFromCode = false;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Does nothing; onResume and the key-status broadcast both call it.
     */
    private void refreshStatus() {
    }

    /**
     * 刷新view
     */
    @Override
    public void onResume() {
        // stateReceiver is registered on each resume and unregistered on each pause, so its
        // broadcasts only arrive while the screen is in front.
        super.onResume();



        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.aukeyStatusUpdateAction);
        intentFilter.addAction(Constants.rosterPresenceChangedAction);
        intentFilter.addAction(Constants.unstableChatCallStateAction);
        registerReceiver(stateReceiver, intentFilter);
        refreshStatus();
        // Re-evaluated on each resume because the contact set can change while the screen is in
        // the background.
        updateModIcon();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(stateReceiver);
    }


    /**
     * Only RESULT_OK results are handled: 8 remark edit, 50 and 51 add-friend tips, 54 card
     * target.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 8:
                    String newNickNameRemark = data.getStringExtra("nicknameremark");
                    // A null or empty remark becomes "", so clearing "Bob" gives "" which differs
                    // from "Bob" and the update runs; an unchanged remark sends nothing.
                    if (StringUtils2.empty(newNickNameRemark)) {
                        newNickNameRemark = "";
                    }
                    if (!newNickNameRemark.equals(user.getRemarkNickName())) {
                        final String nickNameRemark = newNickNameRemark;
                        // onPostExecute routes the result to onRemarkUpdated; on success the
                        // remark is set in memory, saved through the worker and broadcast as a
                        // user-info refresh.
                        new UpdateRemarkNicknameTask(context, user.getJID(), newNickNameRemark) {
                            @Override
                            protected void onPostExecute(Boolean result) {
                                onRemarkUpdated(result);
                            }

                            @Override
                            protected void onRemarkUpdated(Boolean success) {
                                if (!success) {
                                    showToast(getString(R.string.nickname_remark_update_err));
                                } else {
                                    user.setRemarkNickName(nickNameRemark);
                                    UserManager.getInstance().saveOrUpdateUserInfoInDBWithWorker(user);
                                    AppContext.sendRefreshUserInfo(user, "REQCODE_MOD_NICKNAMEREMARK");
                                }
                            }
                        }.execute(new Void[0]);
                    }
                    break;
                case 50:
                    // Empty tips become null; the friend request is sent only when the notice was
                    // written (id other than -1), yet the refresh and finish happen either way.
                    String tips = data.getStringExtra("ver_tips_key");
                    if (tips == null || tips.length() == 0) {
                        tips = null;
                    }
                    long noticeId = NoticeManager.getInstance().newAddFriendRequestNotice(user);
                    Logger.d(this.getClass().getSimpleName(), "noticeId=" + noticeId);
                    if (noticeId != -1) {
                        addFriendWithTips(tips, true);
                    } else {
                        Logger.d(this.getClass().getSimpleName(), "The database did not write data");
                    }
                    EventBus.getDefault().post(new RefreshEvent());
                    finish();
                    break;
                case 51:
                    // Unlike case 50 no new notice is created; addFriendWithTips with false
                    // updates the tips on the existing notice.
                    String presenceTips = data.getStringExtra("ver_tips_key");
                    Logger.i(this.getClass().getSimpleName(), "presence tips :" + presenceTips);
                    if (presenceTips == null || presenceTips.length() == 0) {
                        presenceTips = null;
                    }
                    addFriendWithTips(presenceTips, false);
                    EventBus.getDefault().post(new RefreshEvent());
                    finish();
                    break;
                case 54:
                    // The chosen target may arrive as a full jid or a bare name.
                    String targetName = data.getStringExtra("ucg-n");
                    String with = user.getJID();
                    if (targetName == null || with == null) {
                        Logger.w(this.getClass().getSimpleName(), "name is null send card failed");
                        showToast(getString(R.string.snd_card_msg_failed));
                        break;
                    }

                    String targetJid = "";
                    // "bob@host" keeps "bob@host" as the jid and trims the name to "bob"; a bare
                    // "bob" gets its jid from getJidByName.
                    if (targetName.contains("@")) {
                        targetJid = targetName;
                        targetName = targetName.split("@")[0];
                    } else {
                        targetJid = StringUtils2.getJidByName(targetName);
                    }
                    // Built as an already-read outgoing card that never burns and is encrypted;
                    // the unique id is generated last because genMessageUniqueId takes the filled
                    // message.
                    ChatMessage message = new ChatMessage();
                    JSONObject jsonObject = new JSONObject();
                    message.setWith(targetJid);
                    message.setReadStatus("read");
                    message.setDir("send_message");
                    message.setFrom(UserManager.getInstance().getUserMe().getJID());
                    message.setType("card");
                    message.setDestroy("never_burn");
                    message.setmAttention(null);
                    message.setTime(DateUtils.getDate(DateUtils.getRightTime()));
                    message.setTimestamp("" + DateUtils.getRightTime());
                    message.setSecurity("encryption");
                    MessageManager.setSecurity(message, true);
                    message.setUniqueId(StringUtils2.genMessageUniqueId(message));

                    // The card describes the person on this screen ("with"), not the chat it is
                    // sent to.
                    User cardUser = UserManager.getInstance().getUserInfoByName(with.split("@")[0]);

                    jsonObject.put("name", with.split("@")[0]);
                    jsonObject.put("nickname", cardUser.getDisplayNickName());
                    jsonObject.put("akeyid", cardUser.getAkeyId());
                    jsonObject.put("photo_thumb_url", cardUser.getHeadImgThumb());   //热名片头像信息
                    jsonObject.put("card_type", "single");   //普通个人名片类型
                    message.setContent(jsonObject.toString());
                    message.loadsCardInfo(jsonObject.toString());

                    // A single chat is allowed when the target is the signed-in user or a known
                    // user; otherwise an assistant target gets its own toast and anyone else the
                    // "not friends" toast.
                    if ("single".equals(data.getStringExtra("select_a_chat"))) {//单聊
                        if ((AppConfigManager.getInstance().getUsername().equals(targetName) ||
                                UserManager.getInstance().getUserInfoByName(targetName,false,false) != null)) {// 判断是否为好友
                            message.setChatType("single");
                            AKeyChatUtils.startChatActivity(UserInfoActivity.this, targetJid, message, "single");
                            finish();
                        } else {
                            Logger.w(this.getClass().getSimpleName(), "unknow error:" + targetName);
                            if (AKeyChatUtils.isAKeyAssistant(targetName)) {
                                User contactersCS = UserManager.getInstance().getUserIncontacters(targetName);
                                if (contactersCS != null)
                                    showToast(String.format(getString(R.string.unsupport_send_card_to_akey_assistant), contactersCS.getDisplayName()));
                            } else {
                                showToast(getString(R.string.not_friend_ship_snd_card_msg_failed));
                            }
                        }
                    } else if ("group".equals(data.getStringExtra("select_a_chat"))) {//群聊
                        // A group target must be a known group; the card travels as an intent
                        // extra to GroupChatActivity, and FLAG_ACTIVITY_CLEAR_TOP reuses an open
                        // instance.
                        if (GroupManager.getInstance().getGroupbySimplename(targetName) != null && targetName != null) {
                            message.loadsCardInfo(jsonObject.toString());
                            message.setChatType("group");
                            Intent intent = new Intent(context, GroupChatActivity.class);
                            intent.putExtra("message.prop.chattype", "group");
                            intent.putExtra("aim_group", data.getStringExtra("aim_group"));
                            intent.putExtra("message.im.key", message);
                            intent.putExtra("start_mode_key", AKeyManager.isSecurity());
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        } else {
                            showToast(getString(R.string.exclude_in_group_cannt_snd_card_msg));
                        }
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * isDoAdd is true for a new request (case 50) and false for an existing notice (case 51); on
     * failure a new request's notice is deleted so the notice created in case 50 does not remain.
     */
    private void addFriendWithTips(String tips, boolean isDoAdd) {
        try {
            Logger.i(this.getClass().getSimpleName(), "adduser tips:" + tips);
            UserManager.getInstance().createSubscriber(jid, user.getDisplayName(), tips);
            if (isDoAdd) {
                showToast(getResources().getString(R.string.add_new_user));
            } else {
                NoticeManager.getInstance().updateAddFriendNoticeTips(jid, tips);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showToast(getResources().getString(R.string.add_new_user_failure));
            if (isDoAdd) {
                NoticeManager.getInstance().delNoticeByWith(jid);
            }
        }
    }

    /**
     * The icon of the key kind in the user's binding id (as the contact list shows it), green
     * while the own key is in security mode, grey otherwise; 0 when the id names no known kind.
     */
    private int getUserAKeyImage(User user) {
        // The checks run in order, so an id containing both "akey.bt" and "@" gets the bt icon;
        // "@" alone is treated like "akey.usb".
        String bindingId = user.getBindingID();
        boolean secMode = AKeyManager.isSecurity();
        if (bindingId == null) {
            return 0;
        } else if (bindingId.contains("akey.bt")) {
            return secMode ? R.drawable.bkey_normal : R.drawable.bkey_gray;
        } else if (bindingId.contains("akey.tf")) {
            return secMode ? R.drawable.tkey_normal : R.drawable.tkey_gray;
        } else if (bindingId.contains("akey.sw")) {
            return secMode ? R.drawable.ic_solid_s_shield : R.drawable.skey_gray;
        } else if (bindingId.contains("akey.usb") || bindingId.contains("@")) {
            return secMode ? R.drawable.ukey_normal : R.drawable.ukey_gray;
        }
        return 0;
    }

    /**
     * 设置mod图标
     */
    private void updateModIcon() {
        // && binds tighter than ||, so this reads as (user is set and is the signed-in user) or
        // the jid is a contact key; an empty binding id then returns and leaves the icon's
        // visibility as it was.
        if (user != null && AppConfigManager.getInstance().getUsername().equals(user.getName()) || UserManager.getInstance().contactersContainsKey(jid)) {
            if (user == null || user.getBindingID() == null || user.getBindingID().length() <= 0) {
                return;
            }
            modIcon.setVisibility(View.VISIBLE);
        } else {
            modIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // The bus registration from onCreate is undone whenever onCreate ran to the end. The rest
        // of initUserInfo is undone only when it ran to the end. An early finish registered nothing.
        if (mAbnormalStart == false) {
            EventBus.getDefault().unregister(this);
        }
        if (mAbnormalStart == false && initialized) {
            // Only reached when initialized is true, i.e. when all three of these were set up in
            // initUserInfo.
            unstableChatObserver.dispose();
            unbindService(serviceConnection);
            unregisterReceiver(friendRemovedReceiver);
        }
        super.onDestroy();
    }

    /**
     * Only roster contacts open a chat; any other name only logs a warning.
     */
    protected void startChat(String name) {
        if (UserManager.getInstance().contactersContainsKey(name) ) {
            AKeyChatUtils.startChatActivity(this, name, null, "single");
        } else {
            Logger.w("UserInfoActivity", "create chat with unknow name " + name);
        }
    }

    /**
     * 图片加载
     */
    private void showAvatar(User user) {
        // AvatarManager loads the user's avatar into avatarImage.
        AvatarManager.getInstance().displayUserAvatar(user, avatarImage);
    }

    /**
     * 显示通讯录联系人得电话
     */
    private void updatePhoneText(User user) {
        // Builds the text from this.user, e.g. number "555" and contact name "Bob" give "555
        // (Bob)"; the signed-in user always sees it, others only when isShowPhoneNumber is true.
        String phone = "";
        if (this.user != null)
            phone = StringUtils2.getCellphoneByName(this.user.getName());
        if (this.user != null) {
            if (this.user.getContactName() != null) {
                phone += " (" + this.user.getContactName() + ")";
            }
        }
        if ((this.userMode == 2)) {
            cellphoneText.setText(phone);
        } else if (this.user != null && this.user.isShowPhoneNumber()) {
            cellphoneText.setText(phone);
        } else {
            cellphoneText.setText(getResources().getString(R.string.hidephonenumber));
        }
    }

    /**
     * Paints every field from user and sets each view's visibility for userMode; it runs from
     * initUserInfo, the refresh handler, UserChangedEvent and presence broadcasts.
     */
    protected void refreshView() {

        Drawable maleDrawable = getResources().getDrawable(R.drawable.ic_male_white);
        // setBounds gives the drawables their intrinsic minimum size so they can be drawn at that
        // size.
        maleDrawable.setBounds(0, 0, maleDrawable.getMinimumWidth(), maleDrawable.getMinimumHeight());
        Drawable femaleDrawable = getResources().getDrawable(R.drawable.ic_female_white);
        femaleDrawable.setBounds(0, 0, femaleDrawable.getMinimumWidth(), femaleDrawable.getMinimumHeight());

        // Without a nickname the nickname view is hidden; a later refresh does not show it again.
        if (this.user != null && this.user.getNickName() != null) {
            if (!StringUtils2.isEmptyString(this.user.getNickName())) {
                nicknameText.setText(user.getDisplayNickName());
            } else {
                nicknameText.setText("");
            }
            if (!StringUtils2.isEmptyString(this.user.getRemarkNickName())) {
                nicknameRemarkText.setText(user.getRemarkNickName());
            } else {
                nicknameRemarkText.setText(getResources().getText(R.string.nickname_remark));
            }
            // Keeps the read-only screenshot switch in step with the user's current setting.
            screenshotPunishToggleBtn.setCheckedImmediatelyNoEvent(user.isScreenShotPunish());
        } else {
            nicknameText.setVisibility(View.GONE);
        }

        if (user == null) {
            if (userMode == 0) {
                user = UserManager.getInstance().getUserIncontacters(jid);
            } else if (userMode == 1) {
                String strangerName = jid.split("@")[0];
                user = UserManager.getInstance().getOneStrangerByName(strangerName,true);
                boolean queryHisInfo = getIntent().getBooleanExtra("query_his_info", true);
                if(queryHisInfo){
                    EventBus.getDefault().post(new StrangerQueryEvent(jid));
                }
            } else if (userMode == 2) {
                user = UserManager.getInstance().getUserMe();
                if(user == null){
                    Logger.d(this.getClass().getSimpleName(), "me mode, user is null .");
                }
            } else {
                Logger.i("UserInfoActivity", "other situation");
                user = UserManager.getInstance().getUserInfoByJid(jid);
            }
        }

        if (user != null && user.getGender() != null) {
            Logger.i(this.getClass().getSimpleName(), "user gender is :" + user.getGender());
            // The key icon is only set inside the gender branch; an id of 0 keeps whatever image
            // the icon had.
            int imgId = getUserAKeyImage(user);
            if (imgId != 0) {
                Drawable drw = context.getResources().getDrawable(imgId);
                modIcon.setImageDrawable(drw);
            }
            // Gender is compared with the name of the protobuf Sex.Female value; any other
            // non-null value shows the male icon.
            if (user.getGender().equals(Akeychat.Sex.Female.toString())) {
                sexIcon.setImageDrawable(femaleDrawable);
            } else {
                sexIcon.setImageDrawable(maleDrawable);
            }
        } else {
            sexIcon.setVisibility(View.INVISIBLE);
        }
        if (user != null) {
            if(StringUtils2.isEmptyString(user.getRemark())){
                remarkText.setText(getResources().getText(R.string.remark_not_set));
            }else{
                remarkText.setText(user.getRemark());
            }
            if(StringUtils2.isEmptyString(user.getRegion())){
                locationText.setText(getResources().getText(R.string.location_not_set));
            }else{
                locationText.setText(user.getRegion());
            }
            // Organisation and label texts are set for every user, even when their rows are
            // hidden.
            orgText.setText(user.getDutyOrgDisplayName(false));
            labelText.setText(user.getFormatLabel());
        }

        String phone = "";
        if (this.user != null) {
            phone = StringUtils2.getCellphoneByName(this.user.getName());
            if (this.user.getContactName() != null) {
                phone += " (" + this.user.getContactName() + ")";
            }
        }
        showAvatar(this.user);
        // The signed-in user always sees the number, others only when they show it.
        if (this.userMode == 2) {
            cellphoneText.setText(phone);
        } else if (user.isShowPhoneNumber()) {
            cellphoneText.setText(phone);
        } else {
            cellphoneText.setText(getResources().getString(R.string.hidephonenumber));
        }
        // Contacts get the chat, unstable-chat, remark, push and remove controls; the assistant
        // and the signed-in user then lose most of them and the voip button is relabelled.
        if (this.userMode == 0) {	// 好友页面
            unstableChatBtn.setVisibility(View.VISIBLE);
            voipBtn.setText(getString(R.string.voice_call));
            friendOperLayout.setVisibility(View.VISIBLE);
            unstableChatBtn.setVisibility(View.VISIBLE);
            addFriendBtn.setVisibility(View.GONE);
            nicknameRemarkText.setVisibility(View.VISIBLE);
            pushStatusLayout.setVisibility(View.VISIBLE);
            removeUserBtn.setVisibility(View.VISIBLE);
            asimIdText.setVisibility(View.VISIBLE);
            cellphoneText.setVisibility(View.VISIBLE);
            if (!(AKeyChatUtils.isAKeyAssistant(jid) || UserManager.getInstance().isUserMebyJID(jid))) {
                nicknameRemarkText.setVisibility(View.VISIBLE);
            } else { // 助手或本人隐藏一些特定内容
                nicknameRemarkText.setVisibility(View.GONE);
                pushStatusLayout.setVisibility(View.GONE);
                cellphoneText.setText("");
                unstableChatBtn.setVisibility(View.GONE);
                voipBtn.setText(getString(R.string.wheel_im));
                asimIdText.setVisibility(View.GONE);
                cellphoneText.setVisibility(View.GONE);
                screenshotPunishLayout.setVisibility(View.GONE);
                cardShareLayout.setVisibility(View.GONE);
            }
        } else {
            // Strangers and the signed-in user lose the contact-only controls; only strangers also
            // lose the label row.
            if(userMode == 1){
                labelText.setVisibility(View.GONE);
            }
            friendOperLayout.setVisibility(View.GONE);
            unstableChatBtn.setVisibility(View.GONE);
            pushStatusLayout.setVisibility(View.GONE);
            // The add button is hidden for the signed-in user; a stranger sees it labelled as chat
            // when auto-add is on, otherwise as add friend.
            if (user != null && AppConfigManager.getInstance().getUsername().equals(user.getName())) {
                addFriendBtn.setVisibility(View.GONE);
            } else {
                if (TextUtils.isEmpty(user.getAkeyId())) {
                    asimIdText.setVisibility(View.GONE);
                }
                cellphoneText.setVisibility(View.GONE);
                if (this.user != null && user.getGender() != null) {
                    if (user.getGender().equals(Akeychat.Sex.Female.toString())) {
                        sexIcon.setImageDrawable(femaleDrawable);
                    } else {
                        sexIcon.setImageDrawable(maleDrawable);
                    }
                } else {
                    sexIcon.setVisibility(View.INVISIBLE);
                }
                addFriendBtn.setVisibility(View.VISIBLE);
                if(AppConfigManager.getInstance().isAllowAutoAddFriend()){
                    addFriendBtn.setText(getString(R.string.chat_btn));
                }else{
                    addFriendBtn.setText(getString(R.string.adduser_btn));
                }
                screenshotPunishLayout.setVisibility(View.GONE);
            }
            removeUserBtn.setVisibility(View.GONE);
            nicknameRemarkText.setVisibility(View.GONE);
            cardShareLayout.setVisibility(View.GONE);
        }

        // Syncs the push switch with the stored status of whichever user is current.
        pushToggleBtn.setCheckedImmediatelyNoEvent(user.getPushStatus());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The call is started for the current user field with mode 1.
     */
    private void makeVoipCall(String userName) {
        VoipCallStarter voipCallStarter = new VoipCallStarter(getIBaseActivity(),user,1);
        voipCallStarter.makeCall();
    }

    /**
     * Sends the push option for jid to the server and, on any failure, puts the switch and user
     * back to their state before the tap.
     */
    public class PushStatusTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
                return sendPushStatus((Void[]) params);
        }

        /**
         * A true push status sends "close", false sends "open"; the collector is created before
         * sending so the reply matched by stanza id is not missed.
         */
        protected String sendPushStatus(Void... params) {
            XMPPConnection conn = ConnectionManager.getInstance().getConnection();
            String to_push_jid = jid;
            String push_option = user.getPushStatus() ? "close" : "open";
            PrivateInfoPacket pushPacket = new PrivateInfoPacket(to_push_jid, push_option);
            StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(pushPacket.getStanzaId()));
            try {
                conn.sendStanza(pushPacket);
                // Blocks for the default reply timeout; no reply gives null, a success reply
                // stores the returned version under "my_private_info", any other reply gives
                // "failed".
                PrivateInfoPacket statusPacket = (PrivateInfoPacket) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                collector.cancel();
                if (statusPacket == null) {
                    Logger.i("UserInfoActivity", "server_unavaiable");
                    return null;
                } else if (statusPacket.isSuccess()) {
                    SyncManager.getSingleton().updateSyncInfo("my_private_info", statusPacket.getVersionCode());
                    return "success";
                } else {
                    // reponse error
                    return "failed";
                }
            } catch (Exception e) {
                e.printStackTrace();
                collector.cancel();
                Logger.i("UserInfoActivity", "exception");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // null or "failed" flip the switch back without firing the listener and negate the
            // stored status: a switch turned on ends off again; only "success" persists it.
            String packetResult = (String) result;
            if (packetResult == null) {
                Logger.i("UserInfoActivity", "result is null");
                if (user != null) {
                    pushToggleBtn.setCheckedImmediatelyNoEvent(!user.getPushStatus());
                    user.setPushStatus(user.getPushStatus()?false:true);
                }
                return;
            } else if ("success".equals(packetResult)) {
                Logger.i("UserInfoActivity", "result is success");
                UserManager.getInstance().updateContactPushStatus(user);
            } else {
                Logger.i("UserInfoActivity", "result is " + packetResult);
                if (user != null) {
                    pushToggleBtn.setCheckedImmediatelyNoEvent(!user.getPushStatus());
                    user.setPushStatus(user.getPushStatus()?false:true);
                }
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Closes the screen when the deleted roster entry's "aim_user" equals this jid exactly.
     */
    private BroadcastReceiver friendRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.rosterDeletedAction.equals(action)) {
                String aim_user = intent.getStringExtra("aim_user");
                if (aim_user.equals(jid))
                    finish();
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        initUserInfo();
    }
    /**
     * Runs on a background thread; a null server result keeps the current user, otherwise it is
     * saved, replaces user and is announced by a UserChangedEvent that refreshes the screen.
     */
    public void onEventAsync(StrangerQueryEvent event) {
        String jid = event.jid;
        String username = jid.split("@")[0];
        User queriedUser = UserManager.getInstance().getOneStrangerFormServer(username);
        if(queriedUser == null){
            Logger.w(this.getClass().getSimpleName(), "user info doesn't change.");
            return;
        }
        UserManager.getInstance().saveStrangerIntoDB(queriedUser);
        this.user = queriedUser;
        if(groupName != null){
            try{
                // Any failure here, such as an unknown group or member, is caught and printed, so
                // the user update still goes out.
                GroupUser groupUser = GroupManager.getInstance().getGroupbySimplename(groupName.split("@")[0]).getMemberByJID(this.jid);
                groupUser.updatePinYin(groupUser.getDisplayName());
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        EventBus.getDefault().post(new UserChangedEvent(false,this.user));
    }

    /**
     * Only events about the user on screen, compared by name, trigger a refresh.
     */
    public void onEventMainThread(UserChangedEvent event) {
        if(user != null && event.user.getName().equals(user.getName())) {
            refreshView();
        }
    }

    /**
     * Handles presence changes, key-status updates and unstable-call state for as long as the
     * screen is in front.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Constants.rosterPresenceChangedAction)) {
                String jid = intent.getStringExtra("aim_user");
                Logger.d("UserInfoActivity", "modify user key,jid:" + jid);
                // The contact from the broadcast only replaces user when the names match, yet the
                // view is refreshed either way.
                User user = UserManager.getInstance().getUserIncontacters(jid);
                if (user != null && UserInfoActivity.this.user != null) {
                    if (user.getName().equals(UserInfoActivity.this.user.getName())) {
                        UserInfoActivity.this.user = user;
                        Logger.i("UserInfoActivity", "update user info: " + user.getName());
                    } else {
                        Logger.i("UserInfoActivity", "update other user info: " + user.getName());
                    }
                    refreshView();
                    updateModIcon();
                    showAvatar(UserInfoActivity.this.user);
                    updatePhoneText(UserInfoActivity.this.user);
                } else {
                    Logger.w("UserInfoActivity", "receive some broadcast action,user is null,so return");
                }
            } else if (action.equals(Constants.aukeyStatusUpdateAction)) {
                refreshStatus();
            } else if (action.equals(Constants.unstableChatCallStateAction)){
                // A "callstate_destroy" call state closes this screen.
                UnStableCallInfo callInfo = intent.getParcelableExtra(UnStableChatStatusReceiver.CALL_STATE_INFO_KEY);
                if(callInfo!= null && callInfo.getState().equals("callstate_destroy")){
                    UserInfoActivity.this.finish();
                }
            }
        }
    };
    /**
     * Finishes whenever any other activity announces itself, so a newly created profile screen
     * replaces this one.
     */
    public void onEventMainThread(ActivityBoundEvent event){
        if(event.getActivity() != this){
            this.finish();
        }
    }
    public void onEventMainThread(ContactRemovedEvent event){
        User user = event.user;
        // Closes when the removed contact has the same name as the user shown here.
        if(user != null && this.user != null && user.getName().equals(this.user.getName())){
            this.finish();
        }
    }
    /**
     * @Description: 拨打电话 或 发送短信
     */
    private void showPhonePopup() {
        // The base activity's popup is reused when present; only a newly built popup gets the
        // views and listeners set below.
        PopupWindow popupWindow = getIBaseActivity().getPopupWindow();
        if (popupWindow == null) {
            // Height is the screen height without the status bar, so the popup covers the area
            // below it.
            int height = ScreenUtils.screenHeight() - ScreenUtils.getStatusBarHeight();
            View popview = getLayoutInflater().inflate(R.layout.popup_user_info,
                    null);
            popupWindow = new PopupWindow(popview, WindowManager.LayoutParams.MATCH_PARENT, height, true);
            getIBaseActivity().initPopup(popview,popupWindow);
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);
            // A background drawable is set because older PopupWindow versions need one for outside
            // touches and the back key to dismiss it.
            @SuppressLint("ResourceType") Drawable drawable = new BitmapDrawable(getResources());
            popupWindow.setBackgroundDrawable(drawable);
            Button btnCall = (Button) popview.findViewById(R.id.btn_call);
            Button btnSendSMS = (Button) popview.findViewById(R.id.btn_send_sms);
            Button btnCancel = (Button) popview.findViewById(R.id.btn_cancel);
            btnCall.setOnClickListener(v -> {
                UserInfoActivity.this.getIBaseActivity().dismissPopup();
                AKeyChatUtils.startCallPhone(UserInfoActivity.this, user.getPhone()); // 拨打电话
            });
            popview.setOnClickListener(v -> UserInfoActivity.this.getIBaseActivity().dismissPopup());
            btnSendSMS.setOnClickListener(v -> {
                UserInfoActivity.this.getIBaseActivity().dismissPopup();
                AKeyChatUtils.startSendSMS(UserInfoActivity.this, user.getPhone(), null);// 启动短信
            });
            btnCancel.setOnClickListener(v -> UserInfoActivity.this.getIBaseActivity().dismissPopup());
        }
        popupWindow.setAnimationStyle(0);// 取消默认动画
        // Anchored to the decor view and shifted up by its own height, so the popup is drawn over
        // the window instead of below it.
        popupWindow.showAsDropDown(getWindow().getDecorView(), 0, -popupWindow.getHeight());
    }
}
