/*
 * Shows friend-request notices in pages, lets the user accept, reject or delete them, and opens a
 * user's profile when a friend notice is tapped. Data goes from NoticeManager into the shared
 * notices list that the adapter displays: refresh reloads page one and marks those notices read,
 * while scrolling to the bottom reloads every page up to maxPage and then grows maxPage. The first
 * load happens when the fragment first becomes visible; later loads come on resume, from
 * broadcasts while visible, and after an accept or reject. The host activity must implement
 * NoticeListener; it gets the notice type when the tab is shown and a callback on each change.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.event.ContacterEvent;
import ak.event.ToastEvents;
import app.im.R;
import app.im.Constants;
import app.im.module.Notice;
import app.im.module.User;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.ReOperationManager;
import app.im.sdk.manager.UserManager;
import ak.im.task.NetCheckTask;
import app.im.ui.view.NoticeAdapter;
import app.utils.EventBusUtils;
import app.utils.Logger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class NoticeContactsFragment extends BaseFragment {
    private static final String TAG = "NoticeContactsFragment";

    /**
     * Number of notices requested per page from NoticeManager.
     */
    private static int pageSize = 8;
    private Context hostContext;
    private View rootView;
    private LinearLayout emptyLayout;
    private ListView noticeList = null;
    private TextView emptyTipView;
    private NoticeManager nm;
    private NoticeAdapter adapter = null;
    private List<Notice> notices = new ArrayList<Notice>();
    private RefreshReceiver refreshReceiver = null;
    /**
     * How many pages loadNextPage reloads; it starts at 1 and is recomputed after each load.
     */
    private int maxPage = 1;
    private NoticeListener noticeListener;
    /**
     * Becomes true after the first refresh triggered by visibility; until then onResume registers
     * listeners but loads nothing.
     */
    public boolean hasLoaded = false;
    /**
     * Read by RefreshReceiver to choose between a full reload and just notifying the host.
     */
    private boolean visible = false;
    private View.OnClickListener acceptListener = new View.OnClickListener() {
        public void onClick(View v) {
            // With no effective connection the accept is refused with a toast before any network
            // check; the id check limits the listener to accept_btn.
            if (!ConnectionManager.getInstance().isEffective()) {
                Toast.makeText(hostContext, hostContext.getString(R.string.add_new_user_failure), Toast.LENGTH_SHORT).show();
                return;
            }
            if (v.getId() != R.id.accept_btn) {
                return;
            }
            // The adapter stores the row's Notice as the button's tag.
            final Notice notice = (Notice) v.getTag();
            Logger.d(TAG, "accept the request of user " + notice.getWith());
            // onPostExecute is overridden to pass the check result to onCheckResult, which
            // performs the actual accept.
            new NetCheckTask(hostContext) {
                @Override protected void onPostExecute(Boolean result) {
                    onCheckResult(result);
                }

                @Override protected void onCheckResult(Boolean isNetWorkEffective) {
                    if (isNetWorkEffective) {
                        try {
                            // Sending subscribed approves the other user's request and subscribe
                            // asks for their presence in return, so both sides end up subscribed.
                            UserManager.getInstance().sendSubscribe(org.jivesoftware.smack.packet.Presence.Type.subscribed, notice.getWith());
                            UserManager.getInstance().sendSubscribe(org.jivesoftware.smack.packet.Presence.Type.subscribe, notice.getWith());
                            NoticeManager nm = NoticeManager.getInstance();
                            // The stored notice is marked complete and the roster notification is
                            // cleared.
                            nm.updateStatusById(notice.getId(), "complete");
                            nm.clearRosterMessageNotify();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Logger.i(TAG, "net err");
                        // Offline, the accept is queued in ReOperationManager to be replayed later
                        // through acceptFriendRequest; the list is refreshed in both branches.
                        ReOperationManager.getIntance().addToReOperationList(() -> acceptFriendRequest(notice));
                        Toast.makeText(hostContext, hostContext.getString(R.string.net_err_while_lateradd), Toast.LENGTH_LONG).show();
                    }
                    refresh();
                }
            }.execute();
        }
    };
    private View.OnClickListener rejectListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The reject path reports no connection through an event-bus toast, and unlike accept
            // it queues no retry when the network check fails.
            if (!ConnectionManager.getInstance().isEffective()) {
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.add_new_user_failure));
                return;
            }
            if (v.getId() != R.id.reject_btn) {
                return;
            }
            final Notice notice = (Notice) v.getTag();
            Logger.d(TAG, "reject the request of user " + notice.getWith());
            new NetCheckTask(hostContext) {
                @Override protected void onPostExecute(Boolean result) {
                    onCheckResult(result);
                }

                @Override protected void onCheckResult(Boolean isNetWorkEffective) {
                    if (isNetWorkEffective) {
                        try {
                            // Sending unsubscribed declines the request before the stored status
                            // is changed.
                            UserManager.getInstance().sendSubscribe(org.jivesoftware.smack.packet.Presence.Type.unsubscribed, notice.getWith());
                            NoticeManager nm = NoticeManager.getInstance();
                            nm.updateStatusById(notice.getId(), "UkVKRUNU");
                            nm.clearRosterMessageNotify();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The refresh only happens after a successful reject; a failed network
                        // check only logs.
                        refresh();
                    } else {
                        Logger.i(TAG, "net err");
                    }
                }
            }.execute();
        }
    };

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        hostContext = getActivity();
        rootView = inflater.inflate(R.layout.fragment_notice_list, container, false);
        initViews(rootView);
        return rootView;
    }

    /**
     * Each time the tab becomes visible the host is told this is the contacts notice type; the
     * first time, it also triggers the initial load.
     */
    @Override public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (noticeListener != null) {
                noticeListener.setNoticeType(UserNoticeActivity.noticeContactsType);
            }
            visible = true;
            if (!hasLoaded) {
                refresh();
                hasLoaded = true;
            }
        } else {
            visible = false;
        }
    }

    private void initViews(View contentView) {
        this.refreshReceiver = new RefreshReceiver();
        emptyLayout = (LinearLayout) contentView.findViewById(R.id.no_notices_layout);
        noticeList = (ListView) contentView.findViewById(R.id.my_notice_list);
        emptyTipView = (TextView) contentView.findViewById(R.id.no_notice_tips);
        nm = NoticeManager.getInstance();
        // The adapter starts with the same list object as notices; refresh replaces notices and
        // passes the new list through setNoticeList so both stay in step.
        adapter = new NoticeAdapter(hostContext, notices, acceptListener);
        adapter.setRejectFriendRequest(rejectListener);
        noticeList.setAdapter(adapter);
        noticeList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 当不滚动时
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // 判断是否滚动到底部
                    if (view.getLastVisiblePosition() == view.getCount() - 1 && notices.size() > 1) {
                        loadNextPage();
                        adapter.notifyDataSetChanged();
                        noticeListener.onContactNoticesChanged();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        noticeList.setOnItemClickListener((parent, view, position, id) -> {
            // The Notice is taken from the tag on the row's name view, not from the adapter by
            // position.
            Notice noticeGet = (Notice) view.findViewById(R.id.new_user_name_txt).getTag();
            String with = noticeGet.getWith();
            try {
                // Only notices with no type or one of the two friend notify types open the
                // profile; every other type returns without navigating.
                if (noticeGet.getType() != null && noticeGet.getType().length() != 0 && !noticeGet.getType().equals("add_friend_notify") &&
                        !noticeGet.getType().equals("acc_friend_notify"))
                    return;
                Intent intent = new Intent();
                intent.putExtra("aim_user", with);
                intent.setClass(hostContext, UserInfoActivity.class);
                startActivity(intent);
                Logger.i(TAG, "Notice :" + noticeGet.getContent());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        noticeList.setOnItemLongClickListener((parent, view, position, id) -> {
            final Notice notice = (Notice) view.findViewById(R.id.new_user_name_txt).getTag();
            // Notices still waiting to be handled cannot be deleted; returning true consumes the
            // long press without showing the dialog.
            if ("wait_handle".equals(notice.getStatus())) {
                return true;
            }

            String[] dialogList = { getString(R.string.delete) };
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setItems(dialogList, new AlertDialog.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    // The notice leaves the in-memory list at once, found by id since a refresh may
                    // have reloaded the list, while the database delete runs on the io scheduler so
                    // the UI does not wait for it.
                    for (int i = notices.size() - 1; i >= 0; i--) {
                        if (notice.getId().equals(notices.get(i).getId())) {
                            notices.remove(i);
                        }
                    }
                    Observable.timer(0L, TimeUnit.SECONDS, Schedulers.io()).subscribe(integer -> {
                        nm.delNoticeById(notice.getId());
                    });
                    // After the delete the view switches to the empty layout once the last notice
                    // is gone.
                    if (notices.size() > 0) {
                        adapter.notifyDataSetChanged();
                        emptyLayout.setVisibility(View.GONE);
                        noticeList.setVisibility(View.VISIBLE);
                    } else {
                        emptyTipView.setText(hostContext.getResources().getString(R.string.no_notice_group_tips));
                        emptyLayout.setVisibility(View.VISIBLE);
                        noticeList.setVisibility(View.GONE);
                    }

                }
            });

            AlertDialog alert = builder.create();
            alert.setCancelable(true);
            alert.setCanceledOnTouchOutside(true);
            alert.show();
            return true;
        });
    }

    /**
     * Accepts a request from the retry queue: if sending presence throws, it stops and the stored
     * status stays unchanged. Otherwise it refreshes the contact, marks the notice complete and,
     * when the user is found in contacts, adds a local tip message saying the user was added,
     * timestamped with the application's getRightTime.
     */
    private void acceptFriendRequest(Notice notice) {
        String with = notice.getWith();
        try {
            UserManager.getInstance().sendSubscribe(org.jivesoftware.smack.packet.Presence.Type.subscribed, with);
            UserManager.getInstance().sendSubscribe(org.jivesoftware.smack.packet.Presence.Type.subscribe, with);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        UserManager.getInstance().loadAndUpdateContacter(with);
        NoticeManager nm = NoticeManager.getInstance();
        nm.updateStatusById(notice.getId(), "complete");
        User user = UserManager.getInstance().getUserIncontacters(with);
        String content;
        if (user == null) {
            Logger.w(TAG, "user in null don not generate notice msg");
            return;
        }
        final AKApplication app = (AKApplication) hostContext.getApplicationContext();
        long selectTime = app.getRightTime();
        content = hostContext.getString(R.string.you_had_add_x) + user.getDisplayName() + hostContext.getString(
                R.string.x_as_your_friend);
        MessageManager.getInstance()
                .generateOneTipsMessage(notice.getWith(), notice.getWith(), "single", "recv_message", selectTime, content, false);
    }

    @Override public void onResume() {
        super.onResume();
        // EventBus registration here is undone in onPause; while registered, ContacterEvent is
        // delivered to onEventMainThread.
        EventBus.getDefault().register(this);
        MobclickAgent.onPageStart(TAG);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.rosterSubscribeAction);
        intentFilter.addAction(Constants.actionSysMsg);
        intentFilter.addAction(Constants.aukeyStatusUpdateAction);
        intentFilter.addAction(Constants.refreshNoticeAction);
        // The receiver registered here is unregistered in onStop, where any failure is caught and
        // printed.
        hostContext.registerReceiver(refreshReceiver, intentFilter);
        // Before the first visible load, resume only registers listeners and leaves the list
        // empty.
        if (!hasLoaded)
            return;
        try {
            NoticeManager nm = NoticeManager.getInstance();
            nm.clearRosterMessageNotify();
            refresh();
        } catch (NullPointerException e) {
            Logger.d(TAG, "UserNoticeActivity onResume");
            e.printStackTrace();
        } catch (Exception e1) {
            Logger.d(TAG, "UserNoticeActivity onResume");
            e1.printStackTrace();
        }
    }

    @Override public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Rebuilds the list from page 1 through maxPage rather than appending, marking each page read.
     * Example: with maxPage 1 and 8 notices loaded, maxPage becomes 8/8+1 = 2; the next call loads
     * pages 1 and 2, and if page 2 holds 3 notices, 11/8+1 keeps maxPage at 2.
     */
    private void loadNextPage() {
        notices.clear();
        for (int i = 1; i <= maxPage; i++) {
            List<Notice> tmpArray = nm.getAllNoticeListByDispStatus("display", "friend", i, pageSize);
            markNoticesRead(tmpArray);
            notices.addAll(tmpArray);
        }
        maxPage = notices.size() / pageSize + 1;
    }

    /**
     * A null page only logs; otherwise each notice whose read status is "unread" is set to "read"
     * in NoticeManager by id.
     */
    private void markNoticesRead(List<Notice> tmpArray) {
        if (tmpArray == null) {
            Logger.w(TAG, "some error happened do not update status");
            return;
        }
        for (Notice temp : tmpArray) {
            if ("unread".equals(temp.getReadStatus())) {
                NoticeManager.getInstance().updateReadStatusById(temp.getId(), "read");
            }
        }
    }

    /**
     * Always reloads only the first page, marks it read, then shows either the list or the empty
     * tip.
     */
    public void refresh() {
        notices = NoticeManager.getInstance().getAllNoticeListByDispStatus("display", "friend", 1, pageSize);
        markNoticesRead(notices);
        if (notices != null && notices.size() > 0) {
            adapter.setNoticeList(notices);
            adapter.notifyDataSetChanged();
            emptyLayout.setVisibility(View.GONE);
            noticeList.setVisibility(View.VISIBLE);
        } else {
            emptyTipView.setText(hostContext.getResources().getString(R.string.no_notice_content_tips));
            emptyLayout.setVisibility(View.VISIBLE);
            noticeList.setVisibility(View.GONE);
        }
        try {
            // The listener call is guarded so an exception thrown by the host's callback does not
            // escape refresh.
            noticeListener.onContactNoticesChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override public void onStop() {
        try {
            hostContext.unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement NoticeListener fails at attach time with a
            // ClassCastException naming the activity.
            noticeListener = (NoticeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement OnArticleSelectedListener");
        }
    }

    /**
     * When a contact event arrives, the first notice from that jid still in "add_request" is set
     * to "complete" and redrawn; only the in-memory notice changes here.
     */
    public void onEventMainThread(ContacterEvent event) {
        String with = event.jid;
        if (TextUtils.isEmpty(with)) {
            Logger.w(TAG, "with is empty");
            return;
        }
        if (notices != null) {
            for (Notice notice : notices) {
                if (notice != null && with.equals(notice.getWith())) {
                    if ("add_request".equals(notice.getStatus())) {
                        notice.setStatus("complete");
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        } else {
            Logger.w(TAG, "invitenotices is null");
        }
    }

    private class RefreshReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // While the tab is hidden a broadcast does not reload; it only notifies the host, and
            // a null listener is ignored.
            if (visible) {
                refresh();
            } else {
                try {
                    noticeListener.onContactNoticesChanged();
                } catch (NullPointerException e) {

                }
            }
        }
    }
}
