/*
 * Presenter for a one-to-one chat record screen: it fills the base class's item list and message
 * pool from the local database and fills gaps from the server by message sequence number. Loading
 * is refused unless the app is in security mode or the peer is the assistant account. In topic
 * mode only the local topic list is read and server pulls are skipped. The shared loadingPage flag
 * is set while a page load runs and cleared when its chain finishes or fails. pendingUid holds a
 * message to jump to once the first load ends. Paging observers are disposed before they are
 * replaced, so only one older-page and one newer-page load are active at a time.
 */
package ak.presenter.impl;

import ak.application.AKApplication;
import util.EmptyStrings;
import ak.event.MessageEvent;
import ak.event.MessageHiddenEvent;
import app.im.module.ChatMessage;
import app.im.module.SessionInfo;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.UserManager;
import ak.im.ui.activity.BaseChatActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.view.contract.ChatView;
import app.utils.AKeyChatUtils;
import app.utils.Logger;
import ak.rx.BaseObserver;

import android.text.TextUtils;


import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * 单聊记录显示的presenter实现类
 */
public class SingleChatRecordPresenter extends ChatRecordPresenter {
    private String logTag = "ISingleChatRecordPresenterImpl";

    public SingleChatRecordPresenter(ChatView view, IBaseActivity context, String withJid, String chatType) {
        // The session is looked up only after the base constructor has set withId; a null session
        // later stops every server pull.
        super(view, context, withJid, chatType);
        loadSession();
    }

    private void loadSession() {
        session = SessionManager.getInstance().getAKSession(withId);
    }

    @Override
    public void loadMessageFromDatabase(boolean showPageBottom) {
        // The same gate appears at the start of each load path: when it fails nothing is cleared
        // and the current list stays on screen.
        if (!AKeyManager.isSecurity() && !isAssistantChat()) {
            Logger.w(logTag, "not sec mode forbidden load msg");
            return;
        }

        AKApplication.clearAllNotices();
        // The pool and item list are emptied before the query, so this always rebuilds the screen
        // from scratch.
        messagePool.clear();
        resetItemList();

        // Topic mode reads the stored topic list by name; otherwise the single-chat query is
        // called with 0 and 100, matching the 100-message cap used for the first screen below.
        Observable<List<ChatMessage>> dispatcher = topic == null
                ? MessageManager.getInstance().querySingleMessageListWithRx(withId, 0, 100, chatType)
                : MessageManager.getInstance().queryTopicListWithRx(withId, topic.name);

        // The stages alternate threads: the database page is inserted and shown on the main
        // thread, status and server pulls run on io, the pulled page is inserted on the main
        // thread, and the pending jump waits on io before it runs back on the main thread.
        dispatcher.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(messageList -> {
                    Logger.i(logTag, "check thread-msg-from-db-map:" + Thread.currentThread().getName());
                    insertNewerPage(messageList);
                    view.notifyDataChanged();

                    // With no pending target, the view jumps to the newest message; a pending uid
                    // is handled only after the server pull.
                    if (pendingUid == null) {
                        jumpToMessage(messagePool.getNewestMessage(), true);
                    }
                    return messageList;
                })
                .observeOn(Schedulers.io())
                .map(messageList -> {
                    Logger.i(logTag, "check thread-pull-msg-status-map:" + Thread.currentThread().getName());
                    // Finds the smallest and largest sequence numbers in the database page, for
                    // example 41 and 140 for seqs 41..140, so one status request covers the whole
                    // page.
                    if (topic == null && messageList != null && messageList.size() > 0) {
                        long max = -1;
                        long min = -1;
                        for (ChatMessage message : messageList) {
                            if (min == -1) {
                                min = message.getmSeqNO();
                                max = message.getmSeqNO();
                            } else {
                                long seq = message.getmSeqNO();
                                if (seq < min) {
                                    min = seq;
                                }
                                if (seq > max) {
                                    max = seq;
                                }
                            }
                        }
                        pullMessageStatus(min, max);
                    }
                    return messageList;
                })
                .flatMap(messageList -> Observable.<List<ChatMessage>>create(emitter -> {
                    Logger.i(logTag, "check thread-msg-pull-msg-from-server:" + Thread.currentThread().getName());

                    if (topic != null) {
                        emitter.onNext(new ArrayList<>());
                        emitter.onComplete();
                        return;
                    }

                    // Cleared in the final flatMap or in onError, so no new page load starts while
                    // the server pull is running.
                    loadingPage = true;

                    int payloadSize = messageList != null ? messageList.size() : 0;

                    // Without a session there is no server position to compare with, so only the
                    // database page is kept.
                    if (session == null) {
                        emitter.onNext(new ArrayList<>());
                        emitter.onComplete();
                        return;
                    }

                    long serverLastSeqNO = session.getLastMessageSeqNo();
                    ChatMessage currentMessage = null;
                    long seqNO = 0;
                    long localLastSeqNO = 0;
                    int i = 0;
                    // 跳过末尾没有正常seqNO的消息，找到本地最大的seqNO
                    do {
                        // Walks back from the last message and keeps the largest positive seq,
                        // stopping at the first message whose hasNormalSeqNO is true: for seqs 5,
                        // 6 and an unsequenced last message, it checks that last one, then stops
                        // at 6, giving 6. With an empty page the loop runs once and the result
                        // stays 0.
                        if (payloadSize > 0) {
                            currentMessage = messageList.get(payloadSize - i - 1);
                        }

                        if (currentMessage != null) {
                            seqNO = currentMessage.getmSeqNO();
                        }
                        if (seqNO > localLastSeqNO && seqNO > 0) {
                            localLastSeqNO = seqNO;
                        }
                        i++;
                    } while (currentMessage != null && (!currentMessage.hasNormalSeqNO() && i < payloadSize));
                    long before = localLastSeqNO;
                    Logger.w(logTag, "local last seqNO:" + localLastSeqNO + ", server last seqNO:" + serverLastSeqNO + ",before modify:" + before);

                    List<ChatMessage> list = null;

                    // A pull happens when the local maximum is below server last plus 20, or when
                    // it is above the server's last seq; otherwise list stays null.
                    if (localLastSeqNO < serverLastSeqNO + 20) {
                        if (payloadSize == 0) {
                            // With nothing stored locally, the start is server last plus 20 and
                            // the count is -40, the negative-count form that the older-page load
                            // also uses.
                            list = MessageManager.pullSingleChatMessage(session.getSessionId(), serverLastSeqNO + 20, -20 - 20, chatType);
                        } else {
                            // Fills the gap after the newest local seq, for example local 90 and
                            // server 100 give start 91 and count 20 + 100 - 90 = 30.
                            list = MessageManager.pullSingleChatMessage(session.getSessionId(), localLastSeqNO + 1, 20 + serverLastSeqNO - localLastSeqNO, chatType);
                        }
                    } else if (serverLastSeqNO < localLastSeqNO) {
                        list = MessageManager.pullSingleChatMessage(session.getSessionId(), localLastSeqNO + 1, 20, chatType);
                    }

                    if (list != null) {
                        Logger.i(logTag, "pull message count:" + list.size());
                        // The first screen can take up to 100 pulled messages, but a pull that
                        // follows an existing page is cut to 20 to match the page size.
                        if (payloadSize > 0) { // 只取前20条
                            emitter.onNext(list.size() > 20 ? list.subList(0, 20) : list);
                        } else { // 刷新首屏是取前100条
                            emitter.onNext(list.size() > 100 ? list.subList(0, 100) : list);
                        }
                        session.setMsgSyc(true);
                    } else {
                        // An empty pull marks the session as synced only when the part of its With
                        // address before "@" is the assistant account.
                        if (AKeyChatUtils.isAKeyAssistant(session.getWith().split("@")[0])) {
                            session.setMsgSyc(true);
                        } else {
                            Logger.w(logTag, "there is nothing message");
                        }
                        emitter.onNext(new ArrayList<>());
                    }
                    emitter.onComplete();
                }))
                .observeOn(AndroidSchedulers.mainThread())
                .map(messages -> {
                    Logger.i(logTag, "check thread-msg-pull-over:" + Thread.currentThread().getName());
                    // An empty pull stops here and inserts nothing, but the stream goes on so the
                    // later stages still clear loadingPage and handle pendingUid.
                    if (messages == null || messages.size() == 0) {
                        Logger.w(logTag, "messages is null");
                        return EmptyStrings.getEmptyString();
                    }

                    // beforeCount is the item count before the insert. The history hint goes at that
                    // boundary only if old items existed and new ones were added.
                    int beforeCount = items.size();
                    int insertedCount = insertNewerPage(messages);

                    if (beforeCount > 0 && insertedCount > 0) {
                        items.add(beforeCount, createHistoryMessageHint());
                        view.notifyDataChanged();
                    }
                    // For example, 30 items before and 10 inserted puts the hint at index 30 and
                    // scrolls there 300 ms later; when the list was empty, the record is pushed up
                    // instead.
                    int p = beforeCount;
                    if (p <= 0) {
                        pushUpChatRecord();
                    } else {
                        Logger.i(logTag, "pulled some message and position list view to p:" + p);
                        handler.postDelayed(() -> view.positioningMessageListView(p, false, 0), 300);
                        Logger.i(logTag, "pulled some message ,after list view first p:" + view.getFirstVisibleItemPosition() + ",total count:" + items.size());
                    }

                    // Status is asked for between the first and last pulled seqs, so the range is
                    // only exact when the server returns them in order.
                    if (messages.size() != 0) {
                        pullMessageStatus(messages.get(0).getmSeqNO(), messages.get(messages.size() - 1).getmSeqNO());
                    }

                    return messages;
                })
                .map(payload -> {
                    if (topic != null) {
                        return payload;
                    }
                    Logger.i(logTag, "check thread-transmit-msg:" + Thread.currentThread().getName());

                    // The transform runs at most once per enabled period because the flag is
                    // cleared at once; context must be a BaseChatActivity, or the cast fails and
                    // the chain ends in onError.
                    if (this.enabled) {
                        ((BaseChatActivity) context).maybeTransformMessage();
                        this.enabled = false;
                    }
                    return payload;
                })
                .observeOn(Schedulers.io())
                .flatMap(payload -> {
                    Logger.i(logTag, "check thread-wait-for-jump-to-msg:" + Thread.currentThread().getName());
                    // pendingUid is read and cleared here, so a target set while the load ran is
                    // used once and not kept for the next load.
                    this.loadingPage = false;
                    String uid = pendingUid;
                    pendingUid = null;
                    try {
                        // Holds an io thread for 1.2 s so the delayed positioning posted above can
                        // finish before jumping to the target.
                        Thread.sleep(1200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Emits the uid only when one was pending; otherwise it completes without a
                    // value and onNext is not called.
                    return Observable.<String>create(emitter -> {
                        if (uid != null) {
                            emitter.onNext(uid);
                        }
                        emitter.onComplete();
                    });
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<String>() {
                    @Override
                    public void onNext(String uid) {
                        Logger.i(logTag, "check thread-jump-to-msg:" + Thread.currentThread().getName() + ",r:" + uid);
                        jumpToMessage(uid);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Clearing the flag on error keeps a failed load from blocking all later
                        // page loads.
                        loadingPage = false;
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                        Logger.i(logTag, "load-msg-complete");
                    }
                });
    }

    @Override
    public boolean needShowEncryption() {
        // Encryption is shown for any chat while in security mode, and for the assistant chat in
        // every mode.
        return AKeyManager.isSecurity() || AKeyChatUtils.isAKeyAssistant(this.withId);
    }

    @Override
    public void handleSyncAllFinishEvent() {
        // The title refresh and notifyDataChanged are moved to the ui thread.
        if (Thread.currentThread() == uiThread) {
            view.refreshTitle();
            view.notifyDataChanged();
        } else {
            // Off the ui thread, both view updates are posted together so they run in the same
            // order on the ui thread.
            handler.post(() -> {
                view.refreshTitle();
                view.notifyDataChanged();
            });
        }
    }

    @Override
    public void handleSessionRemoteDestroy(Object payload) {
        // ignore
    }

    @Override
    public List<ChatMessage> readOlderPageMessageFromDB(String withId, String timestamp) {
        // The query always uses this presenter's withId; the count of -20 asks for up to 20
        // messages before the timestamp.
        List<ChatMessage> list = MessageManager.getInstance().querySingleMessageList(this.withId, timestamp, -20, this.chatType);
        if (list == null || list.size() == 0) {
            // has no more message
            Logger.w(logTag, "has no more message-in-read-old");
        }
        return list;
    }

    @Override
    public List<ChatMessage> readNewerPageMessageFromDB(String withId, String timestamp) {
        // A count of 20 asks for up to 20 messages after the timestamp for the given peer.
        List<ChatMessage> list = MessageManager.getInstance().querySingleMessageList(withId, timestamp, 20, this.chatType);
        if (list == null || list.size() == 0) {
            Logger.w(logTag, "has no more message-in-read-new,timestamp:" + timestamp);
        }
        return list;
    }

    @Override
    public void loadOneOlderPage(ChatMessage anchor, ChatMessage targetMessage, boolean backgroundPull) {
        if (!AKeyManager.isSecurity() && !isAssistantChat()) {
            Logger.w(logTag, "not sec mode forbidden load msg-load-old");
            return;
        }

        if (topic != null) {
            return;
        }

        // Disposing the older-page observer drops results from a previous scroll that would
        // otherwise insert a stale page.
        if (loadObserver != null) {
            loadObserver.dispose();
        }
        loadObserver = new BaseObserver<List<ChatMessage>>() {
            @Override
            public void onNext(List<ChatMessage> list) {
                if (list != null && list.size() > 0) {
                    // The first visible position and its pixel offset are taken before the list
                    // changes, so the same row can be restored after inserting.
                    int p = view.getFirstVisibleItemPosition();
                    int offset = view.firstMessageItemFromTop();
                    removeNewestItems();
                    int c = insertOlderPage(list);

                    if (c > 0) {
                        // Older rows are inserted above, so the old position moves down by the
                        // inserted count: p 3 and c 20 give 23, capped at the item count.
                        int p2 = Math.min(items.size(), p + c);

                        view.positioningForAfterLoadOnePage(p2, offset);
                    }

                    // onNext can fire twice, once for the database page and once for the server
                    // page, and each call asks for status over its own range.
                    pullMessageStatus(list.get(0).getmSeqNO(), list.get(list.size() - 1).getmSeqNO());
                } else {
                    Logger.w(logTag, "no more message in db for loading older");
                }
                if (targetMessage != null) {
                    jumpToMessage(targetMessage, false);
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                loadingPage = false;
                Logger.w(logTag, "load older page message error");
            }

            @Override
            public void onComplete() {
                Logger.i(logTag, "load older page message complete");
                loadingPage = false;
            }
        };
        Observable.create(emitter -> {
            loadingPage = true;
            // With no anchor nothing is read locally, size is 0, and the server step starts from
            // the pool's smallest seq.
            List<ChatMessage> list = anchor != null ? readOlderPageMessageFromDB(withId, anchor.getTimestamp()) : null;
            int size = list != null ? list.size() : 0;
            if (size > 0) {
                emitter.onNext(list);
            }

            SessionInfo session = this.session;
            if (session == null) {
                Logger.w(logTag, "session info is null do not pull more older message");
                emitter.onComplete();
                return;
            }

            // Only background pulls go to the server; a plain scroll uses the database page alone.
            if (!backgroundPull) {
                Logger.w(logTag, "do not need get from server");
                emitter.onComplete();
                return;
            }

            long serverFirstSeqNO = session.getFirstMessageSeqNo();
            ChatMessage current = messagePool.getSmallestSeqNOMessage();
            long seqNO = current != null ? current.getmSeqNO() : 0;
            int i = 0;
            long msgSeq = -1;
            // Scans from the front of the database page and keeps the smallest positive seq below
            // the pool's smallest, stopping at the first message whose hasNormalSeqNO is true.
            do {
                if (size > 0) {
                    current = list.get(i);
                }
                if (current != null) {
                    msgSeq = current.getmSeqNO();
                }
                if (msgSeq < seqNO && msgSeq > 0) {
                    seqNO = msgSeq;
                }
                i++;
            } while (current != null && (!current.hasNormalSeqNO() && i < size));

            List<ChatMessage> messages = null;

            Logger.i(logTag, "load from db count:" + size + ",first-server-seq NO:" + serverFirstSeqNO + ",seqNO:" + seqNO);
            // Pulls only when local history has not reached the server's first seq and the
            // database page was short: size 5 and seq 100 give start 99 and count -15.
            if (seqNO > serverFirstSeqNO && size < 20) {
                messages = MessageManager.pullSingleChatMessage(session.getSessionId(), seqNO - 1, -(20 - size), chatType);
            }

            if (messages != null) {
                Logger.i(logTag, "pull older page message count:" + messages.size());
                emitter.onNext(messages);
            } else {
                Logger.w(logTag, "load from server nothing-older page");
            }
            emitter.onComplete();
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(loadObserver);
    }

    @Override
    public void loadOneNewerPage(ChatMessage anchor, ChatMessage targetMessage) {
        if (!AKeyManager.isSecurity() && !isAssistantChat()) {
            Logger.w(logTag, "not sec mode forbidden load msg-load-new");
            return;
        }
        if (topic != null) {
            return;
        }

        // A newer-page request replaces any earlier one still running, so two pages cannot be
        // appended out of order.
        if (jumpObserver != null) {
            jumpObserver.dispose();
        }
        jumpObserver = new BaseObserver<List<ChatMessage>>() {
            @Override
            public void onNext(List<ChatMessage> list) {
                if (list != null && list.size() > 0) {
                    int p = view.getFirstVisibleItemPosition();
                    // The visible row object is kept by reference, because removing old items
                    // shifts positions but not objects.
                    Object anchorItem = items.get(p);
                    int offset = view.firstMessageItemFromTop();
                    int removedCount = removeOldestItems();

                    insertNewerPage(list);
                    view.notifyDataChanged();
                    if (removedCount > 0) {
                        // The saved row is found again after the removal and insert, and the view
                        // is restored to its offset; if nothing was removed, positions did not
                        // change.
                        p = items.indexOf(anchorItem);
                        view.positioningForAfterLoadOnePage(p, offset);
                    }

                    pullMessageStatus(list.get(0).getmSeqNO(), list.get(list.size() - 1).getmSeqNO());
                } else {
                    Logger.w(logTag, "no more message in db for loading newer");
                }
                if (targetMessage != null) {
                    jumpToMessage(targetMessage, false);
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                loadingPage = false;
                Logger.w(logTag, "load newer page message error");
            }

            @Override
            public void onComplete() {
                Logger.w(logTag, "load newer page message complete");
                loadingPage = false;
            }
        };
        // Runs on io: the database page after the anchor is emitted first, then a server pull may
        // top it up.
        Observable.create(emitter -> {
            loadingPage = true;
            List<ChatMessage> list = anchor != null ? readNewerPageMessageFromDB(withId, anchor.getTimestamp()) : null;
            int size = list != null ? list.size() : 0;
            if (size > 0) {
                emitter.onNext(list);
            }

            SessionInfo session = this.session;
            if (session == null) {
                Logger.w(logTag, "session info is null do not pull more message");
                emitter.onComplete();
                return;
            }
            // Starts from the pool's largest seq, or -1 when the pool is empty, then walks back
            // from the end of the page, keeping the largest positive seq.
            ChatMessage current = messagePool.getBiggestSeqNOMessage();
            long seqNO = current != null ? current.getmSeqNO() : -1;
            int i = 0;
            long msgSeq = -1;
            do {
                if (size > 0) {
                    current = list.get(size - i - 1);
                }
                if (current != null) {
                    msgSeq = current.getmSeqNO();
                }
                if (msgSeq > 0 && msgSeq > seqNO) {
                    seqNO = msgSeq;
                }
                i++;
            } while (current != null && (!current.hasNormalSeqNO() && i < size));

            session.getLocalLastMessageSeq();

            long serverLastSeqNO = session.getLastMessageSeqNo();
            Logger.i(logTag, "load from db:" + size + ",last seq NO:" + serverLastSeqNO + ",seqNO:" + seqNO + ",before modify:" + seqNO);

            List<ChatMessage> messages = null;

            // A short page is topped up from the server to 20: size 8 and seq 200 give start 201
            // and count 12, and at most 20 pulled messages are passed on.
            if (size < 20) {
                messages = MessageManager.pullSingleChatMessage(session.getSessionId(), seqNO + 1, 20 - size, chatType);
                if (messages != null && messages.size() > 0) {
                    emitter.onNext(messages.size() > 20 ? messages.subList(0, 20) : messages);
                } else {
                    Logger.w(logTag, "load from sever nothing-newer page");
                }
            }
            emitter.onComplete();
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(jumpObserver);
    }

    private boolean isAssistantChat() {
        return AKeyChatUtils.isAKeyAssistant(withId);
    }

    @Override
    public void handleRefreshEvent(MessageEvent event) {
        ChatMessage incomingMessage = event.message;

        if (topic != null) {
            return;
        }

        // A null message means a full refresh, and the whole screen is reloaded; the exception is
        // only printed as a trace in the log.
        if (incomingMessage == null) { // 全局刷新
            Throwable throwable = new Exception("global refresh");
            throwable.printStackTrace();
            loadMessageFromDatabase(true);
            return;
        }
        // Events are dropped in order: wrong chat type, other peer, then the security gate, before
        // the list is touched.
        if (!TextUtils.equals(chatType, incomingMessage.getChatType())) {
            Logger.w(logTag, "not this chat's type ignore this msg");
            return;
        }

        Logger.i(logTag, "recv one message in single-chat," + incomingMessage);
        if (!incomingMessage.getWith().equals(withId)) {
            Logger.w(logTag, "not cur user ignore");
            return;
        }

        if (!AKeyManager.isSecurity() && !isAssistantChat()) {
            Logger.w(logTag, "is not sec mode return");
            return;
        }

        // -1 means the message is not on screen yet; any other value is the index of its row to
        // update.
        int p = getMessagePosition(incomingMessage);
        boolean add = false;
        if (p == -1) {
            // New messages are added only when the event asks for it, and only these appended
            // messages can trigger the auto-scroll below.
            if (event.needAdd) { // 消息需要被刷新到界面上
                messagePool.addOneMessage(incomingMessage);
                items.add(createMessageItem(incomingMessage));
                add = true;
            } else {
                Logger.w(logTag, "did not need add into msg pool.");
            }
        } else {
            // A hidden message is removed and announced on the event bus, and the method returns
            // early without notifying the view.
            if (event.hidden) { // 隐藏消息
                removeMessage(incomingMessage);
                EventBus.getDefault().post(new MessageHiddenEvent(incomingMessage));
                return;
            }
            // An existing message is replaced in place at the same index, so the scroll position
            // does not move.
            messagePool.addOneMessage(incomingMessage);
            items.remove(p);
            items.add(p, createMessageItem(incomingMessage));
        }

        int c = view.getAllChildViewsCount();
        p = view.getLastVisibleItemPosition();
        // Scrolls only if the user was near the bottom: 30 children with the last visible at 28
        // leaves a gap of 2, so the record is pushed up.
        if (c - p <= 2 && add) {
            Logger.i(logTag, "push list total count:" + c + ",last p:" + p);
            pushUpChatRecord();
        }

        view.notifyDataChanged();
    }

    @Override
    public String getDisplayNameIgnoreRemark(String jid) {
        // Gives the contact's display nickname, or null when the jid is empty or no user is found;
        // this value is used instead of any remark.
        if (!TextUtils.isEmpty(jid)) {
            User contactItem = UserManager.getInstance().getUserInfoByName(jid);
            String displayName = null;
            if (contactItem != null) {
                displayName = contactItem.getDisplayNickName();
            }
            return displayName;
        }
        return null;
    }
}
