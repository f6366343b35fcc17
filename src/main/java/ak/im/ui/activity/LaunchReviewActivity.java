/*
 * Lets the user start a review in a group: type a subject, pick files that upload as attachments,
 * then submit. The group is resolved from the "aim_group" extra, and AttachUploadPresenterImpl
 * handles picking results, uploads and the attachment list shown in the RecyclerView. On submit
 * the subject is checked, any upload still running blocks sending, and
 * GroupManager.createMucReview is called on an IO thread. On success the attachment beans are
 * saved under the new review id and ReviewInfoActivity opens. While started, a broadcast receiver
 * repaints the title bar for secure or non-secure groups.
 */
package ak.im.ui.activity;

import app.im.Constants;
import app.im.R;
import app.im.module.AttachDownloadBean;
import app.im.module.Group;
import app.im.module.IQException;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.ui.view.FileTransmissionAdapter;
import ak.im.ui.view.contract.ReviewView;
import app.utils.AKeyChatUtils;
import app.utils.Logger;
import ak.core.UploadTaskView;
import ak.presenter.impl.AttachUploadPresenterImpl;
import ak.rx.BaseObserver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class LaunchReviewActivity extends SwipeBackActivity implements ReviewView
{
    private Group group;
    private TextView backButton;
    private TextView attachmentPickView;
    private TextView submitButton;
    private EditText subjectEdit;
    private RecyclerView attachRecycler;
    /**
     * Stays null when the group cannot be found, which is why onDestroy checks it before calling
     * destroy.
     */
    private UploadTaskView attachUploader;
    private View headView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lauch_review);
        initViews();
    }


    private void initViews(){
        backButton = (TextView) findViewById(R.id.title_back_btn);
        submitButton = (TextView) findViewById(R.id.tv_launch_review);
        subjectEdit = (EditText) findViewById(R.id.et_review_subject);
        attachmentPickView = (TextView) findViewById(R.id.tv_attachment_pick);
        attachmentPickView.setOnClickListener(view -> {
            // The file picker opens only after read-storage permission is granted; a refusal goes
            // to the shared denied handler.
            getIBaseActivity().requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(granted -> {
                if (granted)
                    AKeyChatUtils.startFilePickActivity(LaunchReviewActivity.this);
                else
                    AKeyChatUtils.handleStorageDenied(getIBaseActivity());
            });
        });
        //——显示多行，触摸滑动滚动
        subjectEdit.setOnTouchListener((v,event)->{
            // Only a subject longer than five lines needs its own scrolling, so shorter text
            // leaves touch handling to the parent.
            if (subjectEdit.getLineCount() > 5) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        // Disallow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // Allow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
            }
            // Handle EditText's normal event.
            return false;
        });
        headView = this.findViewById(R.id.main_head);
        attachRecycler = (RecyclerView) findViewById(R.id.rv_upload_attach);
        backButton.setOnClickListener(view -> finish());
        submitButton.setOnClickListener(v -> {submitReview();});
        String groupName = getIntent().getStringExtra("aim_group");
        // Turns the group name extra into a simple name, then looks the group up by that simple
        // name.
        group = GroupManager.getInstance().getGroupbySimplename(GroupManager.getInstance().getSimpleNameByGroupname(groupName));
        if(group == null){
            Logger.w(LaunchReviewActivity.class.getSimpleName(),"group is null finish activity");
            finish();
        } else {
            // The uploader is bound to the group's simple name with the group chat type, so
            // uploads belong to this group.
            attachUploader = new AttachUploadPresenterImpl(this,this,group.getSimpleName(), Akeychat.ChatType.GroupChat);
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.aukeyStatusUpdateAction);
        // Registered in onStart and unregistered in onStop, so theme broadcasts are received only
        // while the screen is visible.
        registerReceiver(refreshReceiver,intentFilter);
    }

    @Override
    protected void onResume(){
        super.onResume();
        updateTheme();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onStop(){
        unregisterReceiver(refreshReceiver);
        super.onStop();
    }

    @Override
    protected void onDestroy(){
        // The uploader is released only if the group lookup succeeded and it was created.
        if (null != attachUploader) {
            attachUploader.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void showToast(int resId){
        // Resolves the resource id and shows the toast as text.
        showToast(getString(resId));
    }

    @Override
    public void inflateRecyclerView(FileTransmissionAdapter adapter){
        // Uses a vertical list for the given adapter.
        attachRecycler.setLayoutManager(new LinearLayoutManager(this));
        attachRecycler.setAdapter(adapter);
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            updateTheme();
        }
    };

    /**
     * A secure group gets the sec_ colours and selectors and any other group the unsec_ ones; with
     * no group nothing changes.
     */
    private void updateTheme(){
        if(group != null && group.isSecurity()) {
            headView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backButton.setBackgroundResource(R.drawable.sec_title_selector);
            submitButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else if(group != null) {
            headView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backButton.setBackgroundResource(R.drawable.unsec_title_selector);
            submitButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Only request code 13 is handled; the data Uri in its result Intent is added as one
            // upload task, and a null Intent is skipped.
            case 13:
                if (data != null) {
                    Uri uri = data.getData();
                    Logger.i("LaunchReviewActivity", "send file from local: " + data.toString());
                    attachUploader.addOneUploadFileTask(uri);
                }
                break;
            default:
                break;
        }
    }

    private String getSubjectText(){
        // Leading and trailing spaces are trimmed and do not count toward the length check.
        return subjectEdit.getText().toString().trim();
    }

    private void showLoading(){
        getIBaseActivity().showPGDialog(null,getString(R.string.vote_publishing));
    }
    private void dismissLoading(){
        getIBaseActivity().dismissPGDialog();
    }
    private void submitReview(){
        String subject = getSubjectText();
        // Rejects an empty subject, then any length outside 2 to 1000; for example "a" shows the
        // size hint formatted with 1.
        if(TextUtils.isEmpty(subject))
            showToast(getString(R.string.vote_sub_empty_hint));
        else if(subject.length() < 2 || subject.length() > 1000)
            showToast(String.format(getString(R.string.vote_sub_size_limit_hint),subject.length()));
        else {
            // Submission waits until no attachment is uploading, so only finished uploads are sent
            // with the review.
            if(attachUploader.isUploading())
                showToast(getString(R.string.attachment_is_uploading_pls_wait));
            else {
                showLoading();
                GroupManager.getInstance().createMucReview(group.getSimpleName(), subject,attachUploader.getUploadedAttachs())
                .map(response -> {
                    List<AttachDownloadBean> bl = attachUploader.getUploadedTransmissionBean();
                    if(bl!= null && bl.size() != 0){
                        MessageManager.addVoteOrReviewAttachPathList(response.getMucReviewId(),bl);
                    }
                    return response;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Akeychat.MucReviewCreateResponse>()
                {
                    @Override
                    public void onComplete()
                    {

                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        // Hides the progress dialog, lets the shared helper handle IQException,
                        // then shows a generic failure toast for every error.
                        dismissLoading();
                        Logger.i("LaunchReviewActivity", "create muc vote excp");
                        if(e instanceof IQException){
                            AKeyChatUtils.handleIQException((IQException) e);
                        }
                        if (e !=null)
                            e.printStackTrace();
                        showToast(getString(R.string.review_publish_failed));
                    }

                    @Override
                    public void onNext(Akeychat.MucReviewCreateResponse response)
                    {
                        showToast(getString(R.string.review_publish_success));
                        dismissLoading();
                        Logger.i("LaunchReviewActivity", "create muc review success,id:" + response.getMucReviewId());
                        // Closes this screen and opens the new review, passing its id and the
                        // group's simple name.
                        finish();
                        Intent intent = new Intent(LaunchReviewActivity.this, ReviewInfoActivity.class);
                        intent.putExtra("review_id",response.getMucReviewId());
                        intent.putExtra("aim_group", group.getSimpleName());
                        startActivity(intent);
                    }
                });
            }

        }
    }

    @Override
    public void showHintDialog(String hint)
    {
        // Passes the hint to the base activity's dialog.
        getIBaseActivity().showHintDialog(hint);
    }
}
