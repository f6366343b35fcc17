/*
 * Keeps the list of classify directories in step with the server. Each operation builds an
 * Observable that calls MessageManager on the io thread, updates the shared map from
 * getClassifyItems (keyed by directory id), and delivers a list snapshot to the view on the main
 * thread. Directory ids 0 and 1 are the built-in default and collection entries. They are created
 * locally by initEmptyClassify, or when the server query returns null. Every observer is stored in
 * a field so destory can dispose it. checkNameValidity reports duplicate names, and
 * queryMiyunCapacity passes a capacity pair to the view.
 */
package ak.presenter.impl;

import app.im.AppContext;
import app.im.R;
import app.im.module.AKStrException;
import app.im.module.ClassifyItem;
import app.im.module.IQException;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SyncManager;
import ak.im.ui.view.contract.MiYunClassifyView;
import app.utils.AKeyChatUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.core.CloudClassifyView;
import ak.rx.BaseObserver;

import com.asim.protobuf.Akeychat;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MiyunClassifyPresenterImpl implements CloudClassifyView {

    private final String tag = "IMiYunClassifyPresenterImpl";
    /**
     * These constants are used both as name-check results (0 ok, 1 illegal, 2 used, 3 too long)
     * and as the ids and counts of the built-in entries. Being constant final ints, they can also
     * serve as switch case labels.
     */
    private final int zeroCode = 0;
    private final int oneCode = 1;
    private final int twoCode = 2;
    private final int threeCode = 3;

    private MiYunClassifyView view;

    /**
     * Each field holds the observer of the most recent call of that kind. A new call overwrites
     * the field, so destory reaches only the latest one of each kind.
     */
    private BaseObserver queryObserver;
    private BaseObserver createObserver;
    private BaseObserver deleteObserver;
    private BaseObserver modifyObserver;
    private BaseObserver checkNameObserver;
    private BaseObserver capacityObserver;

    /**
     * The map belongs to MessageManager. The code here synchronizes on the map instance whenever
     * it clears it, or adds or removes entries and copies a snapshot.
     */
    private HashMap<Long, ClassifyItem> getClassifyMap() {
        return MessageManager.getInstance().getClassifyItems();
    }

    public MiyunClassifyPresenterImpl(MiYunClassifyView view) {
        this.view = view;
    }

    @Override
    public void queryMiyunClassify() {
        // A successful query also dismisses the progress dialog. Errors other than AKStrException
        // and IQException are only logged and show no toast.
        queryObserver = new BaseObserver<ArrayList<ClassifyItem>>() {
            @Override
            public void onNext(ArrayList<ClassifyItem> value) {
                view.refreshListView(value);
                view.dismissPGDialog();
            }

            @Override
            public void onError(Throwable e) {
                view.dismissPGDialog();
                if (e instanceof AKStrException) {
                    view.showToast(((AKStrException) e).des);
                } else if (e instanceof IQException) {
                    AKeyChatUtils.handleIQException((IQException) e);
                } else {
                    Logger.w(tag, "query classify failed:" + e.getMessage());
                }
            }

            @Override
            public void onComplete() {

            }
        };
        Observable.create(new ObservableOnSubscribe<ArrayList<ClassifyItem>>() {
            @Override
            public void subscribe(ObservableEmitter<ArrayList<ClassifyItem>> e) throws Exception {
                // The server query runs outside the lock. The map is then rebuilt in full under
                // the lock, so code that synchronizes on it never sees a half-filled map.
                ArrayList<ClassifyItem> items = queryClassify();
                synchronized (getClassifyMap()) {
                    getClassifyMap().clear();
                    for (ClassifyItem item : items) {
                        getClassifyMap().put(item.getDirectoryId(), item);
                    }
                }
                e.onNext(items);
                e.onComplete();
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(queryObserver);

    }

    @Override
    public void createMiyunClassify(String name) {
        createObserver = new BaseObserver<ArrayList<ClassifyItem>>() {
            @Override
            public void onNext(ArrayList<ClassifyItem> value) {
                // When the server gives no id, the source emits nothing and only onComplete runs.
                // That dismisses the dialog without a toast.
                if (value == null) {
                    view.showToast(StringUtils2.getStrByResId(R.string.miyun_classify_create_fail));
                } else {
                    view.refreshListView(value);
                }
                view.dismissPGDialog();
            }

            @Override
            public void onError(Throwable e) {
                view.dismissPGDialog();
                if (e instanceof AKStrException) {
                    view.showToast(((AKStrException) e).des);
                } else if (e instanceof IQException) {
                    AKeyChatUtils.handleIQException((IQException) e);
                } else {
                    view.showToast(StringUtils2.getStrByResId(R.string.miyun_classify_create_fail));
                }
            }

            @Override
            public void onComplete() {
                view.dismissPGDialog();
            }
        };

        Observable.create(new ObservableOnSubscribe<ArrayList<ClassifyItem>>() {
            @Override
            public void subscribe(ObservableEmitter<ArrayList<ClassifyItem>> e) throws Exception {

                ClassifyItem item = createClassify(name);
                // createClassify returns null unless the server id is positive. The new item's
                // count and parent id keep the ClassifyItem defaults.
                if (getClassifyMap() != null && item != null) {
                    synchronized (getClassifyMap()) {
                        getClassifyMap().put(item.getDirectoryId(), item);
                        // The snapshot is copied under the lock and follows HashMap iteration
                        // order, not id order.
                        e.onNext(new ArrayList<>(getClassifyMap().values()));
                    }
                }
                e.onComplete();
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(createObserver);

    }

    @Override
    public void deleteMiyunClassify(final long directoryId) {
        deleteObserver = new BaseObserver<ArrayList<ClassifyItem>>() {
            @Override
            public void onNext(ArrayList<ClassifyItem> value) {
                if (value == null) {
                    view.showToast(AppContext.get().getString(R.string.miyun_classify_delete_fail));
                } else {
                    view.refreshListView(value);
                }
                view.dismissPGDialog();
            }

            @Override
            public void onError(Throwable e) {
                view.dismissPGDialog();
                if (e instanceof AKStrException) {
                    view.showToast(((AKStrException) e).des);
                } else if (e instanceof IQException) {
                    AKeyChatUtils.handleIQException((IQException) e);
                } else {
                    view.showToast(AppContext.get().getString(R.string.miyun_classify_delete_fail));
                }
            }

            @Override
            public void onComplete() {
                view.dismissPGDialog();
            }
        };

        Observable.create(new ObservableOnSubscribe<ArrayList<ClassifyItem>>() {
            @Override
            public void subscribe(ObservableEmitter<ArrayList<ClassifyItem>> e) throws Exception {
                Logger.i(tag, "start delete classify from server:" + directoryId);
                // The map changes only after the server confirms. The default entry 0 absorbs the
                // deleted entry's count: with default 5 and deleted 3, default becomes 8. Both ids
                // must be in the map.
                if (MessageManager.getInstance().deleteClassifyFromServer(directoryId)) {
                    synchronized (getClassifyMap()) {
                        // items of the deleted classify go to the default classify
                        ClassifyItem defaultClassifyItem = getClassifyMap().get(0L);
                        ClassifyItem curClassifyItem = getClassifyMap().get(directoryId);
                        defaultClassifyItem.setCount(defaultClassifyItem.getCount() + curClassifyItem.getCount());

                        getClassifyMap().remove(directoryId);
                        e.onNext(new ArrayList<>(getClassifyMap().values()));
                    }
                }
                e.onComplete();
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(deleteObserver);
    }

    @Override
    public void modifyMiyunClassify(final String name, final long directoryId) {
        modifyObserver = new BaseObserver<ArrayList<ClassifyItem>>() {
            @Override
            public void onNext(ArrayList<ClassifyItem> value) {
                view.dismissPGDialog();
                view.refreshListView(value);
            }

            @Override
            public void onError(Throwable e) {
                view.dismissPGDialog();
                if (e instanceof AKStrException) {
                    view.showToast(((AKStrException) e).des);
                } else if (e instanceof IQException) {
                    AKeyChatUtils.handleIQException((IQException) e);
                } else {
                    view.showToast(AppContext.get().getString(R.string.miyun_classify_create_fail));
                }
            }

            @Override
            public void onComplete() {
                view.dismissPGDialog();
            }
        };

        Observable.create(new ObservableOnSubscribe<ArrayList<ClassifyItem>>() {
            @Override
            public void subscribe(ObservableEmitter<ArrayList<ClassifyItem>> e) throws Exception {
                Logger.i(tag, "start modify classify from server:" + directoryId + " name:" + name);
                if (MessageManager.getInstance().modifyClassifyFromServer(directoryId, name)) {
                    // The entry is renamed in place without the lock, and directoryId must already
                    // be in the map.
                    getClassifyMap().get(directoryId).setName(name);
                    e.onNext(new ArrayList<>(getClassifyMap().values()));
                }


                e.onComplete();
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(modifyObserver);


    }

    @Override
    public void checkNameValidity(final String name) {
        checkNameObserver = new BaseObserver<Integer>() {

            @Override
            public void onNext(Integer value) {

                // Codes 0 and unknown values clear the tips. Codes 1 and 3 have messages, but the
                // source below only emits 0 or 2.
                switch (value) {
                    case zeroCode:
                        view.refreshNameCheckTips(false, null);
                        break;
                    case oneCode:
                        view.refreshNameCheckTips(true,
                                AppContext.get().getString(R.string.miyun_classify_name_illegal));
                        break;
                    case twoCode:
                        view.refreshNameCheckTips(true,
                                AppContext.get().getString(R.string.miyun_classify_name_used));
                        break;
                    case threeCode:
                        view.refreshNameCheckTips(true,
                                AppContext.get().getString(R.string.miyun_classify_name_too_long));
                        break;
                    default:
                        view.refreshNameCheckTips(false, null);
                        break;
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };

        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> e) throws Exception {
                // Iterates the shared map without the lock. On a matching name it emits 2 and
                // completes. The loop goes on, but after onComplete the emitter drops the later
                // emission of 0, so the observer sees only 2.
                Iterator<Map.Entry<Long, ClassifyItem>> it = getClassifyMap().entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Long, ClassifyItem> entry = it.next();
                    if (name.equals(entry.getValue().getName())) {
                        e.onNext(twoCode);
                        e.onComplete();
                    }
                }
                e.onNext(zeroCode);
                e.onComplete();
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(checkNameObserver);
    }

    @Override
    public void initEmptyClassify() {
        // Resets the map locally with no server call. It holds the default entry (id 0) and the
        // collection entry (id 1), both with parent 0 and count 0.
        getClassifyMap().clear();
        String classify_default_str = AppContext.get().getString(R.string.miyun_classify_default);
        ClassifyItem classifyItem_default = new ClassifyItem();
        classifyItem_default.setDirectoryId(zeroCode)
                .setParentId(zeroCode)
                .setCount(zeroCode)
                .setName(classify_default_str);
        getClassifyMap().put(classifyItem_default.getDirectoryId(), classifyItem_default);

        String classify_collection_str = AppContext.get().getString(R.string.miyun_classify_collection);
        ClassifyItem classifyItem_collection = new ClassifyItem();
        classifyItem_collection.setDirectoryId(oneCode)
                .setParentId(zeroCode)
                .setCount(zeroCode)
                .setName(classify_collection_str);
        getClassifyMap().put(classifyItem_collection.getDirectoryId(), classifyItem_collection);

        view.refreshListView(new ArrayList<>(getClassifyMap().values()));
    }

    private ClassifyItem createClassify(String name) {
        Logger.i(tag, "start crate classify from server:" + name);

        ClassifyItem classifyItem = null;
        // A positive id from the server means success. Any other value leaves the result null.
        long directoryId = MessageManager.getInstance().createClassifyFromServer(name);
        if (directoryId > 0) {
            classifyItem = new ClassifyItem();
            classifyItem.setName(name);
            classifyItem.setDirectoryId(directoryId);
        }

        return classifyItem;
    }


    private ArrayList<ClassifyItem> queryClassify() {
        Logger.i(tag, "start get classify from server");
        ArrayList<ClassifyItem> items = new ArrayList<>();
        List<Akeychat.MiyunDirectory> mItems = MessageManager.getInstance().queryClassifyFromServer();
        // A null reply yields just the two built-in entries, which queryMiyunClassify then uses to
        // replace the map.
        if (mItems == null) {

            String classify_default_str = AppContext.get().getString(R.string.miyun_classify_default);
            ClassifyItem classifyItem_default = new ClassifyItem();
            classifyItem_default.setDirectoryId(zeroCode)
                    .setParentId(zeroCode)
                    .setCount(zeroCode)
                    .setName(classify_default_str);
            items.add(classifyItem_default);

            String classify_collection_str = AppContext.get().getString(R.string.miyun_classify_collection);
            ClassifyItem classifyItem_collection = new ClassifyItem();
            classifyItem_collection.setDirectoryId(oneCode)
                    .setParentId(zeroCode)
                    .setCount(zeroCode)
                    .setName(classify_collection_str);
            items.add(classifyItem_collection);

        } else {
            // Each server directory maps one to one onto a ClassifyItem, keeping name, count, id
            // and parent id.
            for (Akeychat.MiyunDirectory mItem : mItems) {
                ClassifyItem classifyItem = new ClassifyItem();
                classifyItem.setName(mItem.getName());
                classifyItem.setCount(mItem.getCount());
                classifyItem.setDirectoryId(mItem.getDirectoryId());
                classifyItem.setParentId(mItem.getParentDirectoryId());
                items.add(classifyItem);
            }
        }

        return items;
    }

    @Override
    public void destory() {
        // Only observers that were created are disposed. Each field stays null until its operation
        // has run once.
        if (queryObserver != null) {
            queryObserver.dispose();
        }

        if (createObserver != null) {
            createObserver.dispose();
        }

        if (deleteObserver != null) {
            deleteObserver.dispose();
        }

        if (modifyObserver != null) {
            modifyObserver.dispose();
        }

        if (checkNameObserver != null) {
            checkNameObserver.dispose();
        }


        if (capacityObserver != null) {
            capacityObserver.dispose();
        }

    }

    @Override
    public void queryMiyunCapacity() {
        // The capacity entry goes straight to the view, and errors are ignored.
        capacityObserver = new BaseObserver<Map.Entry<Long, Long>>() {
            @Override
            public void onNext(Map.Entry<Long, Long> value) {
                view.refreshMiyunCapacity(value);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };

        Observable.create(new ObservableOnSubscribe<Map.Entry<Long, Long>>() {

            @Override
            public void subscribe(ObservableEmitter<Map.Entry<Long, Long>> e) throws Exception {
                Map.Entry<Long, Long> entry = SyncManager.getSingleton().queryAkeyCloudCapacity(null);
                e.onNext(entry);
                e.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(capacityObserver);
    }
}
