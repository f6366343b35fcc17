/*
 * Shows the people on one side of a group review. The review id, group simple name and purpose
 * come from the launching intent, and GroupManager resolves the review info and the group. For
 * "view_all_viewer", members who submitted a result are listed, with their non-empty feedback as
 * items. For "view_all_unviewer", the reviewer names go to getSomeGroupUser and its returned
 * members are listed. Header and back-button colors follow the group's security flag and are
 * refreshed on resume and on a status broadcast.
 */
package ak.im.ui.activity;

import app.im.Constants;
import app.im.R;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.sdk.manager.GroupManager;
import app.im.ui.view.VoteDetailAdapter;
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
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.List;

public class ReviewDetailActivity extends SwipeBackActivity {
    private View headView;
    private RecyclerView reviewList;
    private TextView titleBackButton;
    private Group group;
    /**
     * Stays -1 when the intent has no "review_id" extra, and that value is passed on to the
     * lookup.
     */
    private long reviewId = -1L;
    private String purpose;
    Akeychat.MucReviewInfo reviewInfo;

    private TextView reviewCountText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_detail);
        initViews();
    }

    private void initViews(){
        Intent intent = getIntent();
        purpose = intent.getStringExtra("purpose");
        titleBackButton = findViewById(R.id.title_back_btn);
        reviewCountText = findViewById(R.id.tv_review_count);
        reviewList = findViewById(R.id.rv_review_list);
        headView = findViewById(R.id.main_head);

        titleBackButton.setOnClickListener(v -> finish());
        reviewId = intent.getLongExtra("review_id",-1);
        reviewInfo = GroupManager.getInstance().getMucReviewResultByReviewId(reviewId);
        String group_simple_name = intent.getStringExtra("aim_group");
        this.group = GroupManager.getInstance().getGroupbySimplename(group_simple_name);
        // When the group is missing, the activity finishes. When the purpose matches neither
        // value, the list stays empty.
        if(group == null){
            Logger.w("ReviewDetailActivity","group is null finish activity.");
            finish();
        } else if("view_all_unviewer".equals(purpose)){//查看未评审的人
            showUnreviewedList();
        }else if("view_all_viewer".equals(purpose)){//查看已评审的人
            showReviewedList();
        }
    }

    /**
     * Every reviewer who resolves to a group member is counted, but only members with non-empty
     * feedback become feedback items. For example, with 3 reviewers of whom one is not a member
     * and one gave empty feedback, the count is 2 and there is 1 item, titled with the display
     * name and keyed by the reviewer name.
     */
    private void showReviewedList() {
        Akeychat.MucReviewResult result = this.reviewInfo.getResult();
        if(result==null){
            Logger.w("ReviewDetailActivity","result is null");
            return;
        }
        ArrayList<GroupUser> hadReviewUsers = new ArrayList<>();
        List<Akeychat.UserMucReviewResult> resList = result.getUserReviewResultListList();
        ArrayList<VoteDetailAdapter.VoteResultItem> data = new ArrayList<>();
        if(resList!=null) {
            for (Akeychat.UserMucReviewResult ur : resList) {
                GroupUser gu = group.getMemberByName(ur.getReviewer());
                if(gu!=null && ur.hasFeedback() && !TextUtils.isEmpty(ur.getFeedback())){
                    VoteDetailAdapter.VoteResultItem vi = new VoteDetailAdapter.VoteResultItem();
                    vi.feedbackId = ur.getReviewer();
                    vi.title = gu.getDisplayName();
                    vi.content = ur.getFeedback();
                    data.add(vi);
                }
                if(gu!=null)
                    hadReviewUsers.add(gu);
            }
        }
        // The count uses the number of matched members, not the number of feedback items.
        reviewCountText.setText(String.format(getString(R.string.review_total_count_x),hadReviewUsers.size()));
        VoteDetailAdapter adapter = new VoteDetailAdapter(this,hadReviewUsers, data);
        reviewList.setAdapter(adapter);
        reviewList.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * 显示未评审名单
     */
    private void showUnreviewedList() {
        Akeychat.MucReviewResult result = this.reviewInfo.getResult();
        if(result==null){
            Logger.w("ReviewDetailActivity","result is null");
            return;
        }
        // Collects every reviewer name, member or not, to pass to getSomeGroupUser.
        ArrayList<String> users_id = new ArrayList<>();
        List<Akeychat.UserMucReviewResult> resList = result.getUserReviewResultListList();
        if(resList!=null) {
            for (Akeychat.UserMucReviewResult ur : resList) {
                users_id.add(ur.getReviewer());
            }
        }
        ArrayList<GroupUser> unreviewedUsers = group.getSomeGroupUser(users_id);
        // The count and the list both come from the users returned by getSomeGroupUser; no
        // feedback data is passed to the adapter.
        reviewCountText.setText(String.format(getString(R.string.unreview_total_count_x),unreviewedUsers.size()));
        VoteDetailAdapter adapter = new VoteDetailAdapter(this,unreviewedUsers,null);
        adapter.setClickListener((v)->{
            GroupUser groupUser = (GroupUser) v.getTag();
        });
        reviewList.setAdapter(adapter);
        reviewList.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Reapplies the title colors when the status broadcast arrives while the activity is started.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            updateTitleStyle();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.aukeyStatusUpdateAction);
        // Registered in onStart and unregistered in onStop, so the two calls stay paired;
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        this.registerReceiver(refreshReceiver, intentFilter);
    }
    @Override
    protected void onResume() {
        super.onResume();
        updateTitleStyle();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.unregisterReceiver(refreshReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    /**
     * A null group gets the non-security colors, as does a group whose security flag is false.
     */
    private void updateTitleStyle() {
        if (group != null && group.isSecurity()) {
            headView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }
}
