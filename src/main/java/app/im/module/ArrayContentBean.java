/*
 * Search-result model that adds an int-keyed SparseArray of strings to the fields that
 * SearchResultModel keeps.
 */
package app.im.module;

import android.util.SparseArray;

/**
 *
 * 搜索bean
 */
public class ArrayContentBean extends SearchResultModel {
    private SparseArray<String> contentArray;

    public SparseArray<String> getmContentArray() {
        return contentArray;
    }

    public void setmContentArray(SparseArray<String> mContentArray) {
        // The setter turns a null argument into a new empty array. The constructor stores its
        // argument as given, so the getter can still return null when the constructor received
        // null.
        if (mContentArray == null) {
            contentArray = new SparseArray<String>();
        } else {
            this.contentArray = mContentArray;
        }
    }

    public ArrayContentBean(int mType, String mGroupName,
                            SparseArray<String> mContentArray, int mItemCount,
                            String mName) {
        super(mType, mGroupName, mItemCount, mName);
        this.contentArray = mContentArray;
    }

}
