/*
 * Shows one group member's ballot in a group vote: their display name, avatar, optional feedback
 * text and the vote's options as marked by that member. onCreate reads the vote id, target
 * username and group name from the launching intent and looks up the group and vote result through
 * GroupManager. The screen closes itself when the group or that member's result cannot be found.
 * The title bar colour follows the group's security flag. It is refreshed on resume and whenever
 * the status-update broadcast arrives between onStart and onStop.
 */
package ak.im.ui.activity;

import app.im.Constants;
import app.im.R;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.AvatarManager;
import app.im.ui.view.VoteOperationAdapter;
import app.utils.Logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import java.util.List;

/**
 * 投票人页面
 */
public class VoterActivity extends SwipeBackActivity {
    private long voteId = -1;
    private TextView nick;
    private ImageView avatar;
    private RecyclerView voterList;
    private Akeychat.MucVoteInfo voteInfo;
    private String aimUser;
    private Group group;
    private TextView feedback;

    private View headView;
    private TextView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception thrown while inflating or loading is printed and the screen closed instead
        // of crashing. For example, a null vote result makes voteInfo.getResult() throw.
        try {
            // Window features must be requested before setContentView, so this call stays ahead of
            // the layout inflation.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_voter_layout);
            loadVoteInfo();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }

    }

    private void loadVoteInfo() {
        Intent intent = getIntent();
        backButton = findViewById(R.id.title_back_btn);
        avatar = findViewById(R.id.iv_voter);
        feedback = findViewById(R.id.tv_vote_feedback);
        nick = findViewById(R.id.tv_vote_nick);
        voterList = findViewById(R.id.rv_vote_info);
        headView = findViewById(R.id.main_head);
        backButton.setOnClickListener(v -> finish());
        // A missing extra leaves the id at -1, which is then passed unchanged to the vote lookup.
        voteId = intent.getLongExtra("vote_id", -1);
        aimUser = intent.getStringExtra("aim_user");
        String groupName = intent.getStringExtra("aim_group");
        group = GroupManager.getInstance().getGroupbySimplename(groupName);
        if (group == null) {
            Logger.w("VoterActivity", "group is null finish activity.");
            finish();
        } else {
            voteInfo = GroupManager.getInstance().getMucVoteResultByVoteId(voteId);
            Akeychat.UserMucVoteResult userMucVoteResult;
            // When the target is the signed-in user, their ballot comes from getMyVotedResult
            // rather than from the per-voter list.
            if (AppConfigManager.getInstance().getUsername().equals(aimUser)) {
                userMucVoteResult = voteInfo.getResult().getMyVotedResult();
            } else {
                List<Akeychat.UserMucVoteResult> userVoteResultListList = voteInfo.getResult().getUserVoteResultListList();
                userMucVoteResult = null;
                if (userVoteResultListList != null) {
                    // Linear scan where the first entry whose voter equals aimUser wins. A null
                    // aimUser throws here, and onCreate's catch closes the screen.
                    for (Akeychat.UserMucVoteResult mucVoteResult : userVoteResultListList) {
                        if (aimUser.equals(mucVoteResult.getVoter())) {
                            userMucVoteResult = mucVoteResult;
                            break;
                        }
                    }
                }
            }
            // No ballot for this user means there is nothing to show, so the screen closes.
            if (userMucVoteResult == null) {
                finish();
            } else {
                if (userMucVoteResult != null) {
                    // An empty feedback string leaves the layout's default text in place.
                    if (!TextUtils.isEmpty(userMucVoteResult.getFeedback())) {
                        feedback.setText(userMucVoteResult.getFeedback());
                    }
                }
                GroupUser user = group.getMemberByName(aimUser);
                // Falls back to the raw username when the user is no longer a member of the group.
                nick.setText(user != null ? user.getDisplayName() : aimUser);
                AvatarManager.getInstance().displayUserAvatar(aimUser, avatar);
                setupVoterList();
            }
        }
    }

    /**
     * Re-applies the title colours whenever the status-update broadcast arrives.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTitleColor();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.aukeyStatusUpdateAction);
        // Paired with the unregister in onStop; unregistering a receiver that was never registered
        // throws, so the two calls must stay in these matching lifecycle methods.
        registerReceiver(refreshReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitleColor();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(refreshReceiver);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A null group only happens after finish() was requested, and it falls into the non-secure
     * colours.
     */
    private void updateTitleColor() {
        if (group != null && group.isSecurity()) {
            headView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void setupVoterList() {
        // The adapter gets the whole vote, its per-user option limit and the target user, and
        // setCheckVoter(true) switches it to showing that voter's choices.
        VoteOperationAdapter operationAdapter = new VoteOperationAdapter(this, voteInfo, voteInfo.getMaxUserOptionCount(), aimUser);
        operationAdapter.setCheckVoter(true);
        voterList.setAdapter(operationAdapter);
        voterList.setLayoutManager(new LinearLayoutManager(this));
    }
}
