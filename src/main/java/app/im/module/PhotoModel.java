package app.im.module;

import java.io.File;

/**
 * One picture offered for sending: its path, whether it is selected, and whether it is sent as
 * the original (source) rather than compressed.
 */
public class PhotoModel {

    private String originalPath;

    private boolean checked;

    private boolean source;

    private String imageName;

    /**
     * 图片大小，单位 KB
     */
    private long imageSize;

    public File mFile;

    public PhotoModel(String originalPath, boolean checked) {
        this.originalPath = originalPath;
        this.checked = checked;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isSource() {
        return source;
    }

    public void setSource(boolean source) {
        this.source = source;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public long getImageSize() {
        return imageSize;
    }

    public void setImageSize(long imageSize) {
        this.imageSize = imageSize;
    }
}
