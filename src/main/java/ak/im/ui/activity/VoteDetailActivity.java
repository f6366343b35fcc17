/*
 * Shows the detail of a group vote in one of three modes chosen by the "purpose" extra: every
 * voter with their feedback, the group members returned for the non-voting list, or the voters of
 * one option. The vote record is read from GroupManager by id and the group by simple name, and
 * every mode draws on both. All modes fill the same count label and RecyclerView through a
 * VoteDetailAdapter. The per-option mode fetches its voter list asynchronously, while a broadcast
 * receiver registered between onStart and onStop restyles the title bar.
 */
package ak.im.ui.activity;

import app.im.Constants;
import app.im.R;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.IQException;
import app.im.sdk.manager.GroupManager;
import app.im.ui.view.VoteDetailAdapter;
import app.utils.AKeyChatUtils;
import app.utils.Logger;
import ak.rx.BaseObserver;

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

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * @ Description：显示投票选项详细信息 或者显示所有的参与投票人员列表
 */
public class VoteDetailActivity extends SwipeBackActivity {
	private TextView titleBackBtn;
	private TextView voteOpNameText;
	private TextView voteCountText;
	private RecyclerView voteOpList;
	/**
	 * Stays -1 when the "vote_id" extra is absent, and is passed unchanged to lookups and voter
	 * screens.
	 */
	private long voteId = -1L;
	/**
	 * Index into the vote's option list, used only in the per-option mode.
	 */
	private int optionIndex = -1;
	private Group group;
	private String purpose;
	private View mainHead;
	/**
	 * Cached vote record loaded once in initViews, then read by every display mode.
	 */
	Akeychat.MucVoteInfo voteInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before super.onCreate and setContentView, because Android
		// rejects window features once content is added; any exception here is only printed.
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_vote_op_detail_layout);
			initViews();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initViews() {
		Intent intent = getIntent();
		// A value other than the two known purposes falls through to the per-option query.
		purpose = intent.getStringExtra("purpose");
		titleBackBtn = (TextView) findViewById(R.id.title_back_btn);
		voteOpNameText = (TextView) findViewById(R.id.tv_vote_op_name);
		voteCountText = (TextView) findViewById(R.id.tv_vote_op_count);
		voteOpList = (RecyclerView) findViewById(R.id.rv_vote_op_list);
		mainHead = findViewById(R.id.main_head);
		titleBackBtn.setOnClickListener(view -> VoteDetailActivity.this.finish());
		optionIndex = intent.getIntExtra("vote_op_index",-1);
		voteId = intent.getLongExtra("vote_id",-1L);
		// Loaded before the mode switch because all three display paths read voteInfo.
		voteInfo = GroupManager.getInstance().getMucVoteResultByVoteId(voteId);
		String aimGroup = intent.getStringExtra("aim_group");
		group = GroupManager.getInstance().getGroupbySimplename(aimGroup);
		// Without a group no member can be resolved, so the screen closes before any mode runs.
		if (group == null) {
			Logger.w(VoteDetailActivity.class.getSimpleName(),"group is null finish activity.");
			finish();
		} else {
			if("view_all_voter".equals(purpose)) {
				showAllVoters();
			} else if("view_all_unvoter".equals(purpose)) {
				titleBackBtn.setText(getString(R.string.unvote_detail));
				showAllUnvoters();
			} else {
				queryOptionDetail();
			}

		}
	}


	private void showAllVoters() {
		Akeychat.MucVoteResult voteResult = voteInfo.getResult();
		if(voteResult == null) {
			Logger.w(VoteDetailActivity.class.getSimpleName(),"result is null");
			return;
		}
		// Only voters who resolve to a current group member are listed and counted; for example,
		// three results with one non-member voter give a count of two.
		ArrayList<GroupUser> voters = new ArrayList<>();
		List<Akeychat.UserMucVoteResult> userVoteResultListList = voteResult.getUserVoteResultListList();
		ArrayList<VoteDetailAdapter.VoteResultItem> voteResultItems = new ArrayList<>();
		if (userVoteResultListList != null) {
			for (Akeychat.UserMucVoteResult userVoteResult : userVoteResultListList) {
				GroupUser member = group.getMemberByName(userVoteResult.getVoter());
				// A feedback row is added only for a member whose feedback is present and
				// non-empty, so a member may appear in the list without one.
				if(member != null && userVoteResult.hasFeedback() && !TextUtils.isEmpty(userVoteResult.getFeedback())) {
					VoteDetailAdapter.VoteResultItem resultItem = new VoteDetailAdapter.VoteResultItem();
					resultItem.feedbackId = userVoteResult.getVoter();
					resultItem.title = member.getDisplayName();
					resultItem.content = userVoteResult.getFeedback();
					voteResultItems.add(resultItem);
				}
				if(member != null)
					voters.add(member);
			}
		}
		voteOpNameText.setVisibility(View.GONE);
		voteCountText.setText(String.format(getString(R.string.vote_total_count_x),voters.size()));
		VoteDetailAdapter adapter = new VoteDetailAdapter(this,voters, voteResultItems);
		// Each row's tag holds its GroupUser, which opens that voter's screen for this vote and
		// group.
		adapter.setClickListener(view -> {
			GroupUser user = (GroupUser)view.getTag();
			AKeyChatUtils.startVoterActivity(VoteDetailActivity.this,voteId,user,group.getSimpleName());
		});
		voteOpList.setAdapter(adapter);
		voteOpList.setLayoutManager(new LinearLayoutManager(this));
	}

	private void showAllUnvoters() {
		Akeychat.MucVoteResult voteResult = voteInfo.getResult();
		if(voteResult == null) {
			Logger.w(VoteDetailActivity.class.getSimpleName(),"result is null");
			return;
		}
		// Collects the names of everyone who has a result, members or not, to pass to the group
		// lookup below.
		ArrayList<String> voters = new ArrayList<>();
		List<Akeychat.UserMucVoteResult> userVoteResultListList = voteResult.getUserVoteResultListList();
		if (userVoteResultListList != null) {
			for (Akeychat.UserMucVoteResult userVoteResult : userVoteResultListList) {
				voters.add(userVoteResult.getVoter());
			}
		}
		// The returned users are shown and counted under the non-voter string, with no feedback
		// rows.
		ArrayList<GroupUser> unVoters = group.getSomeGroupUser(voters);
		voteOpNameText.setVisibility(View.GONE);
		voteCountText.setText(String.format(getString(R.string.unvote_total_count_x),unVoters.size()));
		VoteDetailAdapter adapter = new VoteDetailAdapter(this,unVoters, null);
		adapter.setClickListener(view -> {
			GroupUser user = (GroupUser)view.getTag();
		});
		voteOpList.setAdapter(adapter);
		voteOpList.setLayoutManager(new LinearLayoutManager(this));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered here and unregistered in onStop so the receiver lives only while the activity
		// is visible; the two calls must stay paired.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.aukeyStatusUpdateAction);
		registerReceiver(voteReceiver, filter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reapplies the title style in case the group's security state changed while the screen
		// was hidden.
		updateTitleStyle();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		unregisterReceiver(voteReceiver);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Any status-update broadcast simply reruns the title restyle.
	 */
	private BroadcastReceiver voteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateTitleStyle();
		}
	};
	/**
	 * A secure group gets the secure title colours; a non-secure or null group falls to the other
	 * branch.
	 */
	private void updateTitleStyle(){
		if (null != group && group.isSecurity()) {
			mainHead.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
			titleBackBtn.setBackgroundResource(R.drawable.sec_title_selector);
		} else {
			mainHead.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
			titleBackBtn.setBackgroundResource(R.drawable.unsec_title_selector);
		}

	}
	//显示加载进度条
	private void showLoading() {
		// Shown before the query starts and dismissed in both onNext and onError, so every outcome
		// clears it.
		getIBaseActivity().showPGDialog(getString(R.string.querying_pls_wait));
	}
	//隐藏加载进度条
	private void hideLoading() {
		getIBaseActivity().dismissPGDialog();
	}
	private void queryOptionDetail() {
		showLoading();
		// The request runs on the io scheduler and its result is delivered on the main thread,
		// where the views can be updated.
		GroupManager.getInstance().queryMucVoteOptionDetail(group.getSimpleName(),voteId,optionIndex).
				subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<Akeychat.MucVoteOptionResultResponse>() {
			@Override
			public void onComplete() {
			}

			@Override
			public void onError(final Throwable e) {
				hideLoading();
				if(e != null)
					e.printStackTrace();
				// IQException failures are passed to the shared handler; other errors are only
				// printed.
				if (e instanceof IQException) {
					AKeyChatUtils.handleIQException((IQException) e);
				}
			}

			@Override
			public void onNext(Akeychat.MucVoteOptionResultResponse voteOptionResultResponse) {
				hideLoading();
				showOptionResult(voteOptionResultResponse);
			}
		});
	}

	private void showOptionResult(Akeychat.MucVoteOptionResultResponse voteOptionResultResponse) {
		// The count comes from the server's voter list, so it may exceed the rows shown below,
		// which drop non-members.
		int voteOpCount = voteOptionResultResponse.getVoterListCount();
		List<String> voters = voteOptionResultResponse.getVoterListList();
		ArrayList<GroupUser> voteOpVoters = new ArrayList<>();
		if (voters != null) {
			for (String voter : voters) {
				GroupUser member = group.getMemberByName(voter);
				if (member != null)
					voteOpVoters.add(member);
			}
		}
		// The option's name is taken from the cached vote record at optionIndex.
		voteOpNameText.setText(String.format(this.getString(R.string.vote_op_str_x),voteInfo.getOptionListList().get(optionIndex)));
		Akeychat.MucVoteResult voteResult = voteInfo.getResult();
		List<Akeychat.UserMucVoteResult> userVoteResultListList = voteResult.getUserVoteResultListList();
		ArrayList<VoteDetailAdapter.VoteResultItem> voteResultItems = new ArrayList<>();
		if (userVoteResultListList != null) {
			for (Akeychat.UserMucVoteResult userVoteResult : userVoteResultListList) {
				GroupUser member = group.getMemberByName(userVoteResult.getVoter());
				// Feedback is kept only from voters in this option's server list; for example,
				// with voters A and B on the option and C elsewhere, C's feedback is skipped.
				if(member != null && userVoteResult.hasFeedback() && !TextUtils.isEmpty(userVoteResult.getFeedback()) && voters != null && voters.contains(userVoteResult.getVoter())) {
					VoteDetailAdapter.VoteResultItem resultItem = new VoteDetailAdapter.VoteResultItem();
					resultItem.feedbackId = userVoteResult.getVoter();
					resultItem.title = member.getDisplayName();
					resultItem.content = userVoteResult.getFeedback();
					voteResultItems.add(resultItem);
				}
			}
		}
		// Shows the server-side count taken above rather than the number of resolved members.
		voteCountText.setText(String.format(getString(R.string.vote_this_x_x),voteOpCount));
		VoteDetailAdapter adapter = new VoteDetailAdapter(this,voteOpVoters, voteResultItems);
		// Rows open the same voter screen as in the all-voters mode.
		adapter.setClickListener(view -> {
			GroupUser user = (GroupUser)view.getTag();
			AKeyChatUtils.startVoterActivity(VoteDetailActivity.this,voteId,user,group.getSimpleName());
		});
		voteOpList.setAdapter(adapter);
		voteOpList.setLayoutManager(new LinearLayoutManager(this));
	}
}
