/*
 * Shows a list of users to add as friends, with an alphabet side bar for jumping through it,
 * invite-by-SMS, add-friend and open-profile actions on each row, and a share popup. The rows come
 * either from users already selected in UserManager or from a SearchContactsTask started on the
 * thread pool, and refresh pushes the current list into the adapter. Row clicks store the chosen
 * user in selectedUser, which onActivityResult later removes from the list before sending the
 * friend request. A broadcast receiver, registered in onResume and unregistered in onPause,
 * recolors the title bar when the security status changes.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.event.SignUpEvent;
import app.im.Constants;
import app.im.R;
import app.im.module.Notice;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.UserManager;
import ak.im.task.SearchContactsTask;
import app.im.ui.view.ContactsAdapter2;
import app.im.ui.view.SharePopupWindow;
import app.im.ui.view.SideBar;
import app.utils.AKeyChatUtils;
import app.utils.DateUtils;
import app.utils.Logger;
import app.utils.StringUtils2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加好友的页面
 */
public class AddUsersActivity extends SwipeBackActivity {
    private TextView backBtn = null;

    private ListView contactsList = null;
    private ContactsAdapter2 contactsAdapter = null;
    /**
     * Current rows. The adapter is built with this list, and refresh hands the list to it again
     * because setContactUsers and the selected-users branch replace the reference.
     */
    private List<User> users = new ArrayList<>();

    private ImageView shareBtn;
    private View noOtherContactsLayout = null;

    private SideBar sideBar;
    private TextView alphabetTxt;
    /**
     * Stays null when the rows came from UserManager, so refresh only stops a progress display
     * when a search was started.
     */
    private SearchContactsTask contactsLoadTask = null;

    /**
     * Holds the single matching notice found while handling a resend result.
     */
    private Notice notice = null;

    private LinearLayout noContactsLayout;
    private Button searchConfirmBtn;
    private TextView noContactsTips;
    private EditText searchInput;
    /**
     * SMS text sent with invitations, built in initViews.
     */
    private String inviteLink;

    /**
     * Set by the add-friend and open-chat row listeners. onActivityResult treats it as the user
     * that a returned result refers to.
     */
    private User selectedUser;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before the content view is set, since window features can't be requested
        // afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);
        initViews();
    }

    /**
     * Initialize the view
     */
    private void initViews() {
        noOtherContactsLayout = findViewById(R.id.no_other_contacters_layout);

        backBtn = (TextView) findViewById(R.id.title_back_btn);
        backBtn.setOnClickListener(v -> finish());

        shareBtn = (ImageView) findViewById(R.id.share);
        shareBtn.setOnClickListener(v -> {
            getIBaseActivity().closeInput();
            showShareDialog();
        });

        noContactsLayout = (LinearLayout) findViewById(R.id.no_contacts_layout);
        noContactsTips = (TextView) findViewById(R.id.no_other_contacters_tips);
        searchConfirmBtn = (Button) findViewById(R.id.search_cfm_btn);
        searchInput = (EditText) findViewById(R.id.search_user_input);
        searchInput.setOnClickListener(v -> {
                AKeyChatUtils.startSearchActivity(AddUsersActivity.this,"user_search");
        });

        sideBar = (SideBar) findViewById(R.id.sidebar_view);
        alphabetTxt = (TextView) findViewById(R.id.alphabetic_txt);
        sideBar.setTextView(alphabetTxt);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // A letter with no section gives -1, and the list then stays where it is.
                int position = contactsAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    contactsList.setSelection(position);
                }
            }
        });

        contactsList = (ListView) findViewById(R.id.contacts_list);
        // The listener fields are initialized when the activity object is constructed, so they are
        // already set here although they are declared further down.
        contactsAdapter = new ContactsAdapter2(context, users, sendSmsListener, addFriendListener, openChatListener);
        contactsList.setAdapter(contactsAdapter);

        // When UserManager already holds selected users, they are shown directly. The sign-up flag
        // is cleared and a SignUpEvent(0, false) is posted first. Otherwise a phonebook search is
        // started.
        if (UserManager.getInstance().getSelectedUsers() != null) {
            EventBus.getDefault().post(new SignUpEvent(0, false));
            AppConfigManager.getInstance().setSignUp(false);
            users = UserManager.getInstance().getSelectedUsers();
            refresh();
        } else {

            contactsLoadTask = new SearchContactsTask(this, getIBaseActivity());
            // Runs on the shared thread pool instead of the default serial executor, so the search
            // doesn't queue behind other AsyncTasks.
            contactsLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        if(inviteLink == null || inviteLink.isEmpty()) {
            // The invite text is the sms_invite_link format string filled with the app name.
            inviteLink = getString(R.string.sms_invite_link);
            inviteLink = String.format(inviteLink, AKApplication.getAppName());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String verTips = null;
        // Only successful results are handled. Request 50 sends a first friend request and 51
        // sends it again. Any other code is ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 50:
                    verTips = data.getStringExtra("ver_tips_key");
                    Logger.d("AddUsersActivity", "modify user key,jid:" + data.getStringExtra("aim_user"));
                    // The user is captured before its row is removed so the request can still be
                    // built after the list changes.
                    User user = this.selectedUser;
                    users.remove(selectedUser);
                    refresh();

                    // An empty tip string is passed on as null, the same as a missing one.
                    if (verTips != null && verTips.length() == 0) {
                        verTips = null;
                    }
                    // The request is only sent when the notice was stored. A result of -1 means
                    // the insert failed, and the user then stays off the list without a request
                    // being sent.
                    long result = NoticeManager.getInstance().newAddFriendRequestNotice(user);
                    if (result != -1) {
                        AKeyChatUtils.addUser(user, verTips, true);
                    } else {
                        Logger.d("AddUsersActivity", "The database did not write data");
                    }
                    break;
                case 51:
                    verTips = data.getStringExtra("ver_tips_key");
                    Logger.d("AddUsersActivity", "again-modify user key,jid:" + data.getStringExtra("aim_user"));
                    User resentUser = this.selectedUser;
                    users.remove(selectedUser);
                    refresh();
                    if (verTips == null || verTips.length() == 0) {
                        verTips = null;
                    }
                    AKeyChatUtils.addUser(resentUser, verTips, false);

                    // After resending, an existing notice for this JID is brought forward. With
                    // exactly one match, its time becomes now and a hidden one is displayed again.
                    // With no match the method returns, and with several nothing is changed.
                    List<Notice> notices = NoticeManager.getInstance().getNoticeByWith(resentUser.getJID());
                    if (notices == null || notices.size() == 0) {
                        return;
                    }
                    if (notices.size() == 1) {
                        notice = notices.get(0);
                        NoticeManager.getInstance().updateTimeById(notice.getId(), DateUtils.getCurDateStr());
                        if (notice.getDispStatus().equals("hide")) {
                            NoticeManager.getInstance().updateDispStatusById(notice.getId(), "display");
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private View.OnClickListener sendSmsListener = v -> {

        // Each row button carries its User as the view tag.
        User user = (User) v.getTag();
        AKeyChatUtils.startSendSMS(AddUsersActivity.this,user.getPhoneNumber(),inviteLink);

    };

    private View.OnClickListener addFriendListener = v -> {
        selectedUser = (User) v.getTag();
        AKeyChatUtils.addFriend(selectedUser,AddUsersActivity.this);
    };

    private View.OnClickListener openChatListener = v -> {
        selectedUser = (User) v.getTag();
        Intent intent = new Intent();
        // The JID is built from the phone number. For example, phone 5551234 and XMPP domain host
        // give u5551234@host.
        intent.putExtra("aim_user", "u" + selectedUser.getPhoneNumber() + "@" + AppConfigManager.getInstance().getServer().getXmppDomain());
        intent.setClass(AddUsersActivity.this.context, UserInfoActivity.class);
        AddUsersActivity.this.startActivity(intent);
    };

    public void setContactUsers(List<User> users) {
        // Only swaps the list reference. Nothing on screen changes until refresh runs.
        this.users = users;
    }

    public void setNoneResults() {
        // Shows the empty layout without hiding the list or the side bar.
        noContactsLayout.setVisibility(View.VISIBLE);
    }

    public void refresh() {
        // The list and sidebar appear when there is at least one user. With none, the
        // empty layout is shown and the adapter keeps its earlier data.
        if (users.size() > 0) {
            noContactsLayout.setVisibility(View.GONE);
            sideBar.setVisibility(View.VISIBLE);
            contactsList.setVisibility(View.VISIBLE);
            contactsAdapter.setUserList(users);
            contactsAdapter.notifyDataSetChanged();
        } else {
            noContactsLayout.setVisibility(View.VISIBLE);
            sideBar.setVisibility(View.GONE);
            contactsList.setVisibility(View.GONE);
        }

        if (contactsLoadTask != null) {
            // The search's progress display is stopped whether or not any user was found.
            contactsLoadTask.stopProgress();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.aukeyStatusUpdateAction);
        // Registered on every resume and unregistered in onPause. The two calls must stay paired,
        // since unregistering a receiver that isn't registered throws.
        registerReceiver(contactsReceiver, intentFilter);

        //set  title color
        updateTitleStyle();

    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(contactsReceiver);
        // Clears UserManager's selected users, which initViews checks to choose between showing
        // them and searching contacts.
        UserManager.getInstance().clearSelectedUsers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private BroadcastReceiver contactsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String aciton = intent.getAction();
            // Only the security status action triggers a title recolor.
            if (Constants.aukeyStatusUpdateAction.equals(aciton)) {
                updateTitleStyle();
            }
        }
    };

    private void updateTitleStyle() {
        View titleLayout = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()) {
            // On Android N and later, the theme-aware getColor overload is used with a null theme.
            // Earlier versions use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                titleLayout.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress,null));
            }else{
                titleLayout.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            }
            shareBtn.setBackgroundResource(R.drawable.sec_title_selector);
            backBtn.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                titleLayout.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress,null));
            }else{
                titleLayout.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            }
            shareBtn.setBackgroundResource(R.drawable.unsec_title_selector);
            backBtn.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void showShareDialog() {
        String appName = AKApplication.getAppName();
        SharePopupWindow popupWindow = new SharePopupWindow(AddUsersActivity.this, false, String.format(getString(R.string.share_content_qzone), appName));
        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * According to the queried address book to set the user's name and phone number
     *
     * @param searchedContacts The queried address book friends List
     */
    public static List<User> filledUsers(List<String> searchedContacts) {
        List<User> result = new ArrayList<>();
        for (String telNumber : searchedContacts) {
            User user = new User();
            String number = StringUtils2.getCellphoneByName(telNumber);
            String name = UserManager.getInstance().getPhoneContacters().get(number);
            if (name == null || name.isEmpty()) {
                name = number;
            }
            user.setPhoneNumber(number);
            user.setPhoneName(name);
            user.setContacFriend(Constants.phoneUsersKey);
            user.setNickName(name);
            result.add(user);
        }
        return result;
    }

}
