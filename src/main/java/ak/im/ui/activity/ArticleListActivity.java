/*
 * Shows one article list fragment inside a view pager with swiping turned off, under a title bar
 * whose colors follow the security mode reported by AKeyManager. During onCreate, initViews
 * removes any fragments the fragment manager has restored, then builds a new single-page list. The
 * title style is reapplied on each resume. It is also reapplied when a broadcast with the
 * status-update action arrives while the activity is started, because the receiver is registered
 * in onStart and unregistered in onStop. The activity stays registered with the event bus from
 * initViews until onDestroy.
 */
package ak.im.ui.activity;

import app.im.Constants;
import app.im.R;
import app.im.sdk.manager.AKeyManager;
import app.im.ui.view.NonSwipeableViewPager;
import app.im.ui.view.TabsAdapter;
import app.utils.EventBusUtils;
import app.utils.Logger;

import ak.event.ChannelEvent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ArticleListActivity extends SwipeBackActivity {

    RecyclerView voteOpList;
    /**
     * Only called between onStart and onStop, so a broadcast sent while the activity is stopped
     * does not recolor the title; onResume catches up instead.
     */
    private BroadcastReceiver securityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTitleStyle();
        }
    };
    TextView backButton;
    RelativeLayout headLayout;
    NonSwipeableViewPager viewPager;
    TabsAdapter tabsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any setup exception is only printed and the activity stays open, so fields set later in
        // initViews may remain null.
        try {
            // The window feature must be requested before content is set, so this comes ahead of
            // super.onCreate and setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_article_list_layout);
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        //back button
        backButton = (TextView) findViewById(R.id.tv_back);
        backButton.setOnClickListener((v) -> finish());
        voteOpList = (RecyclerView) findViewById(R.id.rv_vote_op_list);
        headLayout = (RelativeLayout) findViewById(R.id.main_head);


        EventBusUtils.register(this);
        // After a recreation the manager may already hold fragments; they are removed so that only
        // the freshly built ArticleListFragment is shown.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (fragments != null) {
            for (Fragment fr : fragments) {
                Logger.w("ArticleListActivity", "we will remove old fragment:" + fr);
                getSupportFragmentManager().beginTransaction().remove(fr).commit();
            }
            // Applies the queued removals synchronously, before the adapter below attaches the new
            // fragment.
            getSupportFragmentManager().executePendingTransactions();
            Logger.i("ArticleListActivity", "this for check whether fragment count is 0");
        } else Logger.w("ArticleListActivity", "there is nothing old fragment");
        ArrayList<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(new ArticleListFragment());
        //view pager设置
        viewPager = (NonSwipeableViewPager) findViewById(R.id.viewpager_layout);
        // The limit equals the page count (1 here), so no page is destroyed when off screen.
        viewPager.setOffscreenPageLimit(fragmentList.size());
        viewPager.setSwipe(false);
        tabsAdapter = new TabsAdapter(getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(tabsAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        //register actions
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.aukeyStatusUpdateAction);
        registerReceiver(securityReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitleStyle();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(securityReceiver);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregister(this);
    }

    public void onEventMainThread(ChannelEvent event) {
    }

    /**
     * Reads the security mode on every call; it relies on initViews having set headLayout and
     * backButton.
     */
    private void updateTitleStyle() {
        if (AKeyManager.isSecurity()) {
            headLayout.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headLayout.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }
}
