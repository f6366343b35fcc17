/*
 * Builds an organisation tree for the view as one flat items list that mixes Organization nodes
 * and User rows. This class only clears items; rows reach it through the view's fillData and
 * fillDataInSearchMode. queryDepartment loads a department's first page, loadNextPage later pages
 * of one, and queryAddressBook runs a keyword search through loadAddressPage. All of them share
 * one disposable observer and the loading flag, so a new fetch is skipped while one runs. The
 * counting helpers walk items by position and stop at sibling nodes, so they depend on the order
 * of items.
 */
package ak.presenter.impl;

import util.EmptyStrings;
import ak.core.AddressBookView;

import app.im.R;
import app.im.module.Organization;
import app.im.module.PublicUserQueryResult;
import app.im.module.User;
import app.im.sdk.manager.UserManager;
import ak.im.ui.view.contract.OrgAddressBookView;
import app.utils.Logger;
import ak.rx.BaseObserver;
import app.smack.UserQueryResult;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class OrgAddressBookPresenterImpl implements AddressBookView {

	private boolean loading;
	private BaseObserver disposable;
	private String tag = "IAddressBookOrgArchPresenterImpl";
	private final int pageSize = 20;
	/**
	 * Passed to the view in setupAdapter and never reassigned, so clearing it here clears the
	 * adapter's data.
	 */
	private List<Object> items;
	private long totalCount;
	public String keyword;
	private long currentDepartmentId;
	private final OrgAddressBookView view;

	public OrgAddressBookPresenterImpl(OrgAddressBookView view){
		this.view = view;
		items = new ArrayList<Object>();
		setupAdapter();
	}

	private void setupAdapter(){
		view.initAdapter(items);
	}

	/**
	 * departmentId 0 acts as the root: it resets the total, clears items and refreshes the view
	 * before filling. Other ids keep the existing rows and add the department's users to the tree.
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
			if (disposable != null) {
				disposable.dispose();
			}
			currentDepartmentId = departmentId;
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
					view.showToast(R.string.load_err_try_later);
					loading = false;
				}

				@Override
				public void onNext(UserQueryResult result){
					loading = false;
					view.dismissQueryingDialog();
					if (result == null) {
						Logger.w(tag, "query result is empty");
					} else {
						if (departmentId == 0) {
							totalCount = result.getTotalCount();
							view.setTotalUser(totalCount);
							items.clear();
							view.notifyDataSetChanged();
						}
						List<Object> users = result.list;
						if (users != null) {
							// The id is turned into a string key for fillData.
							view.fillData(departmentId + EmptyStrings.getEmptyString(), users);
						}
					}
				}
			};

			Observable<UserQueryResult> result;
			if (departmentId <= 0) {
				result = UserManager.getInstance().queryDepartment(currentDepartmentId, 1, pageSize, true);
			} else {
				result = UserManager.getInstance().queryDepartment(currentDepartmentId, 1, pageSize, false);
			}

			result.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(disposable);
		}
	}

	/**
	 * The keyword is stored first because loadAddressPage's io-thread subscription reads the
	 * field, not a parameter; page 0 is requested.
	 */
	@Override
	public void queryAddressBook(String keyword, boolean showDialog){
		this.keyword = keyword;
		loadAddressPage(0, showDialog, true);
	}

	@Override
	public void loadAddressPage(int page, boolean showDialog, final boolean isSearchByKeyword){
		if (showDialog) {
			view.showQueryingDialog();
		}

		if (loading) {
			Logger.w(tag, "loading address book");
		} else {
			loading = true;
			if (disposable != null) {
				disposable.dispose();
			}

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
					view.showToast(R.string.load_err_try_later);
					view.setLoadStatus(3, null, 16842960L);
					loading = false;
				}

				@Override
				public void onNext(PublicUserQueryResult result){
					loading = false;
					view.dismissQueryingDialog();
					totalCount = result.totalCount;
					List<User> users = result.users;
					// A keyword search clears items before the new users arrive; with
					// isSearchByKeyword false the existing rows stay.
					if (isSearchByKeyword) {
						items.clear();
						view.notifyDataSetChanged();
					}

					if (users != null) {
						view.fillDataInSearchMode(keyword, users);
					}
				}
			};

			Observable.create(new ObservableOnSubscribe<PublicUserQueryResult>(){
				@Override
				public void subscribe(final ObservableEmitter<PublicUserQueryResult> e) throws Exception{
					PublicUserQueryResult result = UserManager.getInstance().queryPublicUser(keyword, page, pageSize, true);
					e.onNext(result);
					e.onComplete();
				}
			}).subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(disposable);
		}
	}

	@Override
	public void cancelQuery(){
		if (disposable != null) {
			disposable.dispose();
			loading = false;
		}
	}

	/**
	 * With firstNodeIndex 0 and a null node, every item counts. Otherwise the walk starts at
	 * firstNodeIndex and counts users whose department, as a string, equals node.id. It stops at a
	 * user of node's parent department or at a node sharing node's parent. Example: items [Org A,
	 * u1(A), u2(A), Org B] with A and B siblings gives 2 from index 1, but 0 from index 0, because
	 * A itself stops the walk.
	 */
	@Override
	public int getChildUserCount(int firstNodeIndex, Organization node){
		if (firstNodeIndex != 0 || node != null) {
			int i = firstNodeIndex;
			int count = 0;
			while (i < items.size()) {
				Object o = items.get(i);
				if (o instanceof User) {
					User user = (User) o;
					if ((user.getmDepartment() + EmptyStrings.getEmptyString()).equals(node.id)) {
						count++;
					} else if ((user.getmDepartment() + EmptyStrings.getEmptyString()).equals(node.parentId)) {
						break;
					}
				} else if (o instanceof Organization) {
					Organization node1 = (Organization) o;
					if (node1.getmParentId().equals(node.getmParentId())) {
						break;
					}
				}
				i++;
			}
			return count;
		} else {
			return items.size();
		}
	}

	@Override
	public void destroy(){
		if (disposable != null) {
			disposable.dispose();
		}
	}

	/**
	 * Counts every User in items across all departments; loadNextPage compares it with totalCount.
	 */
	private long countUsers(){
		long count = 0;
		if (items != null) {
			for (Object o : items) {
				if (o instanceof User) {
					count++;
				}
			}
		}

		return count;
	}

	/**
	 * Falls back to matching getmId when equals fails, so a newly built node for the same
	 * department still finds its row; -1 when neither matches.
	 */
	@Override
	public int getOrgPosition(Organization node){
		int index = items.indexOf(node);
		if (index == -1) {
			//如果先前找不到，就通过新node的id再找找
			for (Object o : items) {
				if (o instanceof Organization) {
					Organization n = (Organization) o;
					if (n.getmId().equals(node.getmId())) {
						index = items.indexOf(o);
						break;
					}
				}
			}
		}
		return index;
	}

	/**
	 * The guard compares totalCount, last set by a root department query or keyword search, with
	 * the users in the whole tree, not only departmentId's. currentPage goes to queryDepartment
	 * unchanged as its position argument.
	 */
	@Override
	public void loadNextPage(final long departmentId, int currentPage){
		Logger.i(tag, "total count is:" + totalCount + ",current size:" + items.size());

		if (totalCount <= countUsers()) {
			Logger.w(tag, "load all users do not need load more");
			view.setLoadStatus(2, null, departmentId);
		} else if (loading) {
			Logger.w(tag, "loading next page address book");
		} else {
			loading = true;
			if (disposable != null) {
				disposable.dispose();
			}

			disposable = new BaseObserver<UserQueryResult>(){
				@Override
				public void onComplete(){
					view.dismissQueryingDialog();
					loading = false;
				}

				@Override
				public void onError(Throwable e){
					loading = false;
					e.printStackTrace();
					view.showToast(R.string.load_err_try_later);
					view.dismissQueryingDialog();
					view.setLoadStatus(3, null, departmentId);
				}

				@Override
				public void onNext(UserQueryResult result){
					loading = false;
					List<Object> users = result.list;
					view.dismissQueryingDialog();
					view.fillData(departmentId + EmptyStrings.getEmptyString(), users);
				}
			};

			UserManager.getInstance().queryDepartment(departmentId, currentPage, pageSize, false)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(disposable);
		}

	}

	@Override
	public long getTotalUserCount(){
		return totalCount;
	}

	/**
	 * Counts users from the end of items back to the last Organization. Example: [Org A, u1, u2,
	 * u3] gives 3, and a list ending in an Organization gives 0.
	 */
	@Override
	public int getNoOrgUserCount(){
		int count = 0;
		if (items != null) {
			for (int i = items.size() - 1; i >= 0; i--) {
				Object o = items.get(i);
				if (o instanceof User) {
					count++;
				} else if (o instanceof Organization) {
					break;
				}
			}
		}
		return count;
	}
}
