package app.im.module;

import com.google.gson.annotations.SerializedName;

/**
 * The file store's answer to an upload: the stored file's name and its size in bytes.
 */
public class FileUploadResult {

    @SerializedName("name")
    private String mName;

    @SerializedName("size")
    private long mSize = -1;

    public String getmName() {
        return mName;
    }

    public long getmSize() {
        return mSize;
    }

    @Override
    public String toString() {
        return "FileUploadResult{name='" + mName + "', size=" + mSize + "}";
    }
}
