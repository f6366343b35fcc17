/*
 * Shows the channel list sorted by nickname, switching between the recycler list and an
 * empty-state view. The list is loaded off the main thread and delivered back to it. The first
 * load shows a progress dialog, while reloads triggered by channel events on the event bus run
 * silently and refresh the existing adapter instead of building a new one. Title-bar colors follow
 * the security state from AKeyManager; they are reapplied on resume and on each status-update
 * broadcast received while the screen is started. Tapping a channel opens its chat, and the more
 * icon opens search.
 */
package ak.im.ui.activity;

import ak.event.ChannelEvent;
import ak.rx.BaseObserver;
import app.im.Constants;
import app.im.R;
import app.im.module.ChannelInfo;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.ChannelManager;
import app.im.ui.view.ChannelListAdapter;
import app.utils.AKeyChatUtils;
import app.utils.EventBusUtils;
import app.utils.Logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;


import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

/**
 *
 * 频道列表界面
 */
public class ChannelListActivity extends SwipeBackActivity {

    TextView backView;
    ImageView moreImage;

    RecyclerView channelList;
    ChannelListAdapter adapter;
    RelativeLayout headerLayout;
    View emptyView;

    /**
     * Registered in onStart and unregistered in onStop, so restyling broadcasts are handled only
     * while the screen is visible; onResume covers any change made while it was stopped.
     */
    private BroadcastReceiver channelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTitleStyle();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is caught and printed, so the activity stays open instead of
        // crashing. requestWindowFeature must run before setContentView.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_channel_list_layout);
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        backView = (TextView) findViewById(R.id.tv_back);
        backView.setOnClickListener(view -> finish());

        channelList = (RecyclerView) findViewById(R.id.rv_vote_op_list);
        headerLayout = (RelativeLayout) findViewById(R.id.main_head);
        moreImage = (ImageView) findViewById(R.id.iv_more);
        emptyView = findViewById(R.id.tv_empty);
        moreImage.setOnClickListener(view ->
                AKeyChatUtils.startSearchActivity(this, "l_c_search"));
        // The first load starts before the event bus registration, so only channel events posted
        // after this point trigger a reload.
        loadChannels(true);
        EventBusUtils.register(this);

    }

    /**
     * Only initViews passes true; event-driven reloads pass false. hideLoading still runs on
     * complete or error in both cases.
     */
    private void loadChannels(boolean showProgress) {
        if (showProgress)
            showLoading();
        // subscribeOn(io) keeps the manager query off the main thread, and observeOn(mainThread)
        // lets onNext touch views directly.
        ChannelManager.getSingleton().getSortedChannelListByNickname()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<ArrayList<ChannelInfo>>() {
                    @Override
                    public void onComplete() {
                        Logger.i("ChannelListActivity", "load complete");
                        hideLoading();
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideLoading();
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(ArrayList<ChannelInfo> channelInfos) {
                        // A null or empty result hides the list and returns early, so an existing
                        // adapter keeps its previous data.
                        if (channelInfos == null || channelInfos.size() == 0) {
                            channelList.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            return;
                        }
                        channelList.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                        ChannelListActivity activity = ChannelListActivity.this;
                        // The adapter is built only on the first non-empty result. For example, a
                        // first load of 3 channels creates it, and a later event with 5 channels
                        // calls refreshData, keeping the click listener and layout manager.
                        if (adapter == null) {
                            ChannelListAdapter adp = new ChannelListAdapter(activity, channelInfos);
                            // Reads the ChannelInfo stored in the clicked view's tag and opens
                            // that channel's chat by its name.
                            adp.setClickListener(v -> {
                                ChannelInfo info = (ChannelInfo) v.getTag();
                                AKeyChatUtils.startChannelChatActivity(ChannelListActivity.this, info.name, null);
                            });
                            channelList.setAdapter(adp);
                            adapter = adp;
                            channelList.setLayoutManager(new LinearLayoutManager(ChannelListActivity.this));
                        } else {
                            adapter.refreshData(channelInfos);
                        }
                    }
                });
    }


    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.aukeyStatusUpdateAction);
        registerReceiver(channelReceiver, filter);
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
        // Unregisters before super.onStop, mirroring the registration in onStart.
        unregisterReceiver(channelReceiver);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregister(this);
    }

    /**
     * Applies the secure or non-secure color and selector pair to the header and both buttons
     * together, so they always match.
     */
    private void updateTitleStyle() {
        if (AKeyManager.isSecurity()) {
            headerLayout.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backView.setBackgroundResource(R.drawable.sec_title_selector);
            moreImage.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headerLayout.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backView.setBackgroundResource(R.drawable.unsec_title_selector);
            moreImage.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void showLoading() {
        getIBaseActivity().showPGDialog(null, getString(R.string.loading));
    }

    private void hideLoading() {
        getIBaseActivity().dismissPGDialog();
    }

    /**
     * Any ChannelEvent reloads the list without showing the progress dialog.
     */
    public void onEventMainThread(ChannelEvent event) {
        loadChannels(false);
    }
}
