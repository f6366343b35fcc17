/*
 * Declares public group search with a boolean dialog flag, paging, cancellation and teardown.
 */
package ak.core;

public interface PublicGroupView {
    void queryPublicGroup(String query, boolean dialog);

    void loadNextPage();

    void cancelQuery();

    void destroy();
}
