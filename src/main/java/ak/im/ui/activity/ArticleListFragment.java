/*
 * Shows a pull-to-refresh list of article messages and serves as the view for
 * ArticleListPresenterImpl. The fragment asks the presenter to load the first page, the next page
 * or a refresh. The presenter calls back initAdapter, addData, setLoadStatus, notifyDataSetChanged
 * and the querying-dialog methods. The article type comes from the host activity's intent: when it
 * is empty and ChannelManager holds cached articles, the cache is shown at once instead of
 * loading. An empty result hides the list and shows a hint that retries the load when tapped. The
 * querying dialog is drawn by the host activity, which is cast to IBaseActivityProvider.
 */
package ak.im.ui.activity;

import app.im.R;
import app.im.module.IMMessage;
import app.im.sdk.manager.ChannelManager;
import app.im.ui.view.ArticleListAdapter;
import ak.im.ui.view.contract.ArticleListView;
import app.utils.AKeyChatUtils;
import app.utils.Logger;
import ak.presenter.impl.ArticleListPresenterImpl;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baoyz.widget.PullRefreshLayout;

import java.util.ArrayList;

public class ArticleListFragment extends BaseFragment implements ArticleListView {
    private RecyclerView articleList = null;
    private ArticleListAdapter articleAdapter;
    private TextView emptyHintView;
    private PullRefreshLayout refreshLayout;
    /**
     * Declared as the ak.core.ArticleListView type but assigned an ArticleListPresenterImpl in
     * initViews; it is null before then, and the refresh, hint and scroll listeners all call it.
     */
    private ak.core.ArticleListView articlePresenter;
    private Activity hostActivity;
    /**
     * Set only at the end of a complete initViews run; it makes later runs on the same instance
     * return early.
     */
    private boolean viewCreated;
    public String articleType;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        hostActivity = getActivity();
        View view = inflater.inflate(R.layout.fragment_article_list, container, false);
        initViews(view);
        Logger.i("ArticleListFragment","article fragment create");
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void initViews(View view) {
        // A repeated call logs a stack trace and returns without binding any widgets of the view
        // passed in.
        if(viewCreated){
            new Exception("check-invoke-stack").printStackTrace();
            Logger.w("ArticleListFragment","iscreated so return");
            return;
        }
        // A null or empty article type means the general list; it also chooses the empty-hint text
        // in initAdapter and bypasses the cache below.
        articleType = getActivity().getIntent().getStringExtra("12CFF710F2357181");
        refreshLayout = (PullRefreshLayout) view.findViewById(R.id.pullRefreshLayout);
        refreshLayout.setRefreshStyle(4);//设置刷新样式
        // Pulling down and tapping the empty hint both reload the first page through the
        // presenter.
        refreshLayout.setOnRefreshListener(() -> articlePresenter.loadArticles());
        articleList = (RecyclerView) view.findViewById(R.id.rv_article_list);
        emptyHintView = (TextView) view.findViewById(R.id.empty_hint_tv);
        emptyHintView.setOnClickListener(v -> articlePresenter.loadArticles());

        articleList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                // The next page is requested only when scrolling stops with the last adapter item
                // visible; for example, with 20 items a last visible position of 19 calls
                // loadNextPage, while 18 does nothing.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && llm.findLastVisibleItemPosition() == articleAdapter.getItemCount() - 1) {
                    articlePresenter.loadNextPage();
                }
            }
        });
        // Created after the listeners that use it but before the first load below, which needs it.
        articlePresenter = new ArticleListPresenterImpl(this, articleType);
        ChannelManager.ArticleListResult listResult = ChannelManager.getSingleton().getCacheData();
        // Loads from the presenter when the cache is missing or empty, or whenever an article type
        // is set; the cache is used only for the untyped list.
        if (listResult == null || listResult.articles == null || listResult.articles.size() <= 0 || !TextUtils.isEmpty(
                articleType)) {
            Logger.w("ArticleListFragment", "data is null so load it");
            articlePresenter.loadArticles();
        } else {
            initAdapter(listResult.articles);
            // Passes the same status value that notifyDataSetChanged sends.
            setLoadStatus(2);
        }
        viewCreated=true;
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
    public void showQueryingDialog() {
        // hostActivity is captured in onCreateView, so a call made before then only logs and
        // returns.
        if (hostActivity == null) {
            Logger.w("ArticleListFragment", "host activity is null");
            return;
        }
        IBaseActivityProvider act = (IBaseActivityProvider) hostActivity;
        act.getIBaseActivity().showPGDialog(null, getString(R.string.querying_pls_wait), true);
    }

    @Override
    public void dismissQueryingDialog() {
        ((IBaseActivityProvider) hostActivity).getIBaseActivity().dismissPGDialog();
    }

    @Override
    public void notifyDataSetChanged() {
        articleAdapter.notifyLoadStatusChanged(2);
    }

    @Override
    public void initAdapter(ArrayList<IMMessage.ArticleMsgInfo> articleList) {
        if (articleList == null || articleList.size() == 0) {
            emptyHintView.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(articleType)) {
                emptyHintView.setText(R.string.nothing_news);
            } else {
                emptyHintView.setText(R.string.nothing_article);
            }
            refreshLayout.setVisibility(View.GONE);
        } else {
            emptyHintView.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
            if (articleAdapter == null) {
                articleAdapter = new ArticleListAdapter(hostActivity, articleList);
                // Each item view's tag holds its ArticleMsgInfo, and that item is opened on click.
                articleAdapter.setClickListener(v -> AKeyChatUtils.startArticleViewActivity((IMMessage.ArticleMsgInfo) v.getTag(),getActivity()));
                LinearLayoutManager llm = new LinearLayoutManager(getActivity());
                this.articleList.setLayoutManager(llm);
                this.articleList.setAdapter(articleAdapter);
            } else {
                articleAdapter.refreshData(articleList);
            }
            // Stops the pull-to-refresh spinner only on this non-empty path; the empty path hides
            // the whole refresh layout instead.
            refreshLayout.setRefreshing(false);

        }
    }

    @Override
    public void setLoadStatus(int loadStatus) {
        if (articleAdapter != null) {
            articleAdapter.notifyLoadStatusChanged(loadStatus);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the presenter only if initViews got far enough to create it.
        if (articlePresenter != null)articlePresenter.destroy();
    }

    @Override
    public void addData(ArrayList<IMMessage.ArticleMsgInfo> result) {
        articleAdapter.addData(result);
    }
}
