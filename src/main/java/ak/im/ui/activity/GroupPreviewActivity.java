/*
 * Shows the profile of a group looked up in GroupManager's temporary groups by the "aim_group"
 * extra and lets the user ask to join it. Joining goes from the button to TipsInputActivity
 * (request 53); onActivityResult then posts a JoinGroupRequestEvent stamped with requestTime.
 * onEventAsync sends the request off the main thread and posts a GroupJoinResultEvent, which
 * onEventMainThread uses to close the progress dialog, finish and show a toast. The receiver
 * registered in onResume refreshes the views on key-status broadcasts and closes the screen when a
 * call-state broadcast reports destruction. The EventBus registration lasts from onCreate to
 * onDestroy.
 */
package ak.im.ui.activity;

import ak.event.GroupJoinResultEvent;
import ak.event.JoinGroupRequestEvent;
import app.im.Constants;
import app.im.R;
import app.im.module.Group;
import app.im.module.UnStableCallInfo;
import app.im.module.User;
import ak.im.receiver.UnStableChatStatusReceiver;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AvatarManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.UserManager;
import app.utils.Logger;
import ak.view.CircleImageView;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;


import de.greenrobot.event.EventBus;

/**
 * Group profile
 */

public class GroupPreviewActivity extends SwipeBackActivity {

    private TextView titleBackButton;
    private ImageView securityImage;
    private CircleImageView groupAvatar;
    private TextView groupNickText, descriptionText;
    private TextView ownerText;
    private TextView akeyIdText;
    private Button requestJoinButton;
    /**
     * Set once in initViews; the refresh, title and click code all read it.
     */
    private Group group;

    private BroadcastReceiver groupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.i("GroupPreviewActivity", "refresh group info,action:" + action);
            // Call-state broadcasts close the screen only for the "callstate_destroy" state; every
            // other registered action redraws the profile and title.
            if (action.equals(Constants.unstableChatCallStateAction)) {
                UnStableCallInfo info = intent.getParcelableExtra(UnStableChatStatusReceiver.CALL_STATE_INFO_KEY);
                if (info != null && info.getState().equals("callstate_destroy")) {
                    GroupPreviewActivity.this.finish();
                }
            } else {
                refreshGroupInfo();
                updateTitleStyle();
                updateNickDrawable();
            }
        }
    };
    /**
     * -1 until a join request is sent. Both event handlers act only on events carrying this same
     * stamp, so events posted by other senders are logged and ignored.
     */
    private long requestTime = -1l;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_preview);
        initViews(savedInstanceState);
        // Registered after initViews; EventBus finds the onEventAsync and onEventMainThread
        // handlers by their names.
        EventBus.getDefault().register(this);
    }

    private void initViews(Bundle savedInstanceState) {
        //获得群对象
        group = GroupManager.getInstance().getOneGroupFromTempGroup(getIntent().getStringExtra("aim_group"));
        // With no matching temporary group the screen finishes and no views or listeners are
        // wired.
        if (group == null) {
            Logger.w("GroupPreviewActivity", "group is null");
            this.finish();
        } else {
            titleBackButton = (TextView) findViewById(R.id.title_back_btn);
            titleBackButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    GroupPreviewActivity.this.finish();
                }
            });

            securityImage = (ImageView) findViewById(R.id.security_img);
            groupAvatar = (CircleImageView) findViewById(R.id.group_avatar_img);
            groupNickText = (TextView) findViewById(R.id.group_nick_text);
            ownerText = (TextView) findViewById(R.id.group_owner_text);
            descriptionText = (TextView) findViewById(R.id.group_description_text);
            akeyIdText = (TextView) findViewById(R.id.group_akey_id);
            requestJoinButton = (Button) findViewById(R.id.request_join_group_btn);

            //owner点击事件
            ownerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (group == null) {
                        Logger.w("GroupPreviewActivity", "group is null");
                        return;
                    }
                    if (group.getmOwner() == null) {
                        Logger.w("GroupPreviewActivity", "mWner is null");
                        return;
                    }
                    // The owner's JID local part is used to look the user up; an unknown owner is
                    // added to contacts first so UserInfoActivity can show them.
                    String ownerJid = group.getmOwner().getJID();

                    Intent intent = new Intent();
                    User currUser = UserManager.getInstance().getUserInfoByName(ownerJid.split("@")[0], false, false);
                    if (currUser == null) {
                        if (group.getmOwner() == null) {
                            Logger.w("GroupPreviewActivity", "mWner is null");
                            return;
                        }
                        UserManager.getInstance().addOneUserIntoContacters(group.getmOwner());
                    }
                    intent.putExtra("query_his_info", false);
                    intent.putExtra("aim_user", ownerJid);
                    intent.setClass(GroupPreviewActivity.this, UserInfoActivity.class);
                    startActivity(intent);
                }
            });

            //请求加群
            requestJoinButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The tips screen returns the typed message under request code 53, handled in
                    // onActivityResult.
                    Intent intent = new Intent(GroupPreviewActivity.this, TipsInputActivity.class);
                    intent.putExtra("ver_type", "join_group_ver");
                    intent.putExtra("aim_user", group.getSimpleName());
                    startActivityForResult(intent, 53);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.aukeyStatusUpdateAction);
        filter.addAction(Constants.unstableChatCallStateAction);
        registerReceiver(groupReceiver, filter);
        refreshGroupInfo();
        updateTitleStyle();
        updateNickDrawable();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Caught because unregisterReceiver throws IllegalArgumentException when the receiver is
        // not registered.
        try {
            unregisterReceiver(groupReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateNickDrawable() {
        // getCompoundDrawables returns left, top, right and bottom; only the right one (index 2)
        // is kept and the others are cleared.
        Drawable[] drawables = groupNickText.getCompoundDrawables();
        groupNickText.setCompoundDrawables(null, null, drawables[2], null);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void updateTitleStyle() {
        View mainHead = findViewById(R.id.main_head);
        String secMode = AKeyManager.getInstance().getSecMode();
        // The secure colours apply only when the group is secure and the key's mode is
        // "running_switch_on".
        if (group.isSecurity() &&
                "running_switch_on".equals(secMode)) {
            mainHead.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            mainHead.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    protected void refreshGroupInfo() {
        AvatarManager.getInstance().displayGroupAvatar(group, groupAvatar);
        groupNickText.setTextColor(getResources().getColor(R.color.darkgray));
        groupNickText.setText(group.getNickName());
        // The owner's display name comes from the group's owner user, then from UserManager by
        // owner name, and otherwise the raw owner name is shown.
        User owner = group.getmOwner();

        descriptionText.setText(group.getNews());

        String ownerName = group.getOwner();

        if (owner == null) {
            owner = UserManager.getInstance().getUserInfoByName(ownerName);
        }

        ownerText.setText(owner != null ? owner.getDisplayName() : ownerName);
        Logger.i("GroupPreviewActivity", "akey id is " + group.getAkeyId() + ",owner is :" + ownerName);
        akeyIdText.setText(group.getAkeyId());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 53: {
                    String simpleName = data.getStringExtra("aim_user");
                    String tips = data.getStringExtra("ver_tips_key");
                    if (simpleName == null) {
                        Logger.w("GroupPreviewActivity", "simple name is null");
                        break;
                    }
                    Logger.i("GroupPreviewActivity", "my tips is :" + tips);

                    // The network check runs before the progress dialog appears, so a failed check
                    // only shows a toast.
                    if (!ConnectionManager.getInstance().isEffective()) {
                        Logger.w("GroupPreviewActivity", "net error op failed");
                        showToast(getString(R.string.sec_mode_open_timeout));
                        break;
                    }
                    String tip = getString(R.string.sending_join_request);
                    getIBaseActivity().showPGDialog(null, tip + "");

                    // The stamp ties the async request and its result event to this screen.
                    requestTime = System.currentTimeMillis();
                    EventBus.getDefault().post(new JoinGroupRequestEvent(requestTime, simpleName, tips));
                }
                break;
            }

        }
    }

    /**
     * greenrobot EventBus runs onEventAsync on a background thread, so the blocking
     * sendJoinGroupRequest call stays off the main thread.
     */
    public void onEventAsync(JoinGroupRequestEvent event) {
        if (requestTime == event.requestTime) {
            String result = GroupManager.getInstance().sendJoinGroupRequest(event.simpleName, event.tips);
            EventBus.getDefault().post(new GroupJoinResultEvent(requestTime, result, event.simpleName));
        } else {
            Logger.w("GroupPreviewActivity", "other event-async");
        }
    }

    /**
     * Runs on the main thread, so it can dismiss the dialog and show a toast. A result of
     * "success" shows the success string; any other result is shown as the message text itself.
     */
    public void onEventMainThread(GroupJoinResultEvent event) {
        if (requestTime == event.requestTime) {
            getIBaseActivity().dismissPGDialog();
            GroupManager.getInstance().handleRequestJoinGroupResult(event);

            finish();

            if ("success".equals(event.result)) {
                showToast(getString(R.string.join_group_req_suc));
            } else {
                showToast(event.result);
            }
        } else {
            Logger.w("GroupPreviewActivity", "other event-main");
        }
    }

}
