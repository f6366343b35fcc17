/*
 * Screen showing one channel's details, with ChannelPresenter acting as its presenter. onCreate
 * wires the views, creates the presenter, subscribes to ChannelEvents and asks the presenter to
 * fill the view. The presenter answers through inflateChannelView and the progress dialog methods.
 * The follow button's label and action both depend on whether ChannelManager holds the channel
 * locally.
 */
package ak.im.ui.activity;

import ak.core.ChannelDetailView;
import ak.event.ChannelEvent;
import ak.im.ui.view.contract.IChannelView;
import ak.presenter.impl.ChannelPresenter;
import app.im.R;
import app.im.module.ChannelInfo;
import app.im.sdk.manager.AvatarManager;
import app.im.sdk.manager.ChannelManager;
import app.utils.AKeyChatUtils;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

/**
 * One channel's details (the channel name comes in the extra "12CFF710F2357181", the key the
 * channel screens share): avatar, name, description and organisation, a button to open the
 * channel's messages and one to follow or unfollow it.
 */
public class ChannelInfoActivity extends SwipeBackActivity implements IChannelView {

    private ChannelDetailView presenter;
    private String channelName;
    private ImageView avatarImage;
    private TextView nameText;
    private TextView descText;
    private TextView orgText;
    private Button followButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ak_channel_info);
        // Every request to the presenter and the org screen uses this name. With no extra it is
        // null.
        channelName = getIntent().getStringExtra("12CFF710F2357181");
        findViewById(R.id.title_back_btn).setOnClickListener(v -> finish());
        avatarImage = (ImageView) findViewById(R.id.ak_channel_info_avatar);
        nameText = (TextView) findViewById(R.id.ak_channel_info_name);
        descText = (TextView) findViewById(R.id.ak_channel_info_desc);
        orgText = (TextView) findViewById(R.id.ak_channel_info_org);
        orgText.setOnClickListener(v -> {
            Intent intent = new Intent(this, ChannelOrgIntroActivity.class);
            intent.putExtra("12CFF710F2357181", channelName);
            startActivity(intent);
        });
        findViewById(R.id.ak_channel_info_enter_btn).setOnClickListener(
                v -> AKeyChatUtils.startChannelChatActivity(this, channelName, null));
        followButton = (Button) findViewById(R.id.ak_channel_info_follow_btn);
        followButton.setOnClickListener(v -> {
            // Follow state is read fresh from ChannelManager at each click, so the button always
            // toggles the current state.
            if (isFollowed()) {
                presenter.unfollowChannel();
            } else {
                presenter.followChannel();
            }
        });
        // Created before registering with EventBus, because onEventMainThread forwards events to
        // it.
        presenter = new ChannelPresenter(this, channelName, getIBaseActivity());
        EventBus.getDefault().register(this);
        presenter.inflateChannelInfo();
    }

    private boolean isFollowed() {
        // Followed means ChannelManager has a local channel with this name; an unknown channel
        // counts as not followed.
        return ChannelManager.getSingleton().getChannelByName(channelName) != null;
    }

    private void refreshFollowButton() {
        followButton.setText(isFollowed() ? R.string.ak_channel_info_unfollow : R.string.ak_channel_info_follow);
    }

    public void onEventMainThread(ChannelEvent event) {
        presenter.handleAKChannelEvent(event);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void inflateChannelView(ChannelInfo channel) {
        refreshFollowButton();
        // With no channel data, only the name from the extra is shown and the other fields keep
        // their layout content.
        if (channel == null) {
            nameText.setText(channelName);
            return;
        }
        // The nick is preferred and the channel name is used when the nick is empty. The org line
        // is hidden when the organisation is empty.
        nameText.setText(TextUtils.isEmpty(channel.nick) ? channel.name : channel.nick);
        descText.setText(channel.description);
        orgText.setText(channel.org);
        orgText.setVisibility(TextUtils.isEmpty(channel.org) ? View.GONE : View.VISIBLE);
        AvatarManager.getInstance().displayChannel(channel.avatarKey, avatarImage);
    }

    @Override
    public void showPGDialog(String title, String msg) {
        getIBaseActivity().showPGDialog(title, msg);
    }

    @Override
    public void dismissPGDialog() {
        getIBaseActivity().dismissPGDialog();
        // Each time the presenter closes its progress dialog, the button label is recomputed from
        // ChannelManager, so a finished follow or unfollow shows up.
        refreshFollowButton();
    }

    @Override
    public void finishActivity() {
        finish();
    }
}
