package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.event.ChannelEvent;
import ak.event.BulkRemoteDestroyEvent;
import ak.event.BurnAfterReadEvent;
import ak.event.ChannelStickEvent;
import ak.event.ChatEventLoaded;
import ak.event.DeleteSessionEvent;
import ak.event.GlobalRefreshEvent;
import ak.event.GroupRemoteDestroyEvent;
import ak.event.IntentEvent;
import ak.event.MessageEvent;
import ak.event.RefreshEvent2;
import ak.event.SessionMessagesFetchedEvent;
import ak.event.SessionSyncFinishEvent;
import ak.event.SingleSessionRemoteDestroyEvent;
import app.im.Constants;
import app.im.R;
import app.im.module.ChannelInfo;
import app.im.module.ChatHistoryBean;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.UserManager;
import app.im.ui.view.SessionAdapter;
import app.utils.AKeyChatUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.rx.BaseObserver;
import ak.view.ConfirmDialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baoyz.widget.PullRefreshLayout;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SessionFragment extends BaseFragment {
    private static final int NO_STICK_SESSION = 0;
    private static final int SINGLE_SESSION = 1;
    private static final int CHANNEL_TYPE_SESSION = 2;
    private static final int GROUP_SESSION = 3;

    private View rootView;
    private Context context;
    private RecyclerView sessionList = null;
    private SessionAdapter adapter = null;
    private List<Object> sessionItems = null;
    private LinearLayout noMessagesLayout = null;
    private boolean fragmentInit = false;
    private ConfirmDialog popupDialog;
    private SessionReceiver receiver = null;
    private List<ChatHistoryBean> sessionBeans;
    private BaseObserver<List<ChatHistoryBean>> sessionSubscriber;
    private ChatMessage msg;
    private boolean visible = true;
    private PullRefreshLayout refreshLayout;
    private int unreadTotal = 0;
    View errorNetView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_session, container, false);
        sessionList = (RecyclerView) rootView.findViewById(R.id.session_list);
        refreshLayout = (PullRefreshLayout) rootView.findViewById(R.id.pullRefreshLayout);
        refreshLayout.setRefreshStyle(4);
        refreshLayout.setOnRefreshListener(() ->
                loadSessions("pull-refresh")
        );
        noMessagesLayout = (LinearLayout) rootView.findViewById(R.id.no_messages_layout);
        errorNetView = rootView.findViewById(R.id.error_net_view);
        long start = System.currentTimeMillis();
        //get all sessions through synchronized way
        sessionBeans = MessageManager.getInstance().getmChatSessionBeans();
        Logger.i("SessionFragment", "load session data got time diff:" + (System.currentTimeMillis() - start));
        //filter out some session which should be hide.
        filterSessions();

        // This one list instance is handed to the adapter. Later refreshes clear and refill it
        // instead of replacing it, so the adapter always holds the current items.
        sessionItems = new ArrayList<>();

        // With no sessions, only the placeholder is shown and the adapter starts empty.
        if (sessionBeans != null && sessionBeans.size() > 0) {
            sortSessions();
            sessionItems.clear();
            sessionItems.addAll(sessionBeans);
            noMessagesLayout.setVisibility(View.GONE);
        } else {
            Logger.i("SessionFragment", "chat session,session is null.");
            noMessagesLayout.setVisibility(View.VISIBLE);
        }

        adapter = new SessionAdapter(context, sessionItems);
        sessionList.setAdapter(adapter);
        sessionList.setLayoutManager(new LinearLayoutManager(context));

        adapter.setOnClickListener(v -> {
            Logger.i("ChatActivity", "start create chat activity,starttime:" + System.currentTimeMillis());
            View view = v.findViewById(R.id.contact_name_txt);
            // The row's name view carries its ChatHistoryBean as a tag. A row without a tag does
            // nothing.
            ChatHistoryBean obj = (ChatHistoryBean) view.getTag();
            if (obj != null) {
                AKeyChatUtils.startChatActivity(getActivity(), obj.getWith(),null, obj.getChatType());
            }
        });

        adapter.setOnLongClickListener(v -> {
            ChatHistoryBean obj = (ChatHistoryBean) v.findViewById(R.id.contact_name_txt).getTag();
            if (obj != null) {
                showSessionMenu(obj);
            }
            // Returning true consumes the long-click, so the normal click does not fire.
            return true;
        });
        fragmentInit = true;
        Logger.i("SessionFragment", "MessageFragment onCreateView isFragmentInit END:" + fragmentInit);
        return rootView;
    }

    private void registerReceiver() {
        // A non-null receiver is already registered, so repeated calls do not register it twice.
        if (receiver == null) {
            receiver = new SessionReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Constants.aukeyStatusUpdateAction);
            filter.addAction(Constants.refreshMsgAction);
            filter.addAction(Constants.refreshGroupInfoAction);
            context.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerEventBus();
        registerReceiver();
        // Must come before loadSessions, which returns early while visible is false.
        visible = true;
        loadSessions("onResume");
        // Runs the network check right away, so the offline banner is correct without waiting for
        // an event.
        onEventMainThread(RefreshEvent2.getInstance("session-on-resume"));
    }

    @Override
    public void onPause() {
        super.onPause();
        //Unregister EventBus
        unregisterEventBus();
        // Unregistering only a registered receiver avoids the IllegalArgumentException thrown for
        // an unknown receiver. Setting it to null lets registerReceiver register a new one on the
        // next resume.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
        receiver = null;
        visible = false;
        // The session menu is closed when the fragment is paused.
        if (popupDialog != null && popupDialog.isShowing()) {
            popupDialog.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        fragmentInit = false;
        super.onDestroy();
    }

    private void showSessionMenu(ChatHistoryBean chatBean) {
        String chatType = chatBean.getChatType();
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View userMenu = inflater.inflate(R.layout.delview, null);
        TextView titleTxt = (TextView) userMenu.findViewById(R.id.tv_title);

        int type = NO_STICK_SESSION;
        boolean canStick = true;
        long stickTime = 0L;
        boolean hideDelFromServer = false, hideDelAllMsg = false;
        if ("single".equals(chatType)) {
            type = SINGLE_SESSION;
            User user;
            // A session where both with and from are the current user is shown as the private
            // cloud. It cannot be stuck, its delete button gets the record label, and delete-all
            // is hidden.
            if (UserManager.getInstance().isUserMebyJID(chatBean.getWith()) && UserManager.getInstance().isUserMebyJID(
                    chatBean.getFrom())) {
                user = UserManager.getInstance().getPrivateCloud();
                canStick = false;
                hideDelFromServer = true;
                hideDelAllMsg = true;
            } else {
                user = UserManager.getInstance().getUserIncontacters(chatBean.getWith());
            }
            if (user != null) {
                if (AKeyChatUtils.isAKeyAssistant(chatBean.getWith()) || UserManager.getInstance().isUserMebyJID(chatBean
                        .getWith())) {
                    titleTxt.setText(user.getNickName());
                } else {
                    titleTxt.setText(user.getDisplayName());
                }
                stickTime = user.getStick();
            } else {
                titleTxt.setVisibility(View.GONE);
                Logger.w("SessionFragment", "user is null so nick name title may error");
            }
        } else if ("group".equals(chatType)) {
            type = GROUP_SESSION;
            Group simpleNameGroup = GroupManager.getInstance().getGroupbySimplename(GroupManager.getInstance()
                    .getSimpleNameByGroupname(chatBean.getWith()));
            if (simpleNameGroup != null) {
                stickTime = simpleNameGroup.getStick();
                titleTxt.setText(simpleNameGroup.getNickName());
            } else {
                titleTxt.setVisibility(View.GONE);
            }
        } else if ("channel".equals(chatType)) {
            type = CHANNEL_TYPE_SESSION;
            ChannelInfo channelInfo = ChannelManager.getSingleton().getChannelByName(chatBean.getWith().split("@")[0]);
            if (channelInfo != null) {
                stickTime = channelInfo.stickTime;
                titleTxt.setText(channelInfo.nick);
            } else {
                titleTxt.setVisibility(View.GONE);
            }
        } else {
            type = NO_STICK_SESSION;
        }
        Button delBtn = (Button) userMenu.findViewById(R.id.del_btn);
        Button delBtn2 = (Button) userMenu.findViewById(R.id.del_session_all_msg_btn);
        if (hideDelFromServer) {
            delBtn.setText(StringUtils2.getStrByResId(R.string.delete_record));
        }
        // The single | means both operands are always evaluated. Delete-all is hidden for
        // channels, the assistant and sessions with the current user.
        hideDelAllMsg |= (type == CHANNEL_TYPE_SESSION | AKeyChatUtils.isAKeyAssistant(chatBean.getWith()));
        hideDelAllMsg |= UserManager.getInstance().isUserMebyJID(chatBean.getWith());
        // && binds tighter than ||. A group hides delete-all only when remote destroy is not
        // allowed for the current username. Any hideDelAllMsg case hides it for every type.
        if (type == GROUP_SESSION && !GroupManager.getInstance().isAllowRemoteDestroy(chatBean.getWith(),
                AppConfigManager.getInstance().getUsername()) || hideDelAllMsg) {
            delBtn2.setVisibility(View.GONE);
        }
        Button btnAllRead = (Button) userMenu.findViewById(R.id.all_msg_read_btn);
        // The mark-all-read button is shown only when the session has unread messages.
        if (chatBean.getUnreadCount() == 0) {
            btnAllRead.setVisibility(View.GONE);
        } else {
            // The lambda reads the popupDialog field at click time. By then the field holds the
            // dialog created below, because clicks can only happen after it is shown.
            btnAllRead.setOnClickListener(v -> {
                SessionManager.getInstance().cleanAllUnreadMsgRemoteAndLocalByWith(chatBean, chatType);
                popupDialog.dismiss();
            });
        }
        popupDialog = new ConfirmDialog(this.context);
        popupDialog.setView(userMenu).setViewWidth(236).setCanceledOnTouchOutside(true).show();

        delBtn.setOnClickListener(v -> {
            // Single sessions other than the assistant, plus channels and groups, go through
            // SessionManager. The host activity must implement IBaseActivityProvider. The
            // assistant and any other chat type take the local path below.
            if ("single".equals(chatType) && !AKeyChatUtils.isAKeyAssistant(chatBean.getWith()) || "channel".equals(chatType) || "group".equals(chatType)) {
                SessionManager.getInstance().deleteSession(chatBean.getWith(), chatType, ((IBaseActivityProvider) getActivity())
                        .getIBaseActivity(), false);
                popupDialog.dismiss();
            } else {
                AKApplication.setsCurrentChatUser(null);
                NoticeManager.getInstance().delNoticeByWith(chatBean.getWith());
                // On this path a single session can only be the assistant. Its notification is
                // cleared through the contact's User object.
                if ("single".equals(chatType)) {
                    NoticeManager.getInstance().clearIMMessageNotify(UserManager.getInstance().getUserIncontacters(chatBean
                            .getWith()));
                } else {
                    NoticeManager.getInstance().clearIMMessageNotify(chatBean.getWith());
                }
                MessageManager.getInstance().deleteSessionMessage(chatBean.getWith());
                popupDialog.dismiss();
            }
        });
        delBtn2.setOnClickListener(v -> {
            if (AKeyChatUtils.isAKeyAssistant(chatBean.getWith())) {
                showToast(String.format(getString(R.string.dest_customerservice_hint), UserManager
                        .getInstance().getUserIncontacters(chatBean.getWith()).getNickName()));
                if (popupDialog.isShowing()) {
                    popupDialog.dismiss();
                }
            } else if ("single".equals(chatType) || "channel".equals(chatType)) {
                // Each message in the unsent-done list gets a remote-destroy broadcast. An id
                // whose message can no longer be found is logged and skipped.
                ArrayList<String> unSendUniId = (ArrayList<String>) MessageManager.getInstance().getUniqueIdForUnSendDone
                        (chatBean.getWith());
                if (unSendUniId.size() > 0) {
                    for (int i = 0; i < unSendUniId.size(); i++) {
                        msg = MessageManager.getInstance().getOneMessageByUniqueId(unSendUniId.get(i));
                        if (msg == null) {
                            Logger.w("SessionFragment", "unsend done:" + unSendUniId.get(i) + ",error");
                            continue;
                        }
                        Intent intent = new Intent();
                        intent.setAction(Constants.remoteDestroyAction);
                        intent.putExtra("immessage.remotedestroy.key.message", msg);
                        sendBroadcastIntent(intent);
                    }
                }
                Logger.i("SessionFragment", "DELETE SESSION");
                Intent intent = new Intent(Constants.deleteContactMsgAction);
                intent.putExtra("delete_contact_msg_key", chatBean.getWith());
                popupDialog.dismiss();
                loadSessions("remote destroy");

                this.context.sendBroadcast(intent);
            } else {
                // Sessions that are neither single nor channel, which here means groups, are
                // deleted through the home-session broadcast.
                Intent intent = new Intent(Constants.deleteSessionHomeAction);
                intent.putExtra("delete_session_key", chatBean.getWith());
                popupDialog.dismiss();
                this.context.sendBroadcast(intent);
                Logger.i("SessionFragment", "DELETE HOME SESSION");
            }
        });

        Button btnStick = (Button) userMenu.findViewById(R.id.btn_stick);
        if (!canStick) {
            btnStick.setVisibility(View.GONE);
        } else {
            boolean tmpStick;
            // A positive stick time means the session is already stuck. Clicking then sends 0 to
            // unstick it; otherwise the current time in millis sticks it.
            if (stickTime > 0L) {
                tmpStick = true;
                btnStick.setText(getString(R.string.cancel_stick));
            } else {
                tmpStick = false;
                btnStick.setText(getString(R.string.session_stick));
            }
            // The lambda needs effectively final copies, because type is reassigned above.
            boolean finalTmpStick = tmpStick;
            int finalType = type;
            btnStick.setOnClickListener(v -> {
                popupDialog.dismiss();
                long time;
                if (finalTmpStick) {
                    time = 0;
                } else {
                    time = System.currentTimeMillis();
                }

                // Single and channel sessions are stuck by the part of with before '@', and groups
                // by the full with. For NO_STICK_SESSION the button is shown but a click only
                // closes the menu.
                if (finalType == SINGLE_SESSION) {
                    UserManager.getInstance().stickFriendSessionAsync(chatBean.getWith().split("@")[0], time);
                } else if (finalType == CHANNEL_TYPE_SESSION) {
                    ChannelManager.getSingleton().stickChannel(chatBean.getWith().split("@")[0], time);
                } else if (finalType == GROUP_SESSION) {
                    GroupManager.getInstance().stickGroupSessionAsync(chatBean.getWith(), time);
                }
            });
        }
    }

    public void onEventMainThread(IntentEvent event) {
        // The menu is closed before the event's intent is broadcast, then the list is reloaded.
        if (popupDialog != null) {
            popupDialog.dismiss();
        }
        if (event != null) {
            sendBroadcastIntent(event.getIntent());
        }
        loadSessions("set read");
    }

    @Override
    protected void onMsReceive() {
        loadSessions("msReceive");
    }

    /**
     * Removes the sessions that should not be shown from the session data.
     */
    private synchronized void filterSessions() {
        int index = 0;
        ArrayList<Integer> garbageIndex = new ArrayList<>();
        if (sessionBeans == null) {
            Logger.w("SessionFragment", "mTempSessionData is null,return some error.");
            return;
        }

        boolean isSecurity = AKeyManager.isSecurity();
        for (int i = 0; i < sessionBeans.size(); i++) {
            ChatHistoryBean sessionBean = sessionBeans.get(i);
            // A null entry is marked for removal so that later code can read every bean without a
            // null check.
            if (sessionBean == null) {
                garbageIndex.add(i);
                continue;
            }
            String type = sessionBean.getChatType();
            String with = sessionBean.getWith();
            // getWith must be non-null for every non-null bean, or split throws. Only the part
            // before '@' is checked against groups, contacts and channels.
            String username = with.split("@")[0];

            // Assistant sessions are skipped before the security check, so they are never filtered
            // out.
            if (AKeyChatUtils.isAKeyAssistant(username)) {
                continue;
            }
            // Without security, every single, group and channel session is hidden. Sessions of any
            // other type are kept.
            if (!isSecurity && "group".equals(type)) {
                garbageIndex.add(i);
            } else if (!isSecurity && "channel".equals(type)) {
                garbageIndex.add(i);
            } else if (!isSecurity && "single".equals(type)) {
                garbageIndex.add(i);
            } else if ("group".equals(type)) {
                if (!GroupManager.getInstance().isGroupExist(username)) {
                    Logger.w("SessionFragment", "group :" + with + " doesn't exist so we need to hide its session.");
                    garbageIndex.add(i);
                }
            } else if ("single".equals(type)) {
                if (!UserManager.getInstance().contactersContainsKey(username) && !UserManager
                        .getInstance().isUserMebyJID(username)) {
                    Logger.w("SessionFragment", "hide his session:" + with);
                    garbageIndex.add(i);
                }
            } else if ("channel".equals(type)) {
                if (!ChannelManager.getSingleton().isFollowChannel(username) && !UserManager.getInstance().isUserMebyJID
                        (username)) {
                    Logger.w("SessionFragment", "hide channel session:" + with);
                    garbageIndex.add(i);
                }
            }
        }

        for (int gIndex = 0; gIndex < garbageIndex.size(); gIndex++) {
            index = garbageIndex.get(gIndex);
            // Removal runs in ascending index order, and each earlier removal shifts later items
            // left by one, so gIndex is subtracted. Example: marked indices 1, 4 and 5 are removed
            // at positions 1, 3 and 3. Because index is an int, this calls remove by position, not
            // remove by object.
            sessionBeans.remove(index - gIndex);
        }
    }

    public void onEventMainThread(MessageEvent event) {
        onMsReceive();
    }

    private void registerEventBus() {
        EventBus.getDefault().register(this);
    }

    private void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(ChannelStickEvent event) {
        loadSessions("prepare");
    }

    private void refreshUi() {
        if (visible) {
            sessionItems.clear();
            if (sessionBeans != null) {
                sessionItems.addAll(sessionBeans);
            }
            adapter.notifyDataSetChanged();
            ((MainActivity) getActivity()).setMessagePaoPao(unreadTotal);
            // An empty list swaps the recycler view for the no-messages placeholder.
            if (sessionItems.size() == 0) {
                sessionList.setVisibility(View.GONE);
                noMessagesLayout.setVisibility(View.VISIBLE);
            } else {
                noMessagesLayout.setVisibility(View.GONE);
                sessionList.setVisibility(View.VISIBLE);
            }
        } else {
            Logger.w("SessionFragment", "fragment is invisible,give up fresh ui");
        }
    }

    private void loadSessions(String source) {
        Logger.i("SessionFragment", "start prepare session data,come:" + source);
        // Nothing loads while paused. Because of this, onResume must set visible to true before it
        // calls loadSessions.
        if (!visible) {
            Logger.w("SessionFragment", "recv refresh event,stop prepare");
            return;
        }
        // Only the newest load may deliver. The previous observer gets onComplete and is disposed,
        // so a slower earlier query cannot overwrite a newer result.
        disposeSubscriber(sessionSubscriber, source);
        sessionSubscriber = new BaseObserver<List<ChatHistoryBean>>() {
            @Override
            public void onComplete() {
                Logger.i("SessionFragment", "load session complete");
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                Logger.w("SessionFragment", "load-session-error");
                if ("pull-refresh".equals(source)) {
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onNext(List<ChatHistoryBean> chatSessionBeans) {
                // The emitted list is stored in the sessionBeans field here on the main thread.
                // Filtering and sorting edit it in place on the main thread.
                sessionBeans = chatSessionBeans;
                filterSessions();
                // sortSessions only adds to unreadTotal, so it must be reset here first or each
                // reload would add the same counts again.
                unreadTotal = 0;
                sortSessions();
                if ("pull-refresh".equals(source)) {
                    refreshLayout.setRefreshing(false);
                }
                refreshUi();
            }
        };
        // subscribeOn puts this query on the io thread. observeOn delivers onNext, onError and
        // onComplete on the main thread, where the views are touched.
        Observable.create((ObservableOnSubscribe<List<ChatHistoryBean>>) emitter -> {
            emitter.onNext(MessageManager.getInstance().getRecentContactsWithLastMsg());
            emitter.onComplete();
        }).observeOn(AndroidSchedulers.mainThread())
          .subscribeOn(Schedulers.io())
          .subscribe(sessionSubscriber);

    }

    /**
     * Disposes a still running load before a new one is subscribed.
     */
    private void disposeSubscriber(BaseObserver subscriber, String source) {
        // A pull-refresh spinner is stopped here, when the new load starts, and again in onNext or
        // onError.
        if ("pull-refresh".equals(source)) {
            refreshLayout.setRefreshing(false);
        }
        if (subscriber != null && !subscriber.isDisposed()) {
            Logger.i("SessionFragment", "subscriber exited,so unsubscribe:" + source);
            subscriber.onComplete();
            subscriber.dispose();
        } else {
            Logger.i("SessionFragment", "go to subscribe:" + source);
        }
    }

    private void sortSessions() {
        if (sessionBeans != null && sessionBeans.size() > 0) {
            boolean existPC = false;
            int index = 0;
            for (int i = 0; i < sessionBeans.size(); i++) {
                ChatHistoryBean chatHistoryBean = sessionBeans.get(i);
                // This adds to unreadTotal and never resets it. Callers must set it to the
                // starting value first.
                unreadTotal += chatHistoryBean.getUnreadCount();
                if (UserManager.getInstance().isUserMebyJID(chatHistoryBean.getWith()) && UserManager.getInstance().isUserMebyJID
                        (chatHistoryBean.getFrom())) {
                    //find out he is the from sender and with receiver.
                    existPC = true;
                    index = i;
                }
            }
            // Only the last session where both from and with are the current user is moved to the
            // top. If several match, the earlier ones stay where they are.
            if (existPC) {
                //conversation with pc should be locate on top
                ChatHistoryBean bean = sessionBeans.get(index);
                sessionBeans.remove(index);
                sessionBeans.add(0, bean);
            }
        }
    }

    public void onEventMainThread(GlobalRefreshEvent event) {
        loadSessions("global-refresh-event,with:" + event.with + ",type" + event.chatType);
    }

    public void onEventMainThread(GroupRemoteDestroyEvent event) {
        loadSessions("group-remote-destroy-" + event.groupSimpleName+ "-"+event.src);
    }

    public void onEventMainThread(ChatEventLoaded event) {
        loadSessions("jid-remote-destroy-" + event.jid);
    }

    public void onEventMainThread(SingleSessionRemoteDestroyEvent event) {
        loadSessions("single-session-remote-destroy-" + event.jid);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Disposes any running load so that its result is not delivered after the fragment stops.
        if (sessionSubscriber != null) {
            sessionSubscriber.dispose();
        }
    }

    public void onEventMainThread(SessionSyncFinishEvent event) {
        loadSessions("session-sync-finish");
    }

    public void onEventMainThread(SessionMessagesFetchedEvent event) {
        loadSessions("session-messages-fetched-" + event.sessionId);
    }

    public void onEventMainThread(BulkRemoteDestroyEvent event) {
        loadSessions("bulk remote DestroyEvent finish");
    }

    public void onEventMainThread(BurnAfterReadEvent e) {
        loadSessions("burn after all read");
    }

    public void onEventMainThread(DeleteSessionEvent event) {
        String with = event.jid;
        boolean shouldRefresh = false;
        // The assistant session is kept, and its preview text is replaced with the
        // customer-service hint.
        if (AKeyChatUtils.isAKeyAssistant(with)) {
            shouldRefresh = true;
            Logger.w("SessionFragment", "do not delete ak-assistant session");
            ChatHistoryBean chatHistoryBean = SessionManager.getInstance().getAKAssistantChatBean();
            if (chatHistoryBean != null) {
                chatHistoryBean.setContent(getString(R.string.custom_service_session_hint));
            }
        } else {
            shouldRefresh = false;
        }
        int index = 0;
        // The cast requires every item to be a ChatHistoryBean. Only the first session matching
        // with is handled. Looping stops right after the list is changed, which prevents a
        // ConcurrentModificationException.
        for (ChatHistoryBean chatBean : (List<ChatHistoryBean>) (List) sessionItems) {
            if (chatBean.getWith().equals(with)) {
                //find delete session
                if (UserManager.getInstance().isUserMebyJID(chatBean.getWith()) || shouldRefresh) {
                    sessionItems.clear();
                    sessionBeans = MessageManager.getInstance().getRecentContactsWithLastMsg();
                    filterSessions();
                    sessionItems.addAll(sessionBeans);
                } else {
                    sessionItems.remove(index);
                }
                // Keeps the badge total in step without recounting. The removed session's unread
                // count is subtracted.
                unreadTotal -= chatBean.getUnreadCount();
                adapter.notifyDataSetChanged();
                ((MainActivity) getActivity()).setMessagePaoPao(unreadTotal);
                break;
            }
            index++;
        }
    }

    public void onEventMainThread(ChannelEvent event) {
        // Only this exact marker value removes the channel's session from the adapter. Other
        // values are ignored.
        if ("vadfasf".equals(event.type)) {
            adapter.removeSession(AKeyChatUtils.getChannelJid(event.name));
        }
    }

    public void onEventMainThread(RefreshEvent2 event) {
        boolean eff = ConnectionManager.getInstance().isEffective();
        if (event != null) {
            Logger.i("SessionFragment", "check event src:" + event.source + ",eff:" + eff);
        }
        // A good connection hides the banner at once. A bad one is checked again after 3000 ms, so
        // a drop shorter than that never shows the banner.
        if (eff) {
            errorNetView.setVisibility(View.GONE);
        } else {
            // While the app is in the background, the banner is never shown, neither now nor after
            // the delay.
            if (AKApplication.inBackground) {
                Logger.w("SessionFragment", "app run bg do not display error net hint");
                return;
            }
            Observable.timer(3000, TimeUnit.MILLISECONDS, Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(time -> {
                        Logger.i("SessionFragment", "check current thread:" + Thread.currentThread().getName());
                        if(ConnectionManager.getInstance().isEffective()) {
                            errorNetView.setVisibility(View.GONE);
                            Logger.w("SessionFragment", "we delay it and it's good");
                        }else {
                            if(AKApplication.inBackground){
                                Logger.w("SessionFragment", "run bg do not display it");
                                return;
                            }
                            errorNetView.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }

    /**
     * Each of the three registered actions triggers a reload. Any other action is only logged.
     */
    private class SessionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                Logger.i("SessionFragment", "action:" + action);
            }
            if (Constants.aukeyStatusUpdateAction.equals(action)) {
                loadSessions("AKEY_STATUS_UPDATE");
            } else if (Constants.refreshMsgAction.equals(action)) {
                loadSessions("reques-refresh-msg");
            } else if (Constants.refreshGroupInfoAction.equals(action)) {
                loadSessions("group-info-refresh");
            }
        }
    }
}
