/*
 * Loads and edits the list of message categories ("classify" directories) for a chat screen and
 * reports progress to a MiyunClassifyView. queryMiyunClassify fetches the directories on an io
 * thread and replaces the shared map held by MessageManager, keyed by directory id.
 * moveItemsToClassify asks the server to move one message and, on success, bumps the cached count
 * of the target category in that same map. Both methods lock on the shared map while touching it,
 * and the view's loading and tool-view state is updated on the main thread when each request ends.
 */
package ak.presenter.impl;

import app.im.AppContext;
import app.im.R;
import app.im.module.ChatMessage;
import app.im.module.ClassifyItem;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.view.contract.MiyunClassifyView;
import app.utils.Logger;
import ak.rx.BaseObserver;

import com.asim.protobuf.Akeychat;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 处理米云分类相关操作
 */

public class MiyunClassifyPresenter {
    private MiyunClassifyView classifyView;
    private IBaseActivity chatActivity;
    /**
     * Observer of the most recent classify query; it is kept so a newer query or destory can
     * dispose it, leaving only the latest query able to update the view.
     */
    private BaseObserver queryDisposable;

    public MiyunClassifyPresenter(MiyunClassifyView classifyView, String jid, IBaseActivity chatActivity) {
        this.classifyView = classifyView;
        this.chatActivity = chatActivity;
        // The shared category cache is emptied only when the jid passed in belongs to the current
        // user; for any other jid the cached map is left as it is.
        if (UserManager.getInstance().isUserMebyJID(jid)) {
            MessageManager.getInstance().getClassifyItems().clear();
        }
    }

    /**
     * Every caller reads and locks this map, so the synchronized blocks below only exclude each
     * other if MessageManager hands back the same map instance on each call.
     */
    private HashMap<Long,ClassifyItem> getClassifyMap(){
        return MessageManager.getInstance().getClassifyItems();
    }

    public void queryMiyunClassify(ChatMessage message) {
        // Disposing the previous observer first means an older, slower query cannot show the tool
        // view after a newer one has started.
        if (queryDisposable != null) {
            queryDisposable.dispose();
        }
        queryDisposable = new BaseObserver<ArrayList<ClassifyItem>>() {
            @Override
            public void onNext(ArrayList<ClassifyItem> list) {
                // The fetched list itself is not used here; the view is expected to read the
                // categories from the shared map filled in before this callback.
                classifyView.showToolView(true, message);
                classifyView.showLoading(false);
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                // A failed fetch still opens the tool view for the message and hides the spinner,
                // so the user is never left on a loading state.
                classifyView.showToolView(true, message);
                classifyView.showLoading(false);
            }

            @Override
            public void onComplete() {
            }
        };
        Observable.create(emitter -> {
            ArrayList<ClassifyItem> items = fetchClassifyFromServer();
            // The map is cleared and refilled under one lock so another thread never sees it half
            // rebuilt; a repeated directory id keeps only the last item.
            synchronized (getClassifyMap()) {
                getClassifyMap().clear();
                for (ClassifyItem item :items){
                    getClassifyMap().put(item.getDirectoryId(),item);
                }
            }
            emitter.onNext(items);
            emitter.onComplete();
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(queryDisposable);
    }

    public void moveItemsToClassify(long classifyID, ChatMessage message) {
        classifyView.showLoading(true);
        List<Long> itemId = new ArrayList<>();
        // Exactly one message, identified by its sequence number, is sent to resetMsgsDirectory.
        itemId.add(message.getmSeqNO());
        MessageManager.getInstance().resetMsgsDirectory(classifyID, itemId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Boolean>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        chatActivity.showToast(R.string.miyun_classify_move_fail);
                        classifyView.showLoading(false);
                        classifyView.showToolView(false, null);
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        // A false result from the server counts as a failure: the failure toast is
                        // shown and no local count changes.
                        if (aBoolean) {
                            synchronized (getClassifyMap()) {
                                ClassifyItem classifyItem = MessageManager.getInstance().getClassifyItems().get(classifyID);
                                chatActivity.showToast(R.string.miyun_classify_move_success);
                                if (classifyItem != null) {
                                    // The cached count is raised by one so the category list stays
                                    // current without another query; if the category is not in the
                                    // cache, only the toast is shown.
                                    classifyItem.setCount(classifyItem.getCount() + 1);
                                }
                            }
                        } else {
                            chatActivity.showToast(R.string.miyun_classify_move_fail);
                        }
                        // Success, refusal and error all end by hiding the spinner and closing the
                        // tool view.
                        classifyView.showLoading(false);
                        classifyView.showToolView(false, null);
                    }
                });
    }

    /**
     * Only the pending classify query is disposed; a move request already in flight still runs to
     * its end.
     */
    public void destory() {
        if (queryDisposable != null) {
            queryDisposable.dispose();
        }
    }

    /**
     * Blocks on the server query, so it must run off the main thread, as queryMiyunClassify
     * arranges.
     */
    private ArrayList<ClassifyItem> fetchClassifyFromServer() {
        Logger.i("MiYunManagerInChatActivityImpl", "start get classify from server");
        List<Akeychat.MiyunDirectory> miyunDirectories = MessageManager.getInstance().queryClassifyFromServer();
        ArrayList<ClassifyItem> classifyItems = new ArrayList<>();
        // A null reply gives two built-in entries, ids 0 and 1, both with parent 0 and count 0,
        // named from string resources; an empty list from the server instead gives an empty
        // result.
        if (miyunDirectories == null) {
            ClassifyItem item = new ClassifyItem();
            item.setDirectoryId(0).setParentId(0).setCount(0).setName(AppContext.get().getString(R.string.miyun_classify_default));
            classifyItems.add(item);

            ClassifyItem item2 = new ClassifyItem();
            item2.setDirectoryId(1).setParentId(0).setCount(0).setName(AppContext.get().getString(R.string.miyun_classify_collection));
            classifyItems.add(item2);
        } else {
            // Each server directory becomes one ClassifyItem with the same name, count, id and
            // parent id, in server order.
            for (Akeychat.MiyunDirectory md : miyunDirectories) {
                ClassifyItem item = new ClassifyItem();
                item.setName(md.getName());
                item.setCount(md.getCount());
                item.setDirectoryId(md.getDirectoryId());
                item.setParentId(md.getParentDirectoryId());
                classifyItems.add(item);
            }
        }
        return classifyItems;
    }

    public void collectMsg(ChatMessage chatMessage){
        Logger.e("MiYunManagerInChatActivityImpl", "collect msg start" + chatMessage.getUniqueId());
        // The unique id is stored as both key and value, so collecting the same message twice
        // leaves a single entry.
        MessageManager.getInstance().getCollectMsg().put(chatMessage.getUniqueId(), chatMessage.getUniqueId());
    }
}
