/*
 * Shows contact notices and group notices on a two-page pager, with a red badge for unread items
 * in each kind and a clear-all action in the title bar. The tab labels are drawn with colored
 * offsets that snap into place after a tab click and follow the finger while the user drags the
 * pager. Clearing picks a notice type, either one reported through setNoticeType or the current
 * tab, and asks for confirmation. It then posts a ClearAllEvent, which this activity receives on a
 * background thread. That handler hides the notices of that type and posts a RefreshNoticeEvent,
 * so the matching fragment reloads on the main thread. For friend notices it also removes the
 * pending add-request senders from the roster in an AsyncTask.
 */
package ak.im.ui.activity;

import ak.event.ClearAllEvent;
import ak.event.NoticeStatusEvent;
import ak.event.RefreshNoticeEvent;
import app.im.R;
import app.im.module.Notice;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.UserManager;
import app.im.ui.view.NonSwipeableViewPager;
import app.im.ui.view.TabsAdapter;
import app.utils.Logger;
import app.utils.ScreenUtils;
import ak.view.AKChangeColorTextView;
import ak.view.ConfirmDialog;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;

public class UserNoticeActivity extends SwipeBackActivity implements NoticeListener{
    private TextView backButton = null;
    private ImageButton clearButton = null;

    private NonSwipeableViewPager viewPager;

    private TabsAdapter tabsAdapter;
    private View contactsTab;
    private View groupTab;
    private AKChangeColorTextView contactsTabText;
    private AKChangeColorTextView groupTabText;
    private ImageView groupPaopao;
    private ImageView contactsPaopao;
    private TextView topBarSelect;

    /**
     * Here -1 means no tab has been selected yet, so selectTab skips doChange on the first
     * selection.
     */
    private int currentTab = -1;
    private ConfirmDialog tipDialog;

    private NoticeContactsFragment contactsFragment;
    private NoticeGroupFragment groupFragment;

    /**
     * Neither identifier is final, and both are compared with noticeType. Any noticeType other
     * than the group value, including null, is handled as contacts by the clear button,
     * onEventAsync and onEventMainThread.
     */
    public static String noticeContactsType="NoticeContacts";         //消息列表 -通信录界面标识
    public static String noticeGroupType="NoticeGroup";              //消息列表-群界面标识
    private String noticeType;
    /**
     * This is true while a finger is down on the pager, as set by the touch listener.
     * onPageScrolled uses it to choose between snapped offsets and offsets that follow the finger.
     */
    boolean touching;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView. If any setup step throws, the
        // activity finishes, and the return skips EventBus registration.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.my_notice);
            initViews();
        } catch (Exception e) {
            Logger.d("UserNoticeActivity","UserNoticeActivity onCreate");
            e.printStackTrace();
            finish();
            return;
        }
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The three notifications are cleared only when the launching intent carries this flag as
        // true.
        if(getIntent()!=null && getIntent().getBooleanExtra("notice_content_intent_flag", false)){
            NoticeManager.getInstance().clearMessageNotify();
            NoticeManager.getInstance().clearFriendMessageNotify();
            NoticeManager.getInstance().clearRosterMessageNotify();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The tab text views and buttons are looked up before initFragments and applySecurityTheme,
     * because both of those use them.
     */
    private void initViews() {
        contactsTab = findViewById(R.id.tab_contacts_notice_layout);
        contactsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0);
            }
        });
        groupTab = findViewById(R.id.tab_group_notice_layout);
        groupTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
            }
        });

        topBarSelect = findViewById(R.id.top_bar_select);
        contactsTabText = findViewById(R.id.tab_contacts_notice);
        groupTabText = findViewById(R.id.tab_group_notice);

        backButton = findViewById(R.id.title_back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        clearButton = findViewById(R.id.clear_notify_btn);
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When no fragment has reported a type through setNoticeType, the current tab decides.
                // Once set, noticeType is kept for later clears.
                if(TextUtils.isEmpty(noticeType)){
                    if(currentTab==0){
                        noticeType=noticeContactsType;
                    }else if(1==currentTab){
                        noticeType=noticeGroupType;
                    }
                }
                // A null noticeType gets the user-notice text. This happens when currentTab is
                // still -1.
                String tip = noticeGroupType.equals(noticeType)? getString(R.string.delete_all_group_notice): getString(R.string.delete_all_user_notice);
                showClearDialog(tip);
            }
        });

        groupPaopao = findViewById(R.id.group_notice_paopao_img);
        contactsPaopao = findViewById(R.id.contacts_notice_paopao_img);
        initFragments();
        applySecurityTheme();
    }

    /**
     * One dialog is reused and its listeners are replaced on each call. Confirming posts the
     * ClearAllEvent that onEventAsync handles.
     */
    private void showClearDialog(String tip){
        if(tipDialog==null) {
            tipDialog = new ConfirmDialog(this);
        }
        tipDialog.setTip(tip);
        tipDialog.setNegativeButton(getString(R.string.cancel), v->{
            dismissTipDialog();
        }).setPositiveButton(getString(R.string.ensure), v->{
            dismissTipDialog();
            EventBus.getDefault().post(new ClearAllEvent());
        });
        tipDialog.show();
    }

    private void dismissTipDialog(){
        if(tipDialog!=null){
            tipDialog.dismiss();
        }
    }

    /**
     * The list order fixes page 0 as contacts and page 1 as group, which matches the tab indices
     * passed to selectTab.
     */
    private void initFragments() {
        ArrayList<Fragment> list = new ArrayList<Fragment>();
        contactsFragment = new NoticeContactsFragment();
        groupFragment = new NoticeGroupFragment();
        list.add(contactsFragment);
        list.add(groupFragment);

        viewPager=findViewById(R.id.fragment_container);
        tabsAdapter=new TabsAdapter(getSupportFragmentManager(), list);
        viewPager.setAdapter(tabsAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                // When no finger is down, the pager is moving because of a tab click, so the
                // offsets snap to the current tab.
                if (!touching) {
                    updateTabOffsets(currentTab);
                }else {
                    int screenWidth = ScreenUtils.screenWidth();
                    if (currentTab == 1) {//当group页面切回到联系人页面时
                        // Example with screenWidth 1080, contacts width 540 and offsetPixels 540:
                        // the group gets (0, 0) and the contacts get (0, 540).
                        groupTabText.setXOffset(0, contactsTabText.getMeasuredWidth() - (screenWidth - offsetPixels));
                        contactsTabText.setXOffset(contactsTabText.getMeasuredWidth() - screenWidth + offsetPixels, contactsTabText.getMeasuredWidth());
                    } else if (currentTab == 0) {//当联系人页面切到group页面时
                        // Example with screenWidth 1080 and offsetPixels 270: the contacts get
                        // (270, 540) and the group gets (0, 270).
                        contactsTabText.setXOffset(offsetPixels,screenWidth>>1);
                        groupTabText.setXOffset(0, offsetPixels);
                    }
                    // Zero offset means the pager has settled on page position, so set that page's
                    // final offsets.
                    if (offsetPixels == 0) {
                        if (position == 1) {
                            contactsTabText.setXOffset(0, 0);
                            groupTabText.setXOffset(0, groupTabText.getMeasuredWidth());
                        } else if (position == 0) {
                            contactsTabText.setXOffset(0, contactsTabText.getMeasuredWidth());
                            groupTabText.setXOffset(0, 0);
                        }
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });
        // Returning false lets the pager still handle the touch. ACTION_UP and ACTION_CANCEL clear
        // touching, and every other action sets it.
        viewPager.setOnTouchListener((v, event) -> {
            if(event.getAction() == MotionEvent.ACTION_UP||event.getAction() == MotionEvent.ACTION_CANCEL){
                touching=false;
            }else{
                touching=true;
            }
            return false;
        });

        // The first page opened is the group page when there is a new group notice, and otherwise
        // the contacts page. That fragment's loaded flag is set. updateTabOffsets is called
        // directly because the first selectTab skips doChange.
        if (NoticeManager.getInstance().isGroupNewNotice()) {
            groupFragment.loaded = true;
            selectTab(1);
            updateTabOffsets(1);
        }else{
            contactsFragment.hasLoaded = true;
            selectTab(0);
            updateTabOffsets(0);
        }
    }

    /**
     * The parameter shadows the field. A full highlight spans half the screen, so a width of 1080
     * gives 540.
     */
    private void updateTabOffsets(int currentTab){
        if(currentTab == 1){
            contactsTabText.setXOffset(0, 0);
            groupTabText.setXOffset(0, ScreenUtils.screenWidth()>>1);
        }else if(currentTab == 0){
            contactsTabText.setXOffset(0, ScreenUtils.screenWidth()>>1);
            groupTabText.setXOffset(0, 0);
        }
    }

    /**
     * If setCurrentItem fires onPageSelected for the same index, selectTab is entered again.
     * doChange ignores equal positions, so the repeated call only reassigns currentTab.
     */
    private void selectTab(int i) {
        viewPager.setCurrentItem(i);
        if (currentTab != -1 )
            doChange(currentTab, i);
        currentTab = i;
    }

    /**
     * @param oldPosition 从之前的界面
     * @param newPosition 切换到当前界面
     */
    public void doChange(int oldPosition, int newPosition) {
        // Leaving a page clears that page's loaded flag. Positions other than 0 and 1 change
        // nothing.
        if(oldPosition!=newPosition){
            switch (newPosition){
                case 0:
                    updateTabOffsets(0);
                    groupFragment.loaded = false;
                    break;
                case 1:
                    updateTabOffsets(1);
                    contactsFragment.hasLoaded = false;
                    break;
            }
        }

    }

    /**
     * Each badge shows only for a count above zero, from the "friend" and "group" unread counts.
     */
    public void refresh() {
        int unreadNoticeCount = NoticeManager.getInstance().getUnreadNoticeCount("friend");
        int unreadGroupCount = NoticeManager.getInstance().getUnreadNoticeCount("group");

        if (unreadNoticeCount > 0) {
            contactsPaopao.setVisibility(View.VISIBLE);
        } else {
            contactsPaopao.setVisibility(View.GONE);
        }

        if (unreadGroupCount > 0) {
            groupPaopao.setVisibility(View.VISIBLE);
        } else {
            groupPaopao.setVisibility(View.GONE);
        }
    }

    @Override
    public void onContactNoticesChanged() {
        refresh();
    }

    @Override
    public void onGroupNoticesChanged() {
        refresh();
    }
    private void applySecurityTheme() {
        View main_head = this.findViewById(R.id.main_head);
        if ("running_switch_on".equals(AKeyManager.getInstance().getSecMode())) {
            main_head.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backButton.setBackgroundResource(R.drawable.sec_title_selector);
            clearButton.setImageResource(R.drawable.g_delete_black_icon_normal_for_security);
            clearButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            main_head.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backButton.setBackgroundResource(R.drawable.unsec_title_selector);
            clearButton.setImageResource(R.drawable.g_delete_black_icon_normal);
            clearButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }
    @Override
    public void setNoticeType(String type) {
        this.noticeType = type;
    }
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    /**
     * EventBus calls this on a background thread. RefreshNoticeEvent is posted last, so the
     * fragment reloads only after the notice updates above have run.
     */
    public void onEventAsync(ClearAllEvent event){
        NoticeManager.getInstance().delNoticeDispStatus("hide");//将被删除的notice更新状态
        if (noticeGroupType.equals(noticeType)) {
            List<Notice> allNoticesStatusIsWait = NoticeManager.getInstance().getAllNoticesStatusIsWait();
            for (int i = 0; i < allNoticesStatusIsWait.size();i++){
                Notice notice = allNoticesStatusIsWait.get(i);
                // Only notices of type group_request_notify_2 that are still wait_handle are
                // posted as ignored. Other waiting notices are hidden without a status change.
                if("group_request_notify_2".equals(notice.getType()) && "wait_handle".equals(notice.getStatus())){//将被删除的未操作的notice设置为忽略
                    EventBus.getDefault().post(new NoticeStatusEvent(notice, "ignore"));
                }
            }
            NoticeManager.getInstance().updateAllDispStatus("hide","group");
            NoticeManager.getInstance().clearRosterMessageNotify();
        }else{
            // The jids are read before the friend notices are hidden. Their roster removal runs in
            // parallel, so it can finish after the refresh.
            List<String> list = NoticeManager.getInstance().getuserjidForSubscribe("add_request");//获取所有需要删除的好友
            new RemoveRosterEntriesTask(list).execute();
            NoticeManager.getInstance().updateAllDispStatus("hide","friend");
            NoticeManager.getInstance().clearRosterMessageNotify();
        }
        EventBus.getDefault().post(new RefreshNoticeEvent());
    }

    /**
     * The same rule as onEventAsync decides which fragment reloads, so it refreshes the list that
     * was cleared.
     */
    public void onEventMainThread(RefreshNoticeEvent event){
        if(noticeGroupType.equals(noticeType)){
            groupFragment.refresh();
        }else{
            contactsFragment.refresh();
        }
    }
    /**
     * Each jid is tried in its own try block, so a failure on one entry is logged and the rest are
     * still removed.
     */
    public class RemoveRosterEntriesTask extends AsyncTask<Void, Void, Void> {

        private List<String> jids;

        public RemoveRosterEntriesTask(List<String> jids) {
            this.jids = jids;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Roster roster = ConnectionManager.getInstance().getRoster();
            for (int i = 0; i < jids.size(); i++) {
                try{
                    RosterEntry entry = roster.getEntry(UserManager.getBareJid(jids.get(i)));
                    roster.removeEntry(entry);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
            return null;
        }
    }
}
