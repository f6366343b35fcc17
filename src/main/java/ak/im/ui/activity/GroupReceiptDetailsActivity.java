/*
 * Shows which group members have and have not read, burned or remotely destroyed one message, as
 * two avatar grids with counts. initViews takes the message from MessageManager by the
 * "message.im.key" extra and the group from the "aim_group" extra, and sets destroyType from the
 * message. Each onResume posts a QueryStatusEvent that this same activity receives on an EventBus
 * background thread. There it asks the server for each member's status, splits members into
 * unreadList and readList, and posts ReadListRefreshEvent so refreshCounts redraws on the main
 * thread.
 */
package ak.im.ui.activity;

import ak.event.QueryStatusEvent;
import ak.event.MessageEvent;
import ak.event.ReadListRefreshEvent;
import app.im.Constants;
import app.im.R;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.ui.view.GroupElementAdapter;
import app.utils.Logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class GroupReceiptDetailsActivity extends SwipeBackActivity {

	/**
	 * Message whose receipts are shown; it stays null if there is no intent or the lookup finds
	 * nothing, and then the background query gives up.
	 */
	private ChatMessage message = null;
	private Group group;
	private Intent intent;
	private GridView unreadMsgGrid;
	private GridView readMsgGrid;
	/**
	 * Members still pending (unread, unburned or not destroyed); filled by the background query
	 * and read by refreshCounts, whose grid shows at most 8 of them.
	 */
	private ArrayList<Object> unreadList = new ArrayList<Object>();
	/**
	 * Members that have read, burned or destroyed the message, handled the same way as unreadList.
	 */
	private ArrayList<Object> readList = new ArrayList<Object>();
	private TextView unreadMoreTv, readMoreTv, unreadMsgCountTv;
	private TextView readMsgCountTv;
	private TextView titleBackBtn;
	private View mainHead;

	/**
	 * Set only by refreshCounts; each "more" link opens the full member list only when its list is
	 * non-empty.
	 */
	private boolean hasUnread = false;;
	private boolean hasRead = false;
	/**
	 * Chooses the label strings in refreshCounts and decides whether a MessageEvent triggers a new
	 * query.
	 */
	private String destroyType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// Window features must be requested before content is set, so this comes before
			// setContentView. Any exception during setup is only printed, and the activity stays
			// open.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.group_msg_details_layout);
			initViews();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleBurnState() {
		// Only plain read receipts are queried again when a matching MessageEvent arrives; the
		// burn-after-read branch does nothing.
		if ("never_burn".equals(destroyType))
			queryMsgStatus();
		else if ("burn_after_read".equals(destroyType)) {
		}
	}

	private void initViews() {
		intent = getIntent();
		unreadMsgCountTv = findViewById(R.id.unread_msg_count_tv);
		unreadMoreTv = findViewById(R.id.unread_more_tv);
		readMoreTv = findViewById(R.id.read_more_tv);
		readMsgCountTv = findViewById(R.id.read_msg_count_tv);
		titleBackBtn = findViewById(R.id.title_back_btn);
		titleBackBtn.setOnClickListener((v) -> {
			finish();
		});

		unreadMsgGrid = findViewById(R.id.unread_msg_grid);
		readMsgGrid = findViewById(R.id.read_msg_grid);
		unreadMsgGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		readMsgGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		if (intent != null)
			message = MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key"));
		else
			Logger.w(GroupReceiptDetailsActivity.class.getSimpleName(), "intent is null");
		if (message != null) {
			// A remotely destroyed message counts as "on_destroy" whatever its own destroy
			// setting, so refreshCounts uses the destroy labels.
			if ("on_destroy".equals(message.getStatus())) {
				destroyType = "on_destroy";
			} else {
				destroyType = message.getDestroy();
			}
			// Burn-after-read labels are preset with a zero count until the first query answers.
			if ("burn_after_read".equals(destroyType)) {
				/** 阅后即焚 */
				unreadMsgCountTv.setText(getString(R.string.unburn_preson_counts) + "0");
				readMsgCountTv.setText(getString(R.string.burn_preson_counts) + "0");
			}
		}
		// These listeners are set before group is resolved below; hasUnread and hasRead can only
		// become true through refreshCounts.
		unreadMoreTv.setOnClickListener((v) -> {
			if (hasUnread) {
				Intent intent = new Intent(this, UserListActivity.class);
				/** 阅后即焚 */
				if ("burn_after_read".equals(destroyType)) {
					// The purpose extra depends only on whether the message is burn-after-read;
					// UserListActivity gets the group by its simple name.
					intent.putExtra("purpose", "display_unburn_member");
				} else {
					intent.putExtra("purpose", "display_read_member");
				}
				intent.putExtra("aim_group", group.getSimpleName());
				startActivity(intent);
			}
		});

		readMoreTv.setOnClickListener((v) -> {
			if (hasRead) {
				Intent intent = new Intent(this, UserListActivity.class);
				/** 阅后即焚 */
				if ("burn_after_read".equals(destroyType)) {
					intent.putExtra("purpose", "display_burn_member");
				} else {
					intent.putExtra("purpose", "display_unread_member");
				}
				intent.putExtra("aim_group", group.getSimpleName());
				startActivity(intent);
			}
		});
		// The "aim_group" extra holds a group name that is mapped first to a simple name and then
		// to the Group; with no match the activity finishes without drawing counts.
		group = GroupManager.getInstance().getGroupbySimplename(
				GroupManager.getInstance().getSimpleNameByGroupname(getIntent().getStringExtra("aim_group")));
		if (group == null) {
			Logger.w(GroupReceiptDetailsActivity.class.getSimpleName(), "group is null finish activity.");
			finish();
		} else {
			/** 刷新统计数据 */
			refreshCounts();
		}

	}

	/**
	 * Shows the progress dialog that refreshCounts later dismisses. The event reaches
	 * onEventBackgroundThread only while this activity is registered, and onStart registers it
	 * before onResume calls this.
	 */
	private void queryMsgStatus() {
		getIBaseActivity().showPGDialog(null, getString(R.string.querying_pls_wait));
		EventBus.getDefault().post(new QueryStatusEvent());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Receiver and EventBus are registered here and released in onStop, so each visible period
		// registers once; registering twice, or unregistering without a registration, fails.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constants.aukeyStatusUpdateAction);
		intentFilter.addAction(Constants.refreshGroupInfoAction);
		registerReceiver(statusReceiver, intentFilter);
		registerEventBus();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Queries again on every resume, so the counts are current after returning from
		// UserListActivity.
		queryMsgStatus();
		updateTitleBar();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		unregisterReceiver(statusReceiver);
		unregisterEventBus();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void updateTitleBar() {
		// Header colour follows the group's security flag: secure groups get the sec_ colour and
		// selector, and all others, including a null group, get the unsec_ ones.
		mainHead = findViewById(R.id.main_head);
		if (group != null && group.isSecurity()) {
			mainHead.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
			titleBackBtn.setBackgroundResource(R.drawable.sec_title_selector);
		} else {
			mainHead.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
			titleBackBtn.setBackgroundResource(R.drawable.unsec_title_selector);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so that later getIntent calls, such as the group reload in statusReceiver, read
		// the new extras; message and destroyType are not reloaded here.
		this.intent = intent;
		setIntent(intent);
	}

	private void registerEventBus() {
		EventBus.getDefault().register(this);
	}

	private void unregisterEventBus() {
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Runs on the main thread. It checks the status again when the event is for this message
	 * (matched by unique id) or carries no message at all; events for other messages are ignored.
	 */
	public void onEventMainThread(MessageEvent event) {
		ChatMessage tempMessage = event.chatMessage;
		if (tempMessage != null && (message != null && tempMessage.getUniqueId().equals(message.getUniqueId()))) {
			handleBurnState();
		} else if (tempMessage == null)
			handleBurnState();
	}

	/**
	 * 抓取查看状态
	 * 
	 * @param queryStatusEvent
	 *            抓取事件
	 */
	public void onEventBackgroundThread(QueryStatusEvent queryStatusEvent) {
		// Runs on an EventBus background thread. Without the message, its id, the group or the
		// group's simple name there is nothing to ask the server, and no refresh event is posted.
		if (message == null || message.getUniqueId() == null || group == null || group.getSimpleName() == null) {
			Logger.w(GroupReceiptDetailsActivity.class.getSimpleName(),
					"some var is null give up do refresh");
			return;
		}
		// The query type follows the message: a remotely destroyed one asks for "remotedestroyed",
		// a burn-after-read one for "destroyed", and any other for "read". Example: status
		// "on_destroy" wins even when destroy is "burn_after_read".
		String type = "on_destroy".equals(message.getStatus()) ? "remotedestroyed"
				: message.getDestroy().equals("burn_after_read") ? "destroyed"
						: "read";

		// A blocking server call is acceptable here because this method runs off the main thread.
		// A null result leaves both lists unchanged but still triggers a redraw.
		JSONArray jarray = MessageManager.getInstance().queryMsgStatusFromServer(group.getSimpleName(),
				message.getUniqueId(), type);
		if (jarray != null) {
			if (readList != null)
				readList.clear();
			if (unreadList != null)
				unreadList.clear();
			// Each entry carries "username" and "status". "unread", "undestroyed" and
			// "unremotedetroyed" go to unreadList; "read", "destroyed" and "remotedestroyed" go to
			// readList; other statuses, and names with no GroupUser or no user, are skipped.
			// Example: entries read, unread, and read for an unknown name give one member in each
			// list.
			try {
				for (int i = 0; i < jarray.size(); i++) {
					JSONObject json = (JSONObject) jarray.get(i);
					String username = json.getString("username");
					String status = json.getString("status");
					if ("unread".equals(status) || "undestroyed".equals(status)
							|| "unremotedetroyed".equals(status)) {
						if (unreadList == null)
							unreadList = new ArrayList<Object>();
						GroupUser user = group.getMemberByName(username);
						if (user == null || user.getUser() == null)
							Logger.w(GroupReceiptDetailsActivity.class.getSimpleName(),
									"group usser is null," + "name:" + username);
						else
							unreadList.add(user);
					} else if ("read".equals(status) || "destroyed".equals(status)
							|| "remotedestroyed".equals(status)) {
						if (readList == null)
							readList = new ArrayList<Object>();
						GroupUser user = group.getMemberByName(username);
						if (user == null || user.getUser() == null)
							Logger.w(GroupReceiptDetailsActivity.class.getSimpleName(),
									"group usser is null," + "name:" + username);
						else
							readList.add(user);

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Hands the UI update back to the main thread through
		// onEventMainThread(ReadListRefreshEvent).
		EventBus.getDefault().post(new ReadListRefreshEvent());
	}

	public void onEventMainThread(ReadListRefreshEvent event) {
		refreshCounts();
	}

	/** 刷新阅读状态头像等 */
	private void refreshCounts() {
		hasUnread = unreadList.size() > 0 ? true : false;
		hasRead = readList.size() > 0 ? true : false;

		/*
		 * 将成员列表保存到SDK层
		 */
		GroupManager.getInstance().setTmepList1(unreadList);
		GroupManager.getInstance().setTmepList2(readList);

		// The grids show only the first 8 members of each list, while GroupManager above gets the
		// full lists. Example: 12 unread members give a grid of 8, and the label shows 12.
		List<Object> tempUndoList = unreadList.subList(0, Math.min(unreadList.size(), 8));
		List<Object> tempDoList = readList.subList(0, Math.min(readList.size(), 8));

		// subList is a view over the live list, which the background query clears and refills;
		// copying into new lists keeps the adapters off that shared storage.
		ArrayList<Object> undoList = new ArrayList<>(tempUndoList.size());
		ArrayList<Object> doList = new ArrayList<>(tempDoList.size());

		for (Object object : tempUndoList)
			undoList.add(object);
		for (Object object : tempDoList)
			doList.add(object);

		unreadMsgGrid.setAdapter(new GroupElementAdapter(undoList));
		readMsgGrid.setAdapter(new GroupElementAdapter(doList));

		// 关掉加载对话框
		getIBaseActivity().dismissPGDialog();

		// The label strings are format patterns that take the member count.
		String undoStr = "";
		String doStr = "";
		/** 阅后即焚 */
		if ("burn_after_read".equals(destroyType)) {
			undoStr = getString(R.string.unburn_preson_counts);
			doStr = getString(R.string.burn_preson_counts);
		} else if ("never_burn".equals(destroyType)) {/** 阅读回执 */
			undoStr = getString(R.string.unread_preson_counts);
			doStr = getString(R.string.read_preson_counts);
		} else if ("on_destroy".equals(destroyType)) {/** 销毁回执 */
			undoStr = getString(R.string.undestroy_person_counts);
			doStr = getString(R.string.destroy_person_counts);
		} else {
			// For an unknown destroyType the grids are already set and the dialog is already
			// closed, but the labels and section visibility stay as they were.
			Logger.w(GroupReceiptDetailsActivity.class.getSimpleName(), "other unknow,messgae type:" + destroyType);
			return;
		}
		// An empty list hides its whole section and formats a zero count.
		if (unreadList != null && unreadList.size() != 0) {
			findViewById(R.id.undo_layout).setVisibility(View.VISIBLE);
			unreadMsgCountTv.setText(String.format(undoStr, unreadList.size()));
		} else {
			findViewById(R.id.undo_layout).setVisibility(View.GONE);
			unreadMsgCountTv.setText(String.format(undoStr, 0));
		}
		if (readList != null && readList.size() != 0) {
			findViewById(R.id.do_layout).setVisibility(View.VISIBLE);
			readMsgCountTv.setText(String.format(doStr, readList.size()));
		} else {
			findViewById(R.id.do_layout).setVisibility(View.GONE);
			readMsgCountTv.setText(String.format(doStr, 0));
		}
	}

	/**
	 * refreshGroupInfoAction reloads the group from the current intent and closes the screen with
	 * a toast if the group is gone. Other actions, such as aukeyStatusUpdateAction, are only
	 * logged, and neither re-queries the member lists.
	 */
	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.i(GroupReceiptDetailsActivity.class.getSimpleName(), "recv action:" + action);
			if (action.equals(Constants.refreshGroupInfoAction)) {
				group = GroupManager.getInstance()
						.getGroupbySimplename(GroupManager.getInstance().getSimpleNameByGroupname(
								GroupReceiptDetailsActivity.this.getIntent().getStringExtra("aim_group")));
				if (group == null) {
					Logger.w(GroupReceiptDetailsActivity.class.getSimpleName(), "mgroup is null,return.");
					showToast(getString(R.string.group_expired));
					finish();
				} else {
					Logger.i(GroupReceiptDetailsActivity.class.getSimpleName(),
							"refresh read list" + " after recv action:" + action);
					updateTitleBar();
				}
			}

		}
	};

}
