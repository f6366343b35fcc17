/*
 * Shows one group vote and lets the current user vote or edit their feedback, and lets the
 * originator delete it, close it or forward its feedback. The group and the vote id come from the
 * launching intent. initViews hides the vote views, then queryVoteInfo fetches the vote on an IO
 * thread and showVoteInfo fills the screen on the main thread. The fetched vote is kept in
 * voteInfo, which must be non-null before the popup actions and the voter-detail clicks do
 * anything. Voting, deleting and closing each call GroupManager with the group's simple name and
 * voteId, and a successful vote or close re-queries without the waiting dialog to redraw the
 * screen.
 */
package ak.im.ui.activity;

import app.im.Constants;
import app.im.R;
import ak.im.listener.SoftKeyboardListener;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.IQException;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.AvatarManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.ui.view.FileTransmissionAdapter;
import app.im.ui.view.VoteOperationAdapter;
import app.im.ui.view.VoteTypeAdapter;
import app.im.ui.view.VoterAdapter;
import ak.im.ui.view.contract.ReviewView;
import app.utils.AKeyChatUtils;
import app.utils.Logger;
import app.utils.ScreenUtils;
import ak.core.DownloadTaskView;
import ak.presenter.impl.AttachDownloadPresenterImpl;
import ak.rx.BaseObserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class VoteInfoActivity extends SwipeBackActivity implements ReviewView {
    private View voteInfoLayout;
    private TextView subjectView;
    private DownloadTaskView attachmentDisplay;
    private View attachInfoView;
    private RecyclerView attachView;
    private EditText feedbackEdit;
    private Button voteButton;
    private RecyclerView votedMemberList;
    private RecyclerView unvotedMemberList;
    /**
     * Null until the first successful query. It is set by showVoteInfo and checked before every
     * popup action and detail-screen launch.
     */
    private Akeychat.MucVoteInfo voteInfo;
    /**
     * Read from the "vote_id" extra and defaults to -1 when absent. Every server call here uses
     * this value rather than the id inside voteInfo.
     */
    private long voteId = -1;
    private TextView titleBackBtn;
    private ImageView moreOpButton;
    private Group group;
    private View mainHead;
    private View emptyArea;
    /**
     * Rebuilt by each showVoteInfo. submitVote reads the selected option indexes from it, so it is
     * null until a vote has been shown.
     */
    VoteOperationAdapter optionAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is only printed and the activity stays open.
        // requestWindowFeature has to run before the content view is set.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_vote_info_layout);
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showToast(int resId) {
        showToast(getString(resId));
    }

    /**
     * ReviewView callback that installs the supplied attachment adapter into the vertical
     * attachment list.
     */
    @Override
    public void inflateRecyclerView(FileTransmissionAdapter adapter) {
        attachView.setLayoutManager(new LinearLayoutManager(this));
        attachView.setAdapter(adapter);
    }

    private void initViews() {
        Intent i = getIntent();
        titleBackBtn = findViewById(R.id.title_back_btn);
        moreOpButton = findViewById(R.id.iv_more_op);
        subjectView = findViewById(R.id.tv_vote_subject);
        feedbackEdit = findViewById(R.id.ev_vote_feedback);
        voteButton = findViewById(R.id.btn_vote);
        voteInfoLayout = findViewById(R.id.vote_info_layout);
        votedMemberList = findViewById(R.id.gv_voted_member);
        unvotedMemberList = findViewById(R.id.gv_unvot_member);
        // The button starts as a new-vote submit. showVoteInfo replaces this listener with
        // modifyFeedback once the user has a recorded vote, and nothing here sets it back.
        voteButton.setOnClickListener((view) -> submitVote());
        moreOpButton.setOnClickListener(view -> showMorePopup());
        mainHead = findViewById(R.id.main_head);
        emptyArea = findViewById(R.id.empty_area);
        titleBackBtn.setOnClickListener((v) -> {
            finish();
        });
        // The "aim_group" extra is first mapped to a simple name and then resolved to a Group.
        // When no group results, the else branch closes the activity.
        String simplename = i.getStringExtra("aim_group");
        group = GroupManager.getInstance().getGroupbySimplename(GroupManager.getInstance().getSimpleNameByGroupname(simplename));

        voteId = i.getLongExtra("vote_id", -1);

        if (group != null) {
            attachInfoView = findViewById(R.id.view_attach_info);
            attachView = findViewById(R.id.vote_attach_view);
            // Until the query returns only the empty area shows. showVoteInfo later reveals the
            // vote layout, buttons and attachments as the vote's state allows.
            emptyArea.setVisibility(View.VISIBLE);
            findViewById(R.id.vote_info_layout).setVisibility(View.GONE);
            attachInfoView.setVisibility(View.GONE);
            voteButton.setVisibility(View.GONE);
            moreOpButton.setVisibility(View.GONE);
            feedbackEdit.setVisibility(View.GONE);
            // The presenter takes this activity as both context and view. showVoteInfo later hands
            // it the attachment list together with the local paths.
            attachmentDisplay = new AttachDownloadPresenterImpl(this,this);
            getIBaseActivity().registerSoftKeyboardListener(new SoftKeyboardListener(){
                //软键盘开启时显示光标，关闭时隐藏光标
                @Override
                public void softKeyboardOpen() {
                    feedbackEdit.setCursorVisible(true);
                }

                @Override
                public void softKeyboardClose() {
                    feedbackEdit.setCursorVisible(false);
                }
            });
            // The first load shows the waiting dialog, so a failure here also reveals the empty
            // area and the bottom layout.
            queryVoteInfo(true);

        } else {
            Logger.w("VoteInfoActivity", "group is null finish activity.");
            finish();
        }
    }

    /**
     * Restyles the title bar whenever the key-status broadcast arrives while the activity is
     * started.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTitleStyle();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so the pair stays balanced. onResume
        // restyles again to catch any change missed while stopped.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.aukeyStatusUpdateAction);
        registerReceiver(refreshReceiver, filter);
    }

    @Override
    public void onResume(){
        super.onResume();
        refreshTitleStyle();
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

    private void showMorePopup() {
        // An existing popup from the base activity is reused. The content and listeners below are
        // built only when getPopupWindow returns null.
        PopupWindow window = getIBaseActivity().getPopupWindow();
        if (window == null) {
            // The popup is as tall as the screen minus the status bar. For example, a 1920-pixel
            // screen with a 60-pixel status bar gives an 1860-pixel window.
            int height = ScreenUtils.screenHeight() - ScreenUtils.getStatusBarHeight();
            View contentView;
            contentView = getLayoutInflater().inflate(R.layout.popup_delete_vote, null);
            window = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, height, true);
            getIBaseActivity().initPopup(contentView, window);
            window.setTouchable(true);
            window.setOutsideTouchable(true);
            window.setBackgroundDrawable(new BitmapDrawable(getResources()));
            Button btnDelete = contentView.findViewById(R.id.btn_do);
            btnDelete.setText(R.string.delete_vote);
            Button btnCancel = contentView.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener((v) -> getIBaseActivity().dismissPopup());
            // A tap on the content outside the buttons only dismisses the popup.
            contentView.setOnClickListener((v) -> {
                getIBaseActivity().dismissPopup();
            });
            // Each action dismisses the popup first and acts only when a vote has been loaded. A
            // tap before the first query succeeds just closes the popup.
            btnDelete.setOnClickListener((v) -> {
                getIBaseActivity().dismissPopup();
                if(voteInfo!=null)
                    deleteVote();
            });

            Button closeVoteBtn = contentView.findViewById(R.id.btn_close_vote);
            closeVoteBtn.setOnClickListener((v) -> {
                getIBaseActivity().dismissPopup();
                if(voteInfo!=null)
                    closeVote();
            });

            Button feedbackBtn = contentView.findViewById(R.id.btn_transmit_feedback);
            feedbackBtn.setOnClickListener((v) -> {
                getIBaseActivity().dismissPopup();
                if(voteInfo!=null)
                    transmitFeedback();
            });
        }
        window.setAnimationStyle(0);
        // Anchored under the more-options button and shifted up by the title bar's height, so the
        // popup overlaps the title bar.
        window.showAsDropDown(moreOpButton, 0, -this.mainHead.getHeight());
    }

    private void refreshTitleStyle() {
        // Secure groups get the secure title colours, and any other or missing group gets the
        // unsecure ones. The more-options button is restyled even while hidden.
        if (group != null && group.isSecurity()) {
            mainHead.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.sec_title_selector);
            moreOpButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            mainHead.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.unsec_title_selector);
            moreOpButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    //反馈投票结果
    private void transmitFeedback(){
        AKeyChatUtils.transmitVoteFeedback(group,voteInfo,this);
    }

    private void showQueryingDialog(){
        getIBaseActivity().showPGDialog(getString(R.string.querying_pls_wait));
    }

    private void dismissProgressDialog(){
        getIBaseActivity().dismissPGDialog();
    }

    //@param shouldShowDialog 是否显示等待界面
    private void queryVoteInfo(boolean shouldShowDialog) {
        // Silent refreshes (false) skip the dialog. On failure they leave the current screen
        // unchanged and only log.
        if(shouldShowDialog)
            showQueryingDialog();
        GroupManager.getInstance().queryMucVoteInfo(group.getSimpleName(), voteId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Akeychat.MucVoteInfoQueryResponse>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only a dialog-backed load switches to the empty area and bottom layout
                        // on failure, after IQException gets its shared handling.
                        if (shouldShowDialog) {
                            dismissProgressDialog();
                            if (e instanceof IQException)
                                AKeyChatUtils.handleIQException((IQException) e);
                            //显示无内容界面
                            emptyArea.setVisibility(View.VISIBLE);
                            findViewById(R.id.ll_bottom_layout).setVisibility(View.VISIBLE);
                        }
                        if(e!=null)
                            e.printStackTrace();
                        Logger.w("VoteInfoActivity", "query vote info error");
                    }

                    @Override
                    public void onNext(Akeychat.MucVoteInfoQueryResponse mucVoteInfoQueryResponse) {
                        // dismissProgressDialog is called here on silent refreshes too, where no
                        // dialog was opened.
                        dismissProgressDialog();
                        showVoteInfo(mucVoteInfoQueryResponse.getMucVoteInfo());
                    }
                });

    }

    private void showVoteInfo(Akeychat.MucVoteInfo info) {
        // Stored first, so the popup actions and detail clicks work once any vote has been shown.
        voteInfo = info;
        String starter = info.getOriginator();
        GroupUser g = group.getMemberByName(starter);
        TextView launcher = this.findViewById(R.id.tv_vote_launcher);
        // Falls back to the raw originator name when that user is not found among the group's
        // members.
        launcher.setText(g != null ? g.getDisplayName() : starter);
        ImageView avatar = this.findViewById(R.id.iv_vote_launcher);
        AvatarManager.getInstance().displayUserAvatar(starter, avatar);
        Akeychat.TaskStatus ts = info.getStatus();
        ImageView runningInfoView = this.findViewById(R.id.iv_vote_running_status);
        subjectView.setText(info.getSubject());
        boolean has_feedback = false;
        // 处理数据，得到投票结果内容
        GroupManager.getInstance().generateVoteData(info);
        // A running vote shows the feedback box and a disabled vote button. Attachments are listed
        // only while the vote is running and only when there are any, with local paths looked up
        // by the vote's id.
        if (Akeychat.TaskStatus.Running == ts) {
            runningInfoView.setImageResource(R.drawable.ic_task_running);
            voteButton.setVisibility(View.VISIBLE);
            feedbackEdit.setVisibility(View.VISIBLE);
            disableVoteFeedbackBtn();

            if(info.getAttachmentListCount()>0){
                attachInfoView.setVisibility(View.VISIBLE);
                JSONArray attachPathList = MessageManager.getAttachPathList(info.getMucVoteId());
                attachmentDisplay.inflateData(info.getAttachmentListList(),attachPathList);
            }else
                attachInfoView.setVisibility(View.GONE);

        } else {
            // A stopped vote hides the voting controls and attachments. The feedback box still
            // reappears below if the user already voted, but the button stays hidden.
            runningInfoView.setImageResource(R.drawable.ic_task_stop);
            feedbackEdit.setVisibility(View.GONE);
            voteButton.setVisibility(View.GONE);
            attachInfoView.setVisibility(View.GONE);
        }
        int maxOp = info.getMaxUserOptionCount();//最多可选的options
        TextView voteTypeTitle = this.findViewById(R.id.tv_vote_option);
        voteTypeTitle.setText(VoteTypeAdapter.getDescriptionByVoteType(maxOp,info.getOptionListCount()));
        RecyclerView voteInfoListView = this.findViewById(R.id.rv_vote_op_list);
        // The adapter gets the maximum number of selectable options and the current username.
        // submitVote later reads the chosen indexes from it.
        optionAdapter = new VoteOperationAdapter(this, info, maxOp, AppConfigManager.getInstance().getUsername());
        voteInfoListView.setAdapter(optionAdapter);
        voteInfoListView.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.vote_info_layout).setVisibility(View.VISIBLE);
        //填充结果区
        TextView totalTicketView = this.findViewById(R.id.tv_total_ticket);
        Akeychat.MucVoteResult result = info.getResult();
        Akeychat.UserMucVoteResult myVotedResult = null;
        if (result != null) {
            myVotedResult = result.getMyVotedResult();
            // A recorded vote switches the screen to feedback editing: the box shows the saved
            // feedback with the caret at its end, and has_feedback is set. The button is
            // relabelled, rebound to modifyFeedback with the earlier result, and enabled.
            if (result.hasMyVotedResult()) {
                feedbackEdit.setVisibility(View.VISIBLE);
                if (myVotedResult.hasFeedback()) {
                    feedbackEdit.setText(myVotedResult.getFeedback());
                    feedbackEdit.setSelection(myVotedResult.getFeedback().length());
                    has_feedback = true;
                } else
                    feedbackEdit.setText("");
                voteButton.setText(getString(R.string.modify_feedback));
                Akeychat.UserMucVoteResult finalMyVotedResult = myVotedResult;
                voteButton.setOnClickListener((view) -> modifyFeedback(finalMyVotedResult));
                enableVoteFeedbackBtn();
            }
        }
        //显示投票内容
        if (AppConfigManager.getInstance().getUsername().equals(starter)) {
            moreOpButton.setVisibility(View.VISIBLE);
            totalTicketView.setVisibility(View.VISIBLE);
            if(result == null)
                totalTicketView.setText(String.format(getString(R.string.vote_total_x),0));
            else
                totalTicketView.setText(String.format(getString(R.string.vote_total_x), result.getTotalCount()));
            //显示提示语
            if(has_feedback){
                findViewById(R.id.tv_voter_detail_hint).setVisibility(View.VISIBLE);
            }
            updateVoterLists(info);
        } else {
            // Other users see the total only after voting. Both voter lists are then hidden
            // anyway, so the avatar strips show only for the originator.
            findViewById(R.id.tv_voter_detail_hint).setVisibility(View.GONE);
            if(result == null){
                totalTicketView.setVisibility(View.GONE);
            }else{
                if(result.hasMyVotedResult()) {
                    updateVoterLists(info);
                    totalTicketView.setVisibility(View.VISIBLE);
                    totalTicketView.setText(String.format(getString(R.string.vote_total_x), result.getTotalCount()));
                }else
                    totalTicketView.setVisibility(View.GONE);
            }
            votedMemberList.setVisibility(View.GONE);
            unvotedMemberList.setVisibility(View.GONE);
        }
        // Reached on every successful load, replacing the empty area with the vote.
        emptyArea.setVisibility(View.GONE);

    }

    //更新已投票、未投票列表
    private void updateVoterLists(Akeychat.MucVoteInfo info ){
        // Builds two horizontal, frozen avatar strips. One holds up to five voters found in the
        // group plus a summary entry. The other holds the non-voters the group returns for a limit
        // of 5, plus a summary entry.
        if (info == null) {
            votedMemberList.setVisibility(View.GONE);
            unvotedMemberList.setVisibility(View.GONE);
        }else {
            Akeychat.MucVoteResult result = info.getResult();
            if (result== null) {
                votedMemberList.setVisibility(View.GONE);
                unvotedMemberList.setVisibility(View.GONE);
            } else {
                //不为空，关闭空页面显示
                emptyArea.setVisibility(View.GONE);
                List<Akeychat.UserMucVoteResult> userVoteResultListList = result.getUserVoteResultListList();
                if (result.getMyVotedResult() == null && (userVoteResultListList == null || userVoteResultListList.size() == 0)) {
                    votedMemberList.setVisibility(View.GONE);
                }
                GroupUser user;
                ArrayList<GroupUser> members = new ArrayList<>();
                ArrayList<String> strList = new ArrayList<>();
                //设置已投票人员信息
                if (userVoteResultListList != null) {
                    // Every voter name goes into strList, even names not found in the group. Only
                    // the first five found members are kept for display.
                    for (Akeychat.UserMucVoteResult uvr : userVoteResultListList) {
                        user = group.getMemberByName(uvr.getVoter());
                        if (user != null) {
                            if(members.size() < 5)
                                members.add(user);
                        }
                        strList.add(uvr.getVoter());
                    }
                }

                // Non-voters are requested from the group by excluding every name in strList, with
                // 5 passed as the count.
                ArrayList<GroupUser>unvotedUserList = group.getSomeGroupUser(strList,5);

                if (members.size() >= 1) {
                    // A blank user whose nickname carries the full voter count is appended as the
                    // last item. For example, 8 votes with 5 members shown gives 6 items, the last
                    // one showing 8.
                    user = new GroupUser(new User());
                    user.setmNickname(String.format(getString(R.string.had_vote_x_x), userVoteResultListList.size()));
                    members.add(user);
                    VoterAdapter adapter = new VoterAdapter(this, members);
                    votedMemberList.setAdapter(adapter);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                    layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                    votedMemberList.setLayoutManager(layoutManager);
                    // Frozen so the strip ignores scrolling and layout updates once filled.
                    votedMemberList.setLayoutFrozen(true);
                    votedMemberList.setVisibility(View.VISIBLE);
                } else
                    votedMemberList.setVisibility(View.GONE);

                if (unvotedUserList != null && unvotedUserList.size() >= 1) {
                    user = new GroupUser(new User());
                    // The non-voter count is the group's real member count minus all voter names.
                    // For example, 20 members and 8 votes give 12.
                    user.setmNickname(String.format(getString(R.string.unvote_x_x),group.getRealGroupMemberCount() - strList.size()));
                    unvotedUserList.add(user);
                    VoterAdapter unVoted_adapter = new VoterAdapter(this, unvotedUserList);
                    unvotedMemberList.setAdapter(unVoted_adapter);
                    LinearLayoutManager unVotelayoutManager = new LinearLayoutManager(this);
                    unVotelayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                    unvotedMemberList.setLayoutManager(unVotelayoutManager);
                    unvotedMemberList.setLayoutFrozen(true);
                    unvotedMemberList.setVisibility(View.VISIBLE);
                } else {
                    unvotedMemberList.setVisibility(View.GONE);
                }
            }
        }

    }


    /**
     * Enabled look: white text on the positive background. disableVoteFeedbackBtn is its
     * counterpart and is called when a running vote is first shown.
     */
    public void enableVoteFeedbackBtn() {
        voteButton.setEnabled(true);
        AKeyChatUtils.setTextColor(voteButton, R.color.white);
        voteButton.setBackgroundResource(R.drawable.btn_positive_selector);
    }

    public void disableVoteFeedbackBtn() {
        voteButton.setEnabled(false);
        AKeyChatUtils.setTextColor(voteButton, R.color.ak_theme_black);
        voteButton.setBackgroundResource(R.drawable.button_gray_pressed);
    }

    //查看所有已投票的人
    public void voteViewClick(View v){
        // Opens VoteDetailActivity listing all voters, passing the vote id and the group's simple
        // name. Nothing happens before a vote is loaded. unVoteViewClick below does the same with
        // the "view_all_unvoter" purpose.
        if(voteInfo!=null){
            Intent intent = new Intent(this,VoteDetailActivity.class);
            intent.putExtra("purpose","view_all_voter");
            intent.putExtra("vote_id",voteInfo.getMucVoteId());
            intent.putExtra("aim_group",group.getSimpleName());
            startActivity(intent);
        }
    }

    //查看所有未投票的人
    public void unVoteViewClick(View v){
        if(voteInfo!=null){
            Intent intent = new Intent(this,VoteDetailActivity.class);
            intent.putExtra("purpose","view_all_unvoter");
            intent.putExtra("vote_id",voteInfo.getMucVoteId());
            intent.putExtra("aim_group",group.getSimpleName());
            startActivity(intent);
        }
    }

    private void showProgressDialog(String text) {
        getIBaseActivity().showPGDialog(text);
    }

    // 提交投票信息
    private void submitVote() {
        // Feedback is trimmed before the limit check. 300 characters pass; 301 shows the limit
        // toast with the length and sends nothing.
        String feedback = feedbackEdit.getText().toString().trim();
        if (feedback.length() > 300) {
            showToast(String.format(getString(R.string.feedback_limit), feedback.length()));
            return;
        }
        showProgressDialog(getString(R.string.do_voting));
        // Sends the options currently selected in optionAdapter along with the feedback. On
        // success the screen re-queries without the dialog, which switches it to the
        // feedback-editing state.
        GroupManager.getInstance().doVote(group.getSimpleName(),voteId,optionAdapter.getSelectedOptionsIndex(),feedback).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Akeychat.MucVoteResponse>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        getIBaseActivity().dismissPGDialog();
                        if(e!=null)
                            e.printStackTrace();
                        if (e instanceof IQException) {
                            AKeyChatUtils.handleIQException( (IQException) e);
                        }
                        // Focus is cleared on failure too, but the soft keyboard is closed only on
                        // success.
                        feedbackEdit.clearFocus();
                        Logger.w("VoteInfoActivity", "vote excp");
                    }

                    @Override
                    public void onNext(Akeychat.MucVoteResponse mucVoteResponse) {
                        getIBaseActivity().dismissPGDialog();
                        showToast(R.string.vote_success);
                        feedbackEdit.clearFocus();
                        queryVoteInfo(false);
                        getIBaseActivity().closeInput();
                    }
                });

    }

    // 修改反馈信息
    private void modifyFeedback(Akeychat.UserMucVoteResult result) {
        // Same 300-character check after trimming as in submitVote.
        String feedback = feedbackEdit.getText().toString().trim();
        if (feedback.length() > 300) {
            showToast(String.format(getString(R.string.feedback_limit), feedback.length()));
            return;
        }
        showProgressDialog(getString(R.string.modifying_feedback));
        // Resubmits through doVote with the user's previously recorded option indexes, so only the
        // feedback changes. Success does not re-query, and the typed text stays on screen.
        GroupManager.getInstance().doVote(group.getSimpleName(), voteId, result.getOptionIndexList(), feedback)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Akeychat.MucVoteResponse>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        getIBaseActivity().dismissPGDialog();
                        if(e!=null)
                            e.printStackTrace();
                        if (e instanceof IQException) {
                            AKeyChatUtils.handleIQException((IQException) e);
                        }
                        Logger.w("VoteInfoActivity", "vote excp");
                    }

                    @Override
                    public void onNext(Akeychat.MucVoteResponse mucVoteResponse) {
                        getIBaseActivity().dismissPGDialog();
                        feedbackEdit.clearFocus();
                        showToast(R.string.modify_success);
                        getIBaseActivity().closeInput();
                    }
                });
    }

    private void deleteVote(){
        showProgressDialog(getString(R.string.vote_deleting));
        GroupManager.getInstance().deleteMucVote(group.getSimpleName(),voteId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Akeychat.MucVoteDeleteResponse>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Unlike the vote calls, errors here are neither printed nor logged; only
                        // IQException gets handling.
                        getIBaseActivity().dismissPGDialog();
                        if (e instanceof IQException){
                            AKeyChatUtils.handleIQException( (IQException) e);
                        }
                    }

                    @Override
                    public void onNext(Akeychat.MucVoteDeleteResponse mucVoteDeleteResponse) {
                        getIBaseActivity().dismissPGDialog();
                        // The locally stored copy of the vote is removed before the activity
                        // closes.
                        GroupManager.getInstance().removeLocalVoteInfo(voteId);
                        finish();
                    }
                });
    }

    private void closeVote(){
        showProgressDialog(getString(R.string.closing_vote_pls_wait));
        GroupManager.getInstance().closeMucVote(group.getSimpleName(),voteId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Akeychat.MucVoteCloseResponse>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        getIBaseActivity().dismissPGDialog();
                        if (e instanceof IQException){
                            AKeyChatUtils.handleIQException( (IQException) e);
                        }

                    }

                    @Override
                    public void onNext(Akeychat.MucVoteCloseResponse mucVoteCloseResponse) {
                        getIBaseActivity().dismissPGDialog();
                        // A successful close re-queries silently, so the screen redraws in its
                        // stopped state.
                        queryVoteInfo(false);
                    }
                });
    }

    @Override
    public void showHintDialog(String hint) {
        getIBaseActivity().showHintDialog(hint);
    }

}
