package ak.im.ui.view.contract;

import java.util.ArrayList;

import app.im.module.IMMessage;

/**
 * The article list of a channel (ArticleListFragment) as driven by ArticleListPresenterImpl.
 */
public interface ArticleListView {
    void showQueryingDialog();

    void dismissQueryingDialog();

    void notifyDataSetChanged();

    void initAdapter(ArrayList<IMMessage.ArticleMsgInfo> articleList);

    void setLoadStatus(int loadStatus);

    void addData(ArrayList<IMMessage.ArticleMsgInfo> result);
}
