/*
 * Collects a group vote's subject, its options, a vote type and optional file attachments, then
 * publishes the vote for the group named in the "aim_group" extra. The vote type is picked on a
 * separate screen (request code 55), and files are picked and then uploaded through an
 * AttachUploadPresenterImpl that also supplies the attachment list adapter. submitVote checks the
 * subject, the options and the upload state before it calls GroupManager.createMucVote off the
 * main thread. On success the screen closes and opens the new vote's details. The title colours
 * follow the group's security flag and are refreshed on resume and on each status broadcast.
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
import app.im.ui.view.VoteOptionView;
import app.im.ui.view.VoteTypeAdapter;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LaunchVoteActivity extends SwipeBackActivity implements ReviewView {
	private final String TAG = "LaunchVoteActivity";
	
	private TextView titleBackBtn, launchVoteBtn, voteTypeText, attachmentPick;
	private VoteOptionView optionsView;
	private EditText subjectEdit;
	/**
	 * Starts at 1 and is replaced by the value returned from the type screen. submitVote refuses
	 * to publish while this value is larger than the number of options.
	 */
	private int voteType = 1;
	private RecyclerView uploadAttachList;
	private View mainHead;
	private Group group;
	private UploadTaskView uploadTaskView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any exception thrown while the screen is built is printed and swallowed, so the activity
		// stays open.
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_lauch_vote);
			initViews();
		} catch (Exception e) {
            e.printStackTrace();
		}
	}

	private void initViews() {
		titleBackBtn = (TextView)findViewById(R.id.title_back_btn);
		launchVoteBtn = (TextView)findViewById(R.id.tv_launch_vote);
		voteTypeText = (TextView)findViewById(R.id.tv_vote_type);
		subjectEdit = (EditText)findViewById(R.id.et_vote_subject);
		attachmentPick = (TextView)findViewById(R.id.tv_attachment_pick);
		// Storage permission is requested on every tap. The picked file comes back through
		// onActivityResult under request code 13.
		attachmentPick.setOnClickListener(v -> getIBaseActivity().requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(aBoolean -> {
			if (aBoolean) {
				AKeyChatUtils.startFilePickActivity(LaunchVoteActivity.this);
			} else {
				AKeyChatUtils.handleStorageDenied(getIBaseActivity());
			}
		}));
		// once the subject has more than five lines, let the edit text scroll instead of its parent
		subjectEdit.setOnTouchListener((view, motionEvent) -> {
            if (subjectEdit.getLineCount() > 5) {
			switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					view.getParent().requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_POINTER_UP:
					view.getParent().requestDisallowInterceptTouchEvent(false);
					break;
				}
			}
            return false;
        });
		mainHead = findViewById(R.id.main_head);
		optionsView = (VoteOptionView)findViewById(R.id.vote_options_view);
		uploadAttachList = findViewById(R.id.rv_upload_attach);

		//add click listeners for views
		titleBackBtn.setOnClickListener(v -> finish());
		launchVoteBtn.setOnClickListener(v -> submitVote());
		findViewById(R.id.vote_type_set).setOnClickListener(v -> {
			Intent intent = new Intent(this, VoteTypeSetActivity.class);
			// Sends one less than the options view's child count, plus the current type, so the
			// type screen can start from them. Its answer arrives under request code 55.
			intent.putExtra("max_vote_op", optionsView.getChildCount() - 1);
			intent.putExtra("vote_type", voteType);
			startActivityForResult(intent, 55);
		});

		// The "aim_group" extra is turned into a simple name and then into a Group. Without a
		// group the screen finishes and uploadTaskView is never created, which is why onDestroy
		// checks it for null.
		group = GroupManager.getInstance().getGroupbySimplename(GroupManager.getInstance()
				                                                        .getSimpleNameByGroupname(getIntent().getStringExtra("aim_group")));
		if (group == null) {
			Logger.w(TAG, "group is null finish activity");
			finish();
		} else {
			updateVoteType(voteType, optionsView.getChildCount());
			// The presenter uploads for a group chat under the group's simple name, and it calls
			// back into inflateRecyclerView to attach its list adapter.
			uploadTaskView = new AttachUploadPresenterImpl(this, this, group.getSimpleName(), Akeychat.ChatType.GroupChat);
		}
	}

	@Override
	public void showToast(int resId) {
		showToast(getString(resId));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart and unregistered in onStop, so the receiver is live only while the
		// screen is visible; the two calls must stay paired.
		IntentFilter ift = new IntentFilter();
		ift.addAction(Constants.aukeyStatusUpdateAction);
		registerReceiver(refreshReceiver,ift);
	}

	@Override
	public void onResume() {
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
		if (null != uploadTaskView) {
			uploadTaskView.destroy();
		}
		super.onDestroy();
	}

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshTitleStyle();
		}
	};

	/**
	 * Does nothing when no group was found.
	 */
	private void refreshTitleStyle() {
		if (group != null && group.isSecurity()) {
			mainHead.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
			titleBackBtn.setBackgroundResource(R.drawable.sec_title_selector);
			launchVoteBtn.setBackgroundResource(R.drawable.sec_title_selector);
		} else if (group != null) {
			mainHead.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
			titleBackBtn.setBackgroundResource(R.drawable.unsec_title_selector);
			launchVoteBtn.setBackgroundResource(R.drawable.unsec_title_selector);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// The picked file's Uri is queued with the upload presenter, which starts its
			// transfer.
			case 13:
				if (data != null) {
					Uri uri = data.getData();
					Logger.i(TAG, "send file from local: " + data.toString());

					uploadTaskView.addOneUploadFileTask(uri);
				}
				break;
			case 55:
				if (data != null) {
					// getIntExtra falls back to -1 when the type screen omits the extra.
					updateVoteType(data.getIntExtra("vote_type", -1), optionsView.getChildCount());
				}
				break;
		}
	}

	@Override
	public void inflateRecyclerView(FileTransmissionAdapter tfa) {
		uploadAttachList.setLayoutManager(new LinearLayoutManager(this));
		uploadAttachList.setAdapter(tfa);
	}

	/**
	 * The shown description depends on both the type and the current option count.
	 */
	private void updateVoteType (int voteType, int voteOptCount) {
		this.voteType = voteType;
		voteTypeText.setText(VoteTypeAdapter.getDescriptionByVoteType(voteType, voteOptCount));
	}

	private String getSubjectText() {
		return subjectEdit.getText().toString().trim();
	}

	private void showPublishingDialog () {
		getIBaseActivity().showPGDialog(null, getString(R.string.vote_publishing));
	}

	private void dismissPublishingDialog() {
		getIBaseActivity().dismissPGDialog();
	}

	private void submitVote () {
		String subject = getSubjectText();
		// The subject is trimmed first and must be 2 to 1000 characters inclusive. For example,
		// "A" is rejected and the hint shows its length of 1.
		if (TextUtils.isEmpty(subject)) { //not empty
			showToast(getString(R.string.vote_sub_empty_hint));
		} else if (subject.length() < 2 || subject.length() > 1000) { //length limit
			showToast(String.format(getString(R.string.vote_sub_size_limit_hint), subject.length()));
		} else {
			List<String> options = optionsView.getCurrentOptions();
			Map<String, String> exist = new HashMap<>();
			// i is the 1-based option position used in the hints. The checks run in the order
			// empty, duplicate (exact string match through the map keys), then longer than 100,
			// and the first failing option stops submission.
			int i = 1;
			for (String s : options) {
				if (TextUtils.isEmpty(s)) { //options not empty
					showToast(String.format(getString(R.string.vote_option_empty_hint), i));
					return;
				} else if (exist.containsKey(s)) { //options not repeat
					showToast(getString(R.string.vote_option_repeat_hint));
					return;
				} else if (s.length() > 100) {
					showToast(String.format(getString(R.string.vote_len_overflow_hint), i, s.length()));
					return;
				}
				exist.put(s, s);
				i ++;
			}

			// Publishing waits until no upload is running and none has failed. Only the first
			// failed attachment's name is shown.
			if (uploadTaskView.isUploading()) {
				showToast(getString(R.string.attachment_is_uploading_pls_wait));
				return ;
			}
			List<AttachDownloadBean> uploadFailedAttachs = uploadTaskView.getUploadFailedAttachs();
			if (uploadFailedAttachs != null && uploadFailedAttachs.size() > 0) {
				showToast(String.format(getString(R.string.attachment_upload_failed_x), uploadFailedAttachs.get(0).name));
				return;
			}

			// For example, a vote type of 3 with only two options is refused here.
			if (options.size() < voteType) {
				showToast(getString(R.string.vote_op_changed));
				return;
			}

			//publish vote:
			showPublishingDialog();
			// The request and the map step run on the io thread. The map records the uploaded
			// attachment beans under the new vote id before the response reaches the main thread.
			GroupManager.getInstance().createMucVote(group.getSimpleName(), subject, options, voteType, uploadTaskView.getUploadedAttachs())
					.map(mucVoteCreateResponse -> {
						List<AttachDownloadBean> transmissionBeans = uploadTaskView.getUploadedTransmissionBean();
						if (transmissionBeans != null && transmissionBeans.size() != 0) {
							MessageManager.addVoteOrReviewAttachPathList(mucVoteCreateResponse.getMucVoteId(), transmissionBeans);
						}
						return mucVoteCreateResponse;

					}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
					.subscribe(new BaseObserver<Akeychat.MucVoteCreateResponse>() {
				@Override
				public void onError(Throwable e) {
					dismissPublishingDialog();
					Logger.i(TAG, "create muc vote excp");
					if (e instanceof IQException) {
						AKeyChatUtils.handleIQException((IQException)e);
					}
					if (e != null) e.printStackTrace();
					showToast(getString(R.string.vote_publish_failed));
				}

				@Override
				public void onComplete() {

				}

				@Override
				public void onNext(Akeychat.MucVoteCreateResponse response) {
					showToast(getString(R.string.vote_publish_success));
					dismissPublishingDialog();
					Logger.i(TAG, "create muc vote success,id:" + response.getMucVoteId());
					finish();
					Intent intent = new Intent(LaunchVoteActivity.this, VoteInfoActivity.class);
					intent.putExtra("vote_id", response.getMucVoteId());
					intent.putExtra("aim_group", group.getSimpleName());
					startActivity(intent);
				}
			});
		}
	}
	@Override
	public void showHintDialog(String str) {
		getIBaseActivity().showHintDialog(str);
	}
}
