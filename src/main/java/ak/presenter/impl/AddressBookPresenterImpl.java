/*
 * Presents a pageable list of users for the address book view, fetched either by keyword or by
 * department, and routes clicks into the selection held by UserManager. A query call replaces the
 * users list, the total count and the allLoaded flag. loadNextPage then appends pages from
 * whichever source the last query chose, keyword or department. Each fetch runs on the io
 * scheduler and reports on the main thread through the single disposable field, which is disposed
 * before every new fetch so a stale fetch cannot touch the list. The loading flag turns a second
 * query or page request into a logged no-op until the running fetch ends or cancelQuery runs.
 */
package ak.presenter.impl;

import ak.core.SelectedUserView;

import ak.im.listener.ActivityResultCallback;
import app.im.module.Group;
import app.im.module.PublicUserQueryResult;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.UserManager;
import ak.im.ui.view.contract.AddressBookView;
import app.utils.Logger;
import ak.rx.BaseObserver;
import app.smack.UserQueryResult;

import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AddressBookPresenterImpl implements SelectedUserView {

	/**
	 * Set when any fetch starts and cleared by its callbacks or by cancelQuery; while true, no new
	 * fetch starts.
	 */
	private boolean loading;
	/**
	 * Observer of the one fetch allowed to report; it is replaced by each new fetch after the old
	 * one is disposed.
	 */
	private BaseObserver disposable;
	private String tag = "IAddressBookPresenterImpl";
	private final int pageSize = 20;
	/**
	 * Handed to the view once, in loadGroupMembers, and never reassigned, so every change happens
	 * in place and is followed by notifyDataSetChanged.
	 */
	private List<User> users;
	/**
	 * Server total from the latest first-page query; loadNextPage compares it with users.size() to
	 * decide whether more pages exist.
	 */
	private long totalCount;
	public String groupSimpleName;
	private String queryKeyword;
	/**
	 * Null after a keyword query and set by a department query; it decides which source
	 * loadNextPage pages through.
	 */
	private Long queryDepartmentId;
	private boolean allLoaded;
	private final AddressBookView view;
	/**
	 * Names already in the group, used in select mode to refuse re-adding them; null when there is
	 * no group.
	 */
	private Set<String> groupMemberNames;

	/**
	 * The view gets initAdapter during construction, so it must accept calls before this
	 * constructor returns.
	 */
	public AddressBookPresenterImpl(AddressBookView view, String groupSimpleName){
		this.view = view;
		this.groupSimpleName = groupSimpleName;
		users = new ArrayList<>();
		// groupMemberNames stays null if groupSimpleName is empty or names no group.
		loadGroupMembers();
	}

	/**
	 * 加载群成员以便添加群成员时判断是否重复
	 */
	private void loadGroupMembers(){
		if (!TextUtils.isEmpty(groupSimpleName)) {
			Group group = GroupManager.getInstance().getGroupbySimplename(groupSimpleName);
			if (group != null) {
				groupMemberNames = group.getMemberNamesSet();
			}
		}
		// initAdapter runs even without a group, receiving a null set in that case.
		view.initAdapter(users, groupMemberNames);
	}

	/**
	 * The dialog is shown before the loading check, so a call made while a fetch is running shows
	 * it and leaves the running fetch's callbacks to dismiss it.
	 */
	@Override
	public void queryAddressBook(String keyword, boolean showDialog){
		if (showDialog) {
			view.showQueryingDialog();
		}

		if (loading) {
			Logger.w(tag, "loading address book");
		} else {
			loading = true;
			// Status 1 is reported at the start of every fetch in this class.
			view.setLoadStatus(1, 0L, null);
			if (disposable != null) {
				disposable.dispose();
			}

			// queryKeyword is kept apart from the groupSimpleName field.
			// loadNextPage reuses queryKeyword for the following pages.
			this.queryKeyword = keyword;
			// Clearing the department id makes later loadNextPage calls page by keyword.
			this.queryDepartmentId = null;
			disposable = new BaseObserver<PublicUserQueryResult>(){
				@Override
				public void onComplete(){
					loading = false;
					view.dismissQueryingDialog();
				}

				@Override
				public void onError(Throwable e){
					e.printStackTrace();
					view.dismissQueryingDialog();
					loading = false;
				}

				@Override
				public void onNext(PublicUserQueryResult result){
					loading = false;
					view.dismissQueryingDialog();
					if (result == null) {
						Logger.w(tag, "query result is empty");
					} else {
						totalCount = result.totalCount;
						// users is cleared only here, on a successful reply, so a failed query
						// leaves the previous rows on screen.
						users.clear();
						allLoaded = false;
						view.setTotalUser(totalCount);
						List<User> users1 = result.users;
						if (users1 == null) {
							Logger.w(tag, "users is null");
							view.notifyDataSetChanged();
							// Status 3, carrying the keyword, is reported when a reply arrives
							// without a user list.
							view.setLoadStatus(3, totalCount, keyword);
						} else {
							users.addAll(users1);
							view.notifyDataSetChanged();
							//如果结果没有更多了，就显示没有更多了
							if (users1.size() == totalCount) {
								allLoaded = true;
								view.setLoadStatus(2, totalCount, null);
							}
						}
					}
				}
			};

			Observable.create(new ObservableOnSubscribe<PublicUserQueryResult>(){
				@Override
				public void subscribe(final ObservableEmitter<PublicUserQueryResult> e) throws Exception{
					// Start position 1 requests the first pageSize users.
					PublicUserQueryResult result = UserManager.getInstance().queryPublicUser(queryKeyword, 1, pageSize, true);
					e.onNext(result);
					e.onComplete();
				}
			}).subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(disposable);
		}
	}

	/**
	 * Disposing stops the observer's callbacks, so loading must be cleared here or every later
	 * fetch would be refused.
	 */
	@Override
	public void cancelQuery(){
		if (disposable != null) {
			disposable.dispose();
			loading = false;
		}
	}

	@Override
	public void loadNextPage(){
		Logger.i(tag, "total count is:" + totalCount + ",current size:" + users.size());

		// Example: totalCount 45 with 40 users held fetches again; with 45 held, or allLoaded set,
		// status 2 is reported instead.
		if (totalCount <= users.size() || allLoaded) {
			Logger.w(tag, "load all users do not need load more");
			view.setLoadStatus(2, totalCount, null);
		} else if (loading) {
			Logger.w(tag, "loading next page address book");
		} else {
			loading = true;
			view.setLoadStatus(1, 0L, null);

			if (disposable != null) {
				disposable.dispose();
			}

			disposable = new BaseObserver<PublicUserQueryResult>(){
				@Override
				public void onComplete(){
					view.dismissQueryingDialog();
					loading = false;
				}

				@Override
				public void onError(Throwable e){
					loading = false;
					e.printStackTrace();
					view.dismissQueryingDialog();
				}

				@Override
				public void onNext(PublicUserQueryResult result){
					loading = false;
					if (result == null) {
						Logger.w(tag, "query result is empty");
					} else {
						List<User> users1 = result.users;
						if (users1 == null) {
							Logger.w(tag, "users is null");
						} else {
							view.dismissQueryingDialog();
							users.addAll(users1);
							//如果结果没有更多了，就显示没有更多了
							if (users1.size() == 0) {
								allLoaded = true;
								view.setLoadStatus(2, totalCount, null);
							} else {
								view.notifyDataSetChanged();
							}
						}
					}
				}
			};

			Observable.create(new ObservableOnSubscribe<PublicUserQueryResult>(){
				@Override
				public void subscribe(final ObservableEmitter<PublicUserQueryResult> e) throws Exception{
					// The position passed is the number held plus one, so 21 after 20 users. It is
					// not a page number. After a department query the next page is that department's.
					PublicUserQueryResult result;
					if (queryDepartmentId == null) {
						result = UserManager.getInstance().queryPublicUser(queryKeyword, users.size() + 1, pageSize, true);
					} else {
						// blockingFirst waits for the department page inside this io-thread
						// subscription, so department pages are repackaged as
						// PublicUserQueryResult and reach the same observer type as keyword pages.
						UserQueryResult page = UserManager.getInstance().queryDepartment(queryDepartmentId, users.size() + 1, pageSize, false).blockingFirst();
						result = new PublicUserQueryResult();
						result.users = (List<User>) (List) page.list;
					}
					e.onNext(result);
					e.onComplete();
				}
			}).subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(disposable);
		}
	}

	/**
	 * Disposing the current fetch keeps its callbacks from reaching the view after the screen is
	 * gone.
	 */
	@Override
	public void destroy(){
		if (disposable != null) {
			disposable.dispose();
		}
	}

	/**
	 * position indexes users, the list the adapter shows.
	 */
	@Override
	public void handleItemClickWhenSelectMode(int position){
		User user = users.get(position);
		handleUserClickWhenSelectMode(user);
	}

	@Override
	public void handleItemClickWhenDisplayMode(int position){
		User user = users.get(position);
		view.doSomethingAfterClickUserInDisplayMode(user);
	}

	/**
	 * Looks up by equals first, then by getName, so a different User object for the same account
	 * still maps to its row; -1 when neither matches.
	 */
	@Override
	public int indexOfUser(User user){
		int index = users.indexOf(user);
		if (index == -1) {
			//如果先前找不到，就通过名字再找找
			int size = users.size();
			for (int i = 0; i < size; i++) {
				User user1 = users.get(i);
				if (user1.getName().equals(user.getName())) {
					index = i;
					break;
				}
			}
		}
		return index;
	}

	/**
	 * Toggles a user: a selected user is removed from UserManager's selection and each listener
	 * gets false. An unselected user is not added here; each listener gets the user with true
	 * instead. The logged-in account and existing group members are refused before any listener is
	 * called.
	 */
	@Override
	public void handleUserClickWhenSelectMode(User user){
		int index = indexOfUser(user);
		ArrayList<ActivityResultCallback> callbacks = UserManager.getInstance().getUserSelectListeners();
		if (UserManager.getInstance().isUserSelected(user)) {
			removeSelectedUser(user);
			if (callbacks != null) {
				for (ActivityResultCallback callback : callbacks) {
					callback.callback(user, false);
				}
			}
		} else {
			//如果自己已经在群聊里面了，再添加的时候就过滤掉
			if (AppConfigManager.getInstance().getUsername().equals(user.getName())
					|| (groupMemberNames != null && groupMemberNames.contains(user.getName()))) {
				Logger.w(tag, "user is already in the group.user name:" + user.getName());
				// Returning here also skips refreshViewAfterClickItem, so the row is not redrawn.
				return;
			}
			if (callbacks != null) {
				for (ActivityResultCallback callback : callbacks) {
					callback.callback(user, true);
				}
			}
		}
		// index is -1 when the user is not among the rows shown, which can happen for a click
		// arriving through handleSelectedItemClick.
		view.refreshViewAfterClickItem(index, -1);
	}

	/**
	 * position indexes UserManager's selected list, not users.
	 */
	@Override
	public void handleSelectedItemClick(int position){
		User user = (User) UserManager.getInstance().getSelectedUserList().get(position);
		handleUserClickWhenSelectMode(user);
	}

	@Override
	public void removeSelectedUser(User user){
		UserManager.getInstance().removeSelectedUser(user);
	}

	@Override
	public List<Object> getSelectedUser(){
		return UserManager.getInstance().getSelectedUserList();
	}

	/**
	 * Casts the selected list to User elements and collects each JID in selection order.
	 */
	@Override
	public ArrayList<String> getSelectedUserJidList(){
		ArrayList<String> jidList = new ArrayList<>();
		if (jidList != null) {
			ArrayList<User> users = (ArrayList<User>) (ArrayList) UserManager.getInstance().getSelectedUserList();
			for (User user : users) {
				jidList.add(user.getJID());
			}
		}
		return jidList;
	}

	/**
	 * Works like queryAddressBook for one department. It sets queryDepartmentId so that
	 * loadNextPage pages that department, and it leaves queryKeyword unchanged. Unlike the keyword
	 * path it does not call setTotalUser, and it reports status 2 without setting allLoaded.
	 */
	@Override
	public void queryDepartment(final long departmentId, boolean showDialog){
		if (showDialog) {
			view.showQueryingDialog();
		}

		if (loading) {
			Logger.w(tag, "loading address book");
		} else {
			loading = true;
			view.setLoadStatus(1, 0L, null);
			if (disposable != null) {
				disposable.dispose();
			}

			this.queryDepartmentId = departmentId;
			disposable = new BaseObserver<UserQueryResult>(){
				@Override
				public void onComplete(){
					loading = false;
					view.dismissQueryingDialog();
				}

				@Override
				public void onError(Throwable e){
					e.printStackTrace();
					view.dismissQueryingDialog();
					loading = false;
				}

				@Override
				public void onNext(UserQueryResult result){
					loading = false;
					view.dismissQueryingDialog();
					if (result == null) {
						Logger.w(tag, "query result is empty");
					} else {
						totalCount = result.getTotalCount();
						users.clear();
						allLoaded = false;
						List<Object> users1 = result.list;
						if (users1 == null) {
							Logger.w(tag, "users is null");
							view.notifyDataSetChanged();
							// The department id is turned into a string for the status-3 report.
							view.setLoadStatus(3, totalCount, departmentId + "");
						} else {
							users1.size();
							for (Object user : users1) {
								users.add((User) user);
							}
							view.notifyDataSetChanged();
							//如果结果没有更多了，就显示没有更多了
							if (users1.size() == totalCount) {
								view.setLoadStatus(2, totalCount, null);
							}
						}
					}
				}
			};

			// queryDepartment already returns an observable, so no Observable.create wrapper is
			// needed here.
			UserManager.getInstance().queryDepartment(departmentId, 1, pageSize, false)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(disposable);
		}
	}
}
