/*
 * Lists the review entries of one group, resolved from the "aim_group" extra, and lets the user
 * open LaunchReviewActivity for that group. Each onResume asks GroupManager for the review list on
 * an io thread and handles the answer on the main thread. Only the first load shows a progress
 * dialog. statusReceiver recolours the header while the activity is started, and destroySignal
 * ends any pending query when the activity is destroyed.
 */
package ak.im.ui.activity;

import ak.rx.BaseObserver;
import app.im.Constants;
import app.im.R;
import app.im.module.Group;
import app.im.module.IQException;
import app.im.sdk.manager.GroupManager;
import app.im.ui.view.ReviewAdapter;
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
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.List;

public class GroupReviewActivity extends SwipeBackActivity {

    private Group group;
    private TextView titleBackBtn;
    private TextView launchReviewTv;
    private Button launchReviewBtn;

    private View mainHead;
    private View emptyArea;
    private RecyclerView reviewList;
    private ReviewAdapter reviewAdapter;
    /**
     * Registered only for aukeyStatusUpdateAction; each broadcast re-applies the header colours
     * from the group's security flag.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.i("GroupReviewActivity", "recv action:" + action);
            updateTitleBar();
        }
    };
    /**
     * True only until the first onResume, so later resumes, such as returning from
     * LaunchReviewActivity, reload without a progress dialog.
     */
    private boolean firstLoad = true;
    /**
     * Emitting here ends every query chain built with takeUntil, so answers that arrive after
     * onDestroy never touch the views.
     */
    private final PublishSubject<Boolean> destroySignal = PublishSubject.create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_review_layout);
        initViews();
    }


    private void initViews() {
        titleBackBtn = (TextView) findViewById(R.id.title_back_btn);
        launchReviewTv = (TextView) findViewById(R.id.tv_launch_review);
        launchReviewBtn = (Button) findViewById(R.id.btn_launch_review);
        launchReviewTv.setOnClickListener(view -> openLaunchReview());
        launchReviewBtn.setOnClickListener(view -> openLaunchReview());
        reviewList = (RecyclerView) findViewById(R.id.recycler_view);
        mainHead = findViewById(R.id.main_head);
        emptyArea = findViewById(R.id.empty_area);
        titleBackBtn.setOnClickListener((v) -> finish());
        // The group name is mapped first to a simple name and then to a Group; with no match the
        // activity finishes.
        group = GroupManager.getInstance().getGroupbySimplename(
                GroupManager.getInstance().getSimpleNameByGroupname(getIntent().getStringExtra("aim_group")));
        if (group == null) {
            Logger.w("GroupReviewActivity", "group is null finish activity.");
            finish();
        }
    }

    private void openLaunchReview() {
        Intent intent = new Intent(this, LaunchReviewActivity.class);
        // Forwards the same group name extra this activity was started with.
        intent.putExtra("aim_group", getIntent().getStringExtra("aim_group"));
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.aukeyStatusUpdateAction);
        registerReceiver(statusReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the first call shows progress, because the flag is cleared right after.
        loadReviews(firstLoad);
        firstLoad = false;
        updateTitleBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Paired with the registration in onStart; unregistering a receiver that is not registered
        // throws.
        unregisterReceiver(statusReceiver);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops any query still in flight; see destroySignal.
        destroySignal.onNext(true);
        super.onDestroy();
    }

    private void showLoading() {
        getIBaseActivity().showPGDialog(null, getString(R.string.querying_review_info));
    }

    private void dismissLoading() {
        getIBaseActivity().dismissPGDialog();
    }

    private void updateTitleBar() {
        if (group != null && group.isSecurity()) {
            mainHead.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.sec_title_selector);
            launchReviewTv.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            mainHead.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.unsec_title_selector);
            launchReviewTv.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * takeUntil disposes the io-thread query once destroySignal emits, and observeOn moves the
     * callbacks to the main thread, where views may be changed.
     */
    private void loadReviews(boolean showProgress) {
        if (showProgress) {
            showLoading();
        }
        GroupManager.getInstance().queryMucReviewList(group.getSimpleName()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .takeUntil(destroySignal)
                .subscribe(new BaseObserver<Akeychat.MucReviewInfoListResponse>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors change the screen only on the first, dialog-showing load: the
                        // dialog closes, an IQException goes to AKeyChatUtils, and the empty area
                        // replaces the list. On later loads the current list stays as it was.
                        if (showProgress) {
                            dismissLoading();
                            if (e != null) {
                                e.printStackTrace();
                            }
                            if (e instanceof IQException) {
                                AKeyChatUtils.handleIQException((IQException) e);
                            }
                            reviewList.setVisibility(View.GONE);
                            emptyArea.setVisibility(View.VISIBLE);
                        }
                    }


                    @Override
                    public void onNext(Akeychat.MucReviewInfoListResponse mucReviewInfoListResponse) {
                        // Dismissed on every answer, including silent reloads where no dialog was
                        // shown.
                        dismissLoading();
                        List<Akeychat.MucReviewInfo> mucReviewInfoList = mucReviewInfoListResponse.getMucReviewListList();
                        // Each entry is passed with the group to GroupManager.generateReview
                        // before the adapter gets the list.
                        for (Akeychat.MucReviewInfo info : mucReviewInfoList) {
                            GroupManager.getInstance().generateReview(info, group);
                        }
                        if (mucReviewInfoList.size() > 0) {
                            // A new adapter is built for every non-empty answer, so the list shows
                            // the latest query; an empty answer shows the empty area instead.
                            reviewAdapter = new ReviewAdapter(mucReviewInfoList, GroupReviewActivity.this, group);
                            reviewList.setAdapter(reviewAdapter);
                            reviewList.setLayoutManager(new LinearLayoutManager(GroupReviewActivity.this));
                            reviewList.setVisibility(View.VISIBLE);
                            emptyArea.setVisibility(View.GONE);
                        } else {
                            reviewList.setVisibility(View.GONE);
                            emptyArea.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }
}
