/*
 * An enterprise organization tree shown as an expandable flat list in a RecyclerView, with a
 * search box that switches it to flat user results. The list mixes User rows, Organization rows
 * and LoadStatusItem rows, and a status row acts as a "load more" trigger for the node above it.
 * The presenter builds the adapter through initAdapter. It then calls fillData: id "0" appends
 * rows at the root level, and any other id inserts user rows under that organization node. The
 * static displayMode decides whether tapping a status row pages within a department (3) or through
 * search results (7).
 */
package ak.im.ui.activity;

import util.EmptyStrings;
import app.im.R;
import app.im.module.LoadStatusItem;
import app.im.module.Organization;
import app.im.module.User;
import app.im.sdk.manager.EnterpriseManager;
import app.im.ui.view.AddressOrgAdapter;
import app.im.ui.view.ProgressDialog2;
import ak.im.ui.view.contract.OrgAddressBookView;
import app.utils.Logger;
import ak.core.AddressBookView;
import ak.presenter.impl.OrgAddressBookPresenterImpl;
import ak.rx.BaseObserver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AddressBookOrgArchFragment extends BaseFragment implements OrgAddressBookView
{
	private Activity hostActivity = null;
	private EditText searchEdit = null;
	private RecyclerView recyclerView = null;
	private AddressOrgAdapter orgAdapter = null;
	// 3: browsing the org tree, 7: search results
	public static int displayMode = 3;
	private AddressBookView orgPresenter = null;
	private ProgressDialog2 queryingDialog;
	private BaseObserver<CharSequence> searchTextObserver;

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		hostActivity = getActivity();
		rootView = inflater.inflate(R.layout.fragment_address_book_org_arch, container, false);
		initViews(rootView);
		return rootView;
	}

	@Override public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
	}

	private View rootView;

	private void initViews(View view)
	{
		recyclerView = (RecyclerView) view.findViewById(R.id.address_book_listview);
		searchEdit = (EditText) view.findViewById(R.id.search_enterprise_address_book);
		// Any non-empty trimmed text, even one character, searches and switches to mode 7. Empty
		// text switches back to mode 3 and reloads the root department 0. throttleLast passes only
		// the latest text at the end of each 737 ms window.
		searchTextObserver = new BaseObserver<CharSequence>() {
			@Override public void onNext(CharSequence charSequence) {
				String key = null;
				if (charSequence != null)
					key = charSequence.toString().trim();
				if (!TextUtils.isEmpty(key)) {
					orgPresenter.queryAddressBook(key, false);
					AddressBookOrgArchFragment.displayMode = 7;
				} else {
					AddressBookOrgArchFragment.displayMode = 3;
					orgPresenter.queryDepartment(0, false);
				}
			}

			@Override public void onError(Throwable e) {

			}

			@Override public void onComplete() {

			}
		};
		RxTextView.textChanges(searchEdit).throttleLast(737, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
				.subscribe(searchTextObserver);
		// Unlike the typed search, Enter needs at least two characters and leaves displayMode
		// unchanged.
		searchEdit.setOnKeyListener((v, keyCode, event) ->{
						if (event.getAction() == KeyEvent.ACTION_DOWN)
						{
							if (keyCode == KeyEvent.KEYCODE_ENTER)
							{
								String key = searchEdit.getText().toString().trim();
								if (!TextUtils.isEmpty(key) && key.length() >= 2)
								{
									orgPresenter.queryAddressBook(key, false);
								}
							}
						}
						return false;
					});
		// The presenter is created before the first query, and the root department 0 is requested
		// straight away.
		orgPresenter = new OrgAddressBookPresenterImpl(this);
		orgPresenter.queryDepartment(0, false);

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
							Logger.i("AddressBookFragment", "cancel querying address book");
							//拉取数据中点击取消按钮
							orgPresenter.cancelQuery();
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

	@Override public void notifyDataSetChanged()
	{
		if (orgAdapter != null)
			orgAdapter.notifyDataSetChanged();
	}

	/**
	 * Time of the last accepted row click. Any row tapped within 1000 ms of it is ignored.
	 */
	long lastClickTime;

	/**
	 * Builds the adapter once. The click handler finds the tapped row's data object from the tag
	 * of its first child view found among contact_name_txt, name and tv_status, checked in that
	 * order.
	 */
	@Override public void initAdapter(List<Object> datas)
	{
		if (orgAdapter == null)
		{
			orgAdapter = new AddressOrgAdapter(hostActivity, datas, false);
			orgAdapter.setOnClickListener(view ->{
							long timeInMillis = System.currentTimeMillis();
							if (timeInMillis - lastClickTime < 1000)
							{
								return;
							}
							lastClickTime = timeInMillis;
							View vNameTxt = view.findViewById(R.id.contact_name_txt);
							if (vNameTxt == null)
								vNameTxt = view.findViewById(R.id.name);
							if(vNameTxt == null)
								vNameTxt = view.findViewById(R.id.tv_status);
							if (vNameTxt == null)
							{
								Logger.w("AddressBookFragment", "child view still is null do not continue");
								return;
							}
							Object obj = vNameTxt.getTag();
							Intent intent = new Intent();
							if (obj instanceof User)
							{
								intent.putExtra("aim_user", ((User) obj).getJID());
								intent.setClass(hostActivity, UserInfoActivity.class);
								hostActivity.startActivity(intent);
							}
							else if (obj instanceof Organization)
							{ //处理组织节点，加载下级成员和组织
								Organization org = (Organization) obj;
								boolean expanded = org.isExpanded();
								// Collapsing only clears the flag and lets the adapter close the
								// node's rows, with no query.
								if (expanded)
								{
									org.setExpanded(false);
									orgAdapter.closeOrgNode(org.id);
								}
								else
								{//查询出组织下面的成员
									// Expanding inserts the direct child organizations just below
									// the node, then queries the node's users, which arrive
									// through fillData. For a node at position 4 with two child
									// organizations, the children go in at positions 5 and 6. A
									// position of -1 means the node is not in the list, and the
									// handler returns before changing its state.
									List<Object> organizations;
									int orgPosition = orgPresenter.getOrgPosition(org);
									if (orgPosition == -1)
									{
										Logger.w("AddressBookFragment", "illegal p");
										return;
									}
									org.setExpanded(true);
									orgAdapter.notifyItemChanged(orgPosition);
									ArrayList<String> childIds = org.getChildIds();
									organizations = new ArrayList<>(childIds.size());
									for (String childId : childIds)
									{
										Organization child = EnterpriseManager.getInstance().getOrganizationById(childId);
										child.setExpanded(false);
										organizations.add(child);
									}
									orgPosition++;
									orgAdapter.insertData(organizations, orgPosition);
									orgPresenter.queryDepartment(Long.parseLong(org.id), false);
								}
							}
							else if (obj instanceof LoadStatusItem)
							{
								LoadStatusItem item = (LoadStatusItem) obj;
								// Status 0 or 3 triggers a further load, and any other status is
								// only logged. The next page starts one past the users already
								// shown under the node, or past the users with no organization for
								// id "0". With 20 users shown, loading starts at 21.
								if (item.getStatus() == 3 ||
										item.getStatus() == 0)
								{//处理加载更多
									String id = item.getId();
									int userCount = 0;
									if ("0".equals(id))
									{
										userCount = orgPresenter.getNoOrgUserCount();
									}
									else
									{
										Organization organization = EnterpriseManager.getInstance().getOrganizationById(id);
										int p = orgPresenter.getOrgPosition(organization);
										userCount = orgPresenter.getChildUserCount(p + 1, organization);
									}
									if (displayMode == 3)
										orgPresenter.loadNextPage(Long.parseLong(item.getId()), userCount + 1);
									else if (displayMode == 7)
										orgPresenter.loadAddressPage(userCount + 1, false, false);
								}
								else
								{
									Logger.w("AddressBookFragment", "other status do not load more" + item.getStatus());
								}
							}
						});
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(orgAdapter);
			RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(hostActivity);
			recyclerView.setLayoutManager(layoutManager);
		}
	}

	/**
	 * Builds the status row for a parent organization, using its id and level + 1, or for the root
	 * ("0", level 0) when parentId is 0 or less. It then hands the row to the adapter. orgId is
	 * not used.
	 */
	@Override public void setLoadStatus(int status, String orgId, long parentId)
	{
		Organization organization = null;
		LoadStatusItem item;
		if (parentId > 0)
		{
			organization = EnterpriseManager.getInstance().getOrganizationById(parentId + EmptyStrings.getEmptyString());
			item = LoadStatusItem.getLoadStatus(organization.getmId(),organization.getLevel() + 1);
		}
		else
		{
			item = LoadStatusItem.getLoadStatus("0",0);
		}
		item.setStatus(status);
		orgAdapter.updateLoadStatus(item,organization);
	}

	@Override public void onDestroy()
	{
		super.onDestroy();
		orgPresenter.destroy();
		if(searchTextObserver!=null&&!searchTextObserver.isDisposed())
			searchTextObserver.dispose();
	}

	/**
	 * Stores the total on the host activity. The title is refreshed only while tab index 0 is the
	 * one showing.
	 */
	@Override public void setTotalUser(long total)
	{
		AddressBookActivity activity = (AddressBookActivity) getActivity();
		if (activity != null)
		{
			activity.setmTotalUsers(total);
			if (activity.getmCurrentIndex() == 0)
			{
				activity.setTitleByCurentFragment(0);
			}
		}
	}

	/**
	 * fill data after query org department data
	 */
	@Override public void fillData(String id, List<Object> data)
	{
		// Root fill. If the list is empty, the rows go in with a trailing status row of status 0,
		// which is appended to the caller's list. Otherwise the existing trailing status row
		// becomes 2 when nothing new came back, or 0 otherwise, and the new rows go in just before
		// it.
		if ("0".equals(id))
		{
			int len = orgAdapter.getItemCount();
			if (len == 0)
			{
				LoadStatusItem load = LoadStatusItem.getLoadStatus("0",0);
				load.setStatus(0);
				data.add(load);
				orgAdapter.insertData(data, len);
			}
			else
			{
				Object status = orgAdapter.getObject(len - 1);
				if (status instanceof LoadStatusItem)
				{
					if (data.size() == 0)
						((LoadStatusItem) status).setStatus(2);
					else
						((LoadStatusItem) status).setStatus(0);
					orgAdapter.notifyItemChanged(len - 1);
				}
				orgAdapter.insertData(data, len - 1);
			}
			// len is the count before insertion, and it or data includes one status row, so len +
			// data.size() - 1 is the number of users shown. With 20 users plus the status row (len
			// 21), 5 new users and a total of 25: 21 + 5 - 1 = 25, so the row becomes complete
			// (2).
			if (orgPresenter.getTotalUserCount() == len + data.size() - 1)
			{
				Object status = orgAdapter.getObject(orgAdapter.getItemCount() - 1);
				if (status instanceof LoadStatusItem)
				{
					((LoadStatusItem) status).setStatus(2);
					orgAdapter.notifyItemChanged(orgAdapter.getItemCount() - 1);
				}
			}
		}
		else
		{
			// Node fill. Marks the organization expanded and refreshes its row, then finds where
			// its rows end. A status row is kept after the new users only while org.count differs
			// from subCount + count + data.size(). With org.count 30, subCount 0, 20 users shown
			// and 10 new, 30 = 0 + 20 + 10, so no status row is added.
			Organization org = EnterpriseManager.getInstance().getOrganizationById(id);
			org.setExpanded(true);
			int position = orgAdapter.getOrgPosition(org);
			orgAdapter.notifyItemChanged(position);
			int orgChildCountExceptForUser = orgAdapter.getOrgNodeDirectChildCount(position + 1, org);
			int count = orgPresenter.getChildUserCount(position + 1, org);
			int cCount = org.getChildIds().size();
			int subCount = EnterpriseManager.getInstance().getOrgNodeChildCountExceptForDirectChild(org);
			// Moves position to the node's trailing status row if it has one. If found, that row is
			// removed and the new rows go in its place.
			position = position + (orgChildCountExceptForUser - cCount);
			Object lastChild = orgAdapter.getObject(position);
			boolean isStatus = lastChild instanceof LoadStatusItem;
			Logger.i("AddressBookFragment", "check some count,c-c:" + orgChildCountExceptForUser + ",c-u-c:" + count + ",c-o-c:" + cCount + ",pure count:" + subCount + ",org-c:" + org.count + ",data-s:" + data.size() + ",is status:" + isStatus);
			if (isStatus)
			{
				// The old status row is removed, and position steps back so the insert still lands
				// where that row was.
				orgAdapter.remove(position);
				position--;
				if (org.count != subCount + count + data.size())
				{
					((LoadStatusItem) lastChild).setStatus(0);
					data.add(lastChild);
				}
			}
			else
			{
				if (org.count != subCount + count + data.size())
				{
					LoadStatusItem item = LoadStatusItem.getLoadStatus(id,org.getLevel() + 1);
					item.setStatus(0);
					data.add(item);
				}
			}
			// Rows, including any status row appended to data, go in right after position.
			orgAdapter.insertData(data, position + 1);
		}
	}

	@Override public void fillDataInSearchMode(String text, List<User> users)
	{
		// Search results use adapter mode 1 and reuse the root fill path. The users are copied
		// into a new list, so the status row fillData appends does not touch the caller's list.
		// text is not used.
		orgAdapter.setMode(1);
		fillData("0", new ArrayList(users));
	}
}
