/*
 * Runs an in-app search screen. The launching intent supplies the type, id and key; typing or
 * pressing Enter posts a SearchEvent stamped with a new id, and onEventAsync answers it by running
 * the local search for the current type and building a sectioned list of header rows and result
 * rows. searchResults is the single list shared by the adapter, the event handlers and the
 * server-search path, and every async result is checked against the current searchId so that older
 * searches are dropped. In global mode a section shows at most three rows plus a "more" row, and
 * clicking it opens another instance of this activity with a narrower type, the same id and the
 * same key. A trailing type 17 row fetches users, groups and channels from the server and appends
 * them, and group join requests make an EventBus round trip keyed by joinRequestTime.
 */
package ak.im.ui.activity;

import ak.event.GroupJoinResultEvent;
import ak.event.JoinGroupRequestEvent;
import ak.event.SearchEvent;
import ak.rx.BaseObserver;
import app.im.AppContext;
import app.im.Constants;
import app.im.R;
import app.im.module.ArrayContentMessage2;
import app.im.module.ChannelInfo;
import app.im.module.Group;
import app.im.module.IQException;
import app.im.module.MessageSearchResult;
import app.im.module.SearchResultContentModel;
import app.im.module.SearchResultModel;
import app.im.module.SearchResultStatusModel;
import app.im.module.SearchResultWithContent;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.SearchManager;
import app.im.sdk.manager.UserManager;
import app.im.ui.view.SearchResultAdapter;
import app.utils.AKeyChatUtils;
import app.utils.EventBusUtils;
import app.utils.Logger;
import app.utils.StringUtils2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;
import com.jakewharton.rxbinding2.widget.RxTextView;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Registers with EventBus in onCreate and unregisters in onDestroy, so its onEventAsync and
 * onEventMainThread handlers receive events only between those two calls.
 */
public class SearchActivity extends SwipeBackActivity {
    private static final String TAG = "SearchActivity";

    private LinearLayout emptyResultLayout = null;

    /**
     * Backing data for the adapter. Sections appear in a fixed order, each led by a type 12 header
     * row. The same object is filled by applySearchType, replaced in onEventAsync's observer,
     * appended to by loadServerResults and read by filterResultList.
     */
    private final ArrayList<SearchResultModel> searchResults = new ArrayList<>();

    private SearchResultAdapter resultAdapter;
    private ListView resultList;

    private TextView titleBackView = null;
    private Context activityContext;

    /**
     * Starts as "" but is overwritten by the intent extra, which may be null; every comparison
     * puts the literal first, so a null value simply matches no branch. A session search rewrites
     * it to one concrete type, and handleDataAfterLocalSearchFinish can rewrite it again.
     */
    private String searchType = "";
    private String searchKey;
    /**
     * -1 means no search exists yet. Otherwise it is the currentTimeMillis stamp of the latest
     * search, or the id inherited from the parent screen, and it is the key SearchManager stores
     * cached results under.
     */
    private long searchId = -1;
    private EditText searchInput = null;

    /**
     * searchMsgWith comes only from the intent of a session search. searchTargetJid is set once
     * applySearchType resolves that conversation, and while it is non-null the message sections
     * are narrowed to that one conversation.
     */
    private String searchMsgWith = null, searchTargetJid = null;

    /**
     * Re-applies the title colors when the status broadcast arrives; in non-secure mode
     * updateTitleStyle also re-filters the list.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTitleStyle();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 隐藏标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // initViews must run after setContentView because it looks up views. The throttled text
        // watcher it subscribes delivers on the main thread, so it cannot fire before onCreate
        // returns, and the EventBus registration below is therefore in place before any
        // SearchEvent that watcher posts.
        setContentView(R.layout.search_layout);
        activityContext = this;
        initViews();
        EventBus.getDefault().register(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.aukeyStatusUpdateAction);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(refreshReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the security state on every return to the screen, so the colors and the
        // filtering follow any change made while it was hidden.
        updateTitleStyle();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * 拦截用户所有按键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 重写返回按钮监听事件
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Closes with no exit animation, the same as the title back button. The key event is
            // still passed on to super afterwards.
            finish();
            overridePendingTransition(0, 0);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Picks the title colors from AKeyManager.isSecurity(). Only the non-secure branch re-filters
     * the list, which hides encrypted message results; in secure mode the rows stay as they are
     * until the next showSearchResults. titleBackView has to be set in initViews before this runs.
     */
    private void updateTitleStyle() {
        View titleLayout = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()) {
            titleLayout.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            titleLayout.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
            filterResultList();
        }
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        Intent intent = getIntent();
        if (intent != null) {
            // A missing search_id yields -1, which applySearchType and initViews treat as "no
            // inherited search".
            searchType = intent.getStringExtra("search_type");
            searchId = intent.getLongExtra("search_id", -1);
            searchKey = intent.getStringExtra("search_key");
            searchMsgWith = intent.getStringExtra("search_msg_with");
            // Normalizing to "" keeps searchKey.length() in applySearchType and toLowerCase in the
            // list refresh from failing on a null key.
            if (searchKey == null) {
                searchKey = "";
            }
        }

        emptyResultLayout = (LinearLayout) findViewById(R.id.empty_search_result_layout);
        emptyResultLayout.setBackgroundColor(getResources().getColor(R.color.white6));

        titleBackView = (TextView) findViewById(R.id.title_back_btn);
        titleBackView.setOnClickListener(v -> {
            getIBaseActivity().closeInput();
            finish();
            overridePendingTransition(0, 0);
        });

        // 搜索结果ListView
        resultList = (ListView) findViewById(R.id.search_result_list);
        // The adapter starts on the shared list; later refreshes hand it new lists through
        // refreshList.
        resultAdapter = new SearchResultAdapter(activityContext, getSearchResults());
        resultList.setAdapter(resultAdapter);

        // set search listener
        searchInput = (EditText) findViewById(R.id.global_search_input);
        // Enter on key-down starts a search that shows a progress dialog. Returning false lets the
        // EditText handle the key as well.
        searchInput.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                startSearch(true);
            }
            return false;
        });

        // 设置空搜索界面的显示内容
        if (getSearchResults() == null || getSearchResults().size() == 0) {
            emptyResultLayout.setVisibility(View.VISIBLE);
            resultList.setVisibility(View.GONE);
        }

        // Fills searchResults from data SearchManager has cached under the inherited id, so a
        // sub-search screen shows results without searching again.
        applySearchType();

        // Only a screen opened with an existing id (a sub-search or a session search) attaches
        // click handling and displays right away. A fresh screen does both in startSearch and
        // onEventAsync.
        if (searchId != -1) {
            setItemListeners();
            showSearchResults(searchId);
        }

        // textChanges emits the current text as soon as it is subscribed, and applySearchType has
        // already placed searchKey there. throttleLast then passes on only the latest text in each
        // 300 ms window, so fast typing starts one search per window rather than one per
        // keystroke.
        RxTextView.textChanges(searchInput).throttleLast(300, TimeUnit.MILLISECONDS).observeOn(
                AndroidSchedulers.mainThread()).subscribe(new BaseObserver<CharSequence>() {
                    // 主要用于sessionSearch时，出现searchId不为空的情况，但这个时候最好进行实时搜索
                    boolean isFirst = true;

                    @Override
                    public void onNext(CharSequence value) {
                        if (isFirst && searchId != -1) {
                            isFirst = false;
                        } else {
                            // only the first emission may be swallowed: a search started here sets
                            // searchId, which must not make the next change look like the first
                            isFirst = false;
                            startSearch(false);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Text that StringUtils2 reports as empty starts nothing. A new id from currentTimeMillis
     * makes results of earlier searches still in flight stale, because every callback compares
     * against searchId.
     */
    private void startSearch(boolean isClickSearchBtn) {
        String searchWord = searchInput.getText().toString();

        if (!StringUtils2.isEmptyString(searchWord)) {
            // 设置搜索关键词
            searchKey = searchWord;

            searchId = System.currentTimeMillis();

            if (isClickSearchBtn) {
                // The dialog appears only for an explicit Enter. The observer in onEventAsync
                // dismisses it on completion or error.
                getIBaseActivity().showPGDialog(null, getString(R.string.searching_pls_wait));
            }

            Logger.i(TAG, "start search,id:" + searchId);

            // Click handlers are replaced on every search; they read searchId and searchKey when
            // clicked, not when attached.
            setItemListeners();

            // 执行搜索
            EventBusUtils.sendEvent(new SearchEvent(searchId, searchKey));
        }
    }

    /**
     * 处理搜索结果的点击
     */
    private void setItemListeners() {
        resultAdapter.setmItemListener(new SearchResultClickListener());
        resultAdapter.setmAddUserListener(v -> {
            // A tag name containing "_" is turned into a group name, and any other name into a
            // user jid. A null name leaves jid null for the user lookup.
            SearchResultStatusModel tag = (SearchResultStatusModel) v.getTag();
            String name = tag.getName();
            String jid = null;

            if (name != null) {
                if (name.contains("_")) {
                    jid = StringUtils2.getGroupNameBySimpleName(name);
                } else {
                    jid = StringUtils2.getJidByName(name);
                }
            }

            User userInfo = UserManager.getInstance().getUserInfoByJid(jid);

            AKeyChatUtils.addFriend(userInfo, SearchActivity.this);
        });
        resultAdapter.setmJoinGroupListener(v -> {
            SearchResultContentModel tag = (SearchResultContentModel) v.getTag();
            String jid = tag.getName();
            // Only groups held in the temporary group cache can be joined from here. The join
            // itself waits for TipsInputActivity to return with request code 53, which
            // onActivityResult handles.
            Group g = GroupManager.getInstance().getOneGroupFromTempGroup(jid);
            if (g == null) {
                Logger.w(TAG, "g is null");
                return;
            }

            Intent intent = new Intent(SearchActivity.this, TipsInputActivity.class);
            intent.putExtra("ver_type", "join_group_ver");
            intent.putExtra("aim_user", g.getSimpleName());
            startActivityForResult(intent, 53);
        });
        resultAdapter.setmFollowChannelListener(v -> {
            SearchResultWithContent model = (SearchResultWithContent) v.getTag();
            String channelJid = model.getName();
            ChannelInfo channel = ChannelManager.getSingleton().getTempChannelByName(channelJid);
            if (channel == null) {
                Logger.w(TAG, "channel is null,can't do follow");
                return;
            }
            // A channel that is already followed opens its chat directly and its row is removed.
            // Otherwise followChannel runs on the io scheduler and its result is handled on the
            // main thread.
            boolean isFollowed = ChannelManager.getSingleton().isFollowChannel(channelJid);
            if (isFollowed) {
                Logger.w(TAG,
                        "had followed so enter profile interface:" + channelJid + "," + channel.nick);
                AKeyChatUtils.startChannelChatActivity(SearchActivity.this, channelJid, null);
                if (resultAdapter != null) {
                    resultAdapter.removeAResult(model);
                }
            } else {
                getIBaseActivity().showPGDialog(null, getString(R.string.following));
                ChannelManager
                        .getSingleton()
                        .followChannel(channelJid)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new BaseObserver<Akeychat.OpBaseResult>() {
                            @Override
                            public void onComplete() {
                                // Runs after onNext, so the dialog stays up while the success path
                                // caches the channel and opens its chat.
                                getIBaseActivity().dismissPGDialog();
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (e instanceof IQException) {
                                    AKeyChatUtils.handleIQException((IQException) e);
                                }
                                e.printStackTrace();
                                getIBaseActivity().dismissPGDialog();
                            }

                            @Override
                            public void onNext(Akeychat.OpBaseResult value) {
                                int code = value.getReturnCode();
                                // A return code of 0 is treated as success; any other code logs
                                // the code and shows the server's description as a toast, leaving
                                // the row in place.
                                if (code == 0) {
                                    ChannelManager.getSingleton().putChannelIntoMap(channel);
                                    resultAdapter.removeAResult(model);
                                    AKeyChatUtils.startChannelChatActivity(SearchActivity.this,
                                            channelJid, null);
                                } else {
                                    Logger.w(TAG, "check unfollow code:"
                                            + code
                                            + ",des:"
                                            + value.getDescription()
                                            + ",name:"
                                            + channelJid);
                                    showToast(value.getDescription());
                                }
                            }
                        });
            }
        });
    }

    /**
     * 根据搜索类型设置提示语并加载已有结果
     **/
    private void applySearchType() {
        // Puts the inherited key back in the box with the cursor at the end. This runs before the
        // text watcher subscribes, so that watcher's first emission is this text.
        if (searchKey.length() > 0) {
            searchInput.setText(searchKey);
            searchInput.setSelection(searchKey.length());
        }

        // Each branch sets the hint. When an id was inherited, it also adds a type 12 header and
        // then the cached rows for that type. The header is added even when the cached list holds
        // no rows.
        if ("user_search".equals(searchType)) {
            searchInput.setHint(getString(R.string.search_user));

            if (-1 != searchId) {
                ArrayList<SearchResultModel> list =
                        SearchManager.getInstance().getSearchedData(searchId, "user_search");

                String secTitle = getString(R.string.search_result_title_user);

                //如果就是联系人搜索，当key为""时，sectionTtile始终显示
                addResult(new SearchResultModel(12, null, 1, secTitle), -1);

                addResults(list, -1);
            }
        } else if ("u_g_search".equals(searchType)) {
            searchInput.setHint(getString(R.string.search_user_and_group));
        } else if ("group_search".equals(searchType)) {
            searchInput.setHint(getString(R.string.search_group));

            if (-1 != searchId) {
                ArrayList<SearchResultModel> list =
                        SearchManager.getInstance().getSearchedData(searchId, "group_search");

                String secTitle = getString(R.string.search_result_title_joined_group);

                addResult(new SearchResultModel(12, null, 1, secTitle), -1);

                addResults(list, -1);
            }
        } else if ("msg_search".equals(searchType)) {
            searchInput.setHint(getString(R.string.search_msg));
        } else if ("single_msg_search".equals(searchType)) {
            searchInput.setHint(getString(R.string.search_single_msg));

            if (-1 != searchId) {
                ArrayList<SearchResultModel> list =
                        SearchManager.getInstance().getSearchedData(searchId, "single_msg_search");

                // Message results are grouped per conversation by getMessageModelGroup before they
                // are shown.
                ArrayList<SearchResultModel> tmp =
                        SearchManager.getInstance().getMessageModelGroup(list);

                String secTitle =
                        AppContext.get().getString(R.string.search_result_title_single_msg);

                addResult(new SearchResultModel(12, null, 1, secTitle), -1);

                addResults(tmp, -1);
            }
        } else if ("group_msg_search".equals(searchType)) {
            searchInput.setHint(getString(R.string.search_group_msg));

            if (-1 != searchId) {
                ArrayList<SearchResultModel> list =
                        SearchManager.getInstance().getSearchedData(searchId, "group_msg_search");

                ArrayList<SearchResultModel> tmp =
                        SearchManager.getInstance().getMessageModelGroup(list);

                String secTitle = getString(R.string.search_result_title_group_msg);

                addResult(new SearchResultModel(12, null, 1, secTitle), -1);

                addResults(tmp, -1);
            }
        } else if ("session_msg_search".equals(searchType)) {
            // 会话内搜索
            searchInput.setHint(getString(R.string.search_msg));

            // A session search needs both an id and a partner. A partner name containing "_" is a
            // group, a name of 20 or more characters is a channel, and any other name is a single
            // chat (the user's own name maps to the private cloud). searchType is rewritten so
            // that later searches from this screen query only that kind of message.
            if (-1 != searchId && searchMsgWith != null && !"".equals(searchMsgWith)) {
                ArrayList<SearchResultModel> list = null;

                String simple = "";
                // 群内消息搜索
                if (searchMsgWith.contains("_")) {
                    list = SearchManager.getInstance()
                            .getSearchedData(searchId, "group_msg_search");
                    // searchTargetJid is set only if the group resolves; if it does not,
                    // handleDataAfterLocalSearchFinish later uses the grouped lists, not the
                    // single-conversation filter.
                    searchType = "group_msg_search";

                    Group g = GroupManager.getInstance().getGroupbySimplename(searchMsgWith);
                    if (g != null) {
                        simple = g.getNickName();
                        searchTargetJid = g.getName();

                        // 设置搜索提示语
                        searchInput.setHint(
                                getString(R.string.search_x) + simple + getString(R.string.x_msg));
                    }
                } else {
                    if (searchMsgWith.length() >= 20) {
                        // 渠道消息搜索
                        searchType = "ch-m-s";
                        list = SearchManager.getInstance().getSearchedData(searchId, "ch-m-s");

                        ChannelInfo ci = ChannelManager.getSingleton()
                                .getChannelByName(searchMsgWith);
                        if (ci != null) {
                            searchTargetJid = AKeyChatUtils.getChannelJid(ci.name);
                            simple = ci.nick;
                            // 设置搜索提示语
                            searchInput.setHint(getString(R.string.search_x)
                                    + simple
                                    + getString(R.string.x_msg));
                        }
                    } else {
                        // 单聊消息搜索
                        searchType = "single_msg_search";
                        list = SearchManager.getInstance()
                                .getSearchedData(searchId, "single_msg_search");

                        User u;
                        if (AppConfigManager.getInstance().getUsername().equals(searchMsgWith)) {
                            u = UserManager.getInstance().getPrivateCloud();
                        } else {
                            u = UserManager.getInstance()
                                    .getUserInfoByName(searchMsgWith, false, false);
                        }

                        if (u != null) {
                            searchTargetJid = u.getJID();
                            simple = u.getDisplayName();

                            // 设置搜索提示语
                            searchInput.setHint(getString(R.string.search_x)
                                    + simple
                                    + getString(R.string.x_msg));
                        }
                    }
                }

                // filterMessageModel keeps only the partner's messages. The header reads as the
                // resolved name followed by the x_msg text, or just that text when the name stayed
                // "".
                if (list != null) {
                    ArrayList<SearchResultModel> tmp = SearchManager.getInstance()
                            .filterMessageModel(searchMsgWith, list);

                    String secTitle = new StringBuilder().append(simple)
                            .append(getString(R.string.x_msg))
                            .toString();

                    addResult(new SearchResultModel(12, null, 1, secTitle), -1);

                    addResults(tmp, -1);
                } else {
                    Logger.w(TAG, "woops ,list is null pls check your code");
                }
            }
        } else if ("calllog_search".equals(searchType)) {
            searchInput.setHint(getString(R.string.search_calllog));

            if (-1 != searchId) {
                ArrayList<SearchResultModel> list =
                        SearchManager.getInstance().getSearchedData(searchId, "calllog_search");

                String secTitle = getString(R.string.search_result_title_calllog);

                addResult(new SearchResultModel(12, null, 1, secTitle), -1);

                addResults(list, -1);
            }
        } else if ("stg_user_search".equals(searchType)) {
            searchInput.setHint(getString(R.string.search_user));

            if (-1 != searchId) {
                ArrayList<SearchResultModel> list =
                        SearchManager.getInstance().getSearchedData(searchId, "stg_user_search");

                String secTitle = getString(R.string.search_result_title_stranger);

                addResult(new SearchResultModel(12, null, 1, secTitle), -1);

                addResults(list, -1);
            }
        } else if ("stg_group_search".equals(searchType)) {
            searchInput.setHint(getString(R.string.search_group));

            if (-1 != searchId) {
                ArrayList<SearchResultModel> list =
                        SearchManager.getInstance().getSearchedData(searchId, "stg_group_search");

                String secTitle = getString(R.string.search_result_title_unjoin_group);

                addResult(new SearchResultModel(12, null, 1, secTitle), -1);

                addResults(list, -1);
            }
        } else if ("l_c_search".equals(searchType)) {
            searchInput.setHint(getString(R.string.search_channel_hint));

            if (-1 != searchId) {
                ArrayList<SearchResultModel> list =
                        SearchManager.getInstance().getSearchedData(searchId, "l_c_search");
                // 如果是关注的频道搜索给出数据即可
                String secTitle = getString(R.string.search_result_title_followed_channel);

                addResult(new SearchResultModel(12, null, 1, secTitle), -1);

                addResults(list, -1);
            }
        } else if ("stg_channel_search".equals(searchType)) {
            searchInput.setHint(getString(R.string.search_channel_hint));

            if (-1 != searchId) {
                ArrayList<SearchResultModel> list =
                        SearchManager.getInstance().getSearchedData(searchId, "stg_channel_search");

                String secTitle = getString(R.string.search_result_title_unfollowed_channel);

                addResult(new SearchResultModel(12, null, 1, secTitle), -1);

                addResults(list, -1);
            }
        }

        Logger.i(TAG, "search type:"
                + searchType
                + ",search id :"
                + searchId
                + ",size:"
                + searchResults.size());
    }

    /**
     * 处理加好友返回状态
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. Request 50 creates an add-friend notice first and sends the
        // request only if the notice was stored (id other than -1); request 51 sends directly;
        // request 53 is the group verification text returned from the join listener.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 50:
                        String verTips = data.getStringExtra("ver_tips_key");
                        String aimUser = data.getStringExtra("aim_user");
                        Logger.d(TAG, "modify user key,jid:" + aimUser);

                        User u = UserManager.getInstance().getUserInfoByJid(aimUser);

                        // An empty verification text is sent as null, not as "".
                        if (verTips == null || verTips.length() == 0) {
                            verTips = null;
                        }
                        long id = NoticeManager.getInstance().newAddFriendRequestNotice(u);

                        if (id != -1) {
                            AKeyChatUtils.addUser(u, verTips, true);
                        } else {
                            Logger.d(TAG, "The database did not write data");
                        }
                        break;
                    case 51:
                        String tips = data.getStringExtra("ver_tips_key");
                        aimUser = data.getStringExtra("aim_user");
                        Logger.i(TAG, "add user:" + aimUser + ",tips:" + tips);
                        AKeyChatUtils.addUser(UserManager.getInstance().getUserInfoByJid(aimUser),
                                tips, false);
                        break;
                    case 53://群验证
                        String group = data.getStringExtra("aim_user");
                        String tipss = data.getStringExtra("ver_tips_key");
                        if (group == null) {
                            Logger.w(TAG, "simple name is null");
                            return;
                        }
                        Logger.i(TAG, "my tips is :" + tipss);
                        // Without a usable connection nothing is posted and no dialog is shown.
                        if (!ConnectionManager.getInstance().isEffective()) {
                            Logger.w(TAG, "net error op failed");
                            showToast(getString(R.string.net_err_op_failed));
                            return;
                        }
                        //防止上次请求结果未收到，又多次点击请求造成多次的请求
                        getIBaseActivity().showPGDialog(
                                getString(R.string.sending_join_request));
                        // Each new request gets a new stamp. The two join handlers act only on
                        // events carrying the current stamp, so a result for an earlier request is
                        // logged and dropped.
                        joinRequestTime = System.currentTimeMillis();
                        EventBus.getDefault().post(
                                new JoinGroupRequestEvent(joinRequestTime, group, tipss));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        unregisterReceiver(refreshReceiver);
        // Dismissing here keeps a dialog still open for a pending search, follow or join from
        // outliving the screen.
        getIBaseActivity().dismissPGDialog();
        // Only the top-level types clear the cache for their id. The narrower screens opened from
        // them reuse the same id and leave the data in place.
        if ("global_search".equals(searchType)
                || "u_g_search".equals(searchType)
                || "msg_search".equals(searchType)) {
            SearchManager.getInstance().clearSearchedData(searchId, searchType);
        }
        super.onDestroy();
    }

    /**
     * Runs on an EventBus background thread. The result of searchDataBySearchType is only a
     * completion signal; the map step reads the cached sections through
     * handleDataAfterLocalSearchFinish. The lock on searchResults covers only building and
     * subscribing the chain.
     */
    public void onEventAsync(SearchEvent event) {
        if (searchId == event.searchId) {
            synchronized (searchResults) {
                SearchManager.getInstance()
                        .searchDataBySearchType(event.searchKey, event.searchId, searchType, searchTargetJid)
                        .subscribeOn(Schedulers.io())
                        .map(r -> handleDataAfterLocalSearchFinish())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new BaseObserver<ArrayList<SearchResultModel>>() {
                            @Override
                            public void onComplete() {
                                getIBaseActivity().dismissPGDialog();
                                Logger.i(TAG, "local search progress complete");
                            }

                            @Override
                            public void onError(Throwable e) {
                                getIBaseActivity().dismissPGDialog();
                                e.printStackTrace();
                                Logger.i(TAG, "all search progress encounter exception");
                            }

                            @Override
                            public void onNext(ArrayList<SearchResultModel> value) {
                                // The whole list is replaced. showSearchResults gets the event's
                                // id, so the adapter is refreshed only if no newer search has
                                // started in the meantime.
                                getSearchResults().clear();
                                getSearchResults().addAll(value);
                                showSearchResults(event.searchId);
                                Logger.i(TAG, "all search progress will finish");
                            }
                        });
            }
        } else {
            Logger.w(TAG, "other search-async,my id:"
                    + searchId
                    + ",other id:"
                    + event.searchId
                    + ",type:"
                    + searchType);
        }
    }

    /**
     * Called from the map step in onEventAsync. Sections come in a fixed order: users, joined
     * groups, followed channels, single, channel and group messages, call logs, and finally the
     * server row. A header is added only when its section has rows. For example, a global search
     * with 5 users gives a header, 3 users and a "more" row of type 2 with count 5.
     */
    public ArrayList<SearchResultModel> handleDataAfterLocalSearchFinish() {
        // 用SearchManager这个管理者来获取搜索的结果
        ArrayList<SearchResultModel> finalList = new ArrayList<>();
        boolean needServerSearch = false;

        // 联系人
        if ("global_search".equals(searchType)
                || "user_search".equals(searchType)
                || "stg_user_search".equals(searchType)
                || "u_g_search".equals(searchType)) {
            // Only the global type caps a section at three rows; a narrower type shows every row
            // of its own section.
            boolean isAllSearch = ("global_search".equals(searchType));

            ArrayList<SearchResultModel> userList =
                    SearchManager.getInstance().getSearchedData(searchId, "user_search");

            if (userList != null && userList.size() > 0) {
                String secTitle = getString(R.string.search_result_title_user);

                finalList.add(new SearchResultModel(12, null, 1, secTitle));

                if (isAllSearch) {
                    //添加前3个
                    ArrayList<SearchResultModel> tmpList = new ArrayList<>();
                    addTopResults(tmpList, userList, 2, searchType, -1);
                    finalList.addAll(tmpList);
                } else {
                    finalList.addAll(userList);
                }
            }
            // Set even when no local match was found, so the type 17 server-search row still
            // appears for user, group and channel searches.
            needServerSearch = true;
        }

        // 群组
        if ("global_search".equals(searchType)
                || "group_search".equals(searchType)
                || "stg_group_search".equals(searchType)
                || "u_g_search".equals(searchType)) {
            boolean isAllSearch = ("global_search".equals(searchType));

            ArrayList<SearchResultModel> groupList =
                    SearchManager.getInstance().getSearchedData(searchId, "group_search");

            if (groupList != null && groupList.size() > 0) {
                String secTitle = getString(R.string.search_result_title_joined_group);

                finalList.add(new SearchResultModel(12, null, 1, secTitle));

                if (isAllSearch) {
                    //添加前3个
                    ArrayList<SearchResultModel> tmpList = new ArrayList<>();
                    addTopResults(tmpList, groupList, 4, searchType, -1);
                    finalList.addAll(tmpList);
                } else {
                    finalList.addAll(groupList);
                }
            }

            needServerSearch = true;
        }

        //频道
        if ("global_search".equals(searchType)
                || "l_c_search".equals(searchType)
                || "stg_channel_search".equals(searchType)) {
            boolean isAllSearch = ("global_search".equals(searchType));

            ArrayList<SearchResultModel> channelList =
                    SearchManager.getInstance().getSearchedData(searchId, "l_c_search");

            if (channelList != null && channelList.size() > 0) {
                String secTitle = getString(R.string.search_result_title_followed_channel);

                finalList.add(new SearchResultModel(12, null, 1, secTitle));

                if (isAllSearch) {
                    //添加前3个
                    ArrayList<SearchResultModel> tmpList = new ArrayList<>();
                    // The "more" row types passed here (2, 4, 18, 6, 11) are the ones
                    // SearchResultClickListener maps back to sub-search types.
                    addTopResults(tmpList, channelList, 18, searchType, -1);
                    finalList.addAll(tmpList);
                } else {
                    finalList.addAll(channelList);
                }
            }

            needServerSearch = true;
        }

        // 单聊消息
        if ("global_search".equals(searchType)
                || "single_msg_search".equals(searchType)
                || "msg_search".equals(searchType)) {
            boolean isAllSearch = ("global_search".equals(searchType));

            ArrayList<SearchResultModel> msgList =
                    SearchManager.getInstance().getSearchedData(searchId, "single_msg_search");

            if (msgList != null && msgList.size() > 0) {
                ArrayList<SearchResultModel> tmpList;

                // A non-null target means a session search: the messages are filtered to the
                // partner and the header uses the partner's nickname. Without a target, each
                // conversation is collapsed into one row.
                if (searchTargetJid != null) {
                    tmpList = SearchManager.getInstance().filterMessageModel(searchMsgWith, msgList);
                    searchType = "single_msg_search";

                    User u = UserManager.getInstance().getUserInfoByName(searchMsgWith, false,
                            false);
                    String simple = u != null ? u.getNickName() : null;
                    simple += getString(R.string.x_msg);

                    finalList.add(new SearchResultModel(12, null, 1, simple));
                } else {
                    tmpList = SearchManager.getInstance().getMessageModelGroup(msgList);
                    String secTitle = getString(R.string.search_result_title_single_msg);

                    finalList.add(new SearchResultModel(12, null, 1, secTitle));
                }

                if (isAllSearch) {
                    //添加前3个
                    ArrayList<SearchResultModel> fakeList = new ArrayList<>();
                    // The last argument picks the chat type of the "more" row: 1 single, 3
                    // channel, 2 group. Clicking that row routes on this chat type through case 6.
                    addTopResults(fakeList, tmpList, 6, searchType, 1);
                    finalList.addAll(fakeList);
                } else {
                    finalList.addAll(tmpList);
                }
            }
        }

        // 频道消息
        if ("global_search".equals(searchType)
                || "ch-m-s".equals(searchType)
                || "msg_search".equals(searchType)) {
            boolean isAllSearch = ("global_search".equals(searchType));

            ArrayList<SearchResultModel> msgList =
                    SearchManager.getInstance().getSearchedData(searchId, "ch-m-s");

            if (msgList != null && msgList.size() > 0) {
                ArrayList<SearchResultModel> tmpList;

                if (searchTargetJid != null) {
                    // 重构搜索类型
                    tmpList = SearchManager.getInstance().filterMessageModel(searchMsgWith, msgList);
                    searchType = "ch-m-s";

                    ChannelInfo ci = ChannelManager.getSingleton()
                            .getChannelByName(searchMsgWith);
                    String simple = ci != null ? ci.nick : null;

                    simple += getString(R.string.x_msg);
                    finalList.add(new SearchResultModel(12, null, 1, simple));
                } else {
                    tmpList = SearchManager.getInstance().getMessageModelGroup(msgList);
                    String secTitle = getString(R.string.search_result_title_channel_msg);

                    finalList.add(new SearchResultModel(12, null, 1, secTitle));
                }

                if (isAllSearch) {
                    //添加前3个
                    ArrayList<SearchResultModel> fakeList = new ArrayList<>();
                    addTopResults(fakeList, tmpList, 6, searchType, 3);
                    finalList.addAll(fakeList);
                } else {
                    finalList.addAll(tmpList);
                }
            }
        }

        // 群组消息
        if ("global_search".equals(searchType)
                || "group_msg_search".equals(searchType)
                || "msg_search".equals(searchType)) {
            boolean isAllSearch = ("global_search".equals(searchType));

            ArrayList<SearchResultModel> msgList =
                    SearchManager.getInstance().getSearchedData(searchId, "group_msg_search");

            if (msgList != null && msgList.size() > 0) {
                String simple = "";
                ArrayList<SearchResultModel> tmpList;
                if (searchTargetJid != null) {
                    // The group name is looked up only for partner names containing "_". simple
                    // starts as "", so an unresolved group yields a header holding only the x_msg
                    // text.
                    if (searchMsgWith.contains("_")) {
                        Group g = GroupManager.getInstance().getGroupbySimplename(searchMsgWith);
                        if (g != null) {
                            simple = g.getNickName();
                        }
                    }

                    simple += getString(R.string.x_msg);
                    finalList.add(new SearchResultModel(12, null, 1, simple));

                    tmpList = SearchManager.getInstance().filterMessageModel(searchMsgWith, msgList);
                } else {
                    tmpList = SearchManager.getInstance().getMessageModelGroup(msgList);

                    String secTitle = getString(R.string.search_result_title_group_msg);
                    finalList.add(new SearchResultModel(12, null, 1, secTitle));
                }

                if (isAllSearch) {
                    //添加前3个
                    ArrayList<SearchResultModel> fakeList = new ArrayList<>();
                    addTopResults(fakeList, tmpList, 6, searchType, 2);
                    finalList.addAll(fakeList);
                } else {
                    finalList.addAll(tmpList);
                }
            }
        }

        // 好友通话记录
        if ("global_search".equals(searchType) || "calllog_search".equals(searchType)) {
            boolean isAllSearch = ("global_search".equals(searchType));

            ArrayList<SearchResultModel> callList =
                    SearchManager.getInstance().getSearchedData(searchId, "calllog_search");

            if (callList != null && callList.size() > 0) {
                // 用于判断是否显示通话section的标题
                String secTitle = getString(R.string.search_result_title_calllog);

                finalList.add(new SearchResultModel(12, null, 1, secTitle));

                if (isAllSearch) {
                    ArrayList<SearchResultModel> tmpList = new ArrayList<>();
                    addTopResults(tmpList, callList, 11, searchType, -1);
                    finalList.addAll(tmpList);
                } else if ("calllog_search".equals(searchType)) {
                    finalList.addAll(callList);
                }
            }
        }

        // Added last so that loadServerResults can find and remove it as the final row.
        if (needServerSearch) {
            SearchResultModel searchResultModel = new SearchResultModel();
            searchResultModel.setType(17);
            finalList.add(searchResultModel);
        }

        return finalList;
    }

    /**
     * Triggered by clicking the type 17 row. Server results are appended to the local ones already
     * shown, not replacing them.
     */
    private void loadServerResults() {
        getIBaseActivity().showPGDialog(null, getString(R.string.querying_pls_wait));
        // Captured so that onNext can drop server results if a new search started while they were
        // being fetched.
        final long serverSearchId = searchId;
        // The last row is dropped only when it is the type 17 server-search row that
        // handleDataAfterLocalSearchFinish appends last and whose click led here. On an empty list
        // nothing is removed.
        int last = searchResults.size() - 1;

        if (last != -1 && getSearchResults().get(last).getType() == 17) {
            getSearchResults().remove(last);
        }
        resultAdapter.notifyDataSetChanged();

        // Emits one empty list, which each zip step below appends its section to, so a single list
        // collects every server section in the order user, group, channel.
        Observable<ArrayList<SearchResultModel>> base = Observable.create(e -> {
            ArrayList<SearchResultModel> tmpList = new ArrayList<>(16);
            e.onNext(tmpList);
            e.onComplete();
        });

        // A source is built only for the types that search that kind of entity; a null source
        // makes the matching zip step pass its input straight through.
        Observable<ArrayList<SearchResultModel>> userSource = "global_search".equals(searchType)
                || "stg_user_search".equals(searchType)
                || "user_search".equals(searchType)
                || "u_g_search".equals(searchType)
                ? SearchManager.getInstance().searchPublicUserFromServerWithRx(searchKey, searchId)
                : null;

        Observable<ArrayList<SearchResultModel>> groupSource = "global_search".equals(searchType)
                || "stg_group_search".equals(searchType)
                || "group_search".equals(searchType)
                || "u_g_search".equals(searchType)
                ? SearchManager.getInstance().searchPublicGroupFromServerWithRx(searchKey, searchId)
                : null;

        Observable<ArrayList<SearchResultModel>> channelSource = "global_search".equals(searchType)
                || "l_c_search".equals(searchType)
                || "stg_channel_search".equals(searchType)
                ? SearchManager.getInstance()
                .searchChannelFromServerWithRx(searchKey, searchId)
                : null;

        // zip pairs the first emission of each input. In global mode the strangers section is
        // capped at three rows plus a type 15 "more" row; otherwise it holds every row returned.
        Observable<ArrayList<SearchResultModel>> combineUsers = userSource != null
                ? Observable.zip(base, userSource, (baseL, resL) -> {
                    // 增加搜索网络联系人结果
                    if (resL != null && resL.size() > 0) {
                        ArrayList<SearchResultModel> tmpList = new ArrayList<>();
                        String secTitle = getString(R.string.search_result_title_stranger);
                        baseL.add(new SearchResultModel(12, null, 1, secTitle));
                        if ("global_search".equals(searchType)) {
                            //添加前3个
                            addTopResults(tmpList, resL, 15, searchType, -1);
                            baseL.addAll(tmpList);
                        } else {
                            baseL.addAll(resL);
                        }
                    }
                    return baseL;
                })
                : base;

        // Same pattern for groups not yet joined, with a type 16 "more" row in global mode.
        Observable<ArrayList<SearchResultModel>> combineGroups = groupSource != null
                ? Observable.zip(combineUsers, groupSource, (ul, gl) -> {
                    // 增加搜索网络群组结果
                    if (gl != null && gl.size() > 0) {
                        ArrayList<SearchResultModel> tmpList = new ArrayList<>();
                        String secTitle = getString(R.string.search_result_title_unjoin_group);
                        ul.add(new SearchResultModel(12, null, 1, secTitle));
                        if ("global_search".equals(searchType)) {
                            //添加前3个
                            addTopResults(tmpList, gl, 16, searchType, -1);
                            ul.addAll(tmpList);
                        } else {
                            ul.addAll(gl);
                        }
                    }
                    return ul;
                })
                : combineUsers;

        // Same pattern for channels not followed, with a type 21 "more" row in global mode.
        Observable<ArrayList<SearchResultModel>> combineChannels = channelSource != null
                ? Observable.zip(combineGroups, channelSource, (ul, cl) -> {
                    if (cl != null && cl.size() > 0) {
                        ArrayList<SearchResultModel> tmpList = new ArrayList<>();
                        String secTitle =
                                getString(R.string.search_result_title_unfollowed_channel);
                        ul.add(new SearchResultModel(12, null, 1, secTitle));
                        if ("global_search".equals(searchType)) {
                            //添加前3个
                            addTopResults(tmpList, cl, 21, searchType, -1);
                            ul.addAll(tmpList);
                        } else {
                            ul.addAll(cl);
                        }
                    }
                    return ul;
                })
                : combineGroups;

        // The server calls run on the io scheduler, and the list is touched only on the main
        // thread.
        combineChannels.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<ArrayList<SearchResultModel>>() {
                    @Override
                    public void onComplete() {
                        Logger.i(TAG, "all search progress-U-G-C complete");
                        getIBaseActivity().dismissPGDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        getIBaseActivity().dismissPGDialog();
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(ArrayList<SearchResultModel> value) {
                        Logger.i(TAG, "all search progress next");
                        if (serverSearchId == searchId) {
                            getSearchResults().addAll(value);
                            showSearchResults(serverSearchId);
                        }
                    }
                });
    }

    /**
     * 显示搜索结果
     *
     * @param id 要搜索的ID
     */
    private void showSearchResults(long id) {
        // An empty list shows the empty view whatever the id. Otherwise the list becomes visible,
        // but the adapter is refreshed only for the current search: in full when secure, and
        // through filterResultList otherwise.
        if (searchResults.size() == 0) {
            emptyResultLayout.setVisibility(View.VISIBLE);
            resultList.setVisibility(View.GONE);
        } else {
            emptyResultLayout.setVisibility(View.GONE);
            resultList.setVisibility(View.VISIBLE);
            if (searchId == id) {
                if (AKeyManager.isSecurity()) {
                    refreshResultList();
                } else {
                    filterResultList();
                }
                Logger.i(TAG, "my search,list size:" + resultAdapter.getCount());
            } else {
                Logger.w(TAG, "other search,my id:"
                        + searchId
                        + ",other id:"
                        + id
                        + ",type:"
                        + searchType);
            }
        }
    }

    /**
     * Does nothing unless sType is the global type. It copies the first min(3, n) rows, and when n
     * > 3 adds a "more" row carrying the given type and n. For example, n = 7 gives 3 rows plus a
     * "more" row with count 7, while n = 3 gives 3 rows and no "more" row. A chatType of -1 makes
     * a plain model; 1, 2 and 3 make message rows tagged single, group and channel; any other
     * value adds no "more" row.
     */
    private void addTopResults(ArrayList<SearchResultModel> baseList,
                               ArrayList<SearchResultModel> sourceList, int type, String sType, int chatType) {
        if (!"global_search".equals(sType) || baseList == null || sourceList == null) {
            return;
        }

        int size = Math.min(3, sourceList.size());

        for (int i = 0; i < size; ++i) {
            baseList.add(sourceList.get(i));
        }

        if (sourceList.size() > 3) {
            //添加点击前往搜索的结果项
            if (-1 == chatType) {
                baseList.add(new SearchResultModel(type, null, sourceList.size(), null));
            } else if (1 == chatType) {
                MessageSearchResult r1 =
                        new MessageSearchResult(type, null, null, sourceList.size(), null);
                r1.setmChatType("single");
                baseList.add(r1);
            } else if (2 == chatType) {
                MessageSearchResult r2 =
                        new MessageSearchResult(type, null, null, sourceList.size(), null);
                r2.setmChatType("group");
                baseList.add(r2);
            } else if (3 == chatType) {
                MessageSearchResult r2 =
                        new MessageSearchResult(type, null, null, sourceList.size(), null);
                r2.setmChatType("channel");
                baseList.add(r2);
            }
        }
    }

    /**
     * The new screen reuses this id and key, so its applySearchType reads the results
     * SearchManager has already cached instead of searching again.
     */
    private void startSubSearch(String type) {
        Intent intent = new Intent();
        intent.putExtra("search_type", type);
        intent.putExtra("search_id", searchId);
        intent.putExtra("search_key", searchKey);
        intent.setClass(context, SearchActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Stays -1 until the first join request. Both join events must carry this value to be acted
     * on.
     */
    private long joinRequestTime = -1;

    /**
     * Runs on an EventBus background thread, so sendJoinGroupRequest does not block the UI. Its
     * string result is posted back with the same stamp.
     */
    public void onEventAsync(JoinGroupRequestEvent event) {
        if (joinRequestTime == event.requestId) {
            String result =
                    GroupManager.getInstance().sendJoinGroupRequest(event.groupSimpleName, event.tips);
            EventBus.getDefault().post(
                    new GroupJoinResultEvent(joinRequestTime, result, event.groupSimpleName));
        } else {
            Logger.w(TAG, "other event-async");
        }
    }

    /**
     * Delivered on the main thread. The dialog is dismissed and GroupManager handles the outcome,
     * but a toast appears only when the result string is "success".
     */
    public void onEventMainThread(GroupJoinResultEvent event) {
        if (joinRequestTime == event.requestId) {
            getIBaseActivity().dismissPGDialog();
            GroupManager.getInstance().handleRequestJoinGroupResult(event);
            if ("success".equals(event.result)) {
                showToast(getString(R.string.join_group_req_suc));
            }
        } else {
            Logger.w(TAG, "other event-main");
        }
    }

    /**
     * Routes a click by the row's type. Content rows open a profile, a chat or a preview; "more"
     * rows open a narrower sub-search; type 17 loads server results. A name containing "_" is
     * turned into a group name and any other name into a user jid.
     */
    public class SearchResultClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            SearchResultModel model = (SearchResultModel) v.getTag();

            int type = model.getType();
            String jid = null, name = model.getName();

            if (name != null) {
                if (name.contains("_")) {
                    jid = StringUtils2.getGroupNameBySimpleName(name);
                } else {
                    jid = StringUtils2.getJidByName(name);
                }
            }

            switch (type) {
                case 1:
                    // Only names found in the contact map open the profile; for any other name the
                    // click does nothing.
                    if (UserManager.getInstance().contactersContainsKey(name)) {
                        intent.putExtra("aim_user", jid);
                        intent.setClass(context, UserInfoActivity.class);
                        startActivity(intent);
                    }
                    break;
                case 2:
                    startSubSearch("user_search");
                    break;
                case 3:
                    Group g = GroupManager.getInstance().getGroupbySimplename(name);
                    if (g != null) {
                        AKeyChatUtils.startChatActivity(SearchActivity.this, jid, null, "group");
                    }
                    break;
                case 4:
                    startSubSearch("group_search");
                    break;
                case 5:
                    MessageSearchResult msgModel = (MessageSearchResult) model;
                    String target = msgModel.getName();
                    int count = msgModel.getmMsgCount();
                    String chatType = msgModel.getmChatType();

                    // A conversation with a single match opens that chat at the matched message,
                    // passing chat kind 1, 2 or 3. A conversation with several matches opens a
                    // session search for that partner that reuses the current id and key.
                    if (count == 1) {
                        if ("single".equals(chatType)) {
                            AKeyChatUtils.startAChatActivity(target, 1, new String[] { msgModel.getUniqueId() }, SearchActivity.this);
                        } else if ("group".equals(chatType)) {
                            AKeyChatUtils.startAChatActivity(target, 2, new String[] { msgModel.getUniqueId() }, SearchActivity.this);
                        } else if ("channel".equals(chatType)) {
                            AKeyChatUtils.startAChatActivity(target, 3, new String[] { msgModel.getUniqueId() }, SearchActivity.this);
                        }
                    } else {
                        // 用于会话内搜索
                        intent.putExtra("search_type", "session_msg_search");
                        intent.putExtra("search_id", searchId);
                        intent.putExtra("search_key", searchKey);
                        intent.putExtra("search_msg_with", target);
                        intent.setClass(context, SearchActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                    }
                    break;
                case 6:
                    // The chat type stored by addTopResults decides which message sub-search
                    // opens.
                    String moreChatType = ((MessageSearchResult) model).getmChatType();
                    if ("single".equals(moreChatType)) {
                        startSubSearch("single_msg_search");
                    } else if ("channel".equals(moreChatType)) {
                        startSubSearch("ch-m-s");
                    } else if ("group".equals(moreChatType)) {
                        startSubSearch("group_msg_search");
                    }
                    break;
                case 11:
                    startSubSearch("calllog_search");
                    break;
                case 13:
                    intent.putExtra("aim_user", jid);
                    intent.setClass(context, UserInfoActivity.class);
                    startActivity(intent);
                    break;
                case 14:
                    intent.setClass(context, GroupPreviewActivity.class);
                    intent.putExtra("aim_group", name);
                    startActivity(intent);
                    break;
                case 15:
                    startSubSearch("stg_user_search");
                    break;
                case 16:
                    startSubSearch("stg_group_search");
                    break;
                case 17:
                    loadServerResults();
                    break;
                case 18:
                    startSubSearch("l_c_search");
                    break;
                case 19:
                case 20:
                    AKeyChatUtils.startChannelInfoActivity(SearchActivity.this, name);
                    break;
                case 21:
                    startSubSearch("stg_channel_search");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Synchronized on the activity and returns the shared list itself, so callers modify the same
     * state; the lock is held only while returning it.
     */
    private synchronized ArrayList<SearchResultModel> getSearchResults() {
        return searchResults;
    }

    /**
     * 添加一条数据
     *
     * @param m     数据项
     * @param index 要添加的位置, -1 表示添加到末尾
     */
    private void addResult(SearchResultModel m, int index) {
        // -1 appends; any other index inserts there and shifts the later rows down.
        if (index == -1) {
            getSearchResults().add(m);
        } else {
            getSearchResults().add(index, m);
        }
    }

    /**
     * 添加多条数据
     *
     * @param l     要添加的数据
     * @param index 要添加的位置, -1 表示添加到末尾
     */
    private void addResults(ArrayList<SearchResultModel> l, int index) {
        // Same convention as addResult, applied to a whole list at once.
        if (index == -1) {
            getSearchResults().addAll(l);
        } else {
            getSearchResults().addAll(index, l);
        }
    }

    private void refreshResultList() {
        // The adapter is given the lowercased key and a copy of the list, so later changes to
        // searchResults do not alter what it holds until the next refresh.
        resultAdapter.setmSearchKeyWords(searchKey.toLowerCase());
        resultAdapter.refreshList(new ArrayList<>(getSearchResults()));
    }

    /**
     * Two passes over the list. The first counts the message rows that will be kept: plain ones,
     * or ones grouping more than one message, counted separately for group and single chats, plus
     * array rows under the same rule. The second pass keeps every type 6 "more" row, those same
     * message and array rows, and all other rows, except that headers whose sections end up empty
     * are dropped. For example, a single-message section whose only row is encrypted with count 1
     * loses both the row and its header.
     */
    private void filterResultList() {
        ArrayList<SearchResultModel> list = new ArrayList<>();
        resultAdapter.setmSearchKeyWords(searchKey.toLowerCase());

        int arrayCount = 0, msgGroupCount = 0, msgSingleCount = 0;
        for (SearchResultModel m : getSearchResults()) {
            if (m instanceof MessageSearchResult) {
                MessageSearchResult msgModel = (MessageSearchResult) m;

                if ("plain".equals(msgModel.getmSecurity()) || (msgModel.getmMsgCount() > 1)) {
                    if ("group".equals(msgModel.getmChatType())) {
                        ++msgGroupCount;
                    } else if ("single".equals(msgModel.getmChatType())) {
                        ++msgSingleCount;
                    }
                }
            } else if (m instanceof ArrayContentMessage2) {
                ArrayContentMessage2 arrayModel = (ArrayContentMessage2) m;
                if ("plain".equals(arrayModel.getmSecurity()) || (arrayModel.getCount() > 1)) {
                    ++arrayCount;
                }
            }
        }

        for (SearchResultModel m : getSearchResults()) {
            if (m instanceof MessageSearchResult) {
                MessageSearchResult msgModel = (MessageSearchResult) m;

                if (msgModel.getType() == 6) {
                    // 查看更多的item，不管他，直接放入list
                    list.add(m);
                } else if ("plain".equals(msgModel.getmSecurity()) || (msgModel.getmMsgCount()
                        > 1)) {
                    list.add(m);
                }
            } else if (m instanceof ArrayContentMessage2) {
                ArrayContentMessage2 arrayModel = (ArrayContentMessage2) m;
                if (arrayModel.getType() == 6) {
                    // 查看更多的item，不管他，直接放入list
                    list.add(m);
                } else if ("plain".equals(arrayModel.getmSecurity()) || (arrayModel.getCount()
                        > 1)) {
                    list.add(m);
                }
            } else {
                // 不是最近聊天的联系人，群组直接添加
                if (12 == m.getType()) {
                    // 判断标题是否可以显示
                    String headerTitle = m.getDisplayName();

                    // Headers are matched by their displayed text, so this works only while the
                    // titles added in the other methods come from these same string resources.
                    if (headerTitle.equals(getString(R.string.search_result_title_group_msg))
                            && msgGroupCount == 0) {
                        continue;
                    } else if (headerTitle.equals(getString(R.string.search_result_title_single_msg))
                            && msgSingleCount == 0) {
                        continue;
                    } else if (headerTitle.equals(getString(R.string.search_result_title_calllog))
                            && arrayCount == 0) {
                        continue;
                    }
                }
                list.add(m);
            }
        }

        resultAdapter.refreshList(list);
    }
}
