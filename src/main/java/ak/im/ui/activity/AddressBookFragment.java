/*
 * A screen that lists address book users. The public mode field, read during view setup, decides
 * how it behaves. The presenter drives it through the AddressBookView callbacks: it opens and
 * closes the querying dialog, builds the adapter through initAdapter, refreshes through
 * notifyDataSetChanged and updates the footer text through setLoadStatus. Search text, the Enter
 * key and scrolling to the end all feed requests back to the presenter. In "add_group_member" and
 * "create_group", the selection kept in UserManager fills a horizontal chip strip and sets the
 * confirm button's count. mode, ownerJid and departmentId must be set before onCreateView, and
 * onDestroy disposes the Rx observers and unregisters the selection listener.
 */
package ak.im.ui.activity;

import app.im.R;
import ak.im.listener.ActivityResultCallback;
import ak.im.listener.SelectionCallback;
import app.im.module.User;
import app.im.sdk.manager.UserManager;
import ak.im.task.CreateGroupTask;
import app.im.ui.view.AddressBookAdapter;
import app.im.ui.view.HorizontalListView;
import app.im.ui.view.ProgressDialog2;
import app.im.ui.view.SelectedUserAdapter;
import ak.im.ui.view.contract.AddressBookView;
import app.utils.Logger;
import ak.core.SelectedUserView;
import ak.presenter.impl.AddressBookPresenterImpl;
import ak.rx.BaseObserver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxAdapterView;
import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 视图
 */
public class AddressBookFragment extends BaseFragment implements AddressBookView
{
	private Activity hostActivity = null;
	private EditText searchEdit = null;
	private View bottomSelectView = null;
	private TextView confirmButton = null;
	private ListView addressListView = null;
	private HorizontalListView selectedUserList = null;

	private SelectedUserAdapter selectedUserAdapter = null;
	/**
	 * Read in initViews and initAdapter. The values "add_group_member", "create_group" and
	 * "set_department" are recognised. Any other value, including null, gives a plain browse list
	 * with the bottom bar hidden.
	 */
	public String mode;
	/**
	 * Passed to the presenter's constructor when the views are set up.
	 */
	public String ownerJid;
	/**
	 * Used only in "set_department" mode, as the department for the first query.
	 */
	public long departmentId = 0;
	private AddressBookAdapter adapter = null;
	private ProgressDialog2 queryingDialog;
	private TextView loadingFooter;
	private ActivityResultCallback userSelectListener;
	/**
	 * Observers are kept in fields so onDestroy can dispose the subscriptions that are still live.
	 */
	private BaseObserver<Integer> itemClickObserver;
	private BaseObserver createGroupObserver = null;
	private BaseObserver<Integer> selectedItemObserver;
	private BaseObserver<CharSequence> searchTextObserver;
	private SelectedUserView presenter;

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		// Captured before initViews because the click handlers and dialogs built there use the
		// host activity.
		hostActivity = getActivity();
		View view = inflater.inflate(R.layout.fragment_address_book, container, false);
		initViews(view);
		return view;
	}

	@Override public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * Configures the bottom bar for the current mode, wires the search box and the list scrolling,
	 * then creates the presenter last. The lambdas above only call the presenter when they fire,
	 * by which time it is assigned.
	 */
	private void initViews(View view)
	{
		searchEdit = (EditText) view.findViewById(R.id.search_enterprise_address_book);
		addressListView = (ListView) view.findViewById(R.id.address_book_listview);
		bottomSelectView = view.findViewById(R.id.bottom_select_view);

		if ("add_group_member".equals(mode))
		{ //mode是添加到群里
			bottomSelectView.setVisibility(View.VISIBLE);
			selectedUserList = (HorizontalListView) view.findViewById(R.id.selected_user_list);
			confirmButton = (TextView) view.findViewById(R.id.confirm_btn);
			// Returns the selected JIDs under "aim_user_list" with RESULT_OK and finishes the
			// host. throttleFirst drops any further taps within 500 ms of an accepted one.
			RxView.clicks(confirmButton).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(view1 ->{
							Intent intent = new Intent();
							intent.putExtra("aim_user_list", presenter.getSelectedUserJidList());
							hostActivity.setResult(Activity.RESULT_OK, intent);
							hostActivity.finish();
						});
			// Shows the dimmed, unclickable state until the first selection. It follows the click
			// subscription, which makes the button clickable.
			updateConfirmBtnStatus(0);
		}
		else if ("create_group".equals(mode))
		{ //mode是创建群
			bottomSelectView.setVisibility(View.VISIBLE);
			selectedUserList = (HorizontalListView) view.findViewById(R.id.selected_user_list);
			confirmButton = (TextView) view.findViewById(R.id.confirm_btn);
			// On confirm, copies the shared selection into a User list and starts CreateGroupTask.
			// It then tells every registered selection listener to finish its activity and clear
			// the selected data. Every selected item must be a User, or the cast fails.
			createGroupObserver=new BaseObserver() {
				@Override public void onNext(Object o) {
					List<Object> selectedList = presenter.getSelectedUser();
					List<User> users = new ArrayList<>(selectedList.size());
					for (Object selected : selectedList)
						users.add((User) selected);
					new CreateGroupTask(hostActivity, users, null, true).execute("CreateGroup");
					ArrayList<ActivityResultCallback> callbackList = UserManager.getInstance().getUserSelectListeners();
					if (callbackList != null)
					{
						for (ActivityResultCallback resultCallback : callbackList)
							resultCallback.finishActivityAndClearSelectedData();
					}
				}

				@Override public void onError(Throwable e) {
				}

				@Override public void onComplete() {

				}
			};
			RxView.clicks(confirmButton).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(createGroupObserver);
			updateConfirmBtnStatus(0);
		}
		else if ("set_department".equals(mode))
		{
			bottomSelectView.setVisibility(View.GONE);
			searchEdit.setVisibility(View.GONE);
		}
		else
		{
			bottomSelectView.setVisibility(View.GONE);
		}
		searchTextObserver = new BaseObserver<CharSequence>() {
			@Override public void onNext(CharSequence charSequence) {
				// Picks the query from the trimmed key. Two or more characters search by key, and
				// empty text reloads without a filter. A single character sends no query, so "a"
				// leaves the list unchanged, "ab" searches, and clearing the box reloads
				// everything.
				String key = null;
				if (charSequence != null) {
					key = charSequence.toString().trim();
				}
				if (!TextUtils.isEmpty(key) && key.length() >= 2) {
					presenter.queryAddressBook(key, false);
				} else if (TextUtils.isEmpty(key)) {
					presenter.queryAddressBook(null, false);
				}
			}

			@Override public void onError(Throwable e) {
			}

			@Override public void onComplete() {

			}
		};
		// textChanges also emits the current text on subscribe. observeOn posts delivery to the
		// main looper, so that first, empty emission reaches the observer only after presenter is
		// assigned below. debounce passes a change only after 200 ms with no further change, so
		// the latest text is always delivered.
		RxTextView.textChanges(searchEdit).debounce(200, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
				.subscribe(searchTextObserver);
		// The Enter key only triggers a search for keys of two or more characters. It returns
		// false, so the EditText still handles the key itself.
		searchEdit.setOnKeyListener((v, keyCode, event) ->{
						if (event.getAction() == KeyEvent.ACTION_DOWN)
						{
							if (keyCode == KeyEvent.KEYCODE_ENTER)
							{
								String key = searchEdit.getText().toString().trim();
								Logger.w("AddressBookFragment", "search key:" + key);
								if (!TextUtils.isEmpty(key) && key.length() >= 2)
								{
									presenter.queryAddressBook(key, false);
								}
							}
						}
						return false;
					});
		addressListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Once scrolling stops with the last row in view, the next page is requested.
				// getCount includes the footer once one is added, so with 20 users and a footer
				// the count is 21, and position 20 being visible triggers loadNextPage.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				{
					if (view.getLastVisiblePosition() == view.getCount() - 1)
					{
						presenter.loadNextPage();
					}
				}
			}

			@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{

			}
		});
		presenter = new AddressBookPresenterImpl(this, ownerJid);
		if ("set_department".equals(mode))
		{
			// Only this mode starts with an explicit department query. Other modes get their first
			// list from the initial empty search text.
			presenter.queryDepartment(departmentId, true);
		}
	}

	@Override public void onResume()
	{
		super.onResume();
	}

	@Override public void onPause()
	{
		super.onPause();
	}

	@Override public void onStop()
	{
		super.onStop();
	}

	/**
	 * Builds the dialog once and reuses it on later calls. Cancelling it asks the presenter to
	 * cancel the running query.
	 */
	@Override public void showQueryingDialog()
	{
		if (null == hostActivity)
		{
			Logger.w("AddressBookFragment", "host activity is null");
			return;
		}
		if (queryingDialog == null)
		{
			queryingDialog = new ProgressDialog2(hostActivity);
			queryingDialog.setOnCancelListener(dialog ->{
							//拉取数据中点击取消按钮
							presenter.cancelQuery();
						});
			queryingDialog.setTitle(getString(R.string.querying_pls_wait));
		}
		queryingDialog.show();
	}

	@Override public void dismissQueryingDialog()
	{
		if (queryingDialog != null && queryingDialog.isShowing())
		{
			queryingDialog.dismiss();
		}
	}

	/**
	 * Refreshes the list and selection views after the presenter changes the data. The list is
	 * hidden when it has no rows. A single non-selectable loading footer is added the first time
	 * rows appear, and it switches to the "load complete" text once the adapter holds as many
	 * users as the host activity's total. The host must be an AddressBookActivity, since it is
	 * cast.
	 */
	@Override public void notifyDataSetChanged()
	{
		if (adapter != null)
			adapter.notifyDataSetChanged();
		// After the footer is added it is counted here, so this check stays true from then on.
		if (addressListView.getCount() > 0)
		{
			addressListView.setVisibility(View.VISIBLE);
			if (addressListView.getFooterViewsCount() == 0)
			{
				if (loadingFooter == null)
				{
					LayoutInflater inflater = LayoutInflater.from(hostActivity);
					loadingFooter = (TextView) inflater.inflate(R.layout.bottom_loading_txt, addressListView, false);
				}

				addressListView.addFooterView(loadingFooter, null, false);
			}
		}
		else
		{
			addressListView.setVisibility(View.GONE);
		}
		// selectedUserAdapter exists only in the two selection modes, which are also the only
		// modes where confirmButton has been found.
		if (selectedUserAdapter != null)
		{
			selectedUserAdapter.notifyDataSetChanged();
			updateConfirmBtnStatus(selectedUserAdapter.getCount());
		}
		if (adapter != null && adapter.getCount() == ((AddressBookActivity) getActivity()).getmTotalUsers() &&
				loadingFooter != null)
		{
			loadingFooter.setText(getString(R.string.load_complete));
		}
	}

	/**
	 * Creates the adapter on the first call only. Later calls just attach it if the list has none
	 * yet. Display mode sends item clicks to handleItemClickWhenDisplayMode. The selection modes
	 * pass orgEmployeeJids, set adapter mode 7 and send list and chip clicks to the select-mode
	 * handlers. selectedUserList is non-null only in those modes, because initViews looked it up
	 * only there.
	 */
	@Override public void initAdapter(List<User> userList, Set<String> orgEmployeeJids)
	{
		if (adapter == null)
		{
			if (!"add_group_member".equals(mode) && !"create_group".equals(mode))
			{
				adapter = new AddressBookAdapter(hostActivity, userList, null);
				itemClickObserver = new BaseObserver<Integer>() {
					@Override public void onNext(Integer integer) {
						presenter.handleItemClickWhenDisplayMode(integer);
					}

					@Override public void onError(Throwable e) {

					}

					@Override public void onComplete() {

					}
				};
				RxAdapterView.itemClicks(addressListView).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(itemClickObserver);

			}
			else
			{
				adapter = new AddressBookAdapter(hostActivity, userList, orgEmployeeJids);
				// The chips show the selection list held by UserManager, so every screen using
				// it edits the same selection.
				selectedUserAdapter = new SelectedUserAdapter(hostActivity, UserManager.getInstance().getSelectedUserList());
				if (selectedUserList.getAdapter() == null)
				{
					selectedUserList.setAdapter(selectedUserAdapter);
				}
				// Any selection change reported through UserManager refreshes the chips and the
				// confirm count. It is unregistered in onDestroy.
				userSelectListener = new SelectionCallback(hostActivity){
					@Override public void callback(Object result, boolean isAdd){
						super.callback(result, isAdd);
						selectedUserAdapter.notifyDataSetChanged();
						updateConfirmBtnStatus(selectedUserAdapter.getCount());
					}
				};
				UserManager.getInstance().registerUserSelectListener(userSelectListener);
				selectedItemObserver = new BaseObserver<Integer>() {
					@Override public void onNext(Integer integer) {
						presenter.handleSelectedItemClick(integer);
					}

					@Override public void onError(Throwable e) {

					}

					@Override public void onComplete() {

					}
				};
				RxAdapterView.itemClicks(selectedUserList).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(selectedItemObserver);
				adapter.setMode(7);
				itemClickObserver = new BaseObserver<Integer>() {
					@Override public void onNext(Integer integer) {
						presenter.handleItemClickWhenSelectMode(integer);
					}

					@Override public void onError(Throwable e) {

					}

					@Override public void onComplete() {

					}
				};
				RxAdapterView.itemClicks(addressListView).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(itemClickObserver);
			}
		}
		if (addressListView.getAdapter() == null)
		{
			addressListView.setAdapter(adapter);
		}
	}

	/**
	 * Footer text for each load state: 1 is loading, 2 is complete, and 3 is no users. For state
	 * 3, an empty jid gives the generic message, and otherwise the jid is formatted into
	 * nothing_user2. Calls made before the footer exists change nothing.
	 */
	@Override public void setLoadStatus(int loadStatus, long departmentId, String jid)
	{
		if (loadStatus == 1)
		{//loading
			if (loadingFooter != null)
			{
				loadingFooter.setText(getString(R.string.loading));
			}
		}
		else if (loadStatus == 2)
		{//load complete
			if (loadingFooter != null)
			{
				loadingFooter.setText(getString(R.string.load_complete));
			}
		}
		else if (loadStatus == 3)
		{//nothing user

			if (loadingFooter != null)
			{
				if (TextUtils.isEmpty(jid))
				{
					loadingFooter.setText(getString(R.string.nothing_user1));
				}
				else
				{
					loadingFooter.setText(String.format(getString(R.string.nothing_user2), jid));
				}
			}
		}
	}

	/**
	 * Destroys the presenter first, then disposes each observer that was created and is not yet
	 * disposed.
	 */
	@Override public void onDestroy()
	{
		super.onDestroy();
		presenter.destroy();
		if(itemClickObserver!=null&&!itemClickObserver.isDisposed())
			itemClickObserver.dispose();
		if(createGroupObserver!=null&&!createGroupObserver.isDisposed())
			createGroupObserver.dispose();
		if(selectedItemObserver!=null&&!selectedItemObserver.isDisposed())
			selectedItemObserver.dispose();
		if(searchTextObserver!=null&&!searchTextObserver.isDisposed())
			searchTextObserver.dispose();
		UserManager.getInstance().unregisterUserSelectListener(userSelectListener);
	}

	/**
	 * position and flag are not used, and the whole list is redrawn.
	 */
	@Override public void refreshViewAfterClickItem(int position, int flag)
	{
		adapter.notifyDataSetChanged();
	}

	/**
	 * Opens the user's profile with the JID under "aim_user". A user with no JID is only logged
	 * and nothing opens.
	 */
	@Override public void doSomethingAfterClickUserInDisplayMode(User user)
	{
		if(user.getJID() == null){
			Logger.w("AddressBookFragment","jid is null so can not display it");
			return;
		}
		Intent intent = new Intent(hostActivity, UserInfoActivity.class);
		intent.putExtra("aim_user", user.getJID());
		startActivity(intent);
	}

	/**
	 * For a count of 3, the button shows ensure_x_x formatted with 3, becomes clickable and is
	 * fully opaque. For 0 it shows the plain label, is not clickable and is drawn at 0.7 alpha.
	 */
	@Override public void updateConfirmBtnStatus(int selectedUserCount)
	{
		if (selectedUserCount > 0)
		{
			confirmButton.setText(String.format(getString(R.string.ensure_x_x), selectedUserCount));
			confirmButton.setClickable(true);
			confirmButton.setAlpha(1.0f);
		}
		else
		{
			confirmButton.setText(getString(R.string.ensure));
			confirmButton.setClickable(false);
			confirmButton.setAlpha(0.7f);
		}
	}

	/**
	 * Stores the total on the host activity. The title is refreshed only while tab index 0 is the
	 * one showing.
	 */
	@Override public void setTotalUser(long totalUserCount)
	{
		AddressBookActivity activity = (AddressBookActivity) getActivity();
		if (activity != null)
		{
			activity.setmTotalUsers(totalUserCount);
			if (activity.getmCurrentIndex() == 0)
			{
				activity.setTitleByCurentFragment(0);
			}
		}
	}
}
