/*
 * Shows one group review task and lets the user send, change, close or delete feedback on it.
 * initViews reads the review id and group from the intent and closes the screen when the group
 * cannot be resolved. Otherwise it starts loadReviewInfo, which queries GroupManager on an IO
 * thread and passes the answer to showReviewInfo on the main thread. showReviewInfo stores the
 * info in the reviewInfo field and shows or hides sections depending on whether the current user
 * started the review and whether it is still running. Submitting and closing reload the info when
 * they succeed, and deleting finishes the screen. A receiver registered between onStart and onStop
 * recolors the title bar whenever a status update is broadcast.
 */
package ak.im.ui.activity;

import ak.core.DownloadTaskView;
import ak.im.listener.SoftKeyboardListener;
import app.im.Constants;
import app.im.R;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.IQException;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.AvatarManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.ui.view.MaxHeightListView;
import ak.im.ui.view.contract.ReviewView;
import app.im.ui.view.FileTransmissionAdapter;
import app.im.ui.view.VoterAdapter;
import app.utils.AKeyChatUtils;
import app.utils.Logger;
import app.utils.ScreenUtils;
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
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ReviewInfoActivity extends SwipeBackActivity implements ReviewView {
    private static final String TAG = "ReviewInfoActivity";
    /**
     * Comes from the intent and is -1 when the extra is missing; it is passed unchanged to every
     * GroupManager request made here.
     */
    private long reviewId = -1;
    /**
     * Set in initViews and dereferenced by nearly every later method, which works only because
     * initViews returns before any request is built when the lookup gives null.
     */
    private Group group;
    private ImageView moreButton;
    private TextView subjectView;
    private TextView titleBackButton;
    private EditText feedbackEdit;
    /**
     * Holds the info last shown by showReviewInfo and stays null until the first query succeeds,
     * so the menu actions and the viewer clicks check it before use.
     */
    private Akeychat.MucReviewInfo reviewInfo;
    private RecyclerView reviewedMemberView;
    private RecyclerView unReviewedMemberView;
    private Button reviewButton;
    private ScrollView contentLayout;
    private View mainHead;
    private View emptyArea;
    private View attachTitle;
    private View feedbackTitle;
    private RecyclerView attachView;
    private MaxHeightListView reviewListView;
    /**
     * Created in initViews with this activity as both context and view; it fills the attachment
     * list through inflateRecyclerView.
     */
    private DownloadTaskView attachPresenter;
    private View reviewerDetailHint;
    /**
     * Registered in onStart for the status update action only; each broadcast re-applies the
     * secure or normal title colors.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTitleBackground();
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before setContentView, because it cannot be
        // requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_info_layout);
        initViews();
    }

    private void initViews() {
        final Intent intent = getIntent();
        // The same id is later put back into the intents for ReviewDetailActivity, taken from
        // reviewInfo rather than from this field.
        reviewId = intent.getLongExtra("review_id", -1);

        titleBackButton = findViewById(R.id.title_back_btn);
        moreButton = findViewById(R.id.iv_more_op);
        subjectView = findViewById(R.id.tv_review_subject);
        feedbackEdit = findViewById(R.id.ev_review_feedback);
        reviewButton = findViewById(R.id.btn_review);
        contentLayout = findViewById(R.id.review_info_layout);
        reviewedMemberView = findViewById(R.id.gv_reviewed_member);
        unReviewedMemberView = findViewById(R.id.gv_un_reviewed_member);
        reviewListView = findViewById(R.id.reviews);
        attachTitle = findViewById(R.id.attach_title);
        attachView = findViewById(R.id.review_attach_view);
        feedbackTitle = findViewById(R.id.feedback_title);
        reviewerDetailHint = findViewById(R.id.tv_reviewer_detail_hint);
        reviewButton.setOnClickListener(v -> submitReview());

        moreButton.setOnClickListener(v -> showMoreMenu());
        mainHead = findViewById(R.id.main_head);
        emptyArea = findViewById(R.id.empty_area);
        titleBackButton.setOnClickListener(v -> finish());

        // The intent carries a group name that is first mapped to its simple name, and that simple
        // name is used to look up the Group object.
        final String simpleName =
                GroupManager.getInstance().getSimpleNameByGroupname(intent.getStringExtra("aim_group"));
        group = GroupManager.getInstance().getGroupbySimplename(simpleName);

        // No request can be built without a group, so the screen closes before the keyboard
        // listener, the presenter and the first query are set up.
        if (group == null) {
            Logger.w(TAG, "group is null finish activity.");
            finish();
            return;
        }
        // Until the first query answers, only the empty area is shown; onNext in loadReviewInfo
        // reveals the content and showReviewInfo hides the empty area again.
        emptyArea.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        reviewButton.setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);

        // Keeps the cursor in the feedback box visible only while the soft keyboard is open.
        getIBaseActivity().registerSoftKeyboardListener(new SoftKeyboardListener() {
            @Override public void softKeyboardOpen() {
                feedbackEdit.setCursorVisible(true);
            }

            @Override public void softKeyboardClose() {
                feedbackEdit.setCursorVisible(false);
            }
        });
        attachPresenter = new AttachDownloadPresenterImpl(this, this);
        // Passes true so that the first load shows the querying dialog and, if it fails, falls
        // back to the empty state.
        loadReviewInfo(true);
    }

    @Override protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop keeps the receiver live only while the
        // screen is visible; the two calls must stay paired, because unregistering a receiver that
        // is not registered throws.
        IntentFilter myIntentFilter1 = new IntentFilter();
        myIntentFilter1.addAction(Constants.aukeyStatusUpdateAction);
        registerReceiver(receiver, myIntentFilter1);
    }

    @Override protected void onResume() {
        super.onResume();
        // Reapplies the title colors each time the screen comes back, since broadcasts sent while
        // it was stopped were not received.
        updateTitleBackground();
    }

    @Override protected void onPause() {
        super.onPause();
    }

    @Override protected void onStop() {
        unregisterReceiver(receiver);
        super.onStop();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }

    @Override public void inflateRecyclerView(FileTransmissionAdapter adapter) {
        // Called back by the attachment presenter with its adapter; the list is vertical and the
        // layout manager is set before the adapter.
        attachView.setLayoutManager(new LinearLayoutManager(this));
        attachView.setAdapter(adapter);
    }

    @Override public void showToast(int resId) {
        // Resolves the string resource and hands it to the String overload.
        showToast(getString(resId));
    }

    /**
     * Builds the popup only when the base activity returns none, registers it through initPopup
     * and attaches all listeners in that branch; in both cases the popup is then shown under the
     * menu button.
     */
    private void showMoreMenu() {
        PopupWindow popupWindow = getIBaseActivity().getPopupWindow();
        if (popupWindow == null) {
            // The popup is as wide as the screen and as tall as the screen minus the status bar;
            // the final true makes it focusable.
            int cHeight = ScreenUtils.screenHeight() - ScreenUtils.getStatusBarHeight();
            View contentView = getLayoutInflater().inflate(R.layout.popup_delete_vote, null);
            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, cHeight, true);
            getIBaseActivity().initPopup(contentView, popupWindow);
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));

            Button deleteBtn = contentView.findViewById(R.id.btn_do);
            // The layout's action buttons get review-specific labels here: the do button deletes
            // and the close button ends the review.
            deleteBtn.setText(R.string.delete_review);

            Button cancelBtn = contentView.findViewById(R.id.btn_cancel);
            cancelBtn.setOnClickListener(v -> getIBaseActivity().dismissPopup());

            // Tapping anywhere on the popup content outside the buttons dismisses it.
            contentView.setOnClickListener(v -> getIBaseActivity().dismissPopup());
            deleteBtn.setOnClickListener(v -> {
                getIBaseActivity().dismissPopup();
                // Each action dismisses the popup first and then checks that review info has been
                // loaded before sending a request.
                if (reviewInfo != null) {
                    deleteReview();
                }
            });
            Button closeVoteButton = contentView.findViewById(R.id.btn_close_vote);
            closeVoteButton.setText(R.string.end_review);
            closeVoteButton.setOnClickListener(v -> {
                getIBaseActivity().dismissPopup();
                if (reviewInfo != null) {
                    closeReview();
                }
            });
            Button transmitButton = contentView.findViewById(R.id.btn_transmit_feedback);
            transmitButton.setOnClickListener(v -> {
                getIBaseActivity().dismissPopup();
                if (reviewInfo != null) {
                    AKeyChatUtils.transmitReviewFeedback(group, reviewInfo, this);
                }
            });
        }
        // An animation style of 0 shows the popup without an animation.
        popupWindow.setAnimationStyle(0);
        // The negative y offset lifts the popup by the height of the header, so with an anchor as
        // tall as the header the popup starts at the header's top edge.
        popupWindow.showAsDropDown(moreButton, 0, -mainHead.getHeight());
    }

    private void updateTitleBackground() {
        // Security groups get the secure color and selectors; a null group or a normal group gets
        // the normal ones.
        if ((group != null) && (group.isSecurity())) {
            mainHead.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.sec_title_selector);
            moreButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            mainHead.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.unsec_title_selector);
            moreButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void showQueryingDialog() {
        getIBaseActivity().showPGDialog(getString(R.string.querying_pls_wait));
    }

    private void dismissQueryingDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    /**
     * Stores the info and then fills the views in a fixed order: launcher, subject, attachments,
     * the owner or non-owner sections, and last the running state. The running state comes last so
     * that it can hide the feedback box that the earlier steps showed.
     */
    private void showReviewInfo(Akeychat.MucReviewInfo reviewInfo) {
        this.reviewInfo = reviewInfo;
        final String originator = reviewInfo.getOriginator();
        GroupUser user = group.getMemberByName(originator);
        TextView textView = findViewById(R.id.tv_review_launcher);
        // Falls back to the raw originator name when that user is not found among the group's
        // members.
        textView.setText(user != null ? user.getDisplayName() : originator);
        ImageView imageView = findViewById(R.id.iv_review_launcher);
        AvatarManager.getInstance().displayUserAvatar(originator, imageView);
        Akeychat.TaskStatus status = reviewInfo.getStatus();

        ImageView statusView = findViewById(R.id.tv_review_running_status);
        subjectView.setText(reviewInfo.getSubject());
        // When the review has attachments, the path list MessageManager keeps for this review id
        // is handed to the presenter together with the attachment list.
        if (reviewInfo.getAttachmentListCount() > 0) {
            setAttachVisible(true);
            JSONArray filePre = MessageManager.getAttachPathList(reviewInfo.getMucReviewId());
            attachPresenter.inflateData(reviewInfo.getAttachmentListList(), filePre);
        } else {
            setAttachVisible(false);
        }
        Akeychat.MucReviewResult reviewResult = reviewInfo.getResult();
        // Only the originator gets the menu button, the reviewer avatar rows and the list of
        // everyone's feedback; the user's own result is shown in both cases.
        boolean isOwner = AppConfigManager.getInstance().getUsername().equals(originator);
        if (isOwner) {//自己发起的反馈
            moreButton.setVisibility(View.VISIBLE);
            setReviewerVisible(true, reviewInfo);
            showMyResult(reviewResult);
            setReviewListVisible(true, reviewResult);
        } else {
            setReviewerVisible(false, reviewInfo);
            if (reviewResult != null) {//非自己发起的反馈
                showMyResult(reviewResult);
                setReviewListVisible(false, reviewResult);
            } else {
                // A non-owner without a result loses the feedback box and the attachments,
                // including attachments that were just made visible above.
                feedbackEdit.setVisibility(View.GONE);
                setAttachVisible(false);
                setReviewListVisible(false, reviewResult);
                setReviewerVisible(false, reviewInfo);
            }
        }
        // A running review shows the running icon and the action button; any other status shows
        // the stop icon and hides the button. For example, an owner viewing a closed review with
        // no own feedback first gets the box from showMyResult and then loses it here.
        if (Akeychat.TaskStatus.Running == status) {
            statusView.setImageResource(R.drawable.ic_task_running);
            reviewButton.setVisibility(View.VISIBLE);
        } else {
            statusView.setImageResource(R.drawable.ic_task_stop);
            if (!reviewResult.hasMyReviewResult()) {
                //没有我之前提交的结果，且反馈已经结束，则隐藏输入框
                feedbackEdit.setVisibility(View.GONE);
            }
            reviewButton.setVisibility(View.GONE);
        }
        emptyArea.setVisibility(View.GONE);
    }

    private void showMyResult(Akeychat.MucReviewResult reviewResult) {
        // Always makes the feedback box visible. When the user has already sent feedback, that
        // text fills the box and the button switches to modify mode; otherwise the button submits
        // new feedback.
        Akeychat.UserMucReviewResult myReviewResult = reviewResult.getMyReviewResult();
        feedbackEdit.setVisibility(View.VISIBLE);
        if (reviewResult.hasMyReviewResult()) {
            if (myReviewResult.hasFeedback()) {
                feedbackEdit.setText(myReviewResult.getFeedback());
                // Puts the cursor after the last character; for example, feedback of 12 characters
                // gives a selection at 12.
                feedbackEdit.setSelection(myReviewResult.getFeedback().length());
            } else {
                feedbackEdit.setText("");
            }
            reviewButton.setText(getString(R.string.modify_feedback));
            reviewButton.setOnClickListener(v -> modifyReview(myReviewResult));
        } else {
            reviewButton.setOnClickListener(v -> submitReview());
        }
    }

    private void setAttachVisible(boolean visible) {
        if (visible) {
            attachTitle.setVisibility(View.VISIBLE);
            attachView.setVisibility(View.VISIBLE);
        } else {
            attachTitle.setVisibility(View.GONE);
            attachView.setVisibility(View.GONE);
        }
    }

    /**
     * The first argument controls everything: true shows the hint and both avatar rows and fills
     * them, false hides all three.
     */
    private void setReviewerVisible(boolean isOwner, Akeychat.MucReviewInfo reviewInfo) {
        if (isOwner) {
            reviewerDetailHint.setVisibility(View.VISIBLE);
            reviewedMemberView.setVisibility(View.VISIBLE);
            unReviewedMemberView.setVisibility(View.VISIBLE);
            showReviewerAvatars(reviewInfo);
        } else {
            reviewerDetailHint.setVisibility(View.GONE);
            reviewedMemberView.setVisibility(View.GONE);
            unReviewedMemberView.setVisibility(View.GONE);
        }
    }

    private void setReviewListVisible(boolean isOwner, Akeychat.MucReviewResult reviewResult) {
        if (isOwner) {
            // When the server sends no per-user list, the user's own result is shown as the only
            // row.
            List<Akeychat.UserMucReviewResult> reviewList = reviewResult.getUserReviewResultListList();
            if (reviewList == null || reviewList.size() < 1) {
                reviewList = new ArrayList<>();
                reviewList.add(reviewResult.getMyReviewResult());
            }
            showReviewerList(reviewList);
            reviewListView.setVisibility(View.VISIBLE);
            feedbackTitle.setVisibility(View.VISIBLE);
        } else {
            reviewListView.setVisibility(View.GONE);
            feedbackTitle.setVisibility(View.GONE);
        }
    }

    private void showReviewerList(List<Akeychat.UserMucReviewResult> reviewList) {
        // Each row reads "display name : feedback"; if the reviewer is not a member or has an
        // empty display name, the row holds the feedback alone.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.review_item);
        for (Akeychat.UserMucReviewResult result : reviewList) {
            String name = null;
            GroupUser groupUser = group.getMemberByName(result.getReviewer());
            if (groupUser != null) {
                name = groupUser.getDisplayName();
            }
            if (TextUtils.isEmpty(name)) {
                adapter.add(result.getFeedback());
            } else {
                adapter.add(name + " : " + result.getFeedback());
            }
        }
        reviewListView.setAdapter(adapter);
        // Sets the list's height from its rows once the adapter is in place.
        setListViewHeightBasedOnChildren(reviewListView, adapter);
    }

    /**
     * Sums the measured height of every row, then adds 10 px plus one divider between each pair of
     * rows. For example, 3 rows of 40 px with 2 px dividers give 120 + 10 + 4 = 134. Returns
     * without any change when the adapter is null.
     */
    public void setListViewHeightBasedOnChildren(ListView listView, ArrayAdapter<String> adapter) {
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0, len = adapter.getCount(); i < len; i++) { // adapter.getCount()返回数据项的数目
            View listItem = adapter.getView(i, null, listView);
            // A measure spec of 0 means unspecified mode with size 0, so each row takes its
            // natural size.
            listItem.measure(0, 0); // 计算子项View的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + 10 + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Fills the reviewed and unreviewed avatar rows, with at most 5 avatars each before the count
     * cell is added. The reviewed row is hidden early when the info or result is null, or when the
     * user has no result and the per-user list is empty.
     */
    private void showReviewerAvatars(Akeychat.MucReviewInfo reviewInfo) {
        if (reviewInfo == null) {
            reviewedMemberView.setVisibility(View.GONE);
            return;
        }
        Akeychat.MucReviewResult reviewResult = reviewInfo.getResult();
        if (reviewResult == null) {
            reviewedMemberView.setVisibility(View.GONE);
            return;
        }
        List<Akeychat.UserMucReviewResult> reviewList = reviewResult.getUserReviewResultListList();
        if (reviewResult.getMyReviewResult() != null) {
        } else if ((reviewList == null) || (reviewList.size() == 0)) {
            reviewedMemberView.setVisibility(View.GONE);
            return;
        }
        // generateReview is called here with the same info, just as it is in loadReviewInfo before
        // showReviewInfo.
        GroupManager.getInstance().generateReview(reviewInfo, group);
        ArrayList<GroupUser> reviewGroupUsers = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        // Only reviewers found in the group get an avatar, capped at 5, but every reviewer name
        // goes into names, so the count below includes non-members.
        if (reviewList != null) {
            for (Akeychat.UserMucReviewResult result : reviewList) {
                GroupUser groupUser = group.getMemberByName(result.getReviewer());
                if (groupUser != null) {
                    if (reviewGroupUsers.size() < 5) {
                        reviewGroupUsers.add(groupUser);
                    }
                }
                names.add(result.getReviewer());
            }
        }
        // All reviewer names and a limit of 5 are passed to getSomeGroupUser, and its result fills
        // the second row.
        ArrayList<GroupUser> unReviewGroupUsers = group.getSomeGroupUser(names, 5);
        // A placeholder user whose nickname is the count label becomes the last cell. For example,
        // 7 reviewers give 5 avatars plus a label formatted with 7. reviewList is non-null here
        // because at least one avatar came from it.
        if (reviewGroupUsers.size() >= 1) {
            GroupUser user = new GroupUser(new User());
            user.setmNickname(String.format(getString(R.string.had_review_x_x), reviewList.size()));
            reviewGroupUsers.add(user);
            VoterAdapter voterAdapter = new VoterAdapter(this, reviewGroupUsers);
            reviewedMemberView.setAdapter(voterAdapter);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
            mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            reviewedMemberView.setLayoutManager(mLayoutManager);
            // Freezing the layout stops the row from scrolling or re-laying out, so it stays a
            // fixed strip of cells.
            reviewedMemberView.setLayoutFrozen(true);
            reviewedMemberView.setVisibility(View.VISIBLE);
        } else {
            reviewedMemberView.setVisibility(View.GONE);
        }

        //一行最多显示5
        if ((unReviewGroupUsers != null) && (unReviewGroupUsers.size() >= 1)) {
            GroupUser user = new GroupUser(new User());
            // The unreviewed count is the real member count minus all reviewer names; for example,
            // 20 members and 7 reviewers give 13.
            user.setmNickname(String.format(getString(R.string.unreview_x_x),
                    group.getRealGroupMemberCount() - names.size()));
            unReviewGroupUsers.add(user);
            VoterAdapter voterAdapter = new VoterAdapter(this, unReviewGroupUsers);
            unReviewedMemberView.setAdapter(voterAdapter);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
            mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            unReviewedMemberView.setLayoutManager(mLayoutManager);
            unReviewedMemberView.setLayoutFrozen(true);
            unReviewedMemberView.setVisibility(View.VISIBLE);
        } else {
            unReviewedMemberView.setVisibility(View.GONE);
        }
    }

    /**
     * Opens ReviewDetailActivity listing all reviewers, with the review id and group simple name
     * as extras; it does nothing before the info has loaded.
     */
    public void reviewViewClick(View v) {
        if (reviewInfo != null) {
            Intent intent = new Intent(this, ReviewDetailActivity.class);
            intent.putExtra("purpose", "view_all_viewer");
            intent.putExtra("review_id", reviewInfo.getMucReviewId());
            intent.putExtra("aim_group", group.getSimpleName());
            startActivity(intent);
        }
    }

    /**
     * Same as reviewViewClick, but the purpose extra asks for the members who have not reviewed.
     */
    public void unReviewViewClick(View v) {
        if (reviewInfo != null) {
            Intent intent = new Intent(this, ReviewDetailActivity.class);
            intent.putExtra("purpose", "view_all_unviewer");
            intent.putExtra("review_id", reviewInfo.getMucReviewId());
            intent.putExtra("aim_group", group.getSimpleName());
            startActivity(intent);
        }
    }

    private void showLoadingDialog(String msg) {
        getIBaseActivity().showPGDialog(msg);
    }

    /**
     * Validates the trimmed text and sends it with doReview. Empty text shows a hint toast, and
     * text over 300 characters shows the limit message with the actual length (for example 301).
     * Otherwise a progress dialog is shown, the request runs on an IO thread and the result is
     * handled on the main thread.
     */
    private void submitReview() {
        final String feedback = feedbackEdit.getText().toString().trim();
        if (TextUtils.isEmpty(feedback)) {
            showToast(getString(R.string.feedback_empty_hint));
        } else if (feedback.length() > 300) {
            showToast(String.format(getString(R.string.feedback_limit), feedback.length()));
        } else {
            showLoadingDialog(getString(R.string.do_reviewing));
            GroupManager.getInstance()
                    .doReview(group.getSimpleName(), reviewId, feedback)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<Akeychat.MucReviewResponse>() {
                        // Left empty because the dialog is closed in onNext and onError.
                        @Override public void onComplete() {

                        }

                        // Closes the dialog and passes IQException failures to the shared handler;
                        // the entered text stays in the box.
                        @Override public void onError(Throwable e) {
                            getIBaseActivity().dismissPGDialog();
                            if (e != null) {
                                e.printStackTrace();
                            }
                            if (e instanceof IQException) {
                                AKeyChatUtils.handleIQException((IQException) e);
                            }
                            Logger.w(TAG, "vote excp");
                        }

                        @Override public void onNext(Akeychat.MucReviewResponse result) {
                            getIBaseActivity().dismissPGDialog();
                            feedbackEdit.clearFocus();
                            showToast(R.string.review_success);
                            // Reloads without the querying dialog; the new info contains the
                            // user's result, so showMyResult switches the button to modify mode.
                            loadReviewInfo(false);
                            getIBaseActivity().closeInput();
                        }
                    });
        }
    }

    /**
     * Applies the same empty and 300-character checks and sends the text through the same doReview
     * call. On success it does not reload the info, so the edited text stays in the box.
     */
    private void modifyReview(final Akeychat.UserMucReviewResult userMucReviewResult) {
        final String feedback = feedbackEdit.getText().toString().trim();
        if (TextUtils.isEmpty(feedback)) {
            showToast(getString(R.string.feedback_empty_hint));
        } else if ((feedback != null) && (feedback.length() > 300)) {
            showToast(String.format(getString(R.string.feedback_limit), feedback.length()));
        } else {
            showLoadingDialog(getString(R.string.modifying_feedback));
            GroupManager.getInstance()
                    .doReview(group.getSimpleName(), reviewId, feedback)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<Akeychat.MucReviewResponse>() {
                        @Override public void onComplete() {

                        }

                        @Override public void onError(Throwable e) {
                            getIBaseActivity().dismissPGDialog();
                            if (e != null) {
                                e.printStackTrace();
                            }
                            if (e instanceof IQException) {
                                AKeyChatUtils.handleIQException((IQException) e);
                            }
                            Logger.w(TAG, "vote excp");
                        }

                        @Override public void onNext(Akeychat.MucReviewResponse result) {
                            getIBaseActivity().dismissPGDialog();
                            showToast(R.string.modify_success);
                            getIBaseActivity().closeInput();
                            feedbackEdit.clearFocus();
                        }
                    });
        }
    }

    /**
     * On success the screen finishes; on failure the dialog closes and IQException failures go to
     * the shared handler.
     */
    private void deleteReview() {
        showLoadingDialog(getString(R.string.vote_deleting));
        GroupManager.getInstance()
                .deleteMucReview(group.getSimpleName(), reviewId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Akeychat.MucReviewDeleteResponse>() {
                    @Override public void onComplete() {

                    }

                    @Override public void onError(Throwable e) {
                        getIBaseActivity().dismissPGDialog();
                        if (e instanceof IQException) {
                            AKeyChatUtils.handleIQException((IQException) e);
                        }
                    }

                    @Override public void onNext(Akeychat.MucReviewDeleteResponse result) {
                        getIBaseActivity().dismissPGDialog();
                        finish();
                    }
                });
    }

    private void showClosingDialog() {
        getIBaseActivity().showPGDialog(getString(R.string.closing_vote_pls_wait));
    }

    private void dismissClosingDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    /**
     * On success the info is reloaded without the querying dialog, so the stopped status hides the
     * action button.
     */
    private void closeReview() {
        showClosingDialog();
        GroupManager.getInstance()
                .closeMucReview(group.getSimpleName(), reviewId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Akeychat.MucReviewCloseResponse>() {
                    @Override public void onComplete() {

                    }

                    @Override public void onError(Throwable e) {
                        dismissClosingDialog();
                        if (e instanceof IQException) {
                            AKeyChatUtils.handleIQException((IQException) e);
                        }
                    }

                    @Override public void onNext(Akeychat.MucReviewCloseResponse result) {
                        dismissClosingDialog();
                        loadReviewInfo(false);
                    }
                });
    }

    /**
     * Queries the review and passes it to showReviewInfo. It is called with true only for the
     * first load, so only that load shows the querying dialog and falls back to the empty state on
     * error. Later reloads that fail keep the current content and only log a warning.
     */
    private void loadReviewInfo(final boolean showLoading) {
        if (showLoading) {
            showQueryingDialog();
        }
        // Makes the feedback box editable and focusable again before each query, dropping any
        // current focus.
        feedbackEdit.setEnabled(true);
        feedbackEdit.clearFocus();
        feedbackEdit.setFocusable(true);
        feedbackEdit.setFocusableInTouchMode(true);
        GroupManager.getInstance()
                .queryMucReviewInfo(group.getSimpleName(), reviewId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Akeychat.MucReviewInfoQueryResponse>() {
                    @Override public void onComplete() {

                    }

                    @Override public void onError(Throwable e) {
                        // Only the first load replaces the screen with the empty area and hides
                        // the bottom bar when it fails.
                        if (showLoading) {
                            dismissQueryingDialog();
                            if (e instanceof IQException) {
                                AKeyChatUtils.handleIQException((IQException) e);
                            }
                            if (e != null) {
                                e.printStackTrace();
                            }
                            emptyArea.setVisibility(View.VISIBLE);
                            contentLayout.setVisibility(View.GONE);
                            findViewById(R.id.ll_bottom_layout).setVisibility(View.GONE);
                        }
                        Logger.w(TAG, "query vote info error");
                    }

                    @Override public void onNext(Akeychat.MucReviewInfoQueryResponse result) {
                        // Shows the content before filling it; the dialog is dismissed even on
                        // reloads that did not show it.
                        contentLayout.setVisibility(View.VISIBLE);
                        dismissQueryingDialog();
                        GroupManager.getInstance().generateReview(result.getMucReviewInfo(), group);
                        showReviewInfo(result.getMucReviewInfo());
                    }
                });
    }

    @Override public void showHintDialog(String s) {
        // Delegates to the base activity's hint dialog.
        getIBaseActivity().showHintDialog(s);
    }
}
