/*
 * A search result holding an int-keyed string map and a separate status string, with toString
 * appending the map to the superclass text.
 */
package app.im.module;

import android.util.SparseArray;

public class SearchResultStatusModel extends SearchResultModel{
	private String status ;
	public SearchResultStatusModel(int searchCode,String recordId,SparseArray<String> contentArray, int total, String displayName) {
		super(searchCode, recordId, total, displayName);
		this.contentArray = contentArray;
	}

	public SparseArray<String> getmContentArray() {
		return contentArray;
	}
	/**
	 * Null becomes an empty map here, while the constructor stores its argument unchanged, even
	 * when it is null.
	 */
	public void setmContentArray(SparseArray<String> mContentArray) {
		if(mContentArray == null) {
			this.contentArray = new SparseArray<String>();
		} else {
			this.contentArray = mContentArray;
		}
	}

	@Override
	public String toString() {
		// Prints "null" if contentArray is still null from the constructor.
		return "StgUSearchResultModel [" + super.toString() + ",mContentArray=" + String.valueOf(contentArray) + "]";
	}
	private SparseArray<String> contentArray;

	/**
	 * The constructor never sets the status, so it reads null until setmStatus is called.
	 */
	public String getmStatus() {
		return status;
	}

	public void setmStatus(String status) {
		this.status = status;
	}

}
