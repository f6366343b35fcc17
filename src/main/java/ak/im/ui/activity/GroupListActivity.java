/*
 * Shows the user's groups and, depending on the "purpose" extra read in initViews, returns a
 * tapped group to the caller, forwards content to it, toggles it in a multi-select bar or opens
 * its preview. initViews wires the click and long-click listeners, the search box and, in
 * broadcast mode, a selection bar tied to UserManager's selection listeners. refreshGroups reloads
 * groups from GroupManager, filters them by searchKeyword and hands buildGroupItems' sectioned
 * list to the adapter. It runs on each onResume and whenever the receiver registered there gets a
 * key-status or group-list refresh broadcast; onPause unregisters that receiver. Group creation
 * goes through UserListActivity with request code 20 and ends in CreateGroupTask.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import app.im.Constants;
import app.im.R;
import ak.im.listener.ActivityResultCallback;
import ak.im.listener.SelectionCallback;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.IMMessage;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import ak.im.task.CreateGroupTask;
import ak.im.task.RunWithProgressTask;
import app.im.ui.view.GroupListAdapter;
import app.im.ui.view.HorizontalListView;
import app.im.ui.view.SelectedUserAdapter;
import app.utils.AKeyChatUtils;
import app.utils.GroupNameComparator;
import app.utils.Logger;
import ak.rx.BaseObserver;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class GroupListActivity extends SwipeBackActivity {
	private LinearLayout noGroupsLayout = null;
	/**
	 * Replaced wholesale by each refreshGroups call; it starts empty, so the adapter built in
	 * initViews has no rows until the first refresh.
	 */
	private ArrayList<Group> groups = new ArrayList<>();
	private GroupListAdapter groupAdapter;
	private ListView groupListView;
	private ImageButton createGroupButton;
	private TextView confirmButton;
	private View searchHeader;
	private TextView searchText = null;
	private SelectedUserAdapter selectedUserAdapter = null;
	private HorizontalListView selectedUserList = null;
	/**
	 * Assigned only in broadcast mode; registered with UserManager in initViews and unregistered
	 * in onDestroy.
	 */
	ActivityResultCallback selectListener;
	private TextView titleBackButton = null;
	TextView emptyText;

	/**
	 * 当前查询关键字
	 */
	String searchKeyword;
	private Context context;
	/**
	 * Value of the "purpose" intent extra; it picks the item-click branch, whether the search
	 * header and create button appear, and whether the broadcast selection UI is built.
	 */
	private String purpose;
	private View.OnClickListener itemClickListener;
	private View.OnLongClickListener itemLongClickListener;
	/**
	 * Kept in fields because the dialog's item handler and the progress task read them after the
	 * long-click handler has returned.
	 */
	private boolean isGroupOwner;
	private Group longClickedGroup;

	/**
	 * Active only between onResume and onPause, so the list follows key-status and group-list
	 * broadcasts only while the screen is in the foreground.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			refreshGroups();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupslist);
		context = this;
		// initViews looks up views in the layout and uses context, so it must follow
		// setContentView and the context assignment.
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (noGroupsLayout != null) {
			Logger.d("GroupListActivity", "noGroupsLayout visibility:"+ (noGroupsLayout.getVisibility() == View.VISIBLE)
					+",noGroupsLayout.getVisibility():"+noGroupsLayout.getVisibility());
		}
		if (groupListView != null) {
			Logger.d("GroupListActivity", "groupList visibility:"+ (groupListView.getVisibility() == View.VISIBLE)+",groupList" +
					".getVisibility():"+groupListView.getVisibility());
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.aukeyStatusUpdateAction);
		filter.addAction(Constants.refreshGroupListAction);
		// Paired with unregisterReceiver in onPause; the refreshGroups call right after catches
		// changes broadcast while paused.
		this.registerReceiver(refreshReceiver, filter);
		refreshGroups();
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(refreshReceiver);
	}

	@Override
	protected void onDestroy() {
		if (selectListener != null) {
			UserManager.getInstance().unregisterUserSelectListener(selectListener);
		}
		super.onDestroy();
	}

	/**
	 * Filtering is a case-sensitive substring match on the nick name: keyword "ab" keeps "xabc"
	 * but drops "AB". A non-empty result goes to the adapter; an empty one hides the list and
	 * shows noGroupsLayout with a tip.
	 */
	private void refreshGroups() {
		groups = GroupManager.getInstance().getAllGroup();

		// Becomes true only when the filter removed at least one group, so a keyword with no
		// groups at all shows the general no-group tip instead of the not-found message.
		boolean searching = false;
		if (!TextUtils.isEmpty(searchKeyword)) {
			// Removing through the iterator filters the list in place without a
			// ConcurrentModificationException.
			Iterator<Group> keyIterator = groups.iterator();
			while (keyIterator.hasNext()) {
				Group group = keyIterator.next();
				if (!group.getNickName().contains(searchKeyword)) {
					keyIterator.remove();
					if (!searching) searching = true;
				}
			}
		}

		if (!groups.isEmpty()) {
			groupAdapter.refreshList(buildGroupItems(groups));
			noGroupsLayout.setVisibility(View.GONE);
			groupListView.setVisibility(View.VISIBLE);
		} else {
			noGroupsLayout.setVisibility(View.VISIBLE);
			groupListView.setVisibility(View.GONE);
			if (searching) {
				emptyText.setText(getString(R.string.not_find_specified_nickname_s_group, searchKeyword));
			} else {
				emptyText.setText(getString(R.string.no_group_tips));
			}
			Logger.i("GroupListActivity", "groupList is empty.");
		}
		// Title colours are reapplied on every refresh because the key-status broadcast also lands
		// here.
		updateTitleStyle();
	}

	/**
	 * Splits the groups into those the current user owns or manages and the rest, sorts each part
	 * with GroupNameComparator and puts a header string before each non-empty part. Example: 2
	 * owned and 3 others give [ownHeader, o1, o2, inHeader, g1, g2, g3], 7 items, which is what
	 * the list.size() + 2 capacity allows for. Empty input gives an empty list with no headers.
	 * The adapter therefore receives mixed String and Group items.
	 */
	private ArrayList<Object> buildGroupItems(ArrayList<Group> list) {
		GroupNameComparator comparator = new GroupNameComparator();
		String username = AppConfigManager.getInstance().getUsername();
		ArrayList<Group> ownerGroups = null, otherGroups = null;
		for (Group group : list) {
			if (group.isOwnerOrManager(username)) {
				if (ownerGroups == null) {
					ownerGroups = new ArrayList<>();
				}
				ownerGroups.add(group);
			} else {
				if (otherGroups == null) {
					otherGroups = new ArrayList<>();
				}
				otherGroups.add(group);
			}
		}
		ArrayList<Object> retList = new ArrayList<>(list.size() + 2);
		if (ownerGroups != null) {
			Collections.sort(ownerGroups, comparator);
			retList.add(getString(R.string.contacts_groups_own));
			retList.addAll(ownerGroups);
		}

		if (otherGroups != null) {
			Collections.sort(otherGroups, comparator);
			retList.add(getString(R.string.contacts_groups_in));
			retList.addAll(otherGroups);
		}
		return retList;

	}

	private void updateTitleStyle() {
		View mainHead = findViewById(R.id.main_head);
		// The static security flag picks the secure or non-secure colour set for the header, back
		// button and create button.
		if (AKeyManager.isSecurity()) {
			mainHead.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
			titleBackButton.setBackgroundResource(R.drawable.sec_title_selector);
			findViewById(R.id.create_group_btn)
					.setBackgroundResource(R.drawable.sec_title_selector);
		} else {
			mainHead.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
			titleBackButton.setBackgroundResource(R.drawable.unsec_title_selector);
			findViewById(R.id.create_group_btn)
					.setBackgroundResource(R.drawable.unsec_title_selector);
		}
	}

	private void initViews() {
		Intent intent = getIntent();
		if (intent != null) {
			purpose = intent.getStringExtra("purpose");
		}
		noGroupsLayout = (LinearLayout) findViewById(R.id.no_groups_layout);
		emptyText = (TextView) findViewById(R.id.tv_empty);

		noGroupsLayout.setBackgroundColor(getResources().getColor(R.color.white6));

		titleBackButton = (TextView) findViewById(R.id.title_back_btn);
		titleBackButton.setOnClickListener(view -> {
			finish();
			setResult(RESULT_CANCELED);
		});
		// The tapped Group is read from the tag on the row's group_name view.
		itemClickListener = view -> {
			Group group = (Group) view.findViewById(R.id.group_name).getTag();
			String messageType = getIntent().getStringExtra("message_type");
			Intent data = new Intent();

			// Card-sending purposes return the full group name, plus its part before the first "@"
			// as "ucg-n" (e.g. "team@host" gives "team"), and mark the chat type as group.
			if ("select_a_target_send_card".equals(purpose)
					|| "send_card_select_a_target".equals(purpose)) {
				data.putExtra("aim_group", group.getName());
				data.putExtra("ucg-n", group.getName().split("@")[0]);
				data.putExtra("select_a_chat", "group");
				setResult(RESULT_OK, data);
				finish();
			} else if ("broadcast".equals(purpose)) {
				// Toggles the group's selection in the adapter and tells every selection listener
				// the new state.
				notifyUserSelected(group, groupAdapter.switchSelectedState(group));
			} else if (getIntent().getBooleanExtra("message_forwarding", false) ||
					"outside_send".equals(purpose)) {
				// When only the owner may speak, a user who is neither owner nor manager gets a
				// toast and nothing is returned. Otherwise, an audio-only group accepts the target
				// only when message_type is "audio".
				if (group.isOnlyOwnerVoice()) {
					Logger.i("GroupListActivity", "group owner is:" + group.getOwner() + ","
							+ "is owner:" + group.isOwner(AppConfigManager.getInstance().getUsername()));
					if (!group.isOwnerOrManager(AppConfigManager.getInstance().getUsername())) {
						showToast(getString(R.string.group_banned_select_mode));
					} else {
						if (group.isOnlyAudio()) {
							if (!"audio".equals(messageType)) {
								showToast(getString(R.string.group_audio_select_mode));
							} else {
								data.putExtra("aim_group", group.getName());
								setResult(RESULT_OK, data);
								finish();
							}
						} else {
							data.putExtra("aim_group", group.getName());
							setResult(RESULT_OK, data);
							finish();
						}
					}
				} else {
					// Same audio-only rule, without the owner gate.
					if (group.isOnlyAudio()) {
						if (!"audio".equals(messageType)) {
							showToast(getString(R.string.group_audio_select_mode));
						} else {
							data.putExtra("aim_group", group.getName());
							setResult(RESULT_OK, data);
							finish();
						}
					} else {
						data.putExtra("aim_group", group.getName());
						setResult(RESULT_OK, data);
						finish();
					}
				}
			} else {
				// Flag 4 returns or forwards to the group, flag 2 opens its preview, and any other
				// flag value makes the tap do nothing.
				int flags = group.getmFlag();
				if (flags == 4) {
					// This purpose forwards the article parcelled under "a-m-k", then also closes
					// the user-selection activity before finishing.
					if ("dHJhbnNtaXQtYQ==".equals(purpose)) {
						IMMessage.ArticleMsgInfo ami =
								getIntent().getParcelableExtra("a-m-k");
						AKeyChatUtils.doTransmitArticle(ami, group.getName(), this,
								"group");
						AKApplication.finishUserSelectActivity();
						finish();
					} else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
						// The split literal joins to the key "message.im.key"; the pending message
						// stored under it is forwarded to the group.
						ChatMessage cm = MessageManager.getTmpMsg(getIntent().getStringExtra("message" +
								".im.key"));
						AKeyChatUtils.doTransmitMsg(cm,  group.getName(), this,
								"group");
						AKApplication.finishUserSelectActivity();
						finish();
					} else {
						Intent resultIntent = new Intent();
						resultIntent.putExtra("aim_group", group.getName());
						setResult(RESULT_OK, resultIntent);
						finish();
					}
				} else if (flags == 2) {
					// Opens the preview with the simple name and leaves this list open underneath.
					data.setClass(context, GroupPreviewActivity.class);
					data.putExtra("aim_group", group.getSimpleName());
					startActivity(data);
				}
			}
		};

		// In broadcast mode no long-click listener is built, so null is handed to the adapter.
		if (!"broadcast".equals(purpose)) {
			itemLongClickListener = view -> {
				/*-
				 * 创建长按的动作
				 */
				longClickedGroup = (Group) view.findViewById(R.id.group_name).getTag();

				// Returning false leaves the long press unconsumed.
				if (longClickedGroup == null) {
					Logger.w("GroupListActivity", "owner is null");
					return false;
				}
				// Owners get a task that hides the group's messages and destroys the group;
				// everyone else gets a task that quits it.
				isGroupOwner = longClickedGroup.isOwner(AppConfigManager.getInstance()
						.getUsername());

				AlertDialog.Builder build = new AlertDialog.Builder(context);
				build.setItems(new String[]{context.getResources().getString
						(R.string.exit_group_btn)}, (dialog, which) -> {
					Logger.i("GroupListActivity", "onlongclick");
					if (isGroupOwner) {
						new RunWithProgressTask(() -> {
							MessageManager.getInstance().hideAllMessagesByGroup
									(longClickedGroup.getName());
							GroupManager.getInstance().destroyOneGroup(longClickedGroup.getName());
						}, R.string.desing_group,
								true,
								GroupListActivity.this.getIBaseActivity()).execute("des-group");
					} else {
						new RunWithProgressTask(() -> {
							String errMsg = null;
							try {
								// If quitting throws, errMsg stays null and is still passed to
								// handleExitGroupResult.
								errMsg = GroupManager.getInstance().quitFromExistGroup
										(longClickedGroup.getName());
							} catch (Exception e) {
								e.printStackTrace();
							}
							GroupManager.getInstance().handleExitGroupResult(longClickedGroup,
									errMsg);
						}, R.string.quiting_group, true, GroupListActivity.this.getIBaseActivity()).execute("quit-group");
					}
				});
				AlertDialog dialog = build.create();
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();

				// Returning true consumes the long press so the click listener does not fire as
				// well.
				return true;
			};
		}

		createGroupButton = (ImageButton) findViewById(R.id.create_group_btn);
		// The create button appears only when not forwarding and the purpose is the plain group
		// list preview.
		if (!getIntent().getBooleanExtra("message_forwarding", false)) {
			if ("normal_group_list_preview".equals(purpose)
					&& !"broadcast".equals(purpose)) {
				createGroupButton.setVisibility(View.VISIBLE);
				createGroupButton.setOnClickListener(view -> {
					Intent mIntent = new Intent();
					mIntent.setClass(context, UserListActivity.class);
					mIntent.putExtra("purpose", "create_group");
					// Request code 20 is matched in onActivityResult to build the group from the
					// chosen users.
					startActivityForResult(mIntent, 20);
				});
			} else {
				createGroupButton.setVisibility(View.GONE);
			}
		} else {
			createGroupButton.setVisibility(View.GONE);
		}

		groupListView = (ListView) findViewById(R.id.groups_list);
		// The header is inflated every time but added only in preview mode; tapping it opens a
		// separate search screen instead of filtering this list.
		searchHeader = LayoutInflater.from(context).inflate(R.layout.search_header, null);

		if ("normal_group_list_preview".equals(purpose)) {
			groupListView.addHeaderView(searchHeader);
			searchText = (TextView) searchHeader.findViewById(R.id.search_txt);
			searchText.setHint(getString(R.string.search_group));

			searchText.setOnClickListener(view -> {
				AKeyChatUtils.startSearchActivity(GroupListActivity.this, "group_search");
			});

			searchHeader.findViewById(R.id.search_view).setOnClickListener(view -> {
				AKeyChatUtils.startSearchActivity(GroupListActivity.this, "group_search");
			});
		}

		if ("broadcast".equals(purpose)) {
			// Broadcast mode builds the adapter with mode (short) 1 and shows a selection bar
			// backed by UserManager's selected-user list; confirm returns the selected JIDs as
			// "aim_user_list".
			groupAdapter = new GroupListAdapter(context, buildGroupItems(groups), (short) 1);
			selectedUserList = (HorizontalListView) findViewById(R.id.selected_user_list);
			confirmButton = (TextView) findViewById(R.id.confirm_btn);
			confirmButton.setOnClickListener(view -> {
				Intent data = new Intent();
				data.putExtra("aim_user_list", selectedUserAdapter.getSelectedJids());
				setResult(RESULT_OK, data);
				finish();
				overridePendingTransition(0, 0);
			});
			findViewById(R.id.view_select_targets).setVisibility(View.VISIBLE);
			selectedUserAdapter = new SelectedUserAdapter(this,
					UserManager.getInstance().getSelectedUserList());
			selectedUserList.setAdapter(selectedUserAdapter);
			// updateConfirmButton dereferences selectedUserAdapter, confirmButton and
			// groupAdapter, so it must run after all three are set; it is reached only in
			// broadcast mode.
			updateConfirmButton();
			// Extends SelectionCallback so the selection bar redraws after the base handling of
			// each selection change.
			selectListener = new SelectionCallback(this) {
				@Override
				public void callback(Object obj, boolean selected) {
					super.callback(obj, selected);
					selectedUserAdapter.notifyDataSetChanged();
				}
			};
			UserManager.getInstance().registerUserSelectListener(selectListener);
			// Tapping an item in the bar deselects it: a Group is toggled in groupAdapter, while
			// any other object is reported as unselected.
			selectedUserList.setOnItemClickListener((adapterView, view, i, l) -> {
				Object selectedObj = view.findViewById(R.id.avatar_img).getTag();
				notifyUserSelected(selectedObj, selectedObj instanceof Group ?
						groupAdapter.switchSelectedState((Group) selectedObj) : false);
			});
		} else {
			groupAdapter = new GroupListAdapter(context, buildGroupItems(groups));
		}
		// A null long-click listener is passed here in broadcast mode.
		groupAdapter.setOnClickListener(itemClickListener);
		groupAdapter.setOnLongClickListener(itemLongClickListener);
		groupListView.setAdapter(groupAdapter);

		EditText searchKeyText = (EditText) findViewById(R.id.et_search);
		AKeyChatUtils.setSearchBoxHint(searchKeyText);
		// Enter sets a trimmed keyword and refreshes; returning false lets the key event carry on.
		searchKeyText.setOnKeyListener((view, keyCode, keyEvent) -> {
			if (keyEvent.getAction() == KeyEvent.ACTION_DOWN
					&& keyCode == KeyEvent.KEYCODE_ENTER) {
				searchKeyword = searchKeyText.getText().toString().trim();
				refreshGroups();
			}
			return false;
		});
		// Text changes are throttled to the last value in each 300 ms window and delivered on the
		// main thread because refreshGroups touches views. RxTextView emits the current text on
		// subscribe, so a first refresh runs during initViews. Unlike the Enter path, this keyword
		// is not trimmed.
		RxTextView.textChanges(searchKeyText).throttleLast(300, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new BaseObserver<CharSequence>() {
					@Override
					public void onNext(CharSequence charSequence) {
						if (charSequence == null) {
							searchKeyword = null;
						} else {
							searchKeyword = charSequence.toString();
						}
						refreshGroups();
					}

					@Override
					public void onError(Throwable e) {
					}

					@Override
					public void onComplete() {
					}
				});
	}

	/**
	 * Every listener registered with UserManager is called, this screen's selectListener included,
	 * before the confirm button is updated.
	 */
	private void notifyUserSelected(Object selectedObj, boolean selected) {
		for (ActivityResultCallback callback : UserManager.getInstance().getUserSelectListeners()) {
			callback.callback(selectedObj, selected);
		}
		updateConfirmButton();
	}

	/**
	 * Example: 3 selected shows confirm_x formatted with 3. At 0 it shows plain confirm and is
	 * disabled at alpha 0.7, unless the purpose is create_group.
	 */
	private void updateConfirmButton() {
		int count = selectedUserAdapter.getCount();
		if (count > 0) {
			confirmButton.setText(String.format(getString(R.string.confirm_x), count));
		} else {
			confirmButton.setText(getResources().getString(R.string.confirm));
		}
		if ("create_group".equals(purpose)) {
			confirmButton.setClickable(true);
			confirmButton.setAlpha(1.0f);
		} else if (count == 0) {
			confirmButton.setClickable(false);
			confirmButton.setAlpha(0.7f);
		} else {
			confirmButton.setClickable(true);
			confirmButton.setAlpha(1.0f);
		}
		selectedUserAdapter.notifyDataSetChanged();
		groupAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 20 with RESULT_OK is handled: the returned JIDs go to CreateGroupTask.
		// Other results are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 20:
					ArrayList<String> jidList = data.getStringArrayListExtra("aim_user_list");
					new CreateGroupTask(this, jidList, null, false).execute
							("CreateGroup");
					break;
			}
		}
	}
}
