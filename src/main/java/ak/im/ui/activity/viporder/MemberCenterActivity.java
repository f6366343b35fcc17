/*
 * Shows the member centre: the user's avatar, name, id and VIP status, three buttons that start
 * the buy flow with a purpose, and a two-page pager comparing VIP and ordinary members.
 * refreshUserInfo runs on each resume so the status follows purchases made elsewhere. The VIP
 * level decides whether the open button or the pay buttons are shown. Page changes from header
 * taps and from the pager both go through selectPage, which keeps currentPage and the indicator
 * lines in step via doChange. A guide overlay is shown on the first entry of each day and slides
 * away on an upward swipe.
 */
package ak.im.ui.activity.viporder;

import ak.im.ui.activity.OldActivity;
import app.im.R;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.AvatarManager;
import app.im.sdk.manager.UserManager;
import app.im.ui.view.NonSwipeableViewPager;
import app.im.ui.view.TabsAdapter;
import app.utils.AKeyChatUtils;
import app.utils.DateUtils;
import app.utils.Logger;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;

/**
 * Implements OnTouchListener only to receive touches on the guide overlay.
 */
public class MemberCenterActivity extends OldActivity implements View.OnTouchListener {
    private User user;

    private TextView titleView = null;
    private ImageView avatarView = null;
    private ImageView vipLogoView = null;
    private TextView nameView = null;
    private TextView openStatusView = null;
    private TextView asimIdView = null;
    private TextView deadlineView = null;
    private View openVipLayout = null;
    private Button openVipButton = null;
    private View vipPayLayout = null;
    private Button buyForFriendButton = null;
    private Button buyForMyselfButton = null;
    private View compareVipLayout = null;
    private View compareOrdinaryLayout = null;
    private ImageView vipMemberLine = null;
    private ImageView ordinaryMemberLine = null;
    private ImageView vipGuideImage = null;
    private View guideLayout = null;

    private NonSwipeableViewPager viewPager;
    private TabsAdapter tabsAdapter;

    private VipMemberFragment vipFragment;
    private OrdinaryMemberFragment ordinaryFragment;
    /**
     * Index of the page last handled by selectPage. It starts at -1 so the first call differs from
     * any page and sets the indicator.
     */
    private int currentPage = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // initViews runs inside the try, so any exception while finding or wiring views is logged
        // and ends the screen.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.member_center_activity);
            initViews();
        } catch (Exception e) {
            Logger.w("MemberCenterActivity", "MemberCenterActivity onCreate");
            e.printStackTrace();
            finish();
        }

    }

    private SharedPreferences prefs;
    private boolean showGuide;
    /**
     * Touch state for the guide swipe: the y at press, the latest y, their difference, and whether
     * the current gesture can still hide the guide.
     */
    private float downY;
    private float moveY;
    private float deltaY;
    private boolean touching;

    private void initViews() {
        showGuide = getIntent().getBooleanExtra("notShowGuide", true);

        /**
         * 引导图按天每天只在首次进入会员中心时显示一次
         */
        prefs = getSharedPreferences("simple_data", 0);
        // The last entry day is kept in private preferences (mode 0) under a fixed key. The guide
        // shows only when today's day string, as DateUtils.getDay formats it, differs from the
        // stored one.
        String lastDay = prefs.getString("simple_data_enter_member_center_day_key", "");
        String today = DateUtils.getDay(System.currentTimeMillis());
        Logger.i("MemberCenterActivity", "last enter day:" + lastDay + ",current day:" + today);
        showGuide = today.equals(lastDay) ? false : true;

        if (showGuide) {
            guideLayout = findViewById(R.id.guide_layout
            );
            vipGuideImage = (ImageView) findViewById(R.id.vip_guide_image
            );

            // The day is written with a synchronous commit as soon as the guide is shown, not when
            // it is dismissed, so leaving without swiping still counts as seen for today.
            guideLayout.setVisibility(View.VISIBLE);
            guideLayout.setOnTouchListener(this);
            //更新每天进入会员中心的日期
            prefs.edit().putString("simple_data_enter_member_center_day_key", today).commit();
        }

        titleView = (TextView) findViewById(R.id.title_back_tv
        );
        titleView.setOnClickListener(view -> finish());
        avatarView = (ImageView) findViewById(R.id.vip_avatar
        );
        vipLogoView = (ImageView) findViewById(R.id.vip_logo_img
        );
        nameView = (TextView) findViewById(R.id.vip_name_txt
        );
        openStatusView = (TextView) findViewById(R.id.vip_open_status_txt
        );
        asimIdView = (TextView) findViewById(R.id.vip_asimid_txt
        );
        deadlineView = (TextView) findViewById(R.id.vip_deadline_txt
        );

        openVipLayout = findViewById(R.id.open_vip_layout
        );
        openVipButton = (Button) findViewById(R.id.open_to_be_vip_btn
        );
        // The three purpose strings are the ones BuyVipActivity checks. Activation comes from the
        // layout shown to non-VIP users; code purchase and renewal come from the pay layout shown
        // to VIP users.
        openVipButton.setOnClickListener(view -> AKeyChatUtils.startBuyVipActivity(this, "activate_vip_member"));

        vipPayLayout = findViewById(R.id.vip_pay_layout
        );
        buyForFriendButton = (Button) findViewById(R.id.buy_for_friend_btn
        );
        buyForFriendButton.setOnClickListener(view -> AKeyChatUtils.startBuyVipActivity(this, "buy_activation_code"));
        buyForMyselfButton = (Button) findViewById(R.id.buy_for_myself_btn
        );
        buyForMyselfButton.setOnClickListener(view -> AKeyChatUtils.startBuyVipActivity(this, "vip_renew"));

        compareVipLayout = findViewById(R.id.compare_vip_member_layout
        );
        // Header taps select a page: index 0 is the VIP fragment and 1 the ordinary one, by the
        // order they are added to the adapter.
        compareVipLayout.setOnClickListener(view -> selectPage(0));
        compareOrdinaryLayout = findViewById(R.id.compare_ordinary_member_layout
        );
        compareOrdinaryLayout.setOnClickListener(view -> selectPage(1));

        vipMemberLine = (ImageView) findViewById(R.id.vip_member_line
        );

        ordinaryMemberLine = (ImageView) findViewById(R.id.ordinary_member_line
        );
        initViewPager();
    }

    private void initViewPager() {
        viewPager = (NonSwipeableViewPager) findViewById(R.id.fragment_viewpager
        );
        ArrayList<Fragment> fragments = new ArrayList<>();

        vipFragment = new VipMemberFragment();
        fragments.add(vipFragment);
        ordinaryFragment = new OrdinaryMemberFragment();
        fragments.add(ordinaryFragment);
        // The order of fragments in the list fixes the page indexes that selectPage and doChange
        // use.
        tabsAdapter = new TabsAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(tabsAdapter);

        // 监听滑动的时候去修改指示器位置
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Pager-driven changes take the same path as header taps. doChange returns early
                // when the page is already current, so a repeated selectPage for the same index
                // changes nothing.
                selectPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // With currentPage at -1, this first call shows the VIP indicator and hides the ordinary
        // one.
        selectPage(0);
    }

    /**
     * Description:选择页面
     *
     * @param idx 顺序编号
     */
    private void selectPage(int idx) {
        if (viewPager == null) {
            Logger.w("MemberCenterActivity", "mFragmentLayout is null");
            return;
        }
        // The indicator is updated from currentPage before currentPage is overwritten with the new
        // index.
        viewPager.setCurrentItem(idx);
        doChange(currentPage, idx);
        currentPage = idx;
    }

    /**
     * Toggles the indicator lines: 0 shows the VIP line and 1 the ordinary line, each hiding the
     * other. Equal indexes, or any other index, leave the lines unchanged.
     */
    public void doChange(int prePage, int curpage) {
        if (prePage == curpage) {
            return;
        }
        switch (curpage) {
            case 0: {
                vipMemberLine.setVisibility(View.VISIBLE);
                ordinaryMemberLine.setVisibility(View.GONE);
                break;
            }
            case 1: {
                vipMemberLine.setVisibility(View.GONE);
                ordinaryMemberLine.setVisibility(View.VISIBLE);
                break;
            }
            default:
                break;//不处理
        }

    }


    /**
     * Uses the in-memory user first, then falls back to the stored user for the configured
     * username. If both are null, the views keep their current contents.
     */
    private void refreshUserInfo() {
        user = UserManager.getInstance().getUserMe();
        if (user == null) {
            user = UserManager.getInstance().getLocalUserMe(AppConfigManager.getInstance().getUsername());
        }
        if (user == null) {
            Logger.w("MemberCenterActivity", "user me is null!");
            return;
        }
        Logger.i("MemberCenterActivity", "user me is:" + user);
        AvatarManager.getInstance().displayUserAvatar(user, avatarView);
        // An empty nickname hides the name view; an empty id shows the not-set text instead.
        if (!TextUtils.isEmpty(user.getNickName())) {
            nameView.setText(user.getNickName());
        } else {
            nameView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(user.getAkeyId())) {
            asimIdView.setText(user.getAkeyId());
        } else {
            asimIdView.setText(getString(R.string.asimid_not_set
            ));
        }
        // VIP users get the red status, the expiry date from getmExpiredTime and the pay layout.
        // Everyone else gets the grey status, no deadline and the open-VIP layout.
        if (Akeychat.MemberLevel.VIP == user.getmMemberLevel()) {
            vipLogoView.setBackgroundResource(R.drawable.vip_logo_yes);
            openStatusView.setText(getString(R.string.vip_member
            ));
            openStatusView.setTextColor(getResources().getColor(R.color.red
            ));
            deadlineView.setVisibility(View.VISIBLE);
            deadlineView.setText(String.format(getString(R.string.vip_deadline), DateUtils.getDay2(user.getmExpiredTime())));

            openVipLayout.setVisibility(View.GONE);
            vipPayLayout.setVisibility(View.VISIBLE);
        } else {
            vipLogoView.setBackgroundResource(R.drawable.vip_logo_no);
            openStatusView.setText(getString(R.string.not_open_vip
            ));
            openStatusView.setTextColor(getResources().getColor(R.color.gray
            ));
            deadlineView.setVisibility(View.GONE);

            openVipLayout.setVisibility(View.VISIBLE);
            vipPayLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // ACTION_MASK strips the pointer index bits so the action compares against the plain
        // constants; secondary-finger actions such as ACTION_POINTER_DOWN fall through unhandled.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downY = motionEvent.getY();
                touching = true;
                break;
            case MotionEvent.ACTION_UP:
                touching = false;
                break;
            case MotionEvent.ACTION_MOVE:
                moveY = motionEvent.getY();
                // Screen y grows downward, so an upward swipe gives a negative delta: pressing at
                // 900 and moving to 650 gives -250, past the -200 threshold.
                deltaY = moveY - downY;
                // 上滑超过200像素时收起引导图
                if (deltaY < -200f && touching) {
                    // Clearing touching means one gesture hides the guide only once, however far
                    // it keeps moving.
                    touching = false;
                    hideGuide();
                }
                break;
        }
        // Returning true for every event, including ACTION_DOWN, lets the overlay receive the rest
        // of the gesture and keeps touches from reaching the views beneath it.
        return true;
    }

    /**
     * 隐藏引导图
     *
     */
    private void hideGuide() {
        // Slides the overlay up by exactly its own height, from translationY 0 to minus that
        // height, so it ends fully above where it started.
        Animator anim = ObjectAnimator.ofFloat(this.guideLayout, "translationY", new float[]{0.0F, -guideLayout.getHeight()});

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Setting GONE at the end removes the overlay from layout and stops it catching
                // touches.
                guideLayout.setVisibility(View.GONE);
            }
        });
        anim.setDuration(500).start();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume so that a purchase or renewal made in the buy flow shows when
        // the user comes back.
        refreshUserInfo();
        updateTitleStyle();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 更新菜单栏样式
     *
     */
    private void updateTitleStyle() {
        // The security mode picks the header colour and the back-title selector; both are
        // reapplied on each resume.
        if (AKeyManager.isSecurity()) {
            findViewById(R.id.main_head).setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            findViewById(R.id.main_head).setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

}
