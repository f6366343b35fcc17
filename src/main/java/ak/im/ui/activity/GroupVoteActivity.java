/*
 * Lists the votes of one group named by the "aim_group" extra and lets the user open
 * LaunchVoteActivity for it. Each onResume fetches the vote list through GroupManager on an io
 * thread and updates the list on the main thread. Only the first load shows a progress dialog. The
 * adapter is built once and refreshed with later answers, and voteDisposables cancels pending
 * fetches on destroy.
 */
package ak.im.ui.activity;

import ak.rx.BaseObserver;
import app.im.Constants;
import app.im.R;
import app.im.module.Group;
import app.im.module.IQException;
import app.im.sdk.manager.GroupManager;
import app.im.ui.view.GroupVoteAdapter;
import app.utils.AKeyChatUtils;
import app.utils.Logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class GroupVoteActivity extends SwipeBackActivity {

    private Group group;
    private TextView titleBackBtn;
    private TextView launchVoteTv;
    private Button launchVoteBtn;

    private View mainHead;
    private View emptyArea;
    private GroupVoteAdapter voteAdapter;
    private RecyclerView voteList;
    /**
     * Registered only for aukeyStatusUpdateAction between onStart and onStop; each broadcast
     * re-applies the header colours from the group's security flag.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.i("GroupVoteActivity", "recv action:" + action);
            updateTitleBar();
        }
    };
    /**
     * False until the first onResume, so only that load shows the progress dialog; later resumes,
     * such as after LaunchVoteActivity, refresh silently.
     */
    private boolean loaded = false;
    /**
     * Collects the disposable of each fetch; clearing it in onDestroy disposes them, so late
     * answers do not touch the views of a destroyed activity.
     */
    private final CompositeDisposable voteDisposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Window features must be requested before content is set. Setup exceptions are only
            // printed, and the activity stays open.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_group_vote_layout);
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        titleBackBtn = findViewById(R.id.title_back_btn);
        launchVoteTv = findViewById(R.id.tv_launch_vote);
        launchVoteBtn = findViewById(R.id.btn_launch_vote);
        launchVoteTv.setOnClickListener(view -> openLaunchVote());
        launchVoteBtn.setOnClickListener(view -> openLaunchVote());
        voteList = findViewById(R.id.recycler_view);
        mainHead = findViewById(R.id.main_head);
        emptyArea = findViewById(R.id.empty_area);
        titleBackBtn.setOnClickListener((v) -> {
            finish();
        });
        // The group name is mapped first to a simple name and then to a Group; without a match the
        // activity finishes.
        group = GroupManager.getInstance().getGroupbySimplename(
                GroupManager.getInstance().getSimpleNameByGroupname(getIntent().getStringExtra("aim_group")));
        if (group == null) {
            Logger.w("GroupVoteActivity", "group is null finish activity.");
            finish();
        }
    }

    private void openLaunchVote() {
        Intent intent = new Intent(this, LaunchVoteActivity.class);
        intent.putExtra("aim_group", getIntent().getStringExtra("aim_group"));
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.aukeyStatusUpdateAction);
        // Released in onStop, so the receiver is registered once per started period; unregistering
        // without a registration would throw.
        registerReceiver(statusReceiver, intentFilter);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes true only on the first resume and then marks the list as loaded.
        loadVotes(!loaded);
        loaded = true;
        updateTitleBar();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(statusReceiver);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // clear disposes every collected subscription but leaves the container usable.
        voteDisposables.clear();
        super.onDestroy();
    }

    private void updateTitleBar() {
        if (group != null && group.isSecurity()) {
            mainHead.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.sec_title_selector);
            launchVoteTv.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            mainHead.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.unsec_title_selector);
            launchVoteTv.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void showLoading() {
        getIBaseActivity().showPGDialog(null, getString(R.string.querying_vote_info));
    }

    private void dismissLoading() {
        getIBaseActivity().dismissPGDialog();
    }

    private void loadVotes(boolean showProgress) {
        if (showProgress) {
            showLoading();
        }
        // doOnSubscribe adds the subscription's disposable as soon as it exists, so onDestroy can
        // cancel the request even before any answer arrives; observeOn moves the callbacks to the
        // main thread.
        GroupManager.getInstance().queryMucVoteList(group.getSimpleName()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> voteDisposables.add(d))
                .subscribe(new BaseObserver<Akeychat.MucVoteInfoListResponse>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(e!=null)
                            e.printStackTrace();
                        // Errors change the screen only on the first load: the dialog closes, an
                        // IQException goes to AKeyChatUtils, and the empty area is shown. Later
                        // failures keep the existing list.
                        if (showProgress) {
                            dismissLoading();
                            if (e != null) {
                                e.printStackTrace();
                            }
                            if (e instanceof IQException) {
                                AKeyChatUtils.handleIQException((IQException) e);
                            }
                            voteList.setVisibility(View.GONE);
                            emptyArea.setVisibility(View.VISIBLE);
                        }
                    }


                    @Override
                    public void onNext(Akeychat.MucVoteInfoListResponse mucVoteInfoListResponse) {
                        // Called on every answer, even on silent reloads where no dialog was
                        // shown.
                        dismissLoading();
                        List<Akeychat.MucVoteInfo> voteinfoList = mucVoteInfoListResponse.getMucVoteListList();
                        Logger.i("GroupVoteActivity", "check data:" + (voteinfoList == null ? null : voteinfoList.toString()));
                        if (voteinfoList.size() > 0) {
                            Logger.i("GroupVoteActivity", "size > 0,there's some data");
                            // GroupManager processes the whole list before it reaches the adapter.
                            GroupManager.getInstance().generateVoteData(voteinfoList);
                            // The first non-empty answer builds the adapter and layout manager,
                            // and later ones hand the new list to refreshData on the same adapter.
                            // Example: a first resume with 3 votes creates the adapter, and
                            // returning after a new vote passes the list of 4 to refreshData.
                            if (voteAdapter == null) {
                                voteAdapter = new GroupVoteAdapter(GroupVoteActivity.this, group, voteinfoList);
                                voteList.setLayoutManager(new LinearLayoutManager(GroupVoteActivity.this));
                                voteList.setAdapter(voteAdapter);
                            } else {
                                voteAdapter.refreshData(voteinfoList);
                            }
                            emptyArea.setVisibility(View.GONE);
                            voteList.setVisibility(View.VISIBLE);
                        } else {
                            // An empty answer hides the list and shows the empty area, even if
                            // earlier loads had votes.
                            Logger.i("GroupVoteActivity", "size == 0,there's nothing data");
                            voteList.setVisibility(View.GONE);
                            emptyArea.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }
}
