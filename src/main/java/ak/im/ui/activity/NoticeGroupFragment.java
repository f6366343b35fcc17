/*
 * Shows the group notices in a paged list, marks each loaded notice read, and lets the user
 * accept, reject, ignore or delete notices or open the group chat. Accept, reject and ignore only
 * post a NoticeStatusEvent. This fragment's async handler then shows a wait dialog and posts a
 * NoticeOperationEvent, and the returning OperationResultEvent dismisses the dialog and either
 * reloads the list or shows a toast. The list is first loaded when the tab becomes visible. After
 * that it reloads on resume, on RefreshEvent, after a successful operation, and on matching
 * broadcasts while visible. The host activity must implement NoticeListener and is told after each
 * reload.
 */
package ak.im.ui.activity;

import ak.event.NoticeOperationEvent;
import ak.event.NoticeStatusEvent;
import ak.event.OperationResultEvent;
import ak.event.RefreshEvent;
import app.im.R;
import app.im.Constants;
import app.im.module.Notice;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.NoticeManager;
import app.im.ui.view.NoticeAdapter;
import app.utils.AKeyChatUtils;
import app.utils.DateUtils;
import app.utils.Logger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class NoticeGroupFragment extends BaseFragment
{
    /**
     * Page size used by every paged query: the first-page refresh, the scroll reload, and the
     * loadedPages formula in loadNotices.
     */
    private static int pageSize = 8;

    private View rootView;
    private Context context;
    private NoticeListener noticeListener;
    private LinearLayout emptyLayout;
    private ListView listView = null;
    private TextView emptyTipsView;
    private NoticeAdapter adapter = null;
    private NoticeManager noticeManager;
    /**
     * Backing list given to the adapter at construction. refresh replaces this reference and hands
     * the new list to the adapter, while loadNotices clears and refills whichever list it
     * currently holds.
     */
    private List<Notice> notices = new ArrayList<>();
    private NoticeReceiver receiver = null;
    /**
     * Shared by the accept and reject listeners, so a tap on either button within 1000 ms of the
     * last accepted tap on either one is ignored.
     */
    private long lastClickTime;
    /**
     * Number of pages the next scroll-to-end reload fetches, counting from page 1; only
     * loadNotices updates it.
     */
    private int loadedPages = 1;
    /**
     * Set once the first load has run from setUserVisibleHint. onResume refreshes only after that,
     * so a fragment that was never shown stays unloaded.
     */
    public boolean loaded = false;
    /**
     * Mirrors the visibility hint; the broadcast receiver reloads the list only while this is
     * true.
     */
    private boolean visible = false;
    protected ProgressDialog waitingDialog = null;

    /**
     * Posts an "allow" status for the notice stored in the button's tag; the real work happens in
     * onEventAsync and the OperationResultEvent handler.
     */
    private View.OnClickListener acceptListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (System.currentTimeMillis() - lastClickTime > 1000)
            {
                lastClickTime = System.currentTimeMillis();
                Logger.i("NoticeGroupFragment", "click accpet btn");
                Notice notice = (Notice) view.getTag();
                EventBus.getDefault().post(new NoticeStatusEvent(notice, "allow"));
            }
        }
    };
    /**
     * A pending "group_request_notify_2" notice opens RequesterInfoActivity with the notice id and
     * the source joined to the configured XMPP domain. Any other notice that is no longer pending
     * opens the group chat, but only if the group still exists. Other pending notices do nothing.
     * The notice is read from the tag of the name view inside the row.
     */
    private View.OnClickListener itemListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            View nameView = view.findViewById(R.id.new_user_name_txt);
            Notice notice = (Notice) nameView.getTag();
            String aimUser = notice.getSrc();
            String type = notice.getType();

            if ("group_request_notify_2".equals(type) && "wait_handle".equals(notice.getStatus()))
            {
                Intent intent = new Intent();
                intent.putExtra("aim_user", aimUser + "@" + AppConfigManager.getInstance().getServer().getXmppDomain());
                intent.putExtra("notice_id", notice.getId());
                intent.setClass(context, RequesterInfoActivity.class);
                startActivity(intent);
            }
            else
            {
                String groupJid = notice.getWith();
                if (!"wait_handle".equals(notice.getStatus()))
                {
                    try
                    {
                        if (GroupManager.getInstance().isGroupExist(groupJid))
                        {
                            AKeyChatUtils.startChatActivity(getActivity(), groupJid, null, "group");
                        }
                        else
                        {
                            Logger.w("NoticeGroupFragment", "group is null can't enter into group chat");
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    private View.OnClickListener rejectListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (System.currentTimeMillis() - lastClickTime > 1000)
            {
                lastClickTime = System.currentTimeMillis();
                Logger.i("NoticeGroupFragment", "click reject btn");
                Notice notice = (Notice) view.getTag();
                EventBus.getDefault().post(new NoticeStatusEvent(notice, "reject"));
            }
        }
    };
    /**
     * Only pending "group_request_notify_2" notices get a one-item menu, whose choice posts an
     * "ignore" status. The long press is always reported as consumed.
     */
    private View.OnLongClickListener itemLongListener = new View.OnLongClickListener()
    {

        @Override
        public boolean onLongClick(View view)
        {
            View nameView = view.findViewById(R.id.new_user_name_txt);
            final Notice notice = (Notice) nameView.getTag();

            if ("group_request_notify_2".equals(notice.getType()) && "wait_handle".equals(notice.getStatus()))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(NoticeGroupFragment.this.getActivity());

                builder.setItems(new String[]{getString(R.string.ignore)}, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        EventBus.getDefault().post(new NoticeStatusEvent(notice, "ignore"));
                    }
                });

                AlertDialog tempDialog = builder.create();
                tempDialog.setCancelable(true);
                tempDialog.setCanceledOnTouchOutside(true);
                tempDialog.show();
            }

            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_notice_list, container, false);
        initViews(rootView);
        return rootView;
    }

    /**
     * The first time the tab becomes visible, it loads page one and sets loaded. Later changes
     * only update the visible flag and tell the host which notice type is showing.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser)
        {
            if (noticeListener != null)
            {
                noticeListener.setNoticeType(UserNoticeActivity.noticeGroupType);
            }
            visible = true;
            if (!loaded)
            {
                this.refresh();
                loaded = true;
            }
        }
        else
        {
            visible = false;
        }
    }

    /**
     * Wires the adapter to the shared notices list and the four row listeners, then installs
     * scroll, click and long-click handlers on the list. The receiver is only created here;
     * onResume registers it.
     */
    private void initViews(View rootView)
    {
        receiver = new NoticeReceiver();
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.no_notices_layout);
        listView = (ListView) rootView.findViewById(R.id.my_notice_list);
        emptyTipsView = (TextView) rootView.findViewById(R.id.no_notice_tips);

        noticeManager = NoticeManager.getInstance();

        adapter = new NoticeAdapter(context, notices, acceptListener, rejectListener);
        adapter.setmItemListener(itemListener);
        adapter.setmItemLongListener(itemLongListener);
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // When scrolling stops with the last row visible and more than one notice shown,
                // reloads every page so far. With pageSize 8 and a full first page, loadedPages
                // has become 2, so this fetches pages 1 and 2.
                if (scrollState == SCROLL_STATE_IDLE)
                {
                    if (view.getLastVisiblePosition() == view.getCount() - 1)
                    {
                        if (notices.size() > 1)
                        {
                            loadNotices();
                            adapter.notifyDataSetChanged();
                            noticeListener.onGroupNoticesChanged();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
            }
        });

        // Same chat rule as itemListener: a notice that is no longer pending opens the chat only
        // if the group exists, and pending ones are ignored here.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                View nameView = view.findViewById(R.id.new_user_name_txt);
                Notice notice = (Notice) nameView.getTag();
                String groupJid = notice.getWith();
                Logger.w("NoticeGroupFragment", "click item,status" + notice.getStatus());
                if (!"wait_handle".equals(notice.getStatus()))
                {
                    try
                    {
                        if (GroupManager.getInstance().isGroupExist(groupJid))
                        {
                            AKeyChatUtils.startChatActivity(getActivity(), groupJid, null, "group");
                        }
                        else
                        {
                            Logger.w("NoticeGroupFragment", "group is null can't enter into group chat");
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Offers a one-item delete menu only for notices that are no longer pending. Pending ones
        // get no menu, but the long press is still consumed.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
            {
                View nameView = view.findViewById(R.id.new_user_name_txt);
                final Notice notice = (Notice) nameView.getTag();

                if (!"wait_handle".equals(notice.getStatus()))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(NoticeGroupFragment.this.getActivity());
                    builder.setItems(new String[]{getString(R.string.delete)}, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Removes the notice captured at long-press time, by id, since a
                            // refresh may have reloaded the list. The database row is deleted
                            // with zero delay on the io scheduler, so the list updates without
                            // waiting for it.
                            for (int i = notices.size() - 1; i >= 0; i--)
                            {
                                if (notice.getId().equals(notices.get(i).getId()))
                                {
                                    notices.remove(i);
                                }
                            }
                            Observable.timer(0, TimeUnit.SECONDS, Schedulers.io()).subscribe(
                                    aLong -> noticeManager.delNoticeById(notice.getId()));
                            // The list and empty state are switched here directly rather than
                            // through refresh, so no database read is needed after a delete.
                            if (notices.size() > 0)
                            {
                                adapter.notifyDataSetChanged();
                                emptyLayout.setVisibility(View.GONE);
                                listView.setVisibility(View.VISIBLE);

                            }
                            else
                            {
                                emptyTipsView.setText(context.getResources().getString(R.string.no_notice_group_tips));
                                emptyLayout.setVisibility(View.VISIBLE);
                                listView.setVisibility(View.GONE);
                            }
                        }
                    });

                    AlertDialog tempDialog = builder.create();
                    tempDialog.setCancelable(true);
                    tempDialog.setCanceledOnTouchOutside(true);
                    tempDialog.show();
                }
                return true;
            }
        });


    }


    @Override
    public void onStart()
    {
        super.onStart();
        // register EventBus
        EventBus.getDefault().register(this);
    }

    /**
     * Registers the receiver on every resume; onStop unregisters it. Once the first load has
     * happened, resuming clears the roster notification and reloads page one, and any failure is
     * only logged.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.rosterSubscribeAction);
        intentFilter.addAction(Constants.actionSysMsg);
        intentFilter.addAction(Constants.aukeyStatusUpdateAction);
        intentFilter.addAction(Constants.refreshNoticeAction);
        context.registerReceiver(receiver, intentFilter);
        if (loaded)
        {
            try
            {
                NoticeManager.getInstance().clearRosterMessageNotify();
                refresh();
            }
            catch (NullPointerException e)
            {
                Logger.d("NoticeGroupFragment", "UserNoticeActivity onResume");
                e.printStackTrace();
            }
            catch (Exception e)
            {
                Logger.d("NoticeGroupFragment", "UserNoticeActivity onResume");
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the list from page 1 up to loadedPages, marking each page read, then sets
     * loadedPages to size / pageSize + 1. With 8 per page, 8 notices give 2, so the next reload
     * asks for one more page. 11 notices give 11 / 8 + 1 = 2 again, so a short last page keeps the
     * count and later reloads fetch the same pages.
     */
    private void loadNotices()
    {
        notices.clear();

        for (int i = 1; i <= loadedPages; i++)
        {
            List<Notice> tempNotices = noticeManager.getAllNoticeListByDispStatus("display", "group", i, pageSize);
            markNoticesRead(tempNotices);
            notices.addAll(tempNotices);
        }
        loadedPages = notices.size() / pageSize + 1;

    }

    /**
     * Writes "read" to the database for each notice whose read status is "unread", one at a time;
     * a null list is skipped.
     */
    private void markNoticesRead(List<Notice> notices)
    {
        if (notices != null)
        {
            for (Notice notice : notices)
            {
                if ("unread".equals(notice.getReadStatus()))
                {
                    NoticeManager.getInstance().updateReadStatusById(notice.getId(), "read");
                }
            }
        }
    }

    /**
     * Replaces the list with only the first page and marks it read. loadedPages is left unchanged,
     * so the next scroll reload may still fetch several pages. A null or empty result shows the
     * empty tips instead of the list. The host is told afterwards, and a missing listener is
     * caught as a NullPointerException.
     */
    public void refresh()
    {
        Logger.d("NoticeGroupFragment", "get all notices from db start on " + DateUtils.getCurDateStr());
        notices = noticeManager.getAllNoticeListByDispStatus("display", "group", 1, pageSize);
        Logger.d("NoticeGroupFragment", "get all notices from db end on " + DateUtils.getCurDateStr());
        markNoticesRead(notices);
        if (notices != null && notices.size() > 0)
        {
            adapter.setNoticeList(notices);
            adapter.notifyDataSetChanged();
            emptyLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyTipsView.setText(context.getResources().getString(R.string.no_notice_group_tips));
            emptyLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        try
        {
            noticeListener.onGroupNoticesChanged();
        }
        catch (NullPointerException e)
        {
            // listener may not be attached
        }


    }


    /**
     * If the receiver was never registered, unregisterReceiver throws; that failure is only
     * printed, and EventBus is still unregistered.
     */
    @Override
    public void onStop()
    {
        try
        {
            context.unregisterReceiver(receiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // unregister EventBus
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Attaching fails with a ClassCastException unless the host activity implements
     * NoticeListener.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try
        {
            noticeListener = (NoticeListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + "must implement OnArticleSelectedListener");
        }
    }

    /**
     * Runs on an EventBus background thread. The wait dialog is created once, reused, and shown on
     * the UI thread, while the notice and action are forwarded as a NoticeOperationEvent right
     * away. getActivity() must be non-null here, so the fragment has to be attached.
     */
    public void onEventAsync(NoticeStatusEvent e)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (waitingDialog == null)
                {
                    waitingDialog = new ProgressDialog(getActivity());
                }
                waitingDialog.setMessage(getString(R.string.please_wait));
                waitingDialog.show();
            }
        });
        EventBus.getDefault().post(new NoticeOperationEvent(e.notice, e.action));
    }

    /**
     * Ends the round trip started in onEventAsync: dismisses the wait dialog and reloads on
     * "success". Otherwise it shows the returned message, or a generic network error when the
     * message is null or empty.
     */
    public void onEventMainThread(OperationResultEvent e)
    {
        if (waitingDialog != null && waitingDialog.isShowing())
        {
            waitingDialog.dismiss();
        }

        String msg = e.message;
        if ("success".equals(msg))
        {
            this.refresh();
        }
        else
        {
            if (msg != null && msg.length() > 0)
            {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(context, getString(R.string.net_err_op_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    public void onEventMainThread(RefreshEvent e)
    {
        this.refresh();
    }

    /**
     * While the tab is visible, any registered broadcast reloads the list. Otherwise only the host
     * is notified, and the list stays as it is until the next refresh.
     */
    private class NoticeReceiver extends BroadcastReceiver
    {
        public NoticeReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (visible)
            {
                refresh();
            }
            else
            {
                noticeListener.onGroupNoticesChanged();
            }
        }
    }
}
