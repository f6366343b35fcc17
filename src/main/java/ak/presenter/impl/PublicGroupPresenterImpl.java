/*
 * Searches public groups by keyword in pages of 20 and keeps the results in one list that the
 * view's adapter shares. queryPublicGroup starts a fresh search from the first item and replaces
 * the list. loadNextPage appends the following page, taking its start index from the number of
 * groups already held. The isLoading flag allows one request at a time, and queryObserver holds
 * the current subscription so a new request, cancelQuery or destroy can dispose it. The work runs
 * on the io scheduler and results arrive on the main thread.
 */
package ak.presenter.impl;

import app.im.module.Group;
import app.im.module.PublicGroupQueryResult;
import app.im.sdk.manager.GroupManager;
import ak.im.ui.view.contract.PublicGroupView;
import app.utils.Logger;
import ak.rx.BaseObserver;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class PublicGroupPresenterImpl implements ak.core.PublicGroupView {

    private String TAG = "IPublicGroupPresenterImpl";
    private final int PAGE_SIZE = 20;

    private BaseObserver queryObserver;
    private List<Group> groups;
    /**
     * Total matches reported by the last fresh search. It stays 0 until one completes, so
     * loadNextPage sends nothing before then.
     */
    private long totalCount;
    /**
     * The keyword of the last fresh search, reused by loadNextPage so that later pages match it.
     */
    private String keyword;
    private boolean isLoading;

    private final PublicGroupView view;

    public PublicGroupPresenterImpl(PublicGroupView view) {
        this.view = view;
        groups = new ArrayList<>();
        // The adapter receives this same list, so later clear and addAll calls change its data in
        // place and need only notifyDataSetChanged.
        setupAdapter();
    }

    private void setupAdapter() {
        view.initAdapter(groups);
    }

    @Override
    public void queryPublicGroup(String keyword, boolean showDialog) {
        // The dialog is shown before the loading check; when a request is already running, that
        // request's callbacks dismiss it.
        if (showDialog) view.showQueringDialog();
        if (isLoading) {
            Logger.w(TAG, "loading public group");
            return;
        }
        isLoading = true;
        view.setLoadStatus(1, null);
        // The previous subscription is disposed before the field is replaced.
        if (queryObserver != null) queryObserver.dispose();
        this.keyword = keyword;

        queryObserver = new BaseObserver<PublicGroupQueryResult>() {
            @Override
            public void onComplete() {
                isLoading = false;
                view.dismissQueringDialog();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                view.dismissQueringDialog();
                isLoading = false;
            }

            @Override
            public void onNext(PublicGroupQueryResult result) {
                // isLoading is cleared in onNext, onComplete and onError, so it is reset even when
                // only onComplete arrives because the query returned null.
                isLoading = false;
                view.dismissQueringDialog();
                if (result == null) {
                    Logger.w(TAG, "query result is empty");
                    return;
                }
                totalCount = result.totalCount;
                view.setTotalGroupCount(totalCount);
                List<Group> queryRet = result.groups;
                Logger.i(TAG,"query public-group result."
                        + "total count:" + result.totalCount
                        + ",groups size:" + (queryRet == null ? 0 : queryRet.size()));

                // A fresh search replaces the earlier results, so the list is cleared before the
                // new page is examined.
                groups.clear();
                if (queryRet == null) {
                    Logger.w(TAG, "groups is null");
                    return;
                } else if (queryRet.size() == 0) {
                    view.notifyDataSetChanged();
                    view.setLoadStatus(3, keyword);
                } else {
                    groups.addAll(queryRet);
                    view.notifyDataSetChanged();
                    // When the first page already holds every match, such as 12 groups of a total
                    // of 12, status 2 is set at once.
                    if (queryRet.size() == totalCount) {
                        view.setLoadStatus(2, null);
                    }
                }

            }
        };


        Observable.create((ObservableOnSubscribe<PublicGroupQueryResult>) emitter -> {
            // Starts at item 1, the first page.
            PublicGroupQueryResult result = GroupManager.getInstance().queryPublicGroup(this.keyword, 1, PAGE_SIZE, true);
            if (result != null) emitter.onNext(result);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(queryObserver);
    }

    @Override
    public void cancelQuery() {
        if (queryObserver != null) {
            queryObserver.dispose();
            // Disposing stops further callbacks, so the flag is cleared here; otherwise every
            // later query would stay blocked.
            isLoading = false;
        }
    }


    @Override
    public void loadNextPage() {
        Logger.i(TAG, "total count:" + totalCount + ",groups size:" + groups.size());
        // With every match loaded, such as 40 held of a total of 40, it reports status 2 and sends
        // no request.
        if (totalCount <= groups.size()) {
            Logger.w(TAG, "load all public-group do not need load more");
            view.setLoadStatus(2, null);
            return;
        }

        if (isLoading) {
            Logger.w(TAG, "loading next page public-group");
            return;
        }
        isLoading = true;

        view.setLoadStatus(1, null);
        if (queryObserver != null) queryObserver.dispose();

        queryObserver = new BaseObserver<PublicGroupQueryResult>() {
            @Override
            public void onComplete() {
                view.dismissQueringDialog();
                isLoading = false;
            }

            @Override
            public void onError(Throwable e) {
                isLoading = false;
                e.printStackTrace();
                view.dismissQueringDialog();
            }

            @Override
            public void onNext(PublicGroupQueryResult result) {
                isLoading = false;
                view.dismissQueringDialog();
                if (result == null) {
                    Logger.w(TAG, "query result is empty");
                    return;
                }
                List<Group> queryRet = result.groups;
                if (queryRet == null) {
                    Logger.w(TAG, "groups is null");
                } else {
                    groups.addAll(queryRet);
                    view.notifyDataSetChanged();
                }
            }
        };
        Observable.create((ObservableOnSubscribe<PublicGroupQueryResult>) emitter -> {
            // The start index is one past the number held. With 20 groups loaded, the next request
            // asks for items starting at 21, PAGE_SIZE at a time.
            PublicGroupQueryResult result = GroupManager.getInstance().queryPublicGroup(keyword, groups.size() + 1, PAGE_SIZE, true);
            emitter.onNext(result);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(queryObserver);
    }

    @Override
    public void destroy() {
        // Disposing the current subscription stops any pending callbacks from reaching the view
        // after destroy.
        if (queryObserver != null) queryObserver.dispose();
    }
}
