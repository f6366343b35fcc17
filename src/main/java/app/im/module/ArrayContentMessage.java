/*
 * Search-result model for messages that pairs the SearchResultModel fields with a SparseArray of
 * strings.
 */
package app.im.module;

import android.util.SparseArray;

/**
 *
 * 自定义搜索bean
 */
public class ArrayContentMessage extends SearchResultModel {
    private SparseArray<String> contentArray;

    public SparseArray<String> getmContentArray() {
        return contentArray;
    }

    public void setmContentArray(SparseArray<String> mContentArray) {
        // Only this setter replaces null with an empty SparseArray. Passing null to the
        // constructor leaves the field null until the setter is called.
        if (mContentArray == null) {
            contentArray = new SparseArray<String>();
        } else {
            this.contentArray = mContentArray;
        }
    }

    public ArrayContentMessage(int mType, String mGroupName,
                            SparseArray<String> mContentArray, int mItemCount,
                            String mName) {
        super(mType, mGroupName, mItemCount, mName);
        this.contentArray = mContentArray;
    }

}
