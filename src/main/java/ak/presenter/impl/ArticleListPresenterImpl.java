/*
 * Drives an article list for one channel: loadArticles fetches the first page and hands it to the
 * view through initAdapter, and loadNextPage appends later pages through addData. totalCount and
 * currentSize track the server total and the number of articles received. The allLoaded flag, set
 * by notifyLoadComplete, stops further paging. Fetches run on the io scheduler and report on the
 * main thread, and the loading flag keeps a second fetch from starting while one runs.
 */
package ak.presenter.impl;


import app.im.sdk.manager.ChannelManager;
import ak.im.ui.view.contract.ArticleListView;
import app.utils.Logger;
import ak.rx.BaseObserver;

import android.text.TextUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class ArticleListPresenterImpl implements ak.core.ArticleListView {

	private boolean loading;
	private String tag = "IArticleListPresenterImpl";
	private final int pageSize = 20;
	private long totalCount;
	private long currentSize;
	public String channelId;
	private final ArticleListView view;
	private boolean allLoaded;

	public ArticleListPresenterImpl(ArticleListView view, String channelId){
		this.view = view;
		this.channelId = channelId;
		init();
	}

	private void init(){

	}

	@Override
	public void loadArticles(){
		if (loading) {
			Logger.w(tag, "loading address book");
		} else {
			loading = true;
			view.setLoadStatus(1);
			// The dialog appears only for a non-empty channelId; the empty-id case is the one that
			// can fall back to cached data on error.
			if (!TextUtils.isEmpty(channelId)) {
				view.showQueryingDialog();
			}

			ChannelManager.getSingleton().queryArticleList(channelId, 1L, pageSize)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new BaseObserver<ChannelManager.ArticleListResult>(){
						@Override
						public void onComplete(){
							loading = false;
							view.dismissQueryingDialog();
						}

						@Override
						public void onError(Throwable e){
							e.printStackTrace();
							loading = false;
							view.dismissQueryingDialog();
							Logger.w(tag, "article list load error");

							// With an empty channelId a failed fetch shows ChannelManager's cached
							// result and keeps its counts for paging; otherwise, or when there is
							// no cache, initAdapter gets null.
							if (TextUtils.isEmpty(channelId)) {
								ChannelManager.ArticleListResult cacheRes = ChannelManager.getSingleton().getCacheData();
								if (cacheRes != null) {
									totalCount = cacheRes.totalCount;
									currentSize = cacheRes.articles.size();
									view.initAdapter(cacheRes.articles);
									return;
								}
							}
							view.initAdapter(null);
						}

						@Override
						public void onNext(ChannelManager.ArticleListResult result){
							totalCount = result.totalCount;
							currentSize = result.articles.size();
							allLoaded = false;
							view.initAdapter(result.articles);
							// Example: a total of 12 with 12 articles returned ends paging at
							// once.
							if (totalCount == currentSize) {
								notifyLoadComplete();
							}
						}
					});
		}
	}

	@Override
	public void cancelQuery(){

	}

	@Override
	public void loadNextPage(){
		Logger.i(tag, "total count is:" + totalCount + ",current size:" + currentSize);

		if (totalCount <= currentSize || allLoaded) {
			Logger.w(tag, "load all articles do not need load more");
			notifyLoadComplete();
		} else if (loading) {
			Logger.w(tag, "loading next page articles");
		} else {
			// notifyLoading sets loading, which this page's callbacks clear.
			notifyLoading();

			// The start position is the count held plus one, so 21 after 20 articles.
			ChannelManager.getSingleton().queryArticleList(channelId, currentSize + 1, pageSize)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new BaseObserver<ChannelManager.ArticleListResult>(){
						@Override
						public void onComplete(){
							loading = false;
						}

						@Override
						public void onError(Throwable e){
							e.printStackTrace();
							loading = false;
						}

						@Override
						public void onNext(ChannelManager.ArticleListResult result){
							currentSize += result.articles.size();
							totalCount = result.totalCount;
							// Here the test is >= rather than ==, so a page that overshoots the
							// total still ends paging; status 2 is set before the page reaches the
							// view.
							if (currentSize >= totalCount) {
								notifyLoadComplete();
							}

							view.addData(result.articles);
						}
					});
		}
	}

	@Override
	public void destroy(){

	}

	@Override
	public void notifyLoadComplete(){
		// Once set, allLoaded makes every later loadNextPage call stop, whatever totalCount
		// becomes, until a successful loadArticles clears it.
		allLoaded = true;
		view.setLoadStatus(2);
	}


	@Override
	public void notifyLoading(){
		loading = true;
		view.setLoadStatus(1);
	}
}
