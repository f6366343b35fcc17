/*
 * Declares article list loading with paging, loading-state notifications, query cancellation and
 * teardown.
 */
package ak.core;

public interface ArticleListView {

    void loadArticles();

    void loadNextPage();

    void notifyLoading();

    void notifyLoadComplete();

    void cancelQuery();

    void destroy();
}
