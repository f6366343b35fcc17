/*
 * Drives a channel detail screen: it loads channel data from the local ChannelManager cache and
 * then from the server, pushes it to IChannelView, and runs the stick, follow, unfollow,
 * clear-history and recommend actions. Each Rx request is subscribed on the io scheduler and
 * observed on the main thread, where the observer updates the view; for stick, follow and
 * unfollow, an IQException is passed to AKeyChatUtils. The channel field is shared state:
 * inflateChannelInfo fills it, and followChannel and recommendToFriend read it, so those actions
 * rely on it having been loaded first. ChannelEvent messages on the event bus link this screen
 * with others, and handleAKChannelEvent reacts to incoming ones.
 */
package ak.presenter.impl;

import ak.core.ChannelDetailView;
import ak.event.ChannelEvent;
import app.im.R;
import app.im.module.ChannelInfo;
import app.im.module.ChatMessage;
import app.im.module.IQException;
import app.im.module.MessageBuilder;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.view.contract.IChannelView;
import app.utils.AKeyChatUtils;
import app.utils.EventBusUtils;
import app.utils.Logger;
import ak.rx.BaseObserver;

import android.app.Activity;

import com.asim.protobuf.Akeychat;

import static app.utils.StringUtils2.getStrByResId;
import static io.reactivex.android.schedulers.AndroidSchedulers.mainThread;
import static io.reactivex.schedulers.Schedulers.io;

/**
 * Presenter for one channel's detail screen. channelName is compared with ChannelInfo.name, and
 * channel is filled by inflateChannelInfo.
 */
public class ChannelPresenter extends BasePresenterImpl implements ChannelDetailView {
    private String tag = "IChannelPresenterImpl";
    private IChannelView view;
    private String channelName;
    private ChannelInfo channel;
    /**
     * Set only by recommendToFriend and returned by getCardMessage; it stays null until a
     * recommendation has been built.
     */
    private ChatMessage cardMessage;
    /**
     * Used only when clearing history, as the context handed to SessionManager.deleteSession.
     */
    private IBaseActivity activity;

    public ChannelPresenter(IChannelView v, String name, IBaseActivity a) {
        view = v;
        channelName = name;
        activity = a;
    }

    @Override
    public void toggleReceivePushSwitch() {

    }

    @Override
    public void stickChannelSwitch(boolean stick) {
        // A topping time of 0 unsticks the channel. Otherwise the current System.currentTimeMillis()
        // value is sent.
        final long toppingTime = stick ? System.currentTimeMillis() : 0;
        ChannelManager.getSingleton().stickChannelWithRx(channelName, toppingTime).subscribeOn(io())
                .observeOn(mainThread()).subscribe(new BaseObserver<Integer>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {
                if (e instanceof IQException) {
                    AKeyChatUtils.handleIQException((IQException) e);
                }
                // On failure the view is redrawn from channel as it was before the request.
                view.inflateChannelView(channel);
                e.printStackTrace();
            }

            @Override
            public void onNext(Integer integer) {
                // On success a ChannelEvent for this channel is posted on the event bus, with its
                // type string used as it stands.
                EventBusUtils.sendEvent(new ChannelEvent(channelName, "vaASDFA"));
            }
        });
    }

    @Override
    public void checkHistoryMessage() {

    }

    @Override
    public void inflateChannelInfo() {
        // needUpdate stays true unless the channel comes only from the temporary lookup, so a
        // cached channel is still refreshed from the server.
        boolean needUpdate = true;
        channel = ChannelManager.getSingleton().getChannelAnyway(channelName);
        if (channel == null) {
            // A temporary channel found by name is shown but not refreshed from the server.
            channel = ChannelManager.getSingleton().getTempChannelByName(channelName);
            if (channel != null) needUpdate = false;
        }
        // This runs even when both lookups returned null, so the view is handed a null ChannelInfo
        // in that case.
        view.inflateChannelView(channel);
        if (!needUpdate) {
            Logger.w(tag, "do not need get channel info again");
            return;
        }
        // The progress dialog appears only when there is nothing local to show.
        boolean hasLocalChannel = channel != null;
        if (!hasLocalChannel) {
            String msg = getStrByResId(R.string.please_wait);
            view.showPGDialog(null, msg);
        }
        // The map step runs off the main thread. It picks the first result whose name equals
        // channelName and stores it through ChannelManager.update before the value reaches the
        // observer.
        ChannelManager.getSingleton().queryChannelFromServer(channelName, Akeychat.ChannelQueryRequestType.ChannelInnerIdType).subscribeOn(io())
                .map(result -> {
                    ChannelInfo info = null;
                    if (result != null) {
                        for (ChannelInfo c : result) {
                            if (c.name.equals(channelName)) {
                                info = c;
                                ChannelManager.getSingleton().update(c);
                                break;
                            }
                        }
                    }
                    return info;
                })
                .observeOn(mainThread()).subscribe(new BaseObserver<ChannelInfo>() {
            @Override
            public void onComplete() {
                Logger.i(tag, "query channel is complete");
                // hasLocalChannel was fixed before the query started, so the dialog is dismissed
                // only on the path that showed it.
                if (!hasLocalChannel)
                    view.dismissPGDialog();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                if (!hasLocalChannel) {
                    view.dismissPGDialog();
                    // With nothing local to show and a failed query, the screen has no data, so it
                    // is closed.
                    if (channel == null) view.finishActivity();
                }
            }

            @Override
            public void onNext(ChannelInfo info) {
                // A null info leaves both the current channel and the view unchanged.
                if (info != null) {
                    channel = info;
                    view.inflateChannelView(info);
                }
            }
        });
    }

    @Override
    public ChatMessage getCardMessage() {
        return cardMessage;
    }

    @Override
    public String getChannelName() {
        return channelName;
    }

    /**
     * Shows a progress dialog and asks the server to unfollow; the dialog is closed in onComplete
     * or onError.
     */
    @Override
    public void unfollowChannel() {
        String msg = getStrByResId(R.string.unfollowing);
        view.showPGDialog(null, msg);
        ChannelManager.getSingleton().unfollowChannel(channelName).subscribeOn(io())
                .observeOn(mainThread()).subscribe(new BaseObserver<Akeychat.OpBaseResult>() {
            @Override
            public void onComplete() {
                view.dismissPGDialog();
            }

            @Override
            public void onError(Throwable e) {
                view.dismissPGDialog();
                if (e instanceof IQException) {
                    IQException iq = (IQException) e;
                    AKeyChatUtils.handleIQException(iq);
                }
                e.printStackTrace();
            }

            @Override
            public void onNext(Akeychat.OpBaseResult opBaseResult) {
                int code = opBaseResult.getReturnCode();
                if (code == 0) {
                    // Return code 0 removes the channel from ChannelManager's map only; the
                    // database row is left in place.
                    ChannelManager.getSingleton().removeChannelFromMap(channelName);
                    view.showToast(getStrByResId(R.string.unfollow_channel_success));
                } else {
                    Logger.w(tag, "check un-follow-r:" + opBaseResult.getDescription() + ",code:" + code);
                    // For code 200107 the channel is also deleted from the database, and a
                    // ChannelEvent is posted whose type handleAKChannelEvent answers by finishing
                    // the screen when the name matches. Every non-zero code shows the server's
                    // description as a toast.
                    if (200107 == code) {
                        ChannelManager.getSingleton().removeChannelFromMap(channelName);
                        ChannelManager.getSingleton().deleteAChannelFormDB(channelName);
                        EventBusUtils.sendEvent(new ChannelEvent(channelName, "vadfasf"));
                    }
                    view.showToast(opBaseResult.getDescription());
                }
            }
        });
    }

    @Override
    public void followChannel() {
        String msg = getStrByResId(R.string.following);
        view.showPGDialog(null, msg);
        ChannelManager.getSingleton().followChannel(channelName)
                .subscribeOn(io()).observeOn(mainThread()).subscribe(new BaseObserver<Akeychat.OpBaseResult>() {
            @Override
            public void onComplete() {
                view.dismissPGDialog();
            }

            @Override
            public void onError(Throwable e) {
                view.dismissPGDialog();
                if (e instanceof IQException) {
                    IQException iq = (IQException) e;
                    AKeyChatUtils.handleIQException(iq);
                }
                e.printStackTrace();
            }

            @Override
            public void onNext(Akeychat.OpBaseResult opBaseResult) {
                int code = opBaseResult.getReturnCode();
                if (code == 0) {
                    // The channel loaded by inflateChannelInfo is put back into ChannelManager's
                    // map; any other code only logs and shows the server's description.
                    ChannelManager.getSingleton().putChannelIntoMap(channel);
                    view.showToast(getStrByResId(R.string.follow_channel_success));
                } else {
                    Logger.w(tag, "check follow code:" + code + ",des:" + opBaseResult.getDescription() + ",channel name:" + channelName);
                    view.showToast(opBaseResult.getDescription());
                }
            }
        });
    }

    @Override
    public void clearHistory() {
        // Deletes the session keyed by the JID derived from channelName, with session type
        // "channel".
        SessionManager.getInstance().deleteSession(AKeyChatUtils.getChannelJid(channelName), "channel", activity, true);
    }

    @Override
    public void recommendToFriend() {
        // Builds a channel card from the loaded channel's avatar key, id and name, keeps it in
        // cardMessage and passes it to prepareForTransmit; because view is cast to Activity, the
        // view given to the constructor must be an Activity.
        MessageBuilder builder = MessageManager.generateDefaultCardMessageBuilder(channelName, null);
        builder.setCardAvatarUrl(channel.avatarKey);
        builder.setCardAKeyID(channel.channelId);
        builder.setCardNickname(channel.name);
        builder.setCardType("channel");
        cardMessage = MessageManager.generateOneCardMessage(builder);
        AKeyChatUtils.prepareForTransmit((Activity) view, cardMessage);
    }

    @Override
    public void handleAKChannelEvent(ChannelEvent event) {
        // Events with no name are logged and ignored.
        if (event == null || event.name == null) {
            Logger.w(tag, "handel un-follow event cancel for null name");
            return;
        }
        if (event.name.equals(channelName) && ("vadfasf").equals(event.type)) {
            view.finishActivity();
        } else if ("asdfasf".equals(event.type)) {
            if (event.name.equals(channelName))
                inflateChannelInfo();
        }
    }
}
