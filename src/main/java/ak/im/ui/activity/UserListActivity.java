/*
 * Shows a searchable, letter-indexed list of friends or group members and lets the user pick one
 * or more of them for the job named in the "purpose" extra, such as forwarding, creating a group,
 * sending a card, handing over group ownership, or starting or extending a VoIP conference. init
 * wires the views and click streams, and then loadContacts fills contactList from UserManager or
 * GroupManager, filters it by searchKey, builds a fresh ContactsAdapter and passes a copy of the
 * list to loadSortedList, which sorts it off the main thread. The selection lives in UserManager's
 * shared selected-user list, which the selected-user adapter is built on and the row click handler
 * checks, and refreshConfirmState must run after each change. The confirm button and
 * onActivityResult turn the selection into a result Intent, a CreateGroupTask or a conference
 * call, and finishAndClearSelectedData closes the screen through the registered selection
 * callbacks.
 */
package ak.im.ui.activity;

import ak.event.ContactsRefreshEvent;
import ak.event.ChildChangedEvent;
import ak.event.TransferOwnerEvent;
import ak.event.ToastEvents;
import ak.event.TransferResultEvent;
import ak.rx.BaseObserver;
import ak.im.listener.SelectionCallback;
import ak.im.listener.ActivityResultCallback;
import ak.im.listener.UserClickListener;
import ak.im.task.CreateGroupTask;
import app.im.Constants;
import app.im.R;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.IMMessage;
import app.im.module.User;
import app.im.module.CallSession;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import app.im.ui.view.HorizontalListView;
import app.im.ui.view.SideBar;
import app.im.ui.view.ContactsAdapter;
import app.im.ui.view.SelectedUserAdapter;
import app.utils.EventBusUtils;
import app.utils.Logger;
import app.utils.ContactComparator;
import app.utils.StringUtils2;
import app.utils.ChatUtils;
import ak.view.ConfirmDialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxTextView;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.pjsip.pjsua2.app.CallParty;
import org.pjsip.pjsua2.app.SipCall;
import org.pjsip.pjsua2.app.VoIpManager;

public class UserListActivity extends SwipeBackActivity {

    private final String TAG = "UserListActivity";
    /**
     * Current search text, where null or empty means no filtering. The Enter-key handler sets it
     * trimmed and the throttled text stream sets it untrimmed, and loadContacts reads it on every
     * rebuild.
     */
    String searchKey;

    private TextView titleBackBtn = null;
    private ListView contactsListView = null;
    private ContactsAdapter contactsAdapter = null;
    private HorizontalListView selectedUserListView = null;
    private SelectedUserAdapter selectedUserAdapter = null;
    /**
     * Working list of User and GroupUser items for the current purpose. loadUsers and
     * loadGroupMembers replace its contents and the search filter removes items from it, but
     * loadSortedList sorts a copy, so this list itself stays unsorted. onDestroy sets it to null.
     */
    private List<Object> contactList = new ArrayList<Object>();
    private SideBar sideBar = null;
    /**
     * Read from the "select_a_group_from_more" extra. It decides whether the group link closes
     * this screen, whether confirm creates a group instead of returning users, and whether a
     * picked group opens its chat.
     */
    private boolean selectGroupFromMore = false;
    /**
     * Registered with UserManager in init. After the superclass has updated the shared selection,
     * refreshConfirmState keeps the confirm label and both lists in step. A tap on a chip in the
     * selected row calls it directly with isAdd false.
     */
    private ActivityResultCallback userSelectListener = new SelectionCallback(this) {

        @Override
        public void callback(Object user, boolean isAdd) {
            super.callback(user, isAdd);
            refreshConfirmState();
        }
    };
    /**
     * True until the first onResume. It lets only the first loadSortedList show the progress
     * dialog, and it stops onResume from sorting again right after init has already started a
     * sort.
     */
    private boolean isFirstLoad = true;

    /**
     * Registered in onResume and unregistered in onPause, so these broadcasts are handled only
     * while the screen is in the foreground.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.aukeyStatusUpdateAction.equals(action)) {
                updateTitleBackground();
            }
            else if (Constants.rosterPresenceChangedAction.equals(action)) {
                // A presence change rebuilds the whole list and adapter, so the list is searched
                // and sorted again.
                loadContacts();
            }
            else if (Constants.refreshGroupInfoAction.equals(action)) {
                // Only matters once a group has been loaded. The group is fetched again by simple
                // name to see the new membership, and a null lookup means the current user is no
                // longer in it, so the screen shows a toast and closes.
                if(group != null) {
                    group = GroupManager.getInstance().getGroupbySimplename(group.getSimpleName());
                    if(group != null){
                        loadContacts();
                    }else {
                        UserListActivity.this.showToast(getString(R.string.you_not_in_group));
                        finishAndClearSelectedData();
                    }
                }
            }
        }
    };
    /**
     * Set only in the default branch of onActivityResult. Once it is true, taps on the contact
     * list and on the selected row are ignored.
     */
    private boolean hasChosen = false;
    /**
     * Group whose members are listed or whose ownership may be handed over. loadContacts sets it
     * for group purposes and the receiver reads it again on refreshGroupInfoAction. It stays null
     * for friend-list purposes, which turns off owner sorting and makes the ContactsRefreshEvent
     * handler do nothing.
     */
    private Group group;
    private BaseObserver confirmObserver, spareObserver, goToOtherObserver;
    /**
     * Holds the latest sort subscription. It is disposed before a new sort starts, so a slower
     * older sort cannot deliver its result after a newer one.
     */
    private BaseObserver<ArrayList<Object>> sortObserver;
    private LinearLayout noContactsLayout, ensureBtnLayout = null;
    private TextView goToOtherTxt;
    private TextView goToAddressTxt;
    private ImageView goToAddressLine;
    private TextView alphabeticTxt = null;
    private TextView confirmBtn = null;
    /**
     * Created near the end of init, just before the first loadContacts, because loadSortedList
     * sorts with it.
     */
    private ContactComparator comparator;
    /**
     * Value of the "purpose" extra. Null means a plain friend list, as in the first branch of
     * loadContacts. Almost every branch in this class compares against it.
     */
    private String purpose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 取消标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_list_layout);
        init();
    }

    /**
     * Reads the extras, registers with EventBus, wires the search box, the group link, the confirm
     * button and both lists, and then attaches the selected-user adapter to UserManager's shared
     * list before the first loadContacts. The comparator is created before that load because the
     * sort it starts uses it.
     */
    private void init() {
        Intent intent = getIntent();
        if (null != intent) {
            this.purpose = intent.getStringExtra("purpose");
            this.selectGroupFromMore = intent.getBooleanExtra("select_a_group_from_more", false);
        }
        // Pairs with the unregister call in onDestroy. It makes the three onEventMainThread
        // handlers receive events.
        EventBus.getDefault().register(this);
        this.titleBackBtn = (TextView)findViewById(R.id.title_back_btn);
        this.titleBackBtn.setOnClickListener(view -> finishAndClearSelectedData());
        ensureBtnLayout = (LinearLayout)findViewById(R.id.ensure_btn_layout);

        // For these purposes either one tap ends the choice, as with sending a card through
        // returnSingleUser, or the list only displays members, so the confirm bar is hidden.
        boolean shouldHideConfirmBtn = "select_a_target_send_card".equals(purpose) ||
                "display_whole_group_member".equals(purpose) ||
                "display_unread_member".equals(purpose) ||
                "display_read_member".equals(purpose) ||
                "display_burn_member".equals(purpose) ||
                "display_unburn_member".equals(purpose);
        if (shouldHideConfirmBtn) {
            ensureBtnLayout.setVisibility(View.GONE);
        }else {
            ensureBtnLayout.setVisibility(View.VISIBLE);
        }
        EditText et_search = (EditText)findViewById(R.id.et_search);
        ChatUtils.setSearchBoxHint(et_search);
        // Enter applies the trimmed search at once. Returning false lets the key event go on to
        // the default handling.
        et_search.setOnKeyListener((v, keyCode, event) -> {
            if(event.getAction() == KeyEvent.ACTION_DOWN &&
                    keyCode == KeyEvent.KEYCODE_ENTER) {
                searchKey = et_search.getText().toString().trim();
                loadContacts();
            }
            return false;
        });
        // throttleLast emits only the last text of each 300 ms window, so typing "abc" quickly
        // gives one reload with "abc" instead of three. RxTextView.textChanges also emits the
        // current text when it is subscribed, and skipFirst drops that first emission so the list
        // is not rebuilt at startup on top of init's own load.
        RxTextView.textChanges(et_search).
                throttleLast(300, TimeUnit.MILLISECONDS).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new BaseObserver<CharSequence>() {
                    boolean skipFirst = true;
            @Override
            public void onNext(CharSequence charSequence) {
                if(skipFirst) {
                    skipFirst = false;
                }else{
                    if(charSequence == null){
                        searchKey = null;
                    }else {
                        searchKey = charSequence.toString();
                    }
                    loadContacts();
                }
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        });
        goToOtherTxt = (TextView)findViewById(R.id.go_to_other);
        goToAddressTxt = (TextView)findViewById(R.id.go_to_address);
        goToAddressLine = (ImageView)findViewById(R.id.go_to_address_line);
        if("create_group".equals(purpose) && selectGroupFromMore){

        }
        // For adding members, the link opens AddressBookActivity with request code 24. An OK
        // result from it falls into the default branch of onActivityResult, which passes the data
        // back and closes.
        if ("add_group_member".equals(purpose)) {
            goToOtherObserver = new BaseObserver() {
                @Override
                public void onNext(Object o) {
                    // The group is set by loadContacts, so a tap before any group was found is
                    // logged and ignored.
                    if(UserListActivity.this.group == null){
                        Logger.w(TAG, "group is null");
                        return;
                    }
                    Intent intent = new Intent(UserListActivity.this, AddressBookActivity.class);
                    intent.putExtra("purpose", purpose);
                    intent.putExtra("group_simplename", UserListActivity.this.group.getSimpleName());
                    UserListActivity.this.startActivityForResult(intent, 24);
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onComplete() {
                }
            };
            // throttleFirst lets through the first tap of each 500 ms window, so a quick double
            // tap starts only one activity.
            RxView.clicks(goToOtherTxt).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(goToOtherObserver);
        }
        else {
            // Otherwise the link opens GroupListActivity. The request code depends on the purpose:
            // 22 for forwarding, cards and the default, 6 for broadcast, and 27, 29, 30 or 31 for
            // the rest. Only 22 and 6 have their own cases in onActivityResult, and the others
            // return their data unchanged.
            goToOtherObserver = new BaseObserver() {
                @Override
                public void onNext(Object o) {
                    // The extras are read when the link is tapped, not when init runs.
                    String messageType = getIntent().getStringExtra("message_type");
                    Intent intent = new Intent();
                    intent.setClass(context, GroupListActivity.class);
                    // The message_forwarding extra is checked before any purpose, so it wins
                    // whatever the purpose is.
                    if (getIntent().getBooleanExtra("message_forwarding", false)) {
                        intent.putExtra("message_forwarding", true);
                        intent.putExtra("message_type", messageType);
                        startActivityForResult(intent, 22);
                    }
                    else if ("select_a_target_send_card".equals(purpose)) {
                        intent.putExtra("purpose", "select_a_target_send_card");
                        startActivityForResult(intent, 22);
                    }
                    else if ("select_a_target_send_card".equals(purpose)) {
                        intent.putExtra("purpose", "select_a_target_send_card");
                        startActivityForResult(intent, 22);
                    }
                    else if ("dHJhbnNtaXQtYQ==".equals(purpose)) {
                        intent.putExtra("purpose", purpose);
                        intent.putExtra("a-m-k", (IMMessage.ArticleMsgInfo)getIntent().getParcelableExtra("a-m-k"));
                        startActivityForResult(intent, 29);
                    }
                    else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
                        intent.putExtra("purpose", purpose);
                        intent.putExtra("message.im.key", getIntent().getStringExtra("message.im.key"));
                        startActivityForResult(intent, 31);
                    }
                    else if ("send_card_select_a_target".equals(purpose)) {
                        intent.putExtra("purpose", "send_card_select_a_target");
                        startActivityForResult(intent, 22);
                    }
                    else if ("broadcast".equals(purpose)) {
                        intent.putExtra("purpose", purpose);
                        startActivityForResult(intent, 6);
                    }
                    else if ("outside_send".equals(purpose)) {
                        //跳转到群列表，选择一个群转发消息。
                        intent.putExtra("purpose", purpose);
                        startActivityForResult(intent, 27);
                    }
                    else if ("com.view.asim.ak_share_action".equals(purpose)) {
                        intent.putExtra("purpose", purpose);
                        intent.putExtra("ak-data", UserListActivity.this.getIntent().getStringExtra("ak-data"));
                        //跳转到群列表，选择一个群转发消息。
                        startActivityForResult(intent, 30);
                    }
                    else {
                        // Default route: the group list is started, and unless the pick came from
                        // the more menu this screen is closed straight after.
                        startActivityForResult(intent, 22);
                        if (!selectGroupFromMore) {
                            finishAndClearSelectedData();
                        }
                    }
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onComplete() {
                }
            };
            RxView.clicks(goToOtherTxt).throttleFirst(500,TimeUnit.MILLISECONDS).subscribe(goToOtherObserver);
        }


        // Confirm starts disabled and dimmed to 0.7 alpha. refreshConfirmState turns it on once
        // something is selected, or at once for create_group.
        confirmBtn = (TextView)findViewById(R.id.confirm_btn);
        confirmBtn.setClickable(false);
        confirmBtn.setAlpha(0.7f);
        // Confirm handler. With an empty selection it does nothing unless the purpose is
        // create_group, and it does nothing when ChatUtils.checkIsConnected returns false.
        // Otherwise it branches on the purpose, and each branch either returns a result, starts a
        // task or call, or shows a toast and leaves the screen open.
        confirmObserver = new BaseObserver<Object>() {
            @Override
            public void onNext(Object o) {
                int selectedUsersCount = selectedUserAdapter.getCount();
                if (!"create_group".equals(purpose) && selectedUsersCount == 0) {
                    // do nothing
                } else if(ChatUtils.checkIsConnected()){
                    // Article sharing: one target sends the article straight into a single chat,
                    // and several targets make a temporary group with the article via
                    // CreateGroupTask. The single-target path casts item 0 to User.
                    if ("dHJhbnNtaXQtYQ==".equals(purpose)) {
                        IMMessage.ArticleMsgInfo msgInfo = getIntent().getParcelableExtra("a-m-k");
                        if (selectedUsersCount == 1) {
                            ChatUtils.doTransmitArticle(msgInfo, ((User)selectedUserAdapter.getItem(0)).getJID(), UserListActivity.this, "single");
                            finishAndClearSelectedData();
                        }
                        else {
                            ArrayList<String> userList = new ArrayList<>();
                            for (int i = 0; i < selectedUsersCount; i++) {
                                Object userItem = selectedUserAdapter.getItem(i);
                                User user;
                                if (userItem instanceof User) {
                                    user = (User)userItem;
                                }
                                else if (userItem instanceof GroupUser) {
                                    user = ((GroupUser)userItem).getUser();
                                }
                                else {
                                    Logger.w(TAG, "illegal state");
                                    continue;
                                }
                                // If any selected account is the assistant account, the whole
                                // multi-target send stops here with a toast naming that user.
                                // Nothing is sent and the screen stays open.
                                if (ChatUtils.isAKeyAssistant(user.getName())) {
                                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(String.format(
                                            getString(R.string.x_exclude_group_member),
                                            user.getDisplayName())));
                                    return;
                                }
                                userList.add(user.getJID());
                            }
                            // The article is wrapped as a "group" message with the "tmp-g" value,
                            // and the task then creates the group from the JIDs in userList and
                            // sends it.
                            ChatMessage chatMessage = MessageManager.generateOneArticleMessage(msgInfo, "group", "tmp-g");
                            new CreateGroupTask(UserListActivity.this, userList, chatMessage,true).execute("CreateGroup");
                        }
                    }
                    else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
                        // The message is fetched by the "message.im.key" extra and follows the
                        // same one-or-many split as the article branch.
                        ChatMessage chatMessage = MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key"));
                        if (selectedUsersCount == 1) {
                            ChatUtils.doTransmitMsg(chatMessage, ((User)selectedUserAdapter.getItem(0)).getJID(), UserListActivity.this,
                                    "single");
                            finishAndClearSelectedData();
                        }
                        else {
                            ArrayList<String> userList = new ArrayList<>();
                            for (int i = 0; i < selectedUsersCount; i++) {
                                Object userItem = selectedUserAdapter.getItem(i);
                                User user;
                                if (userItem instanceof User) {
                                    user = (User)userItem;
                                }
                                else if (userItem instanceof GroupUser) {
                                    user = ((GroupUser)userItem).getUser();
                                }
                                else {
                                    Logger.w(TAG, "illegal state");
                                    continue;
                                }
                                if (ChatUtils.isAKeyAssistant(user.getName())) {
                                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(getString(R.string.x_exclude_group_member,
                                            user.getDisplayName())));
                                    return;
                                }
                                userList.add(user.getJID());
                            }
                            new CreateGroupTask(UserListActivity.this, userList, chatMessage, true).execute("CreateGroup");
                        }
                    }
                    else if ("select_a_user_transfer".equals(purpose)) {
                        // Ownership can go to only one member, so two or more selected only shows
                        // a toast. With exactly one, the member is looked up by name in the group,
                        // and showTransferDialog handles a lookup that returns null.
                        if (selectedUsersCount > 1) {

                            showToast(getString(R.string.transfer_target_too_much));
                        }
                        else if (selectedUsersCount == 1) {
                            Object userItem = selectedUserAdapter.getItem(0);
                            User user;
                            if (userItem instanceof User) {
                                user = (User)userItem;
                            }
                            else if (userItem instanceof GroupUser) {
                                user = ((GroupUser)userItem).getUser();
                            }
                            else {
                                Logger.w(TAG, "illegal state");
                                return;
                            }
                            String userName = user.getName();
                            showTransferDialog(group.getMemberByName(userName));
                        }
                    }
                    else if ("voip_call".equals(purpose)) {
                        // Starts a new conference from the selection. Up to 31 names are allowed,
                        // so 32 selected shows the limit toast with video or audio wording and
                        // keeps the screen open, while 31 goes ahead.
                        ArrayList<String> anList = new ArrayList<>();
                        boolean isVideo = getIntent().getBooleanExtra("is_video", false);
                        if(selectedUsersCount > 31){
                            String confString = isVideo?getString(R.string.video_conf):getString(R.string.audio_conf);
                            showToast(String.format(getString(R.string.video_conf_people_count_limit_hint),confString));
                        }else {
                            for (int i = 0; i < selectedUsersCount; i++) {
                                Object userItem = selectedUserAdapter.getItem(i);
                                // The conference takes account names, not JIDs, and items of any
                                // other type are skipped.
                                if (userItem instanceof User) {
                                    anList.add(((User)userItem).getName());
                                }
                                else if (userItem instanceof GroupUser) {
                                    anList.add(((GroupUser)userItem).getName());
                                }
                            }
                            VoIpManager.getInstance()
                                    .launchAVConference(anList, getIntent().getStringExtra("aim_group"), isVideo);
                            finishAndClearSelectedData();
                        }
                    }
                    else if ("voip_invite".equals(purpose)) {
                        // Adds people to the running conference. The current SIP call is used if
                        // there is one, otherwise the three-way session. With neither, the
                        // conference has ended, so the screen shows a toast and closes.
                        SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
                        CallSession callSession = VoIpManager.getInstance().getCurrentThreeTeeCall();
                        if (callSession == null && sipCall == null) {
                            showToast(getString(R.string.voip_conf_gone));
                            finishAndClearSelectedData();

                            return;
                        }
                        int inviteNum;
                        // Existing participants come from the SIP call's callees if it exists,
                        // otherwise from the session's joined users. For example, 28 in the call
                        // plus 4 selected is 32, which is over 31 and is refused, while 3 selected
                        // makes exactly 31 and is allowed.
                        if(sipCall != null){
                            inviteNum = sipCall.callees.size();
                        } else {
                            inviteNum = callSession.getJoinedUser().size();
                        }
                        ArrayList<String> anList = new ArrayList<>();
                        if(inviteNum + selectedUsersCount > 31){
                            // The limit toast says video if the SIP call or the session is a video
                            // call, and audio otherwise.
                            String confString = sipCall != null && sipCall.isVideo?getString(R.string.video_conf):(callSession != null && callSession.isVideo() ? getString(R.string.video_conf):getString(R.string.audio_conf));
                            showToast(String.format(getString(R.string.video_conf_people_count_limit_hint),confString));
                        }else {
                            for (int i = 0; i < selectedUsersCount; i++) {
                                Object userItem = selectedUserAdapter.getItem(i);
                                User user;
                                if (userItem instanceof User) {
                                    user = (User)userItem;
                                }
                                else if (userItem instanceof GroupUser) {
                                    user = ((GroupUser)userItem).getUser();
                                } else{
                                    continue;
                                }
                                anList.add(user.getName());
                            }
                            // Both checks are independent, so when both call objects exist the
                            // invitation is sent for each, using its own group name.
                            if(sipCall != null) {
                                VoIpManager.getInstance().inviteNewMemberIntoSipCallConference(anList, sipCall.simpleGroupName);
                            }
                            if(callSession != null) {
                                VoIpManager.getInstance().inviteNewMemberIntoSipCallConference(anList, callSession.getSimpleName());
                            }
                            finishAndClearSelectedData();
                        }
                    }
                    else if ("broadcast".equals(purpose)) {
                        // Broadcast returns the selected JIDs as "aim_user_list" and closes
                        // without a transition animation.
                        returnSelectedJids();
                    }
                    else {
                        // Default confirm: builds a JID list from the selection. The assistant
                        // account is allowed only when it is the sole selection, and with more
                        // than one selected it stops the confirm with a toast.
                        ArrayList<String> userList = new ArrayList<>();
                        String userName;
                        for (int i = 0; i < selectedUsersCount; i++) {
                            Object userItem = selectedUserAdapter.getItem(i);
                            User user;
                            if (userItem instanceof User) {
                                user = (User)userItem;
                            }
                            else if (userItem instanceof GroupUser) {
                                user = ((GroupUser)userItem).getUser();
                            }
                            else {
                                continue;
                            }
                            userName = user.getName();
                            if (ChatUtils.isAKeyAssistant(userName)) {
                                if (selectedUsersCount > 1) {
                                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(getString(R.string.x_exclude_group_member,
                                            user.getDisplayName())));
                                    return;
                                }
                            }
                            userList.add(user.getJID());
                        }
                        // From the more menu the JIDs create a new group with no first message.
                        // Otherwise they go back to the caller as "aim_user_list" with RESULT_OK.
                        if (selectGroupFromMore) {
                            new CreateGroupTask(UserListActivity.this, userList, (ChatMessage)null,true).execute("CreateGroup");
                        }
                        else {
                            // For outside sends, forwarding to more than one user is refused when
                            // the "customerservice" contact's JID is in the list. A single target,
                            // or a missing contact, passes.
                            if (ChatUtils.isOutsideSend(purpose)) {
                                User assistant = UserManager.getInstance().getContacterByUserName("customerservice");
                                if (userList.size() > 1 && assistant != null) {
                                    if (userList.contains(assistant.getJID())) {
                                        showToast(getString(R.string.multiple_forward_exclude_xiaomi));
                                        Logger.w(TAG, "can't contain akey assistant in multiple user transform");
                                        return;
                                    }
                                }
                            }
                            Intent intent = new Intent();
                            intent.putExtra("aim_user_list", userList);
                            setResult(Activity.RESULT_OK, intent);
                            finishAndClearSelectedData();
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        };
        // throttleFirst over 2 seconds drops repeated confirm taps, so one tap cannot start two
        // group tasks or two calls.
        RxView.clicks(confirmBtn).throttleFirst(2, TimeUnit.SECONDS).subscribe(confirmObserver);
        contactsListView = (ListView)findViewById(R.id.contacts_list);
        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                int selectedUsersCount = selectedUserAdapter.getCount();
                // For an ownership transfer, once one user is picked any further taps on the list
                // are ignored.
                if ("select_a_user_transfer".equals(purpose) && selectedUsersCount >= 1) {

                    // 防止在选择页面上快速操作
                    Logger.w(TAG, "is fast click");
                }
                else {
                    Logger.i(TAG, "item click");
                    Object userItem = contactsAdapter.getItem(position);
                    User user = null;
                    if (userItem instanceof User) {
                        user = (User)userItem;
                    }
                    else if (userItem instanceof GroupUser) {
                        user = ((GroupUser)userItem).getUser();
                    }
                    if (hasChosen) {
                        // 选择完成，不再处理这些事项
                        Logger.w(TAG, "has choose");
                    }
                    else {
                        // The row's selection image carries a String tag set by the adapter, and
                        // the value "forbidden" blocks the row from being picked. An already
                        // selected row can still be deselected, since that check comes first.
                        View isSelectView = view.findViewById(R.id.is_select_img);
                        String status = (String)isSelectView.getTag();
                        if (UserManager.getInstance().isUserSelected(user)) {
                            contactsAdapter.updateSelection(position, false);
                        }
                        else {
                            if ("forbidden".equals(status)) {
                                Logger.i(TAG, "status is:" + status);
                                return;
                            }
                            else {
                                contactsAdapter.updateSelection(position, true);
                                // selectedUsersCount was read before this tap, so 0 means this tap
                                // made the first pick. For a transfer that opens the confirmation
                                // dialog, and for the two card purposes it returns the user and
                                // closes at once.
                                if ("select_a_user_transfer".equals(purpose)) {
                                    if (selectedUsersCount == 0) {
                                        showTransferDialog(userItem);
                                    }
                                }
                                else if ("select_a_target_send_card".equals(purpose)) {
                                    if (selectedUsersCount == 0) {
                                        returnSingleUser(user);
                                    }
                                }
                                else if ("send_card_select_a_target".equals(purpose)) {
                                    if (selectedUsersCount == 0) {
                                        returnSingleUser(user);
                                    }
                                }
                            }
                        }
                        // Runs after every toggle so the confirm label count and both lists match
                        // the shared selection.
                        refreshConfirmState();

                    }
                }
            }

        });
        // The listener is registered before the selected-user adapter is built, so changes to the
        // shared list reach refreshConfirmState from the start.
        UserManager.getInstance().registerUserSelectListener(userSelectListener);
        selectedUserListView = (HorizontalListView)findViewById(R.id.selected_user_list);
        // The chip row shows UserManager's shared selected list itself, which onDestroy clears so
        // the next picker opens with nothing selected.
        selectedUserAdapter = new SelectedUserAdapter(this, UserManager.getInstance().getSelectedUserList());
        selectedUserListView.setAdapter(selectedUserAdapter);
        selectedUserListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (hasChosen) {
                    Logger.w(TAG, "has choose");
                }
                else {
                    // The chip's avatar tag holds the selected object, and removing it through the
                    // callback updates UserManager and the confirm state together.
                    Object u = view.findViewById(R.id.avatar_img).getTag();
                    userSelectListener.callback(u, false);
                }
            }

        });
        comparator = new ContactComparator(true);
        loadContacts();
    }

    /**
     * Rebuilds contactList for the current purpose, applies the search filter, builds a new
     * ContactsAdapter, sets the empty view, side bar and group link, installs the adapter and
     * starts a sort. init, the search box and the receiver all call it, so each call replaces the
     * adapter and the side bar listener.
     */
    private void loadContacts() {
        if (purpose == null) {
            loadUsers(UserManager.getInstance().getFriendList());
        }
        else if ("select_a_user_at".equals(purpose) ||
                "select_a_user_transfer".equals(purpose)) {

            // Group purposes fetch the group named by the "aim_group" extra. removeSelf then drops
            // the current user, so nobody can mention themselves or hand ownership to themselves.
            group = GroupManager.getInstance().getGroupbySimplename(getIntent().getStringExtra("aim_group"));
            loadGroupMembers(group.getMemberMap());
            removeSelf();
        }
        else if ("display_whole_group_member".equals(purpose)) {
            group = GroupManager.getInstance().getGroupbySimplename(getIntent().getStringExtra("aim_group"));
            loadGroupMembers(group.getMemberMap());
            // The count in the title is taken before the search filter runs. For example, 12
            // members give the all-members text followed by 12 in brackets.
            titleBackBtn.setText(context.getString(R.string.all_group_member) + context.getString(R.string.left_bracket) + contactList.size() + context.getString(R.string.right_bracket));
        }
        else if ("display_read_member".equals(purpose)) {
            group = GroupManager.getInstance().getGroupbySimplename(getIntent().getStringExtra("aim_group"));
            contactList.clear();
            // These display lists come from GroupManager's two temporary lists, not from the
            // group's member map. The group is still loaded so sorting can move owners up and
            // member clicks have a group.
            contactList.addAll(GroupManager.getInstance().getTmepList1());
            titleBackBtn.setText(String.format(context.getString(R.string.unread_preson_counts), contactList.size()));
        }
        else if ("display_unread_member".equals(purpose)) {
            group = GroupManager.getInstance().getGroupbySimplename(getIntent().getStringExtra("aim_group"));
            contactList.clear();
            contactList.addAll(GroupManager.getInstance().getTmepList2());
            titleBackBtn.setText(String.format(context.getString(R.string.read_preson_counts), contactList.size()));
        }
        else if ("display_unburn_member".equals(purpose)) {
            group = GroupManager.getInstance().getGroupbySimplename(getIntent().getStringExtra("aim_group"));
            contactList.clear();
            contactList.addAll(GroupManager.getInstance().getTmepList1());
            titleBackBtn.setText(String.format(context.getString(R.string.unburn_preson_counts), contactList.size()));
        }
        else if ("display_burn_member".equals(purpose)) {
            group = GroupManager.getInstance().getGroupbySimplename(getIntent().getStringExtra("aim_group"));
            contactList.clear();
            contactList.addAll(GroupManager.getInstance().getTmepList2());
            titleBackBtn.setText(String.format(context.getString(R.string.burn_preson_counts), contactList.size()));
        }
        else if ("select_a_target_send_card".equals(purpose)) {
            loadUsers(UserManager.getInstance().getFriendListExceptAKAssistant());
        }
        else if ("broadcast".equals(purpose)) {
            loadUsers(UserManager.getInstance().getFriendListExceptAKAssistant());
        }
        else if ("send_card_select_a_target".equals(purpose)) {
            loadUsers(UserManager.getInstance().getFriendListExceptAKAssistant());
        }
        else if("forward_card_select_a_target".equals(purpose)) {
            loadUsers(UserManager.getInstance().getFriendListExceptAKAssistant());
        }
        else if ("outside_send".equals(purpose)) {
            loadUsers(UserManager.getInstance().getFriendList());
        }
        else if("voip_call".equals(purpose)){
            String simpleGroupName = getIntent().getStringExtra("aim_group");
            // Without a group extra the call is picked from friends. With one, the members are
            // listed without the current user, who is removed as the GroupUser found under their
            // own account name.
            if(TextUtils.isEmpty(simpleGroupName)){
                loadUsers(UserManager.getInstance().getFriendListExceptAKAssistant());
            }
            else {
                group = GroupManager.getInstance().getGroupbySimplename(simpleGroupName);
                loadGroupMembers(group.getMemberMap());
                contactList.remove(group.getMemberByName(AppConfigManager.getInstance().getUsername()));
            }
        }
        else if ("voip_invite".equals(purpose)) {
            String simpleGroupName = getIntent().getStringExtra("aim_group");
            if(TextUtils.isEmpty(simpleGroupName)){
                loadUsers(UserManager.getInstance().getFriendListExceptAKAssistant());
            }
            else {
                group = GroupManager.getInstance().getGroupbySimplename(simpleGroupName);
                loadGroupMembers(group.getMemberMap());
                contactList.remove(group.getMemberByName(AppConfigManager.getInstance().getUsername()));
            }
        }
        else {
            // Adding members lists friends, but the group is kept so its member names can be
            // passed to the adapter as existing entries.
            if ("add_group_member".equals(purpose)) {
                group = GroupManager.getInstance().getGroupbySimplename(getIntent().getStringExtra("aim_group"));
            }
            loadUsers(UserManager.getInstance().getFriendListExceptAKAssistant());
        }
        sideBar = (SideBar)findViewById(R.id.sidebar_view);

        // filter by the search keyword
        if(!TextUtils.isEmpty(searchKey)) {
            ArrayList<Object> temp = new ArrayList<>();
            for(Object contentItem : contactList) {
                String name;
                if(contentItem instanceof GroupUser) {
                    name = ((GroupUser)contentItem).getDisplayName();
                } else if(contentItem instanceof User) {
                    name = ((User)contentItem).getDisplayName();
                }else{
                    continue;
                }
                if(!name.contains(searchKey)) {
                    temp.add(contentItem);
                }
            }
            contactList.removeAll(temp);
        }

        // Adding members passes the group's current member names as the adapter's existing list,
        // so those rows can be marked by the adapter.
        if(group != null && "add_group_member".equals(purpose)){
            ArrayList<String> exist = group.getMemberListName();
            contactsAdapter = new ContactsAdapter(UserListActivity.this, contactList, 2, null, exist);
        }else {
            if ("select_a_user_at".equals(purpose)) {
                // Mention picking passes the "forbidden_list" extra to the adapter as the existing
                // list.
                ArrayList<String> exist = getIntent().getStringArrayListExtra("forbidden_list");
                contactsAdapter = new ContactsAdapter(UserListActivity.this, contactList, 2, null, exist);
            }else if("voip_invite".equals(purpose)){
                // An invite passes the names already in the call, from the SIP call's callees or
                // else from the session's joined users, so those people are set apart from new
                // picks.
                SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
                CallSession callSession = VoIpManager.getInstance().getCurrentThreeTeeCall();
                //disable the already contains user
                ArrayList<String> exist = new ArrayList<>();
                if(sipCall != null && sipCall.callees != null) {
                    for (CallParty callParty : sipCall.callees) {
                        exist.add(callParty.name);
                    }
                } else if(callSession != null && callSession.getJoinedUser() != null){
                    for (CallParty callParty : callSession.getJoinedUser()) {
                        exist.add(callParty.name);
                    }
                }
                contactsAdapter = new ContactsAdapter(UserListActivity.this, contactList, 2, null, exist);
            }
            else if (group != null && ("display_whole_group_member".equals(purpose) ||
                    "display_read_member".equals(purpose) ||
                    "display_unread_member".equals(purpose) ||
                    "display_unburn_member".equals(purpose) ||
                    "display_burn_member".equals(purpose))) {
                // Display purposes need the group. They use adapter mode 1 with owners and
                // managers split out, a long-press member action, and a UserClickListener bound to
                // the group's name.
                contactsAdapter = new ContactsAdapter(UserListActivity.this, contactList, 1, null,null);
                contactsAdapter.setSplitGroupOwnerAndManager(true);
                contactsAdapter.setmGroupMemberLongClickListener(view -> ChatUtils.handleGroupMemberLongClick(view.findViewById(R.id.contact_name_txt),group,getIBaseActivity()));
                contactsAdapter.setOnClickListener(new UserClickListener(this, group.getName()));
            }
            else {
                contactsAdapter = new ContactsAdapter(UserListActivity.this, contactList, 2, null,null);
            }
        }


        // Pickers that also offer the group list: the side bar is hidden when there is exactly one
        // contact, and the group link is shown. This branch never shows the empty-list view.
        if (getIntent().getBooleanExtra("select_a_group", false) ||
                getIntent().getBooleanExtra("message_forwarding", false) ||
                "outside_send".equals(purpose) ||
                "broadcast".equals(purpose) ||
                "select_a_target_send_card".equals(purpose)) {
            if (contactList.size() == 1) {
                // 只有一个联系人时，不显示字母
                sideBar.setVisibility(View.GONE);
            }
            else {
                sideBar.setVisibility(View.VISIBLE);
            }
            showGoToOther();
        }
        else {
            noContactsLayout = (LinearLayout)findViewById(R.id.no_contacts_layout);
            // Other purposes switch between the empty-list view and the list with its side bar,
            // depending on whether anything is left after filtering.
            if (contactList.size() == 0) {
                noContactsLayout.setVisibility(View.VISIBLE);
                sideBar.setVisibility(View.GONE);
                contactsListView.setVisibility(View.GONE);
            }
            else {
                noContactsLayout.setVisibility(View.GONE);
                sideBar.setVisibility(View.VISIBLE);
                contactsListView.setVisibility(View.VISIBLE);
            }
            // These cases also show the group link, and every other case hides it.
            if (selectGroupFromMore ||
                    "dHJhbnNtaXQtYQ==".equals(purpose) ||
                    "dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose) ||
                    "send_card_select_a_target".equals(purpose)) {
                showGoToOther();

            }
            else {
                if ("add_group_member".equals(purpose)) {
                    goToOtherTxt.setVisibility(View.GONE);
                }
                else {
                    goToOtherTxt.setVisibility(View.GONE);
                }
            }
        }
        contactsListView.setAdapter(contactsAdapter);

        // isFirstLoad is true only during init's load, so only the first list shows the progress
        // dialog.
        loadSortedList(isFirstLoad);
        alphabeticTxt = (TextView)findViewById(R.id.alphabetic_txt);
        sideBar.setTextView(alphabeticTxt);
        // A touched letter scrolls to the first row of that section. -1 means no row starts with
        // that letter, and then the list stays where it is.
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int position = contactsAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    contactsListView.setSelection(position);
                }
            }

        });
        // Needs the new contactsAdapter, because refreshConfirmState also notifies it.
        refreshConfirmState();
    }

    private void showGoToOther() {
        goToOtherTxt.setVisibility(View.VISIBLE);
    }

    /**
     * Sorts a copy of contactList on the computation scheduler and delivers it on the main thread
     * to the current adapter through refreshList. The progress dialog, shown only when init is
     * true, is dismissed in both onNext and onError.
     */
    private void loadSortedList(boolean init) {
        if (init) {
            getIBaseActivity().showPGDialog(getString(R.string.loading));
        }
        // The copy is taken on the main thread before the thread switch, so the background sort
        // never reads contactList while the main thread changes it.
        final ArrayList<Object> snapshot = new ArrayList<>(contactList);
        if (sortObserver != null && !sortObserver.isDisposed()) {
            sortObserver.dispose();
        }
        // The sort uses the comparator first, and group owners and managers are then moved to the
        // front.
        sortObserver = Observable.create((ObservableEmitter<ArrayList<Object>> emitter) -> {
            ArrayList<Object> groupUserList = new ArrayList<>();
            groupUserList.addAll(snapshot);
            Collections.sort(groupUserList, comparator);
            List<GroupUser> owners = null;
            if (group != null) {
                GroupUser groupUserItem;
                for (Object u : groupUserList) {
                    if (u instanceof GroupUser) {
                        // isOwner is checked first, so the owner is not counted again as a
                        // manager. The owner goes to index 0 of owners and managers are appended
                        // in sorted order. For example, sorted [Amy (manager), Bob, Cat (owner),
                        // Dan (manager)] gives owners [Cat, Amy, Dan] and the final list [Cat,
                        // Amy, Dan, Bob].
                        if (group.isOwner(((GroupUser)u).getName())) {
                            if (owners == null) {
                                owners = new ArrayList<>();
                            }
                            groupUserItem = ((GroupUser)u);
                            // Owners and managers both get the "group_owner" role value here.
                            groupUserItem.setGroupRole("group_owner");
                            owners.add(0, groupUserItem);
                        }
                        else if (group.isOwnerOrManager(((GroupUser)u).getName())) {
                            if (owners == null) {
                                owners = new ArrayList<>();
                            }
                            ((GroupUser)u).setGroupRole("group_owner");
                            owners.add((GroupUser)u);
                        }
                    }
                }
            }
            // Removing the promoted members before putting them back at index 0 keeps each one in
            // the list only once.
            if (owners != null) {
                for (GroupUser owner : owners) {
                    groupUserList.remove(owner);
                }
                groupUserList.addAll(0, owners);
            }
            emitter.onNext(groupUserList);
            emitter.onComplete();
        }).subscribeOn( Schedulers.computation()).
                observeOn(AndroidSchedulers.mainThread()).subscribeWith(new BaseObserver<ArrayList<Object>>() {
            @Override
            public void onNext(ArrayList<Object> objects) {
                getIBaseActivity().dismissPGDialog();
                if(contactsAdapter != null) {
                    contactsAdapter.refreshList(objects);
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                getIBaseActivity().dismissPGDialog();
                Logger.w(TAG, "sort error");
            }

            @Override
            public void onComplete() {
            }
        });

    }

    /**
     * A null map leaves contactList unchanged. Otherwise the list is replaced by every member in
     * the map's iteration order, and loadSortedList fixes the order later. An empty display name
     * is only logged, and the member is still added.
     */
    private void loadGroupMembers(ConcurrentMap<String, GroupUser> m) {
        if (null == m) {
            return;
        }
        contactList.clear();
        Set<String> keys = m.keySet();
        GroupUser u;
        for (String key : keys) {
            u = m.get(key);
            if (StringUtils2.isEmptyString(u.getDisplayName())) {
                Logger.w(TAG, "the user display name is empty:" + u.getUser().hashCode() + ",u:" + u);
            }
            contactList.add(u);
        }
    }

    /**
     * A null list leaves contactList unchanged, and an empty list clears it.
     */
    private void loadUsers(List<User> users) {
        if (null == users) {
            return;
        }
        contactList.clear();
        for (User u : users) {
            contactList.add(u);
        }
    }

    /**
     * The label shows the count when anything is selected, for example 3 picks put 3 into the
     * confirm_x text. create_group keeps the button on even with nothing selected, which matches
     * the confirm handler's own check. Both adapters are notified, so this must not run before
     * loadContacts has created contactsAdapter.
     */
    private void refreshConfirmState() {
        int count = selectedUserAdapter.getCount();
        if (count > 0) {
            confirmBtn.setText(String.format(getString(R.string.confirm_x), count));
        }
        else {
            confirmBtn.setText(getResources().getString(R.string.confirm));
        }
        if ("create_group".equals(purpose)) {
            confirmBtn.setClickable(true);
            confirmBtn.setAlpha(1.0f);
        }
        else {
            if (count == 0) {
                confirmBtn.setClickable(false);
                confirmBtn.setAlpha(0.7f);
            }
            else {
                confirmBtn.setClickable(true);
                confirmBtn.setAlpha(1.0f);
            }
        }
        contactsAdapter.notifyDataSetChanged();
        selectedUserAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.aukeyStatusUpdateAction);
        filter.addAction(Constants.rosterPresenceChangedAction);
        filter.addAction(Constants.refreshGroupInfoAction);
        registerReceiver(receiver, filter);
        updateTitleBackground();
        if (!isFirstLoad) {
            loadSortedList(false);
            refreshConfirmState();
        }
        isFirstLoad = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the call is wrapped and a failure is only printed.
        try {
            unregisterReceiver(receiver);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The header colour and back button background depend on AKeyManager.isSecurity(). Android N
     * and later use the two-argument getColor, and older versions use the one-argument form.
     */
    private void updateTitleBackground() {
        View head = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                head.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress,null));
            }else {
                head.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            }
            this.titleBackBtn.setBackgroundResource(R.drawable.sec_title_selector);
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                head.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress,null));
            }else {
                head.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            }
            this.titleBackBtn.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * Expects the picked GroupUser, or null when the member lookup failed. A null target shows a
     * toast, closes the screen and sets RESULT_CANCELED. Otherwise a yes/no dialog asks about the
     * handover, and it cannot be dismissed by a touch outside.
     */
    private void showTransferDialog(Object object) {

        final GroupUser targetUser = (GroupUser)object;
        if(targetUser != null) {
            final String displayName = targetUser.getDisplayName();
            final ConfirmDialog transferDialog = new ConfirmDialog(this);
            transferDialog.setTip(getString(R.string.ensure_transfer_to_x) +displayName+"?");
            transferDialog.setCanceledOnTouchOutside(false).setPositiveButton(getString(R.string.yes), view -> {
                // If more than one user is selected by the time yes is tapped, the whole selection
                // is cleared and nothing is sent.
                int selectedUserCount = selectedUserAdapter.getCount();
                if(selectedUserCount > 1){
                    for(int i=0;i<selectedUserCount;i++){
                       User user = (User)selectedUserAdapter.getItem(i);
                        contactsAdapter.updateSelection(group.getMemberByName(user.getName()), false);
                    }
                    selectedUserAdapter.clear();
                    refreshConfirmState();
                    showToast(getString(R.string.transfer_target_too_much));
                    return;
                }
                transferDialog.dismiss();
                if(UserListActivity.this.group != null) {
                    getIBaseActivity().showPGDialog(getResources().getString(R.string.transfering_group_owner)+displayName);
                    // The handover is posted as a TransferOwnerEvent with the group's simple name
                    // and the target's name. The answer comes back as a TransferResultEvent, which
                    // closes the progress dialog shown here.
                    EventBus.getDefault().post(new TransferOwnerEvent(UserListActivity.this.group.getSimpleName(),targetUser.getName()));
                }else{
                    showToast(getString(R.string.group_not_exist_transfer_failed));
                }
            }).setNegativeButton(getString(R.string.no), view -> {
                transferDialog.dismiss();
                int selectedUserCount = selectedUserAdapter.getCount();
                for(int i=0;i<selectedUserCount;i++){
                    Object userItem = selectedUserAdapter.getItem(i);
                    User user;
                    if (userItem instanceof User) {
                        user =(User)userItem;
                    }
                    else if (userItem instanceof GroupUser) {
                        user = ((GroupUser)userItem).getUser();
                    }
                    else {
                        Logger.w(TAG, "error object:" + userItem);
                        continue;
                    }
                    contactsAdapter.updateSelection(group.getMemberByName(user.getName()), false);
                }
                selectedUserAdapter.clear();
                refreshConfirmState();
            });
            transferDialog.show();
        }else {
            Logger.w(TAG, "transfer error with unknow name ");
            showToast(getString(R.string.mem_not_in_group_transfer_forbiden));
            finishAndClearSelectedData();
            setResult(Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * A result with "ucg-n" and "single" is set only for a non-null user who is not the assistant
     * account. The screen closes either way, so in those other cases the caller gets the default
     * RESULT_CANCELED.
     */
    private void returnSingleUser(User user) {
        if(user != null && !ChatUtils.isAKeyAssistant(user.getName())){
            Intent intent = new Intent();
            intent.putExtra("ucg-n", user.getName());
            intent.putExtra("select_a_chat", "single");
            setResult(Activity.RESULT_OK, intent);
        }
        finishAndClearSelectedData();
    }

    /**
     * Only RESULT_OK is handled. Code 22 comes from the group list: the card purposes return the
     * picked group as a "group" target, a pick from the more menu opens that group's chat, and any
     * other purpose returns it as a forward target. Code 6 returns the selected JIDs. Every other
     * code passes the child's data back unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case 22:
                    Intent returnIntent = new Intent();
                    if ("select_a_target_send_card".equals(purpose)) {
                        returnIntent.putExtra("ucg-n", data.getStringExtra("aim_group"));
                        returnIntent.putExtra("select_a_chat", "group");
                        returnIntent.putExtra("aim_group", data.getStringExtra("aim_group"));
                        setResult(Activity.RESULT_OK, returnIntent);
                        finishAndClearSelectedData();
                    }
                    else if ("send_card_select_a_target".equals(purpose)) {
                        returnIntent.putExtra("ucg-n", data.getStringExtra("aim_group"));
                        returnIntent.putExtra("select_a_chat", "group");
                        returnIntent.putExtra("aim_group", data.getStringExtra("aim_group"));
                        setResult(Activity.RESULT_OK, returnIntent);
                        finishAndClearSelectedData();
                    }
                    else {
                        if (selectGroupFromMore) {
                            ChatUtils.startChatActivity(this, data.getStringExtra("aim_group"), null, "group");
                        }
                        else {
                            returnIntent.putExtra("message_forwarding", true);
                            returnIntent.putExtra("aim_group", data.getStringExtra("aim_group"));
                            setResult(Activity.RESULT_OK, returnIntent);
                        }
                        finishAndClearSelectedData();
                    }
                    break;
                case 6:
                    returnSelectedJids();
                    break;
                default:
                    // Marks the choice as made so list taps are ignored while the screen closes.
                    hasChosen = true;
                    setResult(Activity.RESULT_OK, data);
                    finishAndClearSelectedData();
                    break;
            }

        }
    }

    /**
     * Returns the chip row's JIDs as "aim_user_list". overridePendingTransition(0, 0) after the
     * finish request removes the exit animation.
     */
    private void returnSelectedJids() {
        Intent intent = new Intent();
        intent.putExtra("aim_user_list", selectedUserAdapter.getSelectedJids());
        setResult(Activity.RESULT_OK, intent);
        finishAndClearSelectedData();
        overridePendingTransition(0, 0);
    }

    /**
     * Finds the first item whose account name equals the current user's and removes only that
     * item. When there is no match the list is left unchanged.
     */
    private void removeSelf() {
        int index = -1;
        User user = null;
        Object thisUser;
        for(int i=0;i<contactList.size();i++) {
            thisUser = contactList.get(i);
            if(thisUser instanceof User) {
                user = (User)thisUser;
            }
            else if(thisUser instanceof GroupUser) {
                user = ((GroupUser)thisUser).getUser();
            }
            if(user != null && user.getName().equals(AppConfigManager.getInstance().getUsername())) {
                index = i;
                break;
            }
        }
        if(-1 != index) {
            contactList.remove(index);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * When the shown group changes, its members are loaded again and sorted into the current
     * adapter. This path does not rebuild the adapter or run the search filter.
     */
    public void onEventMainThread(ChildChangedEvent event) {
        if (event != null) {
            if (event.group != null) {
                String simpleGroupName = event.group.getSimpleName();
                if (this.group != null && simpleGroupName.equals(this.group.getSimpleName())) {
                    //更新用户列表和排序
                    loadGroupMembers(this.group.getMemberMap());
                    loadSortedList(false);
                }
            }
        }
    }

    //----------------------转让群主逻辑代码--------------------//

    public void onEventMainThread(TransferResultEvent event) {
        // Handles the handover answer. "success" shows a toast and closes the screen, any other
        // non-null text is shown as is, and null shows a generic failure. In every case the target
        // is removed from the selection if it was in it, and the progress dialog is dismissed at
        // the end.
        final String result = event.result;
        String targetUserName = event.userName;
        GroupUser targetUser = this.group.getMemberByName(targetUserName);
        if(targetUser != null){
            User user = targetUser.getUser();
            if(user != null) {
                if ("success".equals(result)) {
                    showToast(getString(R.string.transfer_success) + targetUser.getDisplayName());
                    finishAndClearSelectedData();
                } else if (result != null) {
                    showToast(result);
                } else {
                    showToast(getString(R.string.unknow_err_transfer_failed));
                }

                if (selectedUserAdapter.contains(user)) {
                    selectedUserAdapter.remove(user);
                    contactsAdapter.updateSelection(user, false);
                }
            }else{
                Logger.w(TAG, " user is null,transfer exception,"+event.userName+",result:"+event.result);
            }
        }else{
            Logger.w(TAG, "g user is null,transfer excp:"+event.userName+",result:"+event.result);
        }
        refreshConfirmState();
        getIBaseActivity().dismissPGDialog();
    }

    //----------------------转让群主逻辑代码--------------------//

    @Override
    protected void onDestroy() {
        // Disposes the click subscriptions, removes the selection listener, clears UserManager's
        // shared selected list so the next picker starts empty, and unregisters from EventBus.
        super.onDestroy();
        if(contactList != null) {
            contactList.clear();
            contactList = null;
        }
        if(confirmObserver != null && !confirmObserver.isDisposed()){
            confirmObserver.dispose();
        }
        if(goToOtherObserver != null && !goToOtherObserver.isDisposed()){
            goToOtherObserver.dispose();
        }
        if(spareObserver != null && !spareObserver.isDisposed()){
            spareObserver.dispose();
        }
        UserManager.getInstance().unregisterUserSelectListener(userSelectListener);
        UserManager.getInstance().clearSelectedUserList();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void finish() {
        // Closes the soft keyboard before the activity finishes.
        getIBaseActivity().closeInput();
        super.finish();
    }

    /**
     * Closes the keyboard and then calls finishActivityAndClearSelectedData on each selection
     * callback registered with UserManager, this screen's one included, instead of calling finish
     * directly.
     */
    public void finishAndClearSelectedData() {
        getIBaseActivity().closeInput();
        ArrayList<ActivityResultCallback> callbacks = UserManager.getInstance()
                .getUserSelectListeners();
        if (callbacks != null) {
            for (ActivityResultCallback callback : callbacks) {
                callback.finishActivityAndClearSelectedData();
            }
        }
    }

    public void onEventMainThread(final ContactsRefreshEvent event) {
        if(null == group || event == null) {
            return;
        }
        // Closes the screen when the event names the shown group and its type is 1, 2 or 3. Other
        // types, or other groups, are ignored.
        final int eventType = event.getmEventType();
        String simpleName = event.getmGroupSimpleName();
        if(group.getSimpleName().equals(simpleName) &&
                (1 == eventType ||
                        3 == eventType ||
                        2 == eventType)) {
            finish();
        }
    }

}
