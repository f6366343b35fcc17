package app.im.module;

import android.util.SparseArray;

/**
 * Search hit among contacts (type 1): the user name, the matched fields keyed by field code and the
 * display nickname.
 */
public class FriendSearchResult extends SearchResultModel {

    private SparseArray<String> contentArray;

    public FriendSearchResult(int searchCode, String recordId, SparseArray<String> contentArray, int total,
                              String displayName) {
        super(searchCode, recordId, total, displayName);
        this.contentArray = contentArray;
    }

    public SparseArray<String> getmContentArray() {
        return contentArray;
    }
}
