/*
 * A search result that keeps an int-keyed map of strings alongside the base fields passed to the
 * superclass.
 */
package app.im.module;

import android.util.SparseArray;

public class SearchResultWithContent extends SearchResultModel{
	private SparseArray<String> contentArray;
	public SearchResultWithContent (int searchCode,String recordId,SparseArray<String> contentArray, int total, String displayName) {
		super(searchCode, recordId, total, displayName);
		this.contentArray = contentArray;
	}

	public SparseArray<String> getmContentArray() {
		return contentArray;
	}

	/**
	 * Replaces null with an empty map, so the getter then never yields null; the constructor does
	 * no such check.
	 */
	public void setmContentArray(SparseArray<String> mContentArray) {
		if(mContentArray == null) {
			this.contentArray = new SparseArray<String>();
		} else {
			this.contentArray = mContentArray;
		}
	}
}
