/*
 * Shows the user's recent chats as a searchable list and lets them pick one as the destination for
 * what the launching intent carries: a contact card, a shared stream, shared content, an article,
 * a stored message or a plain forward. The purpose read in initViews decides how a tapped row, or
 * a pick made in UserListActivity, is handled. Some purposes return the choice to the caller
 * through setResult and finish, while others hand the content to AKeyChatUtils to send at once.
 * loadRecentChats filters MessageManager's recent chats on an IO thread by purpose, contacts,
 * group membership, security mode and search keyword, then refills the adapter's list on the main
 * thread. Search text changes and the Enter key both rerun that load.
 */
package ak.im.ui.activity;

import app.im.R;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import ak.im.task.CreateGroupTask;
import app.im.ui.view.RecentChatListAdapter;
import app.im.module.ChatHistoryBean;
import app.im.module.Group;
import app.im.module.IMMessage;
import app.im.module.User;
import app.utils.AKeyChatUtils;
import app.utils.Logger;
import ak.rx.BaseObserver;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RecentChatListActivity extends SwipeBackActivity {
    private TextView backButton;
    private TextView selectTargetView;
    private ListView recentChatListView;
    private RecentChatListAdapter chatSessionAdapter;
    private List<ChatHistoryBean> chatSessions;
    /**
     * Stream URI and MIME type of an outside-send payload. They are set only when
     * AKeyChatUtils.isOutsideSend(purpose) holds, and are passed unchanged to sendAkeyIMMessage or
     * CreateGroupTask.
     */
    private Uri sharedUri;
    private String sharedType;
    private Intent launchIntent;
    /**
     * Mode string that selects every branch in this class. It is the "purpose" extra, or the
     * intent's MIME type when that extra is empty, so a plain share intent is routed by its type.
     */
    private String purpose;
    /**
     * Current search text. The Enter key listener writes it trimmed and the text-change observer
     * writes it untrimmed, both on the main thread. The background loader reads it and keeps only
     * rows whose display name contains it.
     */
    String searchKeyword;
    /**
     * Subscription for the latest load. loadRecentChats disposes the previous one before replacing
     * it, so a slower earlier query cannot overwrite the list after a newer one was started.
     */
    private BaseObserver<List<ChatHistoryBean>> chatSessionObserver;
    /**
     * Subscription to the search box's text changes; it is disposed in onDestroy.
     */
    private BaseObserver<CharSequence> searchTextObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before setContentView adds content, otherwise
        // the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recent_chat_list);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on each resume so the title bar follows the security mode, which may have
        // changed while another screen was in front.
        refreshTitleTheme();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getIBaseActivity().closeInput();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (searchTextObserver != null) {
            searchTextObserver.dispose();
        }
    }


    /**
     * Reads the purpose and payload from the launch intent, wires the title, search box and list,
     * and starts the first load. Purpose must be set before any listener or the loader reads it.
     */
    private void initViews() {
        launchIntent = getIntent();
        if (null != launchIntent) {
            purpose = launchIntent.getStringExtra("purpose");
            if (TextUtils.isEmpty(purpose)) {
                purpose = launchIntent.getType();
            }
        }
        Logger.i("RecentChatListActivity", "we get purpose:" + purpose);
        if (AKeyChatUtils.isOutsideSend(purpose)) {
            sharedUri = launchIntent.getParcelableExtra(Intent.EXTRA_STREAM);
            sharedType = launchIntent.getType();

        }
        backButton = findViewById(R.id.title_back_btn);
        backButton.setOnClickListener((v) -> finish());
        selectTargetView = findViewById(R.id.select_a_user_or_group);
        // Opens UserListActivity to pick a target that is not in the recent list. The request code
        // tells onActivityResult what to do with the pick: codes 27 and 30 are sent from this
        // screen, and every other code is passed back to this activity's caller unchanged.
        selectTargetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickIntent = new Intent();
                pickIntent.setClass(context, UserListActivity.class);
                if ("select_a_target_send_card".equals(purpose)) {
                    pickIntent.putExtra("purpose", "select_a_target_send_card");
                    startActivityForResult(pickIntent, 26);
                } else if (AKeyChatUtils.isOutsideSend(purpose)) {
                    pickIntent.putExtra("purpose", "outside_send");
                    startActivityForResult(pickIntent, 27);
                } else if ("com.view.asim.ak_share_action".equals(purpose)) {
                    pickIntent.putExtra("purpose", purpose);
                    pickIntent.putExtra("ak-data", getIntent().getStringExtra("ak-data"));
                    startActivityForResult(pickIntent, 30);
                } else if ("send_card_select_a_target".equals(purpose)) {
                    pickIntent.putExtra("purpose", "send_card_select_a_target");
                    startActivityForResult(pickIntent, 54);
                } else if ("dHJhbnNtaXQtYQ==".equals(purpose)) {
                    pickIntent.putExtra("purpose", purpose);
                    pickIntent.putExtra("a-m-k", (IMMessage.ArticleMsgInfo) getIntent().getParcelableExtra("a-m-k"));
                    startActivityForResult(pickIntent, 29);
                } else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
                    pickIntent.putExtra("purpose", purpose);
                    pickIntent.putExtra("message.im.key", getIntent().getStringExtra("message.im.key"));
                    startActivityForResult(pickIntent, 31);
                } else {
                    // Default forwarding: the launch intent's message type is passed along, and a
                    // "card" type also gets the forward-card purpose so the picker applies its
                    // card rules.
                    String tmpMsgType = null;
                    if (null != launchIntent) {
                        tmpMsgType = launchIntent.getStringExtra("message_type");
                    }
                    if ("card".equals(tmpMsgType)) {
                        pickIntent.putExtra("purpose", "forward_card_select_a_target");
                    }
                    pickIntent.putExtra("message_type", tmpMsgType);
                    pickIntent.putExtra("message_forwarding", true);
                    startActivityForResult(pickIntent, 20);
                }
            }
        });
        EditText mEtSearch = findViewById(R.id.et_search);
        // Enter starts an immediate load with the trimmed text. Returning false leaves the key
        // event to the EditText's own handling.
        mEtSearch.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    keyCode == KeyEvent.KEYCODE_ENTER) {
                //handle event when user press enter key
                searchKeyword = mEtSearch.getText().toString().trim();
                loadRecentChats();
            }
            return false;
        });
        // throttleLast emits only the latest text at the end of each 300 ms window, so fast typing
        // causes at most one reload per window. Values are observed on the main thread, where
        // searchKeyword is written.
        RxTextView.textChanges(mEtSearch).throttleLast(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(searchTextObserver = new BaseObserver<CharSequence>() {
                    @Override
                    public void onNext(CharSequence charSequence) {
                        if (charSequence == null) {
                            searchKeyword = null;
                        } else {
                            searchKeyword = charSequence.toString();
                        }
                        loadRecentChats();
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        recentChatListView = findViewById(R.id.recent_chat_list);
        // One list instance is kept and handed to the adapter, because loadRecentChats refills it
        // in place and then calls notifyDataSetChanged.
        if (null == chatSessions) {
            chatSessions = new ArrayList<>();
        } else {
            chatSessions.clear();
        }
        chatSessionAdapter = new RecentChatListAdapter(context, chatSessions);
        recentChatListView.setAdapter(chatSessionAdapter);
        recentChatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is used directly as an index into chatSessions, the list that
                // backs the adapter.
                ChatHistoryBean chatHistoryBean = chatSessions.get(position);
                String tmpMsgType = null;
                if (null != launchIntent) {
                    tmpMsgType = launchIntent.getStringExtra("message_type");
                }
                Intent intent = new Intent();
                String selectedChatType = chatHistoryBean.getChatType();
                // Group rows: card selection goes straight to handleGroupSelection, and the two
                // transmit purposes send at once without finishing. Any other purpose first checks
                // the group's speaking rules.
                if ("group".equals(selectedChatType)) {
                    if ("select_a_target_send_card".equals(purpose)) {
                        handleGroupSelection(chatHistoryBean);
                    } else if ("dHJhbnNtaXQtYQ==".equals(purpose)) {
                        AKeyChatUtils.doTransmitArticle((IMMessage.ArticleMsgInfo) getIntent().getParcelableExtra("a-m-k"),
                                chatHistoryBean.getWith(), RecentChatListActivity.this, selectedChatType);
                    } else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
                        AKeyChatUtils.doTransmitMsg(MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key")),
                                chatHistoryBean.getWith(), RecentChatListActivity.this, selectedChatType);
                    } else {
                        // Resolves the group from its JID through the simple name; null means the
                        // user is no longer in it, and only a toast is shown.
                        Group group = GroupManager.getInstance().
                                getGroupbySimplename(GroupManager.getInstance().
                                        getSimpleNameByGroupname(chatHistoryBean.getWith()));
                        if (null == group) {
                            showToast(getResources().getString(R.string.not_in_this_chat));
                        } else if (group.isOnlyOwnerVoice()) {
                            if (!group.isOwnerOrManager(AppConfigManager.getInstance().getUsername())) {
                                showToast(getString(R.string.group_banned_select_mode));
                            } else {
                                //群主可以选择音频
                                if (group.isOnlyAudio()) {
                                    if (!"audio".equals(tmpMsgType)) {
                                        showToast(getString(R.string.group_audio_select_mode));
                                    } else {
                                        handleGroupSelection(chatHistoryBean);
                                    }
                                } else {
                                    handleGroupSelection(chatHistoryBean);
                                }
                            }
                        } else {
                            //如果群聊支持音频模式
                            if (group.isOnlyAudio()) {
                                if (!"audio".equals(tmpMsgType)) {
                                    showToast(getString(R.string.group_audio_select_mode));
                                } else {
                                    handleGroupSelection(chatHistoryBean);
                                }
                            } else {
                                handleGroupSelection(chatHistoryBean);
                            }

                        }
                    }
                } else if ("single".equals(chatHistoryBean.getChatType())) {
                    // Single chats: the two card purposes return the peer to the caller,
                    // outside-send and share send at once, the transmit purposes send and then
                    // finish, and the default returns the peer as a one-item aim_user_list.
                    if ("select_a_target_send_card".equals(purpose)) {
                        String userJID = chatHistoryBean.getWith();
                        // The JID is cut at '@', so "name@domain" gives "name". The assistant
                        // toast appears only when the assistant is also found among contacts;
                        // otherwise the card selection goes through.
                        String userName = userJID.split("@")[0];
                        User u = UserManager.getInstance().getUserIncontacters(userName);
                        if (AKeyChatUtils.isAKeyAssistant(userName) && u != null) {
                            showToast(String.format(getString(R.string.unsupport_send_card_to_akey_assistant), u.getDisplayName()));
                        } else {
                            // This purpose returns the bare user name in "ucg-n", whereas
                            // send_card_select_a_target below returns the full JID.
                            intent.putExtra("ucg-n", userName);
                            intent.putExtra("select_a_chat", "single");
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    } else if (AKeyChatUtils.isOutsideSend(purpose)) {
                        AKeyChatUtils.sendAkeyIMMessage(RecentChatListActivity.this, chatHistoryBean.getWith(),
                                sharedUri, sharedType, "single", launchIntent);
                    } else if ("com.view.asim.ak_share_action".equals(purpose)) {
                        AKeyChatUtils.sendAKShareContent(RecentChatListActivity.this, chatHistoryBean.getWith(),
                                "single", launchIntent);
                    } else if ("send_card_select_a_target".equals(purpose)) {
                        String userJID = chatHistoryBean.getWith();
                        String userName = userJID.split("@")[0];
                        User u = UserManager.getInstance().getUserIncontacters(userName);
                        if (AKeyChatUtils.isAKeyAssistant(userName) && u != null) {
                            showToast(String.format(getString(R.string.unsupport_send_card_to_akey_assistant), u.getDisplayName()));
                        } else {
                            intent.putExtra("ucg-n", chatHistoryBean.getWith());
                            intent.putExtra("select_a_chat", "single");
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    } else if ("dHJhbnNtaXQtYQ==".equals(purpose)) {
                        AKeyChatUtils.doTransmitArticle((IMMessage.ArticleMsgInfo) getIntent().getParcelableExtra("a-m-k"),
                                chatHistoryBean.getWith(), RecentChatListActivity.this, selectedChatType);
                        RecentChatListActivity.this.finish();
                    } else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
                        AKeyChatUtils.doTransmitMsg(MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key")),
                                chatHistoryBean.getWith(), RecentChatListActivity.this, selectedChatType);
                        RecentChatListActivity.this.finish();
                    } else {
                        // Default forwarding needs the peer to be a contact or the current user.
                        // If neither holds, a toast is shown and RESULT_CANCELED is set. The
                        // activity finishes either way.
                        if (!UserManager.getInstance().contactersContainsKey(chatHistoryBean.getWith())
                                && !UserManager.getInstance().isUserMebyJID(chatHistoryBean.getWith())) {
                            showToast(getResources().getString(R.string.not_in_this_chat));
                            setResult(RESULT_CANCELED);
                        } else {
                            ArrayList<String> users = new ArrayList<>();
                            users.add(chatHistoryBean.getWith());
                            intent.putExtra("aim_user_list", users);
                            setResult(RESULT_OK, intent);
                        }
                        RecentChatListActivity.this.finish();
                    }
                } else if ("channel".equals(selectedChatType)) {
                    Logger.w("RecentChatListActivity", "unsupport ");
                    // Channel rows act only for the two transmit purposes; a tap under any other
                    // purpose does nothing.
                    if ("dHJhbnNtaXQtYQ==".equals(purpose)) {
                        AKeyChatUtils.doTransmitArticle((IMMessage.ArticleMsgInfo) getIntent().getParcelableExtra("a-m-k"),
                                chatHistoryBean.getWith(), RecentChatListActivity.this, selectedChatType);
                    } else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
                        AKeyChatUtils.doTransmitMsg(MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key")),
                                chatHistoryBean.getWith(), RecentChatListActivity.this, selectedChatType);
                    }
                }
            }
        });
        // First load runs with searchKeyword still unset, so no search filter is applied.
        loadRecentChats();
    }

    /**
     * Ends a group selection by purpose. Both card purposes put the same three extras: the bare
     * group name in "ucg-n", "group" in select_a_chat and the full JID in aim_group. Outside-send
     * and share send without finishing, so the list stays open. The default returns the forwarding
     * flag with aim_group.
     */
    private void handleGroupSelection(ChatHistoryBean chatHistoryBean) {
        Intent intent = new Intent();
        String w = chatHistoryBean.getWith();
        if ("select_a_target_send_card".equals(purpose)) {
            intent.putExtra("ucg-n", w.split("@")[0]);
            intent.putExtra("select_a_chat", "group");
            intent.putExtra("aim_group", w);
            setResult(RESULT_OK, intent);
            finish();
        } else if (AKeyChatUtils.isOutsideSend(purpose)) {
            AKeyChatUtils.sendAkeyIMMessage(this, chatHistoryBean.getWith(),
                    sharedUri, sharedType, "group", launchIntent);
        } else if ("com.view.asim.ak_share_action".equals(purpose)) {
            AKeyChatUtils.sendAKShareContent(this, chatHistoryBean.getWith(),
                    "group", launchIntent);
        } else if ("send_card_select_a_target".equals(purpose)) {
            intent.putExtra("ucg-n", w.split("@")[0]);
            intent.putExtra("select_a_chat", "group");
            intent.putExtra("aim_group", w);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            intent.putExtra("message_forwarding", true);
            intent.putExtra("aim_group", w);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            ArrayList<String> users = data.getStringArrayListExtra("aim_user_list");
            String group = data.getStringExtra("aim_group");
            // Outside-send pick. A non-null user list takes priority over a group.
            if (27 == requestCode) {
                //单个或者群选择
                if (null != users) {
                    int usersSize = users.size();
                    // In plain mode only the first picked user is checked, and if it is not the
                    // assistant nothing is sent. For example, the list [assistant, another user]
                    // passes this check in plain mode and goes on to group creation.
                    if (!AKeyManager.isSecurity() && usersSize > 0) {
                        Logger.w("RecentChatListActivity", "plain mode forbidden send chat message");
                        String toCheckUserJid = users.get(0);
                        if (!AKeyChatUtils.isAKeyAssistant(toCheckUserJid)) {
                            showToast(getString(R.string.no_sec_mode_forbidden_send_msg));
                            return;
                        }
                    }
                    // Exactly one user is sent to directly. Any other count goes to a
                    // CreateGroupTask carrying the users and the stream, executed with
                    // "outside-send-file".
                    if (usersSize == 1) {
                        AKeyChatUtils.sendAkeyIMMessage(RecentChatListActivity.this, users.get(0),
                                sharedUri, sharedType, "single", launchIntent);
                    } else {
                        //多个用户转发
                        CreateGroupTask createGroupTask = new CreateGroupTask(RecentChatListActivity.this,
                                users, sharedUri, sharedType, true, launchIntent);
                        createGroupTask.execute("outside-send-file");
                    }
                } else if (!TextUtils.isEmpty(group)) {
                    // A picked group is sent to only in security mode; otherwise a toast is shown.
                    if (!AKeyManager.isSecurity()) {
                        showToast(getString(R.string.no_sec_mode_forbidden_send_msg));
                    } else {
                        AKeyChatUtils.sendAkeyIMMessage(RecentChatListActivity.this, group,
                                sharedUri, sharedType, "group", launchIntent);
                    }
                }
            } else if (requestCode == 30) {
                //单个或者群选择
                if (null != users) {
                    // Share-content pick follows the same checks as code 27. It sends with
                    // sendAKShareContent and creates a group with the share action and "ak-share".
                    int usersSize = users.size();
                    if (!AKeyManager.isSecurity() && usersSize > 0) {
                        Logger.w("RecentChatListActivity", "plain mode forbidden send chat message");
                        String toCheckUserJid = users.get(0);
                        if (!AKeyChatUtils.isAKeyAssistant(toCheckUserJid)) {
                            showToast(getString(R.string.no_sec_mode_forbidden_send_msg));
                            return;
                        }
                    }
                    if (usersSize == 1) {
                        AKeyChatUtils.sendAKShareContent(RecentChatListActivity.this, users.get(0),
                                "single", launchIntent);
                    } else {
                        //多个用户转发
                        CreateGroupTask createGroupTask = new CreateGroupTask(RecentChatListActivity.this,
                                users, "com.view.asim.ak_share_action",
                                true, launchIntent);
                        createGroupTask.execute(new String[]{"ak-share"});
                    }
                } else if (!TextUtils.isEmpty(group)) {
                    if (!AKeyManager.isSecurity()) {
                        showToast(getString(R.string.no_sec_mode_forbidden_send_msg));
                    } else {
                        AKeyChatUtils.sendAKShareContent(RecentChatListActivity.this, group,
                                "group", launchIntent);
                    }
                }
            } else {
                // Every other request code (card, article, message or forward picks) passes the
                // picker's result data straight back to this activity's caller and closes.
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    /**
     * Security mode uses the secure selector for both the title bar and the back button. Plain
     * mode gives the bar a fixed colour and the button the unsecure selector.
     */
    private void refreshTitleTheme() {
        View titleMainLayout = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()) {
            titleMainLayout.setBackgroundResource(R.drawable.sec_title_selector);
            backButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            titleMainLayout.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * Reloads the filtered recent chats. The earlier load is disposed first, so only the newest
     * keyword's result reaches the list.
     */
    private void loadRecentChats() {
        if (chatSessionObserver != null) {
            chatSessionObserver.dispose();
        }
        chatSessionObserver = new BaseObserver<List<ChatHistoryBean>>() {
            @Override
            public void onNext(List<ChatHistoryBean> chatHistoryBeans) {
                // Contents are replaced in place because the adapter holds this same list
                // instance.
                chatSessions.clear();
                chatSessions.addAll(chatHistoryBeans);
                chatSessionAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                Logger.w("RecentChatListActivity", "load recent chat session error:" + e.getMessage());
            }

            @Override
            public void onComplete() {
                Logger.i("RecentChatListActivity", "load chat session complete");
            }
        };

        // Runs on an IO thread and reads purpose and searchKeyword as they are at that moment.
        Observable.create((ObservableOnSubscribe<List<ChatHistoryBean>>) e -> {
            List<ChatHistoryBean> allRecentChat = MessageManager.getInstance().getRecentChat();
            // Indexes to drop are collected in ascending order, with -1 in unused slots. They are
            // removed only after the scan, so removing does not disturb the iteration.
            int[] removedIndexes = new int[allRecentChat.size()];
            int arrayPosIndex = 0;
            for (int i = 0; i < removedIndexes.length; i++) {
                removedIndexes[i] = -1;
            }
            String displayName = null;
            for (int i = 0; i < allRecentChat.size(); i++) {
                ChatHistoryBean chatHistoryBean = allRecentChat.get(i);
                displayName = null;
                if (null == chatHistoryBean) {
                    Logger.w("RecentChatListActivity", "chat his bean is null" + i);
                    removedIndexes[arrayPosIndex++] = i;
                    continue;
                }
                String with = chatHistoryBean.getWith();
                String chatType = chatHistoryBean.getChatType();
                // Card-send and burn-transmit purposes drop the assistant chat and the user's own
                // chat. Forward-card drops only the assistant chat.
                if (("transmit_burn_msg".equals(purpose) || "select_a_target_send_card".equals(purpose))
                        && (AKeyChatUtils.isAKeyAssistant(with) || UserManager.getInstance().isUserMebyJID(with))) {
                    Logger.w("RecentChatListActivity", "filter customer service" + with);
                    removedIndexes[arrayPosIndex++] = i;
                } else if ("forward_card_select_a_target".equals(purpose) && AKeyChatUtils.isAKeyAssistant(with)) {
                    Logger.w("RecentChatListActivity", "filter customer service" + with);
                    removedIndexes[arrayPosIndex++] = i;
                } else {
                    // A single chat is kept only if the peer is a contact or the current user. The
                    // current account's own chat skips every later check, including the security
                    // mode and search filters.
                    if ("single".equals(chatType)) {
                        if (!UserManager.getInstance().contactersContainsKey(with)
                                && !UserManager.getInstance().isUserMebyJID(with)) {
                            Logger.w("RecentChatListActivity", "filter not in friends list user:" + with);
                            removedIndexes[arrayPosIndex++] = i;
                            continue;
                        } else {
                            String pureUserName = with.split("@")[0];
                            // the current account's own chat is kept without further filtering
                            if (AppConfigManager.getInstance().getUsername().equals(pureUserName)) {
                                continue;
                            }
                            User user = UserManager.getInstance().getContacterByUserName(pureUserName);
                            if (null != user) {
                                displayName = user.getDisplayName();
                            }
                        }
                    } else if ("group".equals(chatType)) {
                        // A group chat is kept only if the group still exists. Its display name is
                        // the group nickname, looked up by the part before '@'.
                        if (!GroupManager.getInstance().groupExists(with)) {
                            Logger.w("RecentChatListActivity", "filter not in groups list group:" + with);
                            removedIndexes[arrayPosIndex++] = i;
                            continue;
                        } else {
                            Group group = GroupManager.getInstance().getGroupbySimplename(with.split("@")[0]);
                            if (null != group) {
                                displayName = group.getNickName();
                            }
                        }
                    } else if ("channel".equals(chatType)) {
                        // Channel chats are always removed from this list.
                        removedIndexes[arrayPosIndex++] = i;
                        continue;
                    }
                    // Plain mode keeps only assistant chats. Remaining rows are then dropped if
                    // their display name is empty, or if it does not contain the keyword (a
                    // case-sensitive substring test). A chat type other than single, group or
                    // channel reaches here with a null name and is dropped.
                    if (!AKeyManager.isSecurity() && !AKeyChatUtils.isAKeyAssistant(with)) {
                        removedIndexes[arrayPosIndex++] = i;
                    } else if (TextUtils.isEmpty(displayName)) {
                        Logger.w("RecentChatListActivity", "display name is empty so remove it");
                        removedIndexes[arrayPosIndex++] = i;
                    } else if (!TextUtils.isEmpty(searchKeyword) && !displayName.contains(searchKeyword)) {
                        Logger.w("RecentChatListActivity", "check current search keywords:" + searchKeyword + "," + displayName);
                        removedIndexes[arrayPosIndex++] = i;
                    }
                }
            }
            // Each removal shifts later items left, so the count already removed is subtracted.
            // For example, with 5 items and removedIndexes [1,3,-1,-1,-1], index 1 is removed,
            // then 3-1=2 (the original item 3), leaving original items 0, 2 and 4.
            int modified = 0;
            for (int n = 0; n < removedIndexes.length; n++) {
                if (-1 != removedIndexes[n]) {
                    allRecentChat.remove(removedIndexes[n] - modified);
                    modified++;
                }
            }

            // Emits the filtered list once. chatSessionObserver receives it on the main thread and
            // refills the adapter.
            e.onNext(allRecentChat);
            e.onComplete();
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(chatSessionObserver);
    }
}
