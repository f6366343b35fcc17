/*
 * A search-result model that adds a SparseArray of strings keyed by int and two free strings,
 * times and security, to what the superclass stores from the message type, name, conversation type
 * and private target name.
 */
package app.im.module;

import android.util.SparseArray;

public class ArrayContentMessage2 extends SearchResultModel {
    private String times;
    private String security;

    public String getmSecurity() {
        return security;
    }

    public void setmSecurity(String security) {
        this.security = security;
    }

    public String getmTimes() {
        return times;
    }

    public void setmTimes(String ts) {
        this.times = ts;
    }

    private SparseArray<String> contentArray;

    public SparseArray<String> getmContentArray() {
        return contentArray;
    }

    public void setmContentArray(SparseArray<String> mcontentarray) {
        // A null argument is replaced by an empty SparseArray, so getmContentArray returns
        // non-null after this setter runs.
        if (mcontentarray == null) {
            contentArray = new SparseArray<String>();
        } else {
            contentArray = mcontentarray;
        }
    }


    public ArrayContentMessage2(int msesagetype, String name,
                                SparseArray<String> content, int conversationType, String privateTargetName) {
        super(msesagetype, name, conversationType, privateTargetName);

        // Unlike setmContentArray, the constructor stores content as given, so a null passed here
        // stays null until the setter is called.
        contentArray = content;
    }


}
