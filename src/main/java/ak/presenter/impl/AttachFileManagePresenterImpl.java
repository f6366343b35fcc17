/*
 * Lists attached-file messages page by page for a FileManageView and lets the user select, delete
 * or move them. There are two query families, and each has a first-page call and a next-page call:
 * queryAttachFile with loadNextPage, and loadAllSendAttach with loadAllNextPageSendAttach. A
 * first-page call replaces the list and records totalCount and the cursor. A next-page call
 * appends rows starting at offset list size + 1. Work runs on the RxJava io scheduler and results
 * arrive on the Android main thread, and one loading flag blocks overlapping loads across both
 * families. The same messageList and selectedMessages objects are handed to the view at
 * construction and changed in place, so each change is followed by a view refresh.
 */
package ak.presenter.impl;

import app.im.AppContext;
import app.im.R;
import app.im.module.ChatMessage;
import app.im.module.ClassifyItem;
import app.im.module.IQException;
import app.im.module.MessageQueryResult;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;
import ak.im.ui.view.contract.FileManageView;
import app.utils.AKeyChatUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.core.AttachFileView;
import ak.rx.BaseObserver;

import com.asim.protobuf.Akeychat;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttachFileManagePresenterImpl implements AttachFileView {
    private String TAG = "IAttachFileManagePresenterImpl";
    private FileManageView view;
    /**
     * Rows per request. With 7, the first page asks for rows 1 to 7 and the next page starts at
     * row 8.
     */
    private final int pageSize = 7;
    private List<ChatMessage> messageList;
    /**
     * Shared by all four load methods. While a request is in flight, any further load call returns
     * at once. It is reset in onNext, onError, onComplete and cancelQuery.
     */
    private boolean loading;
    /**
     * Total reported by the server for the last first-page query. Next-page calls compare it with
     * messageList.size() to decide whether more rows exist.
     */
    private long totalCount;
    private Observable<MessageQueryResult> queryObservable;
    private BaseObserver<MessageQueryResult> queryObserver;
    private String sessionId;
    private String accountId;//for capacity management
    private String sessionTag;//for capacity management
    /**
     * Kept so that loadNextPage can repeat the same offset and cursor that queryAttachFile used.
     */
    private int queryOffset;
    /**
     * Cursor for the current query. queryAttachFile sets it to its uniqueId and loadAllSendAttach
     * sets it to lastMsgId. It is also passed back to the view with status 3 when a query returns
     * nothing.
     */
    private String queryUniqueId;
    /**
     * Selected messages keyed by unique id, so selecting the same row twice cannot add a
     * duplicate.
     */
    private HashMap<String, ChatMessage> selectedMessages;
    private String jid;
    private long classifyId;
    private Observable<String> deleteObservable;
    private BaseObserver<String> deleteObserver;
    private BaseObserver capacityObserver;
    private BaseObserver capacityNextObserver;
    private BaseObserver deleteCapacityObserver;//capacity management

    /**
     * Stores the query context and creates the two collections before initAdapter runs, so the
     * view receives non-null objects that later stay the same instances.
     */
    public AttachFileManagePresenterImpl(FileManageView fileManageView, String sessionId, String accountId, String jid, long classifyId, String sessionTag) {
        view = fileManageView;
        this.sessionId = sessionId;
        this.accountId = accountId;
        this.jid = jid;
        this.classifyId = classifyId;
        this.sessionTag = sessionTag;
        messageList = new ArrayList<>();
        selectedMessages = new HashMap<>();
        initAdapter();
    }

    private void initAdapter() {
        // Passes the live list and map, not copies made here. Later clear, addAll and remove calls
        // are seen by the view once it is told to refresh.
        view.initAdapter(messageList, selectedMessages);
    }

    @Override
    public void queryAttachFile(String uniqueId, int queryOffset) {
        if (loading) {
            Logger.w(TAG, "is loading.");
            return;
        } else {
            loading = true;
            // Status 1 is set before every load starts. The callbacks below set 2 when every row
            // is present and 3 when the result is empty.
            view.setLoadStatus(1, null);
        }

        if (queryObserver != null) queryObserver.hashCode();

        // Stored in fields before the Observable is built, because the lambda reads
        // this.queryOffset and this.queryUniqueId when it runs on the io thread.
        this.queryOffset = queryOffset;
        this.queryUniqueId = uniqueId;
        queryObserver = new BaseObserver<MessageQueryResult>() {
            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
                loading = false;
            }

            @Override
            public void onComplete() {
                Logger.i(TAG, "onCompleted");
                loading = false;
            }

            @Override
            public void onNext(MessageQueryResult messageResult) {
                Logger.i(TAG, "onNext");
                loading = false;
                if (messageResult == null) {
                    Logger.w(TAG, "query info is null");
                } else {
                    totalCount = messageResult.getTotalCount();
                    List<ChatMessage> msgs = messageResult.getmChatMsgs();
                    // The list is cleared even when msgs turns out null, so a null message list
                    // from the server leaves the view with an empty list.
                    messageList.clear();
                    if (msgs == null) {
                        Logger.w(TAG, "msgs is null");
                    } else {
                        // Either a zero total or an empty page counts as empty. The view is
                        // refreshed first so old rows disappear, and then status 3 is set with the
                        // cursor.
                        if (totalCount == 0 || msgs.size() == 0) {
                            Logger.i(TAG, "query info count is 0");
                            view.notifyDataSetChanged();
                            view.setLoadStatus(3, queryUniqueId);
                        } else {
                            messageList.addAll(msgs);
                            view.notifyDataSetChanged();
                            // Status 2 is set only when the first page already holds every row.
                            // For example, a total of 5 with 5 rows returned sets it, while a
                            // total of 20 with 7 rows leaves loading more to loadNextPage.
                            if (msgs.size() == totalCount) {
                                view.setLoadStatus(2, null);
                            }
                        }
                    }
                }
            }
        };
        queryObservable = Observable.create(e -> {
            MessageQueryResult messageResult;
            // With no session id, the query is by classify id alone. Otherwise it is by session,
            // jid, offset and cursor.
            if (StringUtils2.isEmptyString(sessionId)) {
                messageResult = MessageManager.getInstance().queryMessageManagementToServer(classifyId, 1, pageSize);
            } else {
                messageResult = MessageManager.getInstance().queryMessageManagementToServer(sessionId, jid, 1, pageSize, this.queryOffset, this.queryUniqueId);
            }
            // A null result skips onNext, so only onComplete runs and loading is cleared without
            // touching the list.
            if (messageResult != null) e.onNext(messageResult);
            e.onComplete();
        });
        queryObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(queryObserver);
    }

    @Override
    public void cancelQuery() {
        if (queryObserver != null){
            queryObserver.dispose();
            loading = false;
        }
    }

    @Override
    public void loadNextPage() {
        Logger.i(TAG, "total count:" + totalCount + ",msg size:" + messageList.size());
        // Example: with a total of 20 and 14 rows loaded, the check fails and the third page is
        // requested. With 20 of 20 it stops and sets status 2.
        if (totalCount <= messageList.size()) {
            Logger.w(TAG, "load all,do not need to load more.");
            view.setLoadStatus(2, null);
            return;
        }

        if (loading) {
            Logger.w(TAG, "is loading.");
            return;
        } else {
            loading = true;
            view.setLoadStatus(1, null);
        }

        // Drops any earlier query subscription so its late results cannot land in the list after
        // this page.
        if (queryObserver != null) queryObserver.dispose();

        queryObserver = new BaseObserver<MessageQueryResult>() {
            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
                loading = false;
            }

            @Override
            public void onComplete() {
                Logger.i(TAG, "onCompleted");
                loading = false;
            }

            @Override
            public void onNext(MessageQueryResult messageResult) {
                Logger.i(TAG, "onNext");
                loading = false;
                if (messageResult == null) {
                    Logger.w(TAG, "query info is null");
                } else {
                    List<ChatMessage> msgs = messageResult.getmChatMsgs();

                    if (msgs == null) {
                        Logger.w(TAG, "msgs is null");
                    } else {
                        // Appends without changing totalCount or setting status 2. The next
                        // loadNextPage call detects the end through the size check above.
                        messageList.addAll(msgs);
                        view.notifyDataSetChanged();
                    }
                }
            }
        };
        queryObservable = Observable.create(e -> {
            MessageQueryResult messageResult;
            if (StringUtils2.isEmptyString(sessionId)) {
                // messageList.size() is read in the lambda when subscription runs on the io
                // thread. After 7 rows, the next request starts at 8 for another 7.
                messageResult = MessageManager.getInstance().queryMessageManagementToServer(classifyId, messageList.size() + 1, pageSize);
            } else {
                messageResult = MessageManager.getInstance().queryMessageManagementToServer(sessionId, jid, messageList.size() + 1, pageSize, queryOffset, queryUniqueId);
            }
            e.onNext(messageResult);
            e.onComplete();
        });
        queryObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(queryObserver);
    }

    @Override
    public void handleSelectAttachFile(int position) {
        ChatMessage msg = messageList.get(position);

        if (selectedMessages.containsKey(msg.getUniqueId())) {
            selectedMessages.remove(msg.getUniqueId());
        } else {
            selectedMessages.put(msg.getUniqueId(), msg);
        }

        view.refreshViewAfterSelectItem(position, selectedMessages.size());
    }

    @Override
    public void handleClickAttachFileToDownload(int position) {
        ChatMessage msg = messageList.get(position);

    }

    @Override
    public void deleteAttachFile() {
        // Any earlier delete subscription is disposed so two answers cannot both remove rows.
        if (deleteObserver != null) deleteObserver.dispose();
        deleteObserver = new BaseObserver<String>() {
            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
            }

            @Override
            public void onComplete() {
                Logger.i(TAG, "onCompleted");
            }

            @Override
            public void onNext(String info) {
                // Any other answer is ignored here, so the rows and the selection stay as they
                // were.
                if ("success".equals(info)) {
                    for (String key : selectedMessages.keySet()) {
                        // Removal uses the ChatMessage objects held in the map, so it depends on
                        // those being the same objects (or equal ones) as in messageList.
                        messageList.remove(selectedMessages.get(key));
                    }

                    ClassifyItem miyunClassify = MessageManager.getInstance().getClassifyItems().get(classifyId);
                    // The classify count is adjusted only in classify mode, meaning no session id,
                    // and only when the classify item exists.
                    if (miyunClassify != null && StringUtils2.isEmptyString(sessionId)) {
                        // Example: a classify count of 10 with 3 selected becomes 7. It is
                        // computed before selectedMessages.clear(), which would otherwise make the
                        // subtraction 0.
                        long count = miyunClassify.getCount() - selectedMessages.size();
                        miyunClassify.setCount(count);

                        view.refreshMiyunClassifyTitle(count);
                    }
                    selectedMessages.clear();

                    view.refreshViewAfterDeleteFiles();
                }
            }
        };
        deleteObservable = Observable.create(e -> {
            List<Long> msgSeqNos = new ArrayList<>();
            // Null entries and sequence numbers below 1 are logged and left out of the server
            // request. On success, the loop above still removes every selected row from the list.
            for (String key : selectedMessages.keySet()) {
                if (selectedMessages.get(key) == null) {
                    Logger.w(TAG, "Selected ChatMsg is null");
                } else {
                    long msgSeqNO = selectedMessages.get(key).getmSeqNO();
                    Logger.i(TAG, "msg uniqueId:" + key + ",msgSeqNO:" + msgSeqNO);
                    if (msgSeqNO < 1) {
                        Logger.w(TAG, "msgSeqNO is error. msg uniqueId:" + key);
                    } else {
                        msgSeqNos.add(msgSeqNO);
                    }
                }
            }

            e.onNext(MessageManager.getInstance().delSingleChatMsgToServer(jid, msgSeqNos));
            e.onComplete();
        });
        deleteObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(deleteObserver);
    }

    @Override
    public void transmitAttachFile() {

    }

    @Override
    public void destroy() {
        if (queryObserver != null) queryObserver.dispose();
        if (deleteObserver != null) deleteObserver.dispose();
        if (capacityObserver != null) capacityObserver.dispose();
        if (capacityNextObserver != null) capacityNextObserver.dispose();
    }

    @Override
    public void moveItemsToClassify(final long dirId, final HashMap<String,ChatMessage> mSelectedMessages) {
        // Moving into the current classify is refused with a toast before any loading indicator is
        // shown.
        if (dirId == classifyId) {
            Logger.e(TAG, "already in this classify,so return");
            view.showToast(AppContext.get().getString(R.string.msg_already_in_miyun));
            return;
        }

        view.showLoading(true);
        List<Long> msgSeqNos = new ArrayList<>();
        // Every entry's sequence number is sent, with no null or below-1 filtering as in the
        // delete paths.
        for (Map.Entry<String, ChatMessage> entry:mSelectedMessages.entrySet()){
            msgSeqNos.add(entry.getValue().getmSeqNO());
        }
        // resetMsgsDirectory runs on the io thread and its Boolean arrives on the main thread. The
        // placement of subscribeOn after observeOn does not change which thread the work runs on.
        MessageManager.getInstance().resetMsgsDirectory(dirId,msgSeqNos)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new BaseObserver<Boolean>() {
                    @Override
                    public void onError(Throwable throwable) {
                        view.showToast(AppContext.get().getString(R.string.miyun_classify_move_fail));
                        view.showLoading(false);
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        // Example: moving 2 messages from a classify of 10 into one of 4 leaves 8
                        // and 6. Only the source title is refreshed, since it is the one on
                        // screen.
                        if (aBoolean){
                            for (String key : mSelectedMessages.keySet()) {
                                messageList.remove(mSelectedMessages.get(key));
                            }
                            ClassifyItem miyunClassify = MessageManager.getInstance().getClassifyItems().get(classifyId);
                            ClassifyItem targetClassify = MessageManager.getInstance().getClassifyItems().get(dirId);
                            if (miyunClassify != null) {
                                long count = miyunClassify.getCount() - mSelectedMessages.size();
                                miyunClassify.setCount(count);

                                view.refreshMiyunClassifyTitle(count);
                            }
                            if (targetClassify != null){
                               long count = targetClassify.getCount()+mSelectedMessages.size();
                               targetClassify.setCount(count);
                            }
                            view.refreshViewAfterDeleteFiles();
                        }else {
                            view.showToast(AppContext.get().getString(R.string.miyun_classify_move_fail));
                        }
                        // The loading indicator is hidden after both true and false. onError hides
                        // it as well.
                        view.showLoading(false);
                    }
                });
    }

    @Override
    public void loadAllSendAttach(String lastMsgId) {
        if (loading) {
            Logger.w(TAG, "is loading.");
            return;
        } else {
            loading = true;
            view.setLoadStatus(1, null);
        }

        // Only capacityObserver is disposed here. A running query from the other family is kept
        // out by the shared loading flag instead.
        if (capacityObserver != null) capacityObserver.dispose();

        // Saved so loadAllNextPageSendAttach can continue from the same cursor.
        this.queryUniqueId = lastMsgId;
        capacityObserver = new BaseObserver<MessageQueryResult>() {
            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
                // An IQException also goes to AKeyChatUtils.handleIQException. Other errors are
                // only printed.
                if(throwable instanceof IQException){
                    AKeyChatUtils.handleIQException((IQException) throwable);
                }
                loading = false;
            }

            @Override
            public void onComplete() {
                Logger.i(TAG, "onCompleted");
                loading = false;
            }

            @Override
            public void onNext(MessageQueryResult messageResult) {
                Logger.i(TAG, "onNext");
                loading = false;
                if (messageResult == null) {
                    Logger.w(TAG, "query info is null");
                } else {
                    totalCount = messageResult.getTotalCount();
                    List<ChatMessage> msgs = messageResult.getmChatMsgs();
                    messageList.clear();
                    if (msgs == null) {
                        Logger.w(TAG, "msgs is null");
                    } else {
                        if (totalCount == 0 || msgs.size() == 0) {
                            Logger.i(TAG, "query info count is 0");
                            view.notifyDataSetChanged();
                            view.setLoadStatus(3, queryUniqueId);
                        } else {
                            messageList.addAll(msgs);
                            view.notifyDataSetChanged();
                            if (msgs.size() == totalCount) {
                                view.setLoadStatus(2, null);
                            }
                        }
                    }
                }
            }
        };
        Observable.create(e -> {
            MessageQueryResult messageResult;
            // A group-chat session tagged "members" is sorted by time, newest first. Every other
            // session is sorted by size, largest first.
            if ("session_groupchat".equals(sessionId) && "members".equals(sessionTag)) {
                // Only the part of accountId before the first "@" is sent. For example,
                // "user@host" becomes "user", and an id without "@" is sent whole.
                messageResult = MessageManager.getInstance().queryMessageForCapacityManagement(accountId.split("@")[0], sessionId, 1, pageSize, lastMsgId, Akeychat.ResultSortType.SortByTimeDesc);
            } else {
                messageResult = MessageManager.getInstance().queryMessageForCapacityManagement(accountId.split("@")[0], sessionId, 1, pageSize, lastMsgId, Akeychat.ResultSortType.SortBySizeDesc);
            }
            if (messageResult != null) e.onNext(messageResult);
            e.onComplete();
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(capacityObserver);
    }


    @Override
    public void loadAllNextPageSendAttach() {
        Logger.i(TAG, "total count:" + totalCount + ",msg size:" + messageList.size());
        if (totalCount <= messageList.size()) {
            Logger.w(TAG, "load all,do not need to load more.");
            view.setLoadStatus(2, null);
            return;
        }

        if (loading) {
            Logger.w(TAG, "is loading.");
            return;
        } else {
            loading = true;
            view.setLoadStatus(1, null);
        }

        // Only capacityNextObserver is disposed, so the first-page observer of this family is left
        // as it is.
        if (capacityNextObserver != null) capacityNextObserver.dispose();

        capacityNextObserver = new BaseObserver<MessageQueryResult>() {
            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
                if(throwable instanceof IQException){
                    AKeyChatUtils.handleIQException((IQException) throwable);
                }
                loading = false;
            }

            @Override
            public void onComplete() {
                Logger.i(TAG, "onCompleted");
                loading = false;
            }

            @Override
            public void onNext(MessageQueryResult messageResult) {
                Logger.i(TAG, "onNext");
                loading = false;
                if (messageResult == null) {
                    Logger.w(TAG, "query info is null");
                } else {
                    List<ChatMessage> msgs = messageResult.getmChatMsgs();

                    if (msgs == null) {
                        Logger.w(TAG, "msgs is null");
                    } else {
                        // Appends as loadNextPage does. totalCount still comes from the last
                        // loadAllSendAttach result.
                        messageList.addAll(msgs);
                        view.notifyDataSetChanged();
                    }
                }
            }
        };
        // The offset is messageList.size() + 1, read on the io thread. For example, 7 loaded rows
        // lead to a request from 8.
        Observable.create(e -> {
            MessageQueryResult messageResult;
            if ("session_groupchat".equals(sessionId) && "members".equals(sessionTag)) {
                // The cursor here is queryUniqueId, the lastMsgId given to loadAllSendAttach.
                messageResult = MessageManager.getInstance().queryMessageForCapacityManagement(accountId.split("@")[0], sessionId, messageList.size() + 1, pageSize, queryUniqueId, Akeychat.ResultSortType.SortByTimeDesc);
            } else {
                messageResult = MessageManager.getInstance().queryMessageForCapacityManagement(accountId.split("@")[0], sessionId, messageList.size() + 1, pageSize, queryUniqueId, Akeychat.ResultSortType.SortBySizeDesc);
            }

            if (messageResult != null) e.onNext(messageResult);
            e.onComplete();
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(capacityNextObserver);
    }

    @Override
    public void deleteAttach4CapacityManagement() {
        view.showLoading(true);
        // Kept in a field, but destroy does not dispose it.
        deleteCapacityObserver = new BaseObserver<DeleteRequest>() {
            @Override
            public void onError(Throwable throwable) {
                // Errors are only printed. The loading indicator shown above is hidden only in
                // onComplete.
                throwable.printStackTrace();
            }

            @Override
            public void onComplete() {
                // Runs once after all requests are emitted, including when none were, so loading
                // is hidden and the selection view refreshed either way.
                view.showLoading(false);
                view.onlyRefreshSelectView();
                Logger.i(TAG, "onCompleted");
            }

            @Override
            public void onNext(DeleteRequest request) {
                if (request != null) {
                    // Called once per request. For example, messages grouped under two keys lead
                    // to two broadcasts.
                    view.sendBroadcast(sessionId, request.accountOrSessionId, request.messageIds);
                    // Grouping finishes before the first emission, so clearing here does not
                    // affect the loop that read selectedMessages.
                    selectedMessages.clear();
                } else {
                    Logger.i(TAG, "delete no msgs");
                }
            }
        };
        Observable.create(e -> {
            Logger.e(TAG, "delete msg size:" + selectedMessages.size());

            // In a group chat, message unique ids are grouped by sender (getFrom). All requests in
            // this branch share msgChatroomId, which is taken from getWith as the loop runs.
            if ("session_groupchat".equals(sessionId)) {
                HashMap<String, ArrayList<String>> msgHashMap = new HashMap<>();
                // Stays empty if every selected entry is null, but then the map is empty and no
                // request is emitted.
                String msgChatroomId = "";
                for (String key : selectedMessages.keySet()) {
                    ChatMessage chatMessage = selectedMessages.get(key);

                    if (chatMessage == null) {
                        Logger.w(TAG, "Selected ChatMsg is null");
                        continue;
                    }
                    msgChatroomId = chatMessage.getWith();

                    if (msgHashMap.get(chatMessage.getFrom()) != null) {
                        msgHashMap.get(chatMessage.getFrom()).add(chatMessage.getUniqueId());
                    } else {
                        ArrayList<String> list = new ArrayList<>();
                        list.add(chatMessage.getUniqueId());

                        msgHashMap.put(chatMessage.getFrom(), list);
                    }
                }
                for (String keyFrom : msgHashMap.keySet()) {
                    e.onNext(new DeleteRequest(msgChatroomId, msgHashMap.get(keyFrom)));
                }
            } else if ("session_singlechat".equals(sessionId)) {
                HashMap<String, ArrayList<String>> msgHashMap = new HashMap<>();
                for (String key : selectedMessages.keySet()) {
                    ChatMessage chatMessage = selectedMessages.get(key);

                    if (chatMessage == null) {
                        Logger.w(TAG, "Selected ChatMsg is null");
                        continue;
                    }

                    if (msgHashMap.get(chatMessage.getWith()) != null) {
                        msgHashMap.get(chatMessage.getWith()).add(chatMessage.getUniqueId());
                    } else {
                        ArrayList<String> list = new ArrayList<>();
                        list.add(chatMessage.getUniqueId());

                        msgHashMap.put(chatMessage.getWith(), list);
                    }
                }
                for (String keyWith : msgHashMap.keySet()) {
                    e.onNext(new DeleteRequest(keyWith, msgHashMap.get(keyWith)));
                }
            }

            e.onComplete();
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(deleteCapacityObserver);
    }

    @Override
    public void deleteLocal() {
        view.showLoading(true);
        Observable.<String>create(e -> {
            List<Long> msgSeqNos = new ArrayList<>();
            for (String key : selectedMessages.keySet()) {
                ChatMessage msg = selectedMessages.get(key);

                if (msg == null) {
                    Logger.w(TAG, "Selected ChatMsg is null");
                } else if (msg.getmSeqNO() < 1) {
                    MessageManager.getInstance().delChatHisById(msg.getId());
                    //删除消息的文件信息
                    MessageManager.getInstance().deleteChatMessageAttachment(msg);
                    // 更新会话信息
                    SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(msg);
                } else {
                    // The message is looked up again by unique id. Only one still present locally
                    // is queued for server deletion.
                    ChatMessage chatMessage = MessageManager.getInstance().getOneMessageByUniqueId(msg.getUniqueId());
                    if (chatMessage != null) {
                        msgSeqNos.add(msg.getmSeqNO());
                    } else {
                        // With no local message left, only the attachment file is removed, and
                        // only when its source path passes checkPathValid.
                        if (FileUtils.checkPathValid(msg.getAttachment().getSrcUri())) {
                            MessageManager.getInstance().deleteChatMessageAttachment(msg);
                        }
                    }
                }
            }
            // The server is contacted only when at least one sequence number was queued. Otherwise
            // the run reports "success" directly.
            if (msgSeqNos.size() > 0) {
                e.onNext(MessageManager.getInstance().delSingleChatMsgToServer(jid, msgSeqNos));
            } else {
                e.onNext("success");
            }
            e.onComplete();
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<String>() {
                               @Override
                               public void onError(Throwable throwable) {
                                   view.showToast(AppContext.get().getString(R.string.delete_failed));
                                   view.showLoading(false);
                               }

                               @Override
                               public void onNext(String info) {
                                   // The selection is cleared for every answer, success or not.
                                   // Only the toast text differs.
                                   selectedMessages.clear();
                                   view.onlyRefreshSelectView();
                                   if ("success".equals(info)) {
                                       view.showToast("删除成功");
                                   } else {
                                       view.showToast(AppContext.get().getString(R.string.delete_failed));
                                   }
                               }

                               @Override
                               public void onComplete() {
                                   view.showLoading(false);
                               }
                           }
                );
    }

    /**
     * One batch of message unique ids and the account or session id they belong to, built by
     * deleteAttach4CapacityManagement and passed field by field to view.sendBroadcast.
     */
    public static class DeleteRequest {
        public DeleteRequest(String accountOrSessionId, ArrayList<String> messageIds) {
            this.accountOrSessionId = accountOrSessionId;
            this.messageIds = messageIds;
        }

        public String accountOrSessionId;
        public ArrayList<String> messageIds;
    }

}
