/*
 * Shows a paged, searchable list of chat messages that carry files for one chat session or for one
 * classification folder. From that list the user can select items to delete, forward or move to
 * another folder, and can open, download or play a single item. onCreateView reads the fragment
 * arguments, and initViews wires the search box, paging, bottom buttons and the folder header,
 * then builds the presenter. The presenter calls back through the FileManageView methods below,
 * such as initAdapter, notifyDataSetChanged, setLoadStatus and refreshViewAfterSelectItem. The
 * selected-message map held by the adapter is the state that delete, forward and move all read. A
 * non-empty operation argument switches every load, search and paging call to the
 * loadAllSendAttach family.
 */
package ak.im.ui.activity;

import ak.event.ActionEvent;
import ak.core.AttachFileView;
import ak.presenter.impl.AttachFileManagePresenterImpl;
import ak.rx.BaseObserver;
import app.im.Constants;
import app.im.R;
import ak.im.listener.MessageClickListener;
import ak.im.task.CreateGroupTask;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.ClassifyItem;
import app.im.module.CtrlMessage;
import app.im.module.IMMessage;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.FileDownloadManager;
import app.im.sdk.manager.MessageManager;
import app.im.ui.view.AttachFileManageAdapter;
import app.im.ui.view.ClassifyAdapter;
import ak.im.ui.view.contract.FileManageView;
import app.utils.AKeyChatUtils;
import app.utils.ConvertUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.view.ConfirmDialog;
import ak.view.LoadingDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ybq.android.spinkit.SpinKitView;
import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxAdapterView;
import com.jakewharton.rxbinding2.widget.RxTextView;

import de.greenrobot.event.EventBus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 迷云文件管理页面
 */

public class AttachFileManageFragment extends BaseFragmentWithAudio implements FileManageView {
    private View rootView;
    private Activity activity;
    private Context context;
    private EditText searchEdit;
    private TextView deleteBtn, transmitBtn, classifyBtn, classifyCountView,footerView,rightMenuView;
    /**
     * Each button observer receives throttled click events from RxView.clicks; they are subscribed
     * in initViews.
     */
    private BaseObserver deleteObserver,transmitObserver,pendingObserver;
    /**
     * Receives debounced text from the search box; onDestroy disposes it.
     */
    private BaseObserver<CharSequence> searchObserver;
    /**
     * An empty value means the fragment shows one classification folder: the folder header and the
     * move button are shown, and the search box is hidden.
     */
    private String sessionType;
    private View bottomView;
    private ListView fileListView = null;
    private AttachFileManageAdapter fileAdapter;
    private LoadingDialog loadingDialog;
    private ConfirmDialog alertDialog;
    private AnimationDrawable animDrawable;
    private String withUser;
    private String sessionId;
    /**
     * Key into MessageManager.getClassifyItems() for the folder header; it is also handed to the
     * presenter.
     */
    private long directoryId;
    /**
     * Type filter passed with every queryAttachFile call on the session path.
     */
    private int msgType;
    private String operation;// 该参数只在查看成员发送的文件列表时使用,默认为空
    /**
     * Compared against "members" and "group_owner": it decides the delete label, whether
     * forwarding is shown and which delete call the presenter gets.
     */
    private String ownerOrManager;
    /**
     * Assigned only at the end of initViews; every listener set up before that reads the field
     * only when an event fires.
     */
    private AttachFileView presenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires non-null arguments. A missing string key yields null, and a missing MsgType or
        // directory_id yields 0.
        super.onCreateView(inflater, container, savedInstanceState);
        activity = getActivity();
        context = getActivity();
        Bundle bundle = getArguments();
        sessionType = bundle.getString("session_type");
        withUser = bundle.getString("with");
        sessionId = bundle.getString("session_id");
        msgType = bundle.getInt("MsgType");
        directoryId = bundle.getLong("directory_id");
        operation = bundle.getString("operation");
        ownerOrManager = bundle.getString("isOwnerOrManager");
        rootView = inflater.inflate(R.layout.fragment_attach_file_manage, container, false);
        initViews(rootView);
        return rootView;
    }

    /**
     * Binds the views and listeners in this order: search, list paging, bottom action bar, folder
     * header, presenter.
     */
    private void initViews(View rootView) {
        searchEdit = (EditText) rootView.findViewById(R.id.search_file_et);
        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter searches at once, without the debounce. It needs at least two trimmed
                // characters: "ab" searches and "a" is ignored. Returning false lets the EditText
                // still handle the key itself.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                        String s = searchEdit.getText().toString().trim();
                        if (!TextUtils.isEmpty(s) && s.length() >= 2) {
                            if (StringUtils2.isEmptyString(operation)) {
                                presenter.queryAttachFile(s, msgType);
                            } else {
                                presenter.loadAllSendAttach(s);
                            }
                        }
                    }
                }
                return false;
            }
        });

        searchObserver = new BaseObserver<CharSequence>() {
            @Override
            public void onNext(CharSequence charSequence) {
                // The trimmed text picks the action: two or more characters run a filtered search,
                // and an empty box reloads the list unfiltered with null. A single character
                // matches neither branch, so the list that is already shown stays as it is.
                String s = charSequence.toString().trim();
                if (!TextUtils.isEmpty(s) && s.length() >= 2) {
                    if (StringUtils2.isEmptyString(operation)) {
                        presenter.queryAttachFile(s, msgType);
                    } else {
                        presenter.loadAllSendAttach(s);
                    }
                } else if (TextUtils.isEmpty(s)) {
                    if (StringUtils2.isEmptyString(operation)) {
                        presenter.queryAttachFile(null, msgType);
                    } else {
                        presenter.loadAllSendAttach(null);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {}

            @Override
            public void onComplete() {}
        };
        // textChanges also emits the current text on subscription. The 500 ms debounce then hands
        // each value to the main thread, which can only run it after initViews has returned and
        // assigned presenter.
        RxTextView.textChanges(searchEdit)
                .debounce(500, TimeUnit.MILLISECONDS)// default Scheduler is Computation
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(searchObserver);

        //init file listview
        fileListView = (ListView) rootView.findViewById(R.id.file_listview);
        fileListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads the next page only when scrolling stops with the last row in view.
                // getCount includes the footer added in notifyDataSetChanged. For example, 20
                // items plus the footer give a count of 21, so the load fires when position 20,
                // the footer, is visible.
                if (scrollState == SCROLL_STATE_IDLE) {
                    int last = view.getLastVisiblePosition();
                    int totalItems = view.getCount() - 1;
                    //到底部
                    if (last == totalItems) {
                        if (StringUtils2.isEmptyString(operation)) {
                            presenter.loadNextPage();
                        } else {
                            presenter.loadAllNextPageSendAttach();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // file operation bottom area
        bottomView = rootView.findViewById(R.id.file_bottom_view);
        // Stays hidden until onClickRightMenu turns on select mode.
        bottomView.setVisibility(View.GONE);
        deleteBtn = (TextView) rootView.findViewById(R.id.delete_file_btn);

        deleteObserver = new BaseObserver() {
            @Override
            public void onNext(Object o) {
                showDeleteDialog();
            }

            @Override
            public void onError(Throwable e) {}

            @Override
            public void onComplete() {}
        };
        // throttleFirst keeps the first tap in each 500 ms window, so a quick double tap opens one
        // dialog. setBottomButtonsEnabled(0) also makes the button unclickable while nothing is
        // selected.
        RxView.clicks(deleteBtn)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(deleteObserver);

        transmitBtn = (TextView) rootView.findViewById(R.id.transmit_file_btn);
        transmitObserver = new BaseObserver() {
            @Override
            public void onNext(Object o) {
                // Forwarding needs every selected attachment to be on the device already. Request
                // code 20 is the one onActivityResult matches when the chooser returns.
                if (allDownloaded()) {
                    Intent forward = new Intent();
                    forward.setClass(context, RecentChatListActivity.class);
                    forward.putExtra("message_type", "file");
                    startActivityForResult(forward, 20);
                } else {
                    showDownloadHint();
                }
            }

            @Override
            public void onError(Throwable e) {}

            @Override
            public void onComplete() {}
        };
        RxView.clicks(transmitBtn)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(transmitObserver);

        classifyBtn = (TextView) rootView.findViewById(R.id.move_to_classify);
        classifyBtn.setOnClickListener(v -> showMoveDialog());

        // In the member-file view the classify button and its divider are hidden. Forwarding stays
        // visible only when ownerOrManager is empty or "members"; for example, "group_owner" hides
        // it.
        if (!StringUtils2.isEmptyString(operation)){
            if (!StringUtils2.isEmptyString(ownerOrManager) && !"members".equals(ownerOrManager))
                transmitBtn.setVisibility(View.GONE);
            classifyBtn.setVisibility(View.GONE);
            rootView.findViewById(R.id.line_right).setVisibility(View.GONE);

        }


        // Members get the plain delete label instead of the layout default.
        if ("members".equals(ownerOrManager)){
            deleteBtn.setText(R.string.delete);
        }
        // This block runs after the operation block, so in folder mode it shows the classify
        // button and divider again even if that block hid them.
        if (StringUtils2.isEmptyString(sessionType)) {// 显示分类字段
            classifyBtn.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.line_right).setVisibility(View.VISIBLE);
            searchEdit.setVisibility(View.GONE);
            View classifyItemView = rootView.findViewById(R.id.miyun_classify_item_view);
            classifyItemView.setVisibility(View.VISIBLE);
            // Tapping the folder header closes the hosting activity.
            classifyItemView.setOnClickListener(v -> getActivity().finish());
            ClassifyItem item = MessageManager.getInstance().getClassifyItems().get(directoryId);
            if (item != null) {
                TextView classifyTextView = (TextView) rootView.findViewById(R.id.miyun_classify_item_title);
                Drawable leftDrawable = context.getResources().getDrawable(R.drawable.miyun_default);
                // Names are compared with localized string resources: the default folder keeps
                // miyun_default, the collection folder uses miyun_favourite, and any other folder
                // uses miyun_other.
                if (context.getString(R.string.miyun_classify_default).equals(item.getName())) {
                } else if (context.getString(R.string.miyun_classify_collection).equals(item.getName())) {
                    leftDrawable = context.getResources().getDrawable(R.drawable.miyun_favourite);
                } else leftDrawable = context.getResources().getDrawable(R.drawable.miyun_other);
                // setCompoundDrawables draws only within bounds the drawable already has, so they
                // are set here from its intrinsic width and minimum height.
                leftDrawable.setBounds(0, 0, leftDrawable.getIntrinsicWidth(), leftDrawable.getMinimumHeight());
                classifyTextView.setCompoundDrawablePadding(ConvertUtils.dip2px(9));
                classifyTextView.setCompoundDrawables(leftDrawable, null, null, null);
                classifyTextView.setText(item.getName());
                classifyCountView = (TextView) rootView.findViewById(R.id.miyun_classify_item_count);
                // The count is shown as " (n)", for example " (12)". classifyCountView is assigned
                // only here, and only when sessionType is empty and the folder item is found;
                // refreshMiyunClassifyTitle writes to it later.
                classifyCountView.setText(" (" + item.getCount() + ")");
                View arrow = rootView.findViewById(R.id.miyun_classify_item_arrow);
                arrow.setBackgroundResource(R.drawable.arrow_down);
            }
        }
        // Created last, after every view the presenter's callbacks touch has been bound.
        presenter = new AttachFileManagePresenterImpl(this, sessionType, withUser, sessionId
        , directoryId, ownerOrManager);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only results with RESULT_OK, and within those only request 20 from the forward
        // button. It gathers the selected messages and sends them on according to the chooser's
        // extras.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // The label lets the assistant check inside the loop below leave the whole switch.
            // That skips resetSelectMode, so the selection is kept.
            forward:
            switch (requestCode) {
                //forward the msg
                case 20:
                    // Null entries in the selection map are skipped; the list keeps the map's key
                    // iteration order.
                    ArrayList<ChatMessage> mutilForwardMsgs = new ArrayList<>();
                    HashMap<String, ChatMessage> selectedMsgs = fileAdapter.getmSelectedChatMsgs();
                    for (String id : selectedMsgs.keySet()) {
                        ChatMessage selected = selectedMsgs.get(id);
                        if (selected != null) {
                            Logger.i("AttachFileManageFragment", "selectMsg to forward:" + selected.toString());
                            mutilForwardMsgs.add(selected);
                        }
                    }

                    // handle once multi select chatmessage
                    if (data.getBooleanExtra("message_forwarding", false)) {
                        // message_forwarding set to true means an existing group was picked; the
                        // messages go to GroupChatActivity under aim_group.
                        Logger.i("AttachFileManageFragment", "Existing group Chat With Forward msg");
                        Intent intent = new Intent(context, GroupChatActivity.class);
                        intent.putExtra("message.prop.chattype", "group");
                        intent.putExtra("aim_group", data.getStringExtra("aim_group"));
                        intent.putParcelableArrayListExtra("message.im.key.array",
                                mutilForwardMsgs);
                        intent.putExtra("start_mode_key", AKeyManager.isSecurity());
                        this.startActivity(intent);
                    } else {
                        // An empty user list forwards nothing and leaves select mode on.
                        ArrayList<String> list = data.getStringArrayListExtra("aim_user_list");
                        if (list != null && 0 == list.size()) {
                            break;
                        }
                        // With exactly one user, each message's with is changed to that user and
                        // ChatActivity opens. An attachment message aimed at the assistant account
                        // stops the whole forward and shows a toast.
                        if (list != null && 1 == list.size()) {
                            Logger.i("AttachFileManageFragment", "Create single Chat With Forward msg");
                            for (ChatMessage msg : mutilForwardMsgs) {
                                if (msg != null) {
                                    if (CtrlMessage.isAttachmentMsg(msg.getType())
                                            && AKeyChatUtils.isAKeyAssistant(list.get(0))) {
                                        showToast(getString(R.string.file_can_not_sendto_customeservice));
                                        break forward;
                                    }
                                    msg.setWith(list.get(0));
                                }
                            }
                            Intent intent = new Intent(context, ChatActivity.class);
                            intent.putExtra("message.prop.chattype", "single");
                            intent.putExtra("aim_user", list.get(0));
                            intent.putParcelableArrayListExtra("message.im.key.array",
                                    mutilForwardMsgs);
                            intent.putExtra("start_mode_key", AKeyManager.isSecurity());
                            this.startActivity(intent);
                        } else {
                            // Two or more users create a new group carrying the messages, but only
                            // when the ucg-n extra is empty.
                            Logger.i("AttachFileManageFragment", "Create group Chat With Forward msg");
                            if (TextUtils.isEmpty(data.getStringExtra("ucg-n"))) {
                                CreateGroupTask createGroupTask = new CreateGroupTask(this.activity,
                                        list, true, mutilForwardMsgs);
                                createGroupTask.execute("CreateGroup");
                            }
                        }
                    }
                    // Reached after every branch that did not break out early; it ends select
                    // mode.
                    resetSelectMode();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void showToast(String text) {
        // Null or empty text is silently ignored.
        if (!TextUtils.isEmpty(text))
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns false as soon as one selected message has an attachment whose status is not
     * "download". Messages without an attachment count as downloaded, and an empty selection
     * returns true.
     */
    private boolean allDownloaded() {
        boolean allDownload = true;
        HashMap<String, ChatMessage> selectedMsgs = fileAdapter.getmSelectedChatMsgs();
        for (String id : selectedMsgs.keySet()) {
            ChatMessage selected = selectedMsgs.get(id);
            if (selected != null && selected.getAttachment() != null &&
                    !"download".equals(selected.getAttachment().getFileStatus())) {
                allDownload = false;
                break;
            }
        }
        return allDownload;
    }

    private void showDownloadHint() {
        // Uses a local dialog, separate from the shared alertDialog field.
        ConfirmDialog alertDialog = new ConfirmDialog(context);
        alertDialog.setTitle(getString(R.string.warning));
        alertDialog.setMessage(getString(R.string.download_file_before_forward));
        alertDialog.setPositiveButton(getString(R.string.confirm), view -> alertDialog.dismiss());
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    private void showDeleteDialog() {
        ConfirmDialog alertDialog = new ConfirmDialog(context);
        alertDialog.setTitle(getString(R.string.reset_operation_hint));
        alertDialog.setMessage(getString(R.string.whether_or_not_delete_selected_file));
        // Yes deletes. Without operation it goes through the session delete. In the member-file
        // view, a non-empty ownerOrManager other than "group_owner" deletes only locally, while an
        // empty value or "group_owner" takes the capacity-management delete.
        alertDialog.setPositiveButton(getString(R.string.yes), view -> {
            alertDialog.dismiss();
            if (StringUtils2.isEmptyString(operation)) {
                //delete downloading file
                Set<String> fileKeys = fileAdapter.getmSelectedChatMsgs().keySet();
                for (String msgId : fileKeys) {
                    if (FileDownloadManager.getInstance().isDownloading(msgId))
                        FileDownloadManager.getInstance().stopDownloadingFile(msgId);
                }
                presenter.deleteAttachFile();
            }
            else
                //清理空间列表,管理员直接删除,员工只会从本地删除
                if (!StringUtils2.isEmptyString(ownerOrManager) && !"group_owner".equals(ownerOrManager))
                    presenter.deleteLocal();
                else presenter.deleteAttach4CapacityManagement();
        });
        // No clicks the saved right-menu view, which flips select mode. Nothing happens if the
        // user never opened the menu.
        alertDialog.setNegativeButton(getString(R.string.no), view -> {
                    alertDialog.dismiss();
                    if (rightMenuView != null){
                        // post the right menu to cancel select status
                        rightMenuView.performClick();
                    }
                }
        );
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Hides the action bar and the check boxes, then posts an ActionEvent that carries the
     * file_select string under articleTitle.
     */
    private void resetSelectMode() {
        bottomView.setVisibility(View.GONE);
        fileAdapter.setNeedShowSelect(false);
        EventBus.getDefault().post(new ActionEvent(AttachFileManageFragment.class.toString()
                , "articleTitle", getString(R.string.file_select)));
    }

    /**
     * 点击右侧菜单,切换选择模式
     *
     * @param view
     */
    public void onClickRightMenu(View view) {
        // Kept so that delete, move and forward paths can later leave select mode by calling
        // performClick on it.
        rightMenuView= (TextView) view;
        if (fileAdapter != null) {
            // Toggles select mode. Entering it starts with the buttons disabled until
            // refreshViewAfterSelectItem reports a count.
            if (fileAdapter.isNeedShowSelect()) {
                ((TextView) view).setText(getString(R.string.file_select));
                bottomView.setVisibility(View.GONE);
                fileAdapter.setNeedShowSelect(false);
            } else {
                ((TextView) view).setText(getString(R.string.file_cancel));
                bottomView.setVisibility(View.VISIBLE);
                fileAdapter.setNeedShowSelect(true);
                setBottomButtonsEnabled(0);

            }
            fileAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Zero disables all three buttons and dims them to 30% opacity. Any other value, including a
     * negative one, enables them at full opacity.
     */
    private void setBottomButtonsEnabled(int selectCount) {
        if (selectCount == 0) {
            deleteBtn.setClickable(false);
            deleteBtn.setAlpha(0.3f);
            transmitBtn.setClickable(false);
            transmitBtn.setAlpha(0.3f);
            classifyBtn.setClickable(false);
            classifyBtn.setAlpha(0.3f);
        } else {
            deleteBtn.setClickable(true);
            deleteBtn.setAlpha(1f);
            transmitBtn.setClickable(true);
            transmitBtn.setAlpha(1f);
            classifyBtn.setClickable(true);
            classifyBtn.setAlpha(1f);
        }

    }

    private void showMoveDialog() {
        // Needs at least one selected item; otherwise a toast asks the user to choose.
        if (0 < fileAdapter.getmSelectedChatMsgs().size()) {
            View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog_with_title, null);
            ListView classifyListView = (ListView) view.findViewById(R.id.alert_dialog_with_title_listview);
            ClassifyAdapter classifyAdapter = new ClassifyAdapter(context);
            classifyAdapter.setClickListener(v -> {//item click listener
                // Each folder row stores its ClassifyItem as the tag on the title view.
                ClassifyItem item = (ClassifyItem) v.findViewById(R.id.miyun_classify_item_title).getTag();
                moveToClassify(item);
            });
            // Folders are ordered by ClassifyItem's natural ordering via Collections.sort.
            ArrayList<ClassifyItem> list = new ArrayList<>(MessageManager.getInstance().getClassifyItems().values());
            Collections.sort(list);
            classifyAdapter.setData(list);
            classifyListView.setAdapter(classifyAdapter);
            toggleDialog(true, view);
        } else {
            showToast(getString(R.string.pls_choose_moving_file));
        }
    }

    private void moveToClassify(ClassifyItem classifyItem) {
        HashMap<String, ChatMessage> selectedItems = fileAdapter.getmSelectedChatMsgs();
        // Closes the folder dialog first, because toggleDialog and the audio dialog share the same
        // alertDialog instance.
        toggleDialog(false, null);
        // Points the host activity's select/cancel view at onClickRightMenu, so rightMenuView is
        // set when the presenter later asks for select mode to end.
        getActivity().findViewById(R.id.select_or_cancel_tv)
                .setOnClickListener(v -> onClickRightMenu(v));
        presenter.moveItemsToClassify(classifyItem.getDirectoryId(), selectedItems);
    }

    private void handleItemClick(int position) {
        ChatMessage msg = fileAdapter.getList().get(position);
        if (msg != null) {
            // Only file, image and audio open a local file; every other type is dispatched by kind
            // below.
            if ("file".equals(msg.getType()) || "image".equals(msg.getType()) || "audio".equals(msg.getType())) {
                Logger.i("AttachFileManageFragment", "click msg.id:" + msg.getUniqueId() + ",attach:" +
                        msg.getAttachment().dumps(false));
                //判断文件是否存在,不存在去下载
                if (!FileUtils.checkPathValid(msg.getAttachment().getSrcUri())) {
                    if (!FileDownloadManager.getInstance().isDownloading(msg.getUniqueId())) {
                        Logger.i("AttachFileManageFragment", "not isDownloading");
                        FileDownloadManager.getInstance().addDownloadFileRunnable(msg, msg.getUniqueId()
                                , activity, msg.getChatType(), position);
                        // Starting a download of an unread received message marks it read both in
                        // memory and in MessageManager.
                        if ("recv_message".equals(msg.getDir()) && "unread".equals(msg.getReadStatus())) {
                            msg.setReadStatus("read");
                            MessageManager.getInstance().updateReadStatus(msg.getId(), "read");
                        }
                    } else {
                        Logger.i("AttachFileManageFragment", "isDownloading");
                        AttachFileManageAdapter.ViewHolder holder = getViewHolderByPos(position);
                        if (holder != null) {
                            holder.getFileDownloadState().setText(getString(R.string.downloading));
                            holder.getFileDownloadState().setTextColor(getResources().getColor(R.color.main_green));
                        }
                    }

                } else {
                    // Audio plays inside this fragment with a progress dialog; files and images
                    // open externally.
                    if ("audio".equals(msg.getType())) {
                        Attachment attaches = msg.getAttachment();
                        if (null != attaches) {
                            playAudioWithProgress(attaches.getSrcUri());
                        }
                    } else {
                        Logger.i("AttachFileManageFragment", "downloaded and open file");
                        openFile(msg);
                    }
                }
            } else {
                // Only the first article opens; an empty or missing list logs and returns.
                if ("articles".equals(msg.getType())) {
                    ArrayList<IMMessage.ArticleMsgInfo> articles = msg.getArticlesInfo();
                    if (articles == null || articles.size() == 0) {
                        Logger.w("AttachFileManageFragment", "msg is destroyed");
                        return;
                    }
                    AKeyChatUtils.startArticleViewActivity(articles.get(0),getActivity());
                } else if ("card".equals(msg.getType())) {
                    if (msg != null) {
                        IMMessage.CardInfo card = msg.getCardInfo();
                        if (card != null) {
                            // The user's own card only shows a toast. Other cards are recognised
                            // on the io scheduler and handled on the main thread.
                            if (card.username.equals(AppConfigManager.getInstance().getUsername())){
                                showToast(getString(R.string.your_card_do_not_need_watch));
                            }else {
                                IBaseActivity baseActivity = ((IBaseActivityProvider) getActivity()).getIBaseActivity();
                                AKeyChatUtils.recogniseCardInfo(card, baseActivity)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(AKeyChatUtils.generateUGCHandleSubscriber(baseActivity, getActivity(), false));
                            }
                        } else {
                            Logger.w("AttachFileManageFragment", "card info is null");
                        }
                    } else {
                        Logger.w("AttachFileManageFragment", "msg is null");
                    }

                } else if ("text".equals(msg.getType())) {

                } else if ("video".equals(msg.getType())) {
                    AKeyChatUtils.startVideoPreviewActivity(getActivity(), msg);
                } else if ("webpage".equals(msg.getType())) {
                    AKeyChatUtils.startShareWebViewActivity(msg.getShareInfo(),getActivity());
                }else Logger.w("AttachFileManageFragment", "other chat msg type");
            }
        } else {
            Logger.w("AttachFileManageFragment", "message is null,do not need to download.");
        }
    }


    protected void openFile(ChatMessage msg) {
        if (null != msg) {
            // Checks again that the file exists, because the path passed checkPathValid earlier
            // but may have been removed since.
            String filePath = msg.getAttachment().getSrcUri();
            if (FileUtils.isFileExist(filePath)) {
                AKeyChatUtils.openFile(getActivity(), filePath, msg);
            } else {
                showToast(getString(R.string.file_unex));
            }
        }

    }

    /**
     * Maps an adapter position to the child view currently on screen. For example, with 1 header,
     * position 5 and the first visible position at 3, actualPos is 6 and the child at offset 3 is
     * used. Rows off screen, or rows whose tag is not a ViewHolder, give null.
     */
    public AttachFileManageAdapter.ViewHolder getViewHolderByPos(int position) {
        if (position == ListView.INVALID_POSITION)
            return null;
        int actualPos;
        if (fileListView.getHeaderViewsCount() > 0)
            actualPos = position + fileListView.getHeaderViewsCount();
        else
            actualPos = position;
        int firstVisiblePos = fileListView.getFirstVisiblePosition();
        if (actualPos <= fileListView.getLastVisiblePosition() && actualPos >= firstVisiblePos) {
            int offset = actualPos - firstVisiblePos;
            if (offset >= 0) {
                View view = fileListView.getChildAt(offset);
                if (view.getTag() instanceof AttachFileManageAdapter.ViewHolder) {
                    return (AttachFileManageAdapter.ViewHolder) view.getTag();
                }
            }
        }
        return null;
    }

    @Override
    public void initAdapter(List<ChatMessage> attachments, HashMap<String, ChatMessage> pendingDownloadMsgList) {
        // The adapter is built only on the first call; later calls keep it and ignore the lists
        // passed in. Only the click listener is replaced each time.
        if (fileAdapter == null) {
            fileAdapter = new AttachFileManageAdapter(activity, attachments, pendingDownloadMsgList);
            // In the member-file view rows also show who the file was sent to.
            if (!StringUtils2.isEmptyString(operation))
                fileAdapter.setShowSendTo(true);
        }
        if (fileListView.getAdapter() == null)
            fileListView.setAdapter(fileAdapter);
        fileAdapter.setClickListener(new MessageClickListener(getActivity()) {
            @Override
            public void onClick(View v) {
                    // The row position is read from the tag on file_view. In select mode the
                    // presenter toggles that item; otherwise the item opens.
                    final int position = (int) v.findViewById(R.id.file_view).getTag();
                    if (fileAdapter.isNeedShowSelect()) {
                        presenter.handleSelectAttachFile(position);
                    } else {//未选择模式
                        handleItemClick(position);
                    }
            }
        });
        //长按cell事件
        RxAdapterView.itemLongClicks(fileListView)
                .throttleFirst(200, TimeUnit.MILLISECONDS)
                .subscribe(new BaseObserver<Integer>() {
                    @Override
                    public void onNext(Integer index) {
                        if (!fileAdapter.isNeedShowSelect()) {
                            ChatMessage msg = fileAdapter.getList().get(index);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {}

                    @Override
                    public void onComplete() {}
                });
    }

    @Override
    public void notifyDataSetChanged() {
        if (fileAdapter != null) {
            fileAdapter.notifyDataSetChanged();
        }
        if (fileListView.getCount() >= 0) {
            fileListView.setVisibility(View.VISIBLE);
            if (fileListView.getFooterViewsCount() == 0) {
                if (footerView == null)
                    footerView = (TextView) LayoutInflater.from(activity)
                            .inflate(R.layout.bottom_loading_txt, fileListView, false);
                fileListView.addFooterView(footerView, null, false);
            }
        }else {
            fileListView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setLoadStatus(int status, String operation) {
        if (status == 1) {
            if (footerView != null)
                footerView.setText(getString(R.string.loading));
        } else if (status == 2) {
            if (footerView != null)
                footerView.setText(getString(R.string.load_complete));
        } else if (status == 3) {
            if (footerView != null)
                if (TextUtils.isEmpty(operation)) {
                    footerView.setText(getString(R.string.nothing_files1));
                } else {
                    footerView.setText(String.format(getString(R.string.nothing_files2), operation));
                }
        }
    }

    @Override
    public void refreshViewAfterSelectItem(int pos, int selectCount) {
        fileAdapter.notifyDataSetChanged();
        //修改底部按钮的可点击性
        setBottomButtonsEnabled(selectCount);
    }


    @Override
    public void refreshViewAfterDeleteFiles() {
        if (rightMenuView != null){
            // post the right menu to cancel select status
            rightMenuView.performClick();
        }
        if (StringUtils2.isEmptyString(operation))
            presenter.queryAttachFile(null, msgType);
        else presenter.loadAllSendAttach(null);
    }

    @Override
    public void sendBroadcast(String sessionType, String fileName, ArrayList<String> fileKeyList) {
        // Broadcasts the deleted message ids with the file name and chat type under
        // Constants.buckRemoteDestroyAction.
        Intent intent = new Intent(Constants.buckRemoteDestroyAction);
        intent.putExtra("name", fileName);
        intent.putExtra("message.prop.type.chat", sessionType);
        intent.putStringArrayListExtra("destroy_msgs_id_list_key", fileKeyList);
        context.sendBroadcast(intent);
    }

    /**
     * Reloads the first unfiltered page on whichever path operation selects.
     */
    public void refreshView4NewData() {
        if (StringUtils2.isEmptyString(operation))
            presenter.queryAttachFile(null, msgType);
        else presenter.loadAllSendAttach(null);
    }


    @Override
    public void refreshMiyunClassifyTitle(long count) {
        classifyCountView.setText(" (" + count + ")");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Stops the presenter and disposes the search observer when the fragment is destroyed.
        super.onDestroy();
        presenter.destroy();
        if (searchObserver!=null && !searchObserver.isDisposed())
            searchObserver.dispose();
        if (pendingObserver!=null && !pendingObserver.isDisposed())
            pendingObserver.dispose();

    }

    @Override
    public void showLoading(boolean show) {
        // One LoadingDialog is reused. While it is shown it cannot be cancelled, so only
        // showLoading(false) dismisses it.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(context);
        }
        if (show) {
            loadingDialog.setHintText(getString(R.string.load_group_ing));
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        } else {
            loadingDialog.dismiss();
        }
    }

    /**
     * Shares alertDialog with toggleProgressDialog. Asking to hide before anything was shown still
     * creates the dialog, then dismisses it.
     */
    private void toggleDialog(boolean show, View v) {
        if (alertDialog == null) {
            alertDialog = new ConfirmDialog(context);
        }
        if (show) {
            alertDialog.<ConfirmDialog>setView(v).setCanceledOnTouchOutside(true).show();
        } else {
            alertDialog.dismiss();
        }
    }

    private void playAudioWithProgress(String filePath) {
        // Builds the progress dialog with its hint text hidden, opens it, then starts playback
        // through the base class.
        View v = LayoutInflater.from(context).inflate(R.layout.akey_progress_dialog_layout, null);
        animDrawable = (AnimationDrawable) context.getResources().getDrawable(R.drawable.burn_voice_play_anim);
        animDrawable.setOneShot(false);
        SpinKitView progressView = (SpinKitView) v.findViewById(R.id.akey_progress_dialog_progress_animation);
        View hintView = v.findViewById(R.id.progress_diloag_hint_txt);
        hintView.setVisibility(View.GONE);
        toggleProgressDialog(true, v);
        playAudioFile(filePath);
        // When playback completes, onAudioFinished stops the audio and closes the dialog.
        setCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                onAudioFinished();
            }
        });
    }

    private void onAudioFinished() {
        // Stops the player before dismissing; the dialog's dismiss listener then calls stopAudio a
        // second time.
        stopAudio();
        toggleProgressDialog(false, null);

    }

    private void toggleProgressDialog(boolean show, View v) {
        if (alertDialog == null) {
            alertDialog = new ConfirmDialog(context);
        }
        if (show) {
            // The dismiss listener stops playback whenever the dialog closes, including a tap
            // outside it.
            alertDialog.setView(v).setCanceledOnTouchOutside(true)
                    .setOnDismissListener(dialog -> stopAudio()).show();
            if (animDrawable != null)
                animDrawable.start();
        } else {
            if (animDrawable != null)
                animDrawable.stop();
            alertDialog.dismiss();
        }
    }

    @Override
    public void onlyRefreshSelectView() {
        // Leaves select mode by clicking the saved right-menu view, when one has been saved.
        if (rightMenuView != null){
            // post the right menu to cancel select status
            rightMenuView.performClick();
        }
    }


}
