/*
 * Hosts a tabbed pager for finding public users and, when no purpose is passed in, public groups,
 * gated by the public privacy switch. On each resume, switchView checks that switch. While it is
 * off, a confirm dialog offers to turn it on through the presenter and any loaded pager is hidden.
 * Once it is on, the fragments are built the first time and the pager is shown afterwards. Tab
 * clicks and page changes both go through selectTab, which updates the title and tab icons only
 * when the index changes.
 */
package ak.im.ui.activity;

import app.im.R;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.ui.view.NonSwipeableViewPager;
import app.im.ui.view.TabsAdapter;
import ak.im.ui.view.contract.PrivacySwitchView;
import app.utils.Logger;
import ak.core.PrivacySettingView;
import ak.presenter.impl.PrivacySwitchPresenterImpl;
import ak.view.ConfirmDialog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AddressBookActivity extends SwipeBackActivity implements PrivacySwitchView {
	private boolean initialized;//界面展示逻辑是否已初始化
	private TextView backTxt = null;

	private NonSwipeableViewPager viewPager;
	private TabsAdapter tabsAdapter;//ViewPager的适配器
	private PublicGroupFragment publicGroupFragment;//加入群组界面
	/**
	 * Shown in the first tab's title, but only the next time that title is set. Calling the setter
	 * alone doesn't update the screen.
	 */
	private long totalUsers;//公开通讯录上用户总数
	private long totalGroups;//加入的公开群组总数

	private ConfirmDialog hintDialog;

	private Fragment currentFragment;

	private int currentIndex;

	private PrivacySettingView presenter;

	public TextView getmBackTxt() {
		return backTxt;
	}

	public int getmCurrentIndex() {
		return currentIndex;
	}

	public void setmCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	public void setmTotalGroups(long totalGroups) {
		this.totalGroups = totalGroups;
	}

	public void setmTotalUsers(long totalUsers) {

		this.totalUsers = totalUsers;
	}

	public long getmTotalGroups() {
		return this.totalGroups;
	}

	public long getmTotalUsers() {
		return totalUsers;
	}

	private ImageView addressBookTab;
	private ImageView publicGroupTab;
	private View tabLayout;
    private boolean fragmentsLoaded;

	// 上次选中的tab下标
    private int lastIndex = -1;
    private String purpose;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Any failure while building the screen is logged and the activity closes instead of
    	// staying half built.
    	try{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
    		super.onCreate(savedInstanceState);
    		super.setContentView(R.layout.enterprise_address_book_activity);
    		initViews();
    	}catch (Exception e){
    		Logger.i("AddressBookActivity"," onCreate");
    		e.printStackTrace();
    		finish();
    	}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The switch is rechecked each time the screen returns to the foreground.
		switchView();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initViews() {
		presenter = new PrivacySwitchPresenterImpl(this);
		tabLayout = findViewById(R.id.enterprise_address_book_navigation_tab_layout);
		addressBookTab = (ImageView) findViewById(R.id.tab_address_book_tv);
		publicGroupTab = (ImageView) findViewById(R.id.tab_public_group_tv);
		addressBookTab.setOnClickListener(v -> selectTab(0));
		publicGroupTab.setOnClickListener(v -> selectTab(1));
		backTxt = (TextView) findViewById(R.id.title_back_btn);
		// Placeholder title until a tab is selected, when setTitleByCurentFragment replaces it.
		backTxt.setText(getString(R.string.enterprise_address_book));
		backTxt.setOnClickListener(v -> finish());
		updateTitleStyle();
		if (!initialized)
			initialized = true;
	}

	private void loadFragments() {
		// Set first so later switchView calls only toggle visibility instead of building the pager
		// again.
		fragmentsLoaded = true;
		ArrayList<Fragment> fragments = new ArrayList<>();
		String simplename = null;
		Intent intent = getIntent();
		if (intent != null) {
			purpose = intent.getStringExtra("purpose");
			simplename = intent.getStringExtra("group_simplename");
		}
		currentFragment = new AddressBookFragment();
		((AddressBookFragment) currentFragment).mode = purpose;
		((AddressBookFragment) currentFragment).ownerJid = simplename;
		fragments.add(currentFragment);
		// With a purpose set, only the address book page exists and the tab bar keeps its layout
		// visibility.
		if (TextUtils.isEmpty(purpose)) {
			publicGroupFragment = new PublicGroupFragment();
			fragments.add(publicGroupFragment);
			tabLayout.setVisibility(View.VISIBLE);
		}

		viewPager = (NonSwipeableViewPager) super.findViewById(R.id.viewpager_layout);
		tabsAdapter = new TabsAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(tabsAdapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// Selecting page 0 here sets the first title and tab icons.
		selectTab(0);
	}

	/**
	 * 选择某个tab
	 * 
	 * @param id tab的序号
	 */
	private void selectTab(int id) {
		// Before the fragments are loaded, tab clicks do nothing.
		if (viewPager == null) {
			Logger.w("AddressBookActivity", "mlayout is null") ;
			return;
		}

		viewPager.setCurrentItem(id);
		doChange(lastIndex, id);

		lastIndex = id;
	}

	public void doChange(int position, int id) {
		// Comparing with the previous index keeps a repeated selection of the same tab from
		// redoing the title.
		if (position != id) {
			setTitleByCurentFragment(id);
		}
	}

	//set title color
	private void updateTitleStyle() {
		View titleLayout = findViewById(R.id.main_head);
		if (AKeyManager.isSecurity()) {
			titleLayout.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
			backTxt.setBackgroundResource(R.drawable.sec_title_selector);
		} else {
			titleLayout.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
			backTxt.setBackgroundResource(R.drawable.unsec_title_selector);
		}
	}

	@Override
	protected void onDestroy() {
		if (initialized) {
		}
		presenter.destroy();
		super.onDestroy();
	}

	// 显示提示关闭/打开发现功能的对话框
	@Override
	public void showHintDialog() {
		// A single dialog is reused across resumes and only its texts and buttons are set again.
		if (hintDialog == null) {
			hintDialog = new ConfirmDialog(this);
		}
		hintDialog.setTitle(R.string.allow_explore_and_find);
		hintDialog.setMessage(getString(R.string.explore_hint));
		// Declining closes the screen. Agreeing asks the presenter to open the publicSwitch
		// setting.
		hintDialog.setNegativeButton(getString(R.string.cancel), (v) -> finish())
				.setPositiveButton(getString(R.string.agree), (v) -> {
					presenter.openPrivatePrivacySwitch("publicSwitch");
				}).show();
	}

	@Override
	public void dimissHintDialog() {
		if (hintDialog != null)
			hintDialog.dismiss();
	}

	@Override
	public void showToastMessage(String cause) {
		showToast(cause);
	}

	@Override
	public void switchView() {
		// While the switch is off, the pager is hidden if already loaded. It is shown again
		// when the switch is on.
		if (!AppConfigManager.getInstance().getPublicSwitch()) {
			showHintDialog();
			if (fragmentsLoaded && viewPager != null)
				viewPager.setVisibility(View.GONE);
		} else {
			dimissHintDialog();
			if (!fragmentsLoaded)
				loadFragments();
			else if (viewPager != null)
				viewPager.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 设置当前显示界面的标题栏
	 * 
	 * @param id 当前界面的序号
	 */
	public void setTitleByCurentFragment(int id) {
		// The stored index is updated even for ids outside 0 and 1, which change neither the title
		// nor the icons. For example, with id 0 and totalUsers 12 the title becomes the find-users
		// text followed by ( 12 ).
		currentIndex = id;
		switch (id) {
		case 0:
			// 显示"找有趣的人"
			String username = getString(R.string.find_funny_guy);
			if (totalUsers > 0)
				backTxt.setText(username + " ( " + totalUsers + " )");
			else
				backTxt.setText(username);
			break;

		case 1:
			// 显示"找有趣的群"
			String groupname = getString(R.string.find_funny_group);
			if (totalGroups > 0)
				backTxt.setText(groupname + " ( " + totalGroups + " )");
			else
				backTxt.setText(groupname);
			break;
		default:
			break;
		}
		// 设置左右tab的选中图标
		switch (id) {
		// The selected tab shows its 2 icon and the other tab its 1 icon.
		case 0:
			addressBookTab.setImageResource(R.drawable.public_user_2);
			publicGroupTab.setImageResource(R.drawable.public_group_1);
			break;
		case 1:
			addressBookTab.setImageResource(R.drawable.public_user_1);
			publicGroupTab.setImageResource(R.drawable.public_group_2);
			break;
		default:
			break;
		}
	}
}
